/*
 * Builds a ProcessDefinition from jPDL XML. The reader passes itself to JpdlParser as the
 * listener, so parser problems and its own warnings land in one list. It fills the definition in a
 * fixed order: root attributes, swimlanes, top-level actions, then nodes, recursing into super
 * states, then root events. Transitions are only collected while nodes are read and are built at
 * the end, once every node is registered. The processDefinition field and both lists are shared by
 * all read methods, and the lists are only ever appended to.
 */
package org.jbpm.jpdl.xml;

import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.GraphElement;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.NodeCollection;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.Decision;
import org.jbpm.graph.node.NodeTypes;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.StartState;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.instantiation.Delegation;
import org.jbpm.jpdl.JpdlException;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.def.TaskMgmtDefinition;
import org.xml.sax.InputSource;

/**
 * reads a jPDL process definition (processdefinition.xml): the identity expressions of the
 * root's attributes owner, deployer and starter, swimlanes, nodes by element name (see
 * NodeTypes), transitions, events with actions, tasks, decision handlers and sub-processes.
 * Handlers are named by class; their configuration is the content of the element.
 */
public class JpdlXmlReader implements ProblemListener {

	private static final long serialVersionUID = 1L;

	private static final Log logger = LogFactory.getLog(JpdlXmlReader.class);

	/**
	 * Set by one of the two constructors and handed to JpdlParser.parse in readProcessDefinition.
	 */
	private final InputSource inputSource;

	/**
	 * Holds problems from the parser and from reading. readProcessDefinition checks their levels
	 * only after everything is read.
	 */
	private final List<Problem> problems = new ArrayList<Problem>();

	/**
	 * Assigned at the start of readProcessDefinition. Every read method attaches what it builds to
	 * it, so none of them can run before that assignment.
	 */
	private ProcessDefinition processDefinition;

	/**
	 * Each entry is {transition element, source node}. They are deferred because a transition may
	 * name a node declared later in the document or inside a super state.
	 */
	private final List<Object[]> unresolvedTransitions = new ArrayList<Object[]>();

	public JpdlXmlReader(InputStream inputStream) {
		inputSource = new InputSource(inputStream);
	}

	public JpdlXmlReader(Reader reader) {
		inputSource = new InputSource(reader);
	}

	@Override
	public void addProblem(Problem problem) {
		// Records and logs the problem but never throws. Whether it is fatal is decided at the end
		// of readProcessDefinition.
		problems.add(problem);
		logger.debug(problem);
	}

	public List<Problem> getProblems() {
		return problems;
	}

	public ProcessDefinition readProcessDefinition() {
		Document document;
		try {
			document = JpdlParser.parse(inputSource, this);
		} catch (JpdlException e) {
			// A JpdlException is rethrown as is, so it is not wrapped a second time by the general
			// catch below.
			throw e;
		} catch (Exception e) {
			throw new JpdlException("couldn't parse process definition: " + e.getMessage(), e);
		}
		Element root = document.getRootElement();
		processDefinition = ProcessDefinition.createNewProcessDefinition();
		processDefinition.setName(root.attributeValue("name"));
		processDefinition.setDescription(root.elementTextTrim("description"));
		processDefinition.setOwnerExpression(root.attributeValue("owner"));
		processDefinition.setDeployerExpression(root.attributeValue("deployer"));
		processDefinition.setStarterExpression(root.attributeValue("starter"));
		// Swimlanes come first because readTask looks them up by name when nodes are read.
		readSwimlanes(root);
		// Top-level actions are added before nodes and events. Actions there can refer to them by
		// ref-name through processDefinition.getAction.
		for (Element actionElement : elements(root, "action")) {
			processDefinition.addAction(readAction(actionElement));
		}
		readNodes(root, processDefinition);
		readEvents(root, processDefinition);
		// Runs after all nodes, super-state children included, are registered, so getNode can find
		// any target.
		resolveTransitions();
		for (Problem problem : problems) {
			// Any problem at level LEVEL_ERROR or lower aborts the read, and the message lists all
			// collected problems. For example, a transition to an unknown node is added at
			// LEVEL_ERROR and causes the throw, while an unknown swimlane is only a warning and
			// stays in getProblems.
			if (problem.getLevel() <= Problem.LEVEL_ERROR) {
				throw new JpdlException("process definition '" + processDefinition.getName() + "' has problems: " + problems);
			}
		}
		return processDefinition;
	}

	@SuppressWarnings("unchecked")
	private static List<Element> elements(Element parent, String name) {
		// A null name returns every child element; readNodes uses this to scan all children.
		return name == null ? parent.elements() : parent.elements(name);
	}

	private void readSwimlanes(Element root) {
		TaskMgmtDefinition taskMgmtDefinition = processDefinition.getTaskMgmtDefinition();
		for (Element swimlaneElement : elements(root, "swimlane")) {
			Swimlane swimlane = new Swimlane(swimlaneElement.attributeValue("name"));
			swimlane.setDescription(swimlaneElement.elementTextTrim("description"));
			Element assignment = swimlaneElement.element("assignment");
			if (assignment != null) {
				swimlane.setActorIdExpression(assignment.attributeValue("actor-id"));
				swimlane.setPooledActorsExpression(assignment.attributeValue("pooled-actors"));
				// Null if the assignment has no class attribute.
				swimlane.setAssignmentDelegation(readDelegation(assignment));
			}
			taskMgmtDefinition.addSwimlane(swimlane);
		}
	}

