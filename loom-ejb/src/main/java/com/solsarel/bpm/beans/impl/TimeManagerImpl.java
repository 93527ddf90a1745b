/*
 * Computes schedule figures for workflow node instances (estimated end, remaining time, elapsed
 * time) against the client's business calendar, and fires boundary escalation events on running
 * node instances that are due. calculateTimesForNI(NodeInstance) does the per-node arithmetic and
 * writes the results with a plain JDBC UPDATE run through the Hibernate session.
 * calculateTimesForPI walks a process instance's node graph in breadth-first order from its start
 * node, deferring a node until its predecessors carry a timesUpdateTS. The batch entry points
 * doUpdateTimes and doLimitedEscalation first query candidate ids, then call back through the
 * injected self reference so that each item runs in its own REQUIRES_NEW transaction.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.bpm.beans.TimeManager;
import com.solsarel.bpm.cpm.CPMNode;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.event.BoundaryEventHandler;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.interception.LoomInjection;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.calendar.BusinessCalendar;
import com.solsarel.util.calendar.TimTimeHelper;
import com.solsarel.util.query.QueryHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.jms.ConnectionFactory;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.TextMessage;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.naming.InitialContext;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.exe.CurrentlyProcessedAction;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.ProcessState;

/**
 * 
 * TimeManager Implementation
 */
@Stateless
@Interceptors({ LoomInjection.class })
@WebService(name = "TimeManager", targetNamespace = "http://www.vendor.example/TimeManager", portName = "TimeManagerSOAP")
public class TimeManagerImpl implements TimeManager {

    private Log logger = LogFactory.getLog(this.getClass());

    // Passed into every ExecutionContext built by escalateSingleNodeInstance and
    // escalateSubProcess; its interrupting-event flag is switched off for non-interrupting
    // escalations.
    private JbpmContext jbpmContext;

    // Used for JPQL queries and also unwrapped to a Hibernate Session so that raw JDBC Work runs
    // on the same connection and transaction.
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    @EJB
    private IdentityManager identityManager;

    // Reference to this bean through the container, so calls to doSingleEscalation and
    // doUpdateTimesInChildTransaction get their REQUIRES_NEW transaction; a plain this call would
    // skip the container and its transaction attributes.
    @EJB
    private TimeManager self;

