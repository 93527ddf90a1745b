/*
 * Computes critical-path numbers and calendar dates for the nodes of a jBPM process instance, and
 * adjusts downstream puffers when a task finishes. calculate runs three steps that must stay in
 * order: a breadth-first forward pass over a DijkstraNet copy that sets FAZ and FEZ numbers, a
 * stack-driven backward pass from the end nodes that sets SEZ and SAZ, and a conversion of all
 * four numbers into Calendars from one chosen start time. markCriticalPath works separately from
 * Dijkstra marks. Completed nodes keep their stored values in every step, and all time arithmetic
 * goes through BusinessCalendar.
 */
package com.solsarel.bpm.cpm;

import com.solsarel.base.LoomException;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.calendar.BusinessCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * 进行网络时间参数计算的前向、后向算法。
 */
public class CPMPIHelper {

    private static final Log logger = LogFactory.getLog(CPMPIHelper.class);

    /**
     * Clears every node's critical flag, runs Dijkstra over a fresh net, takes the end node with
     * the largest mark and stores that mark as the instance duration. It then follows
     * getPreviousInCP back to the net's start and flags each node passed; the start itself is not
     * flagged because the loop stops on reaching it. At least one end node must have a Dijkstra
     * counterpart, or get(0) fails on the empty list.
     */
    public static void markCriticalPath(ProcessInstance processInstance) {
        logger.debug("Calculating CP for PI...");
        List<CPMNode> allNodes = processInstance.getAllNodes();
        Map<Long, CPMNode> map = new HashMap<Long, CPMNode>();
        for (CPMNode one : allNodes) {
            one.setCritical(false);
            NodeInstance nodeInstance = (NodeInstance) one;
            // Keyed by NodeInstance id because Dijkstra nodes carry only the real id; the backward
            // walk resolves them through this map, so every node on the predecessor chain must be
            // in allNodes.
            map.put(nodeInstance.getId(), one);
        }
        DijkstraNet dijkstraNet = DijkstraHelper.convertToDijkstraNet(processInstance, allNodes);
        // do Dijkstra
        DijkstraHelper.doDijkstra(dijkstraNet);
        // get all end nodes from the PI, map it to the dijkstra nodes
        List<CPMNode> endNodes = processInstance.getEndNodes();
        List<DijkstraNode> dijkstraNodes = new ArrayList<DijkstraNode>();
        for (CPMNode one : endNodes) {
            NodeInstance nodeInstance = (NodeInstance) one;
            DijkstraNode dn = DijkstraHelper.getByRealNodeId(dijkstraNet, nodeInstance.getId());
            if (dn != null) {
                dijkstraNodes.add(dn);
            }
        }
        // get the longest one from these end nodes
        DijkstraNode end = dijkstraNodes.get(0);
        // Strict comparison keeps the earliest listed end node when marks tie: for marks 4, 9, 9
        // the first 9 wins.
        for (DijkstraNode one : dijkstraNodes) {
            if (one.getMark() > end.getMark()) {
                end = one;
            }
        }
        // put this mark in Duration for the LPD
        processInstance.setDuration(end.getMark());
        // go back to start node and mark the critical path nodes
        while (end != dijkstraNet.getStart()) {
            CPMNode cpmNode = map.get(end.getRealNodeId());
            cpmNode.setCritical(true);
            end = end.getPreviousInCP();
        }
        logger.debug("Calculating CP for PI finished");
    }

    /**
     * Iterative depth-first search along leaving nodes from the start node, returning every node
     * it reaches, the start included. A node is pushed only if it is neither on the stack nor
     * already collected, so each node is added once and cycles cannot make the search endless.
     * Nodes with no path from the start are absent, which lets the backward pass skip them.
     */
    private static Set<CPMNode> getReachableNodes(ProcessInstance processInstance) {
        logger.debug("Fetching all reachable nodes...");
        Set<CPMNode> result = new HashSet<CPMNode>();
        Stack<CPMNode> stack = new Stack<CPMNode>();
        stack.push(processInstance.getStartNode());
        while (!stack.isEmpty()) {
            CPMNode current = stack.pop();
            result.add(current);
            for (CPMNode one : current.getLeavingNodes()) {
                if (!stack.contains(one) && !result.contains(one)) {
                    stack.push(one);
                }
            }
        }
        logger.debug("Got " + result.size() + " nodes.");
        return result;
    }

