package com.sydador.constants;

/**
 * SQLConstant for all constant strings (table-names, database stuff, ...)
 * 
 * 
 */
public final class SASQLConstant {

	/**
	 * Holds only constants; the private constructor keeps the class from being instantiated.
	 */
	private SASQLConstant() {}
	
	//need to differ between database types because they support different delimiters for fields
	// MS SQL Server uses [ 
	public static final String MSSQL_PRE_FIELD_DELIM = "[";
	// and ]
	public static final String MSSQL_POST_FIELD_DELIM = "]";
	
	// MySQL is a bit easier
	public static final String MYSQL_FIELD_DELIM = "`";
	
	//Oracle also
	public static final String ORA_PRE_FIELD_DELIM = "\"";
	/**
	 * Oracle quotes identifiers with the same character on both sides, so the pre and post
	 * delimiters are equal.
	 */
	public static final String ORA_POST_FIELD_DELIM = "\"";	
	
 }
