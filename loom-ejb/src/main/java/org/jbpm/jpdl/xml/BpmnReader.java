/*
 * Turns BPMN 2.0 XML into process definitions, one for each process element directly under the
 * root. readProcessDefinitions parses one document and passes each process element to readProcess.
 * readProcess first maps lane members to swimlanes, then builds nodes through createNode in
 * document order, and only after that wires the sequence flows. readZip reads a whole archive into
 * memory, parses the entries that look like BPMN the same way, and attaches the name and bytes of
 * every entry to each resulting definition. Elements are matched by local name, so any namespace
 * prefix is accepted.
 */
package org.jbpm.jpdl.xml;

import com.solsarel.util.Tupel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jbpm.JbpmException;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.Decision;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.StartState;
import org.jbpm.graph.node.State;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;

/**
 * reads the processes of a BPMN 2.0 model: events, tasks, gateways, call activities and
 * sequence flows become nodes and transitions; lanes become swimlanes. The BPMN element
 * ids are kept as signavio shape ids; the process element's attributes owner, deployer and
 * starter (of any namespace) are the identity expressions, as in jPDL.
 */
public class BpmnReader {

	private BpmnReader() {
	}

	public static List<ProcessDefinition> readProcessDefinitions(InputStream inputStream) {
		Document document;
		try {
			SAXReader reader = new SAXReader();
			// External general and parameter entities and external DTD loading are switched off,
			// so the parser reads nothing from outside the given stream.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = reader.read(inputStream);
		} catch (Exception e) {
			// Any parse failure, including malformed XML, is raised as JbpmException with the
			// cause kept.
			throw new JbpmException("couldn't parse BPMN model: " + e.getMessage(), e);
		}
		List<ProcessDefinition> processDefinitions = new ArrayList<ProcessDefinition>();
		for (Element processElement : children(document.getRootElement(), "process")) {
			processDefinitions.add(readProcess(processElement));
		}
		return processDefinitions;
	}

