/*
 * Deploys process archives and models through the import paths of BPMDeploymentManagerImpl and
 * checks the stored definitions: a zipped processdefinition.xml, a repository-managed redeploy,
 * BPMN archives with and without extra files, an mxGraph model with its view, and an MS Project
 * task list. Archives are built in memory as zips. Results are checked through the graph, with
 * successor following a node's first leaving transition, through active ContextRolePermission rows
 * counted by permissions, and through Document rows in the definition's parent folder.
 */
package com.solsarel.bpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solsarel.bpm.beans.impl.BPMDeploymentManagerImpl;
import com.solsarel.bpm.beans.impl.ProcessRepositoryManagerImpl;
import com.solsarel.identity.entities.Role;
import com.solsarel.util.InjectionHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jbpm.graph.def.ProcessDefinition;
import org.junit.Test;

/**
 * The deploy paths of BPMDeploymentManager other than deployFromJPDL: a .par from the
 * modeller, BPMN, mxGraph and MS Project.
 */
public class DeployJobsTest extends BpmTestBase {

	/** the definition's active context role permissions of that role */
	private static long permissions(ProcessDefinition pd, String role) {
		// Counts only rows whose archive flag is false, for the given role name and this
		// definition's id under the context name ProcessDefinition; the count comes back as a
		// Long.
		return (Long) InjectionHelper.entityManager.createQuery("select count(crp) from ContextRolePermission crp "
				+ "where crp.contextName = 'ProcessDefinition' and crp.contextId = :id and crp.role = :role and crp.archive = false")
				.setParameter("id", pd.getId()).setParameter("role", role).getSingleResult();
	}

	private static String successor(ProcessDefinition pd, String node) {
		// Follows only the first leaving transition, so it suits linear processes; a node without
		// a leaving transition makes get(0) fail.
		return pd.getNode(node).getLeavingTransitions().get(0).getTo().getName();
	}

	/** a .par of processdefinition.xml only: start -> approve (task check of swimlane clerk) -> end */
	private static ByteArrayInputStream par(String name, String starter) throws Exception {
		// The archive holds a single processdefinition.xml; owner and deployer are fixed to
		// user(admin), and only the starter expression varies, such as all() or user(admin).
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(archive);
		zip.putNextEntry(new ZipEntry("processdefinition.xml"));
		zip.write(("<process-definition name='" + name + "' owner='user(admin)' deployer='user(admin)' starter='" + starter + "'>"
				+ "<swimlane name='clerk'><assignment actor-id='admin'/></swimlane>"
				+ "<start-state name='start'><transition to='approve'/></start-state>"
				+ "<task-node name='approve'><task name='check' swimlane='clerk'/><transition to='end'/></task-node>"
				+ "<end-state name='end'/></process-definition>").getBytes(StandardCharsets.UTF_8));
		// Closing the ZipOutputStream finishes the entry and writes the zip's central directory;
		// taking the bytes before this would give an incomplete archive.
		zip.close();
		return new ByteArrayInputStream(archive.toByteArray());
	}

	@Test
	public void processArchiveFromTheModelerIsDeployedAndPublishedForItsDeployer() throws Exception {
		BPMDeploymentManagerImpl deploymentManager = bean(BPMDeploymentManagerImpl.class);
		// The caller first gets its client's deployer role; getSingleResult fails unless exactly
		// one such role exists for that client.
		caller.getRoles().add((Role) InjectionHelper.entityManager
				.createQuery("select r from Role r where r.name = 'deployer' and r.client = :client")
				.setParameter("client", caller.getClient()).getSingleResult());

		// The deployer expression comes from the archive's deployer attribute, the definition ends
		// published and linked from start to approve, and one active deployer permission is
		// stored.
		ProcessDefinition pd = deploymentManager.deployFromModeler(par("deploy-par", "all()"), true, "from the modeller");

		assertEquals("user(admin)", pd.getDeployerExpression());
		assertTrue(pd.isPublished());
		assertEquals("approve", successor(pd, "start"));
		assertEquals(1, permissions(pd, "deployer"));
	}

