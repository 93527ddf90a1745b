package com.solsarel.base.beans;

import com.solsarel.base.BasicEntity;
import com.solsarel.base.BasicEntityImpl;
import com.solsarel.base.LoomSerializableImpl;
import com.solsarel.identity.entities.Identity;
import com.solsarel.util.webservice.WSEntity;

import java.util.Collection;
import java.util.List;

import javax.ejb.Local;

import org.apache.commons.collections.keyvalue.DefaultKeyValue;

@Local
public interface GenericEntityManager {

    /**
     * @param wsEntity
     * @param jndiName
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void mergeByProcessContextManager(WSEntity wsEntity,
        String jndiName);

    /**
     * @param className
     * @param id
     * @return WSEntity
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract WSEntity find(String className, Long id);

    /**
     * @param className
     * @param id
     * @param depth
     * @return WSEntity
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract WSEntity findEntityTree(String className, Long id,
        Long depth);

    /**
     * @param className
     * @param id
     * @return BasicEntity
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract BasicEntity findEntityById(String className, Long id);

    /**
     * @param className
     * @param name
     * @return List<BasicEntity>
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<BasicEntity> findEntitiesByName(String className,
        String name);

    /**
     * @param query
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<WSEntity> performQuery(String query);

    /**
     * @param adminEntity
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void merge(Object adminEntity);

    /**
     * Returns the entities produced by the merge, as base entity type.
     */
    public List<LoomSerializableImpl> merge(WSEntity wsEntity);

    /**
     * Merges each entity of the collection, returning all produced entities.
     */
    public List<LoomSerializableImpl> mergeCollection(
        Collection<WSEntity> wsEntities);

    /**
     * @param className
     * @param id
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract boolean remove(String className, Long id);

    /**
     * @param className
     * @param ids
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract boolean removeCollection(String className, Long[] ids);

    /**
     * @param className
     * @param id
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void archive(String className, Long id);

    /**
     * Variant that archives in a separate, nested transaction.
     */
    public abstract void archiveInChildTransaction(String className, Long id);

    /**
     * Overload pair: the three-argument form adds the choice of child transaction.
     */
    public abstract void archiveAutomaticaly(String className, Long id);

    /**
     * Boolean wrapper, so callers may pass null.
     */
    public void archiveAutomaticaly(final String className, final Long id,
        final Boolean inChildTransaction);

    /**
     * manually marks an archiving by hand and mailNotification asks for the mail to the actors of
     * an unfinished instance; variable is a key-value pair set on the instance.
     */
    public void archiveProcessInstance(Long processInstanceId,
        boolean manually, boolean mailNotification,
        DefaultKeyValue variable);

    /**
     * @param className
     * @param id
     * @return List<WSEntity>
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<WSEntity> findRevisions(String className, Long id);

    /**
     * Typed counterpart of findRevisions, returning revisions as instances of the given class.
     */
    public abstract <E> List<E> findEntityRevisions(Class<E> className,
        Long id);

    /**
     * @param className
     * @param id
     * @param revision
     * @return WSEntity
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract WSEntity findRevision(String className, Long id,
        Long revision);

    /**
     * @param className
     * @param id
     * @param revision
     * @return E
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract <E> E findEntityRevision(Class<E> className, Long id,
        Long revision);

    /**
     * @param className
     * @param id
     * @return List<Identity>
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract List<Identity> getWriteUsers(String className, Long id);

    /**
     *
     * @param eMail
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract boolean sendPassword(String eMail);

    /**
     * Sends a registration mail to the user.
     *
     * @param eMail
     *            Parameter
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void sendEmailRegistration(String eMail);

    /**
     * @param eMail
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void sendEmailChange(String eMail);

    /**
     * @param className
     * @param id
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract BasicEntityImpl getEntitiesMetaData(String className,
        Long id);

    /**
     * @param className
     * @param id
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void unArchive(String className, Long id);

    /**
     * @param className
     * @param id
     * @jboss.remove-principal name="guest"
     * @jboss.remove-principal name="world"
     *
     */
    public abstract void unArchiveAutomaticaly(String className, Long id);

}
