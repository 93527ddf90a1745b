/*
 * Carries the state of one node instance as a mutable bean: identity and audit data, links to
 * related objects as SimpleDTO references, several scheduling dates with matching int counters,
 * escalation values and flags, and the set of its task instances. Each private field has a plain
 * getter and setter that store or return the value with no checks or derived values. equals and
 * hashCode both cover all 44 fields, so two instances match only when every value agrees. toString
 * prints the same fields but reduces the task set to its size.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;
import java.util.Objects;
import java.util.Set;

/**
 * Primitive fields start at 0 or false when never set, while all wrapper, String, Calendar, Set
 * and SimpleDTO fields start at null, so only the latter can tell an unset value from a real zero
 * or false.
 */
public class NodeInstanceDTO {
    private Long id;
    private String name;
    /**
     * Related objects such as client, users, process, token and node are held as SimpleDTO
     * references, so equality and hashing of this DTO depend on how SimpleDTO implements them.
     */
    private SimpleDTO client;
    /**
     * Calendar is mutable and the getters hand out the stored object itself, so changing a
     * returned Calendar changes this DTO, its equality and its hash code.
     */
    private Calendar creationTimeStamp;
    private Calendar lastModificationTimeStamp;
    private SimpleDTO creationUser;
    private SimpleDTO lastModificationUser;
    private boolean archive;
    /**
     * Long, so it may be null; equals treats a null count and a count of 0 as different values.
     */
    private Long countDocuments;

    private SimpleDTO processInstance;
    private SimpleDTO processDefinition;
    private SimpleDTO token;

    /**
     * Each calendar field calFAZ, calSEZ, calFEZ and calSAZ has an int field with the same suffix
     * below; the two are set separately and nothing here keeps them in step.
     */
    private Calendar calFAZ;

    private Calendar calSEZ;
    private Calendar calFEZ;
    private Calendar calSAZ;
    /**
     * These ints default to 0, so an unset value cannot be told apart from a stored 0.
     */
    private int numFAZ;
    private int numSEZ;
    private int numFEZ;
    private int numSAZ;
    private int duration;
    private Calendar realStart;
    private Calendar realEnd;
    private boolean allowedToEscalate;
    private int puffer;

    private String progressTask;
    private Calendar timesUpdateTS;
    private String nodeTyp;
    private SimpleDTO node;
    /**
     * Boolean rather than boolean, so this flag has three states: true, false, and null when not
     * set.
     */
    private Boolean desiredStart;

    /**
     * Stored independently of desiredStart, so a time can be present while the flag is false or
     * null, and the other way round.
     */
    private Calendar desiredStartTime;

    private Calendar estimatedEnd;
    /**
     * remainingTime and elapsedTime are Integer and may be null; unboxing them into an int throws
     * NullPointerException.
     */
    private Integer remainingTime;

    private Integer elapsedTime;

    private Boolean consideredOneHour;

    /**
     * Primitive, so unlike desiredStart it is false rather than null until set.
     */
    private boolean critical;

    // die Anzahl der verknüpften Blogeinträge
    private Long countBlogEntries;


    // die Schleifendurchläufe
    private Long loopCount;

    /**
     * Both escalation status fields are plain ints with no range check; the setters store any
     * value, including negatives.
     */
    private int escalationStatus;
    private int escalationStatusCPM;

    /**
     * Set equality compares elements through TaskInstanceDTO's own equals and hashCode, which
     * therefore decide whether two node DTOs with task sets match.
     */
    private Set<TaskInstanceDTO> taskInstances;

    private String assignees;

    // die Beschreibung
    private String description;

    // das Datum des Meilensteins
    private Calendar milestoneDate;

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

    public SimpleDTO getClient() {
        return client;
    }

    public void setClient(SimpleDTO client) {
        this.client = client;
    }

    public Calendar getCreationTimeStamp() {
        return creationTimeStamp;
    }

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
     * The is prefix fits the primitive boolean under JavaBeans naming, while the Boolean fields
     * such as desiredStart use get getters.
     */
    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public Long getCountDocuments() {
        return countDocuments;
    }