	private void readNodes(Element parentElement, NodeCollection nodeCollection) {
		for (Element element : elements(parentElement, null)) {
			// Children whose element name NodeTypes does not map to a node type are skipped here.
			Class<? extends Node> nodeType = NodeTypes.getNodeType(element.getName());
			if (nodeType == null) {
				continue;
			}
			Node node;
			try {
				// The node type needs an accessible no-argument constructor. Any failure is
				// wrapped in a JpdlException.
				node = nodeType.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new JpdlException("couldn't create node of type " + nodeType.getName(), e);
			}
			node.setName(element.attributeValue("name"));
			node.setDescription(element.elementTextTrim("description"));
			node.setProcessDefinition(processDefinition);
			// A node in a super state is also added to the definition, so resolveTransitions can
			// find it by name through processDefinition.getNode.
			if (nodeCollection instanceof SuperState) {
				((SuperState) nodeCollection).addNode(node);
				processDefinition.addNode(node);
			} else {
				nodeCollection.addNode(node);
			}
			// Only "true", in any case, sets async. An absent or other value keeps the node's
			// default.
			if ("true".equalsIgnoreCase(element.attributeValue("async"))) {
				node.setAsync(true);
			}
			Element actionElement = element.element("action");
			if (actionElement != null) {
				node.setAction(readAction(actionElement));
			}
			readEvents(element, node);
			readNodeDetails(element, node);
			for (Element transitionElement : elements(element, "transition")) {
				unresolvedTransitions.add(new Object[] { transitionElement, node });
			}
		}
	}

	private void readNodeDetails(Element element, Node node) {
		// A start-state task is read with no task node, then registered as the definition's start
		// task.
		if (node instanceof StartState) {
			Element taskElement = element.element("task");
			if (taskElement != null) {
				Task task = readTask(taskElement, null);
				task.setStartState((StartState) node);
				processDefinition.getTaskMgmtDefinition().setStartTask(task);
			}
		} else if (node instanceof TaskNode) {
			TaskNode taskNode = (TaskNode) node;
			String signal = element.attributeValue("signal");
			// "first" and "first-wait" both map to SIGNAL_FIRST. Any other value, or none, keeps
			// the task node's default.
			if ("first".equals(signal) || "first-wait".equals(signal)) {
				taskNode.setSignal(TaskNode.SIGNAL_FIRST);
			} else if ("never".equals(signal)) {
				taskNode.setSignal(TaskNode.SIGNAL_NEVER);
			}
			if (element.attributeValue("create-tasks") != null) {
				// Boolean.parseBoolean gives false for anything but "true", ignoring case; "yes",
				// for example, becomes false.
				taskNode.setCreateTasks(Boolean.parseBoolean(element.attributeValue("create-tasks")));
			}
			if (element.attributeValue("end-tasks") != null) {
				taskNode.setEndTasks(Boolean.parseBoolean(element.attributeValue("end-tasks")));
			}
			for (Element taskElement : elements(element, "task")) {
				readTask(taskElement, taskNode);
			}
		} else if (node instanceof Decision) {
			Element handler = element.element("handler");
			if (handler != null) {
				((Decision) node).setDecisionDelegation(readDelegation(handler));
			}
		} else if (node instanceof ProcessState) {
			Element subProcess = element.element("sub-process");
			if (subProcess != null) {
				((ProcessState) node).setSubProcessName(subProcess.attributeValue("name"));
			}
		} else if (node instanceof SuperState) {
			// Recursion lets super states nest to any depth.
			readNodes(element, (SuperState) node);
		}
	}

	private Task readTask(Element taskElement, TaskNode taskNode) {
		Task task = new Task(taskElement.attributeValue("name"));
		String description = taskElement.attributeValue("description");
		// A description attribute takes precedence over a description child element.
		task.setDescription(description != null ? description : taskElement.elementTextTrim("description"));
		task.setProcessDefinition(processDefinition);
		task.setBlocking("true".equalsIgnoreCase(taskElement.attributeValue("blocking")));
		// Signalling is on unless the attribute is "false", in any case. Blocking is off unless it
		// is "true".
		task.setSignalling(!"false".equalsIgnoreCase(taskElement.attributeValue("signalling")));
		task.setDueDate(taskElement.attributeValue("duedate"));
		String priority = taskElement.attributeValue("priority");
		if (priority != null) {
			try {
				task.setPriority(Integer.parseInt(priority));
			} catch (NumberFormatException e) {
				// A non-numeric priority such as "high" is only a warning, and the task keeps its
				// default priority.
				addProblem(new Problem(Problem.LEVEL_WARNING, "priority '" + priority + "' of task " + task.getName() + " is no number"));
			}
		}
		String swimlaneName = taskElement.attributeValue("swimlane");
		TaskMgmtDefinition taskMgmtDefinition = processDefinition.getTaskMgmtDefinition();
		if (swimlaneName != null) {
			Swimlane swimlane = taskMgmtDefinition.getSwimlane(swimlaneName);
			if (swimlane == null) {
				// An unknown swimlane is only a warning; the task is still created without one.
				addProblem(new Problem(Problem.LEVEL_WARNING, "task '" + task.getName() + "' names unknown swimlane '" + swimlaneName + "'"));
			} else {
				swimlane.addTask(task);
			}
		}
		Element assignment = taskElement.element("assignment");
		if (assignment != null) {
			task.setActorIdExpression(assignment.attributeValue("actor-id"));
			task.setPooledActorsExpression(assignment.attributeValue("pooled-actors"));
			task.setAssignmentDelegation(readDelegation(assignment));
		}
		readEvents(taskElement, task);
		// Every task, including a start task, is registered with the task management definition.
		taskMgmtDefinition.addTask(task);
		if (taskNode != null) {
			taskNode.addTask(task);
		}
		return task;
	}

