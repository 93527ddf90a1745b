package com.solsarel.util.dbutil;

import java.util.Collection;

/**
 * Record of a cursor/RecordSet in temp. RAM memory<br>
 * Accessible with RecordNumber in RecordSet<br>
 * 
 */
public interface Record {
	/**
	 * the RecordSet where this Record is in<br>
	 * @return RecordSet
	 */
	public RecordSet getRecordSet();
	
	/**
	 * all Fields of this record<br>
	 * @return List of Fields
	 */
	public Collection<Field> getFields();
	
	/**
	 * get FieldNumber of a Field<br>
	 * @param lFieldNumberGot zero-based number
	 * @return Field
	 */
	public Field getField(Long lFieldNumberGot);
	
	/**
	 * get Field with the name of the field<br>
	 * @param lFieldNameGot name of field
	 * @return Field
	 */
	public Field getFieldByName(Object lFieldNameGot);
}
