/*
 * Local contract for report templates and the reports built from them: adding, reading and
 * removing templates, listing a template's reports in light or full form, filling a template in,
 * updating a report and sending reports.
 */
package com.solsarel.dashboard.beans;

import com.solsarel.dashboard.dto.FullReportDTO;
import com.solsarel.dashboard.dto.LightReportDTO;
import com.solsarel.dashboard.dto.TemplateDTO;

import java.util.List;

import javax.ejb.Local;

@Local
public interface ReportManager {
	long addTemplate(TemplateDTO tdto);
	
	TemplateDTO getTemplate(long id); 
	
	List<LightReportDTO> getLightReportsList(long templateId);
	
	List<FullReportDTO> getFullReportsList(long templateId);
	
	LightReportDTO getLightReport(long id);
	
	FullReportDTO getFullReport(long id);
	
	void updateReport(LightReportDTO rdto);
	
	FullReportDTO fillInTemplate(long id);
	
	void sendReports();
	
	void removeTemplate(long id);
}
