/*
 * Guards EJB business methods with contextual role checks. Around each call it works out which
 * roles are required on which process entities, and resolves the call's arguments to the id of
 * each such entity. It then counts the current user's matching permissions through
 * PermissionHelper. Required roles come from a ContextualRolesAllowed annotation or, failing that,
 * from a lone WSEntity argument. The context comes from parameter annotations, a WSEntity argument
 * or a leading (String class name, Long id) pair, and task, node, swimlane, folder and token
 * entities are walked up to their process instance or definition. The call is refused with a
 * SecurityException when a context was found but no permission matched.
 */
package com.solsarel.security;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.LoomSerializable;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.util.annotations.ContextParameter;
import com.solsarel.util.annotations.ContextParameterClassName;
import com.solsarel.util.annotations.ContextParameterId;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.webservice.WSEntityProperty;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Holds no per-call state apart from its injected managers; each interception rebuilds the role
 * map and the context from the invocation.
 */
public class CommonContextualRoleInterceptor {
    private Log logger = LogFactory.getLog(getClass());

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    @EJB
    private IdentityManager identityManager;

    @AroundInvoke
    public Object intercept(InvocationContext contextGot) throws Exception {
        // The current user is read once and serves both for the timer-user bypass and as the
        // subject of the permission count.
        User user = identityManager.getCurrentUser();

        // System calls are not checked
        if (!user.getName().equals(SystemManagerImpl.DEFAULT_TIMER_USER)) {
            // Bypass interceptor
            if (Boolean.valueOf(DefaultConfiguration.getPropertyValue("context-role-permission"))) {
                // Reached only for non-timer users when context-role-permission reads "true" in
                // any case; Boolean.valueOf turns a missing or other value into false. An empty
                // map means the method declares no roles, and the call proceeds.
                Map<Class<? extends LoomSerializable>, List<String>> rolesAllowed = getContextualRolesAllowed(contextGot);

                if (rolesAllowed != null && rolesAllowed.size() > 0) {
                    // Counts are summed over all targets, so any one listed role on any resolved
                    // context is enough: e.g. 0 for participant on ProcessInstance plus 1 for
                    // owner on ProcessDefinition gives 1, and the call proceeds.
                    int totalPermissions = 0;
                    // Stays false when no target can be resolved from the arguments; the check
                    // below is then skipped and the call proceeds.
                    boolean ctxFound = false;

                    // Check permissions for each context parameter
                    for (Class<? extends LoomSerializable> target : rolesAllowed.keySet()) {
                        // The context is resolved again for each target, so the same argument may
                        // map to a process instance for one key and to its definition for another.
                        ContextValue ctxValue = findSecurityContextValue(contextGot, target);

                        if (ctxValue != null) {
                            ctxFound = true;

                            // Counts permissions of the current client on this entity's simple
                            // class name and id, restricted to the roles listed for this target.
                            Long permissionSize = PermissionHelper.countPermissionsForUser(identityManager.getCurrentClient().getId(), ctxValue.ctxClass.getSimpleName(),
                                            ctxValue.ctxId, rolesAllowed.get(target), user.getId(), entityManager);

                            logger.trace(String.format("resultsize for User(%s) with roles %s on %s(%s) is %s", user.getId(), rolesAllowed.get(target), ctxValue.ctxClass.getSimpleName(),
                                            ctxValue.ctxId, permissionSize));

                            // The Long count is unboxed and added to the int total.
                            totalPermissions += permissionSize;
                        }
                    }

                    if (ctxFound && totalPermissions <= 0) {
                        // The message reads the context from parameter annotations, then from the
                        // explicit (String, Long) pair; a WSEntity argument is not consulted here,
                        // so a context that came only from one gets the generic message.
                        ContextValue contextValue = getAnnotatedContextParameter(contextGot);

                        if (contextValue == null) {
                            contextValue = getExplicitContextParameters(contextGot);
                        }

                        String errMsg = "##Not enought rights## msgInsufficentRights";

                        if (contextValue != null) {
                            // Builds e.g. "participant(ProcessInstance) or
                            // owner(ProcessDefinition) or " in HashMap iteration order, then cuts
                            // the trailing four characters " or ".
                            String roles = "";

                            // Build roles string
                            for (Class<? extends LoomSerializable> target : rolesAllowed.keySet()) {
                                for (String one : rolesAllowed.get(target)) {
                                    roles += one + "(" + target.getSimpleName() + ") or ";
                                }
                            }

                            if (StringUtils.isNotBlank(roles)) {
                                roles = roles.substring(0, roles.length() - 4);
                            }

                            errMsg = "##Not enought rights - you need role '" + roles + "' on '" + contextValue.strClassName + " (" + contextValue.ctxId + ")'## msgInsufficentRights";
                        }

                        // SecurityException is unchecked, so it passes through the declared
                        // Exception and the target method is not invoked.
                        throw new SecurityException(errMsg);
                    }
                }
            }
        }

        // Reached for timer calls, disabled checks, methods without roles, unresolved contexts, or
        // a positive permission total.
        return contextGot.proceed();
    }

