/*
 * Request body holding one template string, which validation rejects when it is null, empty or
 * only whitespace.
 */
package com.torvovia.rest.vm;

import org.hibernate.validator.constraints.NotBlank;

public class ReplaceVariablesVM {

  @NotBlank
  private String template;

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }
}
