/*
 * Request body naming a new folder and the id of the folder it is created under; DocumentJobsTest
 * fills both.
 */
package com.torvovia.rest.vm;

public class CreateSubFolderVM {

  private Long parentFolderId;
  private String name;

  public Long getParentFolderId() {
    return parentFolderId;
  }

  public void setParentFolderId(Long parentFolderId) {
    this.parentFolderId = parentFolderId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

}
