/*
 * Holds one group record as a mutable bean with an identity, a name, an archive flag, audit times
 * and users, a numeric system identity, a priority and a linked client reference. Equality,
 * hashing and the text form all cover the same ten fields. Two fields are primitives, so they
 * default to false and 0; the object fields start as null.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;
import java.util.Objects;

public class GroupDTO {

    private Long id;
    private String name;
    /**
     * Because this is a primitive, a new instance is unarchived (false) until it is set, and the
     * flag can never be null.
     */
    private boolean archive;
    private Calendar creationTimeStamp;
    private Calendar lastModificationTimeStamp;
    private SimpleDTO creationUser;
    private SimpleDTO lastModificationUser;
    /**
     * Defaults to 0, so an unset value cannot be told apart from an explicit zero.
     */
    private int systemIdentity;
    /**
     * Boxed, so null is allowed and differs from 0.
     */
    private Long priority;
    private SimpleDTO client;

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

    public boolean isArchive() {
        return archive;
    }

    public void setArchive(boolean archive) {
        this.archive = archive;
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

    public int getSystemIdentity() {
        return systemIdentity;
    }

    public void setSystemIdentity(int systemIdentity) {
        this.systemIdentity = systemIdentity;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    public SimpleDTO getClient() {
        return client;
    }

    public void setClient(SimpleDTO client) {
        this.client = client;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GroupDTO groupDTO = (GroupDTO) o;
        // The two primitives are compared with == and the object fields with Objects.equals. The
        // check order differs from declaration order, but all ten fields are covered. Example: two
        // freshly built instances (all nulls, false, 0) are equal.
        return archive == groupDTO.archive && Objects.equals(creationTimeStamp, groupDTO.creationTimeStamp) && systemIdentity == groupDTO.systemIdentity && Objects.equals(id, groupDTO.id) && Objects.equals(name, groupDTO.name) && Objects.equals(lastModificationTimeStamp, groupDTO.lastModificationTimeStamp) && Objects.equals(creationUser, groupDTO.creationUser) && Objects.equals(lastModificationUser, groupDTO.lastModificationUser) && Objects.equals(priority, groupDTO.priority) && Objects.equals(client, groupDTO.client);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes archive and systemIdentity and uses the same ten fields as equals.
        // This keeps equal objects on equal hashes, so the two fresh instances above also hash the
        // same.
        return Objects.hash(id, name, archive, creationTimeStamp, lastModificationTimeStamp, creationUser, lastModificationUser, systemIdentity, priority, client);
    }

    @Override
    public String toString() {
        return "GroupDTO{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", archive=" + archive +
                ", creationTimeStamp=" + creationTimeStamp +
                ", lastModificationTimeStamp=" + lastModificationTimeStamp +
                ", creationUser=" + creationUser +
                ", lastModificationUser=" + lastModificationUser +
                ", systemIdentity=" + systemIdentity +
                ", priority=" + priority +
                ", client=" + client +
                '}';
    }
}