    /**
     * Every node loses its critical flag, but only incomplete nodes have their four calendar and
     * four number values cleared, so completed nodes keep what they recorded. Puffer values and
     * their timestamps are left untouched.
     */
    public static void resetTimeData(ProcessInstance processInstance) {
        List<CPMNode> allNodes = processInstance.getAllNodes();
        for (CPMNode one : allNodes) {
            one.setCritical(false);

            if (!one.isCompleted()) {
                // reset all calculation results
                one.setCalSEZ(null);
                one.setCalFAZ(null);
                one.setCalFEZ(null);
                one.setCalSAZ(null);
                one.setNumFAZ(0);
                one.setNumFEZ(0);
                one.setNumSAZ(0);
                one.setNumSEZ(0);
            }
        }
    }

    /**
     * The backward pass needs FEZ from the forward pass, since end nodes copy it into SEZ, and the
     * calendar step needs all four numbers. When the forward pass reports a loop, neither later
     * step runs and the forward numbers are not written back to the nodes.
     */
    public static void calculate(ProcessInstance processInstance) {
        logger.debug("Fetching all nodes.");
        List<CPMNode> allNodes = processInstance.getAllNodes();
        logger.debug("Got " + allNodes.size() + " nodes.");
        // calculate the numbers
        boolean loopDetected = calculateForwardChain(processInstance, allNodes);
        if (!loopDetected) {
            calculateBackwardChain(processInstance);
            // dates calculation: 根据上面的计算结果计算开始时间、最晚开始时间、完成时间和最晚完成时间。
            calculateCalendarValues(processInstance, allNodes);
        }
    }

    /**
     * The start is the creation timestamp, replaced by the scheduled start when there is one, or
     * else by the scheduled end minus the instance duration when only an end is scheduled; a later
     * real start of an incomplete node can then push it forward. Each incomplete node's four
     * numbers are added to that start and normalized, and finally nodes with a puffer timestamp
     * have their FAZ shifted by the puffer.
     */
    private static void calculateCalendarValues(ProcessInstance processInstance,
                                                List<CPMNode> allNodes) {
        logger.debug("Call calculateCalendarValues()");
        // dates calculation
        CalendarProfil calendarProfil = processInstance.getCalendarProfil();
        int duration = processInstance.getDuration();
        Calendar startTime = processInstance.getCreationTimeStamp();
        if (processInstance.getScheduledStart() != null) {
            startTime = processInstance.getScheduledStart();

            // check if the gap between scheduledend and scheduledstart is enough
            if (processInstance.getScheduledEnd() != null) {
                Calendar calculatedEnd = BusinessCalendar.addDuration(
                        processInstance.getScheduledStart(),
                        processInstance.getDuration(), calendarProfil);
                // Start plus duration landing later than the scheduled end means the plan cannot
                // fit, so a LoomException aborts the calculation; landing exactly on the scheduled
                // end passes because after is strict.
                if (calculatedEnd.after(processInstance.getScheduledEnd())) {
                    throw new LoomException("Scheduled time incorrect");
                }
            }
        } else if (processInstance.getScheduledEnd() != null) {
            // if there is no scheduled start, then calucate backwards according to
            // the scheduled end time
            Calendar calculatedStart = BusinessCalendar.subtractDuration(
                    processInstance.getScheduledEnd(), duration, calendarProfil);

            startTime = calculatedStart;
        }
        // 可能开始时间由于逻辑的原因没有被拖延，只是由于实际执行的原因被拖延了。
        // 已经完成的任务的真实开始时间也会被拖延到流程实例的开始时间后面去。则此处修正为真实开始时间。
        boolean startedNodeFould = false;
        // The flag lets only the first incomplete node in list order whose real start is after the
        // current start time move it; later nodes are not compared, even if they started later
        // still.
        for (CPMNode node : allNodes) {
            if (!node.isCompleted()) {
                NodeInstance ni = (NodeInstance) node;
                if (ni.getRealStart() != null) {
                    if (!startedNodeFould && startTime.before(ni.getRealStart())) {
                        startTime = ni.getRealStart();
                        startedNodeFould = true;
                    }
                }
            }
        }

        // Without a start time no dates are computed, and incomplete nodes keep the calendar
        // values they held, which are null after resetTimeData.
        if (startTime == null) {
            logger.info("Can't define the start time for the process");
        } else {
            logger.debug("Calculating Calendar values...");
            for (CPMNode node : allNodes) {
                if (!node.isCompleted()) {
                    logger.debug("Marking node '" + node.getName() + "'");
                    // Each number is an offset from the same start, so all four dates are measured
                    // against one instant rather than chained from node to node.
                    Calendar faz = BusinessCalendar.addDuration(startTime,
                            node.getNumFAZ(), calendarProfil);
                    Calendar fez = BusinessCalendar.addDuration(startTime,
                            node.getNumFEZ(), calendarProfil);
                    // normalize
                    faz = normalize(faz, calendarProfil);
                    node.setCalFAZ(faz);
                    fez = normalize(fez, calendarProfil);
                    node.setCalFEZ(fez);
                    Calendar saz = BusinessCalendar.addDuration(startTime,
                            node.getNumSAZ(), calendarProfil);
                    saz = normalize(saz, calendarProfil);
                    node.setCalSAZ(saz);
                    Calendar sez = BusinessCalendar.addDuration(startTime,
                            node.getNumSEZ(), calendarProfil);
                    sez = normalize(sez, calendarProfil);
                    node.setCalSEZ(sez);
                    logger.debug("Node '" + node.getName() + "' marked");
                }
            }

            // deduct the puffer from FAZ
            for (CPMNode one : allNodes) {
                // find the node has got the puffer
                if (!one.isCompleted() && one.getPufferChangeTimeStamp() != null) {
                    // get the new FAZ
                    Calendar newFAZ = null;
                    // Applied right after FAZ was rebuilt from its number, so the puffer shifts it
                    // once per calculation and does not accumulate. A positive puffer moves FAZ
                    // earlier; zero or negative moves it later by the magnitude, so puffer -30
                    // gives addDuration(FAZ, 30).
                    if (one.getPuffer() > 0) {
                        newFAZ = BusinessCalendar.subtractDuration(one.getCalFAZ(),
                                one.getPuffer(), processInstance.getCalendarProfil());
                    } else {
                        newFAZ = BusinessCalendar.addDuration(one.getCalFAZ(),
                                -1 * one.getPuffer(), processInstance.getCalendarProfil());
                    }
                    one.setCalFAZ(newFAZ);
                }
            }
            logger.debug("Done.");
        }
        logger.debug("Return from calculateCalendarValues()");
    }

