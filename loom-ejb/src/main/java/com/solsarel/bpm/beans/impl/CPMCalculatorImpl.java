/*
 * Computes critical-path and CPM scheduling data for jBPM process definitions and instances loaded
 * through the injected entity manager. calculateCriticalPath marks the path only for a definition
 * without loops and with exactly one end node, and records the loop result on the definition.
 * calculateCPM reads that flag and the countCritical setting, re-detects loops, resets instance
 * time data, and then computes either on the instance itself or, when boundary events exist, on a
 * clone of the nodes reachable from the start node. Results from the clone are copied back onto
 * the original nodes by matching ids.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.bpm.beans.CPMCalculator;
import com.solsarel.bpm.cpm.CPMNode;
import com.solsarel.bpm.cpm.CPMPDHelper;
import com.solsarel.bpm.cpm.CPMPIHelper;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.beans.IdentityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Implementation of the CPM methods such as calculating the critical path.
 *
 *
 */
@Local
@Stateless
public class CPMCalculatorImpl implements CPMCalculator {

    private Log logger = LogFactory.getLog(getClass());
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    @EJB
    private IdentityManager identityManager;

    /**
     * Calculates the critical path for the process definition retrieved by the
     * given primary key. If the process definition is not found, only a warning
     * is logged.
     *
     * @param pdId Primary key of the process definition
     */
    @Override
    public void calculateCriticalPath(Long pdId) {
        ProcessDefinition processDefinition;

        // find returns null when no definition has this key; that case only logs a warning and
        // changes nothing.
        processDefinition = entityManager.find(ProcessDefinition.class, pdId);
        if (processDefinition != null) {
            calculateCriticalPath(processDefinition);
        } else {
            logger.warn("ProcessDefinition not found");
        }
    }

    @Override
    public void calculateCriticalPath(ProcessDefinition processDefinition) {
        boolean loopDetected;

        loopDetected = CPMPDHelper.detectLoop(processDefinition);
        // A loop takes precedence in the log message, so a definition with both a loop and several
        // end nodes reports only the loop.
        if (!loopDetected && processDefinition.getEndNodes().size() == 1) {
            CPMPDHelper.markCriticalPath(processDefinition);
            logger.info("CP duration: " + processDefinition.getDuration());
        } else if (loopDetected) {
            logger.info("Loop detected. Critical path for PD aborted");
        } else {
            logger.info("Multiple end states detected. Critical path for PD aborted");
        }
        // This runs in every branch, so the definition always stores the detection result;
        // calculateCPM later skips any definition whose isLoop is true without detecting again.
        processDefinition.setLoop(loopDetected);
    }

    /**
     * Calculates the CPM for the process instance retrieved by the
     * given primary key.
     *
     * @param piId Primary key of the process instance
     */
    @Override
    public void calculateCPM(Long piId) {
        ProcessInstance processInstance;
        ProcessInstance clonedPositive;
        ProcessDefinition processDefinition;
        boolean hasBoundaryEvents;
        boolean loopDetected;

        processInstance = entityManager.find(ProcessInstance.class, piId);
        if (processInstance != null) {
            processDefinition = processInstance.getProcessDefinition();
            // For example, a definition with countCritical false, or one flagged as looping by an
            // earlier calculateCriticalPath call, returns here without touching the instance.
            if (!processDefinition.getCountCritical() || processDefinition.isLoop()) {
                logger.info("Process countcritical attribute is false or loop was detected. CPM cancelled");
            } else {
                // does a loop exists
                loopDetected = CPMPDHelper.detectLoop(processDefinition);
                if (!loopDetected) {
                    // The reset happens before the branch, so the original instance is reset even
                    // when the calculation itself runs on a clone.
                    CPMPIHelper.resetTimeData(processInstance);
                    hasBoundaryEvents = checkForBoundaryEvents(processInstance);
                    if (!hasBoundaryEvents) {
                        CPMPIHelper.markCriticalPath(processInstance);
                        logger.debug("Critical Path marked");
                        // calculate is skipped when the marked duration is zero or negative,
                        // leaving only the marked path and the reset data.
                        if (processInstance.getDuration() > 0) {
                            CPMPIHelper.calculate(processInstance);
                            logger.info("CPM calculated");
                        } else {
                            logger.info("No duration set");
                        }
                    } else {
                        clonedPositive = clonePositiveNetwork(processInstance);
                        CPMPIHelper.markCriticalPath(clonedPositive);
                        logger.debug("Critical Path marked");
                        if (clonedPositive.getDuration() > 0) {
                            CPMPIHelper.calculate(clonedPositive);
                            logger.info("CPM calculated");
                        } else {
                            logger.info("No duration set");
                        }
                        // The copy runs even when calculate was skipped, so the original then
                        // takes the clone's duration as well.
                        moveCPMFromCloneToOriginal(clonedPositive, processInstance);
                    }
                } else {
                    logger.info("Loop detected. CPM cancelled");
                }
                // Both entities get the fresh detection result, so a loop found here also makes
                // later runs stop early at the isLoop check.
                processDefinition.setLoop(loopDetected); // do we need to do this?
                processInstance.setLoop(loopDetected);
            }
        } else {
            logger.warn("ProcessInstance not found");
        }
    }

