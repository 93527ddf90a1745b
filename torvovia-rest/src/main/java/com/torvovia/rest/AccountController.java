/*
 * Exposes REST endpoints under /accounts for several account tasks: listing users and groups,
 * recording logins, reading and editing the caller's own account and profile, listing the tenants
 * the caller may log into, and changing passwords and locales. Entities come from the identity
 * manager or the entity manager and leave as DTOs through the user, group and simple mappers.
 * Operations on the caller start from identityManager.getCurrentUser(). The /{userId} variants are
 * limited to the administrator role. The /me password and locale endpoints reach the same code as
 * those variants, using the caller's id or user object. Every call passes through
 * ContextHolderInterceptor.
 */
package com.torvovia.rest;

import com.solsarel.base.beans.SystemManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.entities.UserProfile;
import com.torvovia.interceptors.ContextHolderInterceptor;
import com.torvovia.rest.dto.GroupDTO;
import com.torvovia.rest.dto.SimpleDTO;
import com.torvovia.rest.dto.UserDTO;
import com.torvovia.rest.dto.UserProfileDTO;
import com.torvovia.rest.dto.mapper.GroupMapper;
import com.torvovia.rest.dto.mapper.SimpleMapper;
import com.torvovia.rest.dto.mapper.UserMapper;
import com.torvovia.rest.vm.ChangePasswordVM;
import com.torvovia.rest.vm.CurrentLocaleVM;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.validation.Valid;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jboss.ejb3.annotation.SecurityDomain;

@Stateless
@Path("/accounts")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@SecurityDomain("loom")
@Interceptors({ ContextHolderInterceptor.class })
public class AccountController {

	// ===========================================================================
	// Members
	// ===========================================================================

	@EJB
	private IdentityManager identityManager;

	// Used only to change passwords.
	@EJB
	private SystemManager systemManager;

	// Used for the tenant query, for user lookups by id and for merging the edited account.
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	@Inject
	private UserMapper userMapper;

	@Inject
	private GroupMapper groupMapper;

	@Inject
	private SimpleMapper simpleMapper;

	// ===========================================================================
	// Webservices
	// ===========================================================================
	@GET
	@ApiOperation(value = "Get all users.")
	public List<UserDTO> getAllUsers() {
		// Returns every user the identity manager lists, mapped by the user mapper.
		List<User> users = identityManager.getAllUsers();
		return userMapper.mapUsers(users);
	}

	@GET
	@Path("/groups")
	@ApiOperation(value = "Get all groups.")
	public List<GroupDTO> getAllGroups() {
		List<Group> groups = identityManager.getAllGroups();
		return groupMapper.mapGroups(groups);
	}

	@GET
	@Path("/login")
	@ApiOperation(value = "Login operation. Increases login count and last login.")
	@ApiResponses(value = { @ApiResponse(code = 401, message = "Unauthorized if wrong user / password") })
	public UserDTO login() {
		User user = identityManager.getCurrentUser();
		// Each call counts as one login: the count goes up by one and lastLogin takes the current
		// time, so the returned DTO already shows both new values.
		user.incrementLoginCount();
		user.setLastLogin(Calendar.getInstance());
		return userMapper.mapUser(user);
	}

	@GET
	@Path("/me")
	@ApiOperation(value = "Get your own user account.")
	public UserDTO getAccount() {
		User user = identityManager.getCurrentUser();
		return userMapper.mapUser(user);
	}

	@GET
	@Path("/tenants")
	@ApiOperation(value = "Gets all the tenants the user has also the option to login.")
	public List<SimpleDTO> getTenants() {
		User user = identityManager.getCurrentUser();

		// Selects the client of every User row with the caller's name and stored password. A user
		// present under several tenants with identical credentials therefore sees each of those
		// tenants, and the caller's own client is always among them.
		@SuppressWarnings("unchecked")
		List<Client> clients = entityManager.createQuery("select u.client FROM User u where u.name = :username and u.password = :password").setParameter("username", user.getName()).setParameter("password", user.getPassword()).getResultList();

		return simpleMapper.mapSimpleClientsList(clients);
	}

