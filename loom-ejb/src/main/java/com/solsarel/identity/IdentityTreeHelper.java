/*
 * Builds the TreeNode hierarchy for the identity administration view: a root holding clients, each
 * client holding folder nodes for users, its calendar profile, groups and roles, and each group
 * holding its memberships. getIdentityTree picks a builder from a class name and an id,
 * getIdentityTreeRecursive builds client, group and membership nodes, and the folder builders add
 * children only when recursion is requested. Each context menu is a comma-separated list of action
 * keys. When the subtree shown belongs to a client other than the IdentityManager's current
 * client, cleanSuperContextMenuEntries cuts its menus down to "properties". Entity and identity
 * managers are looked up from the passed session bean object through SessionBeanHelper.
 */
package com.solsarel.identity;

import com.solsarel.base.BasicEntity;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.Holiday;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.ClientProfile;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.IdentityComposite;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.entities.UserProfile;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.tree.Tree;
import com.solsarel.util.tree.TreeNode;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no state; every method is static and works only on its arguments and the managers it looks
 * up.
 */
public class IdentityTreeHelper {

	/**
	 * Returns a TreeNode containing the Users of the given Client.
	 */
	public static final TreeNode getUserTree(Client client, boolean recursionGot, Object sessionBeanGot) {
		TreeNode node = new TreeNode();
		// The type "Users" matches the "Users" branch of getIdentityTree, and the id below is the
		// client's id, so expanding this folder finds the Client by that id and rebuilds it with
		// children.
		node.setType(User.class.getSimpleName() + "s");
		node.setName(User.class.getSimpleName() + "s");
		node.setImage(User.class.getSimpleName() + ".png");
		node.setId(client.getId());
		node.setMeta(true);
		// Produces "properties,createUser,getAllContextRolePermissions,createSystemUsers".
		node.setContextmenu("properties," + "create" + User.class.getSimpleName() + "," + "get" + "All"
				+ ContextRolePermission.class.getSimpleName() + "s," + "create" + "System"
				+ User.class.getSimpleName() + "s");

		// With recursion off, only the folder node is returned; getIdentityTreeRecursive uses this
		// to show folders that are filled when expanded.
		if (recursionGot) {
			for (User user : IdentityHelper.getAllUsers(client, sessionBeanGot)) {
				// Archived users get no node.
				if (user.isArchive())
					continue;
				String strContextMenu = "properties,properties" + UserProfile.class.getSimpleName() + ","
						+ "archive" + "AndRemove" + User.class.getSimpleName() + "," + "add"
						+ ContextRolePermission.class.getSimpleName() + "," + "get"
						+ ContextRolePermission.class.getSimpleName() + "s";

				TreeNode nodeUser = new TreeNode(user, strContextMenu);
				node.addChild(nodeUser);
			}
		}

		IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot,
				IdentityManager.class);
		// Menus are reduced on the folder and its user children when this client is not the
		// current client.
		if (!client.equals(identityManager.getCurrentClient())) {
			cleanSuperContextMenuEntries(node);
		}

