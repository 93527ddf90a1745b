/*
 * Describes a report sent for a dashboard. It holds a named template whose content is a Blob, the
 * subject and body text, and recipient lists as CSV strings. Its schedule is a start time, a send
 * interval, a day time, the time of the last report and a revision counter. There are no named
 * queries here. The dashboard link declares no cascade, so deleting a Dashboard does not touch its
 * reports here.
 */
package com.solsarel.dashboard.entities;

import com.solsarel.base.BasicEntityImpl;

import java.sql.Blob;
import java.util.Calendar;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "LOOM_DASHBOARD_REPORT")
public class DashboardReport extends BasicEntityImpl {

	/**
	 * Owning side of the link: this row holds the dashboard foreign key. No cascade is declared,
	 * so the Dashboard must already be persisted when a report is saved.
	 */
	private Dashboard dashboard;
	private String templateName;
	/**
	 * A java.sql.Blob, read through its stream rather than held as a byte array in the entity.
	 */
	private Blob templateContent;
	private String reportSubject;
	private String reportText;
	private String recepientsCsvTim;
	private String recepientsCsv;
	/**
	 * Boxed, so it can be null as well as true or false; code testing it must handle null.
	 */
	private Boolean active;

	private Calendar startTimeStamp;
	private int sendInterval;
	private int sendDayTime;
	private Calendar lastReportTimeStamp;
	private int revision;

	@ManyToOne
	public Dashboard getDashboard() {
		return dashboard;
	}

	public void setDashboard(Dashboard dashboard) {
		this.dashboard = dashboard;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public Blob getTemplateContent() {
		return templateContent;
	}

	public void setTemplateContent(Blob templateContent) {
		this.templateContent = templateContent;
	}

	public String getReportSubject() {
		return reportSubject;
	}

	public void setReportSubject(String reportSubject) {
		this.reportSubject = reportSubject;
	}

	public String getReportText() {
		return reportText;
	}

	public void setReportText(String reportText) {
		this.reportText = reportText;
	}

	public String getRecepientsCsvTim() {
		return recepientsCsvTim;
	}

	public void setRecepientsCsvTim(String recepientsCsvTim) {
		this.recepientsCsvTim = recepientsCsvTim;
	}

	public String getRecepientsCsv() {
		return recepientsCsv;
	}

	public void setRecepientsCsv(String recepientsCsv) {
		this.recepientsCsv = recepientsCsv;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Calendar getStartTimeStamp() {
		return startTimeStamp;
	}

	public void setStartTimeStamp(Calendar startTimeStamp) {
		this.startTimeStamp = startTimeStamp;
	}

	public int getSendInterval() {
		return sendInterval;
	}

	public void setSendInterval(int sendInterval) {
		this.sendInterval = sendInterval;
	}

	public int getSendDayTime() {
		return sendDayTime;
	}

	public void setSendDayTime(int sendDayTime) {
		this.sendDayTime = sendDayTime;
	}

	public Calendar getLastReportTimeStamp() {
		return lastReportTimeStamp;
	}

	public void setLastReportTimeStamp(Calendar lastReportTimeStamp) {
		this.lastReportTimeStamp = lastReportTimeStamp;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

}
