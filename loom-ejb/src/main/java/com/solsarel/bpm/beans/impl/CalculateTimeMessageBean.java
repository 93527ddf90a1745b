package com.solsarel.bpm.beans.impl;

import com.solsarel.bpm.cpm.CPMNode;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.util.calendar.BusinessCalendar;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.exe.ProcessInstance;

@MessageDriven(activationConfig = { //
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"), //
		@ActivationConfigProperty(propertyName = "destination", propertyValue = "queue/calculateTimeQueue"), //
		@ActivationConfigProperty(propertyName = "dLQMaxResent", propertyValue = "1") //
})
@SecurityDomain("loom")
public class CalculateTimeMessageBean implements MessageListener {
	private static final Log logger = LogFactory.getLog(CalculateTimeMessageBean.class);

	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMessage(Message msg) {
		if (msg instanceof TextMessage) {
			TextMessage message = (TextMessage) msg;
			Long piId = null;
			try {
				piId = message.getLongProperty("pi");
				logger.info("Calculate time for PI(" + piId + ")");
				ProcessInstance one = entityManager.find(ProcessInstance.class, piId);
				// Running instances are recalculated on every message; ended instances only once,
				// after which the finalTimesSet flag is set.
				if (one.getEnd() == null) {
					calculateTimesForPI(one);
				} else if (one.getFinalTimesSet() == null || !one.getFinalTimesSet()) {
					calculateTimesForPI(one);
					one.setFinalTimesSet(true);
				}
				logger.info("PI(" + piId + ") done");
			} catch (Exception ex) {
				logger.warn(piId + " skipped");
			}
		}
	}
	
	private void calculateTimesForPI(ProcessInstance pi) {
		logger.debug("TimeManager is processing instance: " + pi.getName() + "...");
		
		// This string is never used; the statement run below carries its own copy of the SQL.
		String query = "UPDATE LOOM_NODEINSTANCE SET timesUpdateTS = NULL WHERE processInstance_ID_ = ?";
		final long piId = pi.getId();
		Session session = (Session) entityManager.getDelegate();
		Work work = new Work() {
			public void execute(Connection connection) throws SQLException {
				PreparedStatement pst = connection.prepareStatement("UPDATE LOOM_NODEINSTANCE SET timesUpdateTS = NULL WHERE processInstance_ID_ = ?");
				pst.setLong(1, piId);
				int count = pst.executeUpdate();
				logger.debug("Reset timesUpdateTS at " + count + " activities");
			}
		};
		// Clearing timesUpdateTS for every node of the instance first makes the readiness check
		// below wait for predecessors recomputed in this run, not values left from an earlier run.
		session.doWork(work);
		Query nodesOfPi = entityManager.createQuery("select ni from NodeInstance ni where ni.processInstance = :pi");
		nodesOfPi.setParameter("pi", pi);
		for (Object loaded : nodesOfPi.getResultList()) {
			entityManager.refresh(loaded);
		}

		NodeInstance startNode = pi.getStartNode();
		List<NodeInstance> queue = new ArrayList<NodeInstance>();
		List<NodeInstance> secondView = new ArrayList<NodeInstance>();
		Set<NodeInstance> processed = new HashSet<NodeInstance>();
		queue.add(startNode);
		// Loop the queue of nodes to process.
		while (queue.size() > 0) {
			// Nodes are taken from the front and deferred nodes go to the back, so a node is
			// retried only after every other queued node has had a turn.
			NodeInstance head = queue.remove(0);
			if (processed.contains(head)) {
				continue;
			}

			// A node can be processed once timesUpdateTS is set for all arriving nodes. Otherwise it is put
			// back at the end of the queue, unless all remaining nodes were already revisited or the queue is empty.
			boolean isOk = true;
			for (CPMNode prevOne : head.getArrivingNodes()) {
				if (((NodeInstance)prevOne).getTimesUpdateTS() == null) {
					isOk = false;
				}
			}
			if (!isOk) {
				List<NodeInstance> queueCopy = new ArrayList<NodeInstance>();
				queueCopy.add(head);
				queueCopy.addAll(queue);
				// If the deferred head plus the rest of the queue equals the set of nodes deferred
				// since the last processed node, a full pass made no progress; the head is
				// processed anyway so a cycle cannot spin forever.
				if (listsContainTheSame(queueCopy, secondView)) {
					logger.debug("Remaining nodes have already been iterated. Break the viewing loop.");
					isOk = true;
				}
			}
			// A lone deferred node with nothing else queued would be re-added and retried
			// indefinitely, so it is forced through.
			if (!isOk && queue.isEmpty()) {
				isOk = true;
				logger.debug("Probably found a loop");
			}
			
			if (isOk) {
				// OK, do processing of current node
				processed.add(head);
				
				// Take only the latest activity for leave nodes
				List<CPMNode> checkedLeavingNodes = new ArrayList<CPMNode>();
				for (CPMNode one : head.getLeavingNodes()) {
					// When a node definition has several instances, as when a loop ran more than
					// once, only the newest by creationTimeStamp is followed. The query filters by
					// node id and by the process instance of the current node.
					String strQuery = "select ni from NodeInstance ni where ni.node.id = :nodeId and ni.processInstance = :pi order by ni.creationTimeStamp desc";
					Query q = entityManager.createQuery(strQuery);
					q.setParameter("nodeId", ((NodeInstance)one).getNode().getId());
					q.setParameter("pi", head.getProcessInstance());
					List instancesOfNode = q.getResultList();
					if (instancesOfNode.size() > 1) {
						// Loop: get only the latest activity
						checkedLeavingNodes.add((CPMNode) instancesOfNode.get(0));
					} else {
						checkedLeavingNodes.add(one);
					}
				}
				
				// Add next nodes to the processing queue
				for (CPMNode one : checkedLeavingNodes) {
					if (!processed.contains(one) && !queue.contains(one)) {
						queue.add((NodeInstance) one);
					}
				}
				// Finished nodes are not recalculated, but they still get a timestamp so that
				// their successors pass the readiness check.
				if (head.getRealEnd() == null) {
					// Standard procedure: calculate
					calculateTimesForNI(head);
				} else if (head.getTimesUpdateTS() == null) {
					// But if the activity already finished but timesUpdateTS is not set then we set it to keep the sequence
					head.setTimesUpdateTS(Calendar.getInstance());
				}
				// Any processed node may unblock others, so the record of deferred nodes starts
				// over.
				secondView.clear();
			} else {
				// Add node to the same queue and update the secondView queue
				queue.add(head);
				// secondView works as a set of nodes deferred since the last progress; duplicates
				// would stop its size from matching the queue.
				if (!secondView.contains(head)) {
					secondView.add(head);
				}
			} // end of if (isOk)
			
		} // end of while(queue.size() > 0)

		logger.debug("TimeManager processed instance '" + pi.getName() + "', total " + processed.size() + " activities.");
	}