		return node;
	}

	public static final TreeNode getCalendarProfileTree(Client clientGot, boolean recursionGot,
			EntityManager entityManagerGot) {

		// The profile entity becomes the node itself, so its id and the "CalendarProfil" branch of
		// getIdentityTree lead back to it.
		CalendarProfil calendarProfil = clientGot.getCalendarProfil();

		String strContextMenu = "";
		strContextMenu = "properties," + "add" + Holiday.class.getSimpleName();
		TreeNode node = new TreeNode(calendarProfil, strContextMenu);
		node.setName(CalendarProfil.class.getSimpleName() + " " + calendarProfil.getName());

		if (recursionGot) {
			// Holidays must match both the profile id and the client id; both ids are concatenated
			// into the JPQL text.
			List<Holiday> holidays = QueryHelper.performeSimpleQuery(
					"select o from " + Holiday.class.getSimpleName() + " o where o.calendarProfil.id = "
							+ calendarProfil.getId() + " and o.client.id = " + clientGot.getId(), entityManagerGot);
			for (Holiday holiday : holidays) {
				String strContextMenuHoliday = "properties," + "remove" + Holiday.class.getSimpleName();

				TreeNode nodeHoliday = new TreeNode(holiday, strContextMenuHoliday);
				node.addChild(nodeHoliday);
			}
		}

		return node;

	}

	/**
	 * Returns a TreeNode containing the Groups of the given Client.
	 */
	public static final TreeNode getGroupsTree(Client client, boolean recursionGot, Object sessionBeanGot) {
		TreeNode node = new TreeNode();
		node.setType(Group.class.getSimpleName() + "s");
		node.setName(Group.class.getSimpleName() + "s");
		node.setImage(Group.class.getSimpleName() + ".png");
		node.setId(client.getId());
		node.setMeta(true);
		// Only "createGroup" here; the "properties" action appears on the group children.
		node.setContextmenu("create" + Group.class.getSimpleName());

		if (recursionGot) {
			EntityManager em = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
			// Unlike the other queries, this one is cached and names the entity by its fully
			// qualified class name.
			List<IdentityComposite> groups = QueryHelper.performeSimpleCachedQuery("select i from "
					+ Group.class.getName() + " i where i.archive = false and i.client.id = " + client.getId(), em);
			for (IdentityComposite identity : groups) {
				// Groups with a temp target are left out, and archived ones are skipped as well.
				if (identity instanceof Group
						&& (((Group) identity).getTempTarget() != null || ((Group) identity).isArchive())) {
					continue;
				}
				String strContextMenu = "properties," + "add" + Membership.class.getSimpleName() + ","
						+ "archive" + "AndRemove" + Group.class.getSimpleName();

				TreeNode nodeGroup = new TreeNode(identity, strContextMenu);
				node.addChild(nodeGroup);

			}
		}

		IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot,
				IdentityManager.class);
		if (!client.equals(identityManager.getCurrentClient())) {
			cleanSuperContextMenuEntries(node);
		}

		return node;

	}

	/**
	 * Returns a TreeNode containing the Roles of the given Client.
	 */
	public static final TreeNode getRolesTree(Client client, boolean recursionGot, Object sessionBeanGot) {

		EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot,
				EntityManager.class);
		TreeNode node = new TreeNode();
		node.setType(Role.class.getSimpleName() + "s");
		node.setName(Role.class.getSimpleName() + "s");
		node.setImage(Role.class.getSimpleName() + ".png");
		node.setId(client.getId());
		node.setMeta(true);
		node.setContextmenu("create" + Role.class.getSimpleName() + "," + "create" + "BusinessAdministration"
				+ Role.class.getSimpleName() + "," + "create" + "System" + Role.class.getSimpleName());

		if (recursionGot) {
			// Ordering by systemIdentity, then name, lists business roles (0) before
			// administration (1) and system (2) roles.
			List<Role> roles = QueryHelper
					.performeSimpleQuery(
							"select o from " + Role.class.getSimpleName() + " o where o.client.id = " + client.getId()
									+ " order by o.systemIdentity,o.name",
							entityManager);
			for (Role role : roles) {
				String strContextMenuRole = "properties";
				// only business roles may be removed
				if (role.getSystemIdentity() == 0) {
					strContextMenuRole = strContextMenuRole + "," + "remove" + Role.class.getSimpleName();
				}

				TreeNode nodeRole = new TreeNode(role, strContextMenuRole);
				String systemLevel = null;
				// The level becomes a suffix on the role's name, e.g. a role "Admin" with
				// systemIdentity 1 is shown as "Admin (Business Administration)".
				switch (role.getSystemIdentity()) {
				case 0:
					systemLevel = " (Business)";
					break;
				case 1:
					systemLevel = " (Business Administration)";
					break;
				case 2:
					systemLevel = " (System)";
					break;
				default:
					break;
				}
				nodeRole.setName(nodeRole.getName() + systemLevel);
				node.addChild(nodeRole);

			}
		}

		IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot,
				IdentityManager.class);
		if (!client.equals(identityManager.getCurrentClient())) {
			cleanSuperContextMenuEntries(node);
		}

		return node;
	}

	public static final TreeNode getIdentityTree(String strClassName, Long entityIdGot, Object sessionBeanGot) {
		EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot,
				EntityManager.class);
		IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot,
				IdentityManager.class);
		Client currentClient = identityManager.getCurrentClient();
		// node stays null for the Membership, Role and Holiday names, and that null is returned.
		TreeNode node = null;

		// root erzeugen mit allen Clients
		if (Client.class.getSimpleName().equalsIgnoreCase(strClassName)) {
			// For "Client" the id is not used; the tree starts at the current client.
			node = getIdentityTreeRecursive(currentClient, sessionBeanGot);
		} else if (Group.class.getSimpleName().equalsIgnoreCase(strClassName)) {
			IdentityComposite identity = (IdentityComposite) entityManager.find(Group.class, entityIdGot);
			node = getIdentityTreeRecursive(identity, sessionBeanGot);
		} else if (Membership.class.getSimpleName().equalsIgnoreCase(strClassName)) {

		} else if (User.class.getSimpleName().equalsIgnoreCase(strClassName)) {
			User user = entityManager.find(User.class, entityIdGot);
			node = new TreeNode(user);
		} else if (Role.class.getSimpleName().equalsIgnoreCase(strClassName)) {
		} else if ((Role.class.getSimpleName() + "s").equalsIgnoreCase(strClassName)) {
			// For the folder names "Roles", "Users" and "Groups" the id is a client id, matching
			// the id set on those folder nodes.
			currentClient = entityManager.find(Client.class, entityIdGot);
			node = getRolesTree(currentClient, true, sessionBeanGot);
		} else if ((User.class.getSimpleName() + "s").equalsIgnoreCase(strClassName)) {
			currentClient = entityManager.find(Client.class, entityIdGot);
			node = getUserTree(currentClient, true, sessionBeanGot);
		} else if ((Group.class.getSimpleName() + "s").equalsIgnoreCase(strClassName)) {
			currentClient = entityManager.find(Client.class, entityIdGot);
			node = getGroupsTree(currentClient, true, sessionBeanGot);
		} else if (CalendarProfil.class.getSimpleName().equalsIgnoreCase(strClassName)) {
			CalendarProfil calendarProfil = entityManager.find(CalendarProfil.class, entityIdGot);
			// The client comes from the found profile, so the profile id alone is enough to
			// rebuild this node.
			currentClient = calendarProfil.getClient();
			node = getCalendarProfileTree(currentClient, true, entityManager);
		} else if (Holiday.class.getSimpleName().equalsIgnoreCase(strClassName)) {

		} else {

			// Any other name, including null (equalsIgnoreCase(null) is false), builds a synthetic
			// root with id 0 and the placeholder menu " - ".
			node = new TreeNode();
			node.setType("root");
			node.setName("root");
			node.setImage("root.png");
			node.setId(new Long(0));
			node.setMeta(true);
			node.setContextmenu(" - ");
			Client superClient = identityManager.getSuperClient();

			// Only the super client's users see every other client; those subtrees get reduced
			// menus while the root gains "createClient".
			if (superClient != null && superClient.equals(currentClient)) {
				node.setContextmenu("create" + Client.class.getSimpleName());
				for (Client loopClient : IdentityHelper.getAllClients(sessionBeanGot)) {
					// The super client is skipped here because the current client, which equals
					// it, is added after the loop.
					if (loopClient == superClient)
						continue;
					TreeNode loopNode = getIdentityTreeRecursive(loopClient, sessionBeanGot);
					cleanSuperContextMenuEntries(loopNode);
					node.addChild(loopNode);
				}
			}

			// The current client's own subtree is always the last child of the root.
			node.addChild(getIdentityTreeRecursive(currentClient, sessionBeanGot));
		}

		BasicEntity entity = null;
		// Resolves the class name to an entity class again; folder names such as "Users" go
		// through this lookup too.
		if (strClassName != null && entityIdGot != null
				&& EntityHelper.getClassForSimpleClassName(strClassName, entityManager) != null) {
			entity = (BasicEntity) entityManager
					.find(EntityHelper.getClassForSimpleClassName(strClassName, entityManager), entityIdGot);
		}
		if (entity != null && node != null) {
			// If the found entity belongs to another client, the whole returned tree loses its
			// actions beyond "properties".
			if (!identityManager.getCurrentClient().equals(entity.getClient())) {
				cleanSuperContextMenuEntries(node);
			}
		}

		return node;
	}

	/**
	 * Replaces every non-null, non-empty menu in the subtree with "properties", depth first, and
	 * returns the same node. For example "properties,addHoliday" and the root's " - " both become
	 * "properties", while an empty menu stays empty. Children that are not TreeNode instances are
	 * not visited.
	 */
	private static final TreeNode cleanSuperContextMenuEntries(TreeNode treeNodeGot) {
		if (treeNodeGot.getContextmenu() != null && !"".equalsIgnoreCase(treeNodeGot.getContextmenu())) {
			treeNodeGot.setContextmenu("properties");
		}
		for (Tree child : treeNodeGot.getChilds()) {
			if (TreeNode.class.isAssignableFrom(child.getClass())) {
				cleanSuperContextMenuEntries((TreeNode) child);
			}
		}
		return treeNodeGot;
	}

	/**
	 * Recursive way to construct the Tree
	 * 
	 * @param identityGot
	 * @param sessionBeanGot
	 * @return
	 */
	public static final TreeNode getIdentityTreeRecursive(IdentityComposite identityGot, Object sessionBeanGot) {

		// TreeNode can be a Client, Group or Membership
		TreeNode node = new TreeNode(identityGot);

		// TODO check alternative methods to avoid instanceofs
		String strContextMenu = "";
		// isAssignableFrom also matches subclasses of Group, so the checks go by runtime type.
		if (Group.class.isAssignableFrom(identityGot.getClass())) {
			node.setType(Group.class.getSimpleName());
			node.setImage(Group.class.getSimpleName() + ".png");
			strContextMenu = "properties," + "add" + Membership.class.getSimpleName() + "," + "archive"
					+ "AndRemove" + Group.class.getSimpleName();
			((Group) identityGot).getRole();
			// Each membership is built by the same method and so takes the Membership branch
			// below.
			List<Membership> memberships = IdentityHelper.getMembershipsForGroup((Group) identityGot, sessionBeanGot);
			for (Membership membership : memberships) {
				node.addChild(getIdentityTreeRecursive(membership, sessionBeanGot));
			}
		} else if (Client.class.isAssignableFrom(identityGot.getClass())) {
			// The four folders are added without recursion in the order users, calendar profile,
			// groups, roles; each may already reduce its own menus for a foreign client.
			EntityManager em = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
			node.setType(Client.class.getSimpleName());
			node.setImage(Client.class.getSimpleName() + ".png");
			strContextMenu = "properties," + "properties" + ClientProfile.class.getSimpleName();
			strContextMenu = strContextMenu + "," + "importUsers,exportUsers";

			node.addChild(getUserTree((Client) identityGot, false, sessionBeanGot));
			node.addChild(getCalendarProfileTree((Client) identityGot, false, em));
			node.addChild(getGroupsTree((Client) identityGot, false, sessionBeanGot));
			node.addChild(getRolesTree((Client) identityGot, false, sessionBeanGot));
		} else if (Membership.class.isAssignableFrom(identityGot.getClass())) {

			String rolesString = "";
			// Builds "A, B, " from the role names; the trim below cuts at the last comma, giving "
			// (A, B)". With no roles the string stays empty.
			for (Role role : identityGot.getRoles()) {
				rolesString = rolesString + role.getName() + ", ";
			}
			if (StringUtils.isNotBlank(rolesString)) {
				rolesString = " (" + rolesString.substring(0, rolesString.lastIndexOf(",")) + ")";
			}

			User user = ((Membership) identityGot).getUser();
			// Without a user the node keeps the name the TreeNode constructor gave it.
			if (user != null) {
				node.setName(user.getTreeNodeName() + rolesString);
			}

			node.setType(Membership.class.getSimpleName());
			node.setImage(Membership.class.getSimpleName() + ".png");

			strContextMenu = "properties," + "remove" + Membership.class.getSimpleName();
		}
		// Identities of any other type get an empty menu, which cleanSuperContextMenuEntries
		// leaves empty.
		node.setContextmenu(strContextMenu);

		IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot,
				IdentityManager.class);

		return node;
	}
}
