package com.solsarel.util.dbutil.impl;

import com.solsarel.util.dbutil.Field;
import com.solsarel.util.dbutil.Record;
import com.solsarel.util.dbutil.RecordSet;

import java.util.Collection;
import java.util.Vector;

/**
 * Record of a cursor/RecordSet in temp. RAM memory<br>
 * Accessible with RecordNumber in RecordSet<br>
 * 
 */
public class CSVRecord implements Record{
	private Collection<Field> fields = new Vector<Field>();
	private RecordSet recordSet = null;
	
	/**
	 * creates a CSV Record of the input String with his parameters<br>
	 * @param strLineGot String where the Fields will be taken
	 * @param recordSetGot RecordSet where this Record is in
	 */
	public CSVRecord(String strLineGot,RecordSet recordSetGot){
		recordSet = recordSetGot;
		// The separator is a regular expression for String.split, and trailing empty values are
		// dropped, so "a;b;;" gives two fields.
		String strValues[] = strLineGot.split(CSVRecordSet.strSeparator);
		// The index advances only while header names remain, so fields past the header width get
		// an empty name.
		int i = 0;
		for(String strValue : strValues){
			String strName = "";
			// Requires a CSVRecordSet whose header is already parsed; any other RecordSet type
			// fails on this cast.
			if (((CSVRecordSet)getRecordSet()).strFieldNames.length>i){
				strName = ((CSVRecordSet)getRecordSet()).strFieldNames[i++];
			}
			Field field = new CSVField(strValue,strName,this);
			fields.add(field);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.solsarel.util.dbutil.Record#getField(java.lang.Long)
	 */
	public Field getField(Long lFieldNumberGot) {
		// The Long is narrowed to an int index; an index out of range throws from Vector.get.
		return ((Vector<Field>)fields).get(lFieldNumberGot.intValue());
	}

	/* (non-Javadoc)
	 * @see com.solsarel.util.dbutil.Record#getFields()
	 */
	public Collection<Field> getFields() {
		return fields;
	}

	/* (non-Javadoc)
	 * @see com.solsarel.util.dbutil.Record#getRecordSet()
	 */
	public RecordSet getRecordSet() {
		return recordSet;
	}

	/* (non-Javadoc)
	 * @see com.solsarel.util.dbutil.Record#getFieldByName(java.lang.Object)
	 */
	public Field getFieldByName(Object lFieldNameGot) {
		for(Field field :getFields()){
			// Null names are not supported and throw here. With duplicate header names the first
			// matching field wins. An unknown name returns null.
			if (lFieldNameGot.equals(field.getName())){
				return field;
			}
		}
		return null;
	}

}
