/*
 * Holds one task's data as a mutable bean: private fields, a getter and setter for each, and
 * equals, hashCode and toString built from every field. No accessor validates, converts or copies
 * anything; each setter stores exactly the value or reference it is given. A caller may therefore
 * fill the object field by field in any order and leave any object-typed field null. Two instances
 * are equal only when all fields match, and because every field also feeds the hash, changing any
 * one of them changes hashCode. toString prints every field in declaration order.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * A new field needs its own accessor pair and must be added to equals and hashCode together; a
 * field that is hashed but not compared would let equal objects get different hashes.
 */
public class TaskInstanceDTO {
    //基础字段
    private Long id;
    private String name;
    /**
     * Date is mutable and stored by reference, so if the caller later changes the Date it passed
     * in, this DTO and its hashCode change too; the same holds for start, end and dueDate.
     */
    private Date creationTimeStamp;
    private String description;
    private SimpleDTO actor;
    /**
     * Primitive int, so it reads 0 when never set and cannot be null, unlike the Boolean flags;
     * priority behaves the same way.
     */
    private int escalationStatus;
    private SimpleDTO previousActor;
    private SimpleDTO pooledActor;
    private Date start;
    private Date end;
    private Date dueDate;
    private int priority;
    /**
     * The status flags are Boolean wrappers with three states: true, false, or null when never
     * set.
     */
    private Boolean cancelled;
    private Boolean suspended;
    private Boolean open;
    private Boolean signalling;
    private Boolean blocking;

    //关联字段
    private SimpleDTO processDefinition;
    /**
     * Unlike the neighbouring references this is a full ProcessInstanceDTO, and equals, hashCode
     * and toString here delegate to that type's own methods for it.
     */
    private ProcessInstanceDTO processInstance;
    private SimpleDTO nodeInstance;

    //计算字段
    private double progress;
    /**
     * Primitive longs read 0 when never set, so "not counted" and "zero" look the same;
     * countDocuments, by contrast, is a Long and can be null.
     */
    private long countBlogEntries;
    private long countLinks;

    //特殊字段
    private Boolean grouped;
    private Boolean adhoc;
    /**
     * duration, remainingTime and elapsedTime are kept as ready-made text; nothing here parses
     * them or derives them from start, end or dueDate, so they do not follow changes to those
     * dates.
     */
    private String duration;
    private String remainingTime;
    private String elapsedTime;
    /**
     * Calendar.equals compares the time zone and calendar settings as well as the instant, so two
     * SEZ values for the same moment can still make two DTOs unequal.
     */
    private Calendar SEZ;

    //读取状态
    private Boolean read;

    //智能表单
    private Boolean smartForm;

    //文件数
    private Long countDocuments;
    //智能表单的20个索引字段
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