    /**
     * Builds the role map keyed by target entity class, each value listing role names of which any
     * one is accepted.
     */
    private Map<Class<? extends LoomSerializable>, List<String>> getContextualRolesAllowed(InvocationContext contextGot) {
        Method method = contextGot.getMethod();
        Map<Class<? extends LoomSerializable>, List<String>> map = new HashMap<Class<? extends LoomSerializable>, List<String>>();

        // An explicit annotation takes precedence, and repeated targets are merged: e.g. two
        // ContextualRole entries on ProcessInstance yield one list holding both names.
        ContextualRolesAllowed annotation = method.getAnnotation(ContextualRolesAllowed.class);

        if (annotation != null) {

            for (ContextualRole one : annotation.value()) {
                List<String> list = map.get(one.target());

                if (list == null) {
                    list = new ArrayList<String>();

                    map.put(one.target(), list);
                }

                list.add(one.name());
            }
        } else {
            // If the annotation isn't set, try the automatic method
            Class<?>[] parameterTypes = contextGot.getMethod().getParameterTypes();

            // The automatic rules apply only to a method with exactly one parameter whose type is
            // WSEntity or a supertype of it; the argument is then cast, and a WSEntity with no
            // properties adds no roles.
            if (parameterTypes != null && parameterTypes.length == 1 && parameterTypes[0].isAssignableFrom(WSEntity.class)) {
                WSEntity wsEntity = (WSEntity) contextGot.getParameters()[0];

                if (wsEntity.getProperties().size() > 0) {
                    // ProcessVariable is matched by a literal name, the others by entity class
                    // simple names; any other class name leaves the map empty, so the call is not
                    // checked.
                    if (wsEntity.getClassName().equals("ProcessVariable")) {
                        map.put(ProcessInstance.class, Arrays.asList("participant"));
                        map.put(ProcessDefinition.class, Arrays.asList("owner"));
                    } else if (wsEntity.getClassName().equals(TaskInstance.class.getSimpleName())) {
                        map.put(ProcessDefinition.class, Arrays.asList("owner"));
                    } else if (wsEntity.getClassName().equals(NodeInstance.class.getSimpleName())) {
                        map.put(ProcessDefinition.class, Arrays.asList("owner"));
                    } else if (wsEntity.getClassName().equals(ProcessInstance.class.getSimpleName())) {
                        // For a ProcessInstance, starter on the instance is added only when a
                        // property named description is sent; owner on the definition is accepted
                        // in every case.
                        List<String> propsNames = Arrays.asList("description");

                        int hits = 0;

                        for (WSEntityProperty one : wsEntity.getProperties()) {
                            if (propsNames.contains(one.getName())) {
                                hits++;
                            }
                        }

                        if (hits > 0) {
                            map.put(ProcessInstance.class, Arrays.asList("starter"));
                        }

                        map.put(ProcessDefinition.class, Arrays.asList("owner"));
                    }
                }
            }
        }

        return map;
    }

