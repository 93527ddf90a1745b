/*
 * Reads jBPM process variables, renders them and writes them, through a stateless session bean
 * that is also published as a SOAP web service. Each lookup loads a ProcessInstance, Token or
 * NodeInstance by id through the JPA entity manager and reads from that instance's
 * ContextInstance. The bulk readers all end in getProcessVariablesByToken, which builds a WSEntity
 * of URL-encoded, typed properties. When the process definition names a JNDI context manager, it
 * also adds the bean properties of that manager's entity; context-entity and merge calls then go
 * to that manager instead of plain variables or the generic entity manager. A scheduler starts due
 * instances from configuration instances' next-start and cycle variables, and change history comes
 * from string update logs.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.base.BasicEntity;
import com.solsarel.base.LoomException;
import com.solsarel.base.LoomSerializableImpl;
import com.solsarel.base.beans.GenericEntityManager;
import com.solsarel.bpm.beans.ProcessContextManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.ProcessVariableIndex;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.NullPointerConstraintInterceptor;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.security.CommonContextualRoleInterceptor;
import com.solsarel.security.ContextualRole;
import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.SmartFormHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.annotations.ContextParameter;
import com.solsarel.util.formating.Formater;
import com.solsarel.util.webservice.WSEntity;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.context.log.VariableUpdateLog;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.xml.sax.SAXException;

/**
 * Session Bean implementation class ProcessVariableManagerImpl.
 */
@WebService(name = "ProcessVariableManager",
    targetNamespace = "http://www.vendor.example/ProcessVariableManager",
    portName = "ProcessVariableManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors({
    // These class-level interceptors wrap every business method of the bean. Methods that declare
    // their own interceptors below get those in addition, and by EJB rules the class-level ones
    // run first.
    LicenseInterceptor.class,
    UniqueRequestIdInterceptor.class,
    WSExceptionInterceptor.class,
    LoomInjection.class
})
public class ProcessVariableManagerImpl implements ProcessVariableManager {

    // Shared by all methods. Several failure branches below only log the exception here and carry
    // on, so this log is where those errors become visible.
    private Log logger = LogFactory.getLog(getClass());

    // Supplies the current client, which limits reportTimeAndVariables to node instances of the
    // caller's client.
    @EJB
    private IdentityManager identityManager;

    // Loads the stored smart form document of a process definition as a string in
    // getSmartFormByProcessInstance.
    @EJB
    private DocumentManager documentManager;

    // Fallback target for merge when the process definition names no JNDI context manager.
    @EJB
    private GenericEntityManager genericEntityManager;

    // Finds active configuration instances for the scheduler and creates the new process instances
    // it starts.
    @EJB
    private ProcessInstanceManager processInstanceManager;

    // Passed as the lookup context to JNDIHelper in getProcessVariablesByToken, while the other
    // JNDI lookups here pass sessionContext. It has no injection annotation and no assignment in
    // this class.
    private JbpmContext jbpmContext;

    // Container-injected, and used as the JNDI lookup context for the context manager in
    // getProcessContextEntity and merge.
    @Resource
    private SessionContext sessionContext;

