package com.solsarel.util;

/**
 * Determine the database Type by it's name
 * */
public enum EDatabaseType {
	
	MYSQL,
	MSSQL,
	ORACLE,
	OTHER;
	
	/**
	 * The name must not be null; matching ignores case, and any unknown product maps to OTHER.
	 */
	public static EDatabaseType detect( String name ){
		EDatabaseType res = OTHER;
		if( name.toLowerCase().equals( "mysql" )){
			res = EDatabaseType.MYSQL;
		}else if( name.toLowerCase().equals( "oracle" )){
			res = EDatabaseType.ORACLE;
		}else if( name.toLowerCase().contains( "microsoft" )){
			res = EDatabaseType.MSSQL;
		}
		return res;
	}
}//end class EDatabaseType
