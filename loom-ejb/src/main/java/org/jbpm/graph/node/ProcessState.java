/*
 * wires a process node to a sub-process: execute resolves the definition, creates a sub-process
 * instance bound to the arriving token, publishes it on the execution context, fires the creation
 * event and starts the sub-process. The node itself never calls leave, so the super-process token
 * stays here.
 */
package org.jbpm.graph.node;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlTransient;

import org.jbpm.JbpmException;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

/**
 * starts an instance of the sub-process definition; the token waits here until the
 * sub-process instance ends, which signals it on.
 */
@Entity
@DiscriminatorValue("C")
public class ProcessState extends Node {

	private static final long serialVersionUID = 1L;

	/**
	 * when set, takes precedence over subProcessName.
	 */
	private ProcessDefinition subProcessDefinition;

	private String subProcessName;

	public ProcessState() {
	}

	public ProcessState(String name) {
		super(name);
	}

	@ManyToOne
	@JoinColumn(name = "SUBPROCESSDEFINITION_")
	@XmlTransient
	public ProcessDefinition getSubProcessDefinition() {
		return subProcessDefinition;
	}

	public void setSubProcessDefinition(ProcessDefinition subProcessDefinition) {
		this.subProcessDefinition = subProcessDefinition;
	}

	/**
	 * the name of the sub-process; its latest version is taken when no definition is set.
	 */
	@Column(name = "SUBPROCESSNAME_")
	public String getSubProcessName() {
		return subProcessName;
	}

	public void setSubProcessName(String subProcessName) {
		this.subProcessName = subProcessName;
	}

	@Override
	public void execute(ExecutionContext executionContext) {
		ProcessDefinition processDefinition = subProcessDefinition;
		// the name is resolved only without a fixed definition and only when the context offers an
		// entity manager; otherwise the null check below raises the exception.
		if (subProcessDefinition == null && subProcessName != null && executionContext.getJbpmContext() != null
				&& executionContext.getJbpmContext().getEntityManager() != null) {
			// descending version order with a single result picks the latest version, e.g.
			// versions 1, 2 and 3 yield 3.
			List<?> definitions = executionContext.getJbpmContext().getEntityManager()
					.createQuery("select pd from ProcessDefinition pd where pd.name = :name order by pd.version desc")
					.setParameter("name", subProcessName).setMaxResults(1).getResultList();
			if (!definitions.isEmpty()) {
				processDefinition = (ProcessDefinition) definitions.get(0);
			}
		}
		if (processDefinition == null) {
			throw new JbpmException("process state '" + getName() + "' has no sub-process definition");
		}
		Token superProcessToken = executionContext.getToken();
		ProcessInstance superProcessInstance = superProcessToken.getProcessInstance();
		ProcessInstance subProcessInstance = superProcessInstance.createSubProcessInstance(processDefinition,
				superProcessToken, executionContext.getJbpmContext());
		// set before the event fires so that its actions can reach the new sub-process instance
		// through the context.
		executionContext.setSubProcessInstance(subProcessInstance);
		fireEvent(Event.EVENTTYPE_SUBPROCESS_CREATED, executionContext);
		// signalling the root token moves it on from the sub-process start node.
		subProcessInstance.getRootToken().signal(executionContext.getJbpmContext());
	}
}