    // Loads jBPM and local entities by id and runs the JPQL and named queries in this bean, all
    // within the named persistence unit.
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    // Reads a single variable by name from the instance-level ContextInstance, without a token,
    // and wraps the raw value, or null if the variable is absent, in a WSEntity.
    @Override
    @WebMethod
    @ContextualRolesAllowed( {
        // The same four contextual roles guard each role-checked method below. Owner is declared
        // against ProcessDefinition, and the other three against ProcessInstance, with the id
        // taken from the argument marked by ContextParameter.
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public WSEntity getProcessVariableByProcessInstance(
            @ContextParameter(Class = ProcessInstance.class) Long processInstanceIdGot,
            String strVariableNameGot) {

        // The id must exist, because find returns null for an unknown id and the next statement
        // dereferences the result.
        ProcessInstance processInstance =
                entityManager.find(ProcessInstance.class, processInstanceIdGot);

        Object objVariable =
                processInstance.getContextInstance().getVariable(strVariableNameGot);

        return new WSEntity(objVariable);
    }

    // Excluded from the WSDL, so only local or EJB callers can use this string form of the
    // single-variable read.
    @Override
    @WebMethod( exclude = true)
    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public String getProcessVariableStringValueByProcessInstance(
            @ContextParameter(Class = ProcessInstance.class) Long processInstanceIdGot,
            String strVariableNameGot) {

        ProcessInstance processInstance =
                entityManager.find(ProcessInstance.class, processInstanceIdGot);

        Object objVariable =
                processInstance.getContextInstance().getVariable(strVariableNameGot);

        // String.valueOf turns a missing or null variable into the four-character text "null", not
        // a null reference; callers comparing against null will never match.
        return String.valueOf(objVariable);
    }

    // Unlike the instance-level read, this passes the token to getVariable, so the value is read
    // from that token's variable scope in jBPM.
    @Override
    @WebMethod
    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public WSEntity getProcessVariableByToken(
            @ContextParameter(Class = Token.class) Long tokenIdGot, String strVariableNameGot) {

        // Both the token id and its process instance must resolve, since neither lookup result is
        // null-checked.
        Token token = entityManager.find(Token.class, tokenIdGot);
        ProcessInstance processInstance = token.getProcessInstance();
        Object objVariable =
                processInstance.getContextInstance().getVariable(strVariableNameGot, token);

        return new WSEntity(objVariable);
    }

    // Replaces variable placeholders in the given text, using the loaded process instance as the
    // value source. The replacement itself is done by VariablesHelper.
    @Override
    @WebMethod
    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public String resolveProcessVariableTokensInStringByProcessInstanceId(
            @ContextParameter(Class = ProcessInstance.class) Long processInstanceId,
            String variableTokenString) {

        ProcessInstance processInstance =
                entityManager.find(ProcessInstance.class, processInstanceId);

        return VariablesHelper.replaceVariablesFromProperties(variableTokenString, processInstance);
    }

    // Returns the root-token view of the instance's variables, with the same encoding, typing and
    // context-entity merge as the token-based reader.
    @Override
    @WebMethod
    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public WSEntity getProcessVariablesByProcessInstance(
            @ContextParameter(Class = ProcessInstance.class) Long processInstanceIdGot) {

        ProcessInstance processInstance =
                entityManager.find(ProcessInstance.class, processInstanceIdGot);

        // The root token stands for the whole instance, so variables are read from the top-level
        // scope.
        Token token = processInstance.getRootToken();

        // Because this is a plain Java call on this object, the container does not run the
        // callee's interceptors or role checks a second time.
        return getProcessVariablesByToken(token.getId());
    }

    // Central reader used by most other methods. It collects the token's variables, adds the
    // context entity's bean properties when a context manager is configured, and then turns every
    // entry into a URL-encoded WSEntity property with a type tag and a label.
    @Override
    @WebMethod
    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public WSEntity getProcessVariablesByToken(
            @ContextParameter(Class = Token.class) Long tokenIdGot) {
        Token token = entityManager.find(Token.class, tokenIdGot);
        ProcessInstance processInstance = token.getProcessInstance();
        ContextInstance context = processInstance.getContextInstance();
        // The resulting WSEntity is typed "ProcessVariable" and keyed by the token's current node
        // instance id. A token with no node instance yields -1, so a token at node instance 17
        // gives id 17, and one with none gives -1.
        long targetId =
                (token.getNodeInstance() != null) ? (token.getNodeInstance().getId()) : (-1L);

        WSEntity wsDaoVariables = new WSEntity("ProcessVariable", targetId);
        Map<String, Object> variables = null;
        if (token != null) {
            variables = context.getVariables(token);
        } else {
            variables = context.getVariables();
        }

        // Merge with JNDI ContextManager information if available.
        if (processInstance.getProcessDefinition().getJndiContextManager() != null) {
            // jBPM may return no map at all for a scope, so an empty map is created here to give
            // the context entity's properties somewhere to go.
            if (variables == null) {
                variables = new HashMap<String, Object>();
            }
            try {
                // Resolves the context manager named on the process definition, using jbpmContext
                // as the lookup context.
                ProcessContextManager processContextManager =
                        JNDIHelper.getJNDIObject(
                            ProcessContextManager.class,
                            processInstance.getProcessDefinition().getJndiContextManager(),
                            jbpmContext);
                BasicEntity smartFormEntity =
                        processContextManager.getEntityByProcessInstance(processInstance.getId());
                if (smartFormEntity != null) {
                    // Every bean property with a getter is copied, including the "class" property
                    // that Java introspection reports for getClass.
                    for (PropertyDescriptor propertyDescriptor : PropertyUtils
                        .getPropertyDescriptors(smartFormEntity.getClass())) {
                        if (propertyDescriptor.getReadMethod() != null) {
                            // Map.put replaces any process variable with the same name, so context
                            // entity values override variables. The null argument array invokes
                            // the zero-argument getter.
                            variables.put(
                                propertyDescriptor.getDisplayName(),
                                propertyDescriptor.getReadMethod().invoke(smartFormEntity, null));
                        }
                    }
                }
            } catch (NamingException e) {
                // Lookup and reflection failures are only logged, and the method still returns
                // whatever variables were gathered, possibly with part of the entity already
                // merged. A RuntimeException from the manager is not caught here.
                logger.error(e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                logger.error(e.getMessage(), e);
            } catch (IllegalAccessException e) {
                logger.error(e.getMessage(), e);
            } catch (InvocationTargetException e) {
                logger.error(e.getMessage(), e);
            }
        }

        if (variables != null) {
            for (String strName : variables.keySet()) {

                // A null value becomes the empty string so it can be type-tested and encoded like
                // any other value; it is then tagged "string".
                Object objValue = variables.get(strName);
                String strType = "string";
                if (objValue == null) {
                    objValue = "";
                }
                // The type tag is chosen by exact class match. Only Date, Long and Double get
                // their own tag; subclasses such as java.sql.Timestamp, and other types such as
                // Integer or Boolean, are tagged "string".
                if (Date.class.equals(objValue.getClass())) {
                    strType = "date";
                } else if (Long.class.equals(objValue.getClass())) {
                    strType = "long";
                } else if (Double.class.equals(objValue.getClass())) {
                    strType = "double";
                }

                try {
                    // URLEncoder produces form encoding, where a space becomes '+' and a literal
                    // '+' becomes %2B. Replacing the remaining '+' with %20 therefore changes only
                    // spaces. For example, "a b+c" is encoded as "a+b%2Bc" and ends as
                    // "a%20b%2Bc".
                    wsDaoVariables.addPropertie(
                        strName,
                        URLEncoder.encode(objValue.toString(), "UTF-8").replaceAll("\\+", "%20"),
                        strType);
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // expected to run. If it did, the property would be missing, which the null
                    // check below allows for.
                    logger.error(e);
                }

                // Properties taken from the context entity have no variable instance
                VariableInstance variable = context.getVariableInstance(strName, token);

                // The label comes from the jBPM variable instance when there is one with a label.
                // Entries that came from the context entity, or unlabeled variables, get an empty
                // label. The null check covers a property that failed to encode.
                if (wsDaoVariables.getPropertyByName(strName) != null) {
                    wsDaoVariables.getPropertyByName(strName).setLabel(
                        (variable != null && variable.getLabel() != null) ? (variable.getLabel()) : ("")
                    );
                }
            }

        }
        return wsDaoVariables;
    }

    @Override
    @WebMethod
    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public WSEntity getProcessVariableByNodeInstance(
            @ContextParameter(Class = NodeInstance.class) Long nodeInstanceIdGot,
            String strVariableNameGot) {

        // Resolves the node instance to its token and reads the named variable from that token's
        // scope through the token-based reader.
        NodeInstance nodeInstance = entityManager.find(NodeInstance.class, nodeInstanceIdGot);
        Token token = nodeInstance.getToken();
        return getProcessVariableByToken(token.getId(), strVariableNameGot);
    }

    @Override
    @WebMethod
    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public WSEntity getProcessVariablesByNodeInstance(
            @ContextParameter(Class = NodeInstance.class) Long nodeInstanceIdGot) {

        NodeInstance nodeInstance = entityManager.find(NodeInstance.class, nodeInstanceIdGot);
        // A NodeInstance keeps its own token reference, which can be null, so the branch below
        // chooses between a token-scoped read and an instance-wide read.
        Token token = nodeInstance.getToken();
        if (token != null) {
            return getProcessVariablesByToken(token.getId());
        } else {
            // Without a token fall back to the whole process instance
            ProcessInstance processInstance = nodeInstance.getProcessInstance();
            return getProcessVariablesByProcessInstance(processInstance.getId());
        }
    }

    // Streams the process definition's XML smart form, after instance data is mapped in, directly
    // to the servlet response writer. Because it is excluded from the WSDL, only local callers
    // that hold a response can use it.
    @Override
    @WebMethod( exclude = true)
    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public void getSmartFormByProcessInstance(
            @ContextParameter(Class = ProcessInstance.class) Long idProcessInstanceGot,
            HttpServletResponse httpServletResponseGot) throws IOException {

        logger.warn("TEST");
        ProcessInstance processInstance =
                entityManager.find(ProcessInstance.class, idProcessInstanceGot);

        ProcessDefinition processDefinition = processInstance.getProcessDefinition();

        // The smart form is a DMS document attached to the process definition, not to the
        // instance, so all instances of one definition share the same template.
        Document smartForm = processDefinition.getXmlForm();
        if (smartForm != null) {

            String strSmartForm = documentManager.getDocumentStringContent(smartForm.getId());

            try {
                // SmartFormHelper receives the raw form text, the instance id and this bean, and
                // returns the mapped form text, which is written out as a whole.
                strSmartForm =
                        SmartFormHelper.handleSmartFormMapping(
                            strSmartForm,
                            processInstance.getId(),
                            this);
                httpServletResponseGot.getWriter().write(strSmartForm);
            } catch (SAXException e) {
                // A parse failure of the form XML is only logged, and nothing is written, so the
                // response body stays empty.
                logger.error(e.getMessage() + ": " + e.getStackTrace());
            }
        } else {
            // With no form document on the definition, the client receives an empty but
            // well-formed form element instead of an empty body.
            httpServletResponseGot.getWriter().write("<form></form>");
        }
    }


    // Returns the process's context entity from its JNDI context manager, with the process
    // instance id added as a property. If no manager name is set, it returns the plain variable
    // view instead.
    @Override
    @WebMethod
    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(
            name = "owner",
            target = ProcessDefinition.class,
            ignoreArchived = true)
    })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public WSEntity getProcessContextEntity(
            @ContextParameter(Class = ProcessInstance.class) Long idProcessInstanceGot)
                    throws LoomException {

        WSEntity wsEntity = null;
        ProcessInstance processInstance =
                entityManager.find(ProcessInstance.class, idProcessInstanceGot);

        ProcessDefinition processDefinition = processInstance.getProcessDefinition();

        String strJNDINameForContextManager = processDefinition.getJndiContextManager();

        // The equalsIgnoreCase comparison with the empty literal is just an emptiness test. A null
        // or empty JNDI name sends the call to the variables fallback in the else branch.
        if (strJNDINameForContextManager != null
                && !"".equalsIgnoreCase(strJNDINameForContextManager)) {

            try {
                // Unlike getProcessVariablesByToken, this lookup uses sessionContext as the
                // context argument.
                ProcessContextManager processContextManager =
                        JNDIHelper.getJNDIObject(
                            ProcessContextManager.class,
                            strJNDINameForContextManager,
                            sessionContext);
                BasicEntity entity =
                        processContextManager.getEntityByProcessInstance(idProcessInstanceGot);

                // A missing context entity is an error here, whereas the variable reader simply
                // skips the merge when the manager returns null.
                if (entity == null) {
                    throw new LoomException("No ContextEntity found for ProcessInstance: "
                            + processInstance.toString());
                }

                wsEntity = EntityHelper.convertEntityToWSDao(entity, logger);
                // The instance id is appended so clients can tie the converted entity back to its
                // process instance; the entity's own properties come from EntityHelper.
                wsEntity.addPropertie("processInstanceId", processInstance.getId().toString());

            } catch (NamingException e) {
                // A naming failure is rethrown as a LoomException, with the JNDI name in the
                // message and the cause kept, instead of only being logged.
                throw new LoomException(
                    "No ProcesContextManager found: " + strJNDINameForContextManager, e);
            }
        } else {
            // Return Objects as Properties
            wsEntity = this.getProcessVariablesByProcessInstance(idProcessInstanceGot);
        }

        return wsEntity;
    }

    // Saves an edited WSEntity, either through the process's JNDI context manager or, when no
    // manager name is set, through the generic entity manager.
    @Override
    @WebMethod
    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors( {
        NullPointerConstraintInterceptor.class,
        CommonContextualRoleInterceptor.class
    })
    public List<LoomSerializableImpl> merge(
            @ContextParameter(Class = ProcessInstance.class) Long idProcessInstanceGot,
            WSEntity mergeBeanGot) {

        ProcessInstance processInstance =
                entityManager.find(ProcessInstance.class, idProcessInstanceGot);

        ProcessDefinition processDefinition = processInstance.getProcessDefinition();
        String strJNDINameForContextManager = processDefinition.getJndiContextManager();

        // Uses the same non-null, non-empty test as getProcessContextEntity to choose between the
        // context manager and the generic merge.
        if (strJNDINameForContextManager != null
                && !"".equalsIgnoreCase(strJNDINameForContextManager)) {
            try {
                ProcessContextManager processContextManager =
                        JNDIHelper.getJNDIObject(
                            ProcessContextManager.class,
                            strJNDINameForContextManager,
                            sessionContext);

                // On this path the result is null, not a list, so callers must be ready for a null
                // return whenever a context manager is configured.
                processContextManager.merge(mergeBeanGot);

                // TODO Return merged Beans for Intercepter
                return null;
            } catch (NamingException e) {
                // merge declares no checked exceptions, so this compiles only because
                // LoomException is unchecked. It reaches the caller as a runtime exception.
                throw new LoomException(
                    "No ProcesContextManager found: " + strJNDINameForContextManager,
                    e);
            }
        }

        // Without a context manager, the generic entity manager merges the bean and supplies the
        // returned list.
        return this.genericEntityManager.merge(mergeBeanGot);

    }

    // Reports the fastest completed runs of one node in one process definition, each as the full
    // variable set of its process instance plus a formatted elapsed time. It has no contextual
    // role annotation; results are limited to the caller's client through the query parameter
    // instead.
    @Override
    @WebMethod
    public List<WSEntity> reportTimeAndVariables(String strProcessDefinitionName, String strNodeName) {

        // The query selects finished node instances (realEnd set) of non-archived instances for
        // the given node name, definition name and client, sorted by duration ascending so the
        // shortest runs come first.
        Query q =
                entityManager
                    .createQuery("SELECT ni FROM "
                            + NodeInstance.class.getName()
                            + " ni WHERE ni.node.name = :nodename "
                            + "AND ni.node.processDefinition.name = :pdname "
                            + " AND ni.realEnd IS NOT null AND ni.processInstance.archive = false"
                            + " AND ni.client = :client ORDER BY (ni.realEnd - ni.realStart) ASC");
        // Caps the result at the 100 shortest runs.
        q.setMaxResults(100);
        q.setParameter("nodename", strNodeName);
        q.setParameter("pdname", strProcessDefinitionName);
        q.setParameter("client", identityManager.getCurrentClient());
        List<NodeInstance> nodeInstances = q.getResultList();

        List<WSEntity> wsInstances = new ArrayList<WSEntity>();
        for (NodeInstance instance : nodeInstances) {
            // Each row reads the variables of its whole process instance through the root token.
            // Two matching node instances in one process instance therefore give two entries with
            // the same variables.
            WSEntity wsTemp = getProcessVariablesByProcessInstance(instance.getProcessInstance().getId());
            // The elapsed time is the millisecond difference of the real end and start calendars,
            // passed to Formater. For example, a 10-second start and a 100-second end give 90000
            // ms before formatting.
            wsTemp.addPropertie(
                "elapsedTime", Formater.getInstance().formatTimeDifference(
                    instance.getRealEnd().getTimeInMillis() - instance.getRealStart().getTimeInMillis()));
            wsInstances.add(wsTemp);
        }

        return wsInstances;
    }

    @Override
    @WebMethod
    public List<ProcessInstance> startProcessInstancesFromProcessVariables(
            String strProcessDefinitionNameConfig,
            String strProcessDefinitionNameToStart,
            String fieldStartTime,
            String fieldTimeAdd,
            Boolean passdownVariables) {

        // Passes null as the last-start field, so no last-start variable is written. The chained
        // call also applies the default limit of 5 instances per run.
        return this.startProcessInstancesFromProcessVariablesWithLastStart(
            strProcessDefinitionNameConfig,
            strProcessDefinitionNameToStart,
            fieldStartTime,
            fieldTimeAdd,
            null,
            passdownVariables);
    }

    // Timer-driven starter. For each active configuration instance whose next-start variable has
    // passed, it starts one instance of the target definition, moves next-start forward by the
    // cycle variable, and optionally records the last start. At most the given number of instances
    // are started per call.
    @Override
    @WebMethod( exclude = true)
    public List<ProcessInstance> startProcessInstancesFromProcessVariablesWithLastStartAndLimit(
            String strProcessDefinitionNameConfig,
            String strProcessDefinitionNameToStart,
            String fieldStartTime, String fieldTimeAdd,
            String fieldLastStart,
            Boolean passdownVariables,
            int maxAnzahlZuStartenderInstanzen) {

        // The wall-clock start time, used only for the duration logged at the end.
        long start = Calendar.getInstance().getTimeInMillis();
        logger.warn("Starting instances from Timer, configuration is:");
        logger.warn("Configuration Definition: " + strProcessDefinitionNameConfig);
        logger.warn("Starting Definition: " + strProcessDefinitionNameToStart);
        logger
            .warn("Used Fields[nextStart, cycle, lastStart, maxInstancesToStart]: " + fieldStartTime
                    + "," + fieldTimeAdd + "," + fieldLastStart + ","
                    + maxAnzahlZuStartenderInstanzen);

        List<ProcessInstance> liProcessInstancesStarted = new ArrayList<ProcessInstance>();
        List<ProcessInstance> liConfigInstances = processInstanceManager
            .findActiveProcessInstancesByProcessDefinitionName(strProcessDefinitionNameConfig);
        logger
            .info("found " + liConfigInstances.size() + " configuration instances now checking which are due.");
        // Counts the instances started in this run against the limit. Configurations that are not
        // yet due do not count.
        int gestartete = 0;
        for (ProcessInstance processInstanceConfig : liConfigInstances) {
            // Once the limit is reached, the loop stops. Due configurations still waiting keep
            // their past next-start and are picked up on a later run. With a limit of 5 and 8 due
            // configurations, 5 start now and 3 start later.
            if (gestartete < maxAnzahlZuStartenderInstanzen) {
                // hole variable mit startzeit1
                // vergleiche die startzeit1 mit derm aktuellen datum
                try {
                    Date dateNextStart = null;
                    try {
                        // The next start is parsed with the shared EntityHelper format first, and
                        // falls back to "yyyy-MM-dd'T'HH:mm:ss" on a ParseException. If both fail,
                        // the outer ParseException handler skips this configuration. A missing
                        // variable causes a NullPointerException here, which is caught as a
                        // RuntimeException.
                        dateNextStart = EntityHelper.simpleDateFormat.parse(
                            processInstanceConfig
                                .getContextInstance().getVariable(fieldStartTime).toString()
                        );
                    } catch (ParseException e) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        dateNextStart = sdf.parse(
                            processInstanceConfig.getContextInstance().getVariable(fieldStartTime).toString());
                    }
                    Calendar calNextStart = Calendar.getInstance();
                    calNextStart.setTime(dateNextStart);

                    // A configuration is due only when its next start is strictly earlier than the
                    // current time.
                    if (calNextStart != null && calNextStart.before(Calendar.getInstance())) {
                        Calendar calCurrentStart = Calendar.getInstance();
                        // start instanz und setze die variable 2 um zu erhöhen und setze die
                        // variable als startzeit1
                        logger.warn("Will start new instance for " + processInstanceConfig.getName());
                        // The instance name is the configuration name, " am ", and then
                        // day.month.year without zero padding. Calendar months are zero-based, so
                        // day 5 of month index 2 gives "5.3." followed by the year.
                        String instanceName =
                                processInstanceConfig.getName() + " am "
                                        + calCurrentStart.get(Calendar.DAY_OF_MONTH) + "."
                                        + (calCurrentStart.get(Calendar.MONTH) + 1) + "."
                                        + calCurrentStart.get(Calendar.YEAR);
                        // The cycle is read as text, a number with an optional unit suffix, and is
                        // required; a missing variable throws and skips this configuration.
                        String strTimeAddMS =
                                processInstanceConfig.getContextInstance().getVariable(fieldTimeAdd)
                                    .toString();

                        logger.warn("Adding " + strTimeAddMS + " to lastStart");
                        // The future start counts from the current time, not from the old next
                        // start, so missed cycles are not replayed one by one.
                        Calendar calFutureStart = Calendar.getInstance();
                        // The suffix is matched case-insensitively, and the number before it must
                        // be an integer. For example, "3d" adds 3 days and "2M" adds 2 months. A
                        // value that does not parse throws NumberFormatException, which skips the
                        // configuration.
                        if (strTimeAddMS.toLowerCase().endsWith("m")) {
                            calFutureStart.add(
                                Calendar.MONTH,
                                Integer.parseInt(strTimeAddMS.substring(0,
                                    strTimeAddMS.length() - 1))
                            );
                        } else if (strTimeAddMS.toLowerCase().endsWith("y")) {
                            calFutureStart.add(
                                Calendar.YEAR,
                                Integer.parseInt(strTimeAddMS.substring(0,
                                    strTimeAddMS.length() - 1))
                            );
                        } else if (strTimeAddMS.toLowerCase().endsWith("d")) {
                            calFutureStart.add(
                                Calendar.DAY_OF_MONTH,
                                Integer.parseInt(strTimeAddMS.substring(0,
                                    strTimeAddMS.length() - 1))
                            );
                        } else if (strTimeAddMS.toLowerCase().endsWith("w")) {
                            // Adding to a week field moves the date by whole weeks, so "2w" adds
                            // 14 days.
                            calFutureStart.add(
                                Calendar.WEEK_OF_MONTH,
                                Integer.parseInt(strTimeAddMS.substring(0,
                                    strTimeAddMS.length() - 1))
                            );
                        } else if (strTimeAddMS.toLowerCase().endsWith("min")) {
                            // "min" ends in 'n', so the earlier "m" test does not catch it. Three
                            // characters are cut, so "15min" adds 15 minutes.
                            calFutureStart.add(
                                Calendar.MINUTE,
                                Integer.parseInt(strTimeAddMS.substring(0,
                                    strTimeAddMS.length() - 3))
                            );
                        } else if (strTimeAddMS.toLowerCase().endsWith("ms")) {
                            // This test must stay before the "s" test, because "500ms" also ends
                            // in 's'. The seconds branch would then try to parse "500m" and fail.
                            calFutureStart.add(
                                Calendar.MILLISECOND,
                                Integer.parseInt(strTimeAddMS.substring(0,
                                    strTimeAddMS.length() - 2))
                            );
                        } else if (strTimeAddMS.toLowerCase().endsWith("s")) {
                            calFutureStart.add(
                                Calendar.SECOND,
                                Integer.parseInt(strTimeAddMS.substring(0,
                                    strTimeAddMS.length() - 1))
                            );
                        } else if (strTimeAddMS.toLowerCase().endsWith("h")) {
                            calFutureStart.add(
                                Calendar.HOUR,
                                Integer.parseInt(strTimeAddMS.substring(0,
                                    strTimeAddMS.length() - 1))
                            );
                        } else {
                            // A value without a recognised suffix counts as weeks, so "2" moves
                            // the next start by two weeks.
                            calFutureStart.add(
                                Calendar.WEEK_OF_YEAR,
                                Integer.parseInt(strTimeAddMS)
                            );
                        }
                        logger.warn("Now is: " + EntityHelper.simpleDateFormat.format(calCurrentStart.getTime()));
                        logger.warn("New start date is: " + EntityHelper.simpleDateFormat.format(calFutureStart.getTime()));
                        // The new next start is stored in the EntityHelper format, so the first
                        // parse attempt succeeds on the next run.
                        processInstanceConfig.getContextInstance().setVariable(
                            fieldStartTime,
                            EntityHelper.simpleDateFormat.format(calFutureStart.getTime())
                        );
                        // The start call goes through this object, so startNewProcessInstance runs
                        // without container interception. It names the new instance and links it
                        // to this configuration.
                        liProcessInstancesStarted.add(this.startNewProcessInstance(
                            strProcessDefinitionNameToStart,
                            passdownVariables,
                            processInstanceConfig,
                            instanceName));
                        // The last start is written only when a field name was given. The stored
                        // value is the current time, not the old next start.
                        if (fieldLastStart != null) {
                            processInstanceConfig.getContextInstance().setVariable(
                                fieldLastStart,
                                EntityHelper.simpleDateFormat.format(calCurrentStart.getTime())
                            );
                        }
                        // The counter grows only after a successful start, so skipped or failed
                        // configurations do not use up the limit.
                        gestartete++;
                    }
                } catch (RuntimeException e) {
                    logger.error("Unexpected Error, skipping: " + processInstanceConfig.getName());
                    logger.error("Cause: " + e.getMessage(), e);
                } catch (ParseException e) {
                    logger.error("Fehler Dateformat by PI: " + processInstanceConfig.getId());
                    logger.error("Cause: " + e.getMessage());
                }
            } else {
                logger.debug("Anzahl zu startender Instanzen erreicht: " + gestartete
                        + " wurden gestartet");
                break;
            }
        }
        long end = Calendar.getInstance().getTimeInMillis();
        long duration = end - start;
        // Logs how long the whole scan took, in milliseconds, including configurations that were
        // not due.
        logger.info("startProcessInstancesFromProcessVariablesWithLastStart: " + duration);

        return liProcessInstancesStarted;
    }

