package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solsarel.bpm.beans.impl.EscalationManagerImpl;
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
import com.solsarel.util.webservice.WSEntity;

import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Test;

/**
 * Job 17: handlers run by the engine, one test per group (the ids group is in CalendarJobsTest).
 */
public class ActionHandlerJobsTest extends BpmJobsTestBase {

	/** start -> wait (with the action on entering) -> end */
	private static String withActionOnWait(String strNameGot, String strActionGot) {
		return "<process-definition name='" + strNameGot + "'>"
				+ "<start-state name='start'><transition to='wait'/></start-state>"
				+ "<state name='wait'><event type='node-enter'>" + strActionGot + "</event><transition name='done' to='end'/></state>"
				+ "<end-state name='end'/></process-definition>";
	}

	@Test
	public void theSqlScriptAnswerLandsInAVariable() throws Exception {
		deployAndPublish(withActionOnWait("handler-sql", "<action name='sql' class='com.solsarel.bpm.actionhandler.RunSqlScriptHandler'>"
				+ "<databaseEngine>mysql</databaseEngine><host>localhost</host><port>3306</port><database>loom_test</database>"
				+ "<user>loom</user><pass>loom</pass><query>select 21 * 2 as twice</query><responseVariable>answer</responseVariable></action>"));
		ProcessInstance pi = start("handler-sql");
		ProcessVariableManagerImpl variables = bean(ProcessVariableManagerImpl.class);
		assertEquals("success", variables.getProcessVariableStringValueByProcessInstance(pi.getId(), "SYS.sql_status"));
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
		ProcessInstance toB = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName(name, new WSEntity(), variables);
		commit();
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
		assertEquals("wait", child.getRootToken().getNode().getName());
	}

	@Test
	public void theCsvHandlerWritesTheVariablesUnderTheirHeadings() throws Exception {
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
		assertEquals("\ufeffCustomer;Amount;\nACME;12;\n", csv);
	}

	@Test
	public void theMatrixRowOfTheVariablesGivesTheResult() throws Exception {
		MatrixManagerImpl matrixManager = bean(MatrixManagerImpl.class);
		Group owner = EntityHelper.createBasicEntity(Group.class, unique("rules"), (Client) null, null, LogFactory.getLog(getClass()));
		InjectionHelper.entityManager.persist(owner);
		String matrix = unique("discounts");
		Long matrixId = matrixManager.createMatrix(owner.getId(), matrix, "country~%~discount", "STRING~%~RESULT_STRING", "").getId();
		matrixManager.createRow(matrixId, "DE~%~10", 0);
		InjectionHelper.entityManager.flush();
		matrixManager.createRow(matrixId, "*~%~0", 0);
		commit();
		deployAndPublish(withActionOnWait("handler-sql", "<action class='com.solsarel.bpm.actionhandler.MatrixHandler'><matrixName>" + matrix
				+ "</matrixName><columnValueMapping>country~\u00a7~${country}</columnValueMapping>"
				+ "<columnResultMapping>discount~\u00a7~rate</columnResultMapping></action>"));
		WSEntity variables = new WSEntity();
		variables.addPropertie("country", "DE");
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("handler-sql", new WSEntity(), variables);
		commit();

		assertEquals("10", bean(ProcessVariableManagerImpl.class).getProcessVariableStringValueByProcessInstance(pi.getId(), "rate"));
	}
}