    /**
     * Validate that the context security attributes are the good one
     *
     * @param contextGot
     * @param target
     * @return
     */
    private ContextValue findSecurityContextValue(InvocationContext contextGot, Class<? extends LoomSerializable> target) {
        ContextValue res = null;

        // Context sources are tried in order: parameter annotations, a lone WSEntity argument,
        // then a leading (String, Long) pair; the first non-null result wins.
        ContextValue contextValue = getAnnotatedContextParameter(contextGot);

        if (contextValue == null) {
            contextValue = getWSEntityContextParameters(contextGot);
        }

        if (contextValue == null) {
            contextValue = getExplicitContextParameters(contextGot);
        }

        // We need both values
        if (contextValue != null && contextValue.isFull()) {
            // isFull accepts only values built from a class name, which each source above
            // produces; a missing id or a blank name gives null.
            Long initId = contextValue.ctxId;
            String initClassName = contextValue.strClassName;

            QueryHelper.enableFilters(entityManager, identityManager);

            // For a ProcessInstance target, task, node and swimlane instances map to their process
            // instance, and a folder maps to the nearest process instance above it. A
            // ProcessDefinition name, an unknown class or an id that finds no entity yields null.
            if (target.equals(ProcessInstance.class)) {
                // Names are compared ignoring case, so "taskinstance" matches as well as
                // "TaskInstance".
                if (initClassName.equalsIgnoreCase(TaskInstance.class.getSimpleName())) {
                    TaskInstance ti = entityManager.find(TaskInstance.class, initId);

                    if (ti != null) {
                        res = new ContextValue(ti.getProcessInstance().getId(), ProcessInstance.class);
                    }
                } else if (initClassName.equalsIgnoreCase(NodeInstance.class.getSimpleName())) {
                    NodeInstance ni = entityManager.find(NodeInstance.class, initId);

                    if (ni != null) {
                        res = new ContextValue(ni.getProcessInstance().getId(), ProcessInstance.class);
                    }
                } else if (initClassName.equalsIgnoreCase(ProcessInstance.class.getSimpleName())) {
                    res = new ContextValue(initId, ProcessInstance.class);
                } else if (initClassName.equalsIgnoreCase(SwimlaneInstance.class.getSimpleName())) {
                    SwimlaneInstance si = entityManager.find(SwimlaneInstance.class, initId);

                    if (si != null) {
                        res = new ContextValue(si.getProcessInstance().getId(), ProcessInstance.class);
                    }
                } else if (initClassName.equalsIgnoreCase(Folder.class.getSimpleName())) {
                    ProcessInstance pi = findProcessInstanceByFolder(initId);

                    if (pi != null) {
                        res = new ContextValue(pi.getId(), ProcessInstance.class);
                    }
                }
            } else if (target.equals(ProcessDefinition.class)) {
                if (initClassName.equalsIgnoreCase(ProcessInstance.class.getSimpleName())) {
                    ProcessInstance pi = entityManager.find(ProcessInstance.class, initId);

                    if (pi != null) {
                        res = new ContextValue(pi.getProcessDefinition().getId(), ProcessDefinition.class);
                    }
                } else if (initClassName.equalsIgnoreCase(NodeInstance.class.getSimpleName())) {
                    NodeInstance ni = entityManager.find(NodeInstance.class, initId);

                    if (ni != null) {
                        res = new ContextValue(ni.getProcessInstance().getProcessDefinition().getId(), ProcessDefinition.class);
                    }
                } else if (initClassName.equalsIgnoreCase(TaskInstance.class.getSimpleName())) {
                    TaskInstance ti = entityManager.find(TaskInstance.class, initId);

                    if (ti != null) {
                        res = new ContextValue(ti.getProcessInstance().getProcessDefinition().getId(), ProcessDefinition.class);
                    }
                } else if (initClassName.equalsIgnoreCase(SwimlaneInstance.class.getSimpleName())) {
                    SwimlaneInstance si = entityManager.find(SwimlaneInstance.class, initId);

                    if (si != null) {
                        res = new ContextValue(si.getProcessInstance().getProcessDefinition().getId(), ProcessDefinition.class);
                    }
                } else if (initClassName.equalsIgnoreCase(Folder.class.getSimpleName())) {
                    ProcessInstance pi = findProcessInstanceByFolder(initId);

                    if (pi != null) {
                        res = new ContextValue(pi.getProcessDefinition().getId(), ProcessDefinition.class);
                    }
                } else if (initClassName.equalsIgnoreCase(ProcessDefinition.class.getSimpleName())) {
                    res = new ContextValue(initId, ProcessDefinition.class);
                }
            }
        }

        // The result carries the resolved Class and no class name, so isFull is false on it;
        // intercept reads only ctxClass and ctxId.
        return res;
    }