    @Override
    @WebMethod( exclude = true)
    public List<ProcessInstance> startProcessInstancesFromProcessVariablesWithLastStart(
            String strProcessDefinitionNameConfig,
            String strProcessDefinitionNameToStart,
            String fieldStartTime,
            String fieldTimeAdd,
            String fieldLastStart,
            Boolean passdownVariables) {
        // Applies a fixed limit of 5 started instances per call.
        return this.startProcessInstancesFromProcessVariablesWithLastStartAndLimit(
            strProcessDefinitionNameConfig,
            strProcessDefinitionNameToStart,
            fieldStartTime,
            fieldTimeAdd,
            fieldLastStart,
            passdownVariables,
            5);
    }

    // Creates one instance of the target definition, named as given. When passdownVariables is
    // TRUE it copies the configuration's variables; null counts as false. It always adds a soft
    // link back to the configuration.
    @Override
    @WebMethod( exclude = true)
    public ProcessInstance startNewProcessInstance(
            String strProcessDefinitionNameToStart,
            Boolean passdownVariables,
            ProcessInstance processInstanceConfig,
            String instanceName) {
        WSEntity processInstanceWSEntity = new WSEntity();
        processInstanceWSEntity.addPropertie("name", instanceName);

        // The copied values are the URL-encoded strings from getProcessVariablesByToken, so a
        // space arrives in the new instance as %20.
        WSEntity processVariables =
                (passdownVariables != null && passdownVariables) ? this
                    .getProcessVariablesByProcessInstance(processInstanceConfig.getId())
                        : new WSEntity();
        // Drops any property named processInstanceId from the set passed to the new instance.
        processVariables.removeProperty("processInstanceId");

        // The configuration id is stored as a decimal string, so id 42 becomes "42".
        processVariables.addPropertie("INTERNAL_SOFT_LINK", processInstanceConfig.getId() + "");

        return processInstanceManager.createProcessInstanceByPDName(
                    strProcessDefinitionNameToStart,
                    processInstanceWSEntity,
                    processVariables);
    }

