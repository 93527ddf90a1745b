/*
 * Counts open and closed tasks under a name for reports. The reported number is always derived
 * from the two tallies, and entries are ordered by name just as in StringLongMap.
 */
package com.solsarel.pmon;

import com.solsarel.util.formating.ExceptionLogHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TasksPerEditorHelper implements ReportingDataContainer{
	private Log logger = LogFactory.getLog(this.getClass());
	private Long countOpen = 0L;
	private Long count = 0L;
	private Long countClosed = 0L;
	private String name = "";
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Long getNumber() {
		return this.getCount();
	}
	/**
	 * A null tally counts as 0, so open 3 and closed null give 1 less than nothing: the total is
	 * 3; with closed 2 it would be 5.
	 */
	public Long getCount() {
		long total = 0;
		
		if(this.getCountClosed()!= null) total += this.getCountClosed();
		if(this.getCountOpen()!= null) total +=this.getCountOpen();
		
		return new Long(total);
	}
	public void setCount(Long count) {
	}
	public Long getCountClosed() {
		return countClosed;
	}
	public void setCountClosed(Long countClosed) {
		this.countClosed = countClosed;
	}
	public Long getCountOpen() {
		return countOpen;
	}
	public void setCountOpen(Long countOpen) {
		this.countOpen = countOpen;
	}
	
	/**
	 * Compares by name; it returns -1 when o is null, when o is not a ReportingDataContainer (a
	 * warning is logged), or when either name is null.
	 */
	public int compareTo(Object o) {
		int i = -1;
		if (o != null) {
			try {
				ReportingDataContainer rdc = (ReportingDataContainer) o;

				if (this.getName() != null && rdc.getName() != null)
					i = this.getName().compareTo(rdc.getName());
			} catch (ClassCastException e) {
				logger.warn(ExceptionLogHelper.formatException(e),e);
			}
		}
		return i;
	}
}
