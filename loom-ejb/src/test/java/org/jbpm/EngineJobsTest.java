/*
 * Runs the process engine directly against the UNIT_TEST database. Before each test, caller() gets
 * an entity manager and a jbpm context the way beans get them and makes the super client's admin
 * the acting user; deploy, start and openTask then share em and ctx. The definition built by
 * jpdl() has a task node, a decision, a fork/join pair and an optional sub-process state, and the
 * tests parse, persist, signal and end instances of it. PathDecision routes the decision by the
 * "path" variable that start() sets. CountingHandler keeps a static count that tests reset to 0
 * before they read it.
 */
package org.jbpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solsarel.CoreTestBase;
import com.solsarel.TestInitialContextFactory;
import com.solsarel.graph.entities.ShapeNode;
import com.solsarel.identity.entities.User;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.log.variableinstance.StringUpdateLog;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.CurrentlyProcessedAction;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.Decision;
import org.jbpm.graph.node.DecisionHandler;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.StartState;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.jpdl.par.JpdlProcessArchive;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the process engine (org.jbpm fork) against the UNIT_TEST database, with the jbpm
 * context the beans get from InjectionHelper.
 */
public class EngineJobsTest extends CoreTestBase {

	/** a caller of the engine as the beans are: entity manager and jbpm context injected */
	public static class Caller {
		/**
		 * Both fields are left for bean() to fill; caller() then copies them into the test's own
		 * fields.
		 */
		@PersistenceContext(unitName = "UNIT_TEST")
		EntityManager entityManager;
		JbpmContext jbpmContext;
	}

	/** counts node-enter events of the node it is attached to; also runs on boundary escalations */
	public static class CountingHandler implements ActionHandler {
		private static final long serialVersionUID = 1L;
		/**
		 * Static so a test can read it after the engine has run the handler, whatever handler
		 * instance the engine created; tests reset it before each use.
		 */
		static int count;

		@Override
		public void execute(ExecutionContext executionContext) {
			count++;
			// Storing the node name lets a test check which node fired the event.
			executionContext.setVariable("entered", executionContext.getNode().getName());
		}
	}

	/** takes the transition named by the process variable "path" */
	public static class PathDecision implements DecisionHandler {
		private static final long serialVersionUID = 1L;

		@Override
		public String decide(ExecutionContext executionContext) {
			// The value must be one of the decision's transition names: parallel, skip or, when a
			// sub-process is given, sub.
			return (String) executionContext.getVariable("path");
		}
	}

	private EntityManager em;
	private JbpmContext ctx;

	@Before
	public void caller() throws Exception {
		// Installed before bean() so this naming setup is in place while the caller is injected.
		TestInitialContextFactory.install();
		Caller caller = bean(Caller.class);
		em = caller.entityManager;
		ctx = caller.jbpmContext;
		// The super client's admin becomes the acting user; the swimlane and task assertions later
		// expect tasks to go to this user.
		ctx.setUser((User) em.createQuery("select u from User u where u.name = 'admin' and u.client.name = 'super'")
				.getSingleResult());
	}

	/**
	 * The definition runs from start into review, a task node with task approve for swimlane
	 * clerk, one CountingHandler on node-enter and two named 1h and 2h on boundary escalation,
	 * then into the check decision. duration '3;1' parses to duration 3 and urgent duration 1.
	 * With subProcess null there are eight nodes: start, review, check, split, wait-a, wait-b,
	 * merge and end. With a name, a ninth node call runs that process, reached by transition sub.
	 */
	private static String jpdl(String name, String subProcess) {
		return "<process-definition name='" + name + "'>"
				+ "<swimlane name='clerk'><assignment class='com.solsarel.bpm.beans.impl.LoomExpressionAssignmentHandlerImpl'>"
				+ "<expression>previous</expression></assignment></swimlane>"
				+ "<start-state name='start'><transition to='review'/></start-state>"
				+ "<task-node name='review' duration='3;1'>"
				+ "<event type='node-enter'><action name='count' class='" + CountingHandler.class.getName() + "'/></event>"
				+ "<event type='node-boundary-escalation'><action name='1h' class='" + CountingHandler.class.getName() + "'/>"
				+ "<action name='2h' class='" + CountingHandler.class.getName() + "'/></event>"
				+ "<task name='approve' swimlane='clerk'/><transition to='check'/></task-node>"
				+ "<decision name='check'><handler class='" + PathDecision.class.getName() + "'/>"
				+ "<transition name='parallel' to='split'/><transition name='skip' to='end'/>"
				+ (subProcess != null ? "<transition name='sub' to='call'/>" : "") + "</decision>"
				+ (subProcess != null ? "<process-state name='call'><sub-process name='" + subProcess + "'/>"
						+ "<transition to='end'/></process-state>" : "")
				+ "<fork name='split'><transition name='a' to='wait-a'/><transition name='b' to='wait-b'/></fork>"
				+ "<state name='wait-a'><transition to='merge'/></state>"
				+ "<state name='wait-b'><transition to='merge'/></state>"
				+ "<join name='merge'><transition to='end'/></join>"
				+ "<end-state name='end'/></process-definition>";
	}