    /**
     * All four Calendars must be set because getTime is called on each; after resetTimeData an
     * incomplete node has them null.
     */
    public static void printNode(CPMNode one) {
        StringBuilder sb = new StringBuilder();
        sb.append("Node ").append(one.getName()).append(", duration ")
                .append(one.getDuration()).append(", numFAZ ")
                .append(one.getNumFAZ()).append(", numFEZ ").append(one.getNumFEZ())
                .append(", numSAZ ").append(one.getNumSAZ()).append(", numSEZ ")
                .append(one.getNumSEZ()).append(", calFAZ ")
                .append(one.getCalFAZ().getTime()).append(", calFEZ ")
                .append(one.getCalFEZ().getTime()).append(", calSAZ ")
                .append(one.getCalSAZ().getTime()).append(", calSEZ ")
                .append(one.getCalSEZ().getTime());
        logger.info(sb.toString());
    }

    /**
     * Searches from the leaving nodes of one for the nearest task nodes: a node whose jBPM node
     * class name is TaskNode is collected but not expanded, so each path stops at its first task
     * node, while every other node is marked visited and expanded. Task nodes never enter visited,
     * so the contains check on the result list is what prevents duplicates when several paths
     * reach the same task. Every node reached must be a NodeInstance because of the cast.
     */
    private static List<CPMNode> getReachableTaskNodes(CPMNode one) {
        Stack<CPMNode> stack = new Stack<CPMNode>();
        for (CPMNode leaving : one.getLeavingNodes()) {
            stack.push(leaving);
        }
        List<CPMNode> reachableTaskNodes = new ArrayList<CPMNode>();
        Set<CPMNode> visited = new HashSet<CPMNode>();
        while (!stack.isEmpty()) {
            NodeInstance top = (NodeInstance) stack.pop();
            if (top.getNode().getClassName()
                    .equals(TaskNode.class.getSimpleName())) {
                if (!reachableTaskNodes.contains(top)) {
                    reachableTaskNodes.add(top);
                }
            } else {
                visited.add(top);
                for (CPMNode leaving : top.getLeavingNodes()) {
                    // Nodes now on the stack or already passed through are skipped.
                    if (!stack.contains(leaving) && !visited.contains(leaving)) {
                        stack.push(leaving);
                    }
                }
            }
        }
        return reachableTaskNodes;
    }

