/*
 * Computes a critical-path schedule for a running process instance and writes it onto its node
 * instances. It also flags the nodes and transitions of a process definition that lie inside
 * loops. calculateCPM runs only when the "enable-cpm" property is true. It turns the instance into
 * a Model, prunes it along predefined decisions, and requires a single end node. It then fills in
 * sub-process durations and clears the stale values of unfinished node instances. Next it plans
 * either segment by segment between milestones or over the whole model, and finally refreshes
 * reminders of open tasks. detectLoops either honours transitions named "loop…" or unrolls the
 * definition into a tree and cuts the branches that revisit a node;
 * detectLoopsForLatestDefinitions applies it to every definition still in use.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.LoomException;
import com.solsarel.bpm.actionhandler.PredefinedDecisionHandler;
import com.solsarel.bpm.beans.CPMManager;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.newcpm.CPMHelper;
import com.solsarel.bpm.newcpm.MArc;
import com.solsarel.bpm.newcpm.MNode;
import com.solsarel.bpm.newcpm.Model;
import com.solsarel.bpm.newcpm.ModelHelper;
import com.solsarel.bpm.newcpm.TreeNode;
import com.solsarel.interception.LoomInjection;
import com.solsarel.security.CommonContextualRoleInterceptor;
import com.solsarel.security.ContextualRole;
import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.util.HibernateHelper;
import com.solsarel.util.annotations.ContextParameter;
import com.solsarel.util.calendar.BusinessCalendar;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.node.Decision;
import org.jbpm.graph.node.DecisionHandler;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.jpdl.exe.MilestoneInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * EJB implementation of abstraction of the CPM manager.
 */
@Stateless
@Interceptors(LoomInjection.class)
@WebService(name = "CPMManager", targetNamespace = "http://www.loom-gmbh.de/CPMManager", portName = "CPMManagerSOAP")
public class CPMManagerImpl implements CPMManager {
	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Used for every entity lookup and query in this bean, including the sub-process definitions
	 * read during planning.
	 */
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	/**
	 * Passed into the ExecutionContext built when a predefined decision handler is asked for its
	 * transition.
	 */
	private JbpmContext jbpmContext;

