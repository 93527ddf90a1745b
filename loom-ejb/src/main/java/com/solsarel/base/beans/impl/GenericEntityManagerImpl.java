/*
 * Exposes persistent entities over SOAP and EJB: callers find, merge, remove, archive and
 * unarchive entities named by simple class name and id, read their revisions, and trigger a few
 * user e-mails. A merge takes a WSEntity of string properties through merge(WSEntity) and its
 * checks into mergeWSEntity. mergeWSEntity loads or instantiates the entity, converts each value
 * to its setter's type by bean reflection, recurses into nested entities, then merges, persists or
 * removes it, collecting results in a list the caller passes down. Archiving walks a process
 * instance's node and task instances and sub-instances, deletes their Reminder rows and flags them
 * archived; unarchiving clears the flags again. Calls made through the injected self reference
 * pass through the container, so the callee's interceptors, role checks and transaction attributes
 * apply.
 */
package com.solsarel.base.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.autocomplete.AutocompleteManager;
import com.solsarel.base.Archivable;
import com.solsarel.base.Archived;
import com.solsarel.base.BasicEntity;
import com.solsarel.base.BasicEntityImpl;
import com.solsarel.base.EntityEventListener;
import com.solsarel.base.EntityEventRule;
import com.solsarel.base.LoomException;
import com.solsarel.base.LoomSerializableImpl;
import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.bpm.beans.ProcessContextManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.SectionNodeMappingManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.Reminder;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.IdentityComposite;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.SystemConfigurationInterface;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.ArchivationInterceptor;
import com.solsarel.interception.NullPointerConstraintInterceptor;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.security.CommonContextualRoleInterceptor;
import com.solsarel.security.ContextualRole;
import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.util.AddHocHelper;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.formating.FormatHelper;
import com.solsarel.util.formating.Formater;
import com.solsarel.util.hibernate.ReflectionHelper;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.scheduler.ReminderTrace;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.webservice.WSEntityProperty;
import com.torvovia.messaging.TopicEventEnum;
import com.torvovia.messaging.TopicProducer;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.jms.JMSException;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.OneToMany;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.keyvalue.DefaultKeyValue;
import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.proxy.HibernateProxy;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.envers.VersionsReader;
import org.jboss.envers.VersionsReaderFactory;
import org.jboss.envers.exception.NotVersionedException;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * The main entry point for Web Services. It is able to create, update and delete objects as well as to query for objects.
 *
 * @see GenericEntityManager
 */