    /**
     * Adds one unit and subtracts it again under the same profile, so the result is the time
     * subtractDuration produces rather than the raw sum passed in.
     */
    private static Calendar normalize(Calendar val, CalendarProfil calendarProfil) {
        Calendar cal = BusinessCalendar.addDuration(val, 1, calendarProfil);
        return BusinessCalendar.subtractDuration(cal, 1, calendarProfil);
    }

    /**
     * The start node, if incomplete, gets FAZ 0 and FEZ equal to its duration; each polled node
     * then gives every successor a tentative FAZ, the largest FEZ among its arriving nodes. A
     * successor whose value rises is updated and queued again, so a later, longer path still
     * reaches everything behind it. The loop ends when the queue empties or holds as many entries
     * as there are nodes; the second case is reported as a loop and nothing is copied back.
     */
    private static boolean calculateForwardChain(ProcessInstance processInstance,
                                                 List<CPMNode> allNodes) {
        // build a map contains all real basic nodes
        Map<Long, CPMNode> map = new HashMap<Long, CPMNode>();
        for (CPMNode one : allNodes) {
            NodeInstance nodeInstance = (NodeInstance) one;
            map.put(nodeInstance.getId(), one);
        }
        // convert the pi to dijkstra net
        DijkstraNet dijkstraNet = DijkstraHelper.convertToDijkstraNet(processInstance, allNodes);
        // a breath first queue (a little bit twisted)
        Queue<DijkstraNode> queue = new ConcurrentLinkedQueue<DijkstraNode>();
        logger.debug("Calculating FAZ & FEZ");
        // start from the start node, 从流程的起点开始进行拓扑排序和数值计算，广度优先遍历。
        DijkstraNode start = dijkstraNet.getStart();
        // A completed start node keeps whatever numbers it carries in the net.
        if (!start.isCompleted()) {
            start.setNumFAZ(0);
            start.setNumFEZ(start.getDuration());
        }
        // put the start node in the queue
        queue.add(start);
        while (!queue.isEmpty() && queue.size() < allNodes.size()) {
            logger.debug("Queue size: " + queue.size());
            DijkstraNode current = queue.poll();
            if (current.getLeavingNodes().size() > 0) {
                for (DijkstraNode one : current.getLeavingNodes()) {
                    int tempFAZ = calculateFAZ(one);
                    // 如果该节点还未被标记，或者 已经拥有的前向应开始时间小于临时的前向应开始时间则继续。
                    if (one.getNumFAZ() < tempFAZ || tempFAZ == 0) {
                        if (!one.isCompleted()) {
                            one.setNumFAZ(tempFAZ);
                            one.setNumFEZ(BusinessCalendar.accumulateTimeNumbers(tempFAZ, one.getDuration()));
                        } else {
                            // A completed node copies the numbers held by its real node, so
                            // finished work keeps its recorded values and its successors build on
                            // them.
                            CPMNode real = map.get(one.getRealNodeId());
                            one.setNumFAZ(real.getNumFAZ());
                            one.setNumFEZ(real.getNumFEZ());
                        }
                        queue.add(one);
                    }
                }
            }
        }
        // Only incomplete nodes get results back, and each must be found in the map by its real
        // id.
        if (queue.size() < allNodes.size()) {
            // finished, put the result back
            logger.debug("Finished calculating FAZ & FEZ");
            Iterator<DijkstraNode> iter = dijkstraNet.getDijkstraNodes().iterator();
            while (iter.hasNext()) {
                DijkstraNode one = iter.next();
                if (!one.isCompleted()) {
                    CPMNode real = map.get(one.getRealNodeId());
                    real.setNumFAZ(one.getNumFAZ());
                    real.setNumFEZ(one.getNumFEZ());
                }
            }
            return false;
        } else {
            logger.info("Loop detected. CPM aborted.");
            return true;
        }
    }