	@PUT
	@Path("/me")
	@ApiOperation(value = "Update your own user account.")
	public UserDTO updateAccount(@ApiParam(value = "The account data", required = true) @Valid UserDTO userDTO) {
		User user = identityManager.getCurrentUser();
		user.setNamefirst(userDTO.getNamefirst());
		user.setNamelast(userDTO.getNamelast());
		user.setEmail(userDTO.getEmail());

		// Profile fields are copied only when both the stored profile and the profile in the body
		// exist; otherwise only names and email change.
		UserProfile profile = user.getUserProfile();
		UserProfileDTO profileVO = userDTO.getUserProfile();
		if (profile != null && profileVO != null) {
			profile.setCompanyId(profileVO.getCompanyId());
			profile.setCompanyName(profileVO.getCompanyName());
			profile.setCountry(profileVO.getCountry());
			profile.setPersonnelNumber(profileVO.getPersonnelNumber());
			profile.setPhoneNumber(profileVO.getPhoneNumber());
			profile.setDepartment(profileVO.getDepartment());
			profile.setCostCenter(profileVO.getCostCenter());
			profile.setTableRowCount(profileVO.getTableRowCount());
			profile.setTaskMailLinkTarget(profileVO.getTaskMailLinkTarget());
			profile.setNotifyByMail(profileVO.getNotifyByMail());
			profile.setNotifyByMailIfNotPreviousActor(profileVO.getNotifyByMailIfNotPreviousActor());
			profile.setNotifyAsignee(profileVO.getNotifyAsignee());
			profile.setResponsiveMode(profileVO.getResponsiveMode());

			// A reference with no object, no id, or an id that find cannot resolve leaves the
			// field null. For example, a supervisor sent as {id: null} clears the stored
			// supervisor; the same holds for department chief and default representative.
			User supervisor = null;
			if (profileVO.getSupervisor() != null && profileVO.getSupervisor().getId() != null) {
				supervisor = entityManager.find(User.class, profileVO.getSupervisor().getId());
			}
			profile.setSupervisor(supervisor);

			User departmentChief = null;
			if (profileVO.getDepartmentChief() != null && profileVO.getDepartmentChief().getId() != null) {
				departmentChief = entityManager.find(User.class, profileVO.getDepartmentChief().getId());
			}
			profile.setDepartmentChief(departmentChief);

			User defaultRepresentative = null;
			if (profileVO.getDefaultRepresentative() != null && profileVO.getDefaultRepresentative().getId() != null) {
				defaultRepresentative = entityManager.find(User.class, profileVO.getDefaultRepresentative().getId());
			}
			profile.setDefaultRepresentative(defaultRepresentative);

		}

		// The instance returned by merge is kept and used for touch and mapping.
		user = entityManager.merge(user);
		identityManager.touch(user);
		return userMapper.mapUser(user);
	}

	@PUT
	@Path("/me/actions/markOnboardingShown")
	@ApiOperation(value = "Mark the tutorial for onboarding as shown.")
	public void markOnboardingShown() {
		User user = identityManager.getCurrentUser();
		// Expects the caller to have a profile; a null from getUserProfile() ends in a
		// NullPointerException.
		user.getUserProfile().setOnboardingShown(true);

		user = entityManager.merge(user);
		identityManager.touch(user);
	}

	@GET
	@Path("/{userId}")
	@ApiOperation(value = "Get the account of the given user.")
	@RolesAllowed("administrator")
	public UserDTO getAccount(@ApiParam("ID of the account") @PathParam("userId") Long userId) {
		// find returns null for an unknown id, and that value goes straight to the mapper.
		User user = entityManager.find(User.class, userId);
		return userMapper.mapUser(user);
	}

	@PUT
	@Path("/me/password")
	@ApiOperation(value = "Change the password of the currently logged in user.")
	public void updatePassword(@ApiParam(value = "The password data", required = true) @Valid ChangePasswordVM changePasswordVM) {
		Long currentUserId = identityManager.getCurrentUser().getId();
		// Delegates with the caller's id; the current password from the body is handed on together
		// with the new one.
		updatePassword(currentUserId, changePasswordVM);
	}

	@PUT
	@Path("/{userId}/password")
	@ApiOperation(value = "Change the password of the given user.")
	@RolesAllowed("administrator")
	public void updatePassword(@ApiParam("ID of the account") @PathParam("userId") Long userId, @ApiParam(value = "The password data", required = true) @Valid ChangePasswordVM changePasswordVM) {
		// Checking the current password and storing the new one both happen inside the system
		// manager.
		systemManager.changePassword(userId, changePasswordVM.getCurrentPassword(), changePasswordVM.getNewPassword());
	}

	@PUT
	@Path("/me/locale")
	@ApiOperation(value = "Change the current locale of the currently logged in user.")
	public void updateCurrentLocale(@ApiParam(value = "The new locale data", required = true) @Valid CurrentLocaleVM currentLocaleVM) {
		// Passes the already loaded current user, so no lookup by id is needed.
		updateCurrentLocale(identityManager.getCurrentUser(), currentLocaleVM.getLocale());
	}

	@PUT
	@Path("/{userId}/locale")
	@ApiOperation(value = "Change the current locale of the given user.")
	@RolesAllowed("administrator")
	public void updateCurrentLocale(@ApiParam("ID of the account") @PathParam("userId") Long userId, @ApiParam(value = "The new locale data", required = true) @Valid CurrentLocaleVM currentLocaleVM) {
		User user = entityManager.find(User.class, userId);
		if (user == null) {
			// An unknown id answers 404 Not Found before any locale is parsed.
			throw new NotFoundException("No user found with id: " + userId);
		}
		updateCurrentLocale(user, currentLocaleVM.getLocale());
	}

	private void updateCurrentLocale(User user, String locale) {
		// A dash splits language and country: de-AT gives Locale(de, AT), while fr gives
		// Locale(fr) with no country. Parts after the second are ignored, and a null locale in the
		// body fails at contains.
		if (locale.contains("-")) {
			String localeParts[] = locale.split("-");
			user.setLocale(new Locale(localeParts[0], localeParts[1]));
		} else {
			user.setLocale(new Locale(locale));
		}
	}
}