	private boolean listsContainTheSame(List<NodeInstance> l1, List<NodeInstance> l2) {
		if (l1.size() != l2.size()) {
			return false;
		}
		
		boolean cont = true;
		for (NodeInstance one : l1) {
			if (!l2.contains(one)) {
				cont = false;
			}
		}
		return cont;
	}

	private void calculateTimesForNI(NodeInstance ni) {
		CalendarProfil cp = ni.getClient().getCalendarProfil();
		Calendar now = Calendar.getInstance();
		// Align the current time to the business calendar
		now = BusinessCalendar.addDuration(now, 1, cp);
		now = BusinessCalendar.subtractDuration(now, 1, cp);
		
		boolean fConsideredOneHour = false;
		Calendar fEstimatedEnd = null;
		Integer fRemainingTime = null;
		Integer fElapsedTime = 0;
		Calendar fTimesUpdateTS = null;
		
		// First, calculate estimated end. The logic of that is as follows:
		Calendar estimatedEnd = null;
		// If a desired start time is set, estimate from it
		if (ni.isDesiredStart() && ni.getDesiredStartTime() != null) {
			estimatedEnd = BusinessCalendar.addDuration(ni.getDesiredStartTime(), ni.getDuration(), cp);
			// The activity really started later than desired...
			if (ni.getRealStart() != null && ni.getRealStart().after(ni.getDesiredStartTime())) {
				// The value 100 is passed as the duration and is treated as one hour by the
				// comments here, so duration units look like hundredths of an hour.
				Calendar oneHourLater = BusinessCalendar.addDuration(ni.getRealStart(), 100, cp);
				// ... so the estimated end is at least 1 hour after realStart
				if (oneHourLater.after(estimatedEnd)) {
					// Check that we already considered this one hour, otherwise consider it now
					if (ni.getConsideredOneHour() != null && ni.getConsideredOneHour() == true) {
						estimatedEnd = ni.getEstimatedEnd();
					} else {
						estimatedEnd = oneHourLater;
						fConsideredOneHour = true;
					}
				}
			}
			// If realStart is NULL but current time is later than the desiredStartTime, make estimatedEnd at least now + 1 hour
			if (ni.getRealStart() == null && ni.getDesiredStartTime().before(now)) {
				Calendar nowPlusOneHour = BusinessCalendar.addDuration(now, 100, cp);
				if (nowPlusOneHour.after(estimatedEnd)) {
					estimatedEnd = nowPlusOneHour;
				}
			}
		} else if (ni.getProcessInstance().getKeepBuffer() && ni.getCalSEZ() != null) {
			// If buffer keeping is on, then use the SEZ calendar date
			estimatedEnd = ni.getCalSEZ();
		// Otherwise we have a duration set: we have to distinguish two possible cases: activity has already started or not.
		} else if (ni.getDuration() > 0) {
			if (ni.getRealStart() != null) {
				estimatedEnd = BusinessCalendar.addDuration(ni.getRealStart(), ni.getDuration(), cp);
			} else {
				estimatedEnd = BusinessCalendar.addDuration(now, ni.getDuration(), cp);
			}
		} else if (ni.getArrivingNodes().size() > 0) {
		// Else copy the estimated end of the latest updated preceding node
			NodeInstance prev = getPreviousNodeUpdatedLater(ni);
			// This copies the estimatedEnd of the predecessor with the latest timesUpdateTS; that
			// predecessor was updated earlier in this same run.
			estimatedEnd = prev.getEstimatedEnd();
		} else {
			// We have nothing but the real start
			estimatedEnd = ni.getRealStart();
		}

		// Fall back to now if no estimatedEnd could be calculated
		if (estimatedEnd == null) {
			estimatedEnd = now;
			logger.debug("Could not calculate estimatedEnd, reset to now");
		}
		fEstimatedEnd = estimatedEnd;
			
		if (ni.getRealStart() != null) {
			// Now we have the estimatedEnd, let's calculate the remainingTime...
			if (estimatedEnd.after(now)){
				// remainingTime is written only for started nodes and never goes below 0;
				// unstarted nodes keep their stored value.
				fRemainingTime = BusinessCalendar.calculateDuration(now, estimatedEnd, cp);
			} else {
				fRemainingTime = 0;
			}
		}
		
		// Elapsed time calculation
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

		// Now let's set the values to this node instance with a plain update query

		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE LOOM_NODEINSTANCE SET");
		// consideredOneHour is only ever written as true, never reset to false. The parameter
		// order in execute must match the order in which columns are appended here.
		if (fConsideredOneHour) {
			sb.append(" consideredOneHour = ?,");
		}
		if (fEstimatedEnd != null) {
			sb.append(" estimatedEnd = ?,");
		}
		if (fRemainingTime != null) {
			sb.append(" remainingTime = ?,");
		}
		if (fElapsedTime != null) {
			sb.append(" elapsedTime = ?,");
		}
		if (fTimesUpdateTS != null) {
			sb.append(" timesUpdateTS = ? ");
		}

		// timesUpdateTS is always set, so the statement always holds a placeholder. The trailing
		// character removed is the space after "timesUpdateTS = ?".
		if (sb.indexOf("?") > 0) {
			sb = sb.delete(sb.length() - 1, sb.length());
			sb.append(" WHERE ID_ = ?");
			
			final String query = sb.toString();
			logger.debug("Update query for NI " + ni.getId() + ": " + query);
			
			final boolean finalConsideredOneHour = fConsideredOneHour;
			final Calendar finalEstimatedEnd = fEstimatedEnd;
			final Integer finalRemainingTime = fRemainingTime;
			final Integer finalElapsedTime = fElapsedTime;
			final Calendar finalTimesUpdateTS = fTimesUpdateTS;
			final long nodeInstanceId = ni.getId();
			
			Session session = (Session) entityManager.getDelegate();
			Work work = new Work() {
				public void execute(Connection connection) throws SQLException {
					PreparedStatement pst = connection.prepareStatement(query);
					int paramNum = 1;
					if (finalConsideredOneHour) {
						pst.setBoolean(paramNum, finalConsideredOneHour);
						paramNum++;
					}
					if (finalEstimatedEnd != null) {
						pst.setTimestamp(paramNum, new java.sql.Timestamp(finalEstimatedEnd.getTimeInMillis()));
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
						pst.setTimestamp(paramNum, new java.sql.Timestamp(finalTimesUpdateTS.getTimeInMillis()));
						paramNum++;
					}
					pst.setLong(paramNum, nodeInstanceId);
					pst.executeUpdate();	
				}
			};
			session.doWork(work);
			entityManager.refresh(ni);
		}
		
		logger.debug("NI " + ni.getId() + " processed");
	}

	private NodeInstance getPreviousNodeUpdatedLater(NodeInstance ni) {
		List<CPMNode> arriving = ni.getArrivingNodes();
		NodeInstance res = (NodeInstance) arriving.get(0);
		try {
			for (CPMNode one : arriving) {
				NodeInstance oneNI = (NodeInstance) one;
				// An arriving node without timesUpdateTS throws here; the catch keeps the best
				// node found before that point, which is at least the first.
				if (oneNI.getTimesUpdateTS().after(res.getTimesUpdateTS())) {
					res = oneNI;
				}
			}
		} catch (NullPointerException e) {
			logger.debug("Could not compare timestamps of arriving activities :-( Took a first one \\m/");
		}
		return res;
	}
}
