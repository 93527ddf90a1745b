/*
 * Stateless EJB, also published as a SOAP web service, that manages lookups (selectable values)
 * and the lookup groups holding them. Each group is tied to a client and to an entity class name
 * plus property name. getAllManagedLookupProperties scans every managed entity class by reflection
 * for properties typed as Lookup or as a collection of Lookup, and createLookupGroupsForClient
 * turns each such property into a group for one client. The tree methods turn a group and its
 * lookups into TreeNode hierarchies, and getAllRoles resolves the current client's roles for
 * numeric system identities. The create and remove methods require the administrator role.
 */
package com.solsarel.base.beans.impl;

import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.base.beans.LookupManager;
import com.solsarel.base.entities.Lookup;
import com.solsarel.base.entities.LookupGroup;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Role;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.hibernate.ReflectionHelper;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.tree.TreeNode;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;

/**
 * LookupManagerImpl implementation.
 * 
 * Holds {@link Lookup}s which can used within systems, such as dropdowns and reference. 
 * 
 * @see Lookup
 */
@WebService(name = "LookupManager", targetNamespace = "http://www.vendor.example/LookupManager", portName = "LookupManagerSOAP")
@Stateless
@SecurityDomain("loom")
public class LookupManagerImpl implements LookupManager
{

    /**
     * Handed to EntityHelper when new entities are built, so its messages appear under this
     * class's log category.
     */
    private Log logger = LogFactory.getLog(getClass());
    /**
     * Lazily built cache of lookup-holding properties: null means not yet scanned, and once filled
     * it is reused for later calls served by this bean instance.
     */
    private Set<PropertyDescriptor> lookupProperties;
    @EJB
    private IdentityManager identityManager;
    @EJB
    private GenericEntityManager genericEntityManager;
    /**
     * Injected web service context, passed to QueryHelper by the client-filtered queries, while
     * the other queries pass an empty map and this bean instead.
     */
    @Resource
    private WebServiceContext wsContext;
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    /* (non-Javadoc)
     * @see com.solsarel.base.beans.LookupManager#createLookupForLookupGroup(java.lang.Long)
     */
    @Override
    @WebMethod
    @RolesAllowed("administrator")
    public Lookup createLookupForLookupGroup(Long lookupGroupIdGot)
    {
        // For an unknown id, find returns null, so the new lookup gets no group.
        LookupGroup lg = entityManager.find(LookupGroup.class, lookupGroupIdGot);
        // New lookups start with the placeholder name "new Lookup" until renamed.
        Lookup lookup = EntityHelper.createBasicEntity(Lookup.class, "new " + Lookup.class.getSimpleName(), identityManager, logger);
        lookup.setLookupGroup(lg);
        entityManager.persist(lookup);
        return lookup;
    }

    /* (non-Javadoc)
     * @see com.solsarel.base.beans.LookupManager#removeLookup(java.lang.Long)
     */
    @Override
    @WebMethod
    @RolesAllowed("administrator")
    public void removeLookup(Long lookupIdGot)
    {
        // For an unknown id, find returns null and EntityManager.remove then throws
        // IllegalArgumentException.
        Lookup lookup = entityManager.find(Lookup.class, lookupIdGot);
        entityManager.remove(lookup);
    }

    /* (non-Javadoc)
     * @see com.solsarel.base.beans.LookupManager#createLookupGroup()
     */
    @Override
    @WebMethod
    @RolesAllowed("administrator")
    public LookupGroup createLookupGroup()
    {
        // Starts with an empty name; createLookupGroup(PropertyDescriptor) fills in the name, and
        // this method itself never calls persist.
        LookupGroup lookupGroup = EntityHelper.createBasicEntity(LookupGroup.class, "", identityManager, logger);
        return lookupGroup;
    }

    /**
     * Creates (unsaved) lookup-groups for all managed lookup-properties and assigns them to the named client.
     * @param strClientNameGot
     */
    @Override
    @WebMethod
    @RolesAllowed("administrator")
    public List<LookupGroup> createLookupGroupsForClient(String strClientNameGot)
    {
        // Input is trimmed before binding, so " acme " matches client "acme"; getSingleResult
        // throws if no client or more than one client has that name, and a null name fails at
        // trim.
        Query query = QueryHelper.createQuery("select o from " + Client.class.getName() + " o where o.name = :clientName", new HashMap(), this);
        query.setParameter("clientName", strClientNameGot.trim());
        Client client = (Client) query.getSingleResult();
        List<LookupGroup> lookupGroups = new ArrayList<LookupGroup>();
        // One group per lookup-holding property found in any managed entity class.
        for (PropertyDescriptor propertyDescriptor : this.getAllManagedLookupProperties())
        {
            LookupGroup lookupGroup = this.createLookupGroup(propertyDescriptor);
            // The group is only linked to the client here; nothing in this loop persists it.
            lookupGroup.setClient(client);
            lookupGroups.add(lookupGroup);
        }
        return lookupGroups;
    }

