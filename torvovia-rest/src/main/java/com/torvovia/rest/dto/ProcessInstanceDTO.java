/*
 * Holds the state of one process instance as a plain mutable data object for the REST layer, with
 * one getter and setter pair per field and no validation, conversion or defaulting anywhere.
 * Timestamps come in two kinds, Calendar fields and Date fields, and the creating user, modifying
 * user, process definition and client are held as SimpleDTO references. equals, hashCode and
 * toString all walk the same 47 of the 49 fields, leaving out description and scheduledStart, so
 * those two never affect equality, hashing or log output. No call order is required: a freshly
 * constructed object has null in every reference field and false or zero in every primitive one.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * Has only the implicit no-argument constructor, so callers fill every value through the setters
 * one by one.
 */
public class ProcessInstanceDTO {

    /**
     * A Long rather than a long, so null can stand for an instance with no id yet. equals does not
     * treat id as a key: two objects with the same id but different names are unequal.
     */
    private Long id;

    private String name;

    /**
     * The only text field left out of equals, hashCode and toString, so two objects that differ
     * only here are equal, hash alike and print the same.
     */
    private String description;

    /**
     * Calendar is mutable and the setter stores the caller's reference. Changing that Calendar
     * afterwards changes this object's equals and hashCode results too, which can strand it inside
     * a HashSet or HashMap key slot.
     */
    private Calendar creationTimeStamp;

    private Calendar lastModificationTimeStamp;

    private SimpleDTO creationUser;

    private SimpleDTO lastModificationUser;

    /**
     * A primitive, so an object that was never set reads false here rather than null, and equals
     * compares it with == rather than Objects.equals.
     */
    private boolean archive;

    private Calendar archivationTimeStamp;

    /**
     * Nullable Integer. Objects.equals treats two nulls as equal and null against any number as
     * unequal.
     */
    private Integer version;

    /**
     * start, end and archivationTime use java.util.Date while the other timestamps use Calendar;
     * both are mutable and stored by reference, and toString prints the two types in their
     * different default formats.
     */
    private Date start;

    private Date end;

    private Date archivationTime;

    private SimpleDTO processDefinition;

    /**
     * Both escalation values are primitive ints, so an unset value and an explicit 0 look the same
     * to every reader of this object.
     */
    private int escalationStatusCPM;

    private int escalationStatus;

    /**
     * Unlike the escalation ints, this level is an Integer and can be null, letting callers tell
     * "not given" apart from 0.
     */
    private Integer urgentLevel;

    private String parameter;

    /**
     * The counts are Long, so null and 0L are distinct values and compare unequal in equals.
     */
    private Long countDocuments;

    private Long countBlogEntries;

    private boolean keepBuffer;

    private int duration;

    /**
     * The field name carries the "is" prefix, while its accessors are isLoop and setLoop, so
     * bean-style tools see a property named loop.
     */
    private boolean isLoop;

    private Long businessId;

    private Calendar calculatedEnd;

    /**
     * Left out of equals, hashCode and toString, unlike scheduledEnd, so changing only the
     * scheduled start never changes equality or the printed form.
     */
    private Calendar scheduledStart;

    private Calendar scheduledEnd;

    private SimpleDTO client;

    /**
     * A Boolean wrapper, so it has three states: true, false and null.
     */
    private Boolean smartForm;
    /**
     * Twenty separate string fields instead of an array or list. Adding another means a new field,
     * its getter and setter, and matching entries in equals, hashCode and toString, or the new
     * value is silently ignored by them.
     */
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
    private String smartFormIndex11;
    private String smartFormIndex12;
    private String smartFormIndex13;
    private String smartFormIndex14;
    private String smartFormIndex15;
    private String smartFormIndex16;
    private String smartFormIndex17;
    private String smartFormIndex18;
    private String smartFormIndex19;
    private String smartFormIndex20;