	/**
	 * {@inheritDoc}
	 */
	@Interceptors( { CommonContextualRoleInterceptor.class })
	@ContextualRolesAllowed( { @ContextualRole(name = "participant", target = ProcessInstance.class), @ContextualRole(name = "starter", target = ProcessDefinition.class), @ContextualRole(name = "owner", target = ProcessDefinition.class) })
	@Override
	public void calculateCPM(@ContextParameter(Class = ProcessInstance.class)
	long piId) {
		logger.debug("TS1");
		// Boolean.parseBoolean yields true only for "true" in any case; a null or any other value
		// leaves CPM switched off and the method returns at once.
		Boolean enableCpm = false;
		String strEnableCpm = DefaultConfiguration.getPropertyValue("enable-cpm");
		try {
			enableCpm = Boolean.parseBoolean(strEnableCpm);
		} catch (Exception e) {
			logger.warn(e);
		}
		if (!enableCpm) {
			return;
		}
		// find returns null for an unknown id, which leads to the warning branch at the end, so
		// nothing is planned and no reminders change.
		ProcessInstance processInstance = entityManager.find(ProcessInstance.class, piId);
		if (processInstance != null) {
			// The per-definition switch only skips planning; the reminder refresh further down
			// still runs for such instances.
			if (processInstance.getProcessDefinition().getCountCritical()) {
				// The map is filled while the model is built and is later read by
				// applySubModelToProcess, which looks up NodeInstances by MNode id.
				Map<Long, NodeInstance> idToNodeinstanceMap = new HashMap<Long, NodeInstance>();

				logger.debug("TS2");
				Model model = ModelHelper.convertToModelConsiderLoops(processInstance, idToNodeinstanceMap);
				logger.debug("TS3");

				// Predefined path is tried first
				boolean pPathExists = buildPredefinedPath(model, processInstance);
				logger.debug("TS4");
				// A successful predefined path has already checked for exactly one end node;
				// otherwise the unpruned model must have one. For example, two reachable end
				// states with an undecidable decision abort planning here.
				boolean singleEnd = pPathExists;
				if (!pPathExists) {
					singleEnd = model.getEndNodes().size() == 1;
				}
				// Order matters below: ProcessState nodes need their sub-process durations before
				// any timing pass, and unfinished instances are cleared so that any not matched
				// later keep no stale dates.
				if (singleEnd) {

					// Calculate sub-processes
					calculateDurationsForSubprocesses(model);

					logger.debug("TS5");
					// Make sure that the current time values from NodeInstances
					// are reset (stopped/updated).
					resetCalTimes(processInstance);

					logger.debug("TS6");
					// Do the milestone replanning of each segment
					boolean doMainCPM = true;
					// When the model has milestones, the whole-model pass is replaced by
					// per-segment backward planning. If the segments cannot be formed, neither
					// kind of planning runs.
					if (model.getMilestonesIdSet().size() > 0) {
						doMainCPM = false;
						// Mark last EndNode as EndStateMilestone if necessary
						model.enableEndStateMilestone();
						// A null result means the milestone order was rejected, which is handled
						// by the warning branch below.
						List<Model> subModels = ModelHelper.checkMilestonesOrderAndSplitModel(model);

						logger.debug("TS7");
						if (subModels != null) {

							// Each segment is written to the instance whether or not its durations
							// were rescaled; bpDone only chooses the log message.
							for (Model one : subModels) {
								boolean bpDone = performBackwardPlanning(one, processInstance);
								applySubModelToProcess(one, processInstance, idToNodeinstanceMap);
								if (bpDone) {
									logger.info("Submodel applied");
								} else {
									logger.info("Durations fit the next milestone, submodel skipped");
								}
							}
							logger.debug("TS8");
						} else {
							logger.warn("Milestones are not properly ordered or BP failed, BP and CPM aborted");
						}
					}
					logger.debug("TS61");
					if (doMainCPM) {
						// The whole-model pass computes the FAZ/FEZ/SAZ/SEZ numbers, marks the
						// critical path, then copies both onto the node instances and the overall
						// duration onto the process instance.
						CPMHelper.calculateEarliestAndLatestTimes(model);
						logger.debug("TS62");
						CPMHelper.markCriticalPath(model);
						logger.debug("TS63");
						logger.info("Main duration is " + model.getDuration());
						applyModelToProcess(model, processInstance);
						logger.debug("TS64");
					}
				} else {
					logger.info("Found multiple end states, CPM aborted");
				}
			} else {
				logger.debug(String.format("CPM disabled for ProcessDefinition [%s]", processInstance.getProcessDefinition().getName()));
			}

			// Update reminders of all open tasks of the process instance
			for (NodeInstance ni : processInstance.getNodeInstances()) {
				if (ni.getTaskInstances() != null) {
					for (TaskInstance ti : ni.getTaskInstances()) {
						if (ti.isOpen()) {
							ti.getTaskMgmtInstance().updateReminders(ti, entityManager);
						}
					}
				}
			}
		} else {
			logger.warn(String.format("ProcessInstance [%s] not found", piId));
		}
		logger.debug("TSX");
	}

	/**
	 * Completed node instances keep their values; every other instance loses its FAZ/FEZ/SAZ/SEZ
	 * dates (set to null) and numbers (set to 0), so one absent from the model ends up unplanned.
	 */
	private void resetCalTimes(ProcessInstance processInstance) {
		for (NodeInstance ni : processInstance.getNodeInstances()) {
			if (!ni.isCompleted()) {
				ni.setCalFAZ(null);
				ni.setCalFEZ(null);
				ni.setCalSAZ(null);
				ni.setCalSEZ(null);
				ni.setNumFAZ(0);
				ni.setNumFEZ(0);
				ni.setNumSAZ(0);
				ni.setNumSEZ(0);
			}
		}

	}

	private boolean checkAllMilestoneDatesSet(Model model) {
		boolean res = true;
		for (Long msId : model.getMilestonesIdSet()) {
			MNode ms = model.findNode(msId);
			if (ms.getMilestoneTime() == null) {
				res = false;
			}
		}
		return res;
	}

