package com.solsarel.bpm.beans;

import java.util.Locale;

import javax.ejb.Local;

/**
 * Builds reports for one process instance as bytes.
 */
@Local
public interface LoomBPMPIReportingManager {

	/**
	 * This overload takes no export type or locale, so defaults apply.
	 */
	byte[] createPIReport(Long processInstanceId, String projectTitle, String formattedCurrentDate,
			boolean commentsOnTask, boolean assignmentsOnTask, boolean changeTaskDuration, boolean linkIcon,
			boolean sortByNode, String reportTemplate);

	/**
	 * Takes an explicit export type and locale.
	 */
	byte[] createPIReport(Long processInstanceId, String projectTitle, String formattedCurrentDate,
			boolean commentsOnTask, boolean assignmentsOnTask, boolean changeTaskDuration, boolean linkIcon,
			boolean sortByNode, String exportType, String reportTemplate, Locale locale);

}
