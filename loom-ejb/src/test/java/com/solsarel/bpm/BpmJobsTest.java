/*
 * Tests drive the BPM managers through whole runs: deploying jPDL definitions, starting,
 * signalling, cloning and deleting instances, merging and reporting process variables, assigning
 * and finishing tasks, task links, escalation models and the client's publish limit. Each test
 * gets its managers through bean(...), and calls commit() where a later call or an entity manager
 * read must see the data. Two tests point the JNDI initial context factory system property at
 * BpmTopicContextFactory, which answers the JMS lookups with proxies that note each published
 * message in a static list, and they reinstall the tests' factory in a finally block. Private
 * helpers merge a variable through the open node instance, pick tasks and DTOs out of lists, and
 * back-date archived instances.
 */
package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solsarel.bpm.beans.impl.BPMDeploymentManagerImpl;
import com.solsarel.bpm.beans.impl.LinkManagerImpl;
import com.solsarel.bpm.beans.impl.NodeManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessDefinitionManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessInstanceManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessRepositoryManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessVariableManagerImpl;
import com.solsarel.bpm.beans.impl.TaskManagerImpl;
import com.solsarel.bpm.beans.impl.TemporaryJBPMManagerImpl;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.base.LoomException;
import com.solsarel.base.beans.impl.SearchManagerImpl;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.impl.IdentityManagerImpl;
import com.solsarel.identity.entities.ClientProfileInterface;
import com.solsarel.identity.entities.Identity;
import com.solsarel.security.entities.EditableVariables;
import com.solsarel.identity.IdentityHelper;
import com.solsarel.bpm.links.LinkDefinition;
import com.solsarel.base.entities.Folder;
import com.solsarel.dms.beans.impl.DocumentManagerImpl;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.escalation.beans.impl.EscalationModelManagerImpl;
import com.solsarel.escalation.transfer.EscalationModelDTO;
import com.solsarel.interception.SortingInterceptor;
import com.solsarel.TestInitialContextFactory;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.InjectionHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.webservice.WSEntity;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.interceptor.InvocationContext;
import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.dto.TaskInstanceDto;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Test;

public class BpmJobsTest extends BpmTestBase {

	@Test
	public void deployFromJpdl() throws Exception {
		// A fresh name keeps the deployment at version 1; the version assertion below would fail
		// if a definition of this name had been deployed before.
		String name = unique("deploy");
		ProcessDefinition pd = deploy(waitStateProcess(name));
		assertNotNull(pd.getId());
		assertEquals(name, pd.getName());
		assertEquals(1, (int) pd.getVersion());
		assertNotNull(pd.getNode("wait"));
	}

	@Test
	public void startWaitsThenSignalEnds() throws Exception {
		// The fixed name is shared with other tests, which deploy and publish it again; the delete
		// test relies on it being published here already.
		String name = "bpm-signal";
		assertTrue(deployAndPublish(waitStateProcess(name)).isPublished());

		ProcessInstanceManagerImpl processInstanceManager = bean(ProcessInstanceManagerImpl.class);
		// The second argument carries properties of the instance itself (here its name), and the
		// third its process variables, as in the configuration test further down.
		WSEntity execution = new WSEntity();
		execution.addPropertie("name", "x");
		ProcessInstance pi = processInstanceManager.createProcessInstanceByPDName(name, execution, new WSEntity());
		// The start state leads straight to the wait state, so the root token rests there until it
		// is signalled.
		assertEquals("wait", pi.getRootToken().getNode().getName());
		assertFalse(pi.hasEnded());

		// Leaving "wait" by the transition "done" reaches the end state; the assertions below read
		// the same pi object again without reloading it.
		processInstanceManager.signalProcessInstanceByTransitionName(pi.getId(), "wait", "done");
		assertEquals("end", pi.getRootToken().getNode().getName());
		assertTrue(pi.hasEnded());
	}

	@Test
	public void publishedDefinitionIsStartable() throws Exception {
		ProcessDefinition pd = deployAndPublish(waitStateProcess("bpm-query"));
		boolean found = false;
		for (ProcessDefinition one : bean(ProcessDefinitionManagerImpl.class).findMyStartableProcessDefinitions()) {
			// The |= keeps scanning every startable definition and sets found if any id matches.
			found |= one.getId().equals(pd.getId());
		}
		assertTrue(found);
	}