	/**
	 * Stretches or shrinks all positive node durations so that the segment's critical path fits
	 * the span between its start and end milestone times. It returns true only when a rescale
	 * happened. For example, a 600-minute milestone span and a 400-minute critical path give a
	 * ratio of 1.5, so a 100-minute node becomes 150 minutes.
	 */
	private boolean performBackwardPlanning(Model model, ProcessInstance processInstance) {
		boolean res = false;
		CPMHelper.markCriticalPath(model);

		// A segment of zero duration is left as is, without timing, and reports false.
		if (model.getDuration() > 0) {
			MNode endNode = model.getEndNodes().iterator().next();
			// An end node flagged as end-state milestone has no target date to fit, so durations
			// stay unchanged but times are still computed below. Other end nodes need a milestone
			// time, as does the start node.
			if (!endNode.isEndStateMilestone()) {
				Calendar calEnd = model.getEndNodes().iterator().next().getMilestoneTime();
				int dur = BusinessCalendar.calculateDuration(model.getStartNode().getMilestoneTime(), calEnd, processInstance.getCalendarProfil());
				// The business-calendar span is compared in date-number units. Equal values mean
				// the segment already fits, so nothing is rescaled.
				if (dur != model.getDuration()) {
					int msDur = BusinessCalendar.convertDateNumberToMinutes(dur);
					int cpDur = BusinessCalendar.convertDateNumberToMinutes(model.getDuration());
					double ratio = (double) msDur / (double) cpDur;
					for (MNode one : model.getNodes()) {
						if (one.getDuration() > 0) {
							int nodeDur = BusinessCalendar.convertDateNumberToMinutes(one.getDuration());
							// The cast truncates, so scaled durations round down to whole minutes,
							// e.g. 33 * 1.5 = 49.5 becomes 49.
							int newDur = (int) (nodeDur * ratio);
							one.setDuration(BusinessCalendar.convertMinutesToDateNumber(newDur));
						}
					}
					res = true;
				}

			}
			// Recomputed after rescaling so the written dates reflect the new durations.
			CPMHelper.calculateEarliestAndLatestTimes(model);
		}
		return res;
	}

	/**
	 * Walks the model depth-first from the start node. At a branching node that maps to a Decision
	 * it follows only the transition chosen by a PredefinedDecisionHandler; every other node
	 * pushes all its successors. Any branching decision without a handler, with another handler
	 * type, with a failing or null decision, or with a target outside its leaving nodes stops the
	 * walk and leaves the model untouched. Otherwise every unvisited node is removed, and the
	 * result is true only if exactly one end node remains.
	 */
	private boolean buildPredefinedPath(Model model, ProcessInstance pi) {
		boolean res = false;
		Set<MNode> visited = new HashSet<MNode>();
		Stack<MNode> stack = new Stack<MNode>();
		stack.push(model.getStartNode());
		Map<MNode, Decision> decisionsMap = buildDecisionsMap(model, pi);

		MNode pop = null;
		boolean decisionNotDefined = false;
		while (!stack.isEmpty() && !decisionNotDefined) {
			pop = stack.pop();
			visited.add(pop);
			// A branching node whose instance is not a Decision has no map entry and falls to the
			// else branch, so all of its successors are explored.
			if (model.getLeavingNodes(pop).size() > 1 && decisionsMap.get(pop) != null) {
				Decision dec = decisionsMap.get(pop);
				if (dec.getDecisionDelegation() != null) {
					// The handler is instantiated anew for each decision visited and must be a
					// PredefinedDecisionHandler to count.
					DecisionHandler handler = (DecisionHandler) dec.getDecisionDelegation().instantiate();
					if (handler instanceof PredefinedDecisionHandler) {
						// The decision is evaluated against the root token, so it sees the process
						// instance's current context.
						ExecutionContext executionContext = new ExecutionContext(pi.getRootToken(), jbpmContext);
						String strDefTrans = null;
						// An exception leaves strDefTrans null, which ends the walk like an
						// undefined decision.
						try {
							strDefTrans = handler.decide(executionContext);
						} catch (Exception e) {
							logger.info(String.format("Failed to process decision [%s]", dec));
						}
						if (strDefTrans != null) {
							Transition defTr = dec.getLeavingTransition(strDefTrans);
							// A null result means the chosen target is no longer a successor in
							// the model, so the path cannot be followed.
							MNode toMn = checkIfDefaultTransitionLeadsToLoop(defTr, pi, pop, model);
							if (toMn != null) {
								// Nodes already stacked or visited are not pushed again, which
								// keeps the walk finite on models with shared successors.
								if (!stack.contains(toMn) && !visited.contains(toMn)) {
									stack.push(toMn);
								} else {
									logger.debug(String.format("Node [%s] already iterated", toMn.getId()));
								}
							} else {
								decisionNotDefined = true;
							}
						} else {
							decisionNotDefined = true;
						}
					} else {
						decisionNotDefined = true;
						logger.info(String.format("Handler [%s] doesnt match predefined path", handler));
					}
				} else {
					decisionNotDefined = true;
					logger.info(String.format("Decision [%s] has no handler assigned", dec));
				}
			} else {
				for (MNode one : model.getLeavingNodes(pop)) {
					if (!stack.contains(one) && !visited.contains(one)) {
						stack.push(one);
					} else {
						logger.debug(String.format("Node [%s] already iterated", one.getId()));
					}
				}
			}
		}
		// Pruning happens only after a fully resolved walk; an aborted walk returns false with the
		// model unchanged.
		if (!decisionNotDefined) {
			Set<MNode> nodesToDelete = substractSets(model.getNodes(), visited);
			for (MNode one : nodesToDelete) {
				model.removeNode(one);
			}

			res = model.getEndNodes().size() == 1;
		}

		return res;
	}