    // 所有字段的 getter/setter
    public Long getId() {
        // id is a Long and may be null; equals treats it like any other field, so two DTOs with
        // null ids and matching other fields are equal, while two with the same id but any other
        // difference are not.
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

    public Date getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(Date creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SimpleDTO getActor() {
        return actor;
    }

    public void setActor(SimpleDTO actor) {
        this.actor = actor;
    }

    public int getEscalationStatus() {
        return escalationStatus;
    }

    public void setEscalationStatus(int escalationStatus) {
        this.escalationStatus = escalationStatus;
    }

    public SimpleDTO getPreviousActor() {
        return previousActor;
    }

    public void setPreviousActor(SimpleDTO previousActor) {
        this.previousActor = previousActor;
    }

    public SimpleDTO getPooledActor() {
        return pooledActor;
    }

    public void setPooledActor(SimpleDTO pooledActor) {
        this.pooledActor = pooledActor;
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

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns the wrapper as stored, so a caller writing if (dto.getCancelled()) gets a
     * NullPointerException when the flag was never set; the other Boolean getters work the same
     * way.
     */
    public Boolean getCancelled() {
        return cancelled;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Boolean getSuspended() {
        return suspended;
    }

    public void setSuspended(Boolean suspended) {
        this.suspended = suspended;
    }

    public Boolean getOpen() {
        return open;
    }

    public void setOpen(Boolean open) {
        this.open = open;
    }

    public Boolean getSignalling() {
        return signalling;
    }

    public void setSignalling(Boolean signalling) {
        this.signalling = signalling;
    }

    public Boolean getBlocking() {
        return blocking;
    }

    public void setBlocking(Boolean blocking) {
        this.blocking = blocking;
    }

    public SimpleDTO getProcessDefinition() {
        return processDefinition;
    }

    public void setProcessDefinition(SimpleDTO processDefinition) {
        this.processDefinition = processDefinition;
    }

    public ProcessInstanceDTO getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstanceDTO processInstance) {
        this.processInstance = processInstance;
    }

    public SimpleDTO getNodeInstance() {
        return nodeInstance;
    }

    public void setNodeInstance(SimpleDTO nodeInstance) {
        this.nodeInstance = nodeInstance;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * No range check: any double, including negative values and NaN, is stored as given.
     */
    public void setProgress(double progress) {
        this.progress = progress;
    }

    public long getCountBlogEntries() {
        return countBlogEntries;
    }

    public void setCountBlogEntries(long countBlogEntries) {
        this.countBlogEntries = countBlogEntries;
    }

    public long getCountLinks() {
        return countLinks;
    }

    public void setCountLinks(long countLinks) {
        this.countLinks = countLinks;
    }

    public Boolean getGrouped() {
        return grouped;
    }

    public void setGrouped(Boolean grouped) {
        this.grouped = grouped;
    }

    public Boolean getAdhoc() {
        return adhoc;
    }

    public void setAdhoc(Boolean adhoc) {
        this.adhoc = adhoc;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(String remainingTime) {
        this.remainingTime = remainingTime;
    }

    public String getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(String elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public Calendar getSEZ() {
        return SEZ;
    }

    /**
     * Stores the caller's Calendar itself, so later changes to it are visible through getSEZ and
     * alter this object's hashCode.
     */
    public void setSEZ(Calendar SEZ) {
        this.SEZ = SEZ;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Boolean getSmartForm() {
        return smartForm;
    }

    public void setSmartForm(Boolean smartForm) {
        this.smartForm = smartForm;
    }

    /**
     * May return null, unlike getCountLinks and getCountBlogEntries, which return 0 when unset;
     * unboxing it straight into a long throws on null.
     */
    public Long getCountDocuments() {
        return countDocuments;
    }

    public void setCountDocuments(Long countDocuments) {
        this.countDocuments = countDocuments;
    }

    /**
     * Each of the 20 slots has its own getter and setter, with no shared lookup by number, so code
     * that fills them by position must call the matching method; for example, slot 7 goes through
     * setSmartFormIndex7.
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
     * Uses getClass rather than instanceof, so an instance of a subclass is never equal to a plain
     * TaskInstanceDTO, which keeps equals symmetric across the hierarchy.
     */
    @Override
    public boolean equals(Object o) {
        // Identity shortcut: comparing an object with itself returns true without checking any
        // field.
        if (this == o) return true;
        // A null argument or any other runtime class returns false before the cast below can fail.
        if (o == null || getClass() != o.getClass()) return false;
        TaskInstanceDTO that = (TaskInstanceDTO) o;
        // Primitives are compared first with ==, so a mismatch there returns false before any
        // object comparison. Double.compare treats NaN as equal to NaN and 0.0 as different from
        // -0.0, which matches how the boxed Double is hashed. Objects.equals counts two nulls as
        // equal, a null and a non-null as unequal, and otherwise calls the field's own equals. The
        // && chain stops at the first field that differs.
        return escalationStatus == that.escalationStatus &&
                priority == that.priority &&
                Double.compare(that.progress, progress) == 0 &&
                countBlogEntries == that.countBlogEntries &&
                countLinks == that.countLinks &&
                Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(creationTimeStamp, that.creationTimeStamp) &&
                Objects.equals(description, that.description) &&
                Objects.equals(actor, that.actor) &&
                Objects.equals(previousActor, that.previousActor) &&
                Objects.equals(pooledActor, that.pooledActor) &&
                Objects.equals(start, that.start) &&
                Objects.equals(end, that.end) &&
                Objects.equals(dueDate, that.dueDate) &&
                Objects.equals(cancelled, that.cancelled) &&
                Objects.equals(suspended, that.suspended) &&
                Objects.equals(open, that.open) &&
                Objects.equals(signalling, that.signalling) &&
                Objects.equals(blocking, that.blocking) &&
                Objects.equals(processDefinition, that.processDefinition) &&
                Objects.equals(processInstance, that.processInstance) &&
                Objects.equals(nodeInstance, that.nodeInstance) &&
                Objects.equals(grouped, that.grouped) &&
                Objects.equals(adhoc, that.adhoc) &&
                Objects.equals(duration, that.duration) &&
                Objects.equals(remainingTime, that.remainingTime) &&
                Objects.equals(elapsedTime, that.elapsedTime) &&
                Objects.equals(SEZ, that.SEZ) &&
                Objects.equals(read, that.read) &&
                Objects.equals(smartForm, that.smartForm) &&
                Objects.equals(countDocuments, that.countDocuments) &&
                Objects.equals(smartFormIndex1, that.smartFormIndex1) &&
                Objects.equals(smartFormIndex2, that.smartFormIndex2) &&
                Objects.equals(smartFormIndex3, that.smartFormIndex3) &&
                Objects.equals(smartFormIndex4, that.smartFormIndex4) &&
                Objects.equals(smartFormIndex5, that.smartFormIndex5) &&
                Objects.equals(smartFormIndex6, that.smartFormIndex6) &&
                Objects.equals(smartFormIndex7, that.smartFormIndex7) &&
                Objects.equals(smartFormIndex8, that.smartFormIndex8) &&
                Objects.equals(smartFormIndex9, that.smartFormIndex9) &&
                Objects.equals(smartFormIndex10, that.smartFormIndex10) &&
                Objects.equals(smartFormIndex11, that.smartFormIndex11) &&
                Objects.equals(smartFormIndex12, that.smartFormIndex12) &&
                Objects.equals(smartFormIndex13, that.smartFormIndex13) &&
                Objects.equals(smartFormIndex14, that.smartFormIndex14) &&
                Objects.equals(smartFormIndex15, that.smartFormIndex15) &&
                Objects.equals(smartFormIndex16, that.smartFormIndex16) &&
                Objects.equals(smartFormIndex17, that.smartFormIndex17) &&
                Objects.equals(smartFormIndex18, that.smartFormIndex18) &&
                Objects.equals(smartFormIndex19, that.smartFormIndex19) &&
                Objects.equals(smartFormIndex20, that.smartFormIndex20);
    }

    /**
     * Hashes the same field set that equals compares, so objects that are equal here always get
     * the same hash. Objects.hash boxes the primitives into a fresh varargs array on each call,
     * and any null field contributes 0. Since every field is mutable, an instance used as a
     * HashMap key or HashSet element must not be changed while it is stored there, or lookups will
     * miss it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name, creationTimeStamp, description, actor, escalationStatus, previousActor,
                            pooledActor, start, end, dueDate, priority, cancelled, suspended, open, signalling,
                            blocking, processDefinition, processInstance, nodeInstance, progress, countBlogEntries,
                            countLinks, grouped, adhoc, duration, remainingTime, elapsedTime, SEZ, read,
                            smartForm, countDocuments, smartFormIndex1, smartFormIndex2, smartFormIndex3,
                            smartFormIndex4, smartFormIndex5, smartFormIndex6, smartFormIndex7, smartFormIndex8,
                            smartFormIndex9, smartFormIndex10, smartFormIndex11, smartFormIndex12, smartFormIndex13,
                            smartFormIndex14, smartFormIndex15, smartFormIndex16, smartFormIndex17, smartFormIndex18,
                            smartFormIndex19, smartFormIndex20);
    }

    /**
     * The output starts with the label TaskInstanceVO rather than the class name, so log searches
     * should use that prefix. String fields and creationTimeStamp are wrapped in single quotes, so
     * a null one prints as 'null', while other null fields print as bare null. Nested DTOs, Dates
     * and the Calendar print through their own toString, and a Calendar's is long because it lists
     * its internal fields.
     */
    @Override
    public String toString() {
        return "TaskInstanceVO{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", creationTimeStamp='" + creationTimeStamp + '\'' +
                ", description='" + description + '\'' +
                ", actor=" + actor +
                ", escalationStatus=" + escalationStatus +
                ", previousActor=" + previousActor +
                ", pooledActor=" + pooledActor +
                ", start=" + start +
                ", end=" + end +
                ", dueDate=" + dueDate +
                ", priority=" + priority +
                ", cancelled=" + cancelled +
                ", suspended=" + suspended +
                ", open=" + open +
                ", signalling=" + signalling +
                ", blocking=" + blocking +
                ", processDefinition=" + processDefinition +
                ", processInstance=" + processInstance +
                ", nodeInstance=" + nodeInstance +
                ", progress=" + progress +
                ", countBlogEntries=" + countBlogEntries +
                ", countLinks=" + countLinks +
                ", grouped=" + grouped +
                ", adhoc=" + adhoc +
                ", duration='" + duration + '\'' +
                ", remainingTime='" + remainingTime + '\'' +
                ", elapsedTime='" + elapsedTime + '\'' +
                ", SEZ=" + SEZ +
                ", read=" + read +
                ", smartForm=" + smartForm +
                ", countDocuments=" + countDocuments +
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