	@Test
	public void cloneIsTheNextVersionAndRunsToItsEnd() throws Exception {
		// the clone's starters come from the starter expression
		ProcessDefinition pd = deployAndPublish(taskProcess("bpm-query").replace("<process-definition ", "<process-definition starter='user(admin)' "));
		// The clone is committed before the lookups below, so the query for the latest definition
		// by name can find it.
		ProcessDefinition copy = bean(ProcessDefinitionManagerImpl.class).cloneProcessDefinition(pd.getId());
		commit();
		// With the published definition at version 1, the clone has to be version 2.
		assertEquals(pd.getVersion() + 1, (int) copy.getVersion());
		assertEquals(pd.getHtmlForm(), copy.getHtmlForm());
		assertEquals(copy.getId(), bean(ProcessDefinitionManagerImpl.class).findLatestProcessDefinitionByName("bpm-query").getId());
		// Starting by name takes the latest version, so the new instance belongs to the clone and
		// not to pd.
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("bpm-query", new WSEntity(), new WSEntity());
		assertEquals(copy.getId(), pi.getProcessDefinition().getId());
		TaskManagerImpl taskManager = bean(TaskManagerImpl.class);
		List<TaskInstance> open = taskManager.findTaskInstancesByProcessInstanceID(pi.getId());
		assertEquals("check", open.get(0).getName());
		// The task "check" is the only open task, so finishing it lets the token run to the end
		// state, which the fresh entity manager read confirms.
		taskManager.setTaskInstanceToDone(open.get(0).getId());
		assertTrue(InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()).hasEnded());
		// the next deployment inherits the translations of the clone's swimlanes and nodes
		assertEquals(copy.getVersion() + 1, (int) deploy(waitStateProcess("bpm-query")).getVersion());
	}

	@Test
	public void aDefinitionIsFoundByNameAndVersionThoughAnotherClientHasOneOfTheSameName() throws Exception {
		String name = unique("deploy");
		String other = unique("deploy");
		// The second unique name becomes a new client, whose admin deploys a definition of the
		// same name below.
		bean(SystemManagerImpl.class).createClient(other);
		commit();
		ProcessDefinition pd = deploy(waitStateProcess(name));
		// This deployment is its client's first of that name, so it is version 1 as well.
		bean(BPMDeploymentManagerImpl.class, other + "/admin").deployFromJPDL(waitStateProcess(name));
		commit();

		// Both clients now hold a version 1 of the name; the lookup must answer the definition of
		// the caller's own client.
		assertEquals(pd.getId(), bean(TemporaryJBPMManagerImpl.class).findProcessDefinition(name, 1).getId());
	}

	@Test
	public void openNodeInstanceIsTheWaitState() throws Exception {
		deployAndPublish(waitStateProcess("bpm-node"));
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("bpm-node", new WSEntity(), new WSEntity());
		// The instance rests in the wait state only, so exactly one node instance is open.
		List<NodeInstance> open = bean(NodeManagerImpl.class).findOpenNodeInstancesByProcessInstanceID(pi.getId());
		assertEquals(1, open.size());
		assertEquals("wait", open.get(0).getNode().getName());
	}

	@Test
	public void nodeInstancePastBothFinishDatesReadsLate() throws Exception {
		deployAndPublish(waitStateProcess("bpm-node"));
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("bpm-node", new WSEntity(), new WSEntity());
		NodeInstance ni = bean(NodeManagerImpl.class).findOpenNodeInstancesByProcessInstanceID(pi.getId()).get(0);
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_YEAR, -2);
		// Both finish dates (FEZ and SEZ) are set two days into the past, so the node instance is
		// overdue against each of them.
		ni.setCalFEZ(past);
		ni.setCalSEZ(past);
		commit();
		bean(NodeManagerImpl.class);
		// The entity is read back after the commit, and 3 is the escalation status the test name
		// calls late.
		assertEquals(3, InjectionHelper.entityManager.find(NodeInstance.class, ni.getId()).getEscalationStatusCPM());
	}

	@Test
	public void mergedVariableIsRead() throws Exception {
		deployAndPublish(waitStateProcess("bpm-node"));
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("bpm-node", new WSEntity(), new WSEntity());
		// The helper merges through the open node instance, so the variable is written while the
		// instance waits.
		merge(pi.getId(), "amount", "12");
		assertEquals("12", bean(ProcessVariableManagerImpl.class).getProcessVariableStringValueByProcessInstance(pi.getId(), "amount"));
	}

	/** a CSV cell of a date and more text is stored whole; a cell of a date alone is reformatted */
	@Test
	public void csvStartedInstanceKeepsTheTextAfterADate() throws Exception {
		deployAndPublish(waitStateProcess("bpm-node"));
		String name = unique("csv");
		java.io.File csv = java.io.File.createTempFile("start", ".csv");
		// The header row names the variables; the note cell holds a date followed by text, and the
		// due cell a date alone.
		java.nio.file.Files.write(csv.toPath(), ("name;note;due\n" + name + ";01.02.2020 call back;05.03.2021\n").getBytes("UTF-8"));
		// The argument joins the CSV path and the definition name with two further numeric fields,
		// split by semicolons.
		bean(ProcessInstanceManagerImpl.class).createProcessInstancesByHandler(
				"com.solsarel.bpm.beans.impl.CreateProcessInstancebyCSVHandler", csv.getPath() + ";bpm-node;0;1");
		// The handler has already read the file by now, so the temporary file can go.
		csv.delete();

		// The instance is found by the name from the CSV row, and getSingleResult requires exactly
		// one such instance.
		ProcessInstance pi = (ProcessInstance) InjectionHelper.entityManager
				.createQuery("select pi from org.jbpm.graph.exe.ProcessInstance pi where pi.name = :n").setParameter("n", name).getSingleResult();
		ProcessVariableManagerImpl variables = bean(ProcessVariableManagerImpl.class);
		assertEquals("01.02.2020 call back", variables.getProcessVariableStringValueByProcessInstance(pi.getId(), "note"));
		// The expected value parses the cell as dd.MM.yyyy and formats it with
		// EntityHelper.simpleDateFormat, as the handler is expected to store a date alone.
		assertEquals(EntityHelper.simpleDateFormat.format(new java.text.SimpleDateFormat("dd.MM.yyyy").parse("05.03.2021")),
				variables.getProcessVariableStringValueByProcessInstance(pi.getId(), "due"));
	}

	@Test
	public void theActorOfTheTasksSwimlaneMergesAnEditableVariable() throws Exception {
		// The task "check" belongs to the swimlane "clerk", whose assignment expression "previous"
		// gives the task to the caller who started the instance.
		ProcessDefinition pd = deployAndPublish("<process-definition name='bpm-node'><swimlane name='clerk'>"
				+ "<assignment class='com.solsarel.bpm.beans.impl.LoomExpressionAssignmentHandlerImpl'><expression>previous</expression></assignment></swimlane>"
				+ "<start-state name='start'><transition to='approve'/></start-state>"
				+ "<task-node name='approve'><task name='check' swimlane='clerk'/><transition name='ok' to='end'/></task-node>"
				+ "<end-state name='end'/></process-definition>");
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("bpm-node", new WSEntity(), new WSEntity());
		// The EditableVariables entity ties the variable name "amount" to the context "Node" with
		// the id of the node "approve", where the task waits.
		EditableVariables editable = EntityHelper.createBasicEntity(EditableVariables.class, "amount", client("super"), caller, null);
		editable.setContextName("Node");
		editable.setContextId(pd.getNode("approve").getId());
		editable.setVariables("amount");
		InjectionHelper.entityManager.persist(editable);
		// The permission is committed before the merge so the merge can see it.
		commit();

		merge(pi.getId(), "amount", "12");
		assertEquals("12", bean(ProcessVariableManagerImpl.class).getProcessVariableStringValueByProcessInstance(pi.getId(), "amount"));
	}

	@Test
	public void finishedNodeIsInTheTimeReport() throws Exception {
		String name = "bpm-signal";
		deployAndPublish(waitStateProcess(name));
		ProcessInstanceManagerImpl processInstanceManager = bean(ProcessInstanceManagerImpl.class);
		Long id = processInstanceManager.createProcessInstanceByPDName(name, new WSEntity(), new WSEntity()).getId();
		processInstanceManager.signalProcessInstanceByTransitionName(id, "wait", "done");
		// The report is asked for by definition name and node name, and it lists the wait node
		// once the signal has finished it.
		assertFalse(bean(ProcessVariableManagerImpl.class).reportTimeAndVariables(name, "wait").isEmpty());
	}

	@Test
	public void instanceWithADocumentInASubFolderIsDeleted() throws Exception {
		String name = "bpm-signal";
		deployAndPublish(waitStateProcess(name));
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName(name, new WSEntity(), new WSEntity());
		DocumentManagerImpl documentManager = bean(DocumentManagerImpl.class);
		// The sub folder is created under the instance's own folder, so deleting the instance has
		// to reach a document one level deeper.
		Folder sub = documentManager.createSubFolder(pi.getParentFolder().getId(), "A");
		documentManager.createDocument(sub.getId(), "hello".getBytes(), "a.txt", "text/plain", "", BlobDocument.class);
		commit();

		// Deleting publishes on the JMS topic, so the factory is swapped for one that answers
		// those lookups; the finally block reinstalls the tests' factory even when the delete
		// throws.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, BpmTopicContextFactory.class.getName());
		try {
			bean(ProcessInstanceManagerImpl.class).deleteProcessInstance(pi.getId(), true);
			commit();
		} finally {
			TestInitialContextFactory.install();
		}
		// A fresh bean is obtained before the entity manager read that checks the instance is
		// gone.
		bean(ProcessInstanceManagerImpl.class);
		assertNull(InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()));
	}

	@Test
	public void eachStarterFindsHisInstanceByAVariableValueAndNotTheOther() throws Exception {
		String name = "bpm-search";
		String prefix = unique("search");
		IdentityManagerImpl identityManager = bean(IdentityManagerImpl.class);
		identityManager.createUser(prefix + "a", prefix + "a@super.clients.example", "pw", Locale.GERMAN);
		identityManager.createUser(prefix + "b", prefix + "b@super.clients.example", "pw", Locale.GERMAN);
		// the starter takes the swimlane, and so the participant role on his instance
		ProcessDefinition pd = deployAndPublish("<process-definition name='" + name + "'>"
				+ "<swimlane name='starter'><assignment class='com.solsarel.bpm.beans.impl.LoomExpressionAssignmentHandlerImpl'>"
				+ "<expression>previous</expression></assignment></swimlane>"
				+ "<start-state name='start'><transition to='wait'/></start-state>"
				+ "<state name='wait'><transition to='end'/></state><end-state name='end'/></process-definition>");
		// Both new users are named in the starter expression for the "starter" role of the
		// definition, so either may start it.
		bean(ProcessRepositoryManagerImpl.class).setContextRolePermission(pd.getId(), "user(" + prefix + "a),user(" + prefix + "b)", "starter");
		Map<String, Long> started = new HashMap<String, Long>();
		for (String user : new String[] { prefix + "a", prefix + "b" }) {
			WSEntity variables = new WSEntity();
			// Each instance gets a variable value that starts with the shared prefix, so the
			// search pattern prefix* matches both values.
			variables.addPropertie("customer", user + "-customer");
			// Each user starts his own instance through a bean acting as that user of the client
			// "super", and the id is kept per user.
			started.put(user, bean(ProcessInstanceManagerImpl.class, "super/" + user).createProcessInstanceByPDName(name, new WSEntity(), variables).getId());
		}
		commit();

		for (String user : started.keySet()) {
			SearchManagerImpl searchManager = bean(SearchManagerImpl.class, "super/" + user);
			// as in a SOAP call, the message context holds the servlet response (it gets the result size)
			Field wsContext = SearchManagerImpl.class.getDeclaredField("wsContext");
			wsContext.setAccessible(true);
			((WebServiceContext) wsContext.get(searchManager)).getMessageContext().put(MessageContext.SERVLET_RESPONSE, response(new StringWriter()));
			List<WSEntity> found = searchManager.searchForProcessInstanceVariables(prefix + "*");
			// Although the pattern matches both values, each user must get exactly one hit, his
			// own instance.
			assertEquals(1, found.size());
			assertEquals(started.get(user), found.get(0).getId());
		}
	}

	@Test
	public void changedVariableIsInTheChangeLog() throws Exception {
		deployAndPublish(waitStateProcess("bpm-node"));
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName("bpm-node", new WSEntity(), new WSEntity());
		merge(pi.getId(), "amount", "12");
		merge(pi.getId(), "amount", "15");
		merge(pi.getId(), "note", "x");

		ProcessVariableManagerImpl processVariableManager = bean(ProcessVariableManagerImpl.class);
		// Two merges changed "amount", so its log holds two entries; the change to "note" is not
		// among them.
		List<WSEntity> changes = processVariableManager.getListOfChangesByProcessInstanceAndVariable(pi.getId(), "amount");
		assertEquals(2, changes.size());
		// the log keeps whole seconds: the two changes may share a date
		WSEntity change = changes.stream().filter(one -> "15".equals(one.getPropertyStringValue("newValue"))).findFirst().get();
		assertEquals("12", change.getPropertyStringValue("oldValue"));
		// The logged user is the printed form of the caller who merged.
		assertEquals(IdentityHelper.printIdentity(caller), change.getPropertyStringValue("user"));
		// Three merges in all: two of "amount" and one of "note".
		assertEquals(3, processVariableManager.getListOfChangesByProcessInstance(pi.getId()).size());
	}

	@Test
	public void dueConfigurationInstanceStartsAnInstanceOnce() throws Exception {
		// the configuration instance holds its next start (a day ago) and the cycle (a day)
		String config = unique("bpm-config");
		deployAndPublish(waitStateProcess(config));
		deployAndPublish(waitStateProcess("bpm-node"));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		WSEntity variables = new WSEntity();
		// The next start is set to yesterday in the format of EntityHelper.simpleDateFormat, so it
		// is already due when the start method runs.
		variables.addPropertie("nextStart", EntityHelper.simpleDateFormat.format(yesterday.getTime()));
		variables.addPropertie("cycle", "1d");
		WSEntity execution = new WSEntity();
		execution.addPropertie("name", config);
		Long configId = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName(config, execution, variables).getId();

		ProcessVariableManagerImpl processVariableManager = bean(ProcessVariableManagerImpl.class);
		// Instances of the configuration definition are read for the variables "nextStart" and
		// "cycle", and one instance of "bpm-node" is started for each that is due.
		List<ProcessInstance> started = processVariableManager.startProcessInstancesFromProcessVariables(config, "bpm-node", "nextStart", "cycle", true);
		assertEquals(1, started.size());
		Long id = started.get(0).getId();
		assertEquals("bpm-node", started.get(0).getProcessDefinition().getName());
		// The started instance is named after the configuration instance followed by " am ".
		assertTrue(started.get(0).getName().startsWith(config + " am "));
		assertEquals("1d", processVariableManager.getProcessVariableStringValueByProcessInstance(id, "cycle"));
		// The new instance keeps the cycle variable and an internal link back to the configuration
		// instance that caused it.
		assertEquals(configId, processVariableManager.getInternalSoftlink(id));
		// the next start moved on by the cycle
		assertTrue(bean(ProcessVariableManagerImpl.class).startProcessInstancesFromProcessVariables(config, "bpm-node", "nextStart", "cycle", true).isEmpty());
	}

	@Test
	public void pooledTaskIsMineUntilITakeIt() throws Exception {
		String name = "bpm-task";
		deployAndPublish(taskProcess(name));
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName(name, new WSEntity(), new WSEntity());

		Identity group = bean(IdentityManagerImpl.class).getGroupByName("sys.administration");
		TaskManagerImpl taskManager = bean(TaskManagerImpl.class);
		Long id = taskManager.findTaskInstancesByProcessInstanceID(pi.getId()).get(0).getId();
		// Pooling the task to the group "sys.administration" puts it in the caller's pool, which
		// the assertions take as the caller being a member.
		taskManager.assigneTaskInstancePool(id, group.getId());
		assertTrue(hasId(taskManager.getMyPooledTaskInstances(), id));
		assertTrue(hasId(taskManager.findMyOpenAndPooledTaskInstances(), id));
		TaskInstanceDto open = dto(taskManager.findMyOpenAndPooledTaskInstancesExport(), pi.getName());
		assertEquals("sys.administration", open.getPooledActor());
		// A pooled task that nobody has taken yet exports an empty actor, not null.
		assertEquals("", open.getActor());

		// Once the caller takes the task it leaves his pool but stays among his open and pooled
		// tasks.
		taskManager.assignMeToTaskInstance(id);
		assertFalse(hasId(taskManager.getMyPooledTaskInstances(), id));
		assertTrue(hasId(taskManager.findMyOpenAndPooledTaskInstances(), id));

		taskManager.setTaskInstanceToDone(id);
		// The done export is searched by instance name and must carry an end date once the task is
		// done.
		TaskInstanceDto done = dto(taskManager.findMyDoneTaskInstancesExport(), pi.getName());
		assertEquals("check", done.getName());
		assertNotNull(done.getEnd());
	}

	@Test
	public void instancesSortedByTheNameOfTheirNodeComeInThatOrder() throws Exception {
		String name = "bpm-signal";
		ProcessDefinition pd = deployAndPublish(waitStateProcess(name));
		ProcessInstanceManagerImpl processInstanceManager = bean(ProcessInstanceManagerImpl.class);
		Long ended = processInstanceManager.createProcessInstanceByPDName(name, new WSEntity(), new WSEntity()).getId();
		processInstanceManager.signalProcessInstanceByTransitionName(ended, "wait", "done");
		// One instance has ended and one still waits, so the two root tokens stand on "end" and
		// "wait".
		processInstanceManager.createProcessInstanceByPDName(name, new WSEntity(), new WSEntity());
		commit();

		// the node name is no column: the SortingInterceptor sorts the found instances by it
		ProcessInstanceManagerImpl reader = bean(ProcessInstanceManagerImpl.class);
		Map<String, Object> headers = new HashMap<String, Object>();
		// The header asks for the root token's node name in descending order, so "wait" sorts
		// before "end".
		headers.put("sortfields", Arrays.asList("rootToken.nodeName desc"));
		// The headers go into the message context of the reader's WebServiceContext, where the
		// interceptor is to read them.
		SessionBeanHelper.getManagerBean(reader, WebServiceContext.class).getMessageContext().put(MessageContext.HTTP_REQUEST_HEADERS, headers);
		Method find = ProcessInstanceManagerImpl.class.getMethod("findProcessInstancesByProcessDefinitionID", Long.class);
		// The proxy stands in for the container's invocation context: getTarget answers the
		// reader, getMethod the finder, and any other call, such as proceed, runs the finder for
		// this definition.
		InvocationContext call = (InvocationContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { InvocationContext.class },
				(proxy, method, args) -> "getTarget".equals(method.getName()) ? reader
						: "getMethod".equals(method.getName()) ? find : find.invoke(reader, pd.getId()));
		List<ProcessInstance> sorted = (List<ProcessInstance>) new SortingInterceptor().intercept(call);
		assertEquals(Arrays.asList("wait", "end"), sorted.stream().map(one -> one.getRootToken().getNodeName()).collect(Collectors.toList()));
	}

	/**
	 * Merges one variable through the first open node instance of the instance, so the instance
	 * must be waiting somewhere; with no open node instance get(0) throws
	 * IndexOutOfBoundsException.
	 */
	private void merge(Long idProcessInstanceGot, String strNameGot, String strValueGot) throws Exception {
		NodeInstance wait = bean(NodeManagerImpl.class).findOpenNodeInstancesByProcessInstanceID(idProcessInstanceGot).get(0);
		// The entity is of the process variable class and carries the node instance id, so the
		// merge can be tied to that node.
		WSEntity variables = new WSEntity(WSEntity.strPROCESSVARIABLES_CLASSNAME, wait.getId());
		variables.addPropertie(strNameGot, strValueGot);
		bean(ProcessVariableManagerImpl.class).merge(idProcessInstanceGot, variables);
	}

	/** entities are equal by name: tasks are told apart by id */
	private static boolean hasId(List<TaskInstance> tasksGot, Long idGot) {
		return tasksGot.stream().anyMatch(one -> one.getId().equals(idGot));
	}

	private static TaskInstanceDto dto(List<TaskInstanceDto> dtosGot, String strProcessInstanceGot) {
		// Picks the first DTO of the named instance; with none, get() throws
		// NoSuchElementException and fails the test.
		return dtosGot.stream().filter(one -> strProcessInstanceGot.equals(one.getProcessInstance())).findFirst().get();
	}

	@Test
	public void taskLinkIsListedForItsTask() throws Exception {
		// The definition is only deployed, not published; adding a link needs just its task.
		ProcessDefinition pd = deploy(taskProcess(unique("link")));
		// The node "approve" of the task process holds one task, so the first found is it.
		Task task = bean(TaskManagerImpl.class).findTasksByNodeID(pd.getNode("approve").getId()).get(0);
		LinkDefinition link = bean(ProcessRepositoryManagerImpl.class).addTaskLink(task.getId());
		List<LinkDefinition> links = bean(LinkManagerImpl.class).getUrlsByTaskID(task.getId());
		// Exactly one link is listed for the task, and it is the one just added.
		assertEquals(1, links.size());
		assertEquals(link.getId(), links.get(0).getId());
	}

	@Test
	public void assignedTaskIsOpenUntilDone() throws Exception {
		String name = "bpm-task";
		deployAndPublish(taskProcess(name));
		ProcessInstance pi = bean(ProcessInstanceManagerImpl.class).createProcessInstanceByPDName(name, new WSEntity(), new WSEntity());

		TaskManagerImpl taskManager = bean(TaskManagerImpl.class);
		// client settings of the administrator: the owners of a definition delegate its tasks, my
		// task list leaves out group tasks
		caller.getClient().getClientProfile().setDelegationExpression("processmanager");
		caller.getClient().getClientProfile().setMyTasksListWithoutPooledTasks(true);
		List<TaskInstance> tasks = taskManager.findTaskInstancesByProcessInstanceID(pi.getId());
		assertEquals(1, tasks.size());
		// Assigning the task straight to the caller makes it his own task, so it appears in his
		// open list even though pooled tasks are left out.
		taskManager.assigneTaskInstanceActor(tasks.get(0).getId(), caller.getId());
		assertTrue(taskManager.getMyOpenTaskInstances().contains(tasks.get(0)));

		taskManager.setTaskInstanceToDone(tasks.get(0).getId());
		// The task object in the list is the one that was finished, so it reads as no longer open.
		assertFalse(tasks.get(0).isOpen());
		assertTrue(InjectionHelper.entityManager.find(ProcessInstance.class, pi.getId()).hasEnded());
	}

	@Test
	public void deleteExpiredKeepsInstancesYoungerThanTheDeleteMinimum() throws Exception {
		// tim.properties: delete-timer-keep-instances-min=365d (archive-timer-keep-instances-min=30d);
		// the instances are archived ones (the query joins pi.archivationUser, so it finds no others)
		// a name published already by the signal test (the publish limit counts names)
		String name = "bpm-signal";
		deployAndPublish(waitStateProcess(name));
		ProcessInstanceManagerImpl processInstanceManager = bean(ProcessInstanceManagerImpl.class);
		// Archived 100 days ago, this instance is younger than the 365-day delete minimum and must
		// stay.
		ProcessInstance young = archivedDaysAgo(processInstanceManager, name, 100);
		// Archived 400 days ago, this instance is past the minimum and must be deleted.
		ProcessInstance old = archivedDaysAgo(processInstanceManager, name, 400);

		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, BpmTopicContextFactory.class.getName());
		try {
			// The JMS proxies note the delete event, which the last assertion checks.
			bean(ProcessInstanceManagerImpl.class).deleteExpiredProcessInstances(name, "1d", 10);
		} finally {
			TestInitialContextFactory.install();
		}

		bean(ProcessInstanceManagerImpl.class);
		assertNotNull(InjectionHelper.entityManager.find(ProcessInstance.class, young.getId()));
		assertNull(InjectionHelper.entityManager.find(ProcessInstance.class, old.getId()));
		// The noted entry joins the event, the class and the JSON id of the published message.
		assertTrue(BpmTopicContextFactory.published.contains("deleted ProcessInstance " + old.getId()));
	}

	/**
	 * The tests' JNDI plus the JMS topic of the server ("ConnectionFactory", "topic/BpmTopic"):
	 * the messages published there are noted as "event class id".
	 */
	public static class BpmTopicContextFactory implements InitialContextFactory {

		/**
		 * Every message published through these proxies is noted here; nothing here clears the
		 * list, so entries gather across tests and the checks use contains.
		 */
		static final List<String> published = new ArrayList<String>();

		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) throws javax.naming.NamingException {
			// The tests' own context answers every lookup except the two JMS names.
			Context tests = new TestInitialContextFactory().getInitialContext(environment);
			// A lookup returns Object, which is no interface, so the proxy built for it implements
			// both TopicConnectionFactory and Topic and serves either name.
			return (Context) jms(Context.class, (proxy, method, args) -> "lookup".equals(method.getName())
					&& String.valueOf(args[0]).matches("ConnectionFactory|topic/BpmTopic")
					? jms(method.getReturnType(), null) : method.invoke(tests, args));
		}

		/** JMS objects: each call answers the next JMS object; a text message keeps its properties */
		private static Object jms(Class<?> type, java.lang.reflect.InvocationHandler handler) {
			// Each proxy has its own property map, so every text message keeps its own properties.
			Map<String, String> properties = new HashMap<String, String>();
			return Proxy.newProxyInstance(BpmJobsTest.class.getClassLoader(), type.isInterface() ? new Class[] { type }
					: new Class[] { javax.jms.TopicConnectionFactory.class, javax.jms.Topic.class },
					handler != null ? handler : (proxy, method, args) -> {
						switch (method.getName()) {
						case "setStringProperty":
							// Properties set on a message are kept so that publish can read
							// "event" and "class" back.
							properties.put((String) args[0], (String) args[1]);
							return null;
						case "getStringProperty":
							return properties.get(args[0]);
						case "publish":
							javax.jms.Message message = (javax.jms.Message) args[0];
							// The message text is parsed as JSON and only its "id" value is noted
							// after the event and class.
							published.add(message.getStringProperty("event") + " " + message.getStringProperty("class") + " "
									+ new org.json.JSONObject(((javax.jms.TextMessage) message).getText()).get("id"));
							return null;
						case "getText":
							return properties.get("text");
						case "createTextMessage":
							// The text is kept under the property "text", which getText reads
							// back.
							javax.jms.TextMessage text = (javax.jms.TextMessage) jms(javax.jms.TextMessage.class, null);
							text.setStringProperty("text", (String) args[0]);
							return text;
						default:
							// Calls that return an interface, such as a connection, session or
							// publisher, get a fresh proxy, so the chain of JMS calls reaches
							// publish; other calls answer null.
							return method.getReturnType().isInterface() ? jms(method.getReturnType(), null) : null;
						}
					});
		}
	}

	/**
	 * Runs a new instance to its end, then back-dates its end and archive timestamp by the given
	 * days and marks it archived by the caller, so it falls within the archived instances that the
	 * delete query joins.
	 */
	private static ProcessInstance archivedDaysAgo(ProcessInstanceManagerImpl processInstanceManager, String name, int days) {
		Long id = processInstanceManager.createProcessInstanceByPDName(name, new WSEntity(), new WSEntity()).getId();
		processInstanceManager.signalProcessInstanceByTransitionName(id, "wait", "done");
		ProcessInstance pi = InjectionHelper.entityManager.find(ProcessInstance.class, id);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DAY_OF_YEAR, -days);
		pi.setEnd(end.getTime());
		pi.setArchive(true);
		pi.setArchivationUser(caller);
		pi.setArchivationTimeStamp(end);
		return pi;
	}

	/**
	 * Both calls pass the same owner, time "2d" and direction "+", so the second must throw
	 * GenericException.
	 */
	@Test(expected = GenericException.class)
	public void secondEscalationModelWithSameTimeIsRefused() throws Exception {
		EscalationModelManagerImpl escalationModelManager = bean(EscalationModelManagerImpl.class);
		EscalationModelDTO dto = new EscalationModelDTO();
		dto.owner = caller.getId();
		dto.time = "2d";
		dto.direction = "+";
		// The first model is created and gets an id, which proves that the refusal below comes
		// from the duplicate.
		assertNotNull(escalationModelManager.createModel(dto).getId());
		escalationModelManager.createModel(dto);
	}

	@Test
	public void publishingPastTheClientsProcessLimitIsRefused() throws Exception {
		// Publishing the name first makes sure it is among the names counted below.
		deployAndPublish(waitStateProcess("bpm-limit"));
		ClientProfileInterface profile = bean(IdentityManagerImpl.class).getCurrentClientProfile();
		Long max = profile.getMaxProcessCount();
		// The limit is set to the number of distinct published, not archived and not deleted
		// definition names of the caller's client, so the client sits exactly at its limit.
		profile.setMaxProcessCount((long) InjectionHelper.entityManager.createQuery(
				"select distinct pd.name from ProcessDefinition pd where pd.archive is false and pd.deleted is false and pd.published is true and pd.client = :cc")
				.setParameter("cc", caller.getClient()).getResultList().size());
		commit();
		try {
			// Publishing a name that is already counted adds no name, so it passes at the limit.
			assertEquals("bpm-limit", deployAndPublish(waitStateProcess("bpm-limit")).getName());
			try {
				// A new name would be one name too many and must be refused with the limit
				// message.
				deployAndPublish(waitStateProcess("bpm-limit-2"));
				fail("published past the limit");
			} catch (LoomException e) {
				assertEquals("Publishing failed: process limit exceeded.", e.getMessage());
			}
		} finally {
			// The former limit is restored in the finally block and committed, so later tests are
			// not held to the lowered one.
			bean(IdentityManagerImpl.class).getCurrentClientProfile().setMaxProcessCount(max);
			commit();
		}
	}
}
