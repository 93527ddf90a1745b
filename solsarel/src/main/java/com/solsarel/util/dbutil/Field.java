package com.solsarel.util.dbutil;

/**
 * Field of Record in RecordSet<br>
 * Accessible with Name or FieldNumber in Record<br>
 * 
 */
public interface Field {
	
	/**
	 * Record where this Field is in<br>
	 * @return Record
	 */
	public Record getRecord();
	
	/**
	 * datatype of value of this Field<br>
	 * @return Class
	 */
	public Class getDataType();
	
	/**
	 * get Value of Field in RecordSet<br>
	 * @return Value
	 */
	public Object getValue();
	
	/***
	 * Name of Field in RecordSet<br>
	 * @return Name of Field
	 */
	public Object getName();
}
