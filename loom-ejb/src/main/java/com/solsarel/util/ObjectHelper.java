package com.solsarel.util;

public class ObjectHelper {
    
    /**
     * Returns the first Object that is not null, similar to
     * SQL coalesce()
     * 
     * @param objects
     * @return the first non null Object
     */
    public static <O> O coalesce( O... objects ) {
        // Also returns null for an empty argument list; a null array throws NullPointerException.
        for( O obj: objects )
            if( obj != null )
                return obj;
        return null;
    }

  }