    /**
     * Copies the four cal and four num values of each clone onto the original node instance with
     * the same id, then copies the total duration. Originals that are absent from the clone keep
     * their current values.
     */
    private void moveCPMFromCloneToOriginal(ProcessInstance clonedPositive,
            ProcessInstance processInstance) {
        Map<Long, NodeInstance> idToCloneMap = new HashMap<Long, NodeInstance>();
        Iterator<NodeInstance> cloneIter;
        Iterator<NodeInstance> originIter;
        NodeInstance clone;
        NodeInstance origin;

        cloneIter = clonedPositive.getNodeInstances().iterator();
        while (cloneIter.hasNext()) {
            clone = cloneIter.next();
            idToCloneMap.put(clone.getId(), clone);
        }
        originIter = processInstance.getNodeInstances().iterator();
        while (originIter.hasNext()) {
            origin = originIter.next();
            // A null result means this original was not reachable from the start node when the
            // clone was built.
            clone = idToCloneMap.get(origin.getId());
            if (clone != null) {
                origin.setCalFAZ(clone.getCalFAZ());
                origin.setCalFEZ(clone.getCalFEZ());
                origin.setCalSAZ(clone.getCalSAZ());
                origin.setCalSEZ(clone.getCalSEZ());
                origin.setNumFAZ(clone.getNumFAZ());
                origin.setNumFEZ(clone.getNumFEZ());
                origin.setNumSAZ(clone.getNumSAZ());
                origin.setNumSEZ(clone.getNumSEZ());
            }
        }
        processInstance.setDuration(clonedPositive.getDuration());
    }

    /**
     * Builds a new, unpersisted ProcessInstance by breadth-first traversal over leaving nodes from
     * the start node. Each reached node instance is copied field by field into a new NodeInstance
     * that keeps the original id and shares the original Node reference.
     */
    private ProcessInstance clonePositiveNetwork(ProcessInstance processInstance) {
        ProcessInstance clonePI;
        Set<NodeInstance> clonedNISet;
        Map<Long, NodeInstance> idToCloneMap;
        List<NodeInstance> originalNIQueue;
        List<Long> processedIdList;
        boolean stop;
        NodeInstance head;
        NodeInstance clone;
        NodeInstance cloneStart;

        // create pi clone and add data from original
        clonePI = new ProcessInstance();
        clonePI.setCreationTimeStamp(processInstance.getCreationTimeStamp());
        clonePI.setCalendarProfil(processInstance.getCalendarProfil());
        clonedNISet = new HashSet<NodeInstance>();
        clonePI.setNodeInstances(clonedNISet);

        idToCloneMap = new HashMap<Long, NodeInstance>();
        originalNIQueue = new ArrayList<NodeInstance>();
        processedIdList = new ArrayList<Long>();
        originalNIQueue.add(processInstance.getStartNode());
        stop = false;

        // create clone                
        while (!stop && !originalNIQueue.isEmpty()) {
            // Removing index 0 makes the list a FIFO queue, so nodes are visited level by level
            // from the start node.
            head = originalNIQueue.remove(0);
            // A join reachable over two branches is queued twice but cloned once; the second visit
            // is skipped here because its id is already recorded.
            if (!processedIdList.contains(head.getId())) {
                clone = new NodeInstance();
                // add data from original
                clone.setId(head.getId());
                clone.setProcessInstance(clonePI);
                clone.setName(head.getName());
                clone.setDuration(head.getDuration());
                clone.setEstimatedEnd(head.getEstimatedEnd());
                clone.setDesiredStart(head.isDesiredStart());
                clone.setDesiredStartTime(head.getDesiredStartTime());
                clone.setRealStart(head.getRealStart());
                clone.setRealEnd(head.getRealEnd());
                clone.setPuffer(head.getPuffer());
                clone.setPufferChangeTimeStamp(head.getPufferChangeTimeStamp());
                clone.setNode(head.getNode());
                // put all leaving Nodes to the queue
                for (CPMNode one : head.getLeavingNodes()) {
                    // The cast expects every leaving node of a node instance to be a NodeInstance;
                    // any other CPMNode type would throw ClassCastException.
                    originalNIQueue.add((NodeInstance) one);
                }
                // add to finished Ids
                processedIdList.add(head.getId());
                clonedNISet.add(clone);
                idToCloneMap.put(head.getId(), clone);
            }
        }

        // set start node
        cloneStart = idToCloneMap.get(processInstance.getStartNode().getId());
        clonePI.setStartNode(cloneStart);

        return clonePI;
    }

    /**
     * Returns true as soon as any node instance's Node defines one of the three boundary event
     * types; an instance with no node instances yields false.
     */
    private boolean checkForBoundaryEvents(ProcessInstance processInstance) {
        boolean found;
        NodeInstance ni;
        Iterator<NodeInstance> iter;

        found = false;

        iter = processInstance.getNodeInstances().iterator();
        while (!found && iter.hasNext()) {
            ni = iter.next();
            if (ni.getNode().getEvent("node-boundary-escalation-int") != null
                    || ni.getNode().getEvent("node-boundary-escalation-nint") != null
                    || ni.getNode().getEvent("node-boundary-exception") != null) {
                found = true;
            }
        }

        return found;
    }
}