    /* 
     * Main logic is here
     */
    @Override
    @WebMethod(exclude = true)
    public void calculateTimesForNI(NodeInstance ni) {
        // The estimated end comes from the first case that applies: desired start, kept buffer,
        // the node's own duration, the predecessor updated last, or the real start. Remaining and
        // elapsed time are derived from that end and written in one UPDATE.
        logger.debug("calculateTimesForNI(" + ni.getId() + ") started");
        
        CalendarProfil cp = ni.getClient().getCalendarProfil();
        Calendar now = Calendar.getInstance();
        // Normalize now to the business calendar of the profile
        now = BusinessCalendar.addDuration(now, 1, cp);
        // The add/subtract round trip through the profile's calendar produces the now that every
        // comparison, duration and timesUpdateTS in this method uses.
        now = BusinessCalendar.subtractDuration(now, 1, cp);
        
        // The f-values hold what gets written; a null leaves its column out of the UPDATE.
        // fElapsedTime and fTimesUpdateTS always end up set, fRemainingTime only for started
        // nodes, and consideredOneHour only when it becomes true.
        boolean fConsideredOneHour = false;
        Calendar fEstimatedEnd = null;
        Integer fRemainingTime = null;
        Integer fElapsedTime = 0;
        Calendar fTimesUpdateTS = null;

        
        Calendar estimatedEnd = null;

        if (ni.isDesiredStart() && ni.getDesiredStartTime() != null) {
            // The planned end is the desired start plus the node's duration, counted in business
            // time.
            estimatedEnd = BusinessCalendar.addDuration(ni.getDesiredStartTime(), ni.getDuration(), cp);

            if ((ni.getRealStart() != null) && (ni.getRealStart().after(ni.getDesiredStartTime()))) {

                // When the node really started after its desired start, the end is pushed to
                // realStart plus 100 if that lies later. The consideredOneHour flag makes this
                // happen once: on later runs the stored estimatedEnd is reused instead of being
                // moved again.
                Calendar oneHourLater = BusinessCalendar.addDuration(ni.getRealStart(), 100, cp);

                if (oneHourLater.after(estimatedEnd)) {
                    if (ni.getConsideredOneHour() != null && ni.getConsideredOneHour()) {
                        // estimated end already updated
                        estimatedEnd = ni.getEstimatedEnd();
                    } else {
                        estimatedEnd = oneHourLater;
                        fConsideredOneHour = true;
                    }
                }
            }

            // The node has not started and its desired start is already past, so the end is lifted
            // to at least now plus 100 and keeps sliding forward on each run until the node
            // starts.
            if (ni.getRealStart() == null && ni.getDesiredStartTime().before(now)) {

                Calendar nowPlusOneHour = BusinessCalendar.addDuration(now, 100, cp);

                if (nowPlusOneHour.after(estimatedEnd)) {
                    estimatedEnd = nowPlusOneHour;
                }
            }
        } else if (ni.getProcessInstance().getKeepBuffer() && ni.getCalSEZ() != null) {
            // With the process keeping its buffer, calSEZ is taken as the end unchanged.
            estimatedEnd = ni.getCalSEZ();
        } else if (ni.getDuration() > 0) {

            // A started node counts its duration from realStart; an unstarted one counts from now,
            // so its estimate moves forward on each recalculation.
            if (ni.getRealStart() != null) {
                estimatedEnd = BusinessCalendar.addDuration(ni.getRealStart(), ni.getDuration(), cp);
            } else {
                estimatedEnd = BusinessCalendar.addDuration(now, ni.getDuration(), cp);
            }
        } else if (ni.getArrivingNodes().size() > 0) {
            // This now selects the arriving node that was updated last!
            NodeInstance prev = getPreviousNodeUpdatedLater(ni);
            // A node without duration inherits the end of its latest-updated predecessor; that end
            // may be null, which the fallback below catches.
            estimatedEnd = prev.getEstimatedEnd();
        } else {
            // No desired start, duration or predecessor: the end is the real start, possibly null.
            estimatedEnd = ni.getRealStart();
        }

        if (estimatedEnd == null) {
            // A null end becomes now, so remaining time below comes out as 0 for a started node.
            estimatedEnd = now;
            logger.debug("Could not calculate estimatedEnd, reset to now");
        }
        fEstimatedEnd = estimatedEnd;
        // Remaining time is only computed for started nodes and is never negative: an end equal to
        // or before now gives 0.
        if (ni.getRealStart() != null) {

            if (estimatedEnd.after(now)) {
                fRemainingTime = BusinessCalendar.calculateDuration(now, estimatedEnd, cp);
            } else {
                fRemainingTime = 0;
            }
        }

        // Elapsed time is 0 before start, realStart to now while running, and realStart to realEnd
        // once finished.
        int et = 0;
        if (ni.getRealStart() != null) {
            if (ni.getRealEnd() == null) {
                et = BusinessCalendar.calculateDuration(ni.getRealStart(), now, cp);
            } else {
                et = BusinessCalendar.calculateDuration(ni.getRealStart(), ni.getRealEnd(), cp);
            }
        }
        fElapsedTime = et;

        fTimesUpdateTS = now;

        // Persist data without updating lock version
        StringBuilder sb = new StringBuilder();
        // Because the SQL goes straight to the table, the loaded ni entity keeps its old field
        // values after this method.
        sb.append("UPDATE LOOM_NODEINSTANCE SET");

        // Columns are appended in the same order, and under the same conditions, as the parameters
        // are bound in the Work below. Every column ends in a comma except timesUpdateTS, which
        // ends in a space.
        if (fConsideredOneHour)
            sb.append(" consideredOneHour = ?,");

        if (fEstimatedEnd != null)
            sb.append(" estimatedEnd = ?,");

        if (fRemainingTime != null)
            sb.append(" remainingTime = ?,");

        if (fElapsedTime != null)
            sb.append(" elapsedTime = ?,");

        if (fTimesUpdateTS != null)
            sb.append(" timesUpdateTS = ? ");

        // Check if there are params to set
        if (sb.indexOf("?") > 0) {
            
            //Remove the trailing character
            sb = sb.delete(sb.length() - 1, sb.length());
            
            // Because fTimesUpdateTS is always set here, the character just deleted is the space
            // after its placeholder. A started node without the one-hour case gives: UPDATE
            // LOOM_NODEINSTANCE SET estimatedEnd = ?, remainingTime = ?, elapsedTime = ?,
            // timesUpdateTS = ? WHERE ID_ = ? with five parameters.
            sb.append(" WHERE ID_ = ?");

            final String query = sb.toString();
            logger.debug("Update query for NI " + ni.getId() + ": " + query);
            
            // The anonymous Work class can only capture effectively final locals, hence these
            // copies.
            final boolean finalConsideredOneHour = fConsideredOneHour;
            final Calendar finalEstimatedEnd = fEstimatedEnd;
            final Integer finalRemainingTime = fRemainingTime;
            final Integer finalElapsedTime = fElapsedTime;
            final Calendar finalTimesUpdateTS = fTimesUpdateTS;
            final long nodeInstanceId = ni.getId();
            
            Session session = null;
            // With Hibernate as the provider, getDelegate yields the Session whose doWork hands
            // over the transaction's own JDBC connection.
            session = (Session) entityManager.getDelegate();

            Work work = new Work() {
                public void execute(Connection connection) throws SQLException {
                    try (PreparedStatement pst = connection.prepareStatement(query)) {

                    // The parameter index starts at 1 and advances once per bound value, so the id
                    // always lands on the final WHERE placeholder.
                    int paramNum = 1;

                    if (finalConsideredOneHour) {
                        // The flag is bound only when true, so this method never resets
                        // consideredOneHour to false.
                        pst.setBoolean(paramNum, finalConsideredOneHour);
                        paramNum++;
                    }

                    if (finalEstimatedEnd != null) {
                        // The Calendar is converted through its epoch milliseconds into a JDBC
                        // Timestamp.
                        pst.setTimestamp(paramNum, new Timestamp(finalEstimatedEnd.getTimeInMillis()));
                        paramNum++;
                    }

                    if (finalRemainingTime != null) {
                        pst.setInt(paramNum, finalRemainingTime);
                        paramNum++;
                    }
                    
                    if (finalElapsedTime != null) {
                        pst.setInt(paramNum, finalElapsedTime);
                        paramNum++;
                    }
                    
                    if (finalTimesUpdateTS != null) {
                        pst.setTimestamp(paramNum, new Timestamp(finalTimesUpdateTS.getTimeInMillis()));
                        paramNum++;
                    }
                    
                    pst.setLong(paramNum, nodeInstanceId);

                    // The row count is ignored; an id with no row changes nothing and raises no
                    // error.
                    pst.executeUpdate();
                    }
                }
            };

            session.doWork(work);
        }
        logger.debug("NI " + ni.getId() + " processed");
    }