    /**
     * Creates a lookup-group for an entity-property holding Lookup-values.
     * 
     * @param propertyDescriptorGot
     */
    @Override
    @WebMethod(exclude = true)
    public LookupGroup createLookupGroup(PropertyDescriptor propertyDescriptorGot)
    {
        // Builds the group from the property's getter, so the descriptor must have a read method.
        // Example: a property "status" whose getter is declared in com.x.Order gives entityName
        // "com.x.Order", propertyName "status" and name "Order-status". An inherited getter yields
        // the superclass as entity.
        LookupGroup object = createLookupGroup();
        object.setPropertyName(propertyDescriptorGot.getName());
        Method getter = propertyDescriptorGot.getReadMethod();
        Class myClass = getter.getDeclaringClass();
        object.setEntityName(myClass.getName());
        object.setName(myClass.getSimpleName() + "-" + propertyDescriptorGot.getName());
        return object;
    }

    /* (non-Javadoc)
     * @see com.solsarel.base.beans.LookupManager#getLookupById(java.lang.Long)
     */
    @Override
    @WebMethod
    public Lookup getLookupById(Long lookupIdGot)
    {
        Lookup lookup = entityManager.find(Lookup.class, lookupIdGot);
        return lookup;
    }

    /* (non-Javadoc)
     * @see com.solsarel.base.beans.LookupManager#getLookupGroupById(java.lang.Long)
     */
    @Override
    @WebMethod
    public LookupGroup getLookupGroupById(Long lookupGroupIdGot)
    {
        return entityManager.find(LookupGroup.class, lookupGroupIdGot);
    }

    /* (non-Javadoc)
     * @see com.solsarel.base.beans.LookupManager#getLookupGroupForEntityAndProperty(java.lang.String, java.lang.String)
     */
    @Override
    @WebMethod
    public LookupGroup getLookupGroupForEntityAndProperty(String strEntityGot, String strPropertieGot)
    {
        LookupGroup lg = null;

        identityManager.getCurrentClient();
        // Matches on entity and property name; getSingleResult throws when no group or several
        // groups match.
        Query query = QueryHelper.createQuery("select o from " + LookupGroup.class.getName() + " o where o.entityName = :entityName and o.propertyName = :propertyName ", new HashMap(), this);
        // Must be the fully qualified class name, as that is the form createLookupGroup stores in
        // entityName.
        query.setParameter("entityName", strEntityGot);
        query.setParameter("propertyName", strPropertieGot);
        lg = (LookupGroup) query.getSingleResult();

        return lg;
    }

    /**
     * Retrieves all lookup-groups of the current client for an entity-class. Method will not be visible to public (because of WebMethod-Exclude)
     * @param classGot
     */
    @Override
    @WebMethod(exclude = true)
    public List<LookupGroup> getLookupGroupsByEntity(Class classGot)
    {
        List<LookupGroup> lookupGroups = null;
        Client client = identityManager.getCurrentClient();
        // Restricted to the current client, and matched against the fully qualified class name,
        // which is the format createLookupGroup writes.
        Query query = QueryHelper.createQuery("select o from " + LookupGroup.class.getName() + " o where o.entityName = :en and o.client = :clientGot", wsContext, entityManager);
        query.setParameter("en", classGot.getName());
        query.setParameter("clientGot", client);
        lookupGroups = query.getResultList();

        return lookupGroups;

    }

    /**
     * Gets all lookup-groups of the current client.
     * @see com.solsarel.base.beans.impl.LookupManagerImpl#getLookupTree(java.lang.String, java.lang.Long)
     */
    @Override
    @WebMethod
    public List<LookupGroup> getLookupGroups()
    {
        List<LookupGroup> lookupGroups = null;
        Client client = identityManager.getCurrentClient();
        // Returns every group of the current client, with no entity filter; getLookupTree uses it
        // to build the root node.
        Query query = QueryHelper.createQuery("select o from " + LookupGroup.class.getName() + " o where o.client = :clientGot", wsContext, entityManager);
        query.setParameter("clientGot", client);
        lookupGroups = query.getResultList();

        return lookupGroups;
    }

