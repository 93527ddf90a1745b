/*
 * Carries a report's identity, message content, recipients and scheduling state through getter and
 * setter pairs, with no validation or conversion. Primitive fields read as zero until set, while
 * the Boolean, String and Calendar fields read as null.
 */
package com.solsarel.dashboard.dto;

import java.util.Calendar;

public class LightReportDTO {

	/**
	 * Defaults to 0 when never set, the same as dashboardId.
	 */
	private long reportId;
	private String name;
	private String uploaderName;
	/**
	 * Stored only as a numeric id; no dashboard object is held or loaded.
	 */
	private long dashboardId;
	private Calendar uploadTimeStamp;
	private String reportSubject;
	private String reportText;
	/**
	 * Both recipient fields are kept as single strings exactly as given and are never split or
	 * checked here.
	 */
	private String recepientsCsvTim;
	private String recepientsCsv;
	/**
	 * A wrapper type, so it stays null until set and must be checked before unboxing.
	 */
	private Boolean active;
	/**
	 * The Calendar fields store and return the caller's reference, so later changes to that
	 * Calendar show up here.
	 */
	private Calendar startTimeStamp;
	/**
	 * A plain int that is never range-checked here; it and sendDayTime both default to 0.
	 */
	private int interval;
	private int sendDayTime;
	private Calendar lastReportTimeStamp;

	public long getReportId() {
		return reportId;
	}

	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUploaderName() {
		return uploaderName;
	}

	public void setUploaderName(String uploaderName) {
		this.uploaderName = uploaderName;
	}

	public long getDashboardId() {
		return dashboardId;
	}

	public void setDashboardId(long dashboardId) {
		this.dashboardId = dashboardId;
	}

	public Calendar getUploadTimeStamp() {
		return uploadTimeStamp;
	}

	public void setUploadTimeStamp(Calendar uploadTimeStamp) {
		this.uploadTimeStamp = uploadTimeStamp;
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

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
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

}