    @Override
    @WebMethod
    @Deprecated
    public ProcessInstance startNewSubProcessInstanceWithSoftLink(
            String strProcessDefinitionNameToStart,
            Boolean passdownVariables,
            Long mainProcessInstanceId,
            String instanceName) {

        // Deprecated pass-through; all of the behaviour lives in ProcessInstanceManager.
        return processInstanceManager.startNewSubProcessInstanceWithSoftLink(
            strProcessDefinitionNameToStart,
            passdownVariables,
            mainProcessInstanceId,
            instanceName);
    }

    @Override
    @WebMethod( exclude = true)
    public void setProcessVariableIndexField(
            ProcessVariableIndex pvi, int fieldNoGot, String valueGot)
                    throws NoSuchMethodException, SecurityException, IllegalAccessException,
                    IllegalArgumentException, InvocationTargetException {

        // Resolves a public method named setField followed by the number, taking a single String.
        // For example, fieldNoGot 3 calls setField3. A number with no such method throws
        // NoSuchMethodException to the caller.
        Method setMethod =
                pvi.getClass().getMethod("setField" + fieldNoGot, new Class[] {
                        String.class
                });
        setMethod.invoke(pvi, valueGot);
    }

    @Override
    @WebMethod( exclude = true)
    public void setProcessVariableIndexValue(
            ProcessVariableIndex pvi, int valueNoGot, String valueGot)
                    throws NoSuchMethodException, SecurityException, IllegalAccessException,
                    IllegalArgumentException, InvocationTargetException {

        // Resolves a public method named setValue followed by the number, taking a single String.
        // For example, valueNoGot 2 calls setValue2. A number with no such method throws
        // NoSuchMethodException.
        Method setMethod =
                pvi.getClass().getMethod("setValue" + valueNoGot, new Class[] {
                        String.class
                });
        setMethod.invoke(pvi, valueGot);
    }

