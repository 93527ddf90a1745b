package com.solsarel.util;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionBeanHelper {
    
    static Log logger = LogFactory.getLog( SessionBeanHelper.class );

	public static final <T> T getManagerBean( Object sessionBeanGot, Class<T> managerClassGot ) {
		T manager = null;
			
		// The bean itself is returned when it already has the requested type.
		if( managerClassGot.isAssignableFrom( sessionBeanGot.getClass() ) ) {
			/* Direktes casting weil Klasse hinter sessionBeanGot managerClassGot übernimmt */
			manager = (T)sessionBeanGot;
		} else {
			/* Fallback wenn sessionBeanGot nicht eine Sublklasse ist, Feld mit dieser Klasse muss innerhalb von sessionBeanGot existieren */
			/* Alle Felder suchen wenn einer welches vom Typ manager exisitert noch raus ziehen : */
			sessionBeanGot.getClass().getDeclaredFields();
			for( Field field : sessionBeanGot.getClass().getDeclaredFields() ) {
			    // Only fields declared on the bean's own class are searched, not inherited ones;
			    // if several fields match, the last one wins.
			    if( field.getType().isAssignableFrom( managerClassGot ) ) {
                    field.setAccessible( true );
                    try {
                        Object value = field.get( sessionBeanGot );
                        if( managerClassGot.isInstance( value ) ) {
                            manager = managerClassGot.cast( value );
                        }
                    } catch( IllegalArgumentException e ) {
                        logger.error( e );
                    } catch( IllegalAccessException e ) {
                        logger.error( e );
                    }
			    }
	        }
			
		}
		// Null when nothing matches or the field could not be read.
		return manager;
	}
}