    @Override
    @WebMethod
    public void calculateTimesForNI(long id) {
        // An unknown id makes find return null, and the overload then fails with a
        // NullPointerException on ni.getId().
        NodeInstance ni = entityManager.find(NodeInstance.class, id);
        calculateTimesForNI(ni);
    }

    private NodeInstance getPreviousNodeUpdatedLater(NodeInstance ni) {
        List<CPMNode> arriving = ni.getArrivingNodes();
        // Precondition: at least one arriving node, which the caller checks, and every arriving
        // CPMNode is a NodeInstance, otherwise the cast fails. The first element is the starting
        // candidate; comparing it with itself never replaces it.
        NodeInstance res = (NodeInstance)arriving.get(0);
        try {
            for (CPMNode one : arriving) {
                NodeInstance oneNI = (NodeInstance)one;
                // A null timesUpdateTS on either side throws a NullPointerException, which stops
                // the scan. The result is then the latest node among those compared before the
                // null.
                if (oneNI.getTimesUpdateTS().after(res.getTimesUpdateTS())) {
                    res = oneNI;
                }
            }
        } catch (NullPointerException e) {
            logger.debug("Could not compare timestamps of arriving activities :-( Took a first one \\m/");
        }
        return res;
    }

    /*
     *  Calculate times for activated instance
     */
    @Override
    @WebMethod(exclude = true)
    @Deprecated
    public void calculateTimesForPI(ProcessInstance pi) {

        // Clears timesUpdateTS on every node row of this process instance before the walk, using
        // the same session connection as the updates that follow.
        logger.debug("TimeManager is processing instance: "+pi.getName()+"...");

        // At first, reset timeUpdateTS for all activities
        final String query = "UPDATE LOOM_NODEINSTANCE SET timesUpdateTS = NULL WHERE processInstance_ID_ = ?";

        final long piId = pi.getId();

        Session session = null;
        session = (Session) entityManager.getDelegate();

        Work work = new Work() {
            public void execute(Connection connection) throws SQLException {
                try (PreparedStatement pst = connection.prepareStatement(query)) {
                pst.setLong(1, piId);
                int count = pst.executeUpdate();
                logger.debug("Reset timesUpdateTS at "+count+" activities");
                }
            }
        };

        session.doWork(work);
        
        //Now do business logic for activities
        NodeInstance startNode = pi.getStartNode();

        // queue is FIFO through remove(0); secondView collects nodes deferred since the last node
        // was processed; processed stops a merge node from being handled twice.
        List<NodeInstance> queue = new ArrayList<>();
        List<NodeInstance> secondView = new ArrayList<>();
        Set<NodeInstance> processed = new HashSet<>();
        queue.add(startNode);

        // Iterate while the queue is not empty
        while (queue.size() > 0) {

            NodeInstance head = queue.remove(0);
            // Already processed (merged activity)
            if (processed.contains(head)) {
                continue;
            }

            // A node is ready only when every arriving node has a non-null timesUpdateTS.
            boolean isOk = true;

            // Approved, check if all arriving activities are already processed
            for (CPMNode prevOne : head.getArrivingNodes()) {
                if (((NodeInstance)prevOne).getTimesUpdateTS() == null) {
                    isOk = false;
                }
            }
            
            // If isOK is false, that means that we are probably stuck in a loop
            // Therefore check if the nodes, that we haven't processed yet,
            // are the same nodes we already iterated a second time.
            // If so, don't continue
            if (!isOk) {
                // Stall detection: if the deferred head plus the rest of the queue holds the same
                // nodes as secondView, a full round passed without progress, so the head is
                // forced. Example: A is deferred, giving secondView [A] and queue [B, A]; B is
                // deferred, giving secondView [A, B] and queue [A, B]; A comes up again, queueCopy
                // [A, B] matches, and A is processed.
                List<NodeInstance> queueCopy = new ArrayList<>();
                queueCopy.add(head);
                queueCopy.addAll(queue);
                
                if (listsContainTheSame(queueCopy, secondView)) {
                    logger.debug("Remaining nodes have already been iterated. Break the viewing loop.");
                    isOk = true;
                }
            }

            // If isOK is still false and nothing else is queued, we are probably stuck in a loop
            // Then process this node
            if (!isOk && (queue.isEmpty())) {
                // A lone node that is still not ready is processed anyway, since nothing else
                // could make it ready.
                isOk = true;
                logger.debug("Probably found a loop");
            }
            
            if (isOk) {

                // Marking the node before queueing successors stops a successor that loops back to
                // it from being queued again.
                processed.add(head);
                // Check if leaving nodes are OK for processing (not for calculation)
                // In case of loop, leaving can be replaced by later ones
                List<CPMNode> checkedLeavingNodes = new ArrayList<>();
                for (CPMNode one : head.getLeavingNodes()) {
                    // Loads every instance of the successor's node definition in this process
                    // instance, newest first by creationTimeStamp. If the node was visited more
                    // than once, the newest instance replaces the linked one.
                    String strQuery = "select ni from NodeInstance ni where ni.node.id = :nodeId and ni.processInstance.id = :piId order by ni.creationTimeStamp desc";
                    Query q = entityManager.createQuery(strQuery);
                    q.setParameter("nodeId", ((NodeInstance)one).getNode().getId());
                    q.setParameter("piId", pi.getId());
                    List instancesOfNode = q.getResultList();
                    if (instancesOfNode.size() > 1) {
                        // Loop?
                        checkedLeavingNodes.add((CPMNode)instancesOfNode.get(0));
                    } else {
                        checkedLeavingNodes.add(one);
                    }
                }
                
                for (CPMNode one : checkedLeavingNodes) {
                    
                    // This is needed to pass the loop correctly, because there can be more than one visit of the same node
                    if (!processed.contains(one) && !queue.contains(one)) {
                        queue.add((NodeInstance)one);
                    }
                }
                
                // If already ended, just set up timeUpdateTS (do checks)
                if (head.getRealEnd() == null) {
                    // Unfinished nodes get the full calculation; finished ones only receive an
                    // in-memory timesUpdateTS if none is set, and that value is written through
                    // the entity.
                    calculateTimesForNI(head);
                } else {
                    if (head.getTimesUpdateTS() == null)
                        head.setTimesUpdateTS(Calendar.getInstance());
                }
                
                // Clear the second view list
                secondView.clear();
            } else {

                // A node that is not ready goes to the back of the queue and is recorded once in
                // secondView.
                queue.add(head);

                if (!secondView.contains(head))
                    secondView.add(head);
            }
        }
        logger.debug("TimeManager processed instance \'"+pi.getName()+"\', total "+processed.size()+" activities.");
    }
    