    @Override
    @WebMethod
    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public List<WSEntity> getListOfChangesByProcessInstance(
            @ContextParameter(Class = ProcessInstance.class) Long id) {
        getChangeLogByProcessInstance(id);
        // A null variable name turns off the name filter, so changes to every string variable of
        // the instance are returned.
        return getListOfChangesByProcessInstanceAndVariable(id, null);
    }

    @Override
    @WebMethod
    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public List<WSEntity> getListOfChangesByProcessInstanceAndVariable(
            @ContextParameter(Class = ProcessInstance.class) Long id, String variableName) {

        // Log entries arrive sorted by date, oldest first.
        List<VariableUpdateLog> logs = getVariableUpdates(id, variableName);

        // A new formatter is created on each call, because SimpleDateFormat keeps mutable state
        // and must not be shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy' 'HH:mm:ss");
        List<WSEntity> resList = new ArrayList<WSEntity>();
        WSEntity change = null;
        for (VariableUpdateLog one : logs) {
            change = new WSEntity();
            String label = one.getVariableInstance().getLabel();
            change.setPropertyStringValue("name", one.getVariableInstance().getName());
            // labelOrName falls back to the technical variable name when the label is null, empty
            // or only whitespace.
            change.setPropertyStringValue("labelOrName", (StringUtils.isNotBlank(label)) ? label : one
                .getVariableInstance().getName());
            change.setPropertyStringValue("label", one.getVariableInstance().getLabel());
            // "date" uses the shared EntityHelper format for machines, and "dateFormated" uses the
            // day-first pattern for display.
            change.setPropertyStringValue("date", EntityHelper.simpleDateFormat.format(one.getDate()));
            change.setPropertyStringValue("dateFormated", sdf.format(one.getDate()));
            change.setPropertyStringValue("user", one.getActor());
            // The String casts hold because getVariableUpdates selects only StringUpdateLog
            // entries.
            change.setPropertyStringValue("oldValue", (String) one.getOldValue());
            change.setPropertyStringValue("newValue", (String) one.getNewValue());
            resList.add(change);
        }

        return resList;
    }

