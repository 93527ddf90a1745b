/*
 * Local EJB contract that renders one process instance as a report in raw bytes, in the requested
 * format and language, with flags choosing the sections shown.
 */
package com.solsarel.bpm.beans;

import java.util.Locale;

import javax.ejb.Local;

@Local
public interface LoomBPMPIReportingManager {

	byte[] createPIReport(Long processInstanceId, String format, String language,
			boolean showActivitiesTable, boolean showActivitiesNotes, boolean showInstanceNotes, boolean showSmartForm,
			boolean showProcessGraphic, String userDisplayMode);

	/**
	 * Overload that also takes a timezone and a locale.
	 */
	byte[] createPIReport(Long processInstanceId, String format, String language,
			boolean showActivitiesTable, boolean showActivitiesNotes, boolean showInstanceNotes, boolean showSmartForm,
			boolean showProcessGraphic, String userDisplayMode, String timezone, Locale locale);

}
