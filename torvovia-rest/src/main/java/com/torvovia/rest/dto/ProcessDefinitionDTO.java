/*
 * Mutable data holder for one process definition, filled and read through plain accessors with no
 * logic. The client, the creating user and the parent folder are SimpleDTO references, and the
 * remaining fields are plain values.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;

public class ProcessDefinitionDTO {

    /**
     * A Long, so an unset id stays null.
     */
    private Long id;
    private String name;
    /**
     * A primitive int, so an unset version reads as 0.
     */
    private int version;
    private SimpleDTO client;
    private SimpleDTO creationUser;
    /**
     * A Calendar carries its own time zone, and this holder does not normalize it.
     */
    private Calendar creationTimeStamp;
    /**
     * Stored as free text; no format is checked here.
     */
    private String modeller;
    private SimpleDTO parentFolder;
    /**
     * The three flags are primitive booleans and default to false, so a definition built without
     * setting them reads as unpublished, not repository-managed and not a smart form.
     */
    private boolean published;
    private boolean repositoryManaged;
    private boolean smartForm;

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

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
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

    public Calendar getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(Calendar creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public String getModeller() {
        return modeller;
    }

    public void setModeller(String modeller) {
        this.modeller = modeller;
    }

    public SimpleDTO getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(SimpleDTO parentFolder) {
        this.parentFolder = parentFolder;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public boolean isRepositoryManaged() {
        return repositoryManaged;
    }

    public void setRepositoryManaged(boolean repositoryManaged) {
        this.repositoryManaged = repositoryManaged;
    }

    public boolean isSmartForm() {
        return smartForm;
    }

    public void setSmartForm(boolean smartForm) {
        this.smartForm = smartForm;
    }

}
