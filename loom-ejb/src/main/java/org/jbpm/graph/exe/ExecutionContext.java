/*
 * carries the state of one move of a token through the graph. The token and the JbpmContext are
 * fixed at creation; the other fields change as the token moves: Node.enter reads and then clears
 * the arriving transition, Node.leave sets the outgoing transition and the source node, and
 * Transition.take sets itself again. Process, variable and task accessors reach through the token
 * to its process instance and return null where that chain breaks, except setVariable.
 */
package org.jbpm.graph.exe;

import com.solsarel.bpm.entities.NodeInstance;

import java.util.HashSet;
import java.util.Set;

import org.jbpm.JbpmContext;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.GraphElement;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

/**
 * what a handler sees while the engine moves a token: the token, its process
 * instance, the current event, action, transition and task, and the jbpm context.
 */
public class ExecutionContext {

	private final Token token;

	private final JbpmContext jbpmContext;

	/**
	 * a definition set here wins over the one of the token's process instance.
	 */
	private ProcessDefinition processDefinition;

	private Event event;

	private GraphElement eventSource;

	private Action action;

	private Transition transition;

	private Node transitionSource;

	private Task task;

	private TaskInstance taskInstance;

	private ProcessInstance subProcessInstance;

	private CurrentlyProcessedAction currentlyProcessedAction;

	/**
	 * lives only as long as this context; a new context, such as those ProcessInstance.end makes,
	 * starts with none forbidden.
	 */
	private final Set<Long> forbiddenNodeInstancesForEventsFire = new HashSet<Long>();

	public ExecutionContext(Token tokenGot, JbpmContext jbpmContextGot) {
		token = tokenGot;
		jbpmContext = jbpmContextGot;
	}

	public Token getToken() {
		return token;
	}

	public JbpmContext getJbpmContext() {
		return jbpmContext;
	}

	public ProcessInstance getProcessInstance() {
		return token != null ? token.getProcessInstance() : null;
	}

	public ProcessDefinition getProcessDefinition() {
		if (processDefinition != null) {
			return processDefinition;
		}
		ProcessInstance processInstance = getProcessInstance();
		return processInstance != null ? processInstance.getProcessDefinition() : null;
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {
		this.processDefinition = processDefinition;
	}

	public Node getNode() {
		return token != null ? token.getNode() : null;
	}

	/**
	 * the node instance of the token's current node.
	 */
	public NodeInstance getNodeInstance() {
		return token != null ? token.getNodeInstance() : null;
	}

	public ContextInstance getContextInstance() {
		ProcessInstance processInstance = getProcessInstance();
		return processInstance != null ? processInstance.getContextInstance() : null;
	}

	public TaskMgmtInstance getTaskMgmtInstance() {
		ProcessInstance processInstance = getProcessInstance();
		return processInstance != null ? processInstance.getTaskMgmtInstance() : null;
	}

	public Object getVariable(String name) {
		ContextInstance contextInstance = getContextInstance();
		// read for this token; null when there is no process or context instance.
		return contextInstance != null ? contextInstance.getVariable(name, token) : null;
	}

	public void setVariable(String name, Object value) {
		// unlike getVariable there is no null check: the token must have a process instance with a
		// context instance.
		getContextInstance().setVariable(name, value, token);
	}

	/**
	 * the label of the variable, or null.
	 */
	public String getVariableLabel(String name) {
		ContextInstance contextInstance = getContextInstance();
		// null also when the variable does not exist.
		VariableInstance variableInstance = contextInstance != null ? contextInstance.getVariableInstance(name, token) : null;
		return variableInstance != null ? variableInstance.getLabel() : null;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	public GraphElement getEventSource() {
		return eventSource;
	}

	public void setEventSource(GraphElement eventSource) {
		this.eventSource = eventSource;
	}

	public Action getAction() {
		return action;
	}

	public void setAction(Action action) {
		this.action = action;
	}

	/**
	 * during node-enter this is the arriving transition, during execute null, and from leave on
	 * the outgoing one.
	 */
	public Transition getTransition() {
		return transition;
	}

	public void setTransition(Transition transition) {
		this.transition = transition;
	}

	/**
	 * set by Node.leave to the node being left and cleared by the next node's enter once
	 * node-enter has fired.
	 */
	public Node getTransitionSource() {
		return transitionSource;
	}

	public void setTransitionSource(Node transitionSource) {
		this.transitionSource = transitionSource;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public TaskInstance getTaskInstance() {
		return taskInstance;
	}

	public void setTaskInstance(TaskInstance taskInstance) {
		this.taskInstance = taskInstance;
	}

	public ProcessInstance getSubProcessInstance() {
		return subProcessInstance;
	}

	public void setSubProcessInstance(ProcessInstance subProcessInstance) {
		this.subProcessInstance = subProcessInstance;
	}

	public CurrentlyProcessedAction getCurrentlyProcessedAction() {
		return currentlyProcessedAction;
	}

	public void setCurrentlyProcessedAction(CurrentlyProcessedAction currentlyProcessedAction) {
		this.currentlyProcessedAction = currentlyProcessedAction;
	}

	/**
	 * leaving the node instance of this id fires no node events in this context.
	 */
	public void addForbiddenNodeInstanceForEventsFire(Long nodeInstanceId) {
		// ids are kept in a set, so adding one twice has no effect.
		forbiddenNodeInstancesForEventsFire.add(nodeInstanceId);
	}

	public boolean isForbiddenNodeInstanceForEventsFire(Long nodeInstanceId) {
		// a null id is never forbidden, so an instance not yet stored always fires its events.
		return nodeInstanceId != null && forbiddenNodeInstancesForEventsFire.contains(nodeInstanceId);
	}

	@Override
	public String toString() {
		return "ExecutionContext(" + token + ")";
	}
}