	/**
	 * every entry of the zip goes to each definition's beans to persist (the deployment stores the
	 * .bpmn as position document, images, forms and modeller files).
	 */
	public static List<ProcessDefinition> readZip(InputStream inputStream) {
		List<ProcessDefinition> processDefinitions = new ArrayList<ProcessDefinition>();
		List<Tupel<String, byte[]>> entries = new ArrayList<Tupel<String, byte[]>>();
		try {
			ZipInputStream zipInputStream = new ZipInputStream(inputStream);
			ZipEntry zipEntry;
			// Every non-directory entry is read fully into memory and kept under its original
			// name, whether or not it is parsed; directory entries are skipped.
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				String name = zipEntry.getName().toLowerCase();
				if (!zipEntry.isDirectory()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int read;
					while ((read = zipInputStream.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
					entries.add(new Tupel<String, byte[]>(zipEntry.getName(), out.toByteArray()));
					// The test uses the lower-cased name, so "Order.BPMN" is parsed but anything
					// under a "__MACOSX/" folder is not. An .xml entry that is not well-formed
					// makes the whole call fail with JbpmException, and one without process
					// elements adds no definition.
					if (!name.startsWith("__macosx") && (name.endsWith(".bpmn") || name.endsWith(".bpmn2") || name.endsWith(".xml"))) {
						processDefinitions.addAll(readProcessDefinitions(new ByteArrayInputStream(out.toByteArray())));
					}
				}
			}
		} catch (IOException e) {
			throw new JbpmException("couldn't read BPMN zip: " + e.getMessage(), e);
		}
		// Entries are attached after the loop, so each definition gets all entries, including
		// those read after its own file. Example: a zip holding a.bpmn with two processes and
		// logo.png gives two definitions, each carrying both entries.
		for (ProcessDefinition processDefinition : processDefinitions) {
			processDefinition.getTempBeansToPersist().addAll(entries);
		}
		return processDefinitions;
	}

	@SuppressWarnings("unchecked")
	private static List<Element> children(Element parent, String localName) {
		List<Element> result = new ArrayList<Element>();
		for (Element element : parent.elements()) {
			if (localName == null || localName.equals(element.getName())) {
				result.add(element);
			}
		}
		return result;
	}

	private static ProcessDefinition readProcess(Element processElement) {
		ProcessDefinition processDefinition = ProcessDefinition.createNewProcessDefinition();
		processDefinition.setName(processElement.attributeValue("name") != null ? processElement.attributeValue("name")
				: processElement.attributeValue("id"));
		processDefinition.setModelerProcessId(processElement.attributeValue("id"));
		processDefinition.setOwnerExpression(processElement.attributeValue("owner"));
		processDefinition.setDeployerExpression(processElement.attributeValue("deployer"));
		processDefinition.setStarterExpression(processElement.attributeValue("starter"));
		// Lanes are read before any node, so that a task created below can find its swimlane. If a
		// node id appears in two lanes, the later lane wins because put overwrites the earlier
		// entry.
		Map<String, Swimlane> laneOfNode = new HashMap<String, Swimlane>();
		for (Element laneSet : children(processElement, "laneSet")) {
			for (Element lane : children(laneSet, "lane")) {
				Swimlane swimlane = new Swimlane(lane.attributeValue("name"));
				processDefinition.getTaskMgmtDefinition().addSwimlane(swimlane);
				for (Element ref : children(lane, "flowNodeRef")) {
					laneOfNode.put(ref.getTextTrim(), swimlane);
				}
			}
		}
		Map<String, Node> nodesById = new HashMap<String, Node>();
		List<Element> flows = new ArrayList<Element>();
		// Passing null selects every direct child. Elements nested inside a subProcess are not
		// visited here. Children that createNode does not recognise, such as laneSet or
		// documentation, are skipped.
		for (Element element : children(processElement, null)) {
			String type = element.getName();
			if ("sequenceFlow".equals(type)) {
				// Flows are held back until all nodes exist, because sourceRef and targetRef may
				// name elements that come later in the document.
				flows.add(element);
				continue;
			}
			Node node = createNode(element, processElement);
			if (node == null) {
				continue;
			}
			String id = element.attributeValue("id");
			node.setName(element.attributeValue("name") != null ? element.attributeValue("name") : id);
			node.setSignavioShapeId(id);
			processDefinition.addNode(node);
			nodesById.put(id, node);
			// Each task-type element gets exactly one task named after its node. The task is
			// registered with its lane's swimlane when there is one, with the task management
			// definition, and with the node.
			if (node instanceof TaskNode) {
				Task task = new Task(node.getName());
				task.setProcessDefinition(processDefinition);
				Swimlane swimlane = laneOfNode.get(id);
				if (swimlane != null) {
					swimlane.addTask(task);
				}
				processDefinition.getTaskMgmtDefinition().addTask(task);
				((TaskNode) node).addTask(task);
			}
		}
		for (Element flow : flows) {
			Node from = nodesById.get(flow.attributeValue("sourceRef"));
			Node to = nodesById.get(flow.attributeValue("targetRef"));
			// A flow whose end is not a created node, for example a boundary event that createNode
			// ignores, is dropped without notice.
			if (from == null || to == null) {
				continue;
			}
			Transition transition = new Transition(flow.attributeValue("name"));
			transition.setSignavioShapeId(flow.attributeValue("id"));
			transition.setProcessDefinition(processDefinition);
			from.addLeavingTransition(transition);
			to.addArrivingTransition(transition);
		}
		return processDefinition;
	}

	private static Node createNode(Element element, Element processElement) {
		// Maps the BPMN local element name to a node type; any name not listed returns null and is
		// left out of the definition.
		String type = element.getName();
		if ("startEvent".equals(type)) {
			return new StartState();
		}
		if ("endEvent".equals(type)) {
			return new EndState();
		}
		// Covers userTask, serviceTask, scriptTask and every other name ending in "Task".
		if (type.endsWith("Task") || "task".equals(type)) {
			return new TaskNode();
		}
		if ("exclusiveGateway".equals(type) || "inclusiveGateway".equals(type)) {
			return new Decision();
		}
		if ("parallelGateway".equals(type)) {
			// Incoming child elements are counted first; if the model lists none, the sequence
			// flows that target the gateway are counted instead. More than one incoming flow gives
			// a Join, otherwise a Fork. Example: two incoming flows give a Join; one incoming and
			// three outgoing flows give a Fork; no incoming flow at all gives a Fork.
			int incoming = children(element, "incoming").size();
			if (incoming == 0) {
				incoming = countFlows(processElement, "targetRef", element.attributeValue("id"));
			}
			return incoming > 1 ? new Join() : new Fork();
		}
		if ("callActivity".equals(type) || "subProcess".equals(type)) {
			ProcessState processState = new ProcessState();
			// An embedded subProcess usually has no calledElement, which leaves the sub-process
			// name null.
			processState.setSubProcessName(element.attributeValue("calledElement"));
			return processState;
		}
		if ("intermediateCatchEvent".equals(type) || "eventBasedGateway".equals(type)) {
			return new State();
		}
		if ("intermediateThrowEvent".equals(type)) {
			return new Node();
		}
		return null;
	}

	private static int countFlows(Element processElement, String attribute, String id) {
		// Counts the sequence flows whose given attribute equals id; a null id counts zero.
		int count = 0;
		for (Element flow : children(processElement, "sequenceFlow")) {
			if (id != null && id.equals(flow.attributeValue(attribute))) {
				count++;
			}
		}
		return count;
	}
}
