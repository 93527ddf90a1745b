/*
 * Exposes REST endpoints under /accounts that read, create, update and delete a user's absences
 * and absence rules, and returns them as DTOs through the injected mapper. Each operation comes in
 * two forms. A /me path looks up the logged-in user's id and delegates to the /{userId} overload,
 * and that overload is limited to the administrator role. Reads and creates go through the
 * identity manager. Updates and deletes load the entity with the entity manager and go ahead only
 * if it belongs to the given user id; otherwise they answer 400 Bad Request. Every call passes
 * through ContextHolderInterceptor, which clears the context holder afterwards but keeps the
 * stored result set size.
 */
package com.torvovia.rest;

import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Absence;
import com.solsarel.identity.entities.AbsenceRule;
import com.solsarel.identity.entities.User;
import com.torvovia.interceptors.ContextHolderInterceptor;
import com.torvovia.rest.dto.AbsenceDTO;
import com.torvovia.rest.dto.AbsenceRuleDTO;
import com.torvovia.rest.dto.mapper.AbsenceMapper;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.validation.Valid;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.def.ProcessDefinition;

@Stateless
@Path("/accounts")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@SecurityDomain("loom")
@Interceptors({ ContextHolderInterceptor.class })
public class AbsenceController {

	// ===========================================================================
	// Members
	// ===========================================================================

	@EJB
	private IdentityManager identityManager;

	// Serves the find, merge and remove calls of the update and delete operations, in the
	// dooris-portal persistence unit.
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	// Turns Absence and AbsenceRule entities, singly or as lists, into the DTOs this controller
	// returns.
	@Inject
	private AbsenceMapper absenceMapper;

	// ===========================================================================
	// Webservices
	// ===========================================================================
	@GET
	@Path("/me/absences")
	@ApiOperation(value = "Get the absences of the currently logged in user.")
	public List<AbsenceDTO> getAbsences() {
		// The /me variants call the overload directly on this instance, so the container does not
		// apply that overload's administrator check, and a plain user reaches it for their own id.
		Long currentUserId = identityManager.getCurrentUser().getId();
		return getAbsences(currentUserId);
	}

	@GET
	@Path("/{userId}/absences")
	@ApiOperation(value = "Get the absences of the given user.")
	@RolesAllowed("administrator")
	public List<AbsenceDTO> getAbsences(@ApiParam("ID of the account") @PathParam("userId") Long userId) {
		// Listing is left to the identity manager, keyed only by the given user id.
		List<Absence> absences = identityManager.getAllAbsencesOfUser(userId);
		return absenceMapper.mapAbsences(absences);
	}

	@POST
	@Path("/me/absences")
	@ApiOperation(value = "Create a new absence.")
	public AbsenceDTO createAbsence(@ApiParam("Absence data") @Valid AbsenceDTO absenceDTO) {
		Long currentUserId = identityManager.getCurrentUser().getId();
		return createAbsence(currentUserId, absenceDTO);
	}

	@POST
	@Path("/{userId}/absences")
	@ApiOperation(value = "Create a new absence.")
	@RolesAllowed("administrator")
	public AbsenceDTO createAbsence(@ApiParam("ID of the account") @PathParam("userId") Long userId, @ApiParam("Absence data") @Valid AbsenceDTO absenceDTO) {
		// Only the period and the take-over flag of the body are passed on, and the identity
		// manager creates the absence for userId, so any other field in the DTO is not used here.
		Absence absence = identityManager.createAbscence(userId, absenceDTO.getAbsentFrom(), absenceDTO.getAbsentTo(), absenceDTO.isTakeOverExistingInstances());
		return absenceMapper.mapAbsence(absence);
	}

	@PUT
	@Path("/me/absences/{id}")
	@ApiOperation(value = "Update a single absence by id.")
	public AbsenceDTO updateAbsence(@ApiParam("ID of the absence") @PathParam("id") Long id, @ApiParam("Absence data") @Valid AbsenceDTO absenceDTO) {
		Long currentUserId = identityManager.getCurrentUser().getId();
		return updateAbsence(currentUserId, id, absenceDTO);
	}