	private void readEvents(Element element, GraphElement graphElement) {
		for (Element eventElement : elements(element, "event")) {
			String eventType = eventElement.attributeValue("type");
			// Events of the same type on one element are merged into a single Event.
			Event event = graphElement.getEvent(eventType);
			if (event == null) {
				event = graphElement.addEvent(new Event(eventType));
			}
			for (Element actionElement : elements(eventElement, "action")) {
				event.addAction(readAction(actionElement));
			}
		}
	}

	private Action readAction(Element actionElement) {
		Action action = new Action();
		action.setName(actionElement.attributeValue("name"));
		action.setProcessDefinition(processDefinition);
		action.setAsync("true".equalsIgnoreCase(actionElement.attributeValue("async")));
		// Propagation is switched off only by "false"; otherwise the Action's default stands.
		if ("false".equalsIgnoreCase(actionElement.attributeValue("accept-propagated-events"))) {
			action.setPropagationAllowed(false);
		}
		String refName = actionElement.attributeValue("ref-name");
		// ref-name wins over expression, which wins over a class delegation. An unknown ref-name
		// gives a warning, and the action is still created with a null referenced action.
		if (refName != null) {
			Action referenced = processDefinition.getAction(refName);
			if (referenced == null) {
				addProblem(new Problem(Problem.LEVEL_WARNING, "action '" + refName + "' is not defined"));
			}
			action.setReferencedAction(referenced);
		} else if (actionElement.attributeValue("expression") != null) {
			action.setActionExpression(actionElement.attributeValue("expression"));
		} else {
			action.setActionDelegation(readDelegation(actionElement));
		}
		return action;
	}

	/**
	 * the delegation of the element's 'class' attribute, configured by its content.
	 */
	private Delegation readDelegation(Element element) {
		String className = element.attributeValue("class");
		if (className == null) {
			return null;
		}
		Delegation delegation = new Delegation(className);
		delegation.setProcessDefinition(processDefinition);
		delegation.setConfigType(element.attributeValue("config-type"));
		StringBuilder configuration = new StringBuilder();
		for (Object content : element.content()) {
			// Text and child elements are serialized together. For example, <action
			// class="X"><field>1</field></action> yields "<field>1</field>".
			configuration.append(((org.dom4j.Node) content).asXML());
		}
		String config = configuration.toString().trim();
		// Content that is empty or only whitespace becomes a null configuration.
		delegation.setConfiguration(config.length() > 0 ? config : null);
		return delegation;
	}

	private void resolveTransitions() {
		for (Object[] unresolved : unresolvedTransitions) {
			Element transitionElement = (Element) unresolved[0];
			Node from = (Node) unresolved[1];
			String toName = transitionElement.attributeValue("to");
			// A missing "to" attribute gives a null target and is reported like an unknown name,
			// as "unknown node 'null'".
			Node to = toName != null ? processDefinition.getNode(toName) : null;
			if (to == null) {
				addProblem(new Problem(Problem.LEVEL_ERROR, "transition to unknown node '" + toName + "' from " + from));
				// The loop goes on after an error, so every bad transition is reported before
				// readProcessDefinition throws.
				continue;
			}
			Transition transition = new Transition(transitionElement.attributeValue("name"));
			transition.setProcessDefinition(processDefinition);
			transition.setDescription(transitionElement.elementTextTrim("description"));
			transition.setCondition(transitionElement.elementTextTrim("condition"));
			// The transition is linked at both ends: as leaving its source and arriving at its
			// target.
			from.addLeavingTransition(transition);
			to.addArrivingTransition(transition);
			List<Element> actions = elements(transitionElement, "action");
			if (!actions.isEmpty()) {
				// All actions on a transition go into one event of type EVENTTYPE_TRANSITION. No
				// event is added when the transition has no actions.
				Event event = transition.addEvent(new Event(Event.EVENTTYPE_TRANSITION));
				for (Element actionElement : actions) {
					event.addAction(readAction(actionElement));
				}
			}
		}
	}
}
