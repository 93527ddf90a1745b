package com.solsarel.util.dbutil.impl;

import com.solsarel.util.dbutil.Field;
import com.solsarel.util.dbutil.Record;

/**
 * Field of Record in RecordSet<br>
 * Accessible with Name or FieldNumber in Record<br>
 * 
 */
public class CSVField extends DBBase implements Field{

	private Object value = null;
	private Object name = null;
	private Class classDataType = null;
	private Record record = null;
	
	/**
	 * creates a CSV Field with his parameters<br>
	 * @param strFieldGot Value as String
	 * @param strNameGot Name of Field
	 * @param recordGot Record where this Field is in
	 */
	public CSVField(String strFieldGot, String strNameGot, Record recordGot){
		// The record is set first so the field can always reach its owning record and record set.
		record = recordGot;
		// The raw CSV text is passed through the formatting hook; today the stored value is the
		// text unchanged.
		value = getFormatedValue(strFieldGot);
		name = strNameGot;
		// Every CSV value is held as text, so the data type is always String regardless of
		// content.
		classDataType = String.class;
	}
	
	/**
	 * Value is formated in this Method<br>
	 * currently returned unchanged<br>
	 * @param strValueGot Value
	 * @return formated Value
	 */
	private final String getFormatedValue(String strValueGot){
		// Returns its input as is; a null input stays null.
		return strValueGot;
	}
	
	/* (non-Javadoc)
	 * @see com.solsarel.util.dbutil.Field#getDataType()
	 */
	public Class getDataType() {
		return classDataType;
	}
	
	/* (non-Javadoc)
	 * @see com.solsarel.util.dbutil.Field#getRecord()
	 */
	public Record getRecord() {
		return record;
	}

	/* (non-Javadoc)
	 * @see com.solsarel.util.dbutil.Field#getValue()
	 */
	public Object getValue() {
		return value;
	}

	/* (non-Javadoc)
	 * @see com.solsarel.util.dbutil.Field#getName()
	 */
	public final Object getName() {
		return name;
	}
	
}
