/*
 * Request body for changing a folder: a new name, a comment and a target folder id;
 * DocumentJobsTest sets only the name to rename a subfolder.
 */
package com.torvovia.rest.vm;

public class UpdateDMSEntity {

  private String name;
  private String comment;
  private Long targetFolderId;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public Long getTargetFolderId() {
    return targetFolderId;
  }

  public void setTargetFolderId(Long targetFolderId) {
    this.targetFolderId = targetFolderId;
  }

}