    @Override
    @WebMethod
    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public String getChangeLogByProcessInstance(
            @ContextParameter(Class = ProcessInstance.class) Long processInstanceId) {
        return getChangeLogByProcessInstanceAndVariable(processInstanceId, null);
    }

    @Override
    @WebMethod
    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public String getChangeLogByProcessInstanceAndVariable(
            @ContextParameter(Class = ProcessInstance.class) Long processInstanceId,
            String variableName) {

        List<VariableUpdateLog> logs = getVariableUpdates(processInstanceId, variableName);

        return printLogs(logs);
    }

    // Renders update logs as plain text: one header line, then one line per change of the form
    // date / actor / label or name / 'old' / 'new'. Each line ends with the platform line
    // separator.
    public String printLogs(List<VariableUpdateLog> logs) {
        StringBuilder sb = new StringBuilder();

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy' 'HH:mm:ss");

        sb.append("Date: / User: / Name: / old Value: / new Value:").append(
            System.getProperty("line.separator"));
        for (VariableUpdateLog one : logs) {
            String label = one.getVariableInstance().getLabel();
            String oldValue = (String) one.getOldValue();
            String newValue = (String) one.getNewValue();

            sb
                .append(sdf.format(one.getDate()))
                .append(" / ")
                .append(one.getActor())
                .append(" / ")
                .append((StringUtils.isNotBlank(label)) ? label : one.getVariableInstance()
                    .getName())
                .append(" / ")
                .append("'")
                .append((StringUtils.isNotBlank(oldValue)) ? oldValue : "--")
                .append("' / ")
                .append("'")
                .append((StringUtils.isNotBlank(newValue)) ? newValue : "--")
                .append("'")
                .append(System.getProperty("line.separator"));
        }

        return sb.toString();
    }