    public void setCountDocuments(Long countDocuments) {
        this.countDocuments = countDocuments;
    }

    public SimpleDTO getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(SimpleDTO processInstance) {
        this.processInstance = processInstance;
    }

    public SimpleDTO getProcessDefinition() {
        return processDefinition;
    }

    public void setProcessDefinition(SimpleDTO processDefinition) {
        this.processDefinition = processDefinition;
    }

    public SimpleDTO getToken() {
        return token;
    }

    public void setToken(SimpleDTO token) {
        this.token = token;
    }

    public Calendar getCalFAZ() {
        return calFAZ;
    }

    public void setCalFAZ(Calendar calFAZ) {
        this.calFAZ = calFAZ;
    }

    public Calendar getCalSEZ() {
        return calSEZ;
    }

    public void setCalSEZ(Calendar calSEZ) {
        this.calSEZ = calSEZ;
    }

    public Calendar getCalFEZ() {
        return calFEZ;
    }

    public void setCalFEZ(Calendar calFEZ) {
        this.calFEZ = calFEZ;
    }

    public Calendar getCalSAZ() {
        return calSAZ;
    }

    public void setCalSAZ(Calendar calSAZ) {
        this.calSAZ = calSAZ;
    }

    public int getNumFAZ() {
        return numFAZ;
    }

    public void setNumFAZ(int numFAZ) {
        this.numFAZ = numFAZ;
    }

    public int getNumSEZ() {
        return numSEZ;
    }

    public void setNumSEZ(int numSEZ) {
        this.numSEZ = numSEZ;
    }

    public int getNumFEZ() {
        return numFEZ;
    }

    public void setNumFEZ(int numFEZ) {
        this.numFEZ = numFEZ;
    }

    public int getNumSAZ() {
        return numSAZ;
    }

