/*
 * Contract for workflow objects that can be assigned work: one User actor, one Identity pool, and
 * the ProcessInstance they belong to, on top of BasicBean.
 */
package org.jbpm.taskmgmt.exe;

import com.solsarel.entities.BasicBean;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;

import org.jbpm.graph.exe.ProcessInstance;

public interface Assignable extends BasicBean {
  void setActor(User actor);

  User getActor();

  void setPooledActor(Identity identity);

  Identity getPooledActor();

  void setProcessInstance(ProcessInstance processInstance);

  ProcessInstance getProcessInstance();
}
