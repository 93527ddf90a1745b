/*
 * Process archive parser that adds critical-path data to an already parsed jBPM process
 * definition. It reads "processdefinition.xml" from the archive again as a dom4j tree. It copies
 * each node's duration attributes onto the matching definition nodes. It then walks the graph from
 * the start state to flag whether the process contains a cycle. The archive is kept as the problem
 * listener, so readFromArchive must run before readNodesDuration can report unknown node names.
 */
package com.solsarel.bpm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.NodeCollection;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.NodeTypes;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.jpdl.JpdlException;
import org.jbpm.jpdl.par.JpdlProcessArchive;
import org.jbpm.jpdl.par.ProcessArchiveParser;
import org.jbpm.jpdl.xml.JpdlParser;
import org.jbpm.jpdl.xml.Problem;
import org.jbpm.jpdl.xml.ProblemListener;
import org.jbpm.taskmgmt.def.Task;
import org.xml.sax.InputSource;

public class CPMArchivParser implements ProcessArchiveParser {
    private Log logger = LogFactory.getLog(this.getClass());

    private static final long serialVersionUID = 1L;

    protected ProblemListener problemListener = null;

    /**
     * Not read or written by any method in this class.
     */
    private int testCount = 0;

    @Override
    public final ProcessDefinition readFromArchive(final JpdlProcessArchive archiveGot,
            final ProcessDefinition processDefinitionGot) {

        // Must be set before readNodesDuration runs, because that method reports missing nodes
        // through this listener.
        problemListener = archiveGot;

        try {
            byte[] processBytes = archiveGot.getEntry("processdefinition.xml");
            if (processBytes == null) {
                // This exception is caught by the generic catch below and thrown again wrapped,
                // prefixed with "exception while reading processdefinition.xml: ".
                throw new JpdlException("no processdefinition.xml inside process archive");
            }

            InputStream processInputStream = new ByteArrayInputStream(processBytes);
            InputSource processInputSource = new InputSource(processInputStream);
            org.dom4j.Document document = JpdlParser.parse(processInputSource, archiveGot);
            org.dom4j.Element root = document.getRootElement();

            // read process information from jpdl file
            readNodesDuration(root, processDefinitionGot);

            // Starts with an empty current path and an empty visited set; a definition without a
            // start state passes null and yields no loop.
            if (detectLoop(processDefinitionGot.getStartState(), new HashSet<Node>(), new HashSet<Node>())) {
                processDefinitionGot.setLoop(true);
            } else {
                processDefinitionGot.setLoop(false);
            }

            processInputStream.close();

            logger.warn("done");
            return processDefinitionGot;
        } catch (IOException e) {
            throw new JpdlException("io problem while reading processdefinition.xml: " + e.getMessage(), e);
        } catch (Exception e) {

            throw new JpdlException("exception while reading processdefinition.xml: " + e.getMessage(), e);
        }
    }

