/*
 * Synchronizes group memberships with the directory, taking as source the children of every group
 * that LDAPGroupHandler reads. merge compares that read with all stored memberships. New ones are
 * reattached to the stored user and group of the same names and persisted. Stored ones absent from
 * the source are detached, but only in groups whose names appear among the source memberships.
 */
package com.solsarel.identity.ldap;

import com.solsarel.identity.IdentityHelper;
import com.solsarel.identity.LdapHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.IdentityComposite;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingException;
import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The class, which performs membership and synchronization with AD.
 **/
public class LDAPMembershipHandler implements LDAPHandler<Membership> {

    /**
     * Base logger
     */
    private Log logger = LogFactory.getLog(getClass());

    @Override
    public Membership create(Membership entityToPersist, EntityManager entityManager, IdentityManager identityManager) {
        // Persists only when LdapHelper.getIdentityFromDBCached returns null for the membership;
        // otherwise the argument is returned unsaved.
        if (LdapHelper.getIdentityFromDBCached(entityToPersist, identityManager) == null) {
            entityManager.persist(entityToPersist);
        }
        return entityToPersist;
    }

    @Override
    public List<Membership> getDataFromSource(EntityManager entityManager,
                                              IdentityManager identityManager) throws NamingException {
        // Each call does a full directory read of groups; only groups that carry children
        // contribute memberships.
        List<Group> groupsFromAD = new LDAPGroupHandler().getDataFromSource(entityManager, identityManager);
        List<Membership> membership = new ArrayList<Membership>();
        for (Group group : groupsFromAD) {
            if (group.getChildren() != null) {
                // The raw double cast turns the children list into memberships without checking
                // each element.
                membership.addAll((Collection<? extends Membership>) (Collection) group.getChildren());
            }

        }
        return membership;
    }

    @Override
    public List<Membership> handle(EntityManager entityManager, IdentityManager identityManager) throws NamingException {
        return merge(getDataFromSource(entityManager, identityManager), entityManager, identityManager);
    }

    @Override
    public List<Membership> merge(List<Membership> listToMerge, EntityManager entityManager, IdentityManager identityManager) throws NamingException {
        List<Membership> membershipsFromAD = getDataFromSource(entityManager, identityManager);
        List<Membership> memberships = IdentityHelper.getAllMemberships(identityManager);
        // Starts as a copy of every stored membership, and every entry matched from the source is
        // taken out of it; what remains is removed after the loop.
        List<Membership> membershipsToRemove = new ArrayList<Membership>(memberships);
        // Holds one group name per source membership, so names repeat; it limits which stored
        // memberships may be removed below.
        List<String> groupNamesFromAD = new ArrayList<String>();
        for (Membership membershipFromAD : membershipsFromAD) {
            groupNamesFromAD.add(membershipFromAD.getParent().getName());
            boolean finded = false;
            for (Membership membership : memberships) {
                // Equality is decided by LdapHelper.isMembershipEqual; the first stored match is
                // taken off the removal list, and the search then stops.
                if (LdapHelper.isMembershipEqual(membershipFromAD, membership)) {
                    membershipsToRemove.remove(membership);
                    finded = true;
                    break;
                }
            }

            if (!finded) {
                // The source membership holds directory-side user and group objects, which are
                // swapped for the stored user and group of the same names before persisting.
                User attachedUser = identityManager.getUserByName(
                        membershipFromAD.getUser().getName());
                Group attachedGroup = identityManager.getGroupByName(membershipFromAD.getParent().getName());
                membershipFromAD.setUser(attachedUser);
                membershipFromAD.setParent(attachedGroup);
                create(membershipFromAD, entityManager, identityManager);
            }
        }

        // Only memberships of groups that come from the directory are removed; memberships of
        // the portal's own groups stay.
        for (Membership membershipToRemove : membershipsToRemove) {
            // Example: a stored membership in group "Sales" that is absent from the source is
            // removed only if some source membership names "Sales", so a group with no source
            // members keeps all of its stored memberships.
            if (membershipToRemove.getParent() instanceof Group
                    && groupNamesFromAD.contains(membershipToRemove.getParent().getName())) {
                remove(membershipToRemove, entityManager, identityManager);
            }
        }

        // Returns a fresh read of all memberships from IdentityHelper.
        return IdentityHelper.getAllMemberships(identityManager);
    }


    @Override
    @Deprecated
    public Membership merge(Membership entityToMerge, EntityManager entityManager, IdentityManager identityManager) {
        return null;
    }

    @Override
    public Membership remove(Membership membershipToRemove, EntityManager entityManager, IdentityManager identityManager) {
        // The membership to detach is found among the children of the stored group of that name,
        // so the instance that gets changed is the one the stored group holds.
        String strGrpName = membershipToRemove.getParent().getName();
        Group group = identityManager.getGroupByName(strGrpName);
        Membership membership = null;
        for (IdentityComposite mem : group.getChildren()) {
            // Children without a user are skipped, and nothing matches when the argument has no
            // user.
            if (((Membership) mem).getUser() == null || membershipToRemove.getUser() == null) {
                continue;
            }
            // A child matches on user name ignoring case, or on email ignoring case when the
            // argument's email is set; the first match wins.
            if (membershipToRemove.getUser().getName().equalsIgnoreCase(((Membership) mem).getUser().getName()) ||
                    (membershipToRemove.getUser().getEmail() != null &&
                    membershipToRemove.getUser().getEmail().equalsIgnoreCase(((Membership) mem).getUser().getEmail()))) {
                membership = (Membership) mem;
                break;
            }
        }

        // Both sides of the link are edited in memory, the user's memberships and the group's
        // children; no EntityManager call is made here.
        if (membership != null) {
            Membership member = membership;
            User user = member.getUser();
            Group group2 = (Group) member.getParent();
            if (user != null) {
                user.getMemberships().remove(member);
            }
            if (group2 != null) {
                List<IdentityComposite> children = group2.getChildren();
                children.remove(member);
                group2.setChildren(children);
            }
        }
        return membershipToRemove;

    }

}