    /**
     * 对于网络中的任一个节点，选择所有前导节点中最大的 FEZ 作为它本身的FAZij。
     */
    private static int calculateFAZ(DijkstraNode node) {
        // Starting at 0 means a node with no arriving nodes, or whose arriving FEZ values are all
        // 0 or less, gets FAZ 0; arriving FEZ 2, 7 and 4 give 7.
        int faz = 0;
        // check every arrivingnode `s fez, set the biggest one
        for (DijkstraNode one : node.getArrivingNodes()) {
            faz = Math.max(faz, one.getNumFEZ());
        }
        return faz;
    }

    // 入口逻辑，计算SAZij和SEZij。从结束节点开始反向遍历所有可达节点。
    private static void calculateBackwardChain(ProcessInstance processInstance) {
        // Each popped node is processed only if reachable from the start, not the start itself and
        // not completed; a skipped node does not push its predecessors, so propagation stops at
        // completed nodes. A processed node sets SEZ, derives SAZ from it and pushes all arriving
        // nodes, so a node can be revisited once per successor that reaches it, and the last visit
        // decides its values.
        Set<CPMNode> allReachable = getReachableNodes(processInstance);
        CPMNode start = processInstance.getStartNode();
        List<CPMNode> endNodes = processInstance.getEndNodes();
        // use a stack, date calculation has different logic
        Stack<CPMNode> stack = new Stack<CPMNode>();
        logger.debug("Calculating SAZ & SEZ");
        // start with end nodes
        for (CPMNode one : endNodes) {
            stack.push(one);
        }
        while (!stack.isEmpty()) {
            logger.debug("Stack size: " + stack.size());
            CPMNode current = stack.pop();
            boolean reachable = allReachable.contains(current);
            // 如果当前节点可达，不为第一个节点，且尚未完成。
            if (reachable && current != start && !current.isCompleted()) {
                // go on calculation
                boolean enqueue = false;
                if (endNodes.contains(current)) {// 若当前节点为结束节点，则SEZk = FEZk。
                    current.setNumSEZ(current.getNumFEZ());
                    enqueue = true;
                } else {// SEZij = Min(SAZjk)。jk是i的下面一个节点。
                    int sez = calculateSEZ(current);
                    // A result of 0 or less, as when a successor's SAZ is still 0 from a reset,
                    // leaves the node unset and pushes no predecessors; it is handled only if
                    // pushed again. Successors with SAZ 8 and 6 give SEZ 6.
                    if (sez <= 0) {
                        enqueue = false;
                    } else {
                        current.setNumSEZ(sez);
                        enqueue = true;
                    }
                }
                if (enqueue) {
                    // SAZ is SEZ combined with the negated duration: SEZ 6 and duration 2 go in as
                    // accumulateTimeNumbers(6, -2).
                    current.setNumSAZ(BusinessCalendar.accumulateTimeNumbers(
                            current.getNumSEZ(), -1 * current.getDuration()));
                    // add all prev-node to the stack
                    for (CPMNode one : current.getArrivingNodes()) {
                        stack.push(one);
                    }
                }
            }
        }
        logger.debug("Finished calculating SAZ & SEZ");
    }

    /**
     * Calculate: SEZij = Min(SAZjk), jk is the next node after i
     */
    private static int calculateSEZ(CPMNode node) {
        // A node with no leaving nodes gets Integer.MAX_VALUE back, which is positive and so is
        // accepted as its SEZ.
        int sez = Integer.MAX_VALUE;
        for (CPMNode one : node.getLeavingNodes()) {
            sez = Math.min(sez, one.getNumSAZ());
        }
        return sez;
    }

