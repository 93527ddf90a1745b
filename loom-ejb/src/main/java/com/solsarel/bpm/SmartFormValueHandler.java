/*
 * Checks that one process variable of the current instance, read through the
 * ProcessVariableManager session bean, equals the configured value; on a match it returns,
 * otherwise it throws a ValidationException.
 */
package com.solsarel.bpm;

import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.webservice.WSEntity;

import javax.xml.bind.ValidationException;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class SmartFormValueHandler implements ActionHandler {
  private static final long serialVersionUID = -426468097176899006L;

  private String field;
  private String value;

  public String getField() {
    return field;
  }

  public void setField(String field) {
    this.field = field;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  @Override
  public void execute(ExecutionContext ec) throws Exception {
    if (field != null) {
      ProcessVariableManager pvm = JNDIHelper.getJNDIObject(ProcessVariableManager.class, JNDIHelper.getJNDIContext(ec));
      WSEntity vars = pvm.getProcessVariablesByProcessInstance(ec.getProcessInstance().getId());
      // The comparison is exact and case-sensitive. A missing property or a null property value
      // counts as a mismatch, and so does a null configured value.
      if (vars.getPropertyByName(field) != null && vars.getPropertyByName(field).getValue() != null && vars.getPropertyByName(field).getValue().equals(value)) {
        return;
      }
    }

    // Also reached when field is null, so a handler without a configured field always throws.
    throw new ValidationException("Value of Field " + field + " does not match");
  }
}