	@PUT
	@Path("/{userId}/absences/{id}")
	@ApiOperation(value = "Update a single absence by id.")
	@RolesAllowed("administrator")
	public AbsenceDTO updateAbsence(@ApiParam("ID of the account") @PathParam("userId") Long userId, @ApiParam("ID of the absence") @PathParam("id") Long id, @ApiParam("Absence data") @Valid AbsenceDTO absenceDTO) {
		// find returns null for an unknown id, and that case falls through to the 400 response
		// below.
		Absence absence = entityManager.find(Absence.class, id);
		// Ownership rule: absence 7 owned by user 3 but requested as /5/absences/7 fails here and
		// gets the same 400 as a missing absence.
		if (absence != null && userId.equals(absence.getAbsentUser().getId())) {
			absence.setAbsentFrom(absenceDTO.getAbsentFrom());
			absence.setAbsentTo(absenceDTO.getAbsentTo());
			absence.setTakeOverExistingInstances(absenceDTO.isTakeOverExistingInstances());

			// The found entity is already managed, so the setters above are tracked; merge returns
			// that same instance, which is why its result is not kept before touch and mapping.
			entityManager.merge(absence);
			identityManager.touch(absence);
			return absenceMapper.mapAbsence(absence);
		}
		throw new BadRequestException("Absence does not exist or owner is wrong user!");
	}

	@DELETE
	@Path("/me/absences/{id}")
	@ApiOperation(value = "Delete a single absence by id.")
	public void deleteAbsence(@ApiParam("ID of the absence") @PathParam("id") Long id) {
		Long currentUserId = identityManager.getCurrentUser().getId();
		deleteAbsence(currentUserId, id);
	}

	@DELETE
	@Path("/{userId}/absences/{id}")
	@ApiOperation(value = "Delete a single absence by id.")
	@RolesAllowed("administrator")
	public void deleteAbsence(@ApiParam("ID of the account") @PathParam("userId") Long userId, @ApiParam("ID of the absence") @PathParam("id") Long id) {
		// Same lookup and ownership rule as the update; the entity is removed only when userId
		// owns it.
		Absence absence = entityManager.find(Absence.class, id);
		if (absence != null && userId.equals(absence.getAbsentUser().getId())) {
			entityManager.remove(absence);
			return;
		}
		throw new BadRequestException("Absence does not exist or owner is wrong user!");
	}

	@GET
	@Path("/me/absencerules")
	@ApiOperation(value = "Get the absence rules of the currently logged in user.")
	public List<AbsenceRuleDTO> getAbsenceRules() {
		Long currentUserId = identityManager.getCurrentUser().getId();
		return getAbsenceRules(currentUserId);
	}

	@GET
	@Path("/{userId}/absencerules")
	@ApiOperation(value = "Get the absence rules of the given user.")
	@RolesAllowed("administrator")
	public List<AbsenceRuleDTO> getAbsenceRules(@ApiParam("ID of the account") @PathParam("userId") Long userId) {
		// Lists the rules whose owner is userId, as reported by the identity manager, and maps
		// them.
		List<AbsenceRule> absenceRules = identityManager.getAllAbsencRulesOfUser(userId);
		return absenceMapper.mapAbsenceRules(absenceRules);
	}

	@POST
	@Path("/me/absencerules")
	@ApiOperation(value = "Create a new absence rule.")
	public AbsenceRuleDTO createAbsenceRule(@ApiParam("Absence rule data") @Valid AbsenceRuleDTO absenceRuleDTO) {
		Long currentUserId = identityManager.getCurrentUser().getId();
		return createAbsenceRule(currentUserId, absenceRuleDTO);
	}

