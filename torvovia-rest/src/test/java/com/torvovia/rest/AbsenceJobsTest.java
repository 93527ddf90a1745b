/*
 * Drives AbsenceController through the JobsTestBase harness, where each call(...) commits the
 * previous transaction and returns a freshly injected controller acting as the admin. The tests
 * cover an absence's create, list, update and delete cycle, a BadRequestException when the admin
 * deletes an absence made for another user, and an absence rule naming a representative for a
 * deployed definition. The other user is the client's sys.support account, read through the entity
 * manager.
 */
package com.torvovia.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solsarel.bpm.beans.impl.BPMDeploymentManagerImpl;
import com.solsarel.identity.entities.User;
import com.solsarel.util.InjectionHelper;
import com.torvovia.rest.dto.AbsenceDTO;
import com.torvovia.rest.dto.AbsenceRuleDTO;
import com.torvovia.rest.dto.SimpleDTO;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;

import org.jbpm.graph.def.ProcessDefinition;
import org.junit.Test;

public class AbsenceJobsTest extends JobsTestBase {

	@Test
	public void absenceIsCreatedListedMovedAndDeleted() throws Exception {
		AbsenceDTO dto = new AbsenceDTO();
		dto.setAbsentFrom(Calendar.getInstance());
		dto.setAbsentTo(Calendar.getInstance());
		// Calendar.getInstance() gives two separate objects, so moving the end to three days out
		// leaves the start at now.
		dto.getAbsentTo().add(Calendar.DAY_OF_YEAR, 3);
		dto.setTakeOverExistingInstances(true);
		AbsenceDTO created = call(AbsenceController.class).createAbsence(dto);

		assertTrue(ids(call(AbsenceController.class).getAbsences()).contains(created.getId()));

		// The same dto is reused: its end moves to four days out and the takeover flag flips, so
		// the returned false flag shows the update took effect.
		dto.getAbsentTo().add(Calendar.DAY_OF_YEAR, 1);
		dto.setTakeOverExistingInstances(false);
		AbsenceDTO updated = call(AbsenceController.class).updateAbsence(created.getId(), dto);
		assertFalse(updated.isTakeOverExistingInstances());

		call(AbsenceController.class).deleteAbsence(created.getId());
		assertFalse(ids(call(AbsenceController.class).getAbsences()).contains(created.getId()));
	}

	@Test(expected = BadRequestException.class)
	public void absenceOfAnotherUserIsNotChanged() throws Exception {
		AbsenceDTO dto = new AbsenceDTO();
		dto.setAbsentFrom(Calendar.getInstance());
		dto.setAbsentTo(Calendar.getInstance());
		dto.setTakeOverExistingInstances(false);
		Long guest = guest().getId();
		AbsenceDTO guestsAbsence = call(AbsenceController.class).createAbsence(guest, dto);

		// The admin deleting the guest's absence is the step expected to throw
		// BadRequestException.
		call(AbsenceController.class).deleteAbsence(guestsAbsence.getId());
	}

	@Test
	public void deputyRuleNamesTheRepresentativeForTheDefinition() throws Exception {
		// The definition is only deployed under a unique name, not published; the rule needs just
		// its id.
		ProcessDefinition pd = call(BPMDeploymentManagerImpl.class).deployFromJPDL(taskProcess(unique("deputy")));
		AbsenceRuleDTO dto = new AbsenceRuleDTO();
		dto.setProcessDefinition(new SimpleDTO());
		dto.getProcessDefinition().setId(pd.getId());
		dto.setRepresentative(new SimpleDTO());
		dto.getRepresentative().setId(guest().getId());

		AbsenceRuleDTO rule = call(AbsenceController.class).createAbsenceRule(dto);

		assertEquals("sys.support", rule.getRepresentative().getLabel());
		assertTrue(call(AbsenceController.class).getAbsenceRules().stream().anyMatch(r -> r.getId().equals(rule.getId())));
		call(AbsenceController.class).deleteAbsenceRule(rule.getId());
		assertFalse(call(AbsenceController.class).getAbsenceRules().stream().anyMatch(r -> r.getId().equals(rule.getId())));
	}

	private static List<Long> ids(List<AbsenceDTO> absences) {
		return absences.stream().map(AbsenceDTO::getId).collect(Collectors.toList());
	}

	private User guest() throws Exception {
		// The returned bean is unused; the call opens a transaction so the query and caller() run
		// inside it.
		call(AbsenceController.class);
		return InjectionHelper.entityManager.createQuery("select u from User u where u.name = 'sys.support' and u.client = :client", User.class)
				.setParameter("client", caller().getClient()).getSingleResult();
	}
}
