/*
 * Carries one process instance's summary for display: its name, process definition label, start,
 * end and scheduled end, and formatted creation and archiving users. It also holds ten index
 * strings, a document count and a flag saying whether blog entries exist. The constructors take
 * raw user name parts and a blog entry count and turn them into display text and a boolean. After
 * that, plain getters and setters expose every field with no further checks.
 */
package org.jbpm.graph.dto;

import java.util.Calendar;
import java.util.Date;

public class ProcessInstanceDto {

    private String name;
    private String processDefinition;
    private Date start;
    private Date end;
    private Calendar scheduledEnd;
    /**
     * This field holds formatted display text, not a user id; the constructor sets its pattern and
     * its empty-string fallback.
     */
    private String creationUser;
    private String archivationUser;
    private String smartFormIndex1;
    private String smartFormIndex2;
    private String smartFormIndex3;
    private String smartFormIndex4;
    private String smartFormIndex5;
    private String smartFormIndex6;
    private String smartFormIndex7;
    private String smartFormIndex8;
    private String smartFormIndex9;
    private String smartFormIndex10;
    private Long countDocuments;
    /**
     * The value is derived from a blog entry count, and the count itself is not kept.
     */
    private Boolean blogged;

    /**
     * This variant also receives the archiving user's name parts. It builds everything else
     * through the shorter constructor and then replaces the empty archivationUser with formatted
     * text.
     */
    public ProcessInstanceDto(String name, String processDefinition, Date start, Date end, Calendar scheduledEnd, String creationUserName, String creationUserFirstName, String creationUserLastName, 
            String archivationUserName, String archivationUserFirstName, String archivationUserLastName, String smartFormIndex1, 
            String smartFormIndex2, String smartFormIndex3, String smartFormIndex4, String smartFormIndex5, String smartFormIndex6, 
            String smartFormIndex7, String smartFormIndex8, String smartFormIndex9, String smartFormIndex10, Long countBlogEntries, Long countDocuments) {
        // Java requires delegation to come first, so the shorter constructor sets archivationUser
        // to empty and the next line overwrites it.
        this(name, processDefinition, start, end, scheduledEnd, creationUserName, creationUserFirstName, creationUserLastName, smartFormIndex1, smartFormIndex2, smartFormIndex3, smartFormIndex4, smartFormIndex5, smartFormIndex6, smartFormIndex7, smartFormIndex8, smartFormIndex9, smartFormIndex10, countBlogEntries, countDocuments);

        // This uses the same format as the creation user: last name "L", first name "F" and name
        // "u" give "L, F (u)". If any of the three is null, the result is an empty string rather
        // than null.
        this.archivationUser = (archivationUserLastName != null && archivationUserFirstName != null && archivationUserName != null) ? archivationUserLastName + ", " + archivationUserFirstName + " (" + archivationUserName + ')' : "";        
    }
    
    public ProcessInstanceDto(String name, String processDefinition, Date start, Date end, Calendar scheduledEnd, String creationUserName, String creationUserFirstName, String creationUserLastName, String smartFormIndex1, String smartFormIndex2, String smartFormIndex3, String smartFormIndex4, String smartFormIndex5, String smartFormIndex6, String smartFormIndex7, String smartFormIndex8, String smartFormIndex9, String smartFormIndex10, Long countBlogEntries, Long countDocuments) {
        this.name = name;
        this.processDefinition = processDefinition;
        this.start = start;
        this.end = end;
        this.scheduledEnd = scheduledEnd;
        // All three parts must be non-null to build the label. A single missing part yields ""
        // instead of a partial label such as "L, null (u)".
        this.creationUser = (creationUserLastName != null && creationUserFirstName != null && creationUserName != null) ? creationUserLastName + ", " + creationUserFirstName + " (" + creationUserName + ')' : "";
        // The field starts empty so that getArchivationUser returns "" rather than null when no
        // archiving user is passed.
        this.archivationUser = "";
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
        // A null or zero count gives false, and a count of 3 gives true. The null check runs
        // before the comparison unboxes countBlogEntries, which avoids a NullPointerException.
        this.blogged = countBlogEntries != null && countBlogEntries > 0;
        // The count is stored as given, so it may be null.
        this.countDocuments = countDocuments;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProcessDefinition() {
        return processDefinition;
    }

    public void setProcessDefinition(String processDefinition) {
        this.processDefinition = processDefinition;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public Calendar getScheduledEnd() {
        return scheduledEnd;
    }

    public void setScheduledEnd(Calendar scheduledEnd) {
        this.scheduledEnd = scheduledEnd;
    }

    public String getCreationUser() {
        return creationUser;
    }

    /**
     * Setters store the value as given, without the constructor's formatting or fallback, so null
     * can be set here.
     */
    public void setCreationUser(String creationUser) {
        this.creationUser = creationUser;
    }

    public String getArchivationUser() {
        return archivationUser;
    }

    public void setArchivationUser(String archivationUser) {
        this.archivationUser = archivationUser;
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

    /**
     * The flag from the constructor is never null, but setBlogged may later store null.
     */
    public Boolean getBlogged() {
        return blogged;
    }

    public void setBlogged(Boolean blogged) {
        this.blogged = blogged;
    }

    public Long getCountDocuments() {
        return countDocuments;
    }

    public void setCountDocuments(Long countDocuments) {
        this.countDocuments = countDocuments;
    }
}
