/*
 * Turns a jBPM task assignment expression into a user, group or membership and assigns it to the
 * task through TaskManager. assign looks up its EJB collaborators through JNDI when injection has
 * not set them, substitutes process variables into the expression and skips dummy-group
 * expressions. The expression is split into terms: the first term yields an identity, and each
 * later term narrows it, from a user to one of its groups or from a group to a membership by role.
 * The expression field is overwritten during assign and restored afterwards, so the instance holds
 * per-call state, which is why assign is synchronized.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.bpm.assignment.ExpressionAssignmentException;
import com.solsarel.bpm.assignment.TermTokenizer;
import com.solsarel.bpm.beans.LoomExpressionAssignmentHandler;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.User;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.VariablesHelper;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.EJB;
import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.Assignable;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;

public class LoomExpressionAssignmentHandlerImpl implements LoomExpressionAssignmentHandler {
	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Any term argument equal to this keyword, ignoring case, is replaced by the process
	 * instance's parameter value.
	 */
	public static final String strPARAMETER_PARAMETER = "parameter";
	@EJB
	private IdentityManager identityManager;
	@EJB
	private TaskManager taskManager;
	@EJB
	private GenericEntityManager genericEntityManager;
	/**
	 * Set only inside assign's JNDI branch, from the current session bean of the jBPM context.
	 */
	private EntityManager entityManager;

	private static final long serialVersionUID = -2326622223372033936L;
	/**
	 * Holds the unresolved template between calls; during assign it temporarily holds the
	 * variable-substituted form.
	 */
	private String expression;

	@SuppressWarnings("unchecked")
	public synchronized void assign(Assignable assignable, ExecutionContext executionContext) throws Exception {
		// All four collaborators are filled together, guarded by identityManager alone.
		if (identityManager == null) {
			identityManager = JNDIHelper.getJNDIObject(IdentityManager.class,
					"java:app/loom-ejb/IdentityManagerImpl", executionContext.getJbpmContext());
			taskManager = JNDIHelper.getJNDIObject(TaskManager.class, "java:app/loom-ejb/TaskManagerImpl",
					executionContext.getJbpmContext());
			genericEntityManager = JNDIHelper.getJNDIObject(GenericEntityManager.class,
					"java:app/loom-ejb/GenericEntityManagerImpl", executionContext.getJbpmContext());
			entityManager = SessionBeanHelper.getManagerBean(executionContext.getJbpmContext().getCurrentSessionBean(),
					EntityManager.class);
		}
		ContextInstance ci = null;
		Map<String, String> vm = null;
		// The unsubstituted template is kept so the finally block can restore it. Without that,
		// later calls would see values from an earlier process instance instead of the
		// placeholders.
		String template = expression;
		try {
			ci = executionContext.getContextInstance();
			vm = VariablesHelper.fillVariablesMap(executionContext.getProcessInstance());
			expression = VariablesHelper.replaceVariablesFromProperties(expression, ci, vm);
			logger.debug("assignment expression: " + expression);
			// The check runs on the substituted text, against both the literal dummy group and the
			// configured dummy definition.
			if (expression.equalsIgnoreCase("group(sys.dummy)")
					|| expression.equalsIgnoreCase(DefaultConfiguration.getPropertyValue("dummy-group-definition"))) {
				logger.info("Skipped dummy assignment");
			} else {

				Identity identity = getAssignedIdentity(executionContext);
				// Swimlane expressions are tested first, so they take both the actor and the
				// pooled actors from the swimlane instance; the identity resolved above is not
				// used on that path.
				if (isSwimlaneExpression()) {
					SwimlaneInstance swimlaneInstance = getSwimlaneInstance(getExpression(), executionContext);
					taskManager.assigneActor(assignable, swimlaneInstance.getActor(), false);
					taskManager.assignePool(assignable, swimlaneInstance.getPooledActor(), false);
				} else if (identity == null) {
					logger.warn("couldn't resolve assignment expression '" + expression + "'");
				} else if (identity instanceof User) {
					taskManager.assigneActor(assignable, (User) identity, false);
				} else if (identity instanceof Group) {
					taskManager.assignePool(assignable, identity, false);
				} else if (identity instanceof Membership) {
					// A membership sets the pool to its group without sending mail, then sets the
					// actor to the member's user.
					taskManager.assignePoolWithoutMail(assignable, ((Membership) identity).getParent(), false);
					taskManager.assigneActor(assignable, ((Membership) identity).getUser(), false);
				}
			}
		} catch (RuntimeException e) {
			// Only runtime exceptions are printed here; checked exceptions pass up unprinted.
			e.printStackTrace();
			throw e;
		} finally {
			expression = template;
		}
	}

	/**
	 * Any RuntimeException while resolving, including ExpressionAssignmentException for an unknown
	 * or unresolvable term, makes the method return the current client instead. If the tokenizer
	 * yields group(sales) then member(manager), the result is the sales group's membership with
	 * role manager. A later term that resolves to null keeps the previous identity, and the loop
	 * stops only when the identity becomes null.
	 */
	public Identity getAssignedIdentity(final ExecutionContext executionContext) {
		Identity identity = null;

		try {

			if (identityManager == null) {
				throw new NullPointerException("IdentityManager was not injected");
			}
			TermTokenizer tokenizer = new TermTokenizer(expression);
			identity = this.resolveFirstTerm(tokenizer.nextTerm(), executionContext);
			while (tokenizer.hasMoreTerms() && identity != null) {
				Identity nextIdentity = resolveNextTerm(identity, tokenizer.nextTerm(), executionContext);
				if (nextIdentity != null) {
					identity = nextIdentity;
				}
			}

		} catch (RuntimeException e) {
			logger.warn("couldn't resolve assignment expression '" + expression + "'");
			identity = this.identityManager.getCurrentClient();
		}
		return identity;
	}

	private Identity resolveFirstTerm(String term, ExecutionContext executionContext) {
		Identity identity = null;
		if (logger != null) {
			logger.trace("resolving first term '" + term + "'");
		}

		// Prefixes are matched in lower case, while the closing parenthesis is checked on the raw
		// term. substring(9) strips "swimlane(" or "variable(", both nine characters long, so
		// "swimlane( clerk )" yields "clerk".
		if (term.toLowerCase().equalsIgnoreCase("previous")) {
			identity = executionContext.getJbpmContext().getUser();
		} else if (term.toLowerCase().startsWith("swimlane(") && term.endsWith(")")) {
			String swimlaneName = term.substring(9, (term.length() - 1)).trim();
			if (LoomExpressionAssignmentHandlerImpl.strPARAMETER_PARAMETER.equalsIgnoreCase(swimlaneName)) {
				swimlaneName = executionContext.getProcessInstance().getParameter();
			}
			identity = getSwimlaneActor(swimlaneName, executionContext);
		} else if (term.toLowerCase().startsWith("variable(") && term.endsWith(")")) {
			String variableName = term.substring(9, (term.length() - 1)).trim();

			Object value = getVariable(variableName, executionContext);
			// A String value is resolved as a user id or name, and an Identity is used as is. Any
			// other type leaves the identity null, which ends the term loop.
			if (value instanceof String) {
				identity = getUserByName((String) value);
			} else if (value instanceof Identity) {
				identity = (Identity) value;
			}
		} else if (term.toLowerCase().startsWith("user(") && term.endsWith(")")) {
			String userName = term.substring(5, (term.length() - 1)).trim();
			if (LoomExpressionAssignmentHandlerImpl.strPARAMETER_PARAMETER.equalsIgnoreCase(userName)) {
				userName = executionContext.getProcessInstance().getParameter();
			}
			identity = getUserByName(userName);
		} else if (term.toLowerCase().startsWith("group(") && term.endsWith(")")) {
			String strGroup = term.substring(6, (term.length() - 1)).trim();
			if (LoomExpressionAssignmentHandlerImpl.strPARAMETER_PARAMETER.equalsIgnoreCase(strGroup)) {
				strGroup = executionContext.getProcessInstance().getParameter();
			}
			// The group name is looked up within the client of the user in the jBPM context, or
			// with a null client when there is no such user.
			identity = resolveGroupByNameOrId(strGroup, executionContext.getJbpmContext().getUser());
		} else {
			throw new ExpressionAssignmentException("couldn't interpret first term in expression '" + expression + "'");
		}
		return identity;
	}

	private Identity resolveNextTerm(Identity firstTermIdentityGot, String term, ExecutionContext executionContext) {
		Identity secondTermIdentity = null;
		if (logger != null) {
			logger.trace("resolving next term '" + term + "'");
		}
		if (term.toLowerCase().startsWith("group(") && term.endsWith(")")) {
			String groupType = term.substring(6, (term.length() - 1)).trim();
			if (LoomExpressionAssignmentHandlerImpl.strPARAMETER_PARAMETER.equalsIgnoreCase(groupType)) {
				groupType = executionContext.getProcessInstance().getParameter();
			}
			/*-
			 * the last resolved identity was a User, but now a group is needed
			 * so we look through the memberships of the user and take the
			 * first group of the specified group type
			 */
			User user = (User) firstTermIdentityGot;
			Set<Group> groups = getGroupsForGroupType(user, groupType);
			// The set is a TreeSet, so "first" means the lowest group in Group's natural ordering;
			// getGroupsForGroupType never returns an empty set.
			secondTermIdentity = groups.iterator().next();

		} else if (term.toLowerCase().startsWith("member(") && term.endsWith(")")) {
			/*-
			 * the last resolved identity was a Group, but now a membership is needed
			 * so we look for the membership by the previously resolved group name and
			 * the role
			 */
			String role = term.substring(7, (term.length() - 1)).trim();
			if (LoomExpressionAssignmentHandlerImpl.strPARAMETER_PARAMETER.equalsIgnoreCase(role)) {
				role = executionContext.getProcessInstance().getParameter();
			}
			Group group = (Group) firstTermIdentityGot;
			// A missing membership gives null here, and the caller then keeps the group as the
			// result.
			secondTermIdentity = identityManager.getMembershipByGroupAndRole(group.getName(), role);
		} else {
			throw new ExpressionAssignmentException("couldn't interpret term '" + term + "' in expression '"
					+ expression + "'");
		}

		return secondTermIdentity;
	}

	private Object getVariable(String variableName, ExecutionContext executionContext) {
		Object variable = null;
		Token token = executionContext.getToken();
		// Reads the variable as seen from the current token, so token-local values take precedence
		// per jBPM's lookup.
		variable = executionContext.getContextInstance().getVariable(variableName, token);
		if (variable == null) {
			throw new ExpressionAssignmentException("variable '" + variableName + "' is null");
		}
		return variable;
	}

	/**
	 * Tries the name within the client first, then the text as a numeric group id; for example,
	 * "42" with no group of that name loads Group 42. A parse or lookup failure is only logged.
	 */
	private Identity resolveGroupByNameOrId(String strGroup, User user) {
		Group group = null;
		Client client = user != null ? user.getClient() : null;
		group = identityManager.getGroupByNameAndClient(strGroup, client);
		if (group == null) {
			try {
				group = entityManager.find(Group.class, Long.parseLong(strGroup));
			} catch (Exception e) {
				logger.warn(e);
			}
		}
		if (group == null) {
			throw new ExpressionAssignmentException("group '" + strGroup + "' couldn't be fetched from the user db");
		}
		return group;
	}

	private Set<Group> getGroupsForGroupType(User user, String groupType) {
		Set<Group> groups = new TreeSet<Group>();
		for (Membership membership : user.getMemberships()) {
			// A null or empty group type takes every group of the user; otherwise the type must
			// match exactly, including case.
			if (groupType != null && !groupType.equalsIgnoreCase("")) {
				if (groupType.equals(((Group) membership.getParent()).getType())) {
					groups.add((Group) membership.getParent());
				}
			} else {
				groups.add((Group) membership.getParent());
			}
		}

		if (groups.size() == 0) {
			throw new ExpressionAssignmentException("no groups for group-type '" + groupType + "'");
		}
		return groups;
	}

	/**
	 * Numeric text is tried as a user id first, so "17" loads user 17. Non-numeric text throws
	 * NumberFormatException, a RuntimeException, and falls through to the lookup by name.
	 */
	private Identity getUserByName(String userName) {
		User user = null;
		try {
			Long lId = Long.parseLong(userName);
			user = (User) genericEntityManager.findEntityById(User.class.getName(), lId);
		} catch (RuntimeException e) {
			// not an id, fall back to the lookup by name
		}
		if (user == null) {
			user = identityManager.getUserByName(userName);
		}
		if (user == null) {
			throw new ExpressionAssignmentException("user '" + userName + "' couldn't be fetched from the user db");
		}
		return user;
	}

	private User getSwimlaneActor(String swimlaneName, ExecutionContext executionContext) {
		SwimlaneInstance swimlaneInstance = executionContext.getTaskMgmtInstance().getSwimlaneInstance(swimlaneName);

		if (swimlaneInstance == null) {
			throw new ExpressionAssignmentException("no swimlane instance '" + swimlaneName + "'");
		}
		// Returns only the swimlane's actor; the swimlane's pooled actors are used only by
		// assign's swimlane branch.
		return swimlaneInstance.getActor();
	}

	private SwimlaneInstance getSwimlaneInstance(String expression, ExecutionContext executionContext) {
		SwimlaneInstance swimlaneInstance = null;
		// Uses the first "(" and the first ")" anywhere in the whole expression, so
		// "swimlane(approver)" gives "approver". A blank name returns null.
		int index = expression.indexOf("(");
		int endIndex = expression.indexOf(")");
		String swimlaneName = expression.substring(index + 1, endIndex).trim();
		if (LoomExpressionAssignmentHandlerImpl.strPARAMETER_PARAMETER.equalsIgnoreCase(swimlaneName)) {
			swimlaneName = executionContext.getProcessInstance().getParameter();
		}
		if (swimlaneName != null && !"".equalsIgnoreCase(swimlaneName)) {
			swimlaneInstance = executionContext.getTaskMgmtInstance().getSwimlaneInstance(swimlaneName);
		}
		return swimlaneInstance;
	}

	public final String getExpression() {
		return expression;
	}

	public final void setExpression(final String expression) {
		this.expression = expression;
	}

	private boolean isSwimlaneExpression() {
		// Matches the substring anywhere in the expression, ignoring case, so a swimlane term in
		// any position sends assign down the swimlane branch.
		if (this.expression.toLowerCase().contains("swimlane(")) {
			return true;
		}
		if (this.expression.toLowerCase().contains("swimmlane(")) { // also accept this misspelling
			return true;
		}
		return false;
	}

}