    private boolean listsContainTheSame(List<NodeInstance> l1, List<NodeInstance> l2) {
        // True when both lists have the same size and every element of l1 is found in l2 by
        // equals.
        if (l1.size() != l2.size())
            return false;
        else {
            boolean cont = true;
            for (NodeInstance one : l1) {
                if (!l2.contains(one))
                    cont = false;
            }
            return cont;
        }
    }

    @Override
    @WebMethod
    @Deprecated
    public void calculateTimesForPIByNI(final long niId) {

        // The node instance id is concatenated into the SQL text. The Work reads the row's process
        // instance id and runs calculateTimesForPI while still inside the connection callback;
        // with no matching row nothing happens.
        final String strQuery = "select ni.processInstance_ID_ from LOOM_NODEINSTANCE ni where ni.ID_ = "+niId;

        Session session = null;
        session = (Session) entityManager.getDelegate();

        Work work = new Work() {
            public void execute(Connection connection) throws SQLException {
                Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery(strQuery);

                if (rs.next()) {
                    long piId = rs.getLong(1);
                    calculateTimesForPI(piId);
                }
            }
        };

        session.doWork(work);
    }

    @Override
    @WebMethod
    @Deprecated
    public void calculateTimesForPI(long id) {
        // Loads the process instance by id and hands it to the entity overload.
        ProcessInstance pi = entityManager.find(ProcessInstance.class, id);
        calculateTimesForPI(pi);
    }

    /*
     * Deprecated timer entry point, only logs a notice
     */
    @Override
    @WebMethod(exclude = true)
    public void calculateTimesForAll() {
        // Only logs, naming the current client; no times are calculated.
        logger.info("Call to deprecated calculateTimesForAll timer in mandator "+identityManager.getCurrentClient().getName()+". No Businesslogic in this method anymore - please deactivate");
    }

    /*
     *  Backup method
     */
    @Override
    @WebMethod(exclude = true)
    public void deprecatedCalculateTimesForAll() {
        long startMS = System.currentTimeMillis();

        // Select all active
        String strQuery = "select pi.id from ProcessInstance pi";
        // Selects the ids of all process instances through QueryHelper. One flag is true unless
        // the caller is the super client, and the selected ids are filtered by
        // executeCalculateTimesQuery.
        Query q = QueryHelper.createQuery(strQuery, null, this, true, false, true, false, !identityManager.isCurrentSuperClient(), false, false);
        int processedCount = executeCalculateTimesQuery(q);

        logger.info("Processed " + processedCount + " active instances in " + (System.currentTimeMillis() - startMS) + " ms");
    }

