/*
 * Carries an absence period and a takeover flag, with equality, hashing and text output over all
 * four fields.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;
import java.util.Objects;

import javax.validation.constraints.NotNull;

public class AbsenceDTO {
    private Long id;

    /**
     * The three NotNull constraints take effect only when Bean Validation runs on the object; id
     * has no constraint and may be null.
     */
    @NotNull
    private Calendar absentFrom;

    @NotNull
    private Calendar absentTo;

    @NotNull
    private Boolean takeOverExistingInstances;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Calendar getAbsentFrom() {
        return absentFrom;
    }

    public void setAbsentFrom(Calendar absentFrom) {
        this.absentFrom = absentFrom;
    }

    public Calendar getAbsentTo() {
        return absentTo;
    }

    public void setAbsentTo(Calendar absentTo) {
        this.absentTo = absentTo;
    }

    public Boolean isTakeOverExistingInstances() {
        return takeOverExistingInstances;
    }

    public void setTakeOverExistingInstances(Boolean takeOverExistingInstances) {
        this.takeOverExistingInstances = takeOverExistingInstances;
    }

    /**
     * Objects of a different runtime class, subclasses included, are never equal. Calendar
     * equality also compares calendar settings such as time zone, so the same instant in two zones
     * counts as unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbsenceDTO absenceDTO = (AbsenceDTO) o;
        return Objects.equals(id, absenceDTO.id) &&
                Objects.equals(absentFrom, absenceDTO.absentFrom) &&
                Objects.equals(absentTo, absenceDTO.absentTo) &&
                Objects.equals(takeOverExistingInstances, absenceDTO.takeOverExistingInstances);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal objects get equal hash codes.
        return Objects.hash(id, absentFrom, absentTo, takeOverExistingInstances);
    }

    @Override
    public String toString() {
        return "AbsenceVO{" +
                "id=" + id +
                ", absentFrom=" + absentFrom +
                ", absentTo=" + absentTo +
                ", takeOverExistingInstances=" + takeOverExistingInstances +
                '}';
    }
}
