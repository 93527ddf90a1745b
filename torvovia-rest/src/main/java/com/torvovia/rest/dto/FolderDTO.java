/*
 * Mutable data holder for one folder, set and read through plain accessors with no checks. It
 * forms a tree: the parent is only a SimpleDTO reference, while the child documents and subfolders
 * are lists of full DTOs. A FolderDTO can therefore hold nested FolderDTOs to any depth.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;
import java.util.List;

public class FolderDTO {

    /**
     * A Long, so an unset id stays null.
     */
    private Long id;
    private String name;
    private Calendar creationTimeStamp;
    private Calendar lastModificationTimeStamp;
    private SimpleDTO creationUser;
    private SimpleDTO lastModificationUser;
    /**
     * Defaults to false when never set.
     */
    private boolean locked;
    private SimpleDTO parentFolder;
    /**
     * Both lists are null, not empty, until they are set, so callers must check for null before
     * iterating.
     */
    private List<DocumentDTO> documents;
    /**
     * The setter stores the given list itself, so later changes to that list show through the
     * getter.
     */
    private List<FolderDTO> folders;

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

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public SimpleDTO getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(SimpleDTO parentFolder) {
        this.parentFolder = parentFolder;
    }

    public List<DocumentDTO> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DocumentDTO> documents) {
        this.documents = documents;
    }

    public List<FolderDTO> getFolders() {
        return folders;
    }

    public void setFolders(List<FolderDTO> folders) {
        this.folders = folders;
    }

}