    private void doAsyncCalculations(List<Long> activePIList) {
        // Sends one JMS TextMessage per process instance id, with an empty body and the id as long
        // property pi, to queue/calculateTimeQueue. An empty list sends nothing and opens no
        // connection.
        logger.info("Calculate times for " + activePIList.size() + " instances");
        if (activePIList.size() > 0) {
            InitialContext init = null;
            ConnectionFactory connectionFactory = null;
            javax.jms.Connection connection = null;
            MessageProducer producer = null;
            try {
                init = new InitialContext();
                Queue destination = (Queue) init.lookup("queue/calculateTimeQueue");
                connectionFactory = (ConnectionFactory) init.lookup("ConnectionFactory");
                connection = connectionFactory.createConnection();
                // The session is non-transacted, so each send takes effect on its own; a failure
                // stops the loop and leaves earlier messages sent.
                javax.jms.Session session = connection.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);

                producer = session.createProducer(destination);

                for (Long pi : activePIList) {
                    TextMessage message = session.createTextMessage();

                    message.setLongProperty("pi", pi);
                    producer.send(message);
                }
            } catch (Exception e) {
                logger.warn(e);
            } finally {
                try {
                    // The naming context, connection and producer are closed in this order inside
                    // one try; an exception skips the remaining closes and is only logged.
                    if (init != null) {
                        init.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                    if (producer != null) {
                        producer.close();
                    }
                } catch (Exception ex) {
                    logger.warn(ex);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.solsarel.bpm.beans.TimeManager#doLimitedEscalation(long)
     */
    @Override
    @WebMethod(exclude = true)
    public void doLimitedEscalation() {
        // Processes at most 500 node instances per call.
        doLimitedEscalation(500);
    }

    @Override
    @WebMethod(exclude = true)
    public void doLimitedEscalation(long limit) {
        // No date or process-instance filter.
        doLimitedEscalation(limit, null, null, null);
    }

    
    @Override
    @WebMethod(exclude = true)
    public void doLimitedEscalation(long activitiesCount, Calendar processInstancesAfter, Calendar processInstancesBefore, Long processInstanceId) {
        // Selects running node instances of the current client, in non-archived and unended
        // process instances, whose node has one of the escalation event types below, ordered by
        // process instance id. Each then gets its own transaction.
        logger.debug("doEscalation --> LIMIT " + activitiesCount);
        //Select activities with boundary escalations set and times remaining <= 0
        List<String> types = new ArrayList<>();
        // All three types are selected, but doSingleEscalation only acts on the -int and -nint
        // events.
        types.add("node-boundary-escalation");
        types.add("node-boundary-escalation-int");
        types.add("node-boundary-escalation-nint");
        
        StringBuffer sb = new StringBuffer();
        sb.append("select distinct ni.id,ni.processInstance.id from " + NodeInstance.class.getSimpleName()
                            + " ni inner join ni.node.events e where ni.realStart is not null and ni.realEnd is null and ni.client = :client and ni.processInstance.archive = false and ni.processInstance.end is null and index(e) in (:eventTypes)");
        if (processInstanceId!=null){
            sb.append(" and ni.processInstance.id = :piId");
        }
        if (processInstancesAfter!=null){
            sb.append(" and ni.processInstance.start >= :processInstancesAfter");
        }
        if (processInstancesBefore!=null){
            sb.append(" and ni.processInstance.start <= :processInstancesBefore");
        }
        sb.append(" order by ni.processInstance.id asc");   
            
            
        
        Query hq = entityManager
                .createQuery(sb.toString());
        hq.setParameter("eventTypes", types);
        hq.setParameter("client", identityManager.getCurrentClient());  
        if (processInstanceId!=null){
            hq.setParameter("piId", processInstanceId);
        }     
        
        if (processInstancesAfter!=null){
            // Calendar filters are bound as java.util.Date through getTime().
            hq.setParameter("processInstancesAfter", processInstancesAfter.getTime());
        }        
        if (processInstancesBefore!=null){
            hq.setParameter("processInstancesBefore", processInstancesBefore.getTime());
        }

        long now = System.currentTimeMillis();

        List<Object[]> niL = hq.getResultList();
        // Logs the number of rows and the query time in ms.
        logger.info("doLimitedEscalation() found " + niL.size() + " NIs in " + (System.currentTimeMillis() - now) + "ms");

        //For each select
        for (int i = 0; i < niL.size() && i < activitiesCount; i++) {
                // Stops at the end of the list or at activitiesCount rows, whichever comes first;
                // Long.MAX_VALUE from doEscalation means the whole list.
                if ((i+1)%100 == 0) logger.info("doLimitedEscalation() processed "+(i+1)+" activities");
        
            try{
                //Re-select inside separate transaction
                self.doSingleEscalation((Long) niL.get(i)[0]);
            }
            catch (Exception ex) {
                //dont crash NI
                logger.warn(String.format("Exception happened while processing escalation of NI[%s], the NI skipped", niL.get(i)[0]));
            }
        }
        logger.info("doLimitedEscalation() took total " + (System.currentTimeMillis() - now) + "ms");

    }

    @Override
    @WebMethod(exclude = true)
    public void doEscalation(){
        // No limit: every matching node instance is processed.
        doLimitedEscalation(Long.MAX_VALUE);
    }
    
    @Override
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void doSingleEscalation(long niId) {
        // Node instances of ProcessState nodes escalate their sub-process; all others queue
        // actions. Only actions of the largest due interval fire, and escalationTime is stamped
        // when any action was due.
        NodeInstance ni = entityManager.find(NodeInstance.class, niId);
        
        //Sub process = 1, others  = 0
        int escItem = 0;
        
         //At first check class name
        if (ni.getNode().getClassName().equals(ProcessState.class.getSimpleName())){
            //Name of Sub-process
            escItem = 1;
        } 
                        
        //Create a queue for NI escalation
        List<CurrentlyProcessedAction> escalateNIQueue = new ArrayList<>();
        
        //Check node events
        boolean lastEscalation = false;
        // Each action name carries a time interval parsed to seconds.
        // shouldEscalateConsideringName returning 1 forces escalation, 0 defers to remaining time
        // being used up, and any other value skips the action.
        for (Object o : ni.getNode().getEvents().values()) {
            Event ev = (Event)o;
            //Escalate only interrupted & non interrupted
            if (ev.getEventType().equals("node-boundary-escalation-int") || ev.getEventType().equals("node-boundary-escalation-nint")) {
                List actions = ev.getActions();
                for (Object ac : actions) {
                    Action action = (Action) ac;
                    
                    String nm = action.getName();
                    
                    // Time interval given in the action name, in seconds
                    int intervalSeconds = TimTimeHelper.parseIntervalStringToSeconds(TimTimeHelper.fetchTimeInterval(nm));
                    
                    int escByName = TimTimeHelper.shouldEscalateConsideringName(ni, intervalSeconds);
                    
                    //Escalate if forced by name or if remaining time is used up
                    if (escByName == 1 || (escByName == 0 &&
                            (ni.getRemainingTime()!=null && ni.getRemainingTime() <= 0))) {                        
                        //If not init yet, init
                        if (!lastEscalation) lastEscalation = true;   
                        
                        // Sub-process escalation runs once per due action and does not use the
                        // queue, so several due actions call escalateSubProcess several times.
                        switch (escItem) {
                            case 1:
                                //If sub-process: complete actual node with normal end and fire sub process escalation
                                escalateSubProcess(ni);
                                break;
                            
                            default:
                                // A non-interrupting action whose target activity is still open is
                                // not queued again.
                                if (!nonInterruptedAndAlreadyFired(action, ni)) {
                                    escalateNIQueue.add(new CurrentlyProcessedAction(ni, action, ev));
                                }
                        }
                    }
                }
            }
        }
       
        if (!escalateNIQueue.isEmpty()) {
            
            // Sorted by interval, largest first, then grouped by interval; grouping keeps the
            // sorted order within each group. Example: due actions of 600 and 1800 seconds leave
            // only the 1800-second group to fire.
            Map<Integer, List<CurrentlyProcessedAction>> sortedAndGrouped =
                    escalateNIQueue
                    .stream()
                    .sorted((cpa1, cpa2) -> -1
                            * Integer.compare(
                                    TimTimeHelper.parseIntervalStringToSeconds(TimTimeHelper
                                    .fetchTimeInterval(cpa1.getCurrentAction().getName())),
                                    TimTimeHelper.parseIntervalStringToSeconds(TimTimeHelper
                                            .fetchTimeInterval(cpa2.getCurrentAction().getName()))))
                    .collect(Collectors
                            .groupingBy(
                                    one -> TimTimeHelper.parseIntervalStringToSeconds(TimTimeHelper
                                            .fetchTimeInterval(one.getCurrentAction().getName()))));
            
            // Every action in the group starts from the token ni had before the first fire, since
            // the token is reset on ni and on the action's node instance before each escalation.
            Token tokenBackup = ni.getToken();
            
            //Escalate just the biggest one in the set
            sortedAndGrouped
                .get(sortedAndGrouped.keySet().stream().mapToInt(Integer::intValue).max().getAsInt())
                .stream()
                .forEach(one -> {one.getCurrentNodeInstance().setToken(tokenBackup);
                                 ni.setToken(tokenBackup);
                                 escalateSingleNodeInstance(ni, one);});
        }
 
        // Stamped whenever an action was due, even when nothing was fired because all were already
        // fired non-interrupting ones.
        if (lastEscalation) {
            ni.setEscalationTime(Calendar.getInstance());
        }
    }
    
    /*
     *  Check if NI already fired the same nonInterrupted event
     */
    private boolean nonInterruptedAndAlreadyFired(Action action, NodeInstance actualActivity) {
        // Only -nint events are checked. The shape id is the text between the first <id> and </id>
        // of the action configuration, so <a><id>x1</id></a> yields x1. The result is true when an
        // unended node instance with that shape exists in the same process instance.
        boolean res = false;
        if (action.getEvent().getEventType().equals("node-boundary-escalation-nint")) {
            try {
                String paramsXml = action.getActionDelegation().getConfiguration();
                String signavioShapeId = paramsXml.split("</id>")[0].split("<id>")[1];
                String strQuery = "select ni from " + NodeInstance.class.getSimpleName()
                        + " ni where ni.realEnd is null and ni.processInstance.id = :piId and ni.node.signavioShapeId = :sid ";

                // For looped activities the search is narrowed to node instance names containing
                // the same loop postfix.
                String loopPostfix = BoundaryEventHandler.cutLoopPostfix(actualActivity);
                if (loopPostfix != null)
                    strQuery += "and ni.name like :loopedName";
                
                Query queryNotEnded = entityManager.createQuery(strQuery)
                        .setParameter("sid", signavioShapeId)
                        .setParameter("piId", actualActivity.getProcessInstance().getId());

                if (loopPostfix!=null)
                    queryNotEnded.setParameter("loopedName", "%"+loopPostfix+"%");
                
                List<NodeInstance> list = queryNotEnded.getResultList();
                
                if (!list.isEmpty())
                    res = true;

            } catch (Exception e) {
                // Any failure, such as a configuration without an <id> element, is logged and
                // returns false, so the action is queued.
                logger.warn(e);
            }
        }
        return res;
    }
    
    private void escalateSingleNodeInstance(NodeInstance ni, CurrentlyProcessedAction currentlyProcessedAction) {
        // A non-interrupting event switches off interruption on the shared jbpmContext before the
        // fire; nothing here switches it back on.
        if (currentlyProcessedAction.getCurrentEvent().getEventType()
                .equalsIgnoreCase("node-boundary-escalation-nint")) {
            // Turn on nonInterruption
             jbpmContext.setInterruptingEvent(false);
        }
        // The context runs on ni's token, with the chosen action set as the currently processed
        // one, and the event type is fired on ni's node definition.
        ExecutionContext executionContext = new ExecutionContext(ni.getToken(), jbpmContext);
        executionContext.setCurrentlyProcessedAction(currentlyProcessedAction);
        logger.info(String.format("escalate %s '%s' for NI '%s' with ID %s (started: %s) of PI ID %s ",
                currentlyProcessedAction.getCurrentAction().getEventType(),
                currentlyProcessedAction.getCurrentAction().getName(), ni.getName(), ni.getId(),
                EntityHelper.simpleDateFormatNoTimezone.format(ni.getRealStart().getTime()),
                ni.getProcessInstance().getId()));
        ni.getNode().fireEvent(currentlyProcessedAction.getCurrentEvent().getEventType(), executionContext);
        logger.info(String.format("escalation '%s' for NI '%s' done!",
                currentlyProcessedAction.getCurrentAction().getName(), ni.getId()));
    }

    private void escalateSubProcess(NodeInstance ni) {
        // Works only when the token has a sub-process instance. It loads the sub-process's open
        // node instances and, at the first one with remaining time at or below 0, fires the
        // interrupting escalation once on the super-process token's node.
        ProcessInstance subPi = ni.getToken().getSubProcessInstance();
        if (subPi != null) {
            // Can escalate sub-process
            String niQuery = "select ni from NodeInstance ni where ni.processInstance = :pi and ni.realEnd = null and ni.processInstance.end = null";
            Query niQ = entityManager.createQuery(niQuery);
            niQ.setParameter("pi", subPi);
            List<NodeInstance> subNis = niQ.getResultList();

            // Trigger fire of sub end
            Iterator<NodeInstance> subNisIter = subNis.iterator();
            NodeInstance escalated = null;
            while (subNisIter.hasNext() && escalated == null) {
                NodeInstance one = subNisIter.next();
                if (one.getRemainingTime() != null && one.getRemainingTime() <= 0) {
                    Token mainToken = subPi.getSuperProcessToken();
                    ExecutionContext executionContext = new ExecutionContext(mainToken, jbpmContext);
                    mainToken.getNode().fireEvent("node-boundary-escalation-int", executionContext);
                    escalated = one;
                }
            }

            // After an escalation, the parent node instance and every open sub node instance get
            // the same realEnd, and the triggering one also gets escalationTime.
            if (escalated != null) {
                Calendar now = Calendar.getInstance();
                // Set end for sub NI and Sub of sub
                ni.setRealEnd(now);
                escalated.setEscalationTime(now);

                for (NodeInstance one : subNis) {
                    one.setRealEnd(now);
                }
            }
        }
    }

    /*
     * CPM calculation for processes by definition names
     */
    @Override
    @Deprecated
    public void calculateTimesForPDCSV(String namesCSV) {
        // Names are split on semicolons, trimmed and blanks dropped; "A; ;B " gives [A, B].
        long startMS = System.currentTimeMillis();

        // Parse names
        String[] arNames = namesCSV.split(";");
        List<String> pdNames = new ArrayList<String>();
        for (String str : arNames) {
            if (!str.trim().isEmpty())
                pdNames.add(str.trim());
        }

        // Query for instance ids of named processes
        String strQuery = "select pi.id from ProcessInstance pi where pi.processDefinition.name in (:pdNames)";
        // Restricts the query to instances whose process definition name is in pdNames, through
        // QueryHelper's flags.
        Query q = QueryHelper.createQuery(strQuery, null, this, true, false, true, false, true, false, false);
        q.setParameter("pdNames", pdNames);

        int processedCount = executeCalculateTimesQuery(q);

        logger.info("Processed " + processedCount + " active instances in " + (System.currentTimeMillis() - startMS) + " ms");
    }

    /*
     * Execute the cpm calculation queries - common method for the
     * process instance calculation methods
     */
    private int executeCalculateTimesQuery(Query q) {
        // Running instances are recalculated on every call. Ended ones are recalculated once and
        // then flagged with finalTimesSet, so later calls skip them and leave them out of the
        // count.
        List<Long> activePI = q.getResultList();
        int processedCount = 0;

        // For ended, set just final flag
        for (Long oneId : activePI) {
            ProcessInstance one = entityManager.find(ProcessInstance.class, oneId);

            if (one.getEnd() == null) {
                calculateTimesForPI(oneId);
                processedCount++;
            } else if (one.getFinalTimesSet() != null && one.getFinalTimesSet()) {
                // Nothing to do
            } else {
                calculateTimesForPI(oneId);
                one.setFinalTimesSet(true);
                processedCount++;
            }
        }

        return processedCount;
    }

    /*
     * New Times Update logic: Calculates only the activities not updated in the
     * last 10 minutes
     */
    @Override
    @WebMethod(exclude = true)
    public void doUpdateTimes() {
        // Processes at most 500 node instances per call.
        doUpdateTimes(500);
    }

    @Override
    @WebMethod(exclude = true)
    public void doUpdateTimes(long limit) {
        logger.info("doUpdateTimes() started");
        long startMS = System.currentTimeMillis();
        // Select activities not updated for 10 minutes
        Integer interval = 10;
        Calendar tmpCal = Calendar.getInstance();
        // Cutoff of now minus 10 minutes: at 12:00, nodes whose timesUpdateTS is null or before
        // 11:50 qualify.
        tmpCal.add(Calendar.MINUTE, interval * -1);

        // Only started, unfinished nodes with remaining time null or positive qualify, so once
        // remaining time reaches 0 these runs stop refreshing the node.
        String strQuery = "select ni.id from NodeInstance ni where (ni.client = :cl)and (ni.processInstance.archive is false) and (ni.processInstance.end is null) "
                + "and (ni.realStart is not null) and (ni.realEnd is null) and (ni.remainingTime is null or ni.remainingTime > 0) and (ni.timesUpdateTS is null or ni.timesUpdateTS < :param)";

        List<Long> niIds = entityManager.createQuery(strQuery).setParameter("cl", identityManager.getCurrentClient()).setParameter("param", tmpCal).getResultList();

        logger.info(String.format("doUpdateTimes() found %s activities for update", niIds.size()));

        // Recalculate times for corresponding activities
        Iterator<Long> iter = niIds.iterator();
        long cnt = 0;
        // Each id is handled through self in a new transaction. There is no catch here, so an
        // exception from one child ends the whole batch.
        while (iter.hasNext() && cnt < limit) {
            // Re-select all activities on-by-one within separate transaction
            self.doUpdateTimesInChildTransaction(iter.next());
            cnt++;
            if (cnt % 100 == 0)
                logger.info(String.format("doUpdateTimes() processed %s activities", cnt));
        }
        
        // Also logged when the list had exactly limit entries.
        if (cnt == limit)
            logger.info(String.format("doUpdateTimes() stopped after %s activities because of limit", cnt));

        logger.info(String.format("doUpdateTimes() finished in %s ms", (System.currentTimeMillis() - startMS)));
    }

    @Override
    @WebMethod(exclude = true)
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public void doUpdateTimesInChildTransaction(Long niId) {
        // Recalculation happens only when this persistence context does not already hold a
        // PESSIMISTIC_WRITE lock on the entity. In that case the row is re-read with that lock, so
        // concurrent writers of the same row wait until this transaction ends.
        boolean doUpdate = false;
        NodeInstance ni = entityManager.find(NodeInstance.class, niId);
        
        //Check if lockMode is set
        synchronized (this) {
            LockModeType lockMode = entityManager.getLockMode(ni);
            // If not lock pessimistically
            if (lockMode != LockModeType.PESSIMISTIC_WRITE) {
                doUpdate = true;
                ni = entityManager.find(NodeInstance.class, ni.getId(), LockModeType.PESSIMISTIC_WRITE);
            }
        }

            if (doUpdate) {
                // The calculation is done by the entity's own calculateTimesForThis, not by
                // calculateTimesForNI.
                ni.calculateTimesForThis();
            }
    }

}