	/**
	 * Maps each model node to its Decision when the matching node instance has more than one
	 * leaving node and its id exists in the model, which shows that model nodes carry NodeInstance
	 * ids. Hibernate lazy associations can hand back proxy subclasses of Node, so the instanceof
	 * test is made on the result of initProxy.
	 */
	private Map<MNode, Decision> buildDecisionsMap(Model model, ProcessInstance pi) {
		Map<MNode, Decision> map = new HashMap<MNode, Decision>();
		for (NodeInstance ni : pi.getNodeInstances()) {
			if (ni.getLeavingNodes().size() > 1 && model.findNode(ni.getId()) != null) {
				Node node = ni.getNode();
				node = (Node) HibernateHelper.initProxy(node);
				if (node instanceof Decision) {
					Decision dec = (Decision) node;
					map.put(model.findNode(ni.getId()), dec);
				}
			}
		}
		return map;
	}

	/**
	 * Resolves the transition's target Node to its NodeInstance, then returns the corresponding
	 * MNode only if it is still a successor of pop in the model; otherwise it returns null. A
	 * missing node instance raises LoomException from findNodeInstanceByNodeId, which is not
	 * caught on this path.
	 */
	private MNode checkIfDefaultTransitionLeadsToLoop(Transition defTr, ProcessInstance pi, MNode pop, Model model) {
		NodeInstance toNi = findNodeInstanceByNodeId(defTr.getTo().getId(), pi);
		logger.info(String.format("Next node in predefined path: [%s] %s", toNi.getId(), toNi.getName()));
		MNode toMn = null;
		if (ModelHelper.belongsToLeavingNodes(toNi.getId(), pop, model)) {
			toMn = model.findNode(toNi.getId());
		} else {
			logger.warn("Target node of leaving transition was removed in previous iteration, transition probably leads to loop.");
		}
		return toMn;
	}

	/**
	 * Linear scan over all node instances; if several share the node id, the last one wins. None
	 * at all throws LoomException.
	 */
	private NodeInstance findNodeInstanceByNodeId(Long nodeId, ProcessInstance pi) {
		NodeInstance ni = null;
		for (NodeInstance one : pi.getNodeInstances()) {
			if (one.getNode().getId().equals(nodeId)) {
				ni = one;
			}
		}
		if (ni == null) {
			throw new LoomException(String.format("NodeInstance of Node (%s) not found in ProcessInstance(%s)", nodeId, pi.getId()));
		}
		return ni;
	}

	/**
	 * Returns the members of setFrom whose id matches no member of set, by a nested scan costing
	 * size(setFrom) times size(set) comparisons.
	 */
	private Set<MNode> substractSets(Set<MNode> setFrom, Set<MNode> set) {
		Set<MNode> res = new HashSet<MNode>();
		for (MNode fOne : setFrom) {
			boolean found = false;
			for (MNode two : set) {
				if (fOne.getId() == two.getId()) {
					found = true;
				}
			}
			if (!found) {
				res.add(fOne);
			}
		}
		return res;
	}

	private void buildPositivePath(Model model) {
		MNode positiveEnd = null;
		Iterator<MNode> iter = model.getEndNodes().iterator();
		while (iter.hasNext() && positiveEnd == null) {
			MNode mne = iter.next();
			Stack<MNode> stack = new Stack<MNode>();
			stack.push(mne);
			MNode pop = null;
			while (!stack.isEmpty()) {
				pop = stack.pop();
				pop.setOnPositivePath(true);
				for (MNode one : model.getArrivingNodes(pop)) {
					stack.push(one);
				}
			}
			if (pop.getId() == model.getStartNode().getId()) {
				positiveEnd = pop;
			} else {
				resetMarkers(model);
			}
		}
		if (positiveEnd != null) {
			logger.info("Positive path found");
			Set<MNode> nodesToDelete = new HashSet<MNode>();
			for (MNode mn : model.getNodes()) {
				if (!mn.isOnPositivePath()) {
					nodesToDelete.add(mn);
				}
			}
			for (MNode one : nodesToDelete) {
				model.removeNode(one);
			}
		} else {
			logger.warn("Positive path not found");
		}
	}

	private void resetMarkers(Model model) {
		for (MNode mn : model.getNodes()) {
			mn.setOnPositivePath(false);
		}
	}

