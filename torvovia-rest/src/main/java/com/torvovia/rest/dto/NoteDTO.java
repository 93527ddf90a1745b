/*
 * Holds one note as a mutable bean: its text, the object it is attached to, client, audit users,
 * parent folder, creation time, receiver ids and a notification flag. Jackson and Bean Validation
 * annotations shape how it is read and checked, and equals and hashCode cover all ten fields.
 */
package com.torvovia.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Calendar;
import java.util.Objects;

import org.hibernate.validator.constraints.NotBlank;

public class NoteDTO {
    private Long id;
    /**
     * Bean Validation rejects null, empty and whitespace-only content such as "   ", but only when
     * a validator checks the object; setContent itself stores any value.
     */
    @NotBlank
    private String content;
    // Das Objekt an dem die Notiz hängt
    private SimpleDTO target;
    private SimpleDTO client;
    private SimpleDTO creationUser;
    private SimpleDTO lastModificationUser;
    private SimpleDTO parentFolder;

    /**
     * Mutable Calendar handed out and stored by reference, so changes made through the getter or
     * after setting alter this note and its hash.
     */
    private Calendar creationTimeStamp;

    // Die Identity-Ids der Empfänger
    private String receiversIdentityIds;

    /**
     * Jackson reads this flag from incoming JSON but leaves it out when writing a NoteDTO, so a
     * client never sees it echoed back; it stays null when the request omitted it.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private Boolean sendNotifications;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public SimpleDTO getTarget() {
        return target;
    }

    public void setTarget(SimpleDTO target) {
        this.target = target;
    }

    public SimpleDTO getClient() {
        return client;
    }

    public void setClient(SimpleDTO client) {
        this.client = client;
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

    public SimpleDTO getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(SimpleDTO parentFolder) {
        this.parentFolder = parentFolder;
    }

    /**
     * Returns Boolean, so unboxing it into a boolean throws NullPointerException when the request
     * omitted the flag.
     */
    public Boolean getSendNotifications() {
        return sendNotifications;
    }

    public void setSendNotifications(Boolean sendNotifications) {
        this.sendNotifications = sendNotifications;
    }

    public Calendar getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(Calendar creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public String getReceiversIdentityIds() {
        return receiversIdentityIds;
    }

    public void setReceiversIdentityIds(String receiversIdentityIds) {
        this.receiversIdentityIds = receiversIdentityIds;
    }

    /**
     * Compares all ten fields with null-safe Objects.equals and rejects subclasses through
     * getClass. sendNotifications takes part, so two notes whose written JSON is identical can
     * still be unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NoteDTO noteDTO = (NoteDTO) o;
        return Objects.equals(id, noteDTO.id) &&
                Objects.equals(content, noteDTO.content) &&
                Objects.equals(target, noteDTO.target) &&
                Objects.equals(client, noteDTO.client) &&
                Objects.equals(creationUser, noteDTO.creationUser) &&
                Objects.equals(lastModificationUser, noteDTO.lastModificationUser) &&
                Objects.equals(parentFolder, noteDTO.parentFolder) &&
                Objects.equals(creationTimeStamp, noteDTO.creationTimeStamp) &&
                Objects.equals(receiversIdentityIds, noteDTO.receiversIdentityIds) &&
                Objects.equals(sendNotifications, noteDTO.sendNotifications);
    }

    /**
     * Hashes the same ten fields as equals in a different order, which keeps equal notes at equal
     * hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, content, target, client, creationUser, lastModificationUser, parentFolder, sendNotifications, creationTimeStamp, receiversIdentityIds);
    }

    /**
     * Prints every field, including the full note content and the write-only sendNotifications
     * flag.
     */
    @Override
    public String toString() {
        return "NoteVO{" +
                "id=" + id +
                ", content='" + content + '\'' +
                ", target=" + target +
                ", client=" + client +
                ", creationUser=" + creationUser +
                ", lastModificationUser=" + lastModificationUser +
                ", parentFolder=" + parentFolder +
                ", sendNotifications=" + sendNotifications +
                ", creationTimeStamp=" + creationTimeStamp +
                ", receiversIdentityIds=" + receiversIdentityIds +
                '}';
    }
}
