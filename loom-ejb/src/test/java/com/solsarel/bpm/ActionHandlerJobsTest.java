/*
 * Tests the action handlers that the jBPM engine runs, each inside a small definition deployed
 * with deployAndPublish from BpmJobsTestBase. Most use withActionOnWait, which puts the handler on
 * entry to a wait state, so it runs as soon as an instance starts. After a commit the effects are
 * read through fresh beans: process variables, delayed mails, child instances, a written CSV file,
 * mails caught by GreenMail, replies of a local HTTP server, node durations and token positions.
 * The definition names come from a small shared set and are deployed again with new content,
 * because the publish limit counts distinct names.
 */
package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.solsarel.blog.beans.impl.BlogManagerImpl;
import com.solsarel.bpm.beans.impl.EscalationManagerImpl;
import com.solsarel.bpm.beans.impl.NodeManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessVariableManagerImpl;
import com.solsarel.bpm.beans.impl.TaskManagerImpl;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.mail.entities.DelayedMail;
import com.solsarel.rulesmatrix.beans.impl.MatrixManagerImpl;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.calendar.BusinessCalendar;
import com.solsarel.util.webservice.WSEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Test;

/**
 * Handlers run by the engine, one test per group (the ids group is in CalendarJobsTest; the Word
 * templates, run through DocumentManager, in dms.ProcessDocumentJobsTest).
 */
public class ActionHandlerJobsTest extends BpmJobsTestBase {

	/** start -> wait (with the action on entering) -> end */
	private static String withActionOnWait(String strNameGot, String strActionGot) {
		// The handler XML goes inside the node-enter event of 'wait'. The instance stops in 'wait'
		// after the action, and the transition 'done' leads on to 'end'.
		return "<process-definition name='" + strNameGot + "'>"
				+ "<start-state name='start'><transition to='wait'/></start-state>"
				+ "<state name='wait'><event type='node-enter'>" + strActionGot + "</event><transition name='done' to='end'/></state>"
				+ "<end-state name='end'/></process-definition>";
	}

	@Test
	public void theSqlScriptAnswerLandsInAVariable() throws Exception {
		// The handler connects to the MySQL database named in the action, runs the query and
		// writes the rows as JSON into responseVariable; its status goes into SYS.sql_status.
		deployAndPublish(withActionOnWait("handler-sql", "<action name='sql' class='com.solsarel.bpm.actionhandler.RunSqlScriptHandler'>"
				+ "<databaseEngine>mysql</databaseEngine><host>localhost</host><port>3306</port><database>loom_test</database>"
				+ "<user>loom</user><pass>loom</pass><query>select 21 * 2 as twice</query><responseVariable>answer</responseVariable></action>"));
		ProcessInstance pi = start("handler-sql");
		ProcessVariableManagerImpl variables = bean(ProcessVariableManagerImpl.class);
		assertEquals("success", variables.getProcessVariableStringValueByProcessInstance(pi.getId(), "SYS.sql_status"));
		// One row with one column gives one JSON object in an array: select 21 * 2 as twice gives
		// [{"twice":42}].
		assertEquals("[{\"twice\":42}]", variables.getProcessVariableStringValueByProcessInstance(pi.getId(), "answer"));
	}