    private final void readTaskDescription(final org.dom4j.Element elementGot,
            final ProcessDefinition nodeCollectionGot) {
        Iterator nodeElementIter = elementGot.elementIterator();

        if (nodeElementIter != null) {
            while (nodeElementIter.hasNext()) {
                org.dom4j.Element nodeElement = (org.dom4j.Element) nodeElementIter.next();
                logger.warn("Parse Element " + nodeElement.getName());
                Iterator taskIter = nodeElement.elementIterator();

                if (taskIter != null) {
                    while (taskIter.hasNext()) {
                        org.dom4j.Element taskElement = (org.dom4j.Element) taskIter.next();

                        if (taskElement != null && "task".equalsIgnoreCase(taskElement.getName())) {
                            String strName = taskElement.getName();
                            String strTaskName = taskElement.attributeValue("name");
                            String strDescription = taskElement.attributeValue("description");

                            logger.warn("Parse Task " + strTaskName + " - " + strDescription);

                            if ("task".equalsIgnoreCase(strName)) {
                                for (Node node : nodeCollectionGot.getNodes()) {
                                    if (TaskNode.class.equals(node.getClass())) {
                                        for (Task task : ((TaskNode) node).getTasks()) {
                                            if (task.getName().equalsIgnoreCase(strTaskName)) {
                                                task.setDescription(strDescription);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Scans only the direct children of the root element and skips tags that NodeTypes does not
     * map to a node class. The duration attribute is "normal" or "normal;urgent". For example,
     * "5;2" sets duration 5 and urgent duration 2, and "5" sets only duration 5. With "5;x" the
     * duration 5 is already set before the urgent part fails. With "x;3" nothing is set, and three
     * parts such as "5;2;1" set only the first value.
     */
    private final void readNodesDuration(final org.dom4j.Element elementGot,
            final NodeCollection nodeCollectionGot) {
        // phase1: read all duration definitions in jpdl-file
        // get all nodes
        Iterator nodeElementIter = elementGot.elementIterator();
        while (nodeElementIter.hasNext()) {
            org.dom4j.Element nodeElement = (org.dom4j.Element) nodeElementIter.next();

            // cpm: get assign duration for each node

            String strNodeTagName = nodeElement.getName();
            String strDuration = nodeElement.attributeValue("duration");
            String strNodeName = nodeElement.attributeValue("name");

            Class nodeType = NodeTypes.getNodeType(strNodeTagName);
            if (nodeType != null) {
                Node node = nodeCollectionGot.getNode(strNodeName);
                // try to get duration for this node
                if (node != null) {
                    if (strDuration != null && !strDuration.equalsIgnoreCase("")) {
                        try {
                            // check if we have a normal and an urgent time

                            String[] durArr = strDuration.split(";");

                            Integer duration = Integer.parseInt(durArr[0]);

                            node.setDuration(duration);

                            if (durArr.length == 2) {
                                Integer durUr = Integer.parseInt(durArr[1]);
                                node.setDurationUrgent(durUr);
                            }
                        } catch (NumberFormatException e) {
                            // invalid duration values are ignored
                        }
                    } else {
                        // A missing or empty attribute resets the duration to 0 instead of leaving
                        // the earlier value.
                        node.setDuration(0);
                    }
                } else {
                    // error!
                    problemListener.addProblem(new Problem(Problem.LEVEL_WARNING,
                            "Node not found for name : " + strNodeName + " - Duration not set for that node!"));
                }
            }

        }
    }

    /**
     * find all leaving nodes for given node
     *
     * @param nodeGot node to inspect
     * @return target nodes of the leaving transitions
     */
    private List<Node> findLeavingNodes(final Node nodeGot) {
        // Yields one entry per leaving transition, so two transitions to the same node list it
        // twice; null input gives an empty list.
        List<Node> lNodes = new ArrayList<Node>();
        if (nodeGot != null && nodeGot.getLeavingTransitionsList() != null) {
            for (Transition tr : nodeGot.getLeavingTransitionsList()) {
                lNodes.add(tr.getTo());
            }
        }
        return lNodes;
    }

    /**
     * find all arriving nodes for given node
     *
     * @param nodeGot node to inspect
     * @return source nodes of the arriving transitions
     */
    private List<Node> findArrivingNodes(final Node nodeGot) {
        List<Node> lNodes = new ArrayList<Node>();
        if (nodeGot != null && nodeGot.getArrivingTransitions() != null) {
            for (Transition tr : nodeGot.getArrivingTransitions()) {
                lNodes.add(tr.getFrom());
            }
        }
        return lNodes;
    }

    /**
     * Depth-first search. The first set holds the nodes on the current path and is copied for each
     * branch, so sibling branches never see each other's paths. The closed set is shared by the
     * whole search and collects every node already entered. For A→B, B→A: from A, B is entered
     * with path {A}. From B, A is not closed, it is on the path {A,B}, so the result is true. In a
     * diamond A→B, A→C, B→D, C→D, D is closed after the B branch and skipped from C, so there is
     * no loop.
     */
    private Boolean detectLoop(final Node nodeGot, final Set<Node> map, final Set<Node> mapCloseGot) {
        // Same instance as the parameter, so additions are seen by every caller up the recursion.
        Set<Node> mapClose = mapCloseGot;
        boolean isLoop = false;

        map.add(nodeGot);

        for (Node nodeNext : findLeavingNodes(nodeGot)) {
            // A node entered once is not re-entered unless it lies on the current path, which
            // keeps the search linear.
            if (mapClose.contains(nodeNext) && !map.contains(nodeNext)) {
                continue;
            }
            logger.warn(nodeNext);
            mapClose.add(nodeNext);
            if (map.contains(nodeNext)) {
                // loop found!
                logger.warn("loop nodes hashCode: " + nodeGot.hashCode() + " ( " + nodeNext.getName() + " ) ");

                // Reaching a node already on the current path means a back edge, so the search
                // stops at the first cycle found.
                isLoop = true;
                break;
            } else {
                // clone old Set
                Set<Node> clonedMap = new HashSet<Node>();
                clonedMap.addAll(map);

                isLoop = detectLoop(nodeNext, clonedMap, mapClose);

                if (isLoop) {
                    break;
                }
            }
        }

        return isLoop;
    }


}
