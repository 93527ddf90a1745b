package com.sydador.jni;

import com.sydador.constants.SaConstants;
import com.sydador.intf.SaFieldDescription;

import java.io.Serializable;

/**
 * Standard implementation for {@link SaFieldDescription}
 */
public class SaJNIFieldDescription implements Serializable, SaFieldDescription {

    /**
     * For serialization
     */
	private static final long serialVersionUID = 1714971417413310886L;
	
	/**
	 * Every field has a non-null default, so an unfilled description reports empty names and type
	 * 0.
	 */
	private boolean hasLookupTable = false;
	private boolean isMandatory = false;
	private boolean isIndex = false;
	private boolean isMultiValue = false;
	private boolean isUnique = false;
	private int length = 0;
	private String lookupTableDef = "";
	private String lookupTableField = "";
	private boolean lookupTableIsDirect = false;
	private String multiValueSeparators = "";
	private String name = "";
	private String dbName = "";
	private int fieldType = 0;

	/**
	 * Returns field type as defined in <code>saCONSTS.h</code>
	 * 
	 * @return field type as defined in <code>saCONSTS.h</code>
	 * 
	 * @see SaFieldDescription#getFieldType()
	 */
	public final int getFieldType() {
		return this.fieldType;
	}
	
	/**
     * Returns field type as SaConstants.SaFieldType
     * 
     * @return field type as SaConstants.SaFieldType
     */
	public final SaConstants.SaFieldType getSaFieldType() {
	  // Converts the raw int code; the result for codes the enum does not know depends on
	  // getFromInt.
	  return SaConstants.SaFieldType.getFromInt(this.fieldType);
	}

	public final boolean isHasLookupTable() {
		return this.hasLookupTable;
	}

	/**
	 * @see SaFieldDescription#isIndex()
	 */
	public final boolean isIndex() {
		return this.isIndex;
	}

	/**
	 * @see SaFieldDescription#isMandatory()
	 */
	public final boolean isMandatory() {
		return this.isMandatory;
	}

	public final boolean isMultiValue() {
		return this.isMultiValue;
	}

	/**
	 * @see SaFieldDescription#isUnique()
	 */
	public final boolean isUnique() {
		return this.isUnique;
	}

	/**
	 * @see SaFieldDescription#getLength()
	 */
	public final int getLength() {
		return this.length;
	}

	public final String getLookupTableDef() {
		return this.lookupTableDef;
	}

	public final String getLookupTableField() {
		return this.lookupTableField;
	}

	public final boolean isLookupTableIsDirect() {
		return this.lookupTableIsDirect;
	}

	public final String getMultiValueSeparators() {
		return this.multiValueSeparators;
	}

	/* Getters for properties */
	/**
	 * @see SaFieldDescription#getName()
	 */
	public final String getName() {
		return this.name;
	}

	/* Setters for properties */
	
	/**
	 * Sets the field type in <code>saCONSTS.h</code>
	 * 
	 * @param value New field type
	 */
	public final void setFieldType(int value) {
		this.fieldType = value;
	}

	/**
	 * Set lookup table flag
	 * 
	 * @param value whether the field has a lookup table
	 */
	public final void setHasLookupTable(boolean value) {
		this.hasLookupTable = value;
	}

	/**
	 * Set index 
	 * 
	 * @param value index
	 */
	public final void setIndex(boolean value) {
		this.isIndex = value;
	}

	/**
	 * Set mandatory
	 * 
	 * @param value mandatory
	 */
	public final void setMandatory(boolean value) {
		this.isMandatory = value;
	}

	/**
	 * Set multivalue
	 * 
	 * @param value multivalue
	 */
	public final void setMultiValue(boolean value) {
		this.isMultiValue = value;
	}

	/**
	 * Set unique
	 * 
	 * @param value unique
	 */
	public final void setUnique(boolean value) {
		this.isUnique = value;
	}

	/**
	 * Set length
	 * 
	 * @param value length
	 */
	public final void setLength(int value) {
		this.length = value;
	}

	/**
	 * Set lookup table name
	 * 
	 * @param value name of lookup table
	 */
	public final void setLookupTableDef(String value) {
		this.lookupTableDef = value;
	}

	/**
	 * Set lookup table field name
	 * 
	 * @param value lookup table field name
	 */
	public final void setLookupTableField(String value) {
		this.lookupTableField = value;
	}

	/**
	 * Set lookup table direct flag
	 * 
	 * @param value direct flag
	 */
	public final void setLookupTableIsDirect(boolean value) {
		this.lookupTableIsDirect = value;
	}

	/**
	 * Set multivalue separator
	 * 
	 * @param value multivalue separators
	 */
	public final void setMultiValueSeparators(String value) {
		this.multiValueSeparators = value;
	}

	/**
	 * Set name of the field
	 * 
	 * @param value name of the field
	 */
	public final void setName(String value) {
		this.name = value;
	}

	public final String getDbName() {
		return dbName;
	}

	/**
	 * Set the database name of the field
	 * 
	 * @param value database name of the field
	 */
	public final void setDbName(String value) {
		this.dbName = value;
	}

	/**
	 * @return string representation.
	 */
	public String toString() {
		// Format is name/dbName type:N, e.g. "Title/DOCS type:3"; a null name prints as "null".
		StringBuilder result = new StringBuilder();
		result.append(name);
		result.append("/");
		result.append(dbName);
		result.append(" type:");
		result.append(fieldType);
		return result.toString();
	}

	/**
	 * Flag to determine whether or not the field or the field's description belongs to a <em>system</em> field and
	 * whether it makes sense to read its field values to display them to the user or not.
	 * 
	 * @return <code>true</code> if the field values are of interest to the user and <code>false</code> otherwise.
	 */
	public final boolean isNonSystemField() {
		// Null or empty names count as system fields, so they are never shown to the user.
		if (this.name == null || "".equals(this.name)) {
			return false;
		}
		
		// Uppercased first so the checks below ignore case, e.g. "sysId" and "xhdoc" both return
		// false.
		String uppercaseStr = this.name.toUpperCase();
		
		// Any name starting with SYS is treated as a system field, including user names such as
		// "SYSTEMATIC".
		if ("$HDOC".equals(uppercaseStr) || "XHDOC".equals(uppercaseStr) || uppercaseStr.startsWith("SYS")) {
			return false;
		}
		return true;
	}

	/**
	 * Determines whether the field type is represented as a JAVA string.
	 * 
	 * @return returns true in case of a field type renders a JAVA string.
	 */
	public final boolean isStringFieldType() {
		boolean retVal = false;
		// Codes 0, 3 and 15 through 23 map to Java strings; any other code, including unknown
		// ones, returns false.
		switch (this.fieldType) {
		case 0:
		case 3:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			retVal = true;
			break;
		default:
			break;
		}
		return retVal;
	}
}