    /**
     * Gets tree-node for a lookup-group or for all lookup-groups.
     * @param entityIdGot
     */
    @Override
    @WebMethod
    public TreeNode getLookupTree(String strClassName, Long entityIdGot)
    {
        TreeNode node = null;
        // Class name is compared case-insensitively against simple names: "Lookup" returns null,
        // "LookupGroup" returns the subtree for entityIdGot, and any other value returns a root
        // holding all of the current client's groups.
        if (!Lookup.class.getSimpleName().equalsIgnoreCase(strClassName))
        {
            if (LookupGroup.class.getSimpleName().equalsIgnoreCase(strClassName))
            {
                // For an unknown id, find returns null and getLookupGroupTree fails when it reads
                // the id.
                LookupGroup lookupGroup = entityManager.find(LookupGroup.class, entityIdGot);
                node = getLookupGroupTree(lookupGroup);
            }
            else
            {
                // retrieve all lookup-groups
                node = new TreeNode();
                // The root stands for no single group, so it gets id -1. Its name becomes
                // "LookupGroups", its image "LookupGroups.gif" and its menu
                // "properties,createLookupGroup".
                node.setId(new Long(-1));
                node.setName(LookupGroup.class.getSimpleName() + "s");
                node.setImage(LookupGroup.class.getSimpleName() + "s.gif");
                node.setContextmenu("properties," + "create" + LookupGroup.class.getSimpleName());

                // Each child subtree issues its own lookup query, one per group.
                for (LookupGroup lookupGroup : this.getLookupGroups())
                {
                    node.addChild(getLookupGroupTree(lookupGroup));
                }
            }
        }

        return node;
    }

    /**
     * Utility-Method which creates tree-node for a specific lookup-group.
     * @see com.solsarel.base.beans.impl.LookupManagerImpl#getLookupTree(java.lang.String, java.lang.Long)
     * @param lookupGroupGot
     */
    private TreeNode getLookupGroupTree(LookupGroup lookupGroupGot)
    {
        // Group node with image "LookupGroup.png", type "LookupGroup" and a menu offering
        // createLookup.
        TreeNode nodeLG = new TreeNode();
        nodeLG.setId(lookupGroupGot.getId());
        nodeLG.setName(lookupGroupGot.getName());
        nodeLG.setImage(LookupGroup.class.getSimpleName() + ".png");
        nodeLG.setType(LookupGroup.class.getSimpleName());
        nodeLG.setContextmenu("properties," + "create" + Lookup.class.getSimpleName());

        // Lookups are fetched by query on the group id rather than through the group's lookups
        // association.
        Query query = QueryHelper.createQuery("select o from " + Lookup.class.getName() + " o where o.lookupGroup.id = " + lookupGroupGot.getId(), new HashMap(), this);
        for (Lookup lookup : (List<Lookup>) query.getResultList())
        {
            TreeNode nodeL = new TreeNode();
            nodeL.setId(lookup.getId());
            nodeL.setName(lookup.getName());
            nodeL.setImage(Lookup.class.getSimpleName() + ".png");
            nodeL.setType(Lookup.class.getSimpleName());
            nodeL.setContextmenu("delete,hide");
            nodeL.setContextmenu("properties," + "remove" + Lookup.class.getSimpleName());
            nodeLG.addChild(nodeL);
        }
        return nodeLG;
    }

    /**
     * Helper-Method which retrieves all properties from all managed entities which are
     * or are holding lookup-values.
     */
    @Override
    @WebMethod(exclude = true)
    public Set<PropertyDescriptor> getAllManagedLookupProperties()
    {
        // Scans only once; later calls return the cached set, so entity classes added afterwards
        // are not picked up by this instance.
        if (lookupProperties == null)
        {
            lookupProperties = new HashSet<PropertyDescriptor>();
            for (Class<?> managedClass : EntityHelper.getAllManagedEntityClasses(entityManager))
            {
                for (PropertyDescriptor propertyDescriptor : PropertyUtils.getPropertyDescriptors(managedClass))
                {
                    Class type = propertyDescriptor.getPropertyType();
                    Method getter = propertyDescriptor.getReadMethod();
                    // Accepts a property typed as Lookup or a subclass, or a Collection whose
                    // generic element class is Lookup or a subclass. The null check skips
                    // collections whose element class ReflectionHelper cannot determine. Example:
                    // a List<Lookup> getter qualifies, List<String> does not.
                    if (Lookup.class.isAssignableFrom(type) || (Collection.class.isAssignableFrom(type) && ReflectionHelper.getGenericClass(getter) != null && Lookup.class.isAssignableFrom(ReflectionHelper.getGenericClass(getter))))
                    {
                        lookupProperties.add(propertyDescriptor);
                    }
                }
            }
        }
        return lookupProperties;
    }

