/*
 * Pairs a representative and a process definition, each held as a SimpleDTO reference, with an
 * optional id, and defines equality over all three.
 */
package com.torvovia.rest.dto;

import java.util.Objects;

import javax.validation.constraints.NotNull;

public class AbsenceRuleDTO {
    private Long id;

    /**
     * Both NotNull constraints apply only when Bean Validation runs; they check that the
     * references are present, not what the referenced objects contain.
     */
    @NotNull
    private SimpleDTO representative;

    @NotNull
    private SimpleDTO processDefinition;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public SimpleDTO getRepresentative() {
        return representative;
    }

    public void setRepresentative(SimpleDTO representative) {
        this.representative = representative;
    }

    public SimpleDTO getProcessDefinition() {
        return processDefinition;
    }

    public void setProcessDefinition(SimpleDTO processDefinition) {
        this.processDefinition = processDefinition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbsenceRuleDTO that = (AbsenceRuleDTO) o;
        // Equality of the two references relies on SimpleDTO's own equals; the runtime classes
        // must match exactly, so subclasses never compare equal.
        return Objects.equals(id, that.id) && Objects.equals(representative, that.representative) && Objects.equals(processDefinition, that.processDefinition);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects hash alike.
        return Objects.hash(id, representative, processDefinition);
    }

    @Override
    public String toString() {
        return "AbsenceRuleVO{" +
                "id=" + id +
                ", representative=" + representative +
                ", processDefinition=" + processDefinition +
                '}';
    }
}