    public void setNumSAZ(int numSAZ) {
        this.numSAZ = numSAZ;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Calendar getRealStart() {
        return realStart;
    }

    public void setRealStart(Calendar realStart) {
        this.realStart = realStart;
    }

    public Calendar getRealEnd() {
        return realEnd;
    }

    public void setRealEnd(Calendar realEnd) {
        this.realEnd = realEnd;
    }

    public boolean isAllowedToEscalate() {
        return allowedToEscalate;
    }

    public void setAllowedToEscalate(boolean allowedToEscalate) {
        this.allowedToEscalate = allowedToEscalate;
    }

    public int getPuffer() {
        return puffer;
    }

    public void setPuffer(int puffer) {
        this.puffer = puffer;
    }

    public String getProgressTask() {
        return progressTask;
    }

    public void setProgressTask(String progressTask) {
        this.progressTask = progressTask;
    }

    public Calendar getTimesUpdateTS() {
        return timesUpdateTS;
    }

    public void setTimesUpdateTS(Calendar timesUpdateTS) {
        this.timesUpdateTS = timesUpdateTS;
    }

    public String getNodeTyp() {
        return nodeTyp;
    }

    public void setNodeTyp(String nodeTyp) {
        this.nodeTyp = nodeTyp;
    }

    public SimpleDTO getNode() {
        return node;
    }

    public void setNode(SimpleDTO node) {
        this.node = node;
    }

    /**
     * A caller writing if (dto.getDesiredStart()) throws NullPointerException when the flag was
     * never set; comparing with Boolean.TRUE avoids that.
     */
    public Boolean getDesiredStart() {
        return desiredStart;
    }

    public void setDesiredStart(Boolean desiredStart) {
        this.desiredStart = desiredStart;
    }

    public Calendar getDesiredStartTime() {
        return desiredStartTime;
    }

    public void setDesiredStartTime(Calendar desiredStartTime) {
        this.desiredStartTime = desiredStartTime;
    }

    public Calendar getEstimatedEnd() {
        return estimatedEnd;
    }

    public void setEstimatedEnd(Calendar estimatedEnd) {
        this.estimatedEnd = estimatedEnd;
    }

    public Integer getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(Integer remainingTime) {
        this.remainingTime = remainingTime;
    }

    public Integer getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(Integer elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public Boolean getConsideredOneHour() {
        return consideredOneHour;
    }

    public void setConsideredOneHour(Boolean consideredOneHour) {
        this.consideredOneHour = consideredOneHour;
    }

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    public Long getCountBlogEntries() {
        return countBlogEntries;
    }

    public void setCountBlogEntries(Long countBlogEntries) {
        this.countBlogEntries = countBlogEntries;
    }

    public Long getLoopCount() {
        return loopCount;
    }

    public void setLoopCount(Long loopCount) {
        this.loopCount = loopCount;
    }

    public int getEscalationStatus() {
        return escalationStatus;
    }

    public void setEscalationStatus(int escalationStatus) {
        this.escalationStatus = escalationStatus;
    }

    public int getEscalationStatusCPM() {
        return escalationStatusCPM;
    }

    public void setEscalationStatusCPM(int escalationStatusCPM) {
        this.escalationStatusCPM = escalationStatusCPM;
    }

    /**
     * Returns the stored set itself, so adding or removing tasks through it changes this DTO's
     * equals and hashCode.
     */
    public Set<TaskInstanceDTO> getTaskInstances() {
        return taskInstances;
    }

    /**
     * Stores the given reference as is; null is accepted and toString then reports a size of 0.
     */
    public void setTaskInstances(Set<TaskInstanceDTO> taskInstances) {
        this.taskInstances = taskInstances;
    }

    public String getAssignees() {
        return assignees;
    }

    public void setAssignees(String assignees) {
        this.assignees = assignees;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Calendar getMilestoneDate() {
        return milestoneDate;
    }

    /**
     * Keeps the caller's Calendar reference, so later changes the caller makes to it show up in
     * this DTO.
     */
    public void setMilestoneDate(Calendar milestoneDate) {
        this.milestoneDate = milestoneDate;
    }

    /**
     * getClass is compared instead of instanceof, so a subclass instance never equals a plain
     * NodeInstanceDTO, which keeps equals symmetric.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NodeInstanceDTO that = (NodeInstanceDTO) o;
        // Primitives are compared first with ==, then each object field through Objects.equals,
        // where two nulls match and one null never matches a value. Calendars match only if time
        // and settings such as time zone agree: 10:00 UTC and 12:00 in UTC+2 are the same instant
        // but still unequal.
        return archive == that.archive &&
                numFAZ == that.numFAZ &&
                numSEZ == that.numSEZ &&
                numFEZ == that.numFEZ &&
                numSAZ == that.numSAZ &&
                duration == that.duration &&
                allowedToEscalate == that.allowedToEscalate &&
                puffer == that.puffer &&
                critical == that.critical &&
                escalationStatus == that.escalationStatus &&
                escalationStatusCPM == that.escalationStatusCPM &&
                Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(client, that.client) &&
                Objects.equals(creationTimeStamp, that.creationTimeStamp) &&
                Objects.equals(lastModificationTimeStamp, that.lastModificationTimeStamp) &&
                Objects.equals(creationUser, that.creationUser) &&
                Objects.equals(lastModificationUser, that.lastModificationUser) &&
                Objects.equals(countDocuments, that.countDocuments) &&
                Objects.equals(processInstance, that.processInstance) &&
                Objects.equals(processDefinition, that.processDefinition) &&
                Objects.equals(token, that.token) &&
                Objects.equals(calFAZ, that.calFAZ) &&
                Objects.equals(calSEZ, that.calSEZ) &&
                Objects.equals(calFEZ, that.calFEZ) &&
                Objects.equals(calSAZ, that.calSAZ) &&
                Objects.equals(realStart, that.realStart) &&
                Objects.equals(realEnd, that.realEnd) &&
                Objects.equals(progressTask, that.progressTask) &&
                Objects.equals(timesUpdateTS, that.timesUpdateTS) &&
                Objects.equals(nodeTyp, that.nodeTyp) &&
                Objects.equals(node, that.node) &&
                Objects.equals(desiredStart, that.desiredStart) &&
                Objects.equals(desiredStartTime, that.desiredStartTime) &&
                Objects.equals(estimatedEnd, that.estimatedEnd) &&
                Objects.equals(remainingTime, that.remainingTime) &&
                Objects.equals(elapsedTime, that.elapsedTime) &&
                Objects.equals(consideredOneHour, that.consideredOneHour) &&
                Objects.equals(countBlogEntries, that.countBlogEntries) &&
                Objects.equals(loopCount, that.loopCount) &&
                Objects.equals(taskInstances, that.taskInstances) &&
                Objects.equals(description, that.description) &&
                Objects.equals(milestoneDate, that.milestoneDate) &&
                Objects.equals(assignees, that.assignees);
    }

    /**
     * Hashes the same 44 fields that equals compares, so equal objects always get equal hash
     * codes. Because every field is mutable, an instance changed after being put into a HashSet or
     * used as a HashMap key gets a new hash and may no longer be found there.
     */
    @Override
    public int hashCode() {
        // Objects.hash boxes the primitives into an array and gives each null field a hash of 0;
        // the field order differs from equals, which does not affect consistency.
        return Objects.hash(id, name, client, creationTimeStamp, lastModificationTimeStamp, creationUser, lastModificationUser, archive, countDocuments, processInstance, processDefinition, token, calFAZ, calSEZ, calFEZ, calSAZ, numFAZ, numSEZ, numFEZ, numSAZ, duration, realStart, realEnd, allowedToEscalate, puffer, progressTask, timesUpdateTS, nodeTyp, node, desiredStart, desiredStartTime, estimatedEnd, remainingTime, elapsedTime, consideredOneHour, critical, countBlogEntries, loopCount, escalationStatus, escalationStatusCPM, taskInstances, assignees, milestoneDate, description);
    }

    /**
     * Builds one line of text listing every field.
     */
    @Override
    public String toString() {
        // String fields and milestoneDate are wrapped in single quotes, so a null name prints as
        // name='null'. Calendar fields print through Calendar.toString, which is long.
        // taskInstances prints only its size, so null and an empty set both show 0 and task
        // contents never appear.
        return "NodeInstanceDTO{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", client=" + client +
                ", creationTimeStamp=" + creationTimeStamp +
                ", lastModificationTimeStamp=" + lastModificationTimeStamp +
                ", creationUser=" + creationUser +
                ", lastModificationUser=" + lastModificationUser +
                ", archive=" + archive +
                ", countDocuments=" + countDocuments +
                ", processInstance=" + processInstance +
                ", processDefinition=" + processDefinition +
                ", token=" + token +
                ", calFAZ=" + calFAZ +
                ", calSEZ=" + calSEZ +
                ", calFEZ=" + calFEZ +
                ", calSAZ=" + calSAZ +
                ", numFAZ=" + numFAZ +
                ", numSEZ=" + numSEZ +
                ", numFEZ=" + numFEZ +
                ", numSAZ=" + numSAZ +
                ", duration=" + duration +
                ", realStart=" + realStart +
                ", realEnd=" + realEnd +
                ", allowedToEscalate=" + allowedToEscalate +
                ", puffer=" + puffer +
                ", progressTask='" + progressTask + '\'' +
                ", timesUpdateTS=" + timesUpdateTS +
                ", nodeTyp='" + nodeTyp + '\'' +
                ", node=" + node +
                ", desiredStart=" + desiredStart +
                ", desiredStartTime=" + desiredStartTime +
                ", estimatedEnd=" + estimatedEnd +
                ", remainingTime=" + remainingTime +
                ", elapsedTime=" + elapsedTime +
                ", consideredOneHour=" + consideredOneHour +
                ", critical=" + critical +
                ", countBlogEntries=" + countBlogEntries +
                ", loopCount=" + loopCount +
                ", escalationStatus=" + escalationStatus +
                ", escalationStatusCPM=" + escalationStatusCPM +
                ", taskInstances=" + (taskInstances != null ? taskInstances.size() : 0) +
                ", assignees='" + assignees + '\'' +
                ", description='" + description + '\'' +
                ", milestoneDate='" + milestoneDate + '\'' +
                '}';
    }
}