    /**
     * Reads the context from a lone WSEntity argument: its id and class name, except that a
     * ProcessVariable id is taken as a NodeInstance id. Unlike the role map, no properties are
     * required here.
     */
    private ContextValue getWSEntityContextParameters(InvocationContext contextGot) {
        ContextValue res = null;

        Class<?>[] parameterTypes = contextGot.getMethod().getParameterTypes();

        if (parameterTypes != null && parameterTypes.length == 1 && parameterTypes[0].isAssignableFrom(WSEntity.class)) {
            WSEntity wsEntity = (WSEntity) contextGot.getParameters()[0];

            if (wsEntity.getClassName().equals("ProcessVariable")) {
                res = new ContextValue(wsEntity.getId(), NodeInstance.class.getSimpleName());
            } else {
                res = new ContextValue(wsEntity.getId(), wsEntity.getClassName());
            }
        }

        return res;
    }

    /**
     * Try to find the upper process instance
     *
     * @param initId
     * @return
     */
    private ProcessInstance findProcessInstanceByFolder(Long initId) {
        ProcessInstance pi = null;

        // The climb starts from the folder with id initId, checking each level for a process
        // instance whose parentFolder is that folder.
        Folder f = entityManager.find(Folder.class, initId);

        // At most 10 levels are queried: e.g. a folder three levels below the instance's folder
        // matches on the fourth query. Reaching a root folder sets cascade to 10, so the increment
        // ends the loop with pi still null.
        int cascade = 0;

        // At most, 10 level of cascade
        while (pi == null && cascade < 10) {
            Query q = entityManager.createQuery("select o from ProcessInstance o where o.parentFolder = :f");
            q.setParameter("f", f);

            try {
                // getSingleResult throws NonUniqueResultException when several instances share the
                // folder; only NoResultException is caught here.
                pi = (ProcessInstance) q.getSingleResult();
            } catch (NoResultException e) {
                if (f.getParentFolder() != null) {
                    f = f.getParentFolder();
                } else {
                    cascade = 10;
                }
            }

            cascade++;
        }

        return pi;
    }