	/**
	 * Gives each ProcessState node the critical-path duration of its sub-process definition. Each
	 * sub-model has its loops cut and its own sub-processes resolved recursively before its
	 * critical path is marked.
	 */
	private void calculateDurationsForSubprocesses(Model model) {
		logger.info("Found " + model.getNodesWithSubProcesses().size() + " ProcessState nodes");
		for (MNode mn : model.getNodesWithSubProcesses()) {
			Long pdId = model.getSubProcessId(mn.getId());
			ProcessDefinition subPd = entityManager.find(ProcessDefinition.class, pdId);

			Model subModel = ModelHelper.convertToModel(subPd);
			detectAndRemoveLoops(subModel);
			calculateDurationsForSubprocesses(subModel);
			CPMHelper.markCriticalPath(subModel);
			mn.setDuration(subModel.getDuration());
			logger.info("Duration is " + mn.getDuration());
		}
	}

	/**
	 * Writes a milestone segment onto node instances, taking dates from the segment start's
	 * milestone time plus each node's offsets. Unlike applyModelToProcess, it does not copy the
	 * numeric offsets and sets the duration of every unfinished node. MNodes with no entry in the
	 * map are skipped, and completed instances get only the critical flag.
	 */
	private void applySubModelToProcess(Model model, ProcessInstance processInstance, Map<Long, NodeInstance> idToNodeinstanceMap) {

		Calendar startTime = model.getStartNode().getMilestoneTime();
		CalendarProfil calendarProfil = processInstance.getCalendarProfil();

		for (MNode mn : model.getNodes()) {
			NodeInstance ni = idToNodeinstanceMap.get(mn.getId());

			if (ni != null) {
				ni.setCritical(mn.isCritical());

				if (!ni.isCompleted()) {
					Calendar faz = BusinessCalendar.addDuration(startTime, mn.getNumFAZ(), calendarProfil);
					Calendar fez = BusinessCalendar.addDuration(startTime, mn.getNumFEZ(), calendarProfil);
					// Normalize dates
					faz = normalize(faz, calendarProfil);
					ni.setCalFAZ(faz);
					fez = normalize(fez, calendarProfil);
					ni.setCalFEZ(fez);

					Calendar saz = BusinessCalendar.addDuration(startTime, mn.getNumSAZ(), calendarProfil);
					// Normalize dates
					saz = normalize(saz, calendarProfil);
					ni.setCalSAZ(saz);

					Calendar sez = BusinessCalendar.addDuration(startTime, mn.getNumSEZ(), calendarProfil);
					// Normalize dates
					sez = normalize(sez, calendarProfil);
					ni.setCalSEZ(sez);

					ni.setDuration(mn.getDuration());
				}
			}
		}
	}

	/**
	 * Copies the whole-model result onto every node instance found in the model. Numeric offsets
	 * are always stored, while calendar dates are only derived when a start time exists.
	 */
	private void applyModelToProcess(Model model, ProcessInstance processInstance) {

		Calendar startTime = determineStartTime(processInstance);
		CalendarProfil calendarProfil = processInstance.getCalendarProfil();

		for (NodeInstance ni : processInstance.getNodeInstances()) {
			MNode mn = model.findNode(ni.getId());

			if (mn != null) {
				ni.setCritical(mn.isCritical());

				if (!ni.isCompleted()) {
					ni.setNumFAZ(mn.getNumFAZ());
					ni.setNumFEZ(mn.getNumFEZ());
					ni.setNumSAZ(mn.getNumSAZ());
					ni.setNumSEZ(mn.getNumSEZ());
					if (startTime != null) {
						Calendar faz = BusinessCalendar.addDuration(startTime, ni.getNumFAZ(), calendarProfil);
						Calendar fez = BusinessCalendar.addDuration(startTime, ni.getNumFEZ(), calendarProfil);
						// Normalize dates
						faz = normalize(faz, calendarProfil);
						ni.setCalFAZ(faz);
						fez = normalize(fez, calendarProfil);
						ni.setCalFEZ(fez);

						Calendar saz = BusinessCalendar.addDuration(startTime, ni.getNumSAZ(), calendarProfil);
						// Normalize dates
						saz = normalize(saz, calendarProfil);
						ni.setCalSAZ(saz);

						Calendar sez = BusinessCalendar.addDuration(startTime, ni.getNumSEZ(), calendarProfil);
						// Normalize dates
						sez = normalize(sez, calendarProfil);
						ni.setCalSEZ(sez);
						// A milestone instance takes its SEZ as its milestone date.
						if (ni instanceof MilestoneInstance) {
							((MilestoneInstance) ni).setMilestoneDate(ni.getCalSEZ());
						}
					}
					// Only ProcessState nodes take over the model duration, which holds the
					// sub-process duration computed earlier.
					Node node = ni.getNode();
					node = (Node) HibernateHelper.initProxy(node);
					if (node instanceof ProcessState) {
						ni.setDuration(mn.getDuration());
					}
				}
			}
		}
		processInstance.setDuration(model.getDuration());

	}