    /**
     * Compares the task's end with a planned end: the node instance's real start plus its
     * duration, shifted later by a non-negative puffer or earlier by a negative one. diff is the
     * business-calendar duration between the two, and bPositive holds only for an end strictly
     * before the planned end. The nearest downstream task nodes then get puffer, timestamp and,
     * where FEZ is set, FAZ adjusted; the timestamp makes calculateCalendarValues apply the puffer
     * later. Task end and real start must be set.
     */
    public static void calculateBuffer(TaskInstance taskInstance) {
        NodeInstance ni = taskInstance.getNodeInstance();
        CalendarProfil cp = taskInstance.getProcessInstance()
                .getCalendarProfil();
        // calculate the puffer
        // first acquire the finish time
        Calendar tiEnd = Calendar.getInstance();
        tiEnd.setTime(taskInstance.getEnd());
        // calculat the planned end
        int activityDuration = ni.getDuration();
        Calendar activityStart = ni.getRealStart();
        Calendar plannedEnd = BusinessCalendar.addDuration(activityStart,
                activityDuration, cp);
        if (ni.getPuffer() >= 0) {
            plannedEnd = BusinessCalendar.addDuration(plannedEnd,
                    ni.getPuffer(), cp);
        } else {
            plannedEnd = BusinessCalendar.subtractDuration(plannedEnd,
                    -1 * ni.getPuffer(), cp);
        }
        int diff = 0;
        boolean bPositive = true;
        List<CPMNode> reachableTaskNodes = getReachableTaskNodes(ni);
        // get the difference between planned end and the real end, and the
        // positive or negative of it
        if (tiEnd.before(plannedEnd)) {
            diff = BusinessCalendar.calculateDuration(tiEnd, plannedEnd, cp);
        } else {
            diff = BusinessCalendar.calculateDuration(plannedEnd, tiEnd, cp);
            bPositive = false;
        }
        // decide the further steps
        for (CPMNode one : reachableTaskNodes) {
            // if the puffer of child node is + (upper theshold)
            if (one.getPuffer() > 0) {
                // Positive puffer, early finish: the puffer is only lowered, to diff, when diff is
                // smaller in minutes, and FAZ becomes FEZ minus diff plus duration. Comparisons
                // use convertDateNumberToMinutes rather than the raw numbers.
                if (bPositive) {
                    // check if the current diff is smaller
                    int diffMinutes = BusinessCalendar
                            .convertDateNumberToMinutes(diff);
                    int buffMinutes = BusinessCalendar
                            .convertDateNumberToMinutes(one.getPuffer());
                    if (diffMinutes < buffMinutes) {
                        one.setPuffer(diff);
                        // set the timestamp
                        one.setPufferChangeTimeStamp(tiEnd);
                        if (one.getCalFEZ() != null) {
                            int buffAndDuration = BusinessCalendar
                                    .accumulateTimeNumbers(diff,
                                            one.getDuration());
                            Calendar newFAZ = BusinessCalendar
                                    .subtractDuration(one.getCalFEZ(),
                                            buffAndDuration, cp);
                            one.setCalFAZ(newFAZ);
                        }
                    }
                } else {
                    // check if L side >= R side
                    int lSide = BusinessCalendar.accumulateTimeNumbers(
                            one.getDuration(), one.getPuffer());
                    // Late finish with positive puffer applies only when duration plus puffer is
                    // at least the constant 100 plus diff, in minutes. If diff is under the
                    // puffer, the puffer keeps the remainder; otherwise it turns negative by the
                    // overrun, diff minus puffer, and FAZ is FEZ minus duration plus that overrun.
                    int rSide = BusinessCalendar.accumulateTimeNumbers(100, diff);
                    // convert to minutes and compare
                    int lSideMinutes = BusinessCalendar
                            .convertDateNumberToMinutes(lSide);
                    int rSideMinutes = BusinessCalendar
                            .convertDateNumberToMinutes(rSide);
                    if (lSideMinutes >= rSideMinutes) {
                        // check if the current diff is smaller
                        int diffMinutes = BusinessCalendar
                                .convertDateNumberToMinutes(diff);
                        int buffMinutes = BusinessCalendar
                                .convertDateNumberToMinutes(one.getPuffer());
                        if (diffMinutes < buffMinutes) {
                            int sub = BusinessCalendar.accumulateTimeNumbers(
                                    one.getPuffer(), -1 * diff);
                            one.setPuffer(sub);
                            // set the timestamp
                            one.setPufferChangeTimeStamp(tiEnd);
                            if (one.getCalFEZ() != null) {
                                int buffAndDuration = BusinessCalendar
                                        .accumulateTimeNumbers(sub,
                                                one.getDuration());
                                Calendar newFAZ = BusinessCalendar
                                        .subtractDuration(one.getCalFEZ(),
                                                buffAndDuration, cp);
                                one.setCalFAZ(newFAZ);
                            }
                        } else {
                            int sub = BusinessCalendar.accumulateTimeNumbers(diff,
                                    -1 * one.getPuffer());
                            one.setPuffer(-1 * sub);
                            // set the timestamp
                            one.setPufferChangeTimeStamp(tiEnd);
                            if (one.getCalFEZ() != null) {
                                int buffAndDuration = BusinessCalendar
                                        .accumulateTimeNumbers(
                                                one.getDuration(), -1 * sub);
                                Calendar newFAZ = BusinessCalendar
                                        .subtractDuration(one.getCalFEZ(),
                                                buffAndDuration, cp);
                                one.setCalFAZ(newFAZ);
                            }
                        }
                    }
                }
            } else if (one.getPuffer() == 0) {
                // Zero puffer, early finish: set only while no timestamp exists, so a later early
                // finish upstream does not overwrite it; FAZ moves earlier by diff.
                if (bPositive) {
                    // set the puffer,and the timestamp, only when the timestamp
                    // is empty
                    if (one.getPufferChangeTimeStamp() == null) {
                        one.setPuffer(diff);
                        one.setPufferChangeTimeStamp(tiEnd);
                        if (one.getCalFEZ() != null) {
                            Calendar newFAZ = BusinessCalendar.subtractDuration(
                                    one.getCalFAZ(), diff, cp);
                            one.setCalFAZ(newFAZ);
                        }
                    }
                } else {
                    // check if L side >= R side
                    int rSide = BusinessCalendar.accumulateTimeNumbers(100, diff);
                    // convert to minutes and compare
                    int lSideMinutes = BusinessCalendar
                            .convertDateNumberToMinutes(one.getDuration());
                    int rSideMinutes = BusinessCalendar
                            .convertDateNumberToMinutes(rSide);
                    // Zero puffer, late finish: applied when the duration is at least 100 plus
                    // diff in minutes; the puffer becomes minus diff and FAZ moves later by diff.
                    if (lSideMinutes >= rSideMinutes) {
                        one.setPuffer(-1 * diff);
                        // set the timestamp
                        one.setPufferChangeTimeStamp(tiEnd);
                        if (one.getCalFEZ() != null) {
                            Calendar newFAZ = BusinessCalendar.addDuration(one
                                    .getCalFAZ(), diff, cp);
                            one.setCalFAZ(newFAZ);
                        }
                    }
                }
            } else if (one.getPuffer() < 0) {
                // Only a late finish changes a negative puffer, and only when the duration covers
                // 100 plus diff plus the current overrun and diff exceeds that overrun; the puffer
                // then becomes minus diff and FAZ is rebuilt from FEZ.
                if (!bPositive) {
                    // check if L side >= R side
                    int rSide = BusinessCalendar.accumulateTimeNumbers(100, diff);
                    rSide = BusinessCalendar.accumulateTimeNumbers(rSide, -1
                            * one.getPuffer());
                    // convert to minutes and compare
                    int lSideMinutes = BusinessCalendar
                            .convertDateNumberToMinutes(one.getDuration());
                    int rSideMinutes = BusinessCalendar
                            .convertDateNumberToMinutes(rSide);
                    if (lSideMinutes >= rSideMinutes) {
                        // check if the current diff is bigger
                        int diffMinutes = BusinessCalendar
                                .convertDateNumberToMinutes(diff);
                        int buffMinutes = BusinessCalendar
                                .convertDateNumberToMinutes(-1
                                        * one.getPuffer());
                        if (diffMinutes > buffMinutes) {
                            one.setPuffer(-1 * diff);
                            // set the timestamp
                            one.setPufferChangeTimeStamp(tiEnd);
                            if (one.getCalFEZ() != null) {
                                int buffAndDuration = BusinessCalendar
                                        .accumulateTimeNumbers(
                                                one.getDuration(), -1 * diff);
                                Calendar newFAZ = BusinessCalendar
                                        .subtractDuration(one.getCalFEZ(),
                                                buffAndDuration, cp);
                                one.setCalFAZ(newFAZ);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True when every task instance of the node instance has an end; an empty set also yields
     * true, since 0 finished equals 0 tasks.
     */
    public static boolean isLastTaskInActivity(TaskInstance taskInstance) {
        boolean res = false;
        Set<TaskInstance> allTasks = taskInstance.getNodeInstance()
                .getTaskInstances();
        int countFinish = 0;
        for (TaskInstance one : allTasks) {
            if (one.getEnd() != null)
                countFinish++;
        }
        if (countFinish == allTasks.size())
            res = true;
        return res;
    }

}