    /**
     * Get the contextValue from the annotation of the method
     *
     * @param contextGot
     * @return
     */
    private ContextValue getAnnotatedContextParameter(InvocationContext contextGot) {
        ContextValue cv = null;

        // Try first with our annotation
        int pos = 0;

        for (Annotation[] parameterAnnotations : contextGot.getMethod().getParameterAnnotations()) {
            for (Annotation parameterAnnotation : parameterAnnotations) {
                // Annotation instances are runtime proxies that implement the annotation
                // interface, hence the isAssignableFrom test on their class.
                if (ContextParameter.class.isAssignableFrom(parameterAnnotation.getClass())) {
                    Class<?> ctxClass = ((ContextParameter) parameterAnnotation).Class();

                    // Check the parameter class
                    if (ctxClass.equals(ProcessDefinition.class) || ctxClass.equals(ProcessInstance.class) || ctxClass.equals(TaskInstance.class)
                            || ctxClass.equals(SwimlaneInstance.class)) {
                        // And the parameter type
                        Class<?>[] parameterTypes = contextGot.getMethod().getParameterTypes();

                        if (parameterTypes[pos].isAssignableFrom(Long.class) || parameterTypes[pos].getName().equals("long")) {
                            cv = new ContextValue((Long) contextGot.getParameters()[pos], ctxClass.getSimpleName());
                        }
                    } else if (ctxClass.equals(Token.class) && contextGot.getParameters()[pos] != null) {
                        // A token is checked as its process instance
                        Token token = entityManager.find(Token.class, (Long) contextGot.getParameters()[pos]);
                        if (token != null) {
                            cv = new ContextValue(token.getProcessInstance().getId(), ProcessInstance.class.getSimpleName());
                        }
                    }

                    // The break only leaves this parameter's annotations; later parameters are
                    // still scanned, and a later match replaces cv.
                    break;
                }
            }

            // pos keeps the index aligned with getParameterTypes and getParameters.
            pos++;
        }

        // Search with the new context annotation
        if (cv == null) {
            // Second pass, only when the first found nothing: @ContextParameterClassName on a
            // String parameter and @ContextParameterId on a Long or long parameter, in either
            // order. The scan stops once both are non-null, e.g. (String cls, Long id) completes
            // at index 1.
            pos = 0;

            Class<?>[] parameterTypes = contextGot.getMethod().getParameterTypes();
            String ctxClass = null;
            Long ctxId = null;

            for (Annotation[] parameterAnnotations : contextGot.getMethod().getParameterAnnotations()) {
                for (Annotation parameterAnnotation : parameterAnnotations) {
                    if (ContextParameterClassName.class.isAssignableFrom(parameterAnnotation.getClass())) {
                        // And the parameter type
                        if (parameterTypes[pos].isAssignableFrom(String.class)) {
                            ctxClass = (String) contextGot.getParameters()[pos];
                        }
                    } else if (ContextParameterId.class.isAssignableFrom(parameterAnnotation.getClass())) {
                        // And the parameter type
                        if (parameterTypes[pos].isAssignableFrom(Long.class) || parameterTypes[pos].getName().equals("long")) {
                            ctxId = (Long) contextGot.getParameters()[pos];

                        }
                    }
                }

                if (ctxClass != null && ctxId != null) {
                    cv = new ContextValue(ctxId, ctxClass);

                    break;
                }

                pos++;
            }
        }

        return cv;
    }

    /**
     * Class to store the intermodiary value
     *
     */
    class ContextValue {
        /**
         * Only one of ctxClass and strClassName is set, depending on the constructor: the String
         * form carries raw input from arguments, the Class form a resolved target.
         */
        private Long ctxId;
        private Class<? extends LoomSerializable> ctxClass;
        private String strClassName;

        public ContextValue(Long ctxId, Class<? extends LoomSerializable> ctxClass) {
            super();
            this.ctxId = ctxId;
            this.ctxClass = ctxClass;
        }

        /**
         * True only for String-built values with an id and a non-blank name.
         */
        public boolean isFull() {
            return ctxId != null && StringUtils.isNotBlank(strClassName);
        }

        public ContextValue(Long ctxId, String strClassName) {
            super();
            this.ctxId = ctxId;
            this.strClassName = strClassName;
        }
    }

    /**
     * Get explicit context parameters values according to their place in the JAVA signature
     *
     * @param contextGot
     * @return
     */
    private ContextValue getExplicitContextParameters(InvocationContext contextGot) {
        ContextValue res = null;

        Class<?>[] parameterTypes = contextGot.getMethod().getParameterTypes();

        // Matches methods whose first two parameters are a String class name and a Long or long
        // id, e.g. ("TaskInstance", 42L) gives TaskInstance 42; further parameters are ignored.
        if (parameterTypes != null && parameterTypes.length >= 2 && parameterTypes[0].isAssignableFrom(String.class)
                && (parameterTypes[1].isAssignableFrom(Long.class) || parameterTypes[1].getName().equals("long"))) {
            Long initId = (Long) contextGot.getParameters()[1];
            String initClassName = (String) contextGot.getParameters()[0];

            res = new ContextValue(initId, initClassName);
        }

        return res;
    }

}