	/**
	 * Starts from the creation time or, if set, the scheduled start. It then moves forward to the
	 * latest real end among completed node instances. For example, a start of 09:00 and completed
	 * ends of 10:00 and 11:30 yield 11:30.
	 */
	private Calendar determineStartTime(ProcessInstance processInstance) {
		Calendar startTime = processInstance.getCreationTimeStamp();
		if (processInstance.getScheduledStart() != null) {
			startTime = processInstance.getScheduledStart();
		} else if (processInstance.getScheduledEnd() != null) {
			// Start time derived from a scheduled end is not supported
			throw new LoomException("Not yet implemented");
		}
		// Override it with completed events if any
		for (NodeInstance ni : processInstance.getNodeInstances()) {
			// Expects every completed node instance to carry a real end.
			if (ni.isCompleted() && ni.getRealEnd().after(startTime)) {
				startTime = ni.getRealEnd();
			}
		}
		return startTime;
	}

	/**
	 * Adds one unit through the calendar profile and subtracts it again, so each stored date is
	 * the position BusinessCalendar returns for that round trip rather than the raw sum.
	 */
	private static Calendar normalize(Calendar val, CalendarProfil calendarProfil) {
		// Normalize dates
		Calendar cal = BusinessCalendar.addDuration(val, 1, calendarProfil);
		return BusinessCalendar.subtractDuration(cal, 1, calendarProfil);
	}

	/**
	 * If the tree cannot be built within the time limit, the model is left with its loops.
	 */
	private void detectAndRemoveLoops(Model model) {
		logger.info("Detecting loops");

		TreeNode<MNode> root = convertModelToTree(model);
		if (root != null) {
			Set<MArc> arcsToDelete = removeBranchesOfLoops(root);
			applyTreeToModel(root, model, arcsToDelete);
		}
	}

	/**
	 * Keeps only the model nodes still present in the pruned tree. It then removes each cut arc
	 * from the leaving list of its source and the arriving list of its target, where those nodes
	 * survive.
	 */
	private void applyTreeToModel(TreeNode<MNode> root, Model model, Set<MArc> arcsToDelete) {
		Set<MNode> treeNodesSet = new HashSet<MNode>();
		Stack<TreeNode<MNode>> stack = new Stack<TreeNode<MNode>>();
		stack.push(root);
		while (!stack.isEmpty()) {
			TreeNode<MNode> currentLeaf = stack.pop();
			treeNodesSet.add(currentLeaf.getData());
			for (TreeNode<MNode> child : currentLeaf.getChildren()) {
				stack.push(child);
			}
		}
		Set<MNode> nodesToRemove = new HashSet<MNode>();
		for (MNode one : model.getNodes()) {
			if (!treeNodesSet.contains(one)) {
				nodesToRemove.add(one);
			}
		}
		for (MNode one : nodesToRemove) {
			model.removeNode(one);
		}

		for (MArc arc : arcsToDelete) {
			MNode from = model.findNode(arc.getFrom().getId());
			if (from != null) {
				model.removeFromLeavingNodes(from, arc.getTo().getId());
			}
			MNode to = model.findNode(arc.getTo().getId());
			if (to != null) {
				model.removeFromArrivingNodes(to, arc.getFrom().getId());
			}
		}
	}

	/**
	 * Repeatedly takes a marked tree node, climbs while the parent has a single child, and
	 * collects the arcs passed. At the first ancestor with several children it detaches that chain
	 * and keeps the arcs. For S→D, D→E, D→A, A→D, the marked D climbs to A, stops at D (two
	 * children), and yields arcs A→D and D→A, detaching A.
	 */
	private Set<MArc> removeBranchesOfLoops(TreeNode<MNode> root) {
		Set<MArc> res = new HashSet<MArc>();

		TreeNode<MNode> vh = findVisyachayaHren(root);
		while (vh != null) {
			Set<MArc> arcs = new HashSet<MArc>();
			// detect start of the loop
			while (vh.getParent() != null && vh.getParent().getChildren().size() == 1) {
				arcs.add(new MArc(vh.getParent().getData(), vh.getData()));
				vh = vh.getParent();
			}
			// add last part of the path before loop
			if (vh.getParent() != null && vh.getParent().getChildren().size() > 1) {
				arcs.add(new MArc(vh.getParent().getData(), vh.getData()));
				vh.getParent().getChildren().remove(vh);
				res.addAll(arcs);
			}

			// for the next iteration
			vh = findVisyachayaHren(root);

		}
		return res;
	}

