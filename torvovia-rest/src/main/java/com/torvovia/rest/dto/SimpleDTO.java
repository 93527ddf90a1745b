/*
 * Minimal reference to another object by id, label and entity name, which the other DTOs hold in
 * place of full nested objects; all fields start out null.
 */
package com.torvovia.rest.dto;

public class SimpleDTO {

    private Long id;
    private String label;
    private String entity;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

}
