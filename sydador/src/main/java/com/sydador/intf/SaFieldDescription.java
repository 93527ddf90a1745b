package com.sydador.intf;

/**
 * Description of one field of a DDC (document data class).
 */
public interface SaFieldDescription {

	/**
	 * @return field name
	 */
	String getName();

	/**
	 * @return name of the field in the database
	 */
	String getDbName();

	/**
	 * @return field type as defined in <code>saCONSTS.h</code>
	 */
	int getFieldType();

	/**
	 * @return maximal length of the field
	 */
	int getLength();

	/**
	 * These constraint flags are read one at a time; this interface gives no combined value for
	 * mandatory, index and unique.
	 */
	boolean isMandatory();

	boolean isIndex();

	boolean isUnique();

	/**
	 * @return <code>true</code> if the field values are of interest to the user
	 */
	boolean isNonSystemField();

	/**
	 * @return <code>true</code> if the field type renders a JAVA string
	 */
	boolean isStringFieldType();
}