@WebService(name = "GenericEntityManager", targetNamespace = "http://www.vendor.example/GenericEntityManager", portName = "GenericEntityManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors({ UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class })
public class GenericEntityManagerImpl implements GenericEntityManager {

    // instance variables
    private Log logger = LogFactory.getLog(this.getClass());

    // Container proxy for this bean, used by mergeCollection, removeCollection and
    // archiveInChildTransaction. Calling through it instead of this makes the callee's
    // @RolesAllowed, interceptors and REQUIRES_NEW take effect for each call.
    @EJB
    private GenericEntityManager self;

    // constants
    public static final String strMERGE_ACTION_MERGE = "merge";
    // Together with strMERGE_ACTION_MERGE these are the three actions mergeWSEntity derives from a
    // bean's id: null creates, a positive id merges, and zero or a negative id removes. They are
    // compared case-insensitively.
    public static final String strMERGE_ACTION_CREATE = "create";
    public static final String strMERGE_ACTION_REMOVE = "remove";

    // Sends the archivation, unarchivation, password and registration mails built in this class.
    @EJB
    private LoomEmailManager emailManager;

    @EJB
    private SectionNodeMappingManager sectionNodeMappingManager;

    @EJB
    private IdentityManager identityManager;

    @EJB
    private ProcessInstanceManager processInstanceManager;

    @EJB
    private AutocompleteManager autocompleteManager;

    // Supplies the HTTP request headers read by createQuery and is handed to QueryHelper lookups;
    // createQuery overwrites it with its own argument.
    @Resource
    private WebServiceContext wsContext;

    // Used for the "super" and "administrator" role checks, the rollback-only test, JNDI lookups,
    // and is passed to entity event listeners.
    @Resource
    private SessionContext sessionContext;

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    // Static cache holding one listener instance per listener class, shared by every bean
    // instance; invokeEntityEventListener fills it on first use of a class.
    private static Map<Class<? extends EntityEventListener>, EntityEventListener> mapEntityEventListener;

    // public methods

    @Override
    @WebMethod
    @Interceptors({ NullPointerConstraintInterceptor.class, CommonContextualRoleInterceptor.class })
    @ContextualRolesAllowed({ @ContextualRole(name = "participant", target = ProcessInstance.class), @ContextualRole(name = "starter", target = ProcessInstance.class),
            @ContextualRole(name = "team-manager", target = ProcessInstance.class), @ContextualRole(name = "viewer", target = ProcessInstance.class),
            @ContextualRole(name = "owner", target = ProcessDefinition.class), @ContextualRole(name = "starter", target = ProcessDefinition.class) })
    public WSEntity find(String strClassName, Long idGot) {
        // Stays null when the lookup finds nothing, and a null entity is neither
        // permission-checked nor converted. Passing a null merge bean to checkGeneralPermission
        // applies only the client check, never the administrator check for configured classes.
        WSEntity wsDao = null;
        BasicEntity entity = findEntityById(strClassName, idGot);
        if (entity != null) {
            checkGeneralPermission(entity, null);
            wsDao = EntityHelper.convertEntityToWSDao(entity, logger);
        }
        return wsDao;
    }

    // Returns a nested WSEntity tree, following references only as deep as recursionDepthGot.
    // Unlike find, no contextual roles are declared and checkGeneralPermission is not called.
    @Override
    @WebMethod
    @Interceptors(NullPointerConstraintInterceptor.class)
    public WSEntity findEntityTree(String strClassName, Long idGot, Long recursionDepthGot) {
        BasicEntity entity = findEntityById(strClassName, idGot);
        WSEntity wsDao = EntityHelper.convertEntityToWSDaoRecursive(entity, recursionDepthGot.intValue(), logger, null);
        return wsDao;
    }

    @Override
    @WebMethod(exclude = true)
    @Interceptors({ NullPointerConstraintInterceptor.class, CommonContextualRoleInterceptor.class })
    @ContextualRolesAllowed({ @ContextualRole(name = "participant", target = ProcessInstance.class), @ContextualRole(name = "starter", target = ProcessInstance.class),
            @ContextualRole(name = "team-manager", target = ProcessInstance.class), @ContextualRole(name = "viewer", target = ProcessInstance.class),
            @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    public BasicEntity findEntityById(String strClassName, Long idGot) {
        // The simple-name test is case-sensitive. Only for these workflow runtime and definition
        // classes are the QueryHelper filters enabled before the lookup; every other class is
        // loaded without them.
        if (strClassName.equals(TaskInstance.class.getSimpleName()) || strClassName.equals(NodeInstance.class.getSimpleName())
                || strClassName.equals(ProcessInstance.class.getSimpleName()) || strClassName.equals(ProcessDefinition.class.getSimpleName())
                || strClassName.equals(SwimlaneInstance.class.getSimpleName())) {
            QueryHelper.enableFilters(entityManager, identityManager);
        }
        return QueryHelper.findEntityById(strClassName, idGot, identityManager, wsContext, entityManager);
    }

    /**
     * @see com.solsarel.base.beans.GenericEntityManager#findEntitiesByName(java.lang.String, java.lang.String)
     */
    @Override
    @WebMethod(exclude = true)
    @Interceptors(NullPointerConstraintInterceptor.class)
    public List<BasicEntity> findEntitiesByName(String strClassNameGot, String strNameGot) {
        // Delegates wholly to QueryHelper; no permission check is made here.
        return QueryHelper.findEntitiesByName(strClassNameGot, strNameGot, identityManager, wsContext, entityManager);
    }

    /**
     * @see com.solsarel.base.beans.GenericEntityManager#merge(com.solsarel.util.webservice.WSEntity)
     */
    @Override
    @WebMethod
    @Interceptors({ NullPointerConstraintInterceptor.class, CommonContextualRoleInterceptor.class })
    @RolesAllowed({ "member", "starter", "resource-manager", "rulesadministrator" })
    public List<LoomSerializableImpl> merge(WSEntity mergeBeanGot) {
        // Receives every entity mergeWSEntity merged or created, nested ones included. It stays
        // empty for a ProcessVariable and for a removal.
        List<LoomSerializableImpl> mergedEntities = new ArrayList<LoomSerializableImpl>();
        String strClassName = mergeBeanGot.getClassName();

        // special check for Membership
        if ("Membership".equalsIgnoreCase(strClassName) && StringUtils.isNotBlank(mergeBeanGot.getPropertyStringValue("user")) && mergeBeanGot.getId() != null
                && mergeBeanGot.getId() > 0) {
            // Runs only when editing an existing membership (positive id) with a non-blank user
            // property, which Long.parseLong must parse. The group comes from the stored
            // membership, not from the incoming bean. Example: editing membership 7 to user 3 in
            // group 5 while membership 9 already links user 3 to group 5 in the current client
            // returns that group's name, and the edit is refused.
            User user = entityManager.find(User.class, Long.parseLong(mergeBeanGot.getPropertyStringValue("user")));
            Membership membership = entityManager.find(Membership.class, mergeBeanGot.getId());
            // The m.id != :memberId clause keeps the edited membership itself from counting as a
            // duplicate.
            String jpaql2 = "select m.parent.name from Membership m where m.id != :memberId and m.parent.id =:groupId and m.user.id = :userId and m.client.id = :clientId";
            Query query2 = entityManager.createQuery(jpaql2);
            query2.setParameter("memberId", mergeBeanGot.getId());
            query2.setParameter("userId", user.getId());
            query2.setParameter("groupId", membership.getParent().getId());
            query2.setParameter("clientId", identityManager.getCurrentClient().getId());
            @SuppressWarnings("unchecked")
            List<String> memberships = query2.getResultList();
            // Only the first matching group name is reported in the message parameter.
            if (memberships.size() > 0) {
                throw new GenericException("msgMembershipAlreadyExists", "groupName=" + memberships.get(0));
            }
        }

        // special check for ProcessVariable
        if ("ProcessVariable".equalsIgnoreCase(strClassName)) {
            // Process variables skip mergeWSEntity and the user-name check below, so no entities
            // are added to the result list; the current user is passed on to the helper.
            EntityHelper.mergeProcessVariable(mergeBeanGot, sectionNodeMappingManager, entityManager, identityManager.getCurrentUser());
        } else {
            //Special case for User -> check if this user has unique name in the mandant
            if ("User".equalsIgnoreCase(strClassName) && !EntityHelper.hasUniqueNameInMandant(mergeBeanGot, entityManager, identityManager)) {
                // Thrown when hasUniqueNameInMandant returns false for a User bean; the submitted
                // name goes into the message parameter.
                GenericException ge = new GenericException("msgUsernameAlreadyExists");
                ge.addParameter("username", mergeBeanGot.getPropertyStringValue("name"));
                throw ge;
            }
            // Merge failures arrive as LoomException or GenericException thrown from inside
            // mergeWSEntity.
            mergeWSEntity(mergeBeanGot, mergedEntities);
        }
        return mergedEntities;
    }

    @Override
    @WebMethod
    @Interceptors(NullPointerConstraintInterceptor.class)
    @RolesAllowed({ "member" })
    public void mergeByProcessContextManager(WSEntity mergeBeanGot, String strJNDIName) {
        // The ProcessContextManager is looked up by the JNDI name the caller supplies. A null
        // lookup result does nothing, and a NamingException is only logged, so in both cases the
        // caller sees a normal return.
        try {
            ProcessContextManager processContextManager = JNDIHelper.getJNDIObject(ProcessContextManager.class, strJNDIName, sessionContext);
            if (processContextManager != null) {
                processContextManager.merge(mergeBeanGot);
            }

        } catch (NamingException e) {
            logger.error(e.getMessage(), e);
        }
    }

    // Merges each bean through self.merge, so the role check, contextual-role interceptor and
    // Membership, ProcessVariable and User checks run per item. The first item that throws ends
    // the loop.
    @Override
    @WebMethod
    @Interceptors(NullPointerConstraintInterceptor.class)
    public List<LoomSerializableImpl> mergeCollection(Collection<WSEntity> mergeBeansGot) {
        List<LoomSerializableImpl> list = new ArrayList<LoomSerializableImpl>();

        for (WSEntity entity : mergeBeansGot) {
            // Lists are concatenated in input order, each already ordered nested-first by
            // mergeWSEntity.
            list.addAll(self.merge(entity));
        }
        return list;
    }

    // Internal merge for a WSEntity or a domain object. The branches are tested in order and the
    // first matching runtime type wins, so User and Group get their duplicate checks before the
    // general BasicEntity branch.
    @SuppressWarnings("unchecked")
    @Override
    @WebMethod(exclude = true)
    public void merge(Object objGot) {
        if (objGot != null) {
            if (WSEntity.class.isAssignableFrom(objGot.getClass())) {
                WSEntity wsDaoGot = (WSEntity) objGot;
                // Unlike merge(WSEntity), the process variable is merged with a null user.
                if ("ProcessVariable".equalsIgnoreCase(wsDaoGot.getClassName())) {
                    EntityHelper.mergeProcessVariable(wsDaoGot, sectionNodeMappingManager, entityManager, null);
                } else {
                    // Merges the bean with a throwaway result list, so nothing it merges is
                    // reported to the caller.
                    mergeWSEntity(wsDaoGot, new ArrayList<LoomSerializableImpl>());
                }
            } else if (User.class.isAssignableFrom(objGot.getClass())) {
                User user = (User) objGot;
                // Finds all users of the same client sharing this e-mail address, the user itself
                // included if stored.
                Query query = entityManager.createQuery("select u from User u where u.email =:email and u.client.id= :client");
                query.setParameter("email", user.getEmail());
                query.setParameter("client", user.getClient().getId());

                List<User> foundUsers = query.getResultList();
                // With more than one match, found ends up as the last other user in list order, or
                // as null when that last other user has an empty e-mail. Example: [self, A(a@x),
                // B("")] gives null, while [self, B(""), A(a@x)] gives A and the merge is refused.
                if (foundUsers.size() > 1) {
                    User found = null;

                    for (User one : foundUsers) {
                        if (!one.getId().equals(user.getId())) {
                            if (one.getEmail().equals("")) {
                                found = null;
                            } else {
                                found = one;
                            }
                        }
                    }

                    if (found != null) {
                        found.getClient();
                        throw new GenericException("msgEmailAlreadyExists", "userName=" + found.getName());
                    }
                } else {
                    // Reached when at most one user holds the e-mail: touch is called before the
                    // merge.
                    identityManager.touch(objGot);
                    entityManager.merge(objGot);
                }
            } else if (Group.class.isAssignableFrom(objGot.getClass())) {
                // Counts groups under the same parent whose name matches case-insensitively; the
                // group itself counts once when already stored, hence the threshold of more than
                // one. Example: the parent already has "Sales" and "sales", so found is 2 and the
                // merge is refused.
                String name = ((Group) objGot).getName();
                IdentityComposite client = ((Group) objGot).getParent();

                Query query = entityManager.createNamedQuery("groups.by.client").setParameter("clientGot", client);
                List<?> groups = query.getResultList();
                int found = 0;
                for (Object one : groups) {
                    if (one instanceof Group) {
                        if (name.equalsIgnoreCase(((Group) one).getName())) {
                            found++;
                        }
                    }
                }
                if (found > 1) {
                    throw new GenericException("msgGroupAlreadyExists", "groupName=" + name);
                } else {
                    identityManager.touch(objGot);
                    entityManager.merge(objGot);
                }
            } else if (BasicEntity.class.isAssignableFrom(objGot.getClass())) {
                // The managed copy returned by merge is assigned only to the parameter variable,
                // so the caller's object is not the managed instance.
                identityManager.touch(objGot);
                objGot = entityManager.merge(objGot);
            }
        }
    }

    // Looks up the EntityEventRule annotation on the entity's runtime class and dispatches the
    // action to each listener class it names, creating each listener once and caching it in
    // mapEntityEventListener.
    @SuppressWarnings("unchecked")
    private void invokeEntityEventListener(BasicEntity basicEntityGot, WSEntity mergeBeanGot, String strActionGot) throws SecurityException {
        Class classGot = basicEntityGot.getClass();

        EntityEventRule entityEventRule = (EntityEventRule) classGot.getAnnotation(EntityEventRule.class);
        if (entityEventRule != null) {
            // iterate over all listener classes of the rule
            for (Class<? extends EntityEventListener> entityEventListenerClass : entityEventRule.Class()) {
                try {
                    // check if a instance of a listener already exists
                    EntityEventListener entityEventListener = mapEntityEventListener.get(entityEventListenerClass);
                    // A listener is built with its no-arg constructor on first use and then reused
                    // by every later call and bean instance, so it must not keep per-call state.
                    if (entityEventListener == null) {
                        // no listener exists yet -> create a new instance
                        entityEventListener = entityEventListenerClass.newInstance();
                        // store the created listener
                        mapEntityEventListener.put(entityEventListenerClass, entityEventListener);
                    }
                    // check what should be done
                    if (strActionGot.equalsIgnoreCase(strMERGE_ACTION_MERGE)) {
                        // Only onMerge receives the entity, the incoming bean and the session
                        // context; onRemove and onCreate get no arguments.
                        entityEventListener.onMerge(basicEntityGot, mergeBeanGot, sessionContext);
                    } else if (strActionGot.equalsIgnoreCase(strMERGE_ACTION_REMOVE)) {
                        entityEventListener.onRemove();
                    } else if (strActionGot.equalsIgnoreCase(strMERGE_ACTION_CREATE)) {
                        entityEventListener.onCreate();
                    }
                } catch (InstantiationException e) {
                    // A listener that cannot be instantiated is logged and skipped; the remaining
                    // listeners of the rule still run.
                    logger.error(e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * @param mergeBeanGot
     * @return the entity, which got merged.
     */
    private BasicEntity mergeWSEntity(WSEntity mergeBeanGot, List<LoomSerializableImpl> mergedEntitiesGot) {
        // The action is derived from the id below. Example: id -42 gives a removal of entity 42;
        // id 42 merges; a null id creates a new instance; id 0 counts as a removal of id 0.
        String strAction = strMERGE_ACTION_MERGE;
        BasicEntityImpl origBean = null;

        String strClassName = mergeBeanGot.getClassName();

        // The simple name must resolve to a mapped class; otherwise a LoomException wraps a
        // ClassNotFoundException naming it.
        Class classGot = EntityHelper.getClassForSimpleClassName(strClassName, entityManager);

        if (classGot == null) {
            throw new LoomException(new ClassNotFoundException("not known class: " + strClassName));
        } else {
            Long entityID = mergeBeanGot.getId();
            String strPropertyName = "";
            try {

                if (entityID != null) {
                    // a negative id marks the entity for removal
                    if (entityID > 0) {
                        strAction = strMERGE_ACTION_MERGE;
                    } else {
                        strAction = strMERGE_ACTION_REMOVE;
                        // Negating restores the real id before the lookup.
                        entityID = entityID * -1;
                    }

                    // get the bean
                    String strQuery = "select o from " + strClassName + " o where o.id = :idGot";
                    // The class name is written into the JPQL text, so it must be an entity name.
                    // getSingleResult throws NoResultException for an unknown id, which the catch
                    // below turns into "Entity does not exist".
                    Query query = entityManager.createQuery(strQuery);
                    query.setParameter("idGot", entityID);
                    origBean = (BasicEntityImpl) query.getSingleResult();
                    // For a Hibernate proxy the mapped class is taken from its lazy initializer
                    // and the entity is loaded again by id through that class, so the reflection
                    // below works against the mapped entity class.
                    Class<BasicEntityImpl> cl = (Class<BasicEntityImpl>) origBean.getClass();
                    if (origBean instanceof HibernateProxy) {
                        cl = (Class<BasicEntityImpl>) ((HibernateProxy) origBean).getHibernateLazyInitializer().getPersistentClass();
                    }
                    origBean = entityManager.find(cl, origBean.getId());

                    // The merge bean is non-null here, so updates and removals of existing
                    // entities both face the client check and the administrator check for
                    // configured classes.
                    checkGeneralPermission(origBean, mergeBeanGot);

                }

                else {
                    // Creation needs a public no-arg constructor; an InstantiationException is
                    // turned into a LoomException with EXCEPTION_TYPE=DEFAULT.
                    strAction = strMERGE_ACTION_CREATE;
                    origBean = (BasicEntityImpl) classGot.newInstance();
                }

                // A removal ignores all submitted properties.
                if (!strAction.equalsIgnoreCase(strMERGE_ACTION_REMOVE)) {
                    for (WSEntityProperty property : mergeBeanGot.getProperties()) {
                        try {
                            // The decoded name is used for error messages and setSimpleProperty,
                            // while the descriptor lookup below uses the raw name, so property
                            // names are expected to be unchanged by URL decoding.
                            strPropertyName = URLDecoder.decode(property.getName(), "UTF-8");
                        } catch (Exception e) {
                            strPropertyName = property.getName();
                        }
                        Object value = null;

                        String strValue = null;

                        try {
                            // URL decoding also turns '+' into a space, e.g. "a+b" becomes "a b".
                            // If decoding throws, as it does for a null value, the raw value is
                            // kept.
                            strValue = URLDecoder.decode(property.getValue(), "UTF-8");
                        } catch (Exception e) {
                            strValue = property.getValue();
                        }

                        // A missing value becomes an empty string; a present one is trimmed and
                        // filtered through FormatHelper. The empty string drives the defaults
                        // chosen per type below.
                        if (strValue == null) {
                            strValue = "";
                        } else {
                            strValue = FormatHelper.removeBlacklistCharacters(strValue.trim());
                        }

                        // A property without a bean descriptor aborts the whole merge as a
                        // NoSuchMethodException, reported with EXCEPTION_TYPE=DEFAULT and the
                        // field name.
                        PropertyDescriptor descriptor = PropertyUtils.getPropertyDescriptor(origBean, property.getName());

                        if (descriptor == null) {
                            throw new NoSuchMethodException("There is no Method '" + property.getName() + "' on '" + origBean.getClass().getName() + "'");
                        }

                        // Conversion is picked by the declared property type, testing branches in
                        // order and applying the first that matches.
                        Class classType = descriptor.getPropertyType();

                        // Numeric properties receive 0 for an empty value, so a numeric field can
                        // never be cleared to null through this path. Example: "" gives 0.0, "3.5"
                        // gives 3.5, and "abc" raises a NumberFormatException reported with
                        // INVALID_FORMAT and the field name.
                        if (Double.class.isAssignableFrom(classType)) {
                            if (strValue.equalsIgnoreCase("")) {
                                value = new Double(0);
                            } else {
                                value = Double.valueOf(strValue);
                            }
                        } else if (double.class.isAssignableFrom(classType)) {
                            if (strValue.equalsIgnoreCase("")) {
                                value = (double) 0;
                            } else {
                                value = Double.valueOf(strValue).doubleValue();
                            }
                        } else if (long.class.isAssignableFrom(classType)) {
                            if (strValue.equalsIgnoreCase("")) {
                                value = (long) 0;
                            } else {
                                value = Long.valueOf(strValue).longValue();
                            }
                        } else if (Long.class.isAssignableFrom(classType)) {
                            if (strValue.equalsIgnoreCase("")) {
                                value = new Long(0);
                            } else {
                                value = Long.valueOf(strValue);
                            }
                        } else if (Integer.class.equals(classType)) {
                            if (strValue.equalsIgnoreCase("")) {
                                value = new Integer(0);
                            } else {
                                value = Integer.valueOf(strValue);
                            }
                        } else if (int.class.equals(classType)) {
                            if (strValue.equalsIgnoreCase("")) {
                                value = 0;
                            } else {
                                value = Integer.valueOf(strValue).intValue();
                            }
                        } else if (Calendar.class.isAssignableFrom(classType)) {
                            // An empty value clears the date to null. The shared EntityHelper
                            // format is cloned before parsing because SimpleDateFormat is not
                            // thread-safe; a ParseException is reported as INVALID_FORMAT.
                            if (strValue.equalsIgnoreCase("")) {
                                value = null;
                            } else {
                                SimpleDateFormat sdf = (SimpleDateFormat) EntityHelper.simpleDateFormat.clone();
                                value = Calendar.getInstance();
                                ((Calendar) value).setTime(sdf.parse(strValue));
                            }
                        } else if (Date.class.isAssignableFrom(classType)) {
                            if (strValue.equalsIgnoreCase("")) {
                                value = null;
                            } else {
                                SimpleDateFormat sdf = (SimpleDateFormat) EntityHelper.simpleDateFormat.clone();
                                value = sdf.parse(strValue);
                            }
                        } else if (Locale.class.isAssignableFrom(classType)) {
                            // The value is read as an IETF language tag, e.g. "de-CH".
                            value = Locale.forLanguageTag(strValue);
                        } else if (Boolean.class.equals(classType)) {
                            // new Boolean is true only for "true" ignoring case, so "1" gives
                            // false here, unlike the primitive branch below.
                            value = new Boolean(strValue);
                        } else if (boolean.class.equals(classType)) {
                            if (strValue.equalsIgnoreCase("true") || strValue.equalsIgnoreCase("1")) {
                                value = true;
                            } else {
                                value = false;
                            }
                        } else if (BasicEntity.class.isAssignableFrom(classType)) {
                            if (strValue.equalsIgnoreCase("")) {
                                WSEntity entityProperty = property.getEntity();
                                if (entityProperty != null) {
                                    value = mergeWSEntity(entityProperty, mergedEntitiesGot);
                                } else {
                                    value = null;
                                }
                            } else {
                                Long id = Long.valueOf(strValue);
                                value = entityManager.find(classType, id);
                            }
                        } else if (Collection.class.isAssignableFrom(classType)) {
                            // With an empty value the collection is rebuilt from nested beans,
                            // each merged recursively and given its back reference; otherwise the
                            // value is a list of ids.
                            if (strValue.equalsIgnoreCase("")) {
                                List<WSEntity> entities = property.getEntities();
                                if (entities != null) {
                                    @SuppressWarnings("rawtypes")
                                    Collection list = null;

                                    ReflectionHelper.getGenericClass(descriptor.getReadMethod());
                                    // Only List and Set property types get a new container, an
                                    // ArrayList or a HashSet.
                                    if (List.class.isAssignableFrom(classType)) {
                                        list = new ArrayList();
                                    } else if (Set.class.isAssignableFrom(classType)) {
                                        list = new HashSet();
                                    }

                                    for (WSEntity entity : entities) {
                                        Object mergedEntity = mergeWSEntity(entity, mergedEntitiesGot);
                                        // Persists the parent and points the child's mappedBy
                                        // property back at it before the child is added.
                                        setOneToManyJoin(descriptor, mergedEntity, origBean);
                                        list.add(mergedEntity);
                                    }
                                    value = list;
                                } else {
                                    value = null;
                                }
                            } else {
                                // the value holds a ';' separated list of ids
                                String[] strIDs = strValue.split(";");

                                @SuppressWarnings("rawtypes")
                                Collection list = null;

                                // Element type comes from the getter's generic parameter. Example:
                                // "4;9;" splits to ["4","9"], since trailing empty parts are
                                // dropped, while a leading ";" yields an empty part and a
                                // NumberFormatException. An unknown id adds a null element.
                                Class genericClass = ReflectionHelper.getGenericClass(descriptor.getReadMethod());
                                if (List.class.isAssignableFrom(classType)) {
                                    list = new ArrayList();
                                } else if (Set.class.isAssignableFrom(classType)) {
                                    list = new HashSet();
                                }

                                for (String strID : strIDs) {
                                    Long id = Long.valueOf(strID);
                                    Object objEntity = entityManager.find(genericClass, id);
                                    list.add(objEntity);
                                }

                                value = list;
                            }
                        } else if (Map.class.isAssignableFrom(classType)) {
                            // Map properties are skipped with an error log; the loop carries on
                            // with the remaining properties.
                            logger.error("Merge for a Map is not jet implemented!");
                            continue;
                        } else {
                            // All other types are set as the cleaned string.
                            value = strValue;
                        }

                        // setSimpleProperty calls the plain setter; it does not follow nested or
                        // indexed property paths.
                        PropertyUtils.setSimpleProperty(origBean, strPropertyName, value);
                    }

                    // touch runs once, after all properties are set, and not for removals.
                    identityManager.touch(origBean);
                }

            } catch (InvocationTargetException e) {
                // A setter that throws is reported through its cause, not the reflection wrapper.
                throw new LoomException(e.getCause());
            } catch (NoSuchMethodException e) {
                throw new LoomException(e.getMessage() + " - field '" + strPropertyName + "' [EXCEPTION_TYPE=DEFAULT]");
            } catch (IllegalAccessException e) {
                throw new LoomException(e.getMessage() + " - field '" + strPropertyName + "' [EXCEPTION_TYPE=DEFAULT]");
            } catch (ParseException e) {
                throw new LoomException(e.getMessage() + " - field '" + strPropertyName + "' [EXCEPTION_TYPE=INVALID_FORMAT]");
            } catch (NumberFormatException e) {
                // Number parse failures carry structured parameters instead of a flat message.
                // Example: updating id 12 with "x" for "amount" yields action=merge, entity-id=12,
                // field=amount, EXCEPTION_TYPE=INVALID_FORMAT.
                LoomException loomException = new LoomException(e);
                loomException.addParameter("action", strAction);
                loomException.addParameter("entity-id", String.valueOf(mergeBeanGot.getId()));
                if (origBean != null) {
                    loomException.addParameter("entity-name", origBean.getName());
                }
                loomException.addParameter("class", strClassName);
                loomException.addParameter("field", strPropertyName);
                loomException.addParameter("EXCEPTION_TYPE", "INVALID_FORMAT");
                throw loomException;
            } catch (InstantiationException e) {
                throw new LoomException(e.getMessage() + " - field '" + strPropertyName + "' [EXCEPTION_TYPE=DEFAULT]");
            } catch (NoResultException e) {
                throw new LoomException("Entity does not exist: " + strClassName + "[" + entityID + "]", e);
            } catch (GenericException e) {
                throw e;
            } catch (Exception e) {
                throw new LoomException(e.getMessage());
            }

            // check the action
            if (strAction.equalsIgnoreCase(strMERGE_ACTION_MERGE)) {
                // Updates go through merge(Object), so its User and Group duplicate checks apply.
                // New entities are persisted directly. Because nested beans are merged first, they
                // appear in the result list before their parent. A removed entity is not listed,
                // and null is returned.
                merge(origBean);
                mergedEntitiesGot.add(origBean);
            } else if (strAction.equalsIgnoreCase(strMERGE_ACTION_CREATE)) {
                entityManager.persist(origBean);
                mergedEntitiesGot.add(origBean);
            } else if (strAction.equalsIgnoreCase(strMERGE_ACTION_REMOVE)) {
                entityManager.remove(origBean);
                origBean = null;
            }
        }
        // A transaction already marked rollback-only is logged as a warning, and the method still
        // returns normally.
        if (sessionContext.getRollbackOnly()) {
            logger.warn("rolback=true");
        }
        return origBean;

    }

    // Sets the inverse side of a bidirectional one-to-many link. The parent is persisted first,
    // which makes a new parent managed and leaves an already managed one unchanged. Then the
    // child's property named by mappedBy on the getter's @OneToMany is pointed back at the parent.
    // A getter without @OneToMany leaves the child untouched.
    @SuppressWarnings("unchecked")
    private void setOneToManyJoin(PropertyDescriptor propertyOfTheOneToManyEnd, Object theManyToOneEnd, Object theOneToManyEnd) throws InvocationTargetException {
        entityManager.persist(theOneToManyEnd);

        Method method = propertyOfTheOneToManyEnd.getReadMethod();
        OneToMany anotation = method.getAnnotation(OneToMany.class);

        if (anotation != null) {
            try {
                String strMappedByProperty = anotation.mappedBy();

                PropertyDescriptor propertyOfTheOneEnd = PropertyUtils.getPropertyDescriptor(theManyToOneEnd, strMappedByProperty);

                // The parent's runtime class must be the type of the mappedBy property or a
                // supertype of it; otherwise a HibernateException is thrown.
                if (!theOneToManyEnd.getClass().isAssignableFrom(propertyOfTheOneEnd.getPropertyType())) {
                    throw new HibernateException("the mappedBy attribute at @OneToMany points to a wrong property type");
                }

                PropertyUtils.setProperty(theManyToOneEnd, strMappedByProperty, theOneToManyEnd);

            } catch (IllegalAccessException e) {
                logger.warn(e);
            } catch (NoSuchMethodException e) {
                logger.warn(e);
            }
        }
    }

    // Creates the archived counterpart of an Archivable, named like the entity, and copies its
    // "content" property across. The archived copy receives the current version and the entity's
    // version goes up by one; e.g. version 3 gives an archived copy at 3 and the entity at 4. The
    // entity, not the archived copy, is returned.
    @SuppressWarnings("unchecked")
    private Archivable mergeArchivable(Archivable entityGot) {
        Archived archivedObject = (Archived) EntityHelper.createBasicEntity(entityGot.getArchivedEquivalentClass(), entityGot.getName(), identityManager, logger);

        try {
            Object content = PropertyUtils.getProperty(entityGot, "content");
            PropertyUtils.setProperty(archivedObject, "content", content);
        } catch (IllegalAccessException e) {
            // A failed content copy is logged as fatal and the version handling still proceeds.
            logger.fatal(e);
        } catch (InvocationTargetException e) {
            logger.fatal(e);
        } catch (NoSuchMethodException e) {
            logger.fatal(e);
        }

        archivedObject.setObjectVersion(entityGot.getObjectVersion());
        entityGot.setObjectVersion(entityGot.getObjectVersion() + 1);

        return entityGot;
    }

    // Runs the caller's JPQL with header-based paging and sorting from createQuery. Unless the
    // caller has the "super" role, every row must be a BasicEntity of the caller's current client;
    // one other row, scalar projections included, rejects the whole call.
    @Override
    @WebMethod
    @Interceptors(NullPointerConstraintInterceptor.class)
    @RolesAllowed({ "member" })
    public List<WSEntity> performQuery(String strQuery) {
        List<WSEntity> result = new ArrayList<WSEntity>();
        Query query = createQuery(strQuery, wsContext);
        // only entities of the caller's client, unless he is super
        boolean isSuper = sessionContext.isCallerInRole("super");
        Client currentClient = identityManager.getCurrentClient();
        for (Object obj : query.getResultList()) {
            // The check runs on rows already loaded by the query, so a rejection happens after the
            // query has executed.
            if (!isSuper && !(obj instanceof BasicEntity && currentClient.equals(((BasicEntity) obj).getClient()))) {
                throw new GenericException("msgInsufficentRights");
            }
            WSEntity wsDao = EntityHelper.convertEntityToWSDao(obj, logger);
            result.add(wsDao);
        }
        return result;
    }

    @Override
    @WebMethod
    @Interceptors(NullPointerConstraintInterceptor.class)
    @RolesAllowed({ "member" })
    public boolean remove(String strClassNameGot, Long idEntityGot) {
        // The class comes from its simple name and the entity from find. An empty WSEntity is
        // passed as the merge bean, so the administrator check for configured classes applies, but
        // the locale-only shortcut does not, since it needs exactly one property.
        boolean sucess = false;

        Class entityClass = EntityHelper.getClassForSimpleClassName(strClassNameGot, entityManager);
        BasicEntity entity = (BasicEntity) entityManager.find(entityClass, idEntityGot);

        checkGeneralPermission(entity, new WSEntity());

        // True is returned only when removal reached this point without throwing.
        entityManager.remove(entity);
        sucess = true;
        return sucess;
    }

    @Override
    @WebMethod
    @Interceptors(NullPointerConstraintInterceptor.class)
    public boolean removeCollection(String strClassNameGot, Long[] idEntityGot) {
        boolean sucess = true;
        for (Long id : idEntityGot) {
            // Each id goes through self.remove, so the "member" role and interceptors are checked
            // per id, and the first failure stops the loop.
            if (self.remove(strClassNameGot, id)) {
                if (sucess) {
                    sucess = true;
                }
            }
        }
        return false;
    }

    // Manual archiving in its own transaction: manually=true means actors of a still running
    // process instance are mailed.
    @Override
    @WebMethod
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @Interceptors({ NullPointerConstraintInterceptor.class, CommonContextualRoleInterceptor.class, ArchivationInterceptor.class })
    @ContextualRolesAllowed(@ContextualRole(name = "owner", target = ProcessDefinition.class))
    public void archive(String strClassName, Long idGot) {
        archiveInstance(strClassName, idGot, true, false, null);
    }

    @Override
    public void archiveInChildTransaction(String strClassName, Long idGot) {
        // Going through self makes REQUIRES_NEW start a separate transaction that commits or rolls
        // back independently of the caller's, with archive's contextual-role check applied.
        self.archive(strClassName, idGot);
    }

    /**
     * interceptor is used for rights checking
     */
    @Override
    @Interceptors({ NullPointerConstraintInterceptor.class, ArchivationInterceptor.class })
    public void archiveAutomaticaly(String strClassName, Long idGot) {
        // Automatic archiving: no mails unless the timer user is active, and the SYS.AUTO_ARCHIVED
        // marker may be set.
        archiveInstance(strClassName, idGot, false, false, null);
    }

    /**
     * interceptor is used for rights checking
     */
    @Override
    @WebMethod(exclude = true)
    @Interceptors({ NullPointerConstraintInterceptor.class, ArchivationInterceptor.class })
    public void archiveAutomaticaly(String strClassName, Long idGot, Boolean notUsed) {
        // Same as the two-argument variant; the Boolean argument is not read.
        archiveInstance(strClassName, idGot, false, false, null);
    }

    @Override
    @WebMethod(exclude = true)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void archiveProcessInstance(Long piId, boolean manually, boolean mailNotification, DefaultKeyValue variable) {
        // Runs in a new transaction and lets the caller choose mail notification and an extra
        // context variable for the instance and its archived sub-instances.
        archiveInstance(ProcessInstance.class.getSimpleName(), piId, manually, mailNotification, variable);
    }

    // Archives one entity and, for a process instance, its node and task instances and
    // sub-instances; then deletes all Reminder rows traced to them and flags the entity. The
    // lookup passes no web service context.
    private void archiveInstance(String strClassName, Long idGot, boolean manually, boolean mailNotification, DefaultKeyValue variable) {
        BasicEntity entity = QueryHelper.findEntityById(strClassName, idGot, identityManager, null, entityManager);

        // An id that finds nothing leaves everything unchanged.
        if (entity != null) {
            // One timestamp is shared by the process instance, the SYS.AUTO_ARCHIVED variable and
            // the entity's archivation fields.
            Calendar archTS = Calendar.getInstance();
            List<ReminderTrace> reminderTraces = new ArrayList<ReminderTrace>();
            List<Reminder> activeReminders = new ArrayList<Reminder>();
            // Each ReminderTrace pairs a class simple name with an id; the loop after the branches
            // deletes the Reminder rows that match any trace.
            ReminderTrace trace = new ReminderTrace(strClassName, idGot);
            reminderTraces.add(trace);

            if (ProcessInstance.class.getSimpleName().equals(entity.getClassName())) {
                ProcessInstance pi = (ProcessInstance) entity;

                String definitionName = pi.getProcessDefinition().getName();
                identityManager.getCurrentClient().getName();

                pi.setArchivationTimeStamp(archTS);
                // The marker variable is written only for automatic archiving run by
                // SystemManagerImpl.DEFAULT_TIMER_USER, holding the formatted timestamp.
                if (!manually) {
                    User user = identityManager.getCurrentUser();
                    if (user.getName().equals(SystemManagerImpl.DEFAULT_TIMER_USER)) {
                        pi.getContextInstance().setVariable("SYS.AUTO_ARCHIVED", EntityHelper.simpleDateFormat.format(archTS.getTime()));
                    }
                }

                // The variable is forwarded on recursion, so archived sub-instances receive it
                // too.
                if (variable != null) {
                    pi.getContextInstance().setVariable(variable.getKey().toString(), variable.getValue());
                }

                // The test reduces to (manually || mailNotification) with no end date, so only
                // running instances trigger mails.
                if ((manually || (!manually && mailNotification)) && pi.getEnd() == null) {
                    Map<String, SwimlaneInstance> slMap = pi.getTaskMgmtInstance().getSwimlaneInstances();
                    HashSet<User> actorSet = new HashSet<User>();

                    for (SwimlaneInstance one : slMap.values()) {
                        User actor = one.getActor();
                        // Actors without an e-mail are skipped, and actorSet.add returns false for
                        // an actor already mailed, so an actor in several swimlanes gets one mail.
                        if (actor != null && actor.getEmail() != null && !actor.getEmail().equals("")) {
                            if (actorSet.add(actor)) {
                                // Subject and text are looked up from the actor's language, the
                                // actor client's default language and the process definition name.
                                String langKey = actor.getLocale().getLanguage().toLowerCase();
                                String defaultLangKey = actor.getClient().getClientProfile().getDefaultLanguage().getLanguage().toLowerCase();

                                String mailSubject = DefaultConfiguration.getPropertyValueByPriority(defaultLangKey, "archivation-mail-subject", langKey, definitionName);
                                String mailText = DefaultConfiguration.getPropertyValueByPriority(defaultLangKey, "archivation-mail-text", langKey, definitionName);

                                Map<String, String> variablesMap = VariablesHelper.fillVariablesMap(pi);
                                mailSubject = VariablesHelper.replaceVariablesFromProperties(mailSubject, pi.getContextInstance(), variablesMap);
                                mailText = VariablesHelper.replaceVariablesFromProperties(mailText, pi.getContextInstance(), variablesMap);

                                // The sender is the current client profile's default address for
                                // every recipient.
                                SystemConfigurationInterface clientProfile = identityManager.getCurrentClientProfile();

                                EMailMessageDto emailMessageDto = new EMailMessageDto(pi);
                                emailMessageDto.setFrom(clientProfile.getDefaultEmail());
                                emailMessageDto.addContactTo(actor.getEmail());
                                emailMessageDto.setSubject(mailSubject);
                                emailMessageDto.setContent(mailText);
                                emailManager.sendEMail(emailMessageDto);

                            }

                        }
                    }

                    actorSet.retainAll(new HashSet<User>());
                    actorSet = null;
                }

                // Collects this instance's node instance ids for the task query and adds a trace
                // for each, so their reminders are deleted below.
                String strQuery = "select ni from NodeInstance ni where ni.processInstance.id = :instanceId";
                Query query = entityManager.createQuery(strQuery);
                query.setParameter("instanceId", idGot);

                List<NodeInstance> nodeInstances = query.getResultList();
                List<Long> ids = new ArrayList<Long>();
                for (NodeInstance one : nodeInstances) {

                    ReminderTrace nReminderTrace = new ReminderTrace(NodeInstance.class.getSimpleName(), one.getId());
                    reminderTraces.add(nReminderTrace);
                    ids.add(one.getId());
                }
                strQuery = "select ti from TaskInstance ti where ";
                // The WHERE clause is built by QueryHelper.chunkINList over the collected node
                // instance ids.
                strQuery += QueryHelper.chunkINList(null, null, "ti.nodeInstance.id", ids);
                Query tQuery = entityManager.createQuery(strQuery);

                List<TaskInstance> taskInstances = tQuery.getResultList();
                for (TaskInstance ti : taskInstances) {
                    // Task reminders go through the task management instance when there is one;
                    // the trace is added either way so matching Reminder rows are still removed
                    // below.
                    if (ti.getTaskMgmtInstance() != null) {
                        ti.getTaskMgmtInstance().removeAllReminders(ti, entityManager);
                    }

                    ReminderTrace tReminderTrace = new ReminderTrace(TaskInstance.class.getSimpleName(), ti.getId());
                    reminderTraces.add(tReminderTrace);
                }

                // now close all tasks of ad-hoc process instances
                AddHocHelper.closeAdHocTasks(pi, identityManager, emailManager, true);

                // Bulk JPQL updates run directly against the database and bypass the persistence
                // context, so node and task instances already loaded keep their old archive value
                // in memory.
                Query q = entityManager.createQuery("UPDATE " + NodeInstance.class.getName() + " SET archive = true WHERE processInstance = :piGot");
                q.setParameter("piGot", pi);
                q.executeUpdate();

                q = entityManager.createQuery("UPDATE " + TaskInstance.class.getName() + " SET archive = true WHERE processInstance = :piGot");
                q.setParameter("piGot", pi);
                q.executeUpdate();

                // Sub-instances are archived recursively with the same flags and variable, each
                // sending its own mails and topic message.
                List<ProcessInstance> subs = processInstanceManager.getSubProcessInstances(pi);

                for (ProcessInstance one : subs) {
                    String link = (String) one.getContextInstance().getVariable("INTERNAL_SOFT_LINK");
                    // Boolean.valueOf yields false for null or for any text other than "true"
                    // ignoring case, so archive is never null.
                    Boolean archive = Boolean.valueOf((String) one.getContextInstance().getVariable("INTERNAL_SOFT_LINK_ARCHIVATION"));

                    // soft linked sub processes are only archived if requested
                    if ((link != null && archive != null && ((link == null || archive == null || !archive)))) {
                        // With archive never null, the test reduces to link != null && !archive.
                        // Example: a sub-instance with INTERNAL_SOFT_LINK set but no
                        // INTERNAL_SOFT_LINK_ARCHIVATION is left active, while one without the
                        // link is always archived.
                        continue;
                    }

                    archiveInstance(ProcessInstance.class.getSimpleName(), one.getId(), manually, mailNotification, variable);
                }

            } else if (NodeInstance.class.equals(entity.getClass())) {
                // For a node instance, only its task instances' reminders are removed and traced.
                String strQuery = "select ti from TaskInstance ti where ti.nodeInstance.id = :id";
                Query tQuery = entityManager.createQuery(strQuery);
                tQuery.setParameter("id", idGot);

                List<TaskInstance> taskInstances = tQuery.getResultList();
                for (TaskInstance ti : taskInstances) {
                    ti.getTaskMgmtInstance().removeAllReminders(ti, entityManager);
                    ReminderTrace tReminderTrace = new ReminderTrace(TaskInstance.class.getSimpleName(), ti.getId());
                    reminderTraces.add(tReminderTrace);
                }
            } else if (User.class.equals(entity.getClass())) {
                // Archiving a user deletes all its memberships; the users-by-group autocomplete
                // cache is then cleared because the memberships behind it changed.
                for (Membership membership : ((User) entity).getMemberships()) {
                    entityManager.remove(membership);
                }

                autocompleteManager.clearUsersByGroupAutocompleteCache();
            }

            // One query per trace. Example: a process instance with 2 node instances and 3 task
            // instances runs 6 reminder queries.
            for (ReminderTrace one : reminderTraces) {
                String strQuery = "select re from Reminder re where re.instanceClassName = :instanceClassName and re.instanceId = :instanceId";
                Query query = entityManager.createQuery(strQuery);
                query.setParameter("instanceClassName", one.getInstanceClassName());
                query.setParameter("instanceId", one.getInstanceId());

                activeReminders.addAll((List<Reminder>) query.getResultList());
            }

            for (Reminder one : activeReminders) {
                entityManager.remove(one);
            }

            // The ARCHIVED topic message is sent before the flags are set; a JMS or naming failure
            // throws a GenericException, so the entity is not flagged by this call.
            if (entity instanceof ProcessInstance) {
                try {
                    TopicProducer.sendMessage((ProcessInstance) entity, TopicEventEnum.ARCHIVED);
                } catch (JMSException | NamingException e) {
                    e.printStackTrace();
                    throw new GenericException("instance was not archived as topic could not be created!");
                }
            }

            // The current user and the shared timestamp are recorded, then the entity is merged.
            entity.setArchive(true);
            entity.setArchivationUser(identityManager.getCurrentUser());
            entity.setArchivationTimeStamp(archTS);

            entityManager.merge(entity);

            logger.info(String.format("Entity [%s(%s)] has been archived", strClassName, idGot));
        }
    }

    // Builds a paged, optionally sorted query from the request headers "offset", "limit" and
    // "sortfields", each possibly multi-valued. Defaults are offset 0 and limit 20. Example:
    // offset 40 and limit 10 return rows 41 to 50.
    @SuppressWarnings("unchecked")
    protected Query createQuery(String strQueryGot, WebServiceContext wsContextGot) {
        // Replaces the injected web service context with the argument, which performQuery passes
        // as that same field.
        wsContext = wsContextGot;
        String strQuery = "";
        int iOffset = 0;
        int iLimit = 20;
        String strSortFields = "";

        MessageContext messageContext = wsContext.getMessageContext();
        Map<String, Object> map = (Map<String, Object>) messageContext.get(MessageContext.HTTP_REQUEST_HEADERS);

        List colOffset = (List) map.get("offset"); // get the values of the multi-value header "offset"
        // Only the first value of a multi-valued header is used; an empty value keeps the default.
        String strOffset = (colOffset != null && !colOffset.isEmpty()) ? (String) colOffset.get(0) : null; // get the first value of the multi-value header
        if (strOffset != null) {
            if (!strOffset.equalsIgnoreCase("")) {
                iOffset = Formater.getInstance().getIntegerValue(strOffset);
            }
        }

        List colLimit = (List) map.get("limit"); // get the values of the multi-value header "limit"
        String strLimit = (colLimit != null && !colLimit.isEmpty()) ? (String) colLimit.get(0) : null; // get the first value of the multi-value header
        if (strLimit != null) {
            if (!strLimit.equalsIgnoreCase("")) {
                iLimit = Formater.getInstance().getIntegerValue(strLimit);
            }
        }

        List<String> colFieldNames = (List<String>) map.get("sortfields"); // get the values of the multi-value header "sortfields"

        if (colFieldNames != null) {
            for (String strField : colFieldNames) {
                // Sort values that do not match QueryHelper.strSORT_FIELDS_REGEX are dropped
                // silently; each kept value is appended followed by a space.
                if (strField != null && strField.matches(QueryHelper.strSORT_FIELDS_REGEX)) {
                    strSortFields += strField + " ";
                }
            }
        }

        strQuery = strQueryGot;
        // ORDER BY is appended to the caller's text, so the query must not already carry its own
        // ORDER BY when sortfields is sent.
        if (StringUtils.isNotBlank(strSortFields)) {
            strQuery += " ORDER BY " + strSortFields;
        }

        Query query = entityManager.createQuery(strQuery);
        // Paging applies even without headers, so at most 20 rows are returned by default.
        query.setMaxResults(iLimit);
        query.setFirstResult(iOffset);

        query.toString();

        return query;
    }

    @Override
    @WebMethod
    public List<WSEntity> findRevisions(String strEntityClassNameGot, Long idEntityGot) {
        // Resolves the class from its simple name and converts every stored revision of the entity
        // to a WSEntity.
        return EntityHelper
                .convertEntitiesToWSDao(findEntityRevisions(EntityHelper.getClassForSimpleClassName(strEntityClassNameGot, entityManager), idEntityGot), logger);
    }

    @Override
    @WebMethod(exclude = true)
    public <E> List<E> findEntityRevisions(Class<E> entityClassGot, Long idEntityGot) {
        List<E> entityRevisions = new ArrayList<E>();

        // The Envers reader works on this bean's entity manager. Each revision number from
        // getRevisions is loaded with its own find, and the revisions are added in the order the
        // reader returns them.
        VersionsReader reader = VersionsReaderFactory.get(this.entityManager);
        try {
            for (Integer revision : reader.getRevisions(entityClassGot, idEntityGot)) {
                E entityRevision = reader.find(entityClassGot, idEntityGot, revision);
                entityRevisions.add(entityRevision);
            }

            return entityRevisions;
        } catch (NotVersionedException e) {
            // Unversioned classes and invalid arguments or reader state are all rethrown as
            // LoomException.
            throw new LoomException(e);
        } catch (IllegalArgumentException e) {
            throw new LoomException(e);
        } catch (IllegalStateException e) {
            throw new LoomException(e);
        }
    }

    @Override
    @WebMethod
    public WSEntity findRevision(String strEntityClassNameGot, Long idEntityGot, Long versionEntityGot) {
        // Converts one revision of the entity, with the class resolved from its simple name.
        return EntityHelper.convertEntityToWSDao(findEntityRevision(EntityHelper.getClassForSimpleClassName(strEntityClassNameGot, this.entityManager), idEntityGot, versionEntityGot),
                logger);
    }

    @Override
    @WebMethod(exclude = true)
    public <E> E findEntityRevision(Class<E> entityClassGot, Long idEntityGot, Long versionEntityGot) {
        E entityVersion = null;

        VersionsReader reader = VersionsReaderFactory.get(this.entityManager);
        try {
            // The Long version is narrowed with intValue because the reader takes an int revision
            // number.
            entityVersion = reader.find(entityClassGot, idEntityGot, versionEntityGot.intValue());

            return entityVersion;
        } catch (NotVersionedException e) {
            throw new LoomException(e);
        } catch (IllegalArgumentException e) {
            throw new LoomException(e);
        } catch (IllegalStateException e) {
            throw new LoomException(e);
        }
    }

    /**
     * @see com.solsarel.base.beans.GenericEntityManager#getWriteUsers(java.lang.String, java.lang.Long)
     */
    @Override
    @WebMethod(exclude = true)
    @SuppressWarnings("unchecked")
    public List<Identity> getWriteUsers(String strClassNameGot, Long idEntityGot) {
        // Selects the writers collection of the entity with the given id; the class name is
        // written into the JPQL text, and QueryHelper builds the query from the parameter map and
        // this bean.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("idGot", idEntityGot);
        String jpql = "select o.writers from " + strClassNameGot + " o where o.id = :idGot";

        Query query = QueryHelper.createQuery(jpql, map, this);
        return query.getResultList();
    }

    /**
     * @see com.solsarel.base.beans.GenericEntityManager#sendPassword(java.lang.String)
     */
    @Override
    @WebMethod()
    public boolean sendPassword(String strEmailGot) {
        boolean success = false;
        // The user is looked up by e-mail across all clients. No match or several matches make
        // getSingleResult throw a RuntimeException, which is logged, and false is returned.
        try {
            Query query = entityManager.createQuery("select o from " + User.class.getName() + " o where o.email = :email");
            query.setParameter("email", strEmailGot);
            User user = (User) query.getSingleResult();
            String strContent = "Dein MIKI Passwort lautet: '" + user.getPassword() + "'";
            // The sender is the current client profile's default address.
            SystemConfigurationInterface clientProfile = identityManager.getCurrentClientProfile();
            EMailMessageDto emailMessageDto = new EMailMessageDto();
            emailMessageDto.setFrom(clientProfile.getDefaultEmail());
            emailMessageDto.addContactTo(strEmailGot);
            emailMessageDto.setSubject("MIKI Passwort");
            emailMessageDto.setContent(strContent);
            emailManager.sendEMail(emailMessageDto);
            success = true;
        } catch (RuntimeException e) {
            logger.error(e.getMessage() + ": " + e.getStackTrace());
        }
        return success;
    }

    @Override
    @WebMethod()
    public void sendEmailRegistration(String strEmailGot) {
        // There is no catch here: a missing or duplicated e-mail reaches the caller as the
        // exception getSingleResult throws.
        Query query = entityManager.createQuery("select o from " + User.class.getName() + " o where o.email = :email");
        query.setParameter("email", strEmailGot);
        User user = (User) query.getSingleResult();

        // The link joins the current client's "host" property to "registration-url" with every
        // "##" replaced by the user's registration key. Example: host "H", url "P##Q" and key "K"
        // give "HPKQ".
        String strLink = DefaultConfiguration.getClientProperty(identityManager.getCurrentClient(), "host")
                + DefaultConfiguration.getPropertyValue("registration-url").replace("##", user.getRegistrationKey());
        String strStart = DefaultConfiguration.getPropertyValue("start-miki");
        String strContent = DefaultConfiguration.getPropertyValue("mail-confirm");

        // substitute the placeholder
        strContent = strContent.replace("[Name]", user.getName());
        // String.replace substitutes every occurrence of a placeholder, not just the first.
        strContent = strContent.replace("[Link]", strLink);
        strContent = strContent.replace("[Start]", strStart);

        SystemConfigurationInterface clientProfile = identityManager.getCurrentClientProfile();
        EMailMessageDto emailMessageDto = new EMailMessageDto();
        emailMessageDto.setFrom(clientProfile.getDefaultEmail());
        emailMessageDto.addContactTo(strEmailGot);
        emailMessageDto.setSubject("Anmeldung");
        emailMessageDto.setContent(strContent);
        emailManager.sendEMail(emailMessageDto);
    }

    @Override
    @WebMethod(exclude = true)
    public void sendEmailChange(String strEmailGot) {
        Query query = entityManager.createQuery("select o from " + User.class.getName() + " o where o.email = :email");
        query.setParameter("email", strEmailGot);
        User user = (User) query.getSingleResult();

        // Unlike the registration mail, the host comes from the global "host" property rather than
        // the client's, and the mail text has no [Start] placeholder to replace.
        String strLink = DefaultConfiguration.getPropertyValue("host") + DefaultConfiguration.getPropertyValue("registration-url").replace("##", user.getRegistrationKey());
        String strContent = DefaultConfiguration.getPropertyValue("mail-change");

        // substitute the placeholder
        strContent = strContent.replace("[Name]", user.getName());
        strContent = strContent.replace("[Link]", strLink);

        SystemConfigurationInterface clientProfile = identityManager.getCurrentClientProfile();
        EMailMessageDto emailMessageDto = new EMailMessageDto();
        emailMessageDto.setFrom(clientProfile.getDefaultEmail());
        emailMessageDto.addContactTo(strEmailGot);
        emailMessageDto.setSubject("Neue Mailaddresse");
        emailMessageDto.setContent(strContent);
        emailManager.sendEMail(emailMessageDto);
    }

    @WebMethod
    @Override
    public BasicEntityImpl getEntitiesMetaData(String strClassNameGot, Long idEntityGot) {
        // findEntityById is called on this, so its own interceptors and contextual roles do not
        // run here. The cast requires a BasicEntityImpl.
        BasicEntityImpl entity = (BasicEntityImpl) findEntityById(strClassNameGot, idEntityGot);
        return entity;
    }

    @Override
    @WebMethod
    @Interceptors({ NullPointerConstraintInterceptor.class, ArchivationInterceptor.class })
    public void unArchive(String strClassName, Long idGot) {
        // Manual unarchiving: actors of a still running process instance are mailed.
        unArchiveInstance(strClassName, idGot, true, false);
    }

    @Override
    @WebMethod
    @Interceptors({ NullPointerConstraintInterceptor.class, ArchivationInterceptor.class })
    public void unArchiveAutomaticaly(String strClassName, Long idGot) {
        // Automatic unarchiving sends no mails for this instance, but its sub-instances are
        // handled as manual below.
        unArchiveInstance(strClassName, idGot, false, false);
    }

    // Reverses archiveInstance for a process instance and its archived sub-instances: clears node
    // and task flags, rebuilds reminders of open tasks, then clears the entity's archivation
    // fields. recursive is true only for calls coming from a parent instance.
    private void unArchiveInstance(String strClassName, Long idGot, boolean manually, boolean recursive) {
        BasicEntity entity = findEntityById(strClassName, idGot);

        if (entity != null) {
            if (ProcessInstance.class.getSimpleName().equals(entity.getClassName())) {
                ProcessInstance pi = (ProcessInstance) entity;

                // A sub-instance cannot be unarchived on its own while its parent is archived or
                // ended. Recursive calls skip this check because the parent is the one being
                // restored.
                if (!recursive && pi.getSuperProcessToken() != null) {
                    ProcessInstance superPi = pi.getSuperProcessToken().getProcessInstance();

                    if (superPi.isArchive() || superPi.getEnd() != null) {
                        GenericException exception = new GenericException("msgUnarchiveOnlySubprocessIsNotAllowed");
                        exception.addParameter("instanceName", superPi.getName());
                        throw exception;
                    }
                }

                // Mails go only to actors of a running instance, one per actor, using the
                // unarchivation properties for the actor's language.
                if (manually && pi.getEnd() == null) {
                    Map<String, SwimlaneInstance> slMap = pi.getTaskMgmtInstance().getSwimlaneInstances();
                    HashSet<User> actorSet = new HashSet<User>();

                    for (SwimlaneInstance one : slMap.values()) {
                        User actor = one.getActor();
                        if (actor != null && actorSet.add(actor)) {
                            String langKey = actor.getLocale().getLanguage().toLowerCase();
                            String mailSubject = DefaultConfiguration.getPropertyValueByPath(new String[] { "unarchivation-mail-subject", langKey });
                            String mailText = DefaultConfiguration.getPropertyValueByPath(new String[] { "unarchivation-mail-text", langKey });

                            Map<String, String> variablesMap = VariablesHelper.fillVariablesMap(pi);
                            mailSubject = VariablesHelper.replaceVariablesFromProperties(mailSubject, pi.getContextInstance(), variablesMap);
                            mailText = VariablesHelper.replaceVariablesFromProperties(mailText, pi.getContextInstance(), variablesMap);

                            SystemConfigurationInterface clientProfile = identityManager.getCurrentClientProfile();

                            EMailMessageDto emailMessageDto = new EMailMessageDto(pi);
                            emailMessageDto.setFrom(clientProfile.getDefaultEmail());
                            emailMessageDto.addContactTo(actor.getEmail());
                            emailMessageDto.setSubject(mailSubject);
                            emailMessageDto.setContent(mailText);
                            emailManager.sendEMail(emailMessageDto);
                        }
                    }

                    actorSet.retainAll(new HashSet<User>());
                    actorSet = null;
                }

                // unarchive all tasks of ad-hoc process instances
                AddHocHelper.unarchiveAdHocTasks(pi, identityManager, emailManager);

                // Bulk updates bypass the persistence context, as in archiveInstance.
                Query q = entityManager.createQuery("UPDATE " + NodeInstance.class.getName() + " SET archive = false WHERE processInstance = :piGot");
                q.setParameter("piGot", pi);
                q.executeUpdate();

                q = entityManager.createQuery("UPDATE " + TaskInstance.class.getName() + " SET archive = false WHERE processInstance = :piGot");
                q.setParameter("piGot", pi);
                q.executeUpdate();

                // Reminders are rebuilt only for open task instances that have a task management
                // instance.
                for (NodeInstance ni : pi.getNodeInstances()) {
                    for (TaskInstance ti : ni.getTaskInstances()) {
                        if (ti.isOpen()) {
                            if (ti.getTaskMgmtInstance() != null) {
                                ti.getTaskMgmtInstance().updateReminders(ti, entityManager);
                            }
                        }
                    }
                }

                // Uses the same soft-link rule as archiving. Recursion passes manually=true and
                // recursive=true, so sub-instances mail their actors even when the parent was
                // unarchived automatically.
                List<ProcessInstance> subs = processInstanceManager.getArchivedSubProcessInstances(pi);

                for (ProcessInstance one : subs) {
                    String link = (String) one.getContextInstance().getVariable("INTERNAL_SOFT_LINK");
                    Boolean archive = Boolean.valueOf((String) one.getContextInstance().getVariable("INTERNAL_SOFT_LINK_ARCHIVATION"));

                    // soft linked sub processes are only unarchived if requested
                    if ((link != null && archive != null && ((link == null || archive == null || !archive)))) {
                        continue;
                    }

                    unArchiveInstance(ProcessInstance.class.getSimpleName(), one.getId(), true, true);
                }
            } else if (NodeInstance.class.equals(entity.getClass())) {
                // Node instances and users cannot be unarchived; the exception is thrown before
                // any flag changes.
                throw new NotImplementedException();
            } else if (User.class.equals(entity.getClass())) {
                throw new NotImplementedException();
            }

            // Clearing the user and timestamp together with the flag leaves the entity as if never
            // archived.
            entity.setArchive(false);
            entity.setArchivationUser(null);
            entity.setArchivationTimeStamp(null);
            entityManager.merge(entity);
            logger.info("Entity [" + strClassName + "] has been unArchived.");
        }
    }

    // Three checks in order: the whole check is skipped unless enabled by configuration; an entity
    // of another client is refused unless the class is userprofile or the caller has the "super"
    // role; and when a merge bean is given, configured classes require the "administrator" role.
    private void checkGeneralPermission(BasicEntity entityGot, WSEntity mergeBean) throws SecurityException {

        // Boolean.valueOf treats a missing property or any value but "true" as false, which turns
        // every check off.
        if (!(Boolean.valueOf(DefaultConfiguration.getPropertyValue("generic-permission-handling")))) {
            return;
        }

        String strClassName = entityGot.getClassName().toLowerCase();

        // a user may always change only his locale
        if (strClassName.equalsIgnoreCase("user") && mergeBean != null && StringUtils.isNotBlank(mergeBean.getPropertyStringValue("locale"))
                && mergeBean.getProperties().size() == 1) {
            // The shortcut needs exactly one property and a non-blank locale; a bean with locale
            // and name falls through to the normal checks.
            return;
        }

        // Client ids are compared by value through compareTo.
        if (!strClassName.equalsIgnoreCase("userprofile") && entityGot.getClient().getId().compareTo(identityManager.getCurrentClient().getId()) != 0
                && !sessionContext.isCallerInRole("super")) {
            throw new GenericException("msgInsufficentRights");
        }

        // Entries are matched exactly after lowercasing, so a space after a comma prevents a
        // match; e.g. "user, group" yields " group", which never equals "group".
        String[] targetClasses = DefaultConfiguration.getPropertyValue("generic-permission-classes").toLowerCase().split(",");

        // Only merges and removals pass a merge bean, so read access through find never needs the
        // administrator role.
        if (mergeBean != null && Arrays.asList(targetClasses).indexOf(strClassName) > -1) {
            if (!sessionContext.isCallerInRole("administrator")) {
                throw new GenericException("msgInsufficentRights");
            }
        }
    }

}
