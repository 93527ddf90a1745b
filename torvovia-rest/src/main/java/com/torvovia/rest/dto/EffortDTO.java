/*
 * Carries one effort record as a mutable bean. Plain getters and setters hold identity, audit data
 * (creation and last-change times and users), cost and currency strings, and several amounts; no
 * logic links those amounts to each other. Equality, hashing and the text form each cover all
 * seventeen fields, so two instances match only when every field matches. Nothing is validated or
 * defaulted: every field starts as null and may stay null.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;
import java.util.Objects;

public class EffortDTO {

    private Long id;
    private String type;
    private String name;
    /**
     * The setters store the given Calendar object itself, so a caller that later changes that
     * Calendar also changes this DTO's equality and hash.
     */
    private Calendar creationTimeStamp;
    private Calendar lastModificationTimeStamp;
    /**
     * Both user references are compared through SimpleDTO's own equals, so their matching rules
     * carry over into this class's equality.
     */
    private SimpleDTO creationUser;
    private SimpleDTO lastModificationUser;
    private String description;
    private String costcenter;
    private String currency;



    private String effortCreationTask;
    private String effortCreationGroup;
    /**
     * The amounts are boxed Doubles, so null (unset) is a separate state from 0.0, and unboxing a
     * null one throws NullPointerException.
     */
    private Double hourly;
    private String effort;
    private Double financeEffort;
    /**
     * Boxed like the other numbers, so it may be null; assigning a null value to a primitive long
     * throws NullPointerException.
     */
    private Long timeEffort;

    private Double total;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCostcenter() {
        return costcenter;
    }

    public void setCostcenter(String costcenter) {
        this.costcenter = costcenter;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getEffortCreationTask() {
        return effortCreationTask;
    }

    public void setEffortCreationTask(String effortCreationTask) {
        this.effortCreationTask = effortCreationTask;
    }

    public String getEffortCreationGroup() {
        return effortCreationGroup;
    }

    public void setEffortCreationGroup(String effortCreationGroup) {
        this.effortCreationGroup = effortCreationGroup;
    }

    public Double getHourly() {
        return hourly;
    }

    public void setHourly(Double hourly) {
        this.hourly = hourly;
    }

    public Double getFinanceEffort() {
        return financeEffort;
    }

    public void setFinanceEffort(Double financeEffort) {
        this.financeEffort = financeEffort;
    }

    public Long getTimeEffort() {
        return timeEffort;
    }

    public void setTimeEffort(Long timeEffort) {
        this.timeEffort = timeEffort;
    }

    public Double getTotal() {
        return total;
    }

    public void setTotal(Double total) {
        this.total = total;
    }

    public String getEffort() {
        return effort;
    }

    public void setEffort(String effort) {
        this.effort = effort;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance is never equal to this class, even
        // with identical field values; null gives false.
        if (o == null || getClass() != o.getClass()) return false;
        EffortDTO effortDTO = (EffortDTO) o;
        // Objects.equals on Double uses Double.equals, so NaN equals NaN but 0.0 does not equal
        // -0.0. Calendar.equals also compares time zone and calendar settings, so the same instant
        // in two zones counts as unequal.
        return Objects.equals(id, effortDTO.id) && Objects.equals(type, effortDTO.type) && Objects.equals(name, effortDTO.name) && Objects.equals(creationTimeStamp, effortDTO.creationTimeStamp) && Objects.equals(lastModificationTimeStamp, effortDTO.lastModificationTimeStamp) && Objects.equals(creationUser, effortDTO.creationUser) && Objects.equals(lastModificationUser, effortDTO.lastModificationUser) && Objects.equals(description, effortDTO.description) && Objects.equals(costcenter, effortDTO.costcenter) && Objects.equals(currency, effortDTO.currency) && Objects.equals(effortCreationTask, effortDTO.effortCreationTask) && Objects.equals(effortCreationGroup, effortDTO.effortCreationGroup) && Objects.equals(hourly, effortDTO.hourly) && Objects.equals(financeEffort, effortDTO.financeEffort) && Objects.equals(timeEffort, effortDTO.timeEffort) && Objects.equals(total, effortDTO.total) && Objects.equals(effort, effortDTO.effort);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects get equal hashes.
        // Changing any field after the object is put in a hash-based collection means the
        // collection can no longer find that entry.
        return Objects.hash(id, type, name, creationTimeStamp, lastModificationTimeStamp, creationUser, lastModificationUser, description, costcenter, currency, effortCreationTask, effortCreationGroup, hourly, financeEffort, timeEffort, total, effort);
    }

    @Override
    public String toString() {
        // Lists every field; strings are quoted, nulls print as null, and the Calendar values use
        // Calendar's own long toString output.
        return "EffortVO{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", creationTimeStamp=" + creationTimeStamp +
                ", lastModificationTimeStamp=" + lastModificationTimeStamp +
                ", creationUser=" + creationUser +
                ", lastModificationUser=" + lastModificationUser +
                ", description='" + description + '\'' +
                ", costcenter='" + costcenter + '\'' +
                ", currency='" + currency + '\'' +
                ", effortCreationTask='" + effortCreationTask + '\'' +
                ", effortCreationGroup='" + effortCreationGroup + '\'' +
                ", hourly=" + hourly +
                ", financeEffort=" + financeEffort +
                ", timeEffort=" + timeEffort +
                ", total=" + total +
                ", effort=" + effort +
                '}';
    }
}