    /**
     * Each getter returns the stored value itself with no copy, so mutable values such as
     * Calendar, Date and SimpleDTO come back as the same shared objects.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Calendar getCreationTimeStamp() {
        return creationTimeStamp;
    }

    /**
     * Stores the reference as given, including null; nothing here checks the value or its order
     * against the other timestamps.
     */
    public void setCreationTimeStamp(Calendar creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public Calendar getLastModificationTimeStamp() {
        return lastModificationTimeStamp;
    }

    public void setLastModificationTimeStamp(Calendar lastModificationTimeStamp) {
        this.lastModificationTimeStamp = lastModificationTimeStamp;
    }

    public SimpleDTO getCreationUser() {
        return creationUser;
    }

    public void setCreationUser(SimpleDTO creationUser) {
        this.creationUser = creationUser;
    }

    public SimpleDTO getLastModificationUser() {
        return lastModificationUser;
    }

    public void setLastModificationUser(SimpleDTO lastModificationUser) {
        this.lastModificationUser = lastModificationUser;
    }

    /**
     * Uses the is prefix because the field is a primitive boolean, which bean conventions allow;
     * the wrapper-typed smartForm uses get instead.
     */
    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public Calendar getArchivationTimeStamp() {
        return archivationTimeStamp;
    }

    public void setArchivationTimeStamp(Calendar archivationTimeStamp) {
        this.archivationTimeStamp = archivationTimeStamp;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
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

    public Date getArchivationTime() {
        return archivationTime;
    }

    public void setArchivationTime(Date archivationTime) {
        this.archivationTime = archivationTime;
    }

    public SimpleDTO getProcessDefinition() {
        return processDefinition;
    }

    public void setProcessDefinition(SimpleDTO processDefinition) {
        this.processDefinition = processDefinition;
    }

    public int getEscalationStatusCPM() {
        return escalationStatusCPM;
    }

    public void setEscalationStatusCPM(int escalationStatusCPM) {
        this.escalationStatusCPM = escalationStatusCPM;
    }

    public int getEscalationStatus() {
        return escalationStatus;
    }

    public void setEscalationStatus(int escalationStatus) {
        this.escalationStatus = escalationStatus;
    }

    public Integer getUrgentLevel() {
        return urgentLevel;
    }

    public void setUrgentLevel(Integer urgentLevel) {
        this.urgentLevel = urgentLevel;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public Long getCountDocuments() {
        return countDocuments;
    }

    public void setCountDocuments(Long countDocuments) {
        this.countDocuments = countDocuments;
    }

    public Long getCountBlogEntries() {
        return countBlogEntries;
    }

    public void setCountBlogEntries(Long countBlogEntries) {
        this.countBlogEntries = countBlogEntries;
    }

    public boolean isKeepBuffer() {
        return keepBuffer;
    }

    public void setKeepBuffer(boolean keepBuffer) {
        this.keepBuffer = keepBuffer;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Reads the isLoop field; the getter name matches the field name, so frameworks that map by
     * accessor see a property named loop.
     */
    public boolean isLoop() {
        return isLoop;
    }

    /**
     * The parameter is named loop, so the assignment needs no this qualifier to reach the isLoop
     * field.
     */
    public void setLoop(boolean loop) {
        isLoop = loop;
    }

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public Calendar getCalculatedEnd() {
        return calculatedEnd;
    }

    public void setCalculatedEnd(Calendar calculatedEnd) {
        this.calculatedEnd = calculatedEnd;
    }

    public Calendar getScheduledStart() {
        return scheduledStart;
    }

    public void setScheduledStart(Calendar scheduledStart) {
        this.scheduledStart = scheduledStart;
    }

    public Calendar getScheduledEnd() {
        return scheduledEnd;
    }

    public void setScheduledEnd(Calendar scheduledEnd) {
        this.scheduledEnd = scheduledEnd;
    }

    public SimpleDTO getClient() {
        return client;
    }

    public void setClient(SimpleDTO client) {
        this.client = client;
    }

    /**
     * The index getters return the stored strings unchanged; null and the empty string stay
     * distinct, and equals tells them apart.
     */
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

    public String getSmartFormIndex11() {
        return smartFormIndex11;
    }

    public void setSmartFormIndex11(String smartFormIndex11) {
        this.smartFormIndex11 = smartFormIndex11;
    }

    public String getSmartFormIndex12() {
        return smartFormIndex12;
    }

    public void setSmartFormIndex12(String smartFormIndex12) {
        this.smartFormIndex12 = smartFormIndex12;
    }

    public String getSmartFormIndex13() {
        return smartFormIndex13;
    }

    public void setSmartFormIndex13(String smartFormIndex13) {
        this.smartFormIndex13 = smartFormIndex13;
    }

    public String getSmartFormIndex14() {
        return smartFormIndex14;
    }

    public void setSmartFormIndex14(String smartFormIndex14) {
        this.smartFormIndex14 = smartFormIndex14;
    }

    public String getSmartFormIndex15() {
        return smartFormIndex15;
    }

    public void setSmartFormIndex15(String smartFormIndex15) {
        this.smartFormIndex15 = smartFormIndex15;
    }

    public String getSmartFormIndex16() {
        return smartFormIndex16;
    }

    public void setSmartFormIndex16(String smartFormIndex16) {
        this.smartFormIndex16 = smartFormIndex16;
    }

    public String getSmartFormIndex17() {
        return smartFormIndex17;
    }

    public void setSmartFormIndex17(String smartFormIndex17) {
        this.smartFormIndex17 = smartFormIndex17;
    }

    public String getSmartFormIndex18() {
        return smartFormIndex18;
    }

    public void setSmartFormIndex18(String smartFormIndex18) {
        this.smartFormIndex18 = smartFormIndex18;
    }

    public String getSmartFormIndex19() {
        return smartFormIndex19;
    }

    public void setSmartFormIndex19(String smartFormIndex19) {
        this.smartFormIndex19 = smartFormIndex19;
    }

    public String getSmartFormIndex20() {
        return smartFormIndex20;
    }

    public void setSmartFormIndex20(String smartFormIndex20) {
        this.smartFormIndex20 = smartFormIndex20;
    }

    /**
     * Named with get because the type is Boolean; it can return null, and auto-unboxing that
     * result to a boolean throws NullPointerException.
     */
    public Boolean getSmartForm() {
        return smartForm;
    }

    /**
     * Accepts null, which equals then treats as a distinct third state from both true and false.
     */
    public void setSmartForm(Boolean smartForm) {
        this.smartForm = smartForm;
    }

    /**
     * Value equality over 47 fields; description and scheduledStart do not take part.
     */
    @Override
    public boolean equals(Object o) {
        // The same-reference shortcut skips all 47 comparisons when an object is compared with
        // itself.
        if (this == o)
            return true;
        // getClass rather than instanceof, so a subclass instance is never equal to a plain
        // ProcessInstanceDTO, which keeps equals symmetric across the hierarchy.
        if (o == null || getClass() != o.getClass())
            return false;
        // The cast is safe because the previous check already proved both objects have exactly the
        // same runtime class.
        ProcessInstanceDTO that = (ProcessInstanceDTO) o;
        // Primitives are compared first with == and the && chain stops at the first mismatch.
        // Reference fields go through Objects.equals, which returns true for two nulls and false
        // for null against non-null. Calendar, Date and SimpleDTO fields then rely on their own
        // equals methods.
        return archive == that.archive && escalationStatusCPM == that.escalationStatusCPM
                && escalationStatus == that.escalationStatus && keepBuffer == that.keepBuffer
                && duration == that.duration && isLoop == that.isLoop && Objects.equals(id, that.id)
                && Objects.equals(name, that.name) && Objects.equals(creationTimeStamp, that.creationTimeStamp)
                && Objects.equals(lastModificationTimeStamp, that.lastModificationTimeStamp)
                && Objects.equals(creationUser, that.creationUser)
                && Objects.equals(lastModificationUser, that.lastModificationUser)
                && Objects.equals(archivationTimeStamp, that.archivationTimeStamp)
                && Objects.equals(version, that.version) && Objects.equals(start, that.start)
                && Objects.equals(end, that.end) && Objects.equals(archivationTime, that.archivationTime)
                && Objects.equals(processDefinition, that.processDefinition)
                && Objects.equals(urgentLevel, that.urgentLevel) && Objects.equals(parameter, that.parameter)
                && Objects.equals(countDocuments, that.countDocuments)
                && Objects.equals(countBlogEntries, that.countBlogEntries)
                && Objects.equals(businessId, that.businessId) && Objects.equals(calculatedEnd, that.calculatedEnd)
                && Objects.equals(scheduledEnd, that.scheduledEnd) && Objects.equals(client, that.client)
                && Objects.equals(smartForm, that.smartForm) && Objects.equals(smartFormIndex1, that.smartFormIndex1)
                && Objects.equals(smartFormIndex2, that.smartFormIndex2)
                && Objects.equals(smartFormIndex3, that.smartFormIndex3)
                && Objects.equals(smartFormIndex4, that.smartFormIndex4)
                && Objects.equals(smartFormIndex5, that.smartFormIndex5)
                && Objects.equals(smartFormIndex6, that.smartFormIndex6)
                && Objects.equals(smartFormIndex7, that.smartFormIndex7)
                && Objects.equals(smartFormIndex8, that.smartFormIndex8)
                && Objects.equals(smartFormIndex9, that.smartFormIndex9)
                && Objects.equals(smartFormIndex10, that.smartFormIndex10)
                && Objects.equals(smartFormIndex11, that.smartFormIndex11)
                && Objects.equals(smartFormIndex12, that.smartFormIndex12)
                && Objects.equals(smartFormIndex13, that.smartFormIndex13)
                && Objects.equals(smartFormIndex14, that.smartFormIndex14)
                && Objects.equals(smartFormIndex15, that.smartFormIndex15)
                && Objects.equals(smartFormIndex16, that.smartFormIndex16)
                && Objects.equals(smartFormIndex17, that.smartFormIndex17)
                && Objects.equals(smartFormIndex18, that.smartFormIndex18)
                && Objects.equals(smartFormIndex19, that.smartFormIndex19)
                && Objects.equals(smartFormIndex20, that.smartFormIndex20);
    }

    /**
     * Hashes exactly the fields equals compares, so any two objects that equals reports as equal
     * also get the same hash code.
     */
    @Override
    public int hashCode() {
        // Objects.hash boxes the primitives into a 47-element array and combines the element
        // hashes, with null counting as 0. Mutating any of these fields, or a Calendar or Date
        // held in one, changes the result.
        return Objects.hash(id, name, creationTimeStamp, lastModificationTimeStamp, creationUser,
                lastModificationUser, archive, archivationTimeStamp, version, start, end, archivationTime,
                processDefinition, escalationStatusCPM, escalationStatus, urgentLevel, parameter, countDocuments,
                countBlogEntries, keepBuffer, duration, isLoop, businessId, calculatedEnd, scheduledEnd, client,
                smartForm, smartFormIndex1, smartFormIndex2, smartFormIndex3, smartFormIndex4, smartFormIndex5,
                smartFormIndex6, smartFormIndex7, smartFormIndex8, smartFormIndex9, smartFormIndex10, smartFormIndex11, smartFormIndex12, smartFormIndex13,
                smartFormIndex14, smartFormIndex15, smartFormIndex16, smartFormIndex17, smartFormIndex18, smartFormIndex19, smartFormIndex20);
    }

    /**
     * Prints the same 47 fields that equals and hashCode use, so description and scheduledStart
     * never show up in this output.
     */
    @Override
    public String toString() {
        // The output starts with the label ProcessInstanceVO rather than this class's name, so a
        // log search has to match that text. String fields are wrapped in single quotes and a null
        // one prints as 'null'. Calendar fields print through Calendar's own long default form.
        return "ProcessInstanceVO{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", creationTimeStamp=" + creationTimeStamp +
                ", lastModificationTimeStamp=" + lastModificationTimeStamp +
                ", creationUser=" + creationUser +
                ", lastModificationUser=" + lastModificationUser +
                ", archive=" + archive +
                ", archivationTimeStamp=" + archivationTimeStamp +
                ", version=" + version +
                ", start=" + start +
                ", end=" + end +
                ", archivationTime=" + archivationTime +
                ", processDefinition=" + processDefinition +
                ", escalationStatusCPM=" + escalationStatusCPM +
                ", escalationStatus=" + escalationStatus +
                ", urgentLevel=" + urgentLevel +
                ", parameter='" + parameter + '\'' +
                ", countDocuments=" + countDocuments +
                ", countBlogEntries=" + countBlogEntries +
                ", keepBuffer=" + keepBuffer +
                ", duration=" + duration +
                ", isLoop=" + isLoop +
                ", businessId=" + businessId +
                ", calculatedEnd=" + calculatedEnd +
                ", scheduledEnd=" + scheduledEnd +
                ", client=" + client +
                ", smartForm=" + smartForm +
                ", smartFormIndex1='" + smartFormIndex1 + '\'' +
                ", smartFormIndex2='" + smartFormIndex2 + '\'' +
                ", smartFormIndex3='" + smartFormIndex3 + '\'' +
                ", smartFormIndex4='" + smartFormIndex4 + '\'' +
                ", smartFormIndex5='" + smartFormIndex5 + '\'' +
                ", smartFormIndex6='" + smartFormIndex6 + '\'' +
                ", smartFormIndex7='" + smartFormIndex7 + '\'' +
                ", smartFormIndex8='" + smartFormIndex8 + '\'' +
                ", smartFormIndex9='" + smartFormIndex9 + '\'' +
                ", smartFormIndex10='" + smartFormIndex10 + '\'' +
                ", smartFormIndex11='" + smartFormIndex11 + '\'' +
                ", smartFormIndex12='" + smartFormIndex12 + '\'' +
                ", smartFormIndex13='" + smartFormIndex13 + '\'' +
                ", smartFormIndex14='" + smartFormIndex14 + '\'' +
                ", smartFormIndex15='" + smartFormIndex15 + '\'' +
                ", smartFormIndex16='" + smartFormIndex16 + '\'' +
                ", smartFormIndex17='" + smartFormIndex17 + '\'' +
                ", smartFormIndex18='" + smartFormIndex18 + '\'' +
                ", smartFormIndex19='" + smartFormIndex19 + '\'' +
                ", smartFormIndex20='" + smartFormIndex20 + '\'' +
                '}';
    }
}
