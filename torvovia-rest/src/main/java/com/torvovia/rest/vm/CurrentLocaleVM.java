/*
 * Carries one locale string as a mutable bean.
 */
package com.torvovia.rest.vm;

public class CurrentLocaleVM {

  private String locale;

  public String getLocale() {
    return locale;
  }

  public void setLocale(String locale) {
    this.locale = locale;
  }

}