	/**
	 * Depth-first search for the first marked tree node, or null when none is left. Marked nodes
	 * are never expanded, so they are leaves.
	 */
	private TreeNode<MNode> findVisyachayaHren(TreeNode<MNode> root) {
		Stack<TreeNode<MNode>> stack = new Stack<TreeNode<MNode>>();
		stack.push(root);
		TreeNode<MNode> found = null;
		while (!stack.isEmpty() && found == null) {
			TreeNode<MNode> currentLeaf = stack.pop();
			if (currentLeaf.isMarked()) {
				found = currentLeaf;
			} else {

				for (TreeNode<MNode> child : currentLeaf.getChildren()) {
					stack.push(child);
				}
			}
		}
		return found;
	}

	/**
	 * Unrolls every path from the start node into a tree; a node already on its own ancestor path
	 * is marked and not expanded. Tree size grows with the number of distinct paths, hence the
	 * time limit. Long.parseLong throws NumberFormatException for a missing or non-numeric
	 * property, which keeps the 10000 ms default.
	 */
	private TreeNode<MNode> convertModelToTree(Model model) {
		long start = System.currentTimeMillis();
		long limit = 10000;
		try {
			limit = Long.parseLong(DefaultConfiguration.getPropertyValue("loop-detect-limit"));
		} catch (NumberFormatException ex) {
			logger.warn("Property 'loop-detect-limit' failed to be parsed, fallback to 10sec");
		}
		boolean abort = false;
		TreeNode<MNode> root = new TreeNode<MNode>(model.getStartNode());
		Stack<TreeNode<MNode>> stack = new Stack<TreeNode<MNode>>();
		stack.push(root);
		while (!stack.isEmpty() && !abort) {
			// The limit is checked before each pop. Exceeding it returns null, so callers skip
			// loop removal.
			if (!timeLimitReached(start, limit)) {
				TreeNode<MNode> currentLeaf = stack.pop();
				if (existsInPathAbove(currentLeaf)) {
					currentLeaf.setMarked(true);
				} else {

					for (MNode sibling : model.getLeavingNodes(currentLeaf.getData())) {
						TreeNode<MNode> child = currentLeaf.addChild(sibling);
						stack.push(child);
					}
				}
			} else {
				abort = true;
				root = null;
				logger.warn(String.format("Loop detection was aborted after %s ms", limit));
			}
		}
		return root;
	}

	private boolean timeLimitReached(long start, long limit) {
		boolean res = false;
		// The limit is exclusive: exactly limit milliseconds elapsed still counts as within time.
		if ((System.currentTimeMillis() - start) > limit) {
			res = true;
		}
		return res;
	}

	private TreeNode<MNode> cloneBranch(TreeNode<MNode> original) {
		TreeNode<MNode> newRoot = new TreeNode<MNode>(original.getData());
		Stack<Pair> stack = new Stack<Pair>();
		stack.push(new Pair(newRoot, original));
		while (!stack.isEmpty()) {
			Pair pop = stack.pop();
			for (TreeNode<MNode> one : pop.value2.getChildren()) {
				TreeNode<MNode> newOne = pop.value1.addChild(one.getData());
				stack.push(new Pair(newOne, one));
			}
		}
		return newRoot;
	}

	class Pair {
		private TreeNode<MNode> value1;
		private TreeNode<MNode> value2;

		public Pair(TreeNode<MNode> val1, TreeNode<MNode> val2) {
			value1 = val1;
			value2 = val2;
		}
	}

	/**
	 * Compares the leaf's node with each ancestor's using equals. A root, having no parent, is
	 * never reported.
	 */
	private boolean existsInPathAbove(TreeNode<MNode> leaf) {
		boolean found = false;
		TreeNode<MNode> currentLeaf = leaf;
		while (currentLeaf.getParent() != null && !found) {
			if (currentLeaf.getParent().getData().equals(leaf.getData())) {
				found = true;
			} else {
				currentLeaf = currentLeaf.getParent();
			}
		}
		return found;
	}