	@POST
	@Path("/{userId}/absencerules")
	@ApiOperation(value = "Create a new absence rule.")
	@RolesAllowed("administrator")
	public AbsenceRuleDTO createAbsenceRule(@ApiParam("ID of the account") @PathParam("userId") Long userId, @ApiParam("Absence rule data") @Valid AbsenceRuleDTO absenceRuleDTO) {
		// Only the ids of the representative and the process definition are read from the body, so
		// both nested objects must be present; resolving them is left to the identity manager.
		AbsenceRule absenceRule = identityManager.createAbscenceRuleForUser(userId, absenceRuleDTO.getRepresentative().getId(), absenceRuleDTO.getProcessDefinition().getId());
		return absenceMapper.mapAbsenceRule(absenceRule);
	}

	@PUT
	@Path("/me/absencerules/{id}")
	@ApiOperation(value = "Update a single absence rule by id.")
	public AbsenceRuleDTO updateAbsenceRule(@ApiParam("ID of the absence rule") @PathParam("id") Long id, @ApiParam("Absence rule data") @Valid AbsenceRuleDTO absenceRuleDTO) {
		Long currentUserId = identityManager.getCurrentUser().getId();
		return updateAbsenceRule(currentUserId, id, absenceRuleDTO);
	}

	@PUT
	@Path("/{userId}/absencerules/{id}")
	@ApiOperation(value = "Update a single absence rule by id.")
	@RolesAllowed("administrator")
	public AbsenceRuleDTO updateAbsenceRule(@ApiParam("ID of the account") @PathParam("userId") Long userId, @ApiParam("ID of the absence rule") @PathParam("id") Long id, @ApiParam("Absence rule data") @Valid AbsenceRuleDTO absenceRuleDTO) {
		// The rule must exist and its owner must be userId before any referenced entity is
		// resolved.
		AbsenceRule absenceRule = entityManager.find(AbsenceRule.class, id);
		if (absenceRule != null && userId.equals(absenceRule.getRuleOwner().getId())) {
			// Both references are resolved and checked before any setter runs. A missing process
			// definition or representative therefore answers 400 without changing the rule, and
			// the process definition is checked first.
			ProcessDefinition processDefinition = entityManager.find(ProcessDefinition.class, absenceRuleDTO.getProcessDefinition().getId());
			if (processDefinition == null) {
				throw new BadRequestException("ProcessDefinition does not exist!");
			}
			User representative = entityManager.find(User.class, absenceRuleDTO.getRepresentative().getId());
			if (representative == null) {
				throw new BadRequestException("User does not exist");
			}

			absenceRule.setProcessDefinition(processDefinition);
			absenceRule.setRepresentative(representative);

			// Same merge-then-touch sequence as the absence update; the managed rule itself is
			// mapped afterwards.
			entityManager.merge(absenceRule);
			identityManager.touch(absenceRule);
			return absenceMapper.mapAbsenceRule(absenceRule);
		}
		throw new BadRequestException("AbsenceRule does not exist or owner is wrong user!");
	}

	@DELETE
	@Path("/me/absencerules/{id}")
	@ApiOperation(value = "Delete a single absence rule by id.")
	public void deleteAbsenceRule(@ApiParam("ID of the absence rule") @PathParam("id") Long id) {
		Long currentUserId = identityManager.getCurrentUser().getId();
		deleteAbsenceRule(currentUserId, id);
	}

	@DELETE
	@Path("/{userId}/absencerules/{id}")
	@ApiOperation(value = "Delete a single absence rule by id.")
	@RolesAllowed("administrator")
	public void deleteAbsenceRule(@ApiParam("ID of the account") @PathParam("userId") Long userId, @ApiParam("ID of the absence rule") @PathParam("id") Long id) {
		// Removes the rule only for its owner; any other case ends in the 400 below.
		AbsenceRule absenceRule = entityManager.find(AbsenceRule.class, id);
		if (absenceRule != null && userId.equals(absenceRule.getRuleOwner().getId())) {
			entityManager.remove(absenceRule);
			return;
		}
		throw new BadRequestException("AbsenceRule does not exist or owner is wrong user!");
	}
}
