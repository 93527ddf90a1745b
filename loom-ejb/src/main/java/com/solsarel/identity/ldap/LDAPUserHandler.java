/*
 * Synchronizes portal users with users read from the directory. handle reads every configured user
 * base, then merge matches each source user to a stored user of the current client by email or
 * name. A match has its non-null properties copied onto the stored user, and any other user is
 * created with a new profile. actualUsers holds the stored list that the list merge loads, and the
 * single-user merge searches it, so the single-user merge uses this cache only after the list
 * merge has run. Every merged or created user ends up unblocked, confirmed and not archived.
 */
package com.solsarel.identity.ldap;

import com.solsarel.DefaultConfiguration;
import com.solsarel.identity.IdentityHelper;
import com.solsarel.identity.LdapHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.identity.entities.UserProfile;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.query.QueryHelper;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.Transient;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class, which synchronizes users between different sources.
 **/
public class LDAPUserHandler implements LDAPHandler<User> {

    /**
     * Base Logger
     */
    private Log logger = LogFactory.getLog(getClass());


    @Override
    public User create(User userToPersist, EntityManager entityManager, IdentityManager identityManager) {
        // A profile named after the user is created and persisted together with the user, profile
        // first.
        UserProfile up = EntityHelper.createBasicEntity(UserProfile.class, userToPersist.getName(), identityManager, null);
        if (userToPersist.getPassword() == null) {
            // A user arriving without a password gets the configured initpass-x-others value.
            userToPersist.setPassword(DefaultConfiguration.getPropertyValue("initpass-x-others"));
        }
        userToPersist.setBlocked(false);
        userToPersist.setConfirmed(true);
        userToPersist.setArchive(false);
        userToPersist.setUserProfile(up);
        entityManager.persist(up);
        entityManager.persist(userToPersist);

        // Both entities are persisted before this check, so a user with neither name nor email is
        // still stored, but null is returned.
        if (userToPersist.getName() == null && userToPersist.getEmail() == null) return null;

        // The returned entity is looked up again by email rather than being the instance just
        // persisted.
        return IdentityHelper.getUserByMail(userToPersist.getEmail(), entityManager);
    }

    @Override
    public List<User> getDataFromSource(EntityManager entityManager,
                                        IdentityManager identityManagerGot) throws NamingException {
        // The connection is opened before the searches and closed after the last one.
        LdapHelper.getConnection();
        Set<User> users = new HashSet<User>();
        // User bases are numbered from 1 and the scan stops at the first missing number; the Set
        // drops users equal to ones already found.
        for (int i = 1; LDAPConfiguration.getPropertyValue(LDAPConfiguration.strUSERBASE_PROPERTY + "." + i) != null; i++) {

            users.addAll(LdapHelper.parseUsers(
                    LdapHelper.performSearchQueryOnConnection(LDAPConfiguration.getPropertyValue(LDAPConfiguration.strUSERBASE_PROPERTY + "." + i),
                            LDAPConfiguration.getPropertyValue(LDAPConfiguration.strUSER_SEARCH_PROPERTY))
                    , identityManagerGot));
        }
        LdapHelper.finalizeConnection();
        return Arrays.asList(users.toArray(new User[0]));
    }

    private List<User> actualUsers = null;

    @Override
    public List<User> merge(List<User> usersGot, EntityManager entityManager, IdentityManager identityManager) {
        // Only users of the current client are candidates here.
        List<User> users = QueryHelper.performeSimpleQuery("SELECT o FROM " + User.class.getName() + " o WHERE o.client.id=" + identityManager.getCurrentClient().getId(), entityManager);
        // users and actualUsers are the same list, so removing a matched user below also removes
        // it from the cache that the single-user merge searches.
        actualUsers = users;
        boolean hasBeenMerged = false;
        for (User userFromAD : usersGot) {
            hasBeenMerged = false;
            for (User user : users) {
                // Matches on an exact email or an exact name; for example, a source user with a
                // new email but the same name still merges.
                if (user.getEmail() != null && user.getEmail().equals(userFromAD.getEmail())
                        || user.getName() != null && user.getName().equals(userFromAD.getName())) {

                    hasBeenMerged = true;
                    merge(userFromAD, entityManager, identityManager);
                    users.remove(user);
                    break;
                }
            }
            if (!hasBeenMerged) {
                create(userFromAD, entityManager, identityManager);
            }
        }

        // Returns every stored user with no client filter, unlike the query above.
        return QueryHelper.performeSimpleQuery("SELECT o FROM " + User.class.getName() + " o ", entityManager);
    }

    @Override
    public User merge(User userToMerge, EntityManager entityManager, IdentityManager identityManager) {

        User userActual = null;

        if (actualUsers == null) {
            userActual = IdentityHelper.getUserByMail(userToMerge.getEmail(), entityManager);
            if (userActual == null) {
                userActual = identityManager.getUserByName(userToMerge.getName());
            }
        } else {
            // When several cached users match by email or name, ignoring case, an exact email
            // match is used; otherwise the last one is used.
            for (User tmpUser : actualUsers) {
                // Comparison here ignores case, unlike the exact match in the list merge.
                if (!(tmpUser.getEmail() != null && tmpUser.getEmail().equalsIgnoreCase(userToMerge.getEmail()) ||
                        tmpUser.getName() != null && tmpUser.getName().equalsIgnoreCase(userToMerge.getName()))) {
                    continue;
                }
                userActual = tmpUser;
                if (tmpUser.getEmail() != null && tmpUser.getEmail().equals(userToMerge.getEmail())) {
                    break;
                }
            }
        }

        // Each readable, non-Transient property with a non-null source value and a setter is
        // copied, collections included, so source values overwrite stored ones.
        PropertyDescriptor[] propertyDescriptors = PropertyUtils.getPropertyDescriptors(userActual);

        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            try {

                if (propertyDescriptor.getReadMethod() == null) {
                    continue;
                } else if (propertyDescriptor.getReadMethod().getAnnotation(Transient.class) != null) {
                    continue;
                }

                Object newValue = propertyDescriptor.getReadMethod().invoke(userToMerge);

                if (newValue == null) {
                    continue;
                }

                if (propertyDescriptor.getWriteMethod() == null) {
                    continue;
                } else {

                    propertyDescriptor.getWriteMethod().invoke(userActual, newValue);

                }

            } catch (IllegalArgumentException e) {
                logger.error(e);
            } catch (IllegalAccessException e) {
                logger.error(e);
            } catch (InvocationTargetException e) {
                logger.error(e);
            }
        }
        // These are set after the copy, so a copied value cannot leave the user blocked,
        // unconfirmed or archived.
        userActual.setBlocked(false);
        userActual.setConfirmed(true);
        userActual.setArchive(false);
        entityManager.merge(userActual);

        return userActual;
    }

    @Override
    public User remove(User entityToRemove, EntityManager entityManager, IdentityManager identityManager) {
        // The current user is never archived or blocked this way; nothing is sent to the
        // EntityManager here.
        if (!identityManager.getCurrentUser().equals(entityToRemove)) {
            entityToRemove.setArchive(true);
            entityToRemove.setBlocked(true);
        }
        return entityToRemove;
    }


    @Override
    public List<User> handle(EntityManager entityManager,
                             IdentityManager identityManager) throws NamingException {

        List<User> users = getDataFromSource(entityManager, identityManager);

        users = merge(users, entityManager, identityManager);

        return users;
    }
}
