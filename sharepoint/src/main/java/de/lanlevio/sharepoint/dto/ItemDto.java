/*
 * Holds one list item for the list, folder-creation and delete calls in SharepointTasks, which
 * return lists of these objects. Apart from fieldsMap, every field is a plain value with a getter
 * and setter.
 */
package de.lanlevio.sharepoint.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Item data transfer class.
 */
public class ItemDto implements Serializable {

    /**
     * Boxed, so it stays null until set; deleteDocument takes an id of this same Long type and
     * sends it as the item's ID.
     */
    private Long id;

    private String fileName;

    private String fileRef;

    /**
     * Primitive, so an unset size reads 0 rather than null, unlike the Long fields.
     */
    private long fileSize;

    private String checkinComment;

    /**
     * Defaults to false, so an item reads as a document unless it is marked as a folder.
     */
    private boolean folder;

    private String uniqueId;

    private Date modified;

    private String editor;

    private Long version;

    private String docIcon;

    private Long uid;

    /** a convenience map to transfer fields and their values in an easy way */
    private Map<String, String> fieldsMap = new HashMap<String, String>();

    /**
     * Returns the live map, not a copy, so callers can add entries directly.
     */
    public Map<String, String> getFieldsMap() {
        return fieldsMap;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileRef() {
        return fileRef;
    }

    public void setFileRef(String fileRef) {
        this.fileRef = fileRef;
    }

    public String getCheckinComment() {
        return checkinComment;
    }

    public void setCheckinComment(String checkinComment) {
        this.checkinComment = checkinComment;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public String getEditor() {
        return editor;
    }

    public void setEditor(String editor) {
        this.editor = editor;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public String getDocIcon() {
        return docIcon;
    }

    public void setDocIcon(String docIcon) {
        this.docIcon = docIcon;
    }

    /**
     * Replaces the map outright; passing null makes getFieldsMap return null.
     */
    public void setFieldsMap(Map<String, String> fieldsMap) {
        this.fieldsMap = fieldsMap;
    }

    public Long getUid() {
        return uid;
    }

    /**
     * The upload stores this kind of number as a numeric field whose display name comes from the
     * "uid" property.
     */
    public void setUid(Long uid) {
        this.uid = uid;
    }
}
