/*
 * Holds a cost center's identity, audit data, identifier, description, hourly rate and currency,
 * with value equality over all eleven fields. Only identifier, description, hourly and currency
 * carry validation constraints; the rest may be null.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

public class CostCenterDTO {
    /**
     * Id, name, audit timestamps and users have no constraints, so a freshly built object may
     * leave all of them null.
     */
    private Long id;
    private String name;
    private Calendar creationTimeStamp;
    private Calendar lastModificationTimeStamp;
    private SimpleDTO creationUser;
    private SimpleDTO lastModificationUser;

    /**
     * Has no constraint, unlike the four fields below it.
     */
    private String responsablePerson;

    /**
     * NotBlank rejects null, empty and whitespace-only text, such as three spaces; it is enforced
     * only when a validator runs.
     */
    @NotBlank
    private String identifier;
    @NotBlank
    private String description;
    /**
     * NotNull checks presence only, so a rate of zero or a negative rate passes.
     */
    @NotNull
    private Double hourly;
    @NotBlank
    private String currency;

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

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getResponsablePerson() {
        return responsablePerson;
    }

    public void setResponsablePerson(String responsablePerson) {
        this.responsablePerson = responsablePerson;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returned as the wrapper type, so callers must handle null before unboxing.
     */
    public Double getHourly() {
        return hourly;
    }

    public void setHourly(Double hourly) {
        this.hourly = hourly;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CostCenterDTO that = (CostCenterDTO) o;
        // Compares every field, audit timestamps and users included, so two objects for the same
        // cost center differ once any modification data differs; Calendar equality also compares
        // time zone and other calendar settings.
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(creationTimeStamp, that.creationTimeStamp) &&
                Objects.equals(lastModificationTimeStamp, that.lastModificationTimeStamp) &&
                Objects.equals(creationUser, that.creationUser) &&
                Objects.equals(lastModificationUser, that.lastModificationUser) &&
                Objects.equals(identifier, that.identifier) &&

                Objects.equals(responsablePerson, that.responsablePerson) &&
                Objects.equals(description, that.description) &&
                Objects.equals(hourly, that.hourly) &&
                Objects.equals(currency, that.currency);
    }

    @Override
    public int hashCode() {
        // Covers the same eleven fields as equals, so equal objects hash alike; changing a field
        // after the object is added to a hash-based collection changes its hash.
        return Objects.hash(id, name, creationTimeStamp, lastModificationTimeStamp, creationUser, lastModificationUser, identifier, responsablePerson,
                description, hourly, currency);
    }

    @Override
    public String toString() {
        // Text fields are wrapped in single quotes while numbers, dates and nested DTOs are not; a
        // null text field prints as 'null'.
        return "CostCenterVO{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", creationTimeStamp=" + creationTimeStamp +
                ", lastModificationTimeStamp=" + lastModificationTimeStamp +
                ", creationUser=" + creationUser +
                ", lastModificationUser=" + lastModificationUser +
                ", identifier='" + identifier + '\'' +
                ", responsablePerson='" + responsablePerson + '\'' +
                ", description='" + description + '\'' +
                ", hourly=" + hourly +
                ", currency='" + currency + '\'' +
                '}';
    }
}