    /* (non-Javadoc)
     * @see com.solsarel.base.beans.LookupManager#getLookupTreeByLookupGroup(java.lang.Long)
     */
    @Override
    @WebMethod
    public TreeNode getLookupTreeByLookupGroup(Long lookupGroupIdGot)
    {
        // Unlike getLookupGroupTree, children come from the group's lookups association, and no
        // image or context menu is set; an unknown id makes find return null and the next line
        // fail.
        LookupGroup lookupGroup = entityManager.find(LookupGroup.class, lookupGroupIdGot);

        TreeNode nodeLG = new TreeNode();
        nodeLG.setId(lookupGroup.getId());
        nodeLG.setName(lookupGroup.getName());
        nodeLG.setType(LookupGroup.class.getSimpleName());
        for (Lookup lookup : lookupGroup.getLookups())
        {
            TreeNode nodeL = new TreeNode();
            nodeL.setId(lookup.getId());
            nodeL.setName(lookup.getName());
            nodeL.setType(Lookup.class.getSimpleName());
            nodeLG.addChild(nodeL);
        }
        return nodeLG;
    }

    /* (non-Javadoc)
     * @see com.solsarel.base.beans.LookupManager#getLookupsByLookupGroup(java.lang.Long)
     */
    @Override
    @WebMethod
    public List<Lookup> getLookupsByLookupGroup(Long lookupGroupIdGot)
    {
        LookupGroup lookupGroup = entityManager.find(LookupGroup.class, lookupGroupIdGot);
        // Returns the association list directly; an unknown id makes find return null and this
        // line throw NullPointerException.
        return lookupGroup.getLookups();
    }

    /* (non-Javadoc)
     * @see com.solsarel.base.beans.LookupManager#getLookupsForEntityAndProperty(java.lang.String, java.lang.String)
     */
    @Override
    @WebMethod
    public List<Lookup> getLookupsForEntityAndProperty(String strEntityGot, String strPropertieGot)
    {
        // Throws when no single group matches; the lookups are then loaded by that group's id.
        LookupGroup lookupGroup = getLookupGroupForEntityAndProperty(strEntityGot, strPropertieGot);
        Query query = QueryHelper.createQuery("select o from " + Lookup.class.getName() + " o where o.lookupGroup.id = " + lookupGroup.getId(), new HashMap(), this);
        return query.getResultList();
    }

    /**
     * Gets the roles of the current client for a comma-separated list of system-identities,
     * optionally followed by ";" and a user-id. The "timer" role is left out unless that user is the timer user.
     * 
     * @param strSystemIdentity
     */
    @WebMethod
    public List<Role> getAllRoles(String strSystemIdentity)
    {
        // Example: "1,2;42" gives system identities "1,2" and user id 42, while "3" gives identity
        // 3 and no user.
        String systemIdentity=strSystemIdentity;
        User user = null;
        if (systemIdentity.contains(";"))
        {
            systemIdentity=strSystemIdentity.split(";")[0];
            try
            {
                // A non-numeric user part is logged and leaves user null; an unknown numeric id
                // also leaves it null, since find returns null.
                long userId = Long.parseLong(strSystemIdentity.split(";")[1]);
                user = entityManager.find(User.class, userId);
            } catch (Exception e)
            {
                logger.warn("Could not extract user");
            }
        }
        Client client = identityManager.getCurrentClient();
        Query query = QueryHelper.createQuery("select o from " + Role.class.getName() + " o where o.client = :clientGot and o.systemIdentity in (:systemIdentity) order by o.name", wsContext, entityManager);
        query.setParameter("clientGot", client);
        // Every comma-separated part must parse as an integer; a bad part throws
        // NumberFormatException, which is not caught here.
        String[] levelsArray=systemIdentity.split(",");
        List<Integer> levels =new ArrayList<Integer>();
        for(String level : levelsArray)
        {
            levels.add(Integer.parseInt(level));
        }
        query.setParameter("systemIdentity", levels);
        
        List<Role> res=query.getResultList();
        // The timer role is removed only when a user was resolved and is not the default timer
        // user; with no user part, or an unreadable one, it stays in the list.
        if(user!=null &&  !user.getName().equals(SystemManagerImpl.DEFAULT_TIMER_USER))
        {
            Role rm=null;
            // Keeps the last role named "timer", so at most one such role is removed.
            for(Role one : res)
            {
                if(one.getName().equals("timer"))
                {
                    rm=one;
                }
            }
            if(rm!=null)
            {
                res.remove(rm);
            }
        }
        return res;
    }
    

}