	@Override
	public boolean detectLoops(ProcessDefinition pd) throws LoomException {
		logger.debug("PDTS1");
		Boolean enableCpm = false;
		String strEnableCpm = DefaultConfiguration.getPropertyValue("enable-cpm");
		try {
			enableCpm = Boolean.parseBoolean(strEnableCpm);
		} catch (Exception e) {
			logger.warn(e);
		}
		if (!enableCpm) {
			return true;
		}
		// Manual "loop" names take precedence. When present, automatic detection is skipped, and
		// it never runs for definitions not counted as critical.
		if (pd.getCountCritical() && !applyManuallyMarkedLoops(pd)) {
			try {
				logger.debug("PDTS2");
				Model model = ModelHelper.convertToModel(pd);
				logger.debug("PDTS3");
				detectAndRemoveLoops(model);
				logger.debug("PDTS4");
				Set<Long> set;
				// Nodes dropped from the model are in a loop. For surviving nodes, transitions
				// whose other endpoint was cut from their arriving or leaving set are flagged.
				for (Node node : pd.getNodes()) {
					if (model.findNode(node.getId()) == null) {
						node.setInLoop(true);
					} else {
						// Check arrival transitions
						MNode mn = model.findNode(node.getId());
						set = model.getRemovedArrivingNodesIdMap().get(mn);
						if (set != null) {
							for (Long id : set) {
								for (Transition tr : node.getArrivingTransitions()) {
									if (tr.getFrom().getId().equals(id)) {
										tr.setInLoop(true);
									}
								}
							}
						}
						// Check leaving transitions
						set = model.getRemovedLeavingNodesIdMap().get(mn);
						if (set != null) {
							for (Long id : set) {
								for (Transition tr : node.getLeavingTransitions()) {
									if (tr.getTo().getId().equals(id)) {
										tr.setInLoop(true);
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Any failure returns false, though flags set before it remain set.
				return false;
			}
		}
		return true;
	}

	/**
	 * If any transition name starts with "loop" (case-insensitive), every transition reachable
	 * from the start state without crossing such a transition stays out of the loop. All others
	 * are flagged inLoop. A transition with a null name is not treated as a loop transition.
	 */
	private boolean applyManuallyMarkedLoops(ProcessDefinition pd) {
		boolean trNameStartWithLoop = false;
		// Collects every leaving transition once per id so all can be flagged after the walk.
		Map<Long, Transition> trMap = new HashMap<Long, Transition>();
		for (Node n : pd.getNodes()) {
			for (Transition tr : n.getLeavingTransitions()) {
				if (nameStartsWithLoop(tr.getName())) {
					trNameStartWithLoop = true;
				}
				if (trMap.get(tr.getId()) == null) {
					trMap.put(tr.getId(), tr);
				}
			}
		}
		if (trNameStartWithLoop) {
			Set<Long> visitedTrIdsSet = new HashSet<Long>();
			Stack<Node> stack = new Stack<Node>();
			// Walks from the start state across non-loop transitions, using each transition id
			// once. Nodes may be pushed more than once, but the walk still ends. Every transition
			// never crossed is flagged inLoop.
			stack.push(pd.getStartState());
			logger.debug("TR1");
			while (!stack.isEmpty()) {
				Node pop = stack.pop();
				for (Transition leaveTr : pop.getLeavingTransitions()) {
					if (!nameStartsWithLoop(leaveTr.getName()) && !visitedTrIdsSet.contains(leaveTr.getId())) {
						stack.push(leaveTr.getTo());
						visitedTrIdsSet.add(leaveTr.getId());
					}
				}
			}
			logger.debug("TR2");
			for (Long id : trMap.keySet()) {
				if (!visitedTrIdsSet.contains(id)) {
					trMap.get(id).setInLoop(true);
				}
			}
			logger.debug("TR3");
		}
		logger.debug("TR4");
		// Tells detectLoops whether automatic detection must be skipped.
		return trNameStartWithLoop;
	}

	private boolean nameStartsWithLoop(String name) {
		return name != null && name.toLowerCase().startsWith("loop");
	}

	@Override
	public void detectLoopsForLatestDefinitions() throws LoomException {
		// First query: definitions with unfinished, non-archived instances. Second query: the
		// highest published version of each definition name. The combined list can repeat a
		// definition, so pdSet ensures each id is processed once.
		String strQuery = "SELECT DISTINCT pi.processDefinition FROM ProcessInstance pi WHERE " + " pi.end IS null AND pi.archive = false";

		List<ProcessDefinition> resultList = entityManager.createQuery(strQuery).getResultList();
		strQuery = "SELECT DISTINCT pd FROM ProcessDefinition pd WHERE " 
				+ "pd.version = (SELECT max(def.version) FROM ProcessDefinition def WHERE def.published = true AND def.name = pd.name) ";
		resultList.addAll(entityManager.createQuery(strQuery).getResultList());
		Set<Long> pdSet = new HashSet<Long>(); 
		for (ProcessDefinition one : resultList) {
			if (!pdSet.contains(one.getId())) {
				logger.debug(String.format("Processing %s", one.getName()));
				detectLoops(one);
				pdSet.add(one.getId());
			}
		}
		logger.info("CPMManager.detectLoopsForLatestDefinitions() done");
	}
}