    @ContextualRolesAllowed( {
        @ContextualRole(name = "participant", target = ProcessInstance.class),
        @ContextualRole(name = "starter", target = ProcessInstance.class),
        @ContextualRole(name = "team-manager", target = ProcessInstance.class),
        @ContextualRole(name = "owner", target = ProcessDefinition.class) })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public List<VariableUpdateLog> getVariableUpdates(
            @ContextParameter(Class = ProcessInstance.class) Long processInstanceId,
            String variableName) {
        // Selects only string variable updates of the given instance, skips the variable named
        // processInstanceId, and drops entries where both the old and the new value are null.
        String strQuery =
                "select vul from StringUpdateLog vul where  vul.variableInstance.name != 'processInstanceId' AND vul.variableInstance.processInstance.id = :id "
                        + " AND (vul.oldValue is not null or vul.newValue is not null)";
        // The name filter is added only for a non-blank name. The same test guards setting its
        // parameter below, because binding a parameter the query does not contain throws
        // IllegalArgumentException.
        if (StringUtils.isNotBlank(variableName)) {
            strQuery = strQuery + " AND vul.variableInstance.name = :name";
        }
        // The ordering is appended last so it follows the optional name condition in valid JPQL
        // order.
        strQuery = strQuery + " order by vul.date asc";
        Query query = entityManager.createQuery(strQuery);
        query.setParameter("id", processInstanceId);
        if (StringUtils.isNotBlank(variableName)) {
            query.setParameter("name", variableName);
        }
        return query.getResultList();
    }

    @Override
    @WebMethod
    @ContextualRolesAllowed( {
        @ContextualRole( name = "participant", target = ProcessInstance.class),
        @ContextualRole( name = "starter", target = ProcessInstance.class),
        @ContextualRole( name = "team-manager", target = ProcessInstance.class),
        @ContextualRole( name = "owner", target = ProcessDefinition.class)
    })
    @Interceptors( CommonContextualRoleInterceptor.class )
    public Long getInternalSoftlink(@ContextParameter( Class = ProcessInstance.class) long processInstanceId) {
        // The named query must return a single String. "42" gives 42L, a non-numeric value or no
        // row gives null, and more than one row lets NonUniqueResultException reach the caller.
        Query q = entityManager.createNamedQuery( "get_internal_softlink" );
        q.setParameter( "piId", processInstanceId);
        try {
            return Long.valueOf( (String) q.getSingleResult() );
        } catch (NumberFormatException e) {
            return null;
        } catch (NoResultException e) {
            return null;
        }
    }
}
