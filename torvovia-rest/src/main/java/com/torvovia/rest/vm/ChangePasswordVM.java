/*
 * Carries the current and the new password of a password change as plain strings; nothing here
 * checks them or compares them.
 */
package com.torvovia.rest.vm;

public class ChangePasswordVM {

  private String currentPassword;
  private String newPassword;

  public String getCurrentPassword() {
    return currentPassword;
  }

  public void setCurrentPassword(String currentPassword) {
    this.currentPassword = currentPassword;
  }

  public String getNewPassword() {
    return newPassword;
  }

  public void setNewPassword(String newPassword) {
    this.newPassword = newPassword;
  }

}
