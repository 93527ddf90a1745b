/*
 * Exercises DefinitionController and NodeController against the task process JobsTestBase
 * publishes once per run. One test finds the published definition in a listing and by id; another
 * saves a draft with a temporary parent folder and one variable, renames it through the overload
 * taking the draft id, then archives it; a third starts an instance and reads the leaving
 * transitions of its open node.
 */
package com.torvovia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvovia.rest.dto.ProcessInstanceDraftDTO;
import com.torvovia.rest.dto.SimpleDTO;
import com.torvovia.rest.dto.TransitionDTO;
import com.torvovia.rest.dto.VariableInstanceDTO;

import java.util.ArrayList;
import java.util.List;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.junit.Test;

public class DefinitionJobsTest extends JobsTestBase {

	@Test
	public void publishedDefinitionIsStartableAndFoundById() throws Exception {
		ProcessDefinition pd = publishedTaskProcess();

		// Only the presence of the published definition's id in the returned list is asserted, not
		// its position or the list size.
		assertTrue(call(DefinitionController.class).find(true, true, false, null, -1, -1, null, null).stream().anyMatch(d -> d.getId().equals(pd.getId())));
		assertEquals(TASK_PROCESS, call(DefinitionController.class).findById(pd.getId()).getName());
	}

	@Test
	public void draftIsSavedUpdatedAndArchived() throws Exception {
		ProcessDefinition pd = publishedTaskProcess();
		ProcessInstanceDraftDTO draft = new ProcessInstanceDraftDTO();
		draft.setName(unique("draft"));
		draft.setParentFolder(new SimpleDTO());
		// The temporary folder is made in its own call, so it is committed before the draft that
		// points at it is created.
		draft.getParentFolder().setId(call(DocumentController.class).createTmpFolder().getId());
		draft.setProcessVariables(new ArrayList<VariableInstanceDTO>());
		VariableInstanceDTO variable = new VariableInstanceDTO();
		variable.setName("amount");
		variable.setValue("3");
		draft.getProcessVariables().add(variable);

		// With only the definition id, create saves a new draft; the three-argument form below
		// updates that saved draft by its id.
		ProcessInstanceDraftDTO saved = call(DefinitionController.class).create(pd.getId(), draft);
		assertTrue(drafts(pd).contains(saved.getId()));

		draft.setName(draft.getName() + "-2");
		assertEquals(draft.getName(), call(DefinitionController.class).create(pd.getId(), saved.getId(), draft).getName());

		call(DefinitionController.class).archive(pd.getId(), saved.getId());
		// Archiving removes the draft from findAllDraftsById, so its id must be gone.
		assertTrue(!drafts(pd).contains(saved.getId()));
	}

	/**
	 * Reads draft ids in a fresh call, so each check sees what earlier calls committed.
	 */
	private List<Long> drafts(ProcessDefinition pd) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		call(DefinitionController.class).findAllDraftsById(pd.getId()).forEach(d -> ids.add(d.getId()));
		return ids;
	}

	@Test
	public void leavingTransitionsOfTheTaskNodeAreItsTransitions() throws Exception {
		ProcessInstance pi = startTaskProcess();
		// Index 0 is taken as the open node; the instance leaves start and waits in approve.
		Long node = call(InstanceController.class).findNodeInstancesByProcessInstance(pi.getId(), true, null, -1, -1, null, null).get(0).getId();

		assertEquals("approve", call(NodeController.class).findNodeInstanceById(node).getName());
		List<TransitionDTO> transitions = call(NodeController.class).getLeavingTransitions(node);
		// Per the JPDL in taskProcess, approve has a single transition, ok, leading to end.
		assertEquals(1, transitions.size());
		assertEquals("ok", transitions.get(0).getName());
	}
}