	/** a redeploy of a repository managed definition keeps the stored expressions and permissions */
	@Test
	public void repositoryManagedDefinitionKeepsItsExpressionsAndPermissions() throws Exception {
		String name = unique("deploy-repo");
		// The first version carries starter user(admin); a group starter permission is added
		// through the repository manager, and the definition is marked repository managed before
		// the second deploy.
		ProcessDefinition first = bean(BPMDeploymentManagerImpl.class).deployFromModeler(par(name, "user(admin)"), false, "v1");
		bean(ProcessRepositoryManagerImpl.class).setContextRolePermission(first.getId(), "group(sys.administration)", "starter");
		InjectionHelper.entityManager.find(ProcessDefinition.class, first.getId()).setRepositoryManaged(true);

		// The second archive says all() as starter, yet the new version 2 keeps user(admin), so
		// the stored expression wins over the archive's.
		ProcessDefinition second = bean(BPMDeploymentManagerImpl.class).deployFromModeler(par(name, "all()"), false, "v2");

		assertEquals(2, (int) second.getVersion());
		assertEquals("user(admin)", second.getStarterExpression());
		// the group starter set in the repository and the user(admin) one of the expression
		assertEquals(2, permissions(second, "starter"));
	}

	@Test
	public void bpmnArchiveIsDeployedWithTheExpressionsOfItsProcessAndItsPositions() throws Exception {
		String name = unique("deploy-bpmn");
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(archive);
		zip.putNextEntry(new ZipEntry("model.bpmn"));
		// One BPMN process runs from start through the user task approve to end, with owner,
		// deployer and starter given as attributes on the process element.
		zip.write(("<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' targetNamespace='t'>"
				+ "<process id='p' name='" + name + "' owner='user(admin)' deployer='user(admin)' starter='all()'>"
				+ "<startEvent id='s' name='start'/><userTask id='t' name='approve'/><endEvent id='e' name='end'/>"
				+ "<sequenceFlow id='f1' sourceRef='s' targetRef='t'/><sequenceFlow id='f2' sourceRef='t' targetRef='e'/>"
				+ "</process></definitions>").getBytes(StandardCharsets.UTF_8));
		zip.close();

		// One definition is returned per deployed process; this archive has a single process, so
		// exactly one is expected.
		List<ProcessDefinition> pds = bean(BPMDeploymentManagerImpl.class).deployBPMNFromModeler(
				new ByteArrayInputStream(archive.toByteArray()), true, false, "bpmn");

		assertEquals(1, pds.size());
		ProcessDefinition pd = pds.get(0);
		assertEquals("approve", successor(pd, "start"));
		// The owner attribute leads to one active owner permission, and the node positions are
		// stored as a position.xml document in the definition's parent folder.
		assertEquals(1, permissions(pd, "owner"));
		assertEquals(1, InjectionHelper.entityManager.createQuery("select d from Document d where d.name = 'position.xml' and d.parentFolder = :f")
				.setParameter("f", pd.getParentFolder()).getResultList().size());
	}

	/** a BPMN archive with a form.xml and a processdefinition.xml: only the form becomes the xml form */
	@Test
	public void bpmnArchiveTakesOnlyItsFormAsTheXmlForm() throws Exception {
		String name = unique("deploy-form");
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(archive);
		zip.putNextEntry(new ZipEntry("model.bpmn"));
		zip.write(("<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' targetNamespace='t'>"
				+ "<process id='p' name='" + name + "' owner='user(admin)' deployer='user(admin)' starter='all()'>"
				+ "<startEvent id='s' name='start'/><endEvent id='e' name='end'/><sequenceFlow id='f1' sourceRef='s' targetRef='e'/>"
				+ "</process></definitions>").getBytes(StandardCharsets.UTF_8));
		// Besides the model, the archive carries a form.xml and a processdefinition.xml, so both
		// files are present when the xml form is picked.
		zip.putNextEntry(new ZipEntry("form.xml"));
		zip.write("<form><field name='amount'/></form>".getBytes(StandardCharsets.UTF_8));
		zip.putNextEntry(new ZipEntry("processdefinition.xml"));
		zip.write(("<process-definition name='" + name + "'/>").getBytes(StandardCharsets.UTF_8));
		zip.close();

		ProcessDefinition pd = bean(BPMDeploymentManagerImpl.class).deployBPMNFromModeler(
				new ByteArrayInputStream(archive.toByteArray()), true, false, "bpmn").get(0);

		// The same query is run once per document name, always within the definition's parent
		// folder.
		String documents = "select d.contentType from Document d where d.parentFolder = :f and d.name = :n";
		assertEquals(1, InjectionHelper.entityManager.createQuery(documents).setParameter("f", pd.getParentFolder())
				.setParameter("n", "xmlForm").getResultList().size());
		assertEquals("text/xml", InjectionHelper.entityManager.createQuery(documents).setParameter("f", pd.getParentFolder())
				.setParameter("n", "processdefinition.xml").getSingleResult());
	}