	@Test
	public void aDueMailEscalationIsSentOnce() throws Exception {
		String name = "handler-mail";
		String subject = unique("late");
		deployAndPublish(withActionOnWait(name, "<action class='com.solsarel.bpm.actionhandler.MailByProcessVariableHandler'>"
				+ "<mailTo>carol@super.clients.example</mailTo><mailSubject>" + subject + "</mailSubject><mailText>still waiting</mailText>"
				+ "<fieldDuration>-1m</fieldDuration></action>"));
		ProcessInstance pi = start(name);

		EscalationManagerImpl escalationManager = bean(EscalationManagerImpl.class);
		giveLookup(escalationManager);
		escalationManager.performEscalationForNodesTimer(name);
		commit();

		bean(EscalationManagerImpl.class);
		DelayedMail mail = (DelayedMail) InjectionHelper.entityManager.createQuery("select m from DelayedMail m where m.subject = :s")
				.setParameter("s", subject).getSingleResult();
		assertEquals("still waiting", mail.getContent());
		for (NodeInstance one : InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()).getNodeInstances()) {
			// After the escalation no node instance may escalate again, so a later timer run sends
			// nothing more.
			assertFalse(one.isAllowedToEscalate());
		}
	}

	@Test
	public void theVariableDecidesTheWay() throws Exception {
		String name = "handler-decision";
		deployAndPublish("<process-definition name='" + name + "'>"
				+ "<start-state name='start'><transition to='choose'/></start-state>"
				+ "<decision name='choose'><handler class='com.solsarel.bpm.actionhandler.VariableDecisionHandler'>"
				+ "<variableName>way</variableName><defaultTransition>to-a</defaultTransition></handler>"
				+ "<transition name='to-a' to='a'/><transition name='to-b' to='b'/></decision>"
				+ "<state name='a'/><state name='b'/></process-definition>");
		WSEntity variables = new WSEntity();
		variables.addPropertie("way", "to-b");
		// The 'way' variable names the transition: "to-b" leads to node b.
		ProcessInstance toB = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName(name, new WSEntity(), variables);
		commit();
		// This instance has no 'way' variable, so the handler takes defaultTransition "to-a".
		ProcessInstance byDefault = start(name);

		bean(EscalationManagerImpl.class);
		assertEquals("b", InjectionHelper.entityManager.find(ProcessInstance.class, toB.getId()).getRootToken().getNode().getName());
		assertEquals("a", InjectionHelper.entityManager.find(ProcessInstance.class, byDefault.getId()).getRootToken().getNode().getName());
	}

	@Test
	public void theSwimlaneExpressionAssignsTheTask() throws Exception {
		String name = "handler-assign";
		deployAndPublish("<process-definition name='" + name + "'>"
				+ "<swimlane name='worker'><assignment class='com.solsarel.bpm.beans.impl.LoomExpressionAssignmentHandlerImpl'>"
				+ "<expression>user(admin)</expression></assignment></swimlane>"
				+ "<start-state name='start'><transition to='approve'/></start-state>"
				+ "<task-node name='approve'><task name='check' swimlane='worker'/><transition to='end'/></task-node>"
				+ "<end-state name='end'/></process-definition>");
		ProcessInstance pi = start(name);
		TaskInstance task = bean(TaskManagerImpl.class).findTaskInstancesByProcessInstanceID(pi.getId()).get(0);
		assertEquals(caller.getId(), task.getActor().getId());
	}

	@Test
	public void theHandlerStartsAnInstanceOfAnotherDefinition() throws Exception {
		// names published by the other tests of these jobs: the publish limit counts distinct names
		deployAndPublish(waitStateProcess("report-pdf"));
		deployAndPublish(withActionOnWait("cba-select", "<action class='com.solsarel.bpm.actionhandler.StartProcessInstanceActionHandler'>"
				+ "<defaultValue>report-pdf</defaultValue><prefixInstanceName>Sub</prefixInstanceName></action>"));
		String name = unique("order");
		WSEntity execution = new WSEntity();
		execution.addPropertie("name", name);
		bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("cba-select", execution, new WSEntity());
		commit();

		bean(ProcessInstanceManagerImpl.class);
		ProcessInstance child = (ProcessInstance) InjectionHelper.entityManager
				.createQuery("select pi from org.jbpm.graph.exe.ProcessInstance pi where pi.name = :n").setParameter("n", "Sub " + name).getSingleResult();
		assertEquals("report-pdf", child.getProcessDefinition().getName());
		// The child stops at its wait state, so it has been started, not just created.
		assertEquals("wait", child.getRootToken().getNode().getName());
	}

	@Test
	public void theCsvHandlerWritesTheVariablesUnderTheirHeadings() throws Exception {
		// A new temporary folder per run keeps the file found at 601 from an earlier run.
		java.io.File folder = java.nio.file.Files.createTempDirectory("csv").toFile();
		deployAndPublish(withActionOnWait("handler-decision", "<action class='com.solsarel.bpm.actionhandler.CSVHandler'>"
				+ "<filePath>" + folder.getAbsolutePath() + "/</filePath><fileName>order-${number}</fileName><heading>Customer,Amount</heading>"
				+ "<parameter>customer,amount</parameter><attachCSV>false</attachCSV></action>"));
		WSEntity variables = new WSEntity();
		variables.addPropertie("number", "7");
		variables.addPropertie("customer", "ACME");
		variables.addPropertie("amount", "12");
		bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("handler-decision", new WSEntity(), variables);
		commit();

		String csv = new String(java.nio.file.Files.readAllBytes(new java.io.File(folder, "order-7.csv").toPath()), "UTF-8");
		// The file starts with a byte order mark. Commas in heading and parameter become
		// semicolons, and each line ends with a semicolon and "\n".
		assertEquals("\ufeffCustomer;Amount;\nACME;12;\n", csv);
	}

	@Test
	public void theMatrixRowOfTheVariablesGivesTheResult() throws Exception {
		MatrixManagerImpl matrixManager = bean(MatrixManagerImpl.class);
		Group owner = EntityHelper.createBasicEntity(Group.class, unique("rules"), (Client) null, null, LogFactory.getLog(getClass()));
		InjectionHelper.entityManager.persist(owner);
		String matrix = unique("discounts");
		// In the matrix definition, "~%~" splits columns: country is a STRING condition and
		// discount the RESULT_STRING.
		Long matrixId = matrixManager.createMatrix(owner.getId(), matrix, "country~%~discount", "STRING~%~RESULT_STRING", "").getId();
		matrixManager.createRow(matrixId, "DE~%~10", 0);
		InjectionHelper.entityManager.flush();
		// "*" in the country column is a catch-all row next to the DE row. The flush writes the
		// first row before the second is created.
		matrixManager.createRow(matrixId, "*~%~0", 0);
		commit();
		deployAndPublish(withActionOnWait("handler-sql", "<action class='com.solsarel.bpm.actionhandler.MatrixHandler'><matrixName>" + matrix
				+ "</matrixName><columnValueMapping>country~\u00a7~${country}</columnValueMapping>"
				+ "<columnResultMapping>discount~\u00a7~rate</columnResultMapping></action>"));
		WSEntity variables = new WSEntity();
		variables.addPropertie("country", "DE");
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("handler-sql", new WSEntity(), variables);
		commit();

		// For country DE the DE row gives 10, not the 0 of the catch-all row.
		assertEquals("10", bean(ProcessVariableManagerImpl.class).getProcessVariableStringValueByProcessInstance(pi.getId(), "rate"));
	}

	/** the mails, once the count of them has come, that an instance of 'handler-mail' started with the variables sends */
	private MimeMessage[] mailsOfAMailInstance(WSEntity variablesGot, int iCountGot) throws Exception {
		// Starts a mail server, points the super client's mail at it and starts an instance of the
		// current 'handler-mail' definition with the given variables. It waits up to five seconds
		// until the given number of mails has arrived and returns all of them. The mails go out
		// while the instance starts, so the transaction is made rollback-only before any commit,
		// and the server stops in finally even when the wait fails.
		GreenMail greenMail = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		try {
			ProcessInstanceManagerImpl processInstanceManager = bean(ProcessInstanceManagerImpl.class);
			sendMailOfTheSuperClientTo(greenMail);
			processInstanceManager.createProcessInstanceByPDName("handler-mail", new WSEntity(), variablesGot);
			InjectionHelper.entityManager.getTransaction().setRollbackOnly();
			assertTrue(greenMail.waitForIncomingEmail(5000, iCountGot));
			return greenMail.getReceivedMessages();
		} finally {
			greenMail.stop();
		}
	}

	@Test
	public void theMeetingRequestCarriesTheEventOfTheVariables() throws Exception {
		deployAndPublish(withActionOnWait("handler-mail", "<action class='com.solsarel.bpm.actionhandler.ICalHandler'>"
				+ "<eventName>Kick-off ${customer}</eventName><description>first meeting</description><location>Room 1</location>"
				+ "<start>${day} 09:00</start><end>${day} 10:00</end><datePattern>yyyy-MM-dd HH:mm</datePattern>"
				+ "<organizer>user(admin)</organizer><attendant>carol@super.clients.example</attendant></action>"));
		WSEntity variables = new WSEntity();
		variables.addPropertie("customer", "ACME");
		variables.addPropertie("day", "2030-05-06");

		// one to the organizer, one to the attendee
		MimeMessage request = mailsOfAMailInstance(variables, 2)[0];
		assertEquals("Meeting Request: Kick-off ACME", request.getSubject());
		// Removing a CRLF followed by a blank joins folded iCalendar lines, so a long SUMMARY or
		// address line can be found whole.
		String ics = IOUtils.toString(((MimeMultipart) request.getContent()).getBodyPart(0).getInputStream(), "UTF-8").replace("\r\n ", "");
		assertTrue(ics, ics.contains("SUMMARY:Kick-off ACME") && ics.contains("mailto:carol@super.clients.example"));
		String type = ((MimeMultipart) request.getContent()).getBodyPart(0).getContentType();
		// The calendar part's content type carries method=REQUEST, which marks the mail as a
		// meeting request.
		assertTrue(type, type.contains("method=REQUEST"));
	}

	@Test
	public void eachAttendeeOfAListWithSpacesGetsTheMeetingRequest() throws Exception {
		deployAndPublish(withActionOnWait("handler-mail", "<action class='com.solsarel.bpm.actionhandler.ICalHandler'>"
				+ "<eventName>Review</eventName><description>second meeting</description><location>Room 2</location>"
				+ "<start>2030-05-06 09:00</start><end>2030-05-06 10:00</end><datePattern>yyyy-MM-dd HH:mm</datePattern>"
				+ "<organizer>user(admin)</organizer><attendant>carol@super.clients.example, dave@super.clients.example</attendant></action>"));
		// the organizer and both attendees
		String to = mailsOfAMailInstance(new WSEntity(), 3)[0].getHeader("To", ",");
		assertTrue(to, to.contains("carol@super.clients.example") && to.contains("dave@super.clients.example"));
	}

	@Test
	public void aMemberOfThePooledGroupOrganizesForASwimlaneWithoutActor() throws Exception {
		// The swimlane is given to the group sys.administration with no single actor, and the
		// handler runs on task-assign with swimlane(team) as organizer.
		deployAndPublish("<process-definition name='handler-mail'><swimlane name='team'>"
				+ "<assignment class='com.solsarel.bpm.beans.impl.LoomExpressionAssignmentHandlerImpl'><expression>group(sys.administration)</expression></assignment></swimlane>"
				+ "<start-state name='start'><transition to='approve'/></start-state>"
				+ "<task-node name='approve'><task name='check' swimlane='team'><event type='task-assign'><action class='com.solsarel.bpm.actionhandler.ICalHandler'>"
				+ "<eventName>Review</eventName><description>third meeting</description><location>Room 3</location>"
				+ "<start>2030-05-06 09:00</start><end>2030-05-06 10:00</end><datePattern>yyyy-MM-dd HH:mm</datePattern>"
				+ "<organizer>swimlane(team)</organizer><attendant>carol@super.clients.example</attendant></action></event></task>"
				+ "<transition to='end'/></task-node><end-state name='end'/></process-definition>");
		// the organizer from the group and the attendee
		String ics = IOUtils.toString(((MimeMultipart) mailsOfAMailInstance(new WSEntity(), 2)[0].getContent()).getBodyPart(0).getInputStream(), "UTF-8");
		// (?s) lets . match line breaks. [^\n]* keeps the match on the ORGANIZER line, which must
		// hold an address of the super client's domain taken from a group member.
		assertTrue(ics, ics.replace("\r\n ", "").matches("(?s).*ORGANIZER[^\n]*@super\\.clients\\.example.*"));
	}

	/** a started server that answers each request with "accepted" */
	private static HttpServer acceptingServer() throws Exception {
		// Port 0 lets the system pick a free port, which the tests read back through
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] answer = "accepted".getBytes(StandardCharsets.UTF_8);
			// The declared length is the byte count of the UTF-8 answer, so the client reads the
			// whole body and then the stream closes.
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		return server;
	}

	@Test
	public void theResponseBecomesABlogArticleOfTheInstance() throws Exception {
		HttpServer server = acceptingServer();
		try {
			deployAndPublish(withActionOnWait("handler-sql", "<action class='com.solsarel.bpm.actionhandler.HTTPRequestHandler'>"
					+ "<HTTP_HOSTNAME>http://localhost:" + server.getAddress().getPort() + "/</HTTP_HOSTNAME><POST_PARAMETER>order=7</POST_PARAMETER>"
					+ "<ADDBLOGARTICLE>true</ADDBLOGARTICLE></action>"));
			ProcessInstance pi = start("handler-sql");

			// The handler stores the body with a trailing line break, so "accepted" comes back as
			// "accepted\n".
			assertEquals("accepted\n", bean(BlogManagerImpl.class).getBlogArticlesByEntity(ProcessInstance.class, pi.getId()).get(0).getContent());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void theResponseLandsInItsVariableWithoutLogging() throws Exception {
		HttpServer server = acceptingServer();
		try {
			deployAndPublish(withActionOnWait("handler-sql", "<action class='com.solsarel.bpm.actionhandler.HTTPRequestHandler'>"
					+ "<HTTP_HOSTNAME>http://localhost:" + server.getAddress().getPort() + "/</HTTP_HOSTNAME><POST_PARAMETER>order=7</POST_PARAMETER>"
					+ "<LOGRESPONSE>false</LOGRESPONSE><HTTPRESPONSESTART>answer-</HTTPRESPONSESTART></action>"));
			ProcessInstance pi = start("handler-sql");

			// The variable name is HTTPRESPONSESTART followed by the node name: "answer-" plus
			// "wait" gives "answer-wait".
			assertEquals("accepted\n", bean(ProcessVariableManagerImpl.class).getProcessVariableStringValueByProcessInstance(pi.getId(), "answer-wait"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void theMilestoneShortensThePathBeforeIt() throws Exception {
		// Line one of the path file is a comment. "0,build,delivery$" names the milestone node
		// delivery and build as the node on the path before it.
		ProcessDefinition pd = deployMilestoneProcess("# milestone, nodes\n0,build,delivery$\n");
		bean(ProcessInstanceManagerImpl.class);
		// The duration is set on the stored definition and committed at 739, before the instance
		// that reads it starts.
		InjectionHelper.entityManager.find(ProcessDefinition.class, pd.getId()).getNode("build").setDuration(1600);
		// the milestone is due in 8 business hours, the path before it plans 16
		Calendar deadline = BusinessCalendar.addDuration(Calendar.getInstance(), 800, client("super").getCalendarProfil());
		commit();
		WSEntity variables = new WSEntity();
		// The deadline is written with the same pattern as the dateformat of the definition, so
		// the handler reads it back to the same minute.
		variables.addPropertie("deadline", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(deadline.getTime()));
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("handler-assign", new WSEntity(), variables);
		commit();

		NodeInstance build = bean(NodeManagerImpl.class).findNodeInstancesByProcessInstanceIDQuery(pi.getId(), " and o.name = 'build'").get(0);
		// The build node is cut to the 8 business hours left, 480 minutes; the delta of 2 allows
		// for the minutes between the deadline and the instance start.
		assertEquals(480, BusinessCalendar.convertDateNumberToMinutes(build.getDuration()), 2);
	}

	@Test
	public void anUnknownOperatorLeavesTheBaseAsItWas() throws Exception {
		deployAndPublish(withActionOnWait("handler-decision", "<action class='com.solsarel.bpm.actionhandler.CalculationHandler'>"
				+ "<base>amount</base><operator>plus</operator><modificator>2</modificator></action>"));
		WSEntity variables = new WSEntity();
		variables.addPropertie("amount", "5");
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("handler-decision", new WSEntity(), variables);
		commit();

		// The amount is still "5", not 7 and not cleared.
		assertEquals("5", bean(ProcessVariableManagerImpl.class).getProcessVariableStringValueByProcessInstance(pi.getId(), "amount"));
	}

	@Test
	public void aFormattedResultIsReadBackAsInput() throws Exception {
		deployAndPublish(withActionOnWait("handler-decision", "<action class='com.solsarel.bpm.actionhandler.ExtendedCalculationHandler'>"
				+ "<variable1>total</variable1><variable2>fee</variable2><operator1>+</operator1><result>total</result></action>"));
		WSEntity variables = new WSEntity();
		// The total is written in the default locale's number format, so the handler must parse
		// grouping and decimal marks as that locale writes them.
		variables.addPropertie("total", NumberFormat.getInstance().format(1234.5));
		variables.addPropertie("fee", "1");
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("handler-decision", new WSEntity(), variables);
		commit();

		// 1234.5 plus 1 gives 1235.5, written back in the same locale format as the input.
		assertEquals(NumberFormat.getInstance().format(1235.5), bean(ProcessVariableManagerImpl.class).getProcessVariableStringValueByProcessInstance(pi.getId(), "total"));
	}

	@Test
	public void aBlankLineInThePathFileIsSkipped() throws Exception {
		// The trailing empty line after the milestone line must not make the handler fail.
		deployMilestoneProcess("# milestone, nodes\n0,build,delivery$\n\n");
		WSEntity variables = new WSEntity();
		variables.addPropertie("deadline", "2030-05-06 12:00");
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("handler-assign", new WSEntity(), variables);
		commit();

		// An id is the only check: the instance was created and stored despite the blank line.
		assertNotNull(pi.getId());
	}

	/** Deploys 'handler-assign': plan (milestones from a path file of the given lines, dates from ${deadline}), build, delivery. */
	private ProcessDefinition deployMilestoneProcess(String pathFile) throws Exception {
		// The temporary file is deleted when the JVM exits; its absolute path goes into the
		// handler's path setting.
		File paths = File.createTempFile("milestones", ".txt");
		paths.deleteOnExit();
		Files.write(paths.toPath(), pathFile.getBytes("UTF-8"));
		// The handler in 'plan' reads the path file and ${deadline} before the token moves on to
		// build and the milestone node delivery.
		return deployAndPublish("<process-definition name='handler-assign'>"
				+ "<start-state name='start'><transition to='plan'/></start-state>"
				+ "<state name='plan'><event type='node-enter'><action class='com.solsarel.bpm.actionhandler.SimpleMilestonesHandler'>"
				+ "<path>" + paths.getAbsolutePath() + "</path><dates>${deadline}</dates><dateformat>yyyy-MM-dd HH:mm</dateformat></action></event>"
				+ "<transition to='build'/></state>"
				+ "<state name='build'><transition to='delivery'/></state>"
				+ "<milestone-node name='delivery'><transition to='end'/></milestone-node>"
				+ "<end-state name='end'/></process-definition>");
	}

	@Test
	public void theBoundaryExceptionTakesTheTaskToItsTarget() throws Exception {
		ProcessDefinition pd = deployAndPublish("<process-definition name='report-pdf'>"
				+ "<start-state name='start'><transition to='approve'/></start-state>"
				+ "<task-node name='approve'><task name='check'/><event type='node-boundary-exception'>"
				+ "<action name='rejected' class='com.solsarel.bpm.event.BoundaryExceptionHandler'><id>rework-shape</id></action></event>"
				+ "<transition to='end'/></task-node>"
				+ "<state name='rework'/><end-state name='end'/></process-definition>");
		bean(ProcessInstanceManagerImpl.class);
		// Giving the rework node the same shape id links it to the action, so the exception knows
		// where to send the token.
		InjectionHelper.entityManager.find(ProcessDefinition.class, pd.getId()).getNode("rework").setSignavioShapeId("rework-shape");
		commit();
		ProcessInstance pi = start("report-pdf");
		TaskManagerImpl taskManager = bean(TaskManagerImpl.class);
		TaskInstance task = taskManager.findTaskInstancesByProcessInstanceID(pi.getId()).get(0);
		// getExceptions lists the boundary-exception actions of the task, and the only one here is
		// 'rejected'.
		Action rejected = taskManager.getExceptions(task.getId()).get(0);

		// Throwing the exception moves the token from approve to rework without the normal
		// transition to end.
		bean(TaskManagerImpl.class).throwException(task.getId(), rejected.getId());
		commit();

		bean(TaskManagerImpl.class);
		ProcessInstance after = InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId());
		assertEquals("rework", after.getRootToken().getNode().getName());
		for (NodeInstance one : after.getNodeInstances()) {
			if ("approve".equals(one.getName())) {
				// The approve node instance gets an end time when the exception takes the token
				// away.
				assertNotNull(one.getRealEnd());
			}
		}
	}
}
