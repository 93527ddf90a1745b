/*
 * Holds one task instance as flat display fields, with most values passed to the constructor as
 * already-prepared strings and dates. The constructor copies these fields one by one and derives
 * three of them. The actor label is built from three name parts, and the two Boolean flags come
 * from a blog entry count and a form document id. The accessors are plain bean getters and
 * setters. A setter overwrites a derived field directly and never recomputes it from the
 * constructor's inputs.
 */
package org.jbpm.taskmgmt.dto;

import java.util.Calendar;
import java.util.Date;

public class TaskInstanceDto {
	private String	name;
	private String	actor;		// "last name, first name (user name)" of the actor
	private String	pooledActor;
	private String 	processInstance;
	private String 	processDefinition;
	private Date	end;
	private Calendar creationTimeStamp;
	private String	smartFormIndex1;
	private String	smartFormIndex2;
	private String	smartFormIndex3;
	private String	smartFormIndex4;
	private String	smartFormIndex5;
	private String	smartFormIndex6;
	private String	smartFormIndex7;
	private String	smartFormIndex8;
	private String	smartFormIndex9;
	private String	smartFormIndex10;
	/**
	 * True only when the constructor received a positive blog entry count; the count itself is not
	 * kept.
	 */
	private Boolean blogged;
	/**
	 * True whenever an xmlFormDocId was supplied, whatever its value; the id itself is not kept.
	 */
	private Boolean smartForm;
	/**
	 * Holds the getProgress constructor argument unchanged, exposed through getGetProgress and
	 * setGetProgress.
	 */
	private Double getProgress;
	private Boolean archive;

	/**
	 * Arguments are positional, so callers must keep this exact order: the ten smartFormIndex
	 * strings fill fields 1 to 10 in sequence.
	 */
	public TaskInstanceDto(String name, String namelast, String namefirst, String username, String pooledActor, String processInstance, String processDefinition, Date end, 
			Calendar creationTimeStamp, String smartFormIndex1, String smartFormIndex2, String smartFormIndex3, String smartFormIndex4, String smartFormIndex5, String smartFormIndex6, 
			String smartFormIndex7, String smartFormIndex8, String smartFormIndex9, String smartFormIndex10, Long countBlogEnties, Long xmlFormDocId, Double getProgress, Boolean archive) {
		super();
		this.name = name;
		// All three parts must be non-null to build the label, e.g. "Last", "First", "user1" gives
		// "Last, First (user1)".
		if((namelast != null) && (namefirst != null) && (username != null)){
			this.actor = namelast + ", " + namefirst + " (" + username + ")";
		}
		else{
			// If any name part is null the label is an empty string rather than null, so getActor
			// returns null only after setActor(null).
			this.actor = "";
		}
		this.pooledActor = pooledActor;
		this.processInstance = processInstance;
		this.processDefinition = processDefinition;
		this.end = end;
		this.creationTimeStamp = creationTimeStamp;
		this.smartFormIndex1 = smartFormIndex1;
		this.smartFormIndex2 = smartFormIndex2;
		this.smartFormIndex3 = smartFormIndex3;
		this.smartFormIndex4 = smartFormIndex4;
		this.smartFormIndex5 = smartFormIndex5;
		this.smartFormIndex6 = smartFormIndex6;
		this.smartFormIndex7 = smartFormIndex7;
		this.smartFormIndex8 = smartFormIndex8;
		this.smartFormIndex9 = smartFormIndex9;
		this.smartFormIndex10 = smartFormIndex10;
		// The null check runs before the comparison so that unboxing a null count cannot throw;
		// null or 0 gives false, 3 gives true.
		this.blogged = (countBlogEnties != null && countBlogEnties > 0);
		// Only presence is tested, so an id of 0 still marks the task as having a form.
		this.smartForm = (xmlFormDocId != null);
		this.getProgress = getProgress;
		this.archive = archive;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getActor() {
		return actor;
	}

	/**
	 * Stores the given text as is, without the "last, first (user)" formatting the constructor
	 * applies.
	 */
	public void setActor(String actor) {
		this.actor = actor;
	}

	public String getPooledActor() {
		return pooledActor;
	}

	public void setPooledActor(String pooledActor) {
		this.pooledActor = pooledActor;
	}

	public String getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(String processInstance) {
		this.processInstance = processInstance;
	}

	public String getProcessDefinition() {
		return processDefinition;
	}

	public void setProcessDefinition(String processDefinition) {
		this.processDefinition = processDefinition;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}

	public Calendar getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Calendar creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	public String getSmartFormIndex1() {
		return smartFormIndex1;
	}

	public void setSmartFormIndex1(String smartFormIndex1) {
		this.smartFormIndex1 = smartFormIndex1;
	}

	public String getSmartFormIndex2() {
		return smartFormIndex2;
	}

	public void setSmartFormIndex2(String smartFormIndex2) {
		this.smartFormIndex2 = smartFormIndex2;
	}

	public String getSmartFormIndex3() {
		return smartFormIndex3;
	}

	public void setSmartFormIndex3(String smartFormIndex3) {
		this.smartFormIndex3 = smartFormIndex3;
	}

	public String getSmartFormIndex4() {
		return smartFormIndex4;
	}

	public void setSmartFormIndex4(String smartFormIndex4) {
		this.smartFormIndex4 = smartFormIndex4;
	}

	public String getSmartFormIndex5() {
		return smartFormIndex5;
	}

	public void setSmartFormIndex5(String smartFormIndex5) {
		this.smartFormIndex5 = smartFormIndex5;
	}

	public String getSmartFormIndex6() {
		return smartFormIndex6;
	}

	public void setSmartFormIndex6(String smartFormIndex6) {
		this.smartFormIndex6 = smartFormIndex6;
	}

	public String getSmartFormIndex7() {
		return smartFormIndex7;
	}

	public void setSmartFormIndex7(String smartFormIndex7) {
		this.smartFormIndex7 = smartFormIndex7;
	}

	public String getSmartFormIndex8() {
		return smartFormIndex8;
	}

	public void setSmartFormIndex8(String smartFormIndex8) {
		this.smartFormIndex8 = smartFormIndex8;
	}

	public String getSmartFormIndex9() {
		return smartFormIndex9;
	}

	public void setSmartFormIndex9(String smartFormIndex9) {
		this.smartFormIndex9 = smartFormIndex9;
	}

	public String getSmartFormIndex10() {
		return smartFormIndex10;
	}

	public void setSmartFormIndex10(String smartFormIndex10) {
		this.smartFormIndex10 = smartFormIndex10;
	}

	public Boolean getBlogged() {
		return blogged;
	}

	/**
	 * Replaces the derived flag directly; a later blog entry count has no effect on it.
	 */
	public void setBlogged(Boolean blogged) {
		this.blogged = blogged;
	}

	public Boolean getSmartForm() {
		return smartForm;
	}

	public void setSmartForm(Boolean smartForm) {
		this.smartForm = smartForm;
	}

	public Double getGetProgress() {
		return getProgress;
	}

	public void setGetProgress(Double getProgress) {
		this.getProgress = getProgress;
	}

	public Boolean getArchive() {
		return archive;
	}

	public void setArchive(Boolean archive) {
		this.archive = archive;
	}
}