	@Test
	public void mxGraphModelBecomesNodesAndTransitions() throws Exception {
		String name = unique("deploy-mx");
		// The process-definition element with id 0 carries the name as its label, and the cell
		// with id 1 is the parent of every vertex and edge. Vertices 2, 3 and 4 are linked by the
		// edges go and done.
		String model = "<mxGraphModel><root><process-definition label='" + name + "' id='0'><mxCell/></process-definition>"
				+ "<mxCell id='1' parent='0'/>"
				+ vertex("start-state", "start", 2) + vertex("task-node", "approve", 3) + vertex("end-state", "end", 4)
				+ edge("go", 2, 3) + edge("done", 3, 4) + "</root></mxGraphModel>";
		// The view describes the graph and one vertex; the test expects only that the stored image
		// is non-empty.
		String view = "<graph x='0' y='0' width='300' height='100' scale='1'><vertex x='10' y='10' width='80' height='30' label='approve'/></graph>";

		ProcessDefinition pd = bean(BPMDeploymentManagerImpl.class).deployFromMXGraph(model, view);

		assertEquals(name, pd.getName());
		assertEquals("approve", successor(pd, "start"));
		assertEquals("done", pd.getNode("approve").getLeavingTransitions().get(0).getName());
		// Only the task-node approve yields a task, so the task management definition holds
		// exactly one.
		assertEquals(1, pd.getTaskMgmtDefinition().getTasks().size());
		assertTrue(pd.getImage().length > 0);
	}

	private static String vertex(String type, String label, int id) {
		// The vertex id also sets the x position, id times 100, so ids 2, 3 and 4 lie at x 200,
		// 300 and 400 with the same y and size.
		return "<" + type + " label='" + label + "' id='" + id + "'><mxCell vertex='1' parent='1'>"
				+ "<mxGeometry x='" + id * 100 + "' y='10' width='80' height='30' as='geometry'/></mxCell></" + type + ">";
	}

	private static String edge(String label, int source, int target) {
		// The edge id joins the source and target ids, as 2-3, and its mxCell points at them
		// through source and target.
		return "<edge label='" + label + "' id='" + source + "-" + target + "'><mxCell edge='1' parent='1' source='" + source
				+ "' target='" + target + "'><mxGeometry relative='1' as='geometry'/></mxCell></edge>";
	}

	@Test
	public void msProjectTasksFollowTheirPredecessors() throws Exception {
		String name = unique("deploy-msp");
		// The task with UID 0 is the summary carrying the project name; build names plan, UID 1,
		// as its predecessor but comes before plan in the XML.
		String project = "<Project xmlns='http://schemas.microsoft.com/project'><Name>" + name + "</Name><Tasks>"
				+ "<Task><UID>0</UID><Name>" + name + "</Name><Summary>1</Summary></Task>"
				+ "<Task><UID>2</UID><Name>build</Name><PredecessorLink><PredecessorUID>1</PredecessorUID></PredecessorLink></Task>"
				+ "<Task><UID>1</UID><Name>plan</Name></Task></Tasks></Project>";

		ProcessDefinition pd = bean(BPMDeploymentManagerImpl.class).deployFromMSProject(project);

		assertEquals(name, pd.getName());
		// The chain follows the predecessor link, not the XML order: start, plan, build, end, and
		// only plan and build become tasks.
		assertEquals("plan", successor(pd, "start"));
		assertEquals("build", successor(pd, "plan"));
		assertEquals("end", successor(pd, "build"));
		assertEquals(2, pd.getTaskMgmtDefinition().getTasks().size());
		assertTrue(pd.isLoop());
	}
}
