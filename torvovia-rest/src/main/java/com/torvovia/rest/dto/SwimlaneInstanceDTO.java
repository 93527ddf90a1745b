/*
 * Mutable data holder for one swimlane instance: an id, a name, and the actor and pooled actor as
 * SimpleDTO references, all null until set.
 */
package com.torvovia.rest.dto;

public class SwimlaneInstanceDTO {

    private Long id;
    private String name;
    /**
     * Kept as references, whereas AssignmentLogDTO stores the same two actors as strings.
     */
    private SimpleDTO actor;
    private SimpleDTO pooledActor;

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

    public SimpleDTO getActor() {
        return actor;
    }

    public void setActor(SimpleDTO actor) {
        this.actor = actor;
    }

    public SimpleDTO getPooledActor() {
        return pooledActor;
    }

    public void setPooledActor(SimpleDTO pooledActor) {
        this.pooledActor = pooledActor;
    }

}
