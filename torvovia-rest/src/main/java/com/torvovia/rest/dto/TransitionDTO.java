/*
 * Mutable data holder for one transition, with plain accessors and no logic; all fields are
 * primitives or a string.
 */
package com.torvovia.rest.dto;

public class TransitionDTO {

    /**
     * A primitive long, so an unset id reads as 0.
     */
    private long id;
    private String name;
    /**
     * Defaults to false when never set.
     */
    private boolean endProcess;
    private int orStatus;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEndProcess() {
        return endProcess;
    }

    public void setEndProcess(boolean endProcess) {
        this.endProcess = endProcess;
    }

    public int getOrStatus() {
        return orStatus;
    }

    public void setOrStatus(int orStatus) {
        this.orStatus = orStatus;
    }

}
