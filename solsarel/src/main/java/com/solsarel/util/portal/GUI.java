package com.solsarel.util.portal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * Defines GUI Atributes to use a Bean for a GUI.
 */

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target( {ElementType.METHOD, ElementType.TYPE, ElementType.PARAMETER} )
public @interface GUI {
	/**
	Bean or Field type could not be displayed.
	*/
	public static String TYPE_NONE = "none";
	/**
	Defines a single line Text input field.
	*/
	public static String TYPE_INPUT = "input";
	/**
	Defines a single line Text Number input field.
	*/
	public static String TYPE_NUMBER = "number";
	/**
	Defines a File input field.
	*/
	public static String TYPE_FILE = "file";
	/**
	Defines a Single line Date input field.
	*/
	public static String TYPE_DATE = "date";
	/**
	Defines a Single line Time input field.
	*/
	public static String TYPE_TIME= "time";
	/**
	Defines a Single line Date and Time input field.
	*/
	public static String TYPE_DATETIME= "datetime";
	/**
	Defines a multiple Text field.
	*/
	public static String TYPE_TEXTAREA = "text";
	/**
	Defines a field containing the Fields of a Sub Bean on a GUI.
	*/
	public static String TYPE_BEAN = "bean";
	/**
	Defines a frame to enter a Collection like fields of the Same Type.
	*/
	public static String TYPE_GRID = "grid";
	/**
	Defines a Select Box. The Select Values are taken from returned List of an Method.
	*/
	public static String TYPE_SELECT = "select";
	/**
	Defines a Select Box for Boolean Values.
	*/
	public static String TYPE_BOOLEAN = "boolean";
	/**
	Defines a single line password input field.
	*/
	public static String TYPE_PASSWORD = "password";

	/**
	 Defines the access to a field of a Bean on a GUI. Allowed values are : { ACCESS_READ, ACCESS_WRITE, ACCESS_NONE }.
	*/
	public static String ACCESS_READ = "read";
	/**
	 Defines the access to a field of a Bean on a GUI. Allowed values are : { ACCESS_READ, ACCESS_WRITE, ACCESS_NONE }.
	*/
	public static String ACCESS_WRITE = "write";
	/**
	 Defines the access to a field of a Bean on a GUI. Allowed values are : { ACCESS_READ, ACCESS_WRITE, ACCESS_NONE }.
	*/
	public static String ACCESS_NONE = "none";

	// An empty string default means no value was set, because annotation members cannot default to
	// null.
	public String StyleClass() default "" ;
	public String Style() default "" ;
	/**
	Describes the way the field shall be displayed or entered.
	@see TYPE_* Constants.
	*/
	public String Type() default "" ;
	/**
	Describes the Tab on which the entity shall be displayed.
	*/
	public String Tab() default "" ;
	/**
	Defines the name used to read a Select (defines Table Field)
	*/
	public String Select() default "" ;

	/**
	@see ACCESS_* Constant.
	*/
	public String Access() default "write" ;
	// Defaults to 0, so fields with no explicit Order all share the same position.
	public int Order() default 0 ;
	// This is a DecimalFormat-style pattern with grouping and two fixed decimals, so 1234.5 shows
	// as "1,234.50".
	public String NumberFormat() default "#,##0.00" ;
}
