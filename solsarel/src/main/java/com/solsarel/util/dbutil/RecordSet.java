package com.solsarel.util.dbutil;

import java.util.Collection;

/**
 * RecordSet of a cursor in temp. RAM memory<br>
 * 
 */
public interface RecordSet {
	/**
	 * all Records of this RecordSet<br>
	 * @return List of Records
	 */
	public Collection<Record> getRecords();
	
	/**
	 * Record with EntrieNumber is selected as RecordSet<br>
	 * @param lRecordNumberGot zeroBasedNumber of record
	 * @return Record
	 */
	public Record getRecord(Long lRecordNumberGot);
}
