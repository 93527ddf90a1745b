/*
 * Describes a stored document: its name, audit data, folder and parent-document references,
 * permission and lock flags, size, content type, versioning, comment and storage label.
 * Permissions start as allowed while lock and versioning start off, so a new object grants update
 * and delete until told otherwise. Equality, hashing and text output cover all sixteen fields.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;
import java.util.Objects;

public class DocumentDTO {
	private String name;
	private Long id;
	/**
	 * The setters store Calendars by reference, so a caller that later changes its Calendar
	 * changes this object's value too.
	 */
	private Calendar creationTimeStamp;
	private Calendar lastModificationTimeStamp;
	private SimpleDTO creationUser;
	private SimpleDTO lastModificationUser;
	/**
	 * parentFolder and documentParent are separate references; nothing here requires either one to
	 * be set or forbids setting both.
	 */
	private SimpleDTO parentFolder;
	/**
	 * Defaults to true: an instance whose flags are never set reports both update and delete as
	 * allowed.
	 */
	private boolean canUpdate = true;
	private boolean canDelete = true;
	/**
	 * Primitive, so an unset flag means false; among the non-text fields only id and docSize,
	 * being wrappers, can be null.
	 */
	private boolean locked;
	/**
	 * Null means no size was set, which is distinct from a size of 0.
	 */
	private Long docSize;
	private String contentType;
	private boolean versioned;
	private String textComment;
	/**
	 * Free-form storage label; this type does not check it against any set of values.
	 */
	private String storage;
	private SimpleDTO documentParent;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public SimpleDTO getParentFolder() {
		return parentFolder;
	}

	public void setParentFolder(SimpleDTO parentFolder) {
		this.parentFolder = parentFolder;
	}

	public boolean isCanUpdate() {
		return canUpdate;
	}

	public void setCanUpdate(boolean canUpdate) {
		this.canUpdate = canUpdate;
	}

	public boolean isCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public Long getDocSize() {
		return docSize;
	}

	public void setDocSize(Long docSize) {
		this.docSize = docSize;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public boolean isVersioned() {
		return versioned;
	}

	public void setVersioned(boolean versioned) {
		this.versioned = versioned;
	}

	public String getTextComment() {
		return textComment;
	}

	public void setTextComment(String textComment) {
		this.textComment = textComment;
	}

	public String getStorage() {
		return storage;
	}

	public void setStorage(String storage) {
		this.storage = storage;
	}

	public SimpleDTO getDocumentParent() {
		return documentParent;
	}

	public void setDocumentParent(SimpleDTO documentParent) {
		this.documentParent = documentParent;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		DocumentDTO that = (DocumentDTO) o;
		// The four primitive flags are compared first with ==, then the other twelve fields
		// through null-safe Objects.equals; a different runtime class is never equal.
		return canUpdate == that.canUpdate &&
				canDelete == that.canDelete &&
				locked == that.locked &&
				versioned == that.versioned &&
				Objects.equals(name, that.name) &&
				Objects.equals(id, that.id) &&
				Objects.equals(creationTimeStamp, that.creationTimeStamp) &&
				Objects.equals(lastModificationTimeStamp, that.lastModificationTimeStamp) &&
				Objects.equals(creationUser, that.creationUser) &&
				Objects.equals(lastModificationUser, that.lastModificationUser) &&
				Objects.equals(parentFolder, that.parentFolder) &&
				Objects.equals(docSize, that.docSize) &&
				Objects.equals(contentType, that.contentType) &&
				Objects.equals(textComment, that.textComment) &&
				Objects.equals(storage, that.storage) &&
				Objects.equals(documentParent, that.documentParent);
	}

	@Override
	public int hashCode() {
		// Hashes the same sixteen fields as equals, boxing the four booleans.
		return Objects.hash(name, id, creationTimeStamp, lastModificationTimeStamp, creationUser, lastModificationUser, parentFolder, canUpdate, canDelete, locked, docSize, contentType, versioned, textComment, storage, documentParent);
	}

	@Override
	public String toString() {
		// Quotes name, contentType, textComment and storage; nested SimpleDTO values print through
		// their own toString.
		return "DocumentVO{" +
				"name='" + name + '\'' +
				", id=" + id +
				", creationTimeStamp=" + creationTimeStamp +
				", lastModificationTimeStamp=" + lastModificationTimeStamp +
				", creationUser=" + creationUser +
				", lastModificationUser=" + lastModificationUser +
				", parentFolder=" + parentFolder +
				", canUpdate=" + canUpdate +
				", canDelete=" + canDelete +
				", locked=" + locked +
				", docSize=" + docSize +
				", contentType='" + contentType + '\'' +
				", versioned=" + versioned +
				", textComment='" + textComment + '\'' +
				", storage='" + storage + '\'' +
				", documentParent=" + documentParent +
				'}';
	}
}