	/**
	 * Packs the definition as processdefinition.xml together with a gpd.xml layout and a
	 * processimage.png entry, so the archive parsers for image and graphics have entries to read.
	 * The image is only the four-byte PNG signature.
	 */
	private static byte[] par(String jpdl) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("processdefinition.xml"));
		zip.write(jpdl.getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("gpd.xml"));
		zip.write("<root-container><node name='start' x='20' y='20' width='80' height='40'><edge/></node></root-container>"
				.getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("processimage.png"));
		zip.write(new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		// close finishes the zip before the bytes are taken; reading the bytes earlier would give
		// an incomplete archive.
		zip.close();
		return bytes.toByteArray();
	}

	private ProcessDefinition deploy(String jpdl) throws Exception {
		// Parses plain XML bytes, not a zip, and sets version 1 by hand. flush writes the rows so
		// that later queries and sub-process lookups by name find them.
		ProcessDefinition pd = new JpdlProcessArchive(jpdl.getBytes("UTF-8")).parseProcessDefinition();
		pd.setVersion(1);
		em.persist(pd);
		em.flush();
		return pd;
	}

	private ProcessInstance start(ProcessDefinition pd, String path) {
		ProcessInstance pi = new ProcessInstance(pd, ctx);
		// The path variable is set before the first signal, so the decision finds it whenever the
		// token reaches check.
		pi.getContextInstance().setVariable("path", path);
		ctx.save(pi);
		// This signal leaves start and stops in review, where the approve task is created.
		pi.getRootToken().signal(ctx);
		return pi;
	}

	/**
	 * Returns the first open task instance, or null if there is none; right after start() only
	 * approve is open.
	 */
	private TaskInstance openTask(ProcessInstance pi) {
		for (TaskInstance ti : pi.getTaskMgmtInstance().getTaskInstances()) {
			if (ti.isOpen()) {
				return ti;
			}
		}
		return null;
	}

	@Test
	public void parseAndPersistProcessArchive() throws Exception {
		String name = unique("par");
		ProcessDefinition pd = new JpdlProcessArchive(par(jpdl(name, null))).parseProcessDefinition();
		// the archive parsers ran: image, graphics, CPM durations
		assertEquals("processimage.png", pd.getImageName());
		// The graphics parser turns gpd.xml into a ShapeNode that waits among the beans still to
		// be persisted.
		assertTrue(pd.getTempBeansToPersist().stream().anyMatch(o -> o instanceof ShapeNode));
		assertEquals(3, pd.getNode("review").getDuration());
		assertEquals(Integer.valueOf(1), pd.getNode("review").getDurationUrgent());
		em.persist(pd);
		em.flush();
		// clear detaches everything, so find reads from the database and the checks below test the
		// stored mapping rather than the parsed objects.
		em.clear();

		ProcessDefinition loaded = em.find(ProcessDefinition.class, pd.getId());
		assertTrue(loaded.getStartState() instanceof StartState);
		assertTrue(loaded.getNode("review") instanceof TaskNode);
		assertTrue(loaded.getNode("check") instanceof Decision);
		assertTrue(loaded.getNode("split") instanceof Fork);
		assertTrue(loaded.getNode("merge") instanceof Join);
		assertTrue(loaded.getNode("end") instanceof EndState);
		assertEquals("approve", ((TaskNode) loaded.getNode("review")).getTasks().iterator().next().getName());
		assertEquals("clerk", loaded.getTaskMgmtDefinition().getSwimlane("clerk").getName());
		assertEquals(2, loaded.getNode("split").getLeavingTransitions().size());
		List<?> nodes = em.createNamedQuery("node.list.by.processdefinition").setParameter("pdId", pd.getId()).getResultList();
		// Eight nodes, as jpdl() defines them without a sub-process.
		assertEquals(8, nodes.size());
	}

	@Test
	public void startInstance() throws Exception {
		ProcessDefinition pd = deploy(jpdl(unique("start"), null));
		// The instance is only constructed, not signalled, so the root token still stands on the
		// start state.
		ProcessInstance pi = new ProcessInstance(pd, ctx);
		assertNotNull(pi.getId());
		assertSame(pd.getStartState(), pi.getRootToken().getNode());
		assertNotNull(pi.getContextInstance());
		assertNotNull(pi.getTaskMgmtInstance());
		assertNotNull(pi.getLoggingInstance());
		assertFalse(pi.hasEnded());
	}

	@Test
	public void signalDecisionForkJoinAndSubProcess() throws Exception {
		String subName = unique("sub");
		deploy("<process-definition name='" + subName + "'><start-state name='s'><transition to='hold'/></start-state>"
				+ "<state name='hold'><transition to='e'/></state><end-state name='e'/></process-definition>");
		ProcessDefinition pd = deploy(jpdl(unique("signal"), subName));

		// decision by handler to the fork: two child tokens wait; the join merges them
		ProcessInstance pi = start(pd, "parallel");
		openTask(pi).end(ctx);
		Token root = pi.getRootToken();
		assertEquals("split", root.getNode().getName());
		assertEquals(2, root.getChildren().size());
		root.getChild("a").signal(ctx);
		// After only child a has arrived, the join keeps waiting for b, so the instance has not
		// ended.
		assertFalse(pi.hasEnded());
		root.getChild("b").signal(ctx);
		assertTrue(pi.hasEnded());
		assertEquals("end", root.getNode().getName());

		// named transition into the process state: the sub-process runs and resumes the super token
		ProcessInstance pi2 = start(pd, "sub");
		openTask(pi2).end(ctx);
		Token superToken = pi2.getRootToken();
		assertEquals("call", superToken.getNode().getName());
		ProcessInstance sub = superToken.getSubProcessInstance();
		assertEquals("hold", sub.getRootToken().getNode().getName());
		// null asks for the default leaving transition, the only one hold has.
		sub.getRootToken().signal(sub.getProcessDefinition().getNode("hold").getLeavingTransition(null), ctx);
		assertTrue(sub.hasEnded());
		assertTrue(pi2.hasEnded());
		em.flush();
	}

	@Test
	public void subProcessByNameStartsItsLatestVersion() throws Exception {
		String subName = unique("sub");
		String sub = "<process-definition name='" + subName + "'><start-state name='s'><transition to='hold'/></start-state>"
				+ "<state name='hold'><transition to='e'/></state><end-state name='e'/></process-definition>";
		deploy(sub);
		ProcessDefinition pd = deploy(jpdl(unique("latest"), subName));
		ProcessInstance pi = start(pd, "sub");
		openTask(pi).end(ctx);
		// With only one version of the sub-process deployed, the sub-process instance runs version
		// 1.
		assertEquals(Integer.valueOf(1), pi.getRootToken().getSubProcessInstance().getProcessDefinition().getVersion());

		// The same name is persisted again as version 2; the next start must pick this newest
		// definition, checked by object identity.
		ProcessDefinition sub2 = new JpdlProcessArchive(sub.getBytes("UTF-8")).parseProcessDefinition();
		sub2.setVersion(2);
		em.persist(sub2);
		em.flush();
		ProcessInstance pi2 = start(pd, "sub");
		openTask(pi2).end(ctx);
		assertSame(sub2, pi2.getRootToken().getSubProcessInstance().getProcessDefinition());
	}

	@Test
	public void taskListHoldsTaskAssignedByActorIdOnly() throws Exception {
		TaskInstance ti = openTask(start(deploy(jpdl(unique("actorid"), null)), "skip"));
		// The actor entity is cleared and only the actor id string remains, so the task list must
		// find the task by that id alone.
		ti.setActor(null);
		ti.setActorId("clerk@example.com");
		// flush writes the change so the task list query sees it.
		em.flush();
		assertTrue(ctx.getTaskList("clerk@example.com").contains(ti));
	}

	@Test
	public void taskInstanceByFactoryAssignedAndEnded() throws Exception {
		ProcessDefinition pd = deploy(jpdl(unique("task"), null));
		ProcessInstance pi = start(pd, "skip");
		TaskInstance ti = openTask(pi);
		assertEquals("approve", ti.getName());
		assertNotNull(ti.getId());
		// The task belongs to the node instance of the root token standing in review.
		assertSame(pi.getRootToken().getNodeInstance(), ti.getNodeInstance());
		assertEquals(ctx.getUser(), ti.getActor());
		assertEquals(ctx.getUser(), pi.getTaskMgmtInstance().getSwimlaneInstance("clerk").getActor());

		// With path skip, ending the task leads through check straight to end, so the whole
		// instance ends.
		ti.end(ctx);
		assertFalse(ti.isOpen());
		assertNotNull(ti.getEnd());
		assertTrue(pi.hasEnded());
		em.flush();
	}

	@Test
	public void actionHandlersOnEvents() throws Exception {
		ProcessDefinition pd = deploy(jpdl(unique("event"), null));
		CountingHandler.count = 0;
		ProcessInstance pi = start(pd, "skip");
		// One node-enter at review; neither escalation action has run yet.
		assertEquals(1, CountingHandler.count);
		assertEquals("review", pi.getContextInstance().getVariable("entered"));

		// a boundary escalation runs only the action that is due
		Node review = pd.getNode("review");
		// The context is built by hand and 2h is marked as the action being processed. Firing the
		// escalation must then run only that action, so the count goes from 1 to 2, not to 3.
		ExecutionContext executionContext = new ExecutionContext(pi.getRootToken(), ctx);
		executionContext.setCurrentlyProcessedAction(new CurrentlyProcessedAction(pi.getRootToken().getNodeInstance(),
				review.getEvent("node-boundary-escalation").getActionForName("2h"), review.getEvent("node-boundary-escalation")));
		review.fireEvent("node-boundary-escalation", executionContext);
		assertEquals(2, CountingHandler.count);
	}

	@Test
	public void eventActionRunsTheProcessActionItNames() throws Exception {
		// The event's action has only ref-name, so it must resolve to the process-level action
		// named count and run CountingHandler.
		ProcessDefinition pd = deploy("<process-definition name='" + unique("ref") + "'>"
				+ "<action name='count' class='" + CountingHandler.class.getName() + "'/>"
				+ "<start-state name='start'><transition to='wait'/></start-state>"
				+ "<state name='wait'><event type='node-enter'><action ref-name='count'/></event><transition to='end'/></state>"
				+ "<end-state name='end'/></process-definition>");
		CountingHandler.count = 0;
		ProcessInstance pi = start(pd, "skip");
		assertEquals(1, CountingHandler.count);
		assertEquals("wait", pi.getContextInstance().getVariable("entered"));
	}

	@Test(expected = JbpmException.class)
	public void expressionActionFailsInsteadOfDoingNothing() throws Exception {
		// The test passes only if starting the instance raises JbpmException when the node-enter
		// action is an expression.
		start(deploy("<process-definition name='" + unique("expr") + "'>"
				+ "<start-state name='start'><transition to='wait'/></start-state>"
				+ "<state name='wait'><event type='node-enter'><action expression='#{mailer.send}'/></event>"
				+ "<transition to='end'/></state><end-state name='end'/></process-definition>"), "skip");
	}

	@Test
	public void variablesPerInstanceAndTokenWithLogs() throws Exception {
		ProcessDefinition pd = deploy(jpdl(unique("vars"), null));
		ProcessInstance pi = start(pd, "parallel");
		openTask(pi).end(ctx);
		ContextInstance ci = pi.getContextInstance();
		Token a = pi.getRootToken().getChild("a");
		// The log count before the updates fixes where the new entries go: the test reads index
		// logs + 1 as the update from the first customer value to the second.
		int logs = pi.getLoggingInstance().getLogs().size();

		ci.setVariable("customer", "ACME");
		ci.setVariable("customer", "ACME Ltd");
		// This variable is set on token a only.
		ci.setVariable("local", "only a", a);
		assertEquals("ACME Ltd", ci.getVariable("customer"));
		// A variable set on the instance is also visible when read through token a.
		assertEquals("ACME Ltd", ci.getVariable("customer", a));
		assertEquals("only a", ci.getVariable("local", a));
		// local exists only on token a, so the instance scope has none.
		assertNull(ci.getVariable("local"));

		StringUpdateLog log = (StringUpdateLog) pi.getLoggingInstance().getLogs().get(logs + 1);
		assertEquals("ACME", log.getOldValue());
		assertEquals("ACME Ltd", log.getNewValue());
		em.flush();
		// After flush, the native query reads the stored string column of the 'S' class row, to
		// show the last value is what reached the database.
		Object stored = em.createNativeQuery("select STRINGVALUE_ from LOOM_VARIABLEINSTANCE where PROCESSINSTANCE_ = ?1 "
				+ "and CLASS_ = 'S' and NAME_ = 'customer'").setParameter(1, pi.getId()).getSingleResult();
		assertEquals("ACME Ltd", stored);
	}
}
