/*
 * Builds reports about jBPM process definitions and process instances in three forms: sorted sets
 * of ReportingDataContainer holding aggregated counts, XML report trees built with XmlTree and
 * often returned as strings, and PDF bytes made by running an XSL-FO stylesheet through Apache
 * FOP. Most data comes from JPA queries on the injected entity manager. The injected manager beans
 * supply process instances, sub-instances, variables, comments, assignment logs and efforts. The
 * instance report and the effort report recurse through sub-process instances and append one
 * processinstance element per instance to a shared root tree. The PDF method first builds the XML
 * instance report and then passes its bytes to convertXmlToPdf. Two instance fields, a token list
 * and a lazily created jbpm context, keep their state between calls on the same bean instance.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.blog.beans.BlogManager;
import com.solsarel.blog.entities.BlogArticle;
import com.solsarel.bpm.beans.LoomBPMReportingManager;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.bpm.beans.TemporaryJBPMManager;
import com.solsarel.bpm.entities.AssignmentLog;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.costing.beans.EffortManager;
import com.solsarel.costing.entities.Effort;
import com.solsarel.costing.entities.FinanceEffort;
import com.solsarel.costing.entities.TimeEffort;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.User;
import com.solsarel.pmon.ReportingDataContainer;
import com.solsarel.pmon.StringLongMap;
import com.solsarel.pmon.TasksPerEditorHelper;
import com.solsarel.security.CommonContextualRoleInterceptor;
import com.solsarel.security.ContextualRole;
import com.solsarel.security.ContextualRolesAllowed;
import com.solsarel.util.ExceptionLogHelper;
import com.solsarel.util.annotations.ContextParameter;
import com.solsarel.util.calendar.BusinessCalendar;
import com.solsarel.util.formating.Formater;
import com.solsarel.util.miscs.ReflectComparator;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.webservice.WSEntityProperty;
import com.solsarel.util.xml.XmlTree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;
import org.jbpm.graph.node.StartState;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Bean which builds reports and statistics about jbpm process definitions and instances.
 */
@Stateless
@SecurityDomain(value = "loom")
@WebService(targetNamespace = "http://www.vendor.example/LoomBPMReportingManager", portName = "LoomBPMReportingManagerSOAP", name = "LoomBPMReportingManager")
public class LoomBPMReportingManagerImpl implements LoomBPMReportingManager {

    private Log logger = LogFactory.getLog(this.getClass());
    @Resource
    SessionContext context;
    
    
    /**
     * Supplies the current user, whose locale formats most time strings, and the current client,
     * which the node count queries use as a filter.
     */
    @EJB
    private IdentityManager        identityManager;

    /** The node manager. */
    @EJB
    private NodeManager nodeManager;

    /** The blog manager. */
    @EJB
    private BlogManager blogManager;

    /** The process instance manager. */
    @EJB
    private ProcessInstanceManager processInstanceManager;

    /** The process definition manager. */
    @EJB
    private ProcessDefinitionManager processDefinitionManager;

    /** The process variable manager. */
    @EJB
    private ProcessVariableManager processVariableManager;
    
    /**
     * Used here only to read the assignment history of each task instance in the instance report.
     */
    @EJB
    private TaskManager taskManager;

    /**
     * Supplies both the effort entities of a process instance and their per-currency sums for the
     * effort report.
     */
    @EJB
    private EffortManager effortManager;
    
    /** The temporary jbpm manager. */
    @EJB
    private TemporaryJBPMManager temporaryJBPMManager;

    /** Entity manager injection. */
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    /** The jbpm context. */
    private JbpmContext jbpmContext;

    public final String strStandardXSLT = "styles/pdfGen.xsl";

    /**
     * The four image URLs are resolved once, when the class is initialised, through the class
     * loader. ClassLoader.getResource yields null for a path that is not on the class path, and
     * that null is then what the report attributes receive. The escalation status switches below
     * choose among these four.
     */
    private static final URL ampelGruen = LoomBPMReportingManagerImpl.class.getClassLoader().getResource("loom-portal.war/resrc/img/png/ampelGruen.png");
    private static final URL ampelGelb = LoomBPMReportingManagerImpl.class.getClassLoader().getResource("loom-portal.war/resrc/img/png/ampelGelb.png");
    private static final URL ampelRot = LoomBPMReportingManagerImpl.class.getClassLoader().getResource("loom-portal.war/resrc/img/png/ampelRot.png");
    private static final URL ampelLeer = LoomBPMReportingManagerImpl.class.getClassLoader().getResource("loom-portal.war/resrc/img/png/ampelLeer.png");

    /**
     * bOpen selects the passes: null runs both the open and the closed count, true runs only the
     * open count, and false runs only the closed count. Example: the open rows (3, "a1") and (2,
     * null) and the closed row (5, "a1") give two helpers, "a1" with 3 open and 5 closed, and " -
     * " with 2 open and no closed count set.
     */
    @Override
    @WebMethod(exclude = true)
    public SortedSet<ReportingDataContainer> reportTaskCountPerEditor(Long processDefinitionIDGot, Boolean bOpen)
    {
        // The map is keyed by actor name so that the closed pass can find and complete the helper
        // that the open pass created for the same actor.
        Map<String, TasksPerEditorHelper> colTemp = new TreeMap<String, TasksPerEditorHelper>();
        
        if (bOpen == null || bOpen)
        {
            // Groups the open task instances of the given definition by actorId. Each row is an
            // Object array of [count, actorId], and the count arrives as a Long.
            Query query = entityManager
                    .createQuery("select count(taskinstance), taskinstance.actorId from TaskInstance taskinstance where " +
                                    "taskinstance.task.taskNode.processDefinition.id = :pd and taskinstance.isOpen = true group " +
                                    "by taskinstance.actorId");
            query.setParameter("pd", processDefinitionIDGot);

            for (Object[] row : (List<Object[]>) query.getResultList())
            {
                // Task instances without an actor are grouped under the placeholder " - ", so a
                // real actor id equal to that text would merge with them.
                String strName = " - ";
                TasksPerEditorHelper slm = new TasksPerEditorHelper();
                if ((String) row[1] != null)
                {
                    strName = ((String) row[1]);
                }
                slm.setName(strName);
                slm.setCountOpen((Long) row[0]);
                colTemp.put(strName, slm);
            }
        }
        
        // Runs for null or false. When the open pass also ran, closed counts are merged into the
        // helpers already in the map.
        if (bOpen == null || !bOpen)
        {
            Query query = entityManager
                    .createQuery("select count(taskinstance), taskinstance.actorId from TaskInstance taskinstance where " +
                    		"taskinstance.task.taskNode.processDefinition.id = :pd and taskinstance.isOpen = false group " +
                            "by taskinstance.actorId");
            query.setParameter("pd", processDefinitionIDGot);
            
            for (Object[] row : (List<Object[]>) query.getResultList())
            {
                TasksPerEditorHelper slm = null;
                String strName = " - ";
                if ((String) row[1] != null)
                {
                    strName = ((String) row[1]);
                }
                // An actor with closed tasks only gets a new helper here, and its open count stays
                // at whatever TasksPerEditorHelper starts with.
                if (colTemp.containsKey(strName))
                {
                    slm = colTemp.get(strName);
                }
                else
                {
                    slm = new TasksPerEditorHelper();
                }
                slm.setName(strName);
                slm.setCountClosed((Long) row[0]);
                colTemp.put(strName, slm);
            }
        }
        
        // TreeSet orders the helpers by their natural ordering. Two helpers that compare as equal
        // would collapse into one entry.
        return new TreeSet<ReportingDataContainer>(colTemp.values());
    }

    /**
     * Returns an empty string, not null, when the id is null or no definition with that id exists.
     * Example: a null id gives "".
     */
    @Override
    @WebMethod(exclude = true)
    public String getProcessDefinitionName(Long processDefinitionIDGot)
    {   
        String strProcessDefinitionName = "";
        
        if (processDefinitionIDGot != null)
        {
            ProcessDefinition lProcessDefinition = entityManager.find(ProcessDefinition.class, processDefinitionIDGot);
            if (lProcessDefinition != null)
            {
                strProcessDefinitionName = lProcessDefinition.getName();
            }
        }

        return strProcessDefinitionName;
    }

    /**
     * Returns null for a null id. Otherwise the instance is loaded through temporaryJBPMManager
     * and the name is read from its process definition.
     */
    @Override
    @WebMethod(exclude = true)
    public String getProcessDefinitionNamePerInstance(Long processInstanceIDGot)
    {
        ProcessInstance processInstance = null;
        String strReturn = null;
        if (processInstanceIDGot != null)
        {
            processInstance = temporaryJBPMManager.loadProcessInstance(processInstanceIDGot);
            strReturn = processInstance.getProcessDefinition().getName();
        }
       
        
        return strReturn;
    }

    /**
     * Counts process instances per node name. An instance counts when one of its node instances
     * has started but not ended, belongs to the current client, and sits in a definition with the
     * given name, and when the instance is neither archived nor deleted. Node instances whose node
     * discriminator is one of the listed codes are left out. Because the filter is on the
     * definition name, instances of every version with that name are counted together.
     */
    @Override
    @WebMethod(exclude = true)
    public SortedSet<ReportingDataContainer> findInstanceCountPerNodeOnProcessDefinitionName(String pdNameGot)
    {
        String strQuery = "SELECT new com.solsarel.pmon.StringLongMap(nodeInstance.node.name, count(pi)) FROM "
                            + NodeInstance.class.getName()
                            + " nodeInstance join nodeInstance.processInstance pi "
                            + " WHERE nodeInstance.realStart != null and nodeInstance.realEnd = null and pi.processDefinition.name = :pd "
                            + "and nodeInstance.client = :client and pi.archive = false and pi.deleted = false "
                            + " AND nodeInstance.node.class not in( 'D','N', 'F', 'J', 'R','E') Group By nodeInstance.node.name";
        //node instance is open and node is activityState or JOIN are not to show
        Query q = entityManager.createQuery(strQuery);

        q.setParameter("pd", pdNameGot);
        // The client filter confines the counts to the client of the calling user.
        q.setParameter("client", identityManager.getCurrentClient());

        // The constructor expression in the query makes each result row a StringLongMap, which is
        // stored here as a ReportingDataContainer.
        List<ReportingDataContainer> liResults = q.getResultList();
        return new TreeSet<ReportingDataContainer>(liResults);
    }
    
    /**
     * Works like the name-based count, but filters on one definition id, so only instances of that
     * single version are counted.
     */
    @Override
    @WebMethod(exclude = true)
    public SortedSet<ReportingDataContainer> findInstanceCountPerNode(Long processDefinitionIDGot)
    {
        String strQuery = "SELECT new com.solsarel.pmon.StringLongMap(nodeInstance.node.name, count(pi)) FROM "
                + NodeInstance.class.getName()
                + " nodeInstance join nodeInstance.processInstance pi"
                + " WHERE nodeInstance.realStart != null and nodeInstance.realEnd = null and pi.processDefinition.id = :pd "
                + "and nodeInstance.client = :client and pi.archive = false and pi.deleted = false"
                + " AND nodeInstance.node.class not in( 'D','N', 'F', 'J', 'R','E') Group By nodeInstance.node.name";
        //node instance is open and node is activityState or JOIN are not to show
        Query q = entityManager.createQuery(strQuery);

        q.setParameter("pd", processDefinitionIDGot);
        q.setParameter("client", identityManager.getCurrentClient());

        List<ReportingDataContainer> liResults = q.getResultList();
        return new TreeSet<ReportingDataContainer>(liResults);
    }
    
    /**
     * Holds the results of getTokenRekursive. It is created on first use and the shown code never
     * clears it, so entries collect across calls on the same bean instance.
     */
    List<Token> tokenList = null;
    
    /**
     * Walks the token tree depth first. A token is added when its node instance has no realEnd,
     * and the walk then descends into the active children only. Example: an open root with two
     * active children, one of them ended, adds the root and the open child.
     */
    private List<Token> getTokenRekursive(Token tokenGot)
    {
        if (this.tokenList == null)
        {
            tokenList = new ArrayList<Token>();
        }

        if (tokenGot.getNodeInstance().getRealEnd() == null)
        {
            tokenList.add(tokenGot);
        }
        if (tokenGot.hasActiveChildren())
        {
            for (Token token : tokenGot.getActiveChildren().values())
            {
                getTokenRekursive(token);
            }
        }
        return tokenList;
    }

    /**
     * Builds the XML description of the latest version of the named definition. It holds a header
     * with the current time and a logo URL, the definition metadata, an image URL built from the
     * incoming request, all swimlanes, and every node except start, end, fork and join as an
     * activity with its tasks. The swimlane, activity and task counts are added at the end, and
     * the result is prefixed with an XML declaration.
     */
    @WebMethod(exclude = true)
    @SuppressWarnings({ "unchecked", "unused" })
    @Override
    public String getProcessDefinitionDescriptionbyProcessDefinitionName(String strProcessDefinitionName, HttpServletRequest httpServletRequestGot)
    {
        User currentUser = identityManager.getCurrentUser(); 
  
        ProcessDefinition pd = processDefinitionManager.findLatestProcessDefinitionByName(strProcessDefinitionName);
        
        // Keeps only the text between the first "(" and the first ")". Example: "group(admins)"
        // becomes "admins". An expression without both parentheses makes substring throw. The
        // deployer and starter expressions below are handled the same way.
        String strOwnerExp = pd.getOwnerExpression();
        if(strOwnerExp != null)
        {
            strOwnerExp = strOwnerExp.substring(strOwnerExp.indexOf("(")+1, strOwnerExp.indexOf(")"));
        }
        String strDeployerExp = pd.getDeployerExpression();
        if(strDeployerExp != null)
        {
            strDeployerExp = strDeployerExp.substring(strDeployerExp.indexOf("(")+1, strDeployerExp.indexOf(")"));
        }
        String strSarterExp = pd.getStarterExpression();
        if(strSarterExp != null)
        {
            strSarterExp = strSarterExp.substring(strSarterExp.indexOf("(")+1, strSarterExp.indexOf(")"));
        }
        
        XmlTree report = new XmlTree("loomreport");
        report.addAttribute("datetime", Formater.getInstance().getDateString(Calendar.getInstance())+ " - " + Formater.getInstance().getTimeString(Calendar.getInstance(), new Locale("de", "DE")));
        // The "oem" configuration property, when set, replaces the default image directory used
        // for the logo lookup inside the portal archive. A logo that cannot be found yields a null
        // URL.
        String strLogoPath = DefaultConfiguration.getPropertyValue("oem") != null ? DefaultConfiguration.getPropertyValue("oem") : "/resrc/img/png";       
        report.addAttribute("logolink", getClass().getClassLoader().getResource("loom-portal.war"+strLogoPath+"/logo_report.png"));

        XmlTree xmlPd = new XmlTree("processdefinition");
        xmlPd.addAttribute("name", pd.getName());
        // parseAttributeString turns a missing description into the literal text "null". Newlines
        // are replaced by the text "&#13;" so that the line breaks survive inside an attribute
        // value.
        xmlPd.addAttribute("description", parseAttributeString(pd.getDescription()).replaceAll("\n", "&#13;"));
        xmlPd.addAttribute("duration", pd.getDuration());
        xmlPd.addAttribute("version", pd.getVersion());
        xmlPd.addAttribute("owner", strOwnerExp);
        xmlPd.addAttribute("deployer", strDeployerExp);
        xmlPd.addAttribute("starter", strSarterExp);
        xmlPd.addAttribute("timestamp", Formater.getInstance().getDateString(pd.getCreationTimeStamp())+ " - " + Formater.getInstance().getTimeString(pd.getCreationTimeStamp(), new Locale("de", "DE")));

        //graphic        
        String[] urlSplit = httpServletRequestGot.getRequestURL().toString().split("/");
        // The modeller value picks the image endpoint. When it equals the literal compared here,
        // ignoring case, the image is an SVG graphic. Otherwise the Graph.report endpoint is used,
        // with a fixed height of 1000 and width of 800.
        String strModeler = pd.getModeller();
        if(strModeler != null && strModeler.equalsIgnoreCase("signavio"))
        {          
            xmlPd.addAttribute("image", urlSplit[0] + "//" + urlSplit[2] + "/" + urlSplit[3] + "/GetSignavioGraphicManaged.report?id=" + pd.getId() + "&filetype=svg");
        }
        else
        {
            xmlPd.addAttribute("image", urlSplit[0] + "//" + urlSplit[2] + "/" + urlSplit[3] + "/Graph.report?id=" + pd.getId() + "&height=1000" + "&width=800");
        }
        xmlPd.addAttribute("datetime", Formater.getInstance().getDateString(Calendar.getInstance())+ " - " + Formater.getInstance().getTimeString(Calendar.getInstance(), new Locale("de", "DE")));
        
        // swimlanes
        Set<Swimlane> swimlanes = pd.getTaskMgmtDefinition().getSwimlaneSet();
        XmlTree xmlSwimlanes = new XmlTree("swimlanes");
        
        // Counts the swimlanes as they are written. The total is added to the definition element
        // after its children.
        int iSLCount = 0;
        for (Swimlane swimlane : swimlanes)
        {
            iSLCount++;
            XmlTree xmlSwimlane = new XmlTree("swimlane");
            xmlSwimlane.addAttribute("name", swimlane.getName());
            // "n/a" is shown when the swimlane has no assignment delegation or no configuration.
            // Otherwise every occurrence of both expression tags is removed. Example:
            // "<expression>group(x)</expression>" becomes "group(x)".
            String strAssignment = "n/a"; 
            if(swimlane.getAssignmentDelegation() != null && swimlane.getAssignmentDelegation().getConfiguration() != null)
            {
                strAssignment = swimlane.getAssignmentDelegation().getConfiguration();
                strAssignment = strAssignment.replace("<expression>", "");
                strAssignment = strAssignment.replace("</expression>", "");
            }

            xmlSwimlane.addAttribute("expression", strAssignment);
            xmlSwimlanes.addChild(xmlSwimlane);
        }
        
        xmlPd.addChild(xmlSwimlanes);
        
        // nodes and tasks
        int iActCount = 0;
        int iTaskCount = 0;
        XmlTree xmlNodes = new XmlTree("activities");
        // Ordering by name and then id keeps the activity order stable when several nodes share a
        // name.
        String strQuery = "select node from " + Node.class.getName() + " node where node.processDefinition.id = :id order by node.name, node.id";
        Query qNodes = entityManager.createQuery(strQuery);
        qNodes.setParameter("id", pd.getId());
        List<Node> nodes = qNodes.getResultList();
        
        for (Node node : nodes)
        {
            // Start, end, fork and join nodes are skipped, subclasses included through
            // isAssignableFrom. Every other node counts as one activity.
            if (!(StartState.class.isAssignableFrom(node.getClass()) || EndState.class.isAssignableFrom(node.getClass()) || Fork.class.isAssignableFrom(node.getClass()) || Join.class.isAssignableFrom(node.getClass())))
            {
                iActCount++;
                
                XmlTree xmlNode = new XmlTree("activity");   
                xmlNode.addAttribute("name", node.getName());          
                // The duration is turned into a string and given to Formater, which makes the
                // displayed duration text.
                xmlNode.addAttribute("duration", Formater.getInstance().getFormattedDurationString(String.valueOf(node.getDuration())));
                xmlNode.addAttribute("description", node.getDescription() != null ? node.getDescription().replaceAll("\n", "&#13;") : "");
                
                // Only task nodes get task children. Their tasks are queried by node id and
                // ordered by name and then id.
                if (TaskNode.class.isAssignableFrom(node.getClass()))
                {
                    TaskNode taskNode = (TaskNode)node;
                    strQuery = "select task from " + Task.class.getName() + " task where task.taskNode.id = :taskId order by task.name, task.id";
                    Query qTasks = entityManager.createQuery(strQuery);
                    qTasks.setParameter("taskId", taskNode.getId());
                    List<Task> tasks = qTasks.getResultList();
                    
                    for (Task task : tasks)
                    {
                        iTaskCount++;
                        
                        XmlTree xmlTask = new XmlTree("task");
                        xmlTask.addAttribute("name", task.getName());
                        
                        // Starts with the swimlane name, or "-" when the task has no swimlane.
                        // When the task has its own assignment configuration, that text is added
                        // again under the same attribute name. How XmlTree treats a repeated
                        // attribute name is decided there.
                        xmlTask.addAttribute("swimlane", task.getSwimlane() != null ? task.getSwimlane().getName() : "-");
                       
                        if(task.getAssignmentDelegation() != null && task.getAssignmentDelegation().getConfiguration() != null)
                        {

                           String strTaskAssignment ="";
                           strTaskAssignment = task.getAssignmentDelegation().getConfiguration();
                           // The anchored regex strips only an opening tag at the very start and a
                           // closing tag at the very end. This differs from the swimlane code
                           // above, which removes the tags wherever they appear.
                           strTaskAssignment = strTaskAssignment.replaceAll("^<expression>|</expression>$", "");
                           xmlTask.addAttribute("swimlane", strTaskAssignment);                     
                        }     
                        
                        xmlTask.addAttribute("description", task.getDescription()!=null?task.getDescription().replaceAll("\n", "&#13;"):"");                        
                        xmlNode.addChild(xmlTask);
                    }
                }
                
                xmlNodes.addChild(xmlNode);
            }
        }
 
        xmlPd.addChild(xmlNodes);
        // The counts are added after all children have been built, because they are only known
        // once the loops have finished.
        xmlPd.addAttribute("swimlanes", iSLCount);
        xmlPd.addAttribute("activities", iActCount);
        xmlPd.addAttribute("tasks", iTaskCount);
        
        report.addChild(xmlPd);
        // Only an XML declaration is prefixed here, with no stylesheet instruction, unlike
        // getReportXmlAsString.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> " + report.toString();
    }
    
    /**
     * Builds a status overview for the named definition. It loads the latest version and all
     * instances with that name and sorts the instances by escalation status through reflection. It
     * then lists each instance that has not ended, with its traffic-light image and its currently
     * open node instances, and wraps the result in a report root with a time and a logo.
     */
    @Override
    @WebMethod(exclude = true)
    @SuppressWarnings({ "unchecked", "unused" })
    public String getProcessDescriptionByProcessDefinitionName(String strProcessDefinitionName)
    {
        
        ProcessDefinition pd = processDefinitionManager.findLatestProcessDefinitionByName(strProcessDefinitionName);
        
        Object obj = processInstanceManager.findProcessInstancesByProcessDefinitionName(strProcessDefinitionName);
       
        try
        {
            // ReflectComparator calls getEscalationStatus on each ProcessInstance to compare them,
            // and sorts the list passed in. If the method cannot be found, the error is logged and
            // the list keeps its original order.
            ReflectComparator reflectComparator = new ReflectComparator(ProcessInstance.class, "getEscalationStatus");
            reflectComparator.sort((List) obj, false);
        }
        catch (NoSuchMethodException e) 
        {
            logger.error(ExceptionLogHelper.formatException(e), e);
        }
        
        List<ProcessInstance> pis = (List<ProcessInstance>) obj;
        
        XmlTree xmlPd = new XmlTree("processdefinition");
        xmlPd.addAttribute("name", pd.getName());
        xmlPd.addAttribute("description", parseAttributeString(pd.getDescription()).replaceAll("\n", "&#13;"));
        // count is the size of the whole list, ended instances included, while the loop below
        // lists only instances that have not ended.
        xmlPd.addAttribute("count", pis.size());
        // The critical, rather critical and uncritical counts come from the definition's own
        // getters. Each count is paired with the matching image field.
        xmlPd.addAttribute("countCritical", pd.getCountOfCriticalProcessInstances());
        xmlPd.addAttribute("redlight", ampelRot);
        xmlPd.addAttribute("countRatherCritical", pd.getCountOfRatherCriticalProcessInstances());
        xmlPd.addAttribute("yellowlight", ampelGelb);
        xmlPd.addAttribute("countUnCritical", pd.getCountOfUnCriticalProcessInstances());
        xmlPd.addAttribute("greenlight", ampelGruen);
        
        XmlTree piInstances = new XmlTree("processinstances");
        
        for (ProcessInstance pi : pis)
        {
            // Ended instances are left out of the listing.
            if (pi.getEnd() != null)
            {
                continue;
            }
            
            XmlTree xmlInstance = new XmlTree("processinstance");
            
            // Looked up again for each instance. Only its locale is used, to format the time part
            // of the timestamps.
            User user = identityManager.getCurrentUser();
            
            if (pi.getStart() != null)
            {
                Calendar calInstStart = Calendar.getInstance();
                calInstStart.setTime(pi.getStart());
                xmlInstance.addAttribute("start", Formater.getInstance().getDateString(calInstStart)+ " - " + Formater.getInstance().getTimeString(calInstStart, user.getLocale()));
                
                if (pi.getEnd() != null)
                {
                    Calendar calInstEnd = Calendar.getInstance();
                    calInstEnd.setTime(pi.getEnd());
                    xmlInstance.addAttribute("end", Formater.getInstance().getDateString(calInstEnd)+ " - " + Formater.getInstance().getTimeString(calInstEnd, user.getLocale()));
                }
            }
            else
            {
                xmlInstance.addAttribute("start", "");
            }
            
            xmlInstance.addAttribute("id", pi.getId());
            xmlInstance.addAttribute("name", pi.getName());
            xmlInstance.addAttribute("desc", pi.getDescription());
            
            int escalationStatus = pi.getEscalationStatus();
            
            xmlInstance.addAttribute("escStatus", escalationStatus);
            xmlInstance.addAttribute("pilink", "http://localhost/loom-portal/ReportByProcessInstanceID.report?id=1&type=pdf");

            // Status 1 selects ampelGruen, 2 selects ampelGelb, 3 selects ampelRot, and any other
            // value selects ampelLeer.
            switch (escalationStatus)
            {
                case 1: 
                    xmlInstance.addAttribute("logolink", ampelGruen);
                    break; 
                
                case 2: 
                    xmlInstance.addAttribute("logolink", ampelGelb);
                    break; 
                
                case 3:
                    xmlInstance.addAttribute("logolink", ampelRot);
                    break;
                    
                default:
                    xmlInstance.addAttribute("logolink", ampelLeer); 
                    break; 
            }
            
            List<NodeInstance> nodeInstances = null;
            // Selects this instance's node instances that have started but not ended, ordered by
            // name. Each is rendered by getNodeDesription with its schedule and task counts.
            String strQuery = "select ni from " + NodeInstance.class.getName() + " ni where ni.processInstance.id = :pi and ni.realStart != null and ni.realEnd is null order by ni.name";
            Query query = entityManager.createQuery(strQuery);
            query.setParameter("pi", pi.getId());
            nodeInstances = (List<NodeInstance>) query.getResultList();
                                    
                for (NodeInstance nodeInstance : nodeInstances)
                {
                    XmlTree xmlNode = getNodeDesription(nodeInstance);
                    xmlInstance.addChild(xmlNode);
                }
            
            piInstances.addChild(xmlInstance);
        }
        
        xmlPd.addChild(piInstances);
        
        // The root element is created after the definition subtree and gets the same time and logo
        // attributes as the other reports. No XML declaration is prefixed to this string.
        XmlTree report = new XmlTree("loomreport");
        report.addAttribute("datetime", Formater.getInstance().getDateString(Calendar.getInstance())+ " - " + Formater.getInstance().getTimeString(Calendar.getInstance(), new Locale("de", "DE")));
        String strLogoPath = DefaultConfiguration.getPropertyValue("oem") != null ? DefaultConfiguration.getPropertyValue("oem") : "/resrc/img/png";
        report.addAttribute("logolink", getClass().getClassLoader().getResource("loom-portal.war"+strLogoPath+"/logo_report.png"));

        report.addChild(xmlPd);
        return report.toString();
    }
    
    /**
     * Gets the node desription exposed to a XmlTree structure
     *
     * @param nodeInstanceGot the node instance
     * @return the xml tree
     */
    private XmlTree getNodeDesription(NodeInstance nodeInstanceGot)
    {
        User user = identityManager.getCurrentUser();
        
        XmlTree activity = new XmlTree("activity");                  
        // The four schedule calendars are each written as a date string plus a time string, and
        // only the time part uses the user's locale.
        activity.addAttribute("SEZ", Formater.getInstance().getDateString(nodeInstanceGot.getCalSEZ())+ " - " + Formater.getInstance().getTimeString(nodeInstanceGot.getCalSEZ(), user.getLocale()));
        activity.addAttribute("FEZ", Formater.getInstance().getDateString(nodeInstanceGot.getCalFEZ())+ " - " + Formater.getInstance().getTimeString(nodeInstanceGot.getCalFEZ(), user.getLocale()));
        activity.addAttribute("SAZ", Formater.getInstance().getDateString(nodeInstanceGot.getCalSAZ())+ " - " + Formater.getInstance().getTimeString(nodeInstanceGot.getCalSAZ(), user.getLocale()));
        activity.addAttribute("FAZ", Formater.getInstance().getDateString(nodeInstanceGot.getCalFAZ())+ " - " + Formater.getInstance().getTimeString(nodeInstanceGot.getCalFAZ(), user.getLocale()));
        String strEskalationStatus = null;
        // Status 0 to 3 map to the four labels. Any other value leaves the attribute value null.
        // This numbering starts at 0, while the image switch in
        // getProcessDescriptionByProcessDefinitionName starts at 1.
        switch (nodeInstanceGot.getEscalationStatus())
        {
            case 0: 
                strEskalationStatus = "uncritical"; 
                break; 
                 
            case 1: 
                strEskalationStatus = "rather critical"; 
                break; 
                  
            case 2: 
                strEskalationStatus = "critical";
                break; 
                 
            case 3: 
                strEskalationStatus = "orphaned"; 
                break;
                
        }
        activity.addAttribute("escalation", strEskalationStatus);
        activity.addAttribute("realend", nodeInstanceGot.getRealEnd() != null ? Formater.getInstance().getDateString(nodeInstanceGot.getRealEnd(), user.getLocale())+ " - " + Formater.getInstance().getTimeString(nodeInstanceGot.getRealEnd(), user.getLocale()) : "-");
        activity.addAttribute("realstart", nodeInstanceGot.getRealStart() != null ? Formater.getInstance().getDateString(nodeInstanceGot.getRealStart(), user.getLocale())+ " - " + Formater.getInstance().getTimeString(nodeInstanceGot.getRealStart(), user.getLocale()) : "-");
        activity.addAttribute("id", nodeInstanceGot.getId());
        activity.addAttribute("name", nodeInstanceGot.getName());
        
         
        // Fetches the task instances that belong to both this node instance and its process
        // instance. overallTasks counts all of them and doneTasks counts those with an end date.
        // Example: three tasks, one of them finished, give overallTasks 3 and doneTasks 1.
        Query query_task = entityManager.createQuery("select ti from org.jbpm.taskmgmt.exe.TaskInstance ti where ti.token.processInstance = :processInstance and ti.nodeInstance = :nodeinstance");
        query_task.setParameter("processInstance", nodeInstanceGot.getProcessInstance());
        query_task.setParameter("nodeinstance", nodeInstanceGot);
        List<TaskInstance> taskInstances = query_task.getResultList();
        Integer doneTasks = 0;
        Integer overallTasks = 0;
        for(TaskInstance task : taskInstances)
        {                  
            overallTasks++;                  
            if (task.getEnd() != null)
            {
                doneTasks++;
            }
        }
        activity.addAttribute("overallTasks", overallTasks);
        activity.addAttribute("doneTasks", doneTasks);  
    
        return activity;
    }
    
    /**
     * Builds the XML instance report, transforms it with a stylesheet loaded from the class path,
     * and returns the PDF bytes. The result is null when convertXmlToPdf catches an error.
     */
    @Override
    @WebMethod(exclude = true)
    public byte[] getProcessDescriptionByProcessInstanceIDAsPDF(Long processInstanceID) throws IOException
    {
        
        String strReport = getProcessDescriptionByProcessInstanceID(processInstanceID);        
        ByteArrayInputStream baisData = null;
        InputStream isStyle = null;

        byte[] report;
        
        try { 
            byte[] reportData = strReport.getBytes();

            baisData = new ByteArrayInputStream(reportData);
       
            // Setup XML-FO stylesheet
           
            String strStylePath = "./styles/pdfProcessInstanceReport_de.xsl";
            ClassLoader classLoader = getClass().getClassLoader();
            logger.warn(strStylePath);
            // getResourceAsStream returns null when the stylesheet is not on the class path.
            isStyle = classLoader.getResourceAsStream(strStylePath);
           
            report = convertXmlToPdf(baisData, isStyle);
        }
        finally
        {
            // Both input streams are closed here, because convertXmlToPdf does not close the
            // streams it is given.
            baisData.close();
            isStyle.close();
        }

        return report;
    }

    /**
     * Creates the root element with a time and a logo, fills it through the recursive cascade, and
     * prefixes an XML declaration plus a stylesheet instruction.
     */
    @Override
    @WebMethod(exclude = true)
    public String getProcessDescriptionByProcessInstanceID(Long processInstanceID)
    {
       
        
        XmlTree report = new XmlTree("loomreport");
        report.addAttribute("datetime", Formater.getInstance().getDateString(Calendar.getInstance())+ " - " + Formater.getInstance().getTimeString(Calendar.getInstance(), new Locale("de", "DE")));
        String strLogoPath = DefaultConfiguration.getPropertyValue("oem") != null ? DefaultConfiguration.getPropertyValue("oem") : "/resrc/img/png";
        report.addAttribute("logolink", getClass().getClassLoader().getResource("loom-portal.war"+strLogoPath+"/logo_report.png"));
        
        return getReportXmlAsString(getInstanceReportCascade(report, processInstanceID));
    }
    
    
    /**
     * Appends the element for this instance and then recurses into each sub-process instance,
     * depth first, so every element becomes a direct child of the same root. Example: a parent P
     * with children C1 and C2, where C1 has a child G, yields the order P, C1, G, C2.
     */
    @WebMethod(exclude = true)
    public XmlTree getInstanceReportCascade(XmlTree report, Long processInstanceID)
    {
        report.addChild(getProcessInstanceReportXml(processInstanceID));
        ProcessInstance processInstance = temporaryJBPMManager.getProcessInstance(processInstanceID);
        
        List<ProcessInstance> subInstances = processInstanceManager.getSubProcessInstances(processInstance);
        
        for (ProcessInstance subInstance : subInstances)
        {
            getInstanceReportCascade(report, subInstance.getId());
        }
        
        return report;
    }

    
    /**
     * Prefixes an XML declaration and a processing instruction that points browsers at
     * report2html.xsl.
     */
    private String getReportXmlAsString(XmlTree report)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <?xml-stylesheet type=\"text/xsl\" href=\"report2html.xsl\" ?>" + report.toString();

    }
    
    /**
     * Builds one processinstance element. It holds start, end, id, name, description, the root
     * token id and the parent token id, one activity per reported node instance with its task
     * instances, their comments and assignment logs, and the instance comments and variables. The
     * activity counts and a status value are added last.
     */
    private XmlTree getProcessInstanceReportXml(Long processInstanceID)
    {
       
        int iOpenActivityCount = 0;
        int iActivityCount = 0;
        
        ProcessInstance processInstance = temporaryJBPMManager.getProcessInstance(processInstanceID);
        User user = identityManager.getCurrentUser();
        
        XmlTree instance = new XmlTree("processinstance");
 
        if (processInstance.getEnd() != null)
        {
            Calendar calInstEnd = Calendar.getInstance();
            calInstEnd.setTime(processInstance.getEnd());
            instance.addAttribute("end", Formater.getInstance().getDateString(calInstEnd)+ " - " + Formater.getInstance().getTimeString(calInstEnd, user.getLocale()));
        }
        else
        {
            instance.addAttribute("end", "");
        }
        
        if (processInstance.getStart() != null)
        {
            Calendar calInstStart = Calendar.getInstance();
            calInstStart.setTime(processInstance.getStart());
            instance.addAttribute("start", Formater.getInstance().getDateString(calInstStart)+ " - " + Formater.getInstance().getTimeString(calInstStart, user.getLocale()));
        }
        else
        {
            instance.addAttribute("start", "");
        }
        
        instance.addAttribute("id", processInstance.getId());
        instance.addAttribute("name", processInstance.getName());
        instance.addAttribute("desc", processInstance.getDescription() != null ? processInstance.getDescription().replaceAll("\n", "&#13;") : "");
        instance.addAttribute("token", processInstance.getRootToken().getId());
        // A sub-process instance carries the id of the super-process token here. A top-level
        // instance gets an empty string.
        instance.addAttribute("parenttoken", processInstance.getSuperProcessToken() != null ? processInstance.getSuperProcessToken().getId() : "");
        
        XmlTree activities = new XmlTree("activities");

        // The ordering clause is passed to the node manager as text and sorts by name, then by
        // FAZ, FEZ and id.
        List<NodeInstance> nodeInstances = nodeManager.findNodeInstancesByProcessInstanceIDQuery(processInstanceID, "order by o.name, o.calFAZ, o.calFEZ, o.id");
            for (NodeInstance nodeInstance : nodeInstances)
            {
                // Once the process instance has ended, node instances that never received a real
                // end are skipped.
                if (nodeInstance.getProcessInstance().hasEnded() && nodeInstance.getRealEnd() == null)
                {
                    continue;
                }
                
                // The node is looked up again by id through the entity manager, and its runtime
                // class is tested. Only task nodes and start states become activities.
                Node node = entityManager.find(Node.class, nodeInstance.getNode().getId());
                
                if (!TaskNode.class.isAssignableFrom(node.getClass()) && !StartState.class.isAssignableFrom(node.getClass()))
                {
                    continue;
                }
                
                iActivityCount++;
                XmlTree activity = new XmlTree("activity");                  
                activity.addAttribute("SEZ", Formater.getInstance().getDateString(nodeInstance.getCalSEZ())+ " - " + Formater.getInstance().getTimeString(nodeInstance.getCalSEZ(), user.getLocale()));
                activity.addAttribute("FEZ", Formater.getInstance().getDateString(nodeInstance.getCalFEZ())+ " - " + Formater.getInstance().getTimeString(nodeInstance.getCalFEZ(), user.getLocale()));
                activity.addAttribute("SAZ", Formater.getInstance().getDateString(nodeInstance.getCalSAZ())+ " - " + Formater.getInstance().getTimeString(nodeInstance.getCalSAZ(), user.getLocale()));
                activity.addAttribute("FAZ", Formater.getInstance().getDateString(nodeInstance.getCalFAZ())+ " - " + Formater.getInstance().getTimeString(nodeInstance.getCalFAZ(), user.getLocale()));
                String strEskalationStatus = null;
                // Status 1 uses the static ampelGruen field. Statuses 2 and 3 and the default
                // resolve the yellow, red and empty images again through the class loader.
                switch (nodeInstance.getEscalationStatus())
                {
                    case 1: 
                        activity.addAttribute("logolink", ampelGruen);
                        break;
                        
                    case 2: 
                        activity.addAttribute("logolink", getClass().getClassLoader().getResource("loom-portal.war/resrc/img/png/ampelGelb.png"));                            
                        break;
                        
                    case 3: 
                        activity.addAttribute("logolink", getClass().getClassLoader().getResource("loom-portal.war/resrc/img/png/ampelRot.png"));                         
                        break;
                        
                    default: 
                        activity.addAttribute("logolink", getClass().getClassLoader().getResource("loom-portal.war/resrc/img/png/ampelLeer.png"));                            
                       break;
                        
                }
                activity.addAttribute("escalation", strEskalationStatus);
                activity.addAttribute("realend", nodeInstance.getRealEnd() != null ? Formater.getInstance().getDateString(nodeInstance.getRealEnd(), user.getLocale())+ " - " + Formater.getInstance().getTimeString(nodeInstance.getRealEnd(), user.getLocale()) : "-");
                activity.addAttribute("realstart", nodeInstance.getRealStart() != null ? Formater.getInstance().getDateString(nodeInstance.getRealStart(), user.getLocale())+ " - " + Formater.getInstance().getTimeString(nodeInstance.getRealStart(), user.getLocale()) : "-");
                activity.addAttribute("id", nodeInstance.getId());
                activity.addAttribute("name", nodeInstance.getName());
               
                // An activity without a real end counts as open, and the open count decides the
                // status attribute below.
                if (nodeInstance.getRealEnd() == null)
                {
                    iOpenActivityCount++;
                } 
                
                // Task instances of this node instance, ordered by name ascending and then by id.
                Query query_task = entityManager.createQuery("select ti from org.jbpm.taskmgmt.exe.TaskInstance ti where ti.token.processInstance = :processInstance and ti.nodeInstance = :nodeInstance order by ti.name asc, id asc");
                query_task.setParameter("processInstance", processInstance);
                query_task.setParameter("nodeInstance", nodeInstance);
                List<TaskInstance> taskInstances = query_task.getResultList();
                for(TaskInstance task : taskInstances)
                {
                    XmlTree taskInstance = new XmlTree("taskinstance");
                    taskInstance.addAttribute("desc", task.getDescription() != null ? task.getDescription().replaceAll("\n", "&#13;") : "-");
                    taskInstance.addAttribute("duedate", task.getDueDate());
                    
                    if (task.getEnd() != null)
                    {
                        Calendar calEnd = Calendar.getInstance();
                        calEnd.setTime(task.getEnd());
                        taskInstance.addAttribute("end", Formater.getInstance().getDateString(calEnd)+ " - " + Formater.getInstance().getTimeString(calEnd, user.getLocale()));           
                    }
                    else
                    {
                        taskInstance.addAttribute("end", "");
                    }

                    // The task start shown is the task instance's creation timestamp.
                    Calendar calStart = task.getCreationTimeStamp();
                    taskInstance.addAttribute("start", Formater.getInstance().getDateString(calStart)+ " - " + Formater.getInstance().getTimeString(calStart, user.getLocale()));
                    // A fixed fallback text is written when the task has no actor.
                    taskInstance.addAttribute("actor", task != null && task.getActor() != null ? task.getActor().getName() : "kein Bearbeiter gesetzt");
                    taskInstance.addAttribute("id", task.getId());
                    taskInstance.addAttribute("name", task.getName());
                    taskInstance.addChild(getDocumentsAsReport("TaskInstance", task.getId()));
                    // isadhoc becomes the string "true" or the Boolean false.
                    taskInstance.addAttribute("isadhoc", task.getTask().isAdhoc() ? "true" :false);       
                    
                    XmlTree taskAssignmentLogs = new XmlTree("assignmentlogs");
                    List<AssignmentLog> assignmentLogs = taskManager.getAssignmentHistoryForTaskInstance(task.getId());

                    for(AssignmentLog log: assignmentLogs)
                    {
                        XmlTree taskAssignmentLog = new XmlTree("assignmentlog");
                        Calendar calAssign = log.getCreationTimeStamp();
                        // When the pooled flag is set and not false, the log entry shows the
                        // pooled actor, or a fallback text. Otherwise it shows the individual
                        // actor, or another fallback text.
                        if(log.getPooledLog() != null && !log.getPooledLog().equals(false))
                        {
                            taskAssignmentLog.addAttribute("assignee", log.getPooledActor() != null ? log.getPooledActor() : "Keine Gruppe");
                        }
                        else
                        {
                            taskAssignmentLog.addAttribute("assignee", log.getActor() != null ? log.getActor() : "Kein Bearbeiter");
                        }
                        // The assigner is the user who created the log entry.
                        taskAssignmentLog.addAttribute("assigner", log.getCreationUser().getName());
                        taskAssignmentLog.addAttribute("time", Formater.getInstance().getDateString(calAssign)+ " - " + Formater.getInstance().getTimeString(calAssign, user.getLocale()));
                        taskAssignmentLogs.addChild(taskAssignmentLog);
                    }  
                    
                    taskInstance.addChild(taskAssignmentLogs);
                    activity.addChild(taskInstance);
                }
                activity.addChild(getDocumentsAsReport("NodeInstance", nodeInstance.getId()));
                activities.addChild(activity);
            }
 
        
        instance.addChild(activities);
        // The instance's own comments and variables follow its activities.
        instance.addChild(getDocumentsAsReport("ProcessInstance", processInstance.getId()));
        instance.addChild(getVariablesAsReport("ProcessInstance", processInstance.getId()));

        instance.addAttribute("openActivitiesCount", iOpenActivityCount);
        instance.addAttribute("activitiesCount", iActivityCount);
        
        // Archived instances get status -1. Otherwise the status is "1" when any reported activity
        // is open and "0" when none is. Example: four activities with one open give "1".
        if(processInstance.isArchive())
        {
            instance.addAttribute("status", -1);
        }
        else
        {
            instance.addAttribute("status", iOpenActivityCount > 0 ? "1" : "0");
        }
        
        return instance;
    }

    /**
     * Picks the variable lookup by class name, ignoring case, from "ProcessInstance", "Token" or
     * "NodeInstance". Any other name, or a lookup that returns null, makes the method return null.
     */
    private XmlTree getVariablesAsReport(String className, Long idGot)
    {
        WSEntity vars = null;

        if ("ProcessInstance".equalsIgnoreCase(className))
        {
            vars = processVariableManager.getProcessVariablesByProcessInstance(idGot);
        }
        else if ("Token".equalsIgnoreCase(className))
        {
            vars = processVariableManager.getProcessVariablesByToken(idGot);
        }
        else if ("NodeInstance".equalsIgnoreCase(className))
        {
            vars = processVariableManager.getProcessVariablesByNodeInstance(idGot);
        }
        else{
            return null;
        }
        
        XmlTree xmlVariables = new XmlTree("processvariables");
        
        if(vars == null){
            return null;
        }
        
        for(WSEntityProperty property: vars.getProperties())
        {
            // A value whose text contains the GregorianCalendar class name is reformatted. The
            // digits after the first "time=" and before the next comma are read as epoch
            // milliseconds and printed with the pattern dd.MM.yyyy (HH:mm) in the server's default
            // time zone. Example: "...[time=123,areFieldsSet=..." gives 123 ms.
            if (property.getValue() != null && property.getValue().contains("java.util.GregorianCalendar"))
            {
                String strDate = property.getValue();
                strDate = strDate.split("time=")[1];
                strDate = strDate.split(",")[0];
                Date date = new Date ();
                date.setTime(Formater.getInstance().getLongValue(strDate));
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy (HH:mm)");
                property.setValue( dateFormat.format(date));
            }
            else if ("processInstanceId".equalsIgnoreCase(property.getName()))
            {
                continue;
            }
            
            XmlTree xmlVariable = new XmlTree("processvariable");

            xmlVariable.setAttribute("name" , property.getName());
            // A null or empty value is shown as " - ".
            xmlVariable.setAttribute("value", property.getValue() != null && !"".equals(property.getValue()) ? property.getValue() : " - ");
            xmlVariables.addChild(xmlVariable);
        }

        return xmlVariables;
    }
    
    /**
     * Always returns a comments element, which is empty when the blog manager returns null or no
     * articles. Each article contributes its time, author, content with newlines converted, and an
     * entity label.
     */
    private XmlTree getDocumentsAsReport(String strEntityClassNameGot, Long entityIdGot)
    {
        XmlTree xmlDocuments = new XmlTree("comments");
               
        List<BlogArticle> blogs = blogManager.getBlogArticlesByEntity(strEntityClassNameGot, entityIdGot);
            
        if (blogs != null && blogs.size() > 0)
        {
            for (BlogArticle document: blogs)
            {
                XmlTree xmlDoc = new XmlTree("comment");
                
                if (document.getCreationTimeStamp() != null)
                {
                    Formater.getInstance().getDateTimeString(document.getCreationTimeStamp(), identityManager.getCurrentUser().getLocale());
                    xmlDoc.addAttribute("time", Formater.getInstance().getDateTimeString(document.getCreationTimeStamp(), identityManager.getCurrentUser().getLocale()));
                }

                xmlDoc.addAttribute("user", document.getCreationUser().getName());
                xmlDoc.addAttribute("content", document.getContent() != null ? document.getContent().replaceAll("\n", "&#13;") : "");
                // ProcessInstance, NodeInstance and TaskInstance, compared ignoring case, each map
                // to their own fixed label. Any other class name maps to "object".
                String strEntity = "ProcessInstance".equalsIgnoreCase(strEntityClassNameGot) ? "Prozessinstanz" : "NodeInstance".equalsIgnoreCase(strEntityClassNameGot) ? "activity" : "TaskInstance".equalsIgnoreCase(strEntityClassNameGot) ? "Aufgabe" : "object";
                xmlDoc.addAttribute("entity", strEntity);
                
                xmlDocuments.addChild(xmlDoc);
            }
        }
        
        return xmlDocuments;
    }
    
    /**
     * Gets the process variables set for a specified token.
     *
     * @param tokenIdGot the token id got
     * @return the process variables
     */
    @SuppressWarnings("unchecked")
    private XmlTree getProcessVariables(Long tokenIdGot)
    {
        XmlTree xmlProcessVariables = new XmlTree("processvariables");
        
        // The process instance and its context instance are reached through the token loaded by
        // id.
        Token token = entityManager.find(Token.class, tokenIdGot);
        ProcessInstance processInstance = token.getProcessInstance();

        ContextInstance context = processInstance.getContextInstance();

        Map<String, Object> variables = null;
        
        if (token != null)
        {
            variables = context.getVariables(token);
        }
        else
        {
            variables = context.getVariables();
        }
        
        if (variables != null)
        {
            // The names come from the token's variable map, but each label and value is read from
            // the variable instance on the root token.
            for (String strName : variables.keySet())
            {
                VariableInstance variableInstance = context.getVariableInstance(strName, processInstance.getRootToken());
                XmlTree xmlProcessVariable = new XmlTree("processvariable");
                xmlProcessVariable.addAttribute("name",  variableInstance.getLabel());
                xmlProcessVariable.addAttribute("value", variableInstance.getValue());
                xmlProcessVariables.addChild(xmlProcessVariable); 
            }  
        }
        
        return xmlProcessVariables;    
    }

    /**
     * Turns null into the literal text "null" and returns any other string unchanged, so callers
     * can chain string methods on the result.
     */
    private String parseAttributeString(String stringGot)
    {
      return stringGot == null ? "null" :  stringGot;
    }

    /**
     * Counts task instances per task definition name across all instances of the definition, using
     * the jbpm context's task management session. Example: two instances, both with a "Review"
     * task and one also with "Approve", give Review 2 and Approve 1.
     */
    @Override
    @WebMethod(exclude = true)
    public SortedSet<ReportingDataContainer> findTaskCountInProcess(Long processDefinitionIDGot)
    {
        SortedSet<ReportingDataContainer> setReturn = new TreeSet<ReportingDataContainer>();
        
        Map<String, Long> taskMap = new HashMap<String, Long>();
        
        for (ProcessInstance pi : findProcessInstances(processDefinitionIDGot))
        {
            for (TaskInstance task : getJbpmContext().getTaskMgmtSession().findTaskInstancesByProcessInstance(pi)) 
            {
                String strName = task.getTask().getName();
                // The first task instance of a name stores 1, and each later one stores the
                // previous count plus one.
                if (taskMap.containsKey(strName))
                {
                    Long lCount = taskMap.get(strName);
                    taskMap.put(strName, lCount + 1);
                }
                else
                {
                    taskMap.put(strName, new Long(1));
                } 
            }      
        }
            // Each map entry becomes a StringLongMap, and the set orders these by their natural
            // ordering.
            for (String strKey : taskMap.keySet())
            {
                StringLongMap slm = new StringLongMap();
                slm.setName(strKey);
                slm.setNumber(taskMap.get(strKey));
                ((SortedSet) setReturn).add(slm);
            }
        return setReturn;
    }
    
    private List<ProcessInstance> findProcessInstances(Long processDefinitionIDGot)
    {
        return temporaryJBPMManager.findProcessInstances(processDefinitionIDGot);
    }
    

    /**
     * Gets the jbpm context.
     *
     * @return the jbpm context
     */
    @SuppressWarnings("rawtypes")
    private JbpmContext getJbpmContext()
    {
        // Created on first use and then reused by every later call on this bean instance. The
        // injected entity manager is attached so that jBPM works through the same persistence
        // context.
        if (this.jbpmContext == null)
        {
            this.jbpmContext = JbpmConfiguration.getInstance().createJbpmContext();
    
            if (this.entityManager != null)
            {
                jbpmContext.setEntityManager(this.entityManager);
            }

        }
        return this.jbpmContext;
    }

    /**
     * The annotations mark the id parameter as the ProcessInstance context and list the contextual
     * roles allowed. CommonContextualRoleInterceptor performs the check. The node instances are
     * returned in a custom Gantt order.
     */
    @Override
	@WebMethod(exclude = true)
    @ContextualRolesAllowed(value={
            @ContextualRole(name="participant", target= ProcessInstance.class), 
            @ContextualRole(name="starter", target=ProcessInstance.class),
            @ContextualRole(name="team-manager", target=ProcessInstance.class),
            @ContextualRole(name="owner", target= ProcessDefinition.class)
    })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public SortedSet<ReportingDataContainer> reportAsGanttPerProcessInstance(@ContextParameter(Class=ProcessInstance.class)Long processInstanceIDGot)
    {
        final List<NodeInstance> list = nodeManager.findNodeInstancesByProcessInstanceID(processInstanceIDGot);
        Comparator<ReportingDataContainer> comp = new Comparator<ReportingDataContainer>()
        {
            @Override
            public int compare(ReportingDataContainer r1, ReportingDataContainer r2)
            {
                NodeInstance o1 = (NodeInstance) r1;
                NodeInstance o2 = (NodeInstance) r2;
                // When both node instances have a FAZ, they are ordered by FAZ and then by name.
                // When either lacks one, they are ordered by id. Since TreeSet keeps only one of
                // two elements that compare as 0, two node instances with equal FAZ and equal name
                // appear once.
                if (o2.getCalFAZ()!=null && o1.getCalFAZ()!=null)
                {
                    if (o1.getCalFAZ().compareTo(o2.getCalFAZ()) != 0)
                    {
                        return o1.getCalFAZ().compareTo(o2.getCalFAZ());
                    }
                    else
                    {
                        return o1.getName().compareTo(o2.getName());
                    }
                }
                else
                {
                    return o1.getId().compareTo(o2.getId());
                }
            }            
        };
        SortedSet<ReportingDataContainer> nodes = new TreeSet<ReportingDataContainer>(comp);
        nodes.addAll(list);
                
        return nodes;
    }

    /**
     * Builds a planned Gantt view from the definition alone. Each node with a positive duration
     * becomes a transient NodeInstance whose four schedule calendars all hold now plus that
     * duration, counted with the definition's calendar profile. Every node is measured from the
     * same start, not chained after the previous node. Example: durations 2 and 3 give end points
     * now+2 and now+3 in business time.
     */
    @Override
	@WebMethod(exclude = true)
    public SortedSet<ReportingDataContainer> reportAsGanttPerProcessDefinition(Long processDefinitionIDGot)
    {
        SortedSet<ReportingDataContainer> nodes = new TreeSet<ReportingDataContainer>();
        ProcessDefinition pd = temporaryJBPMManager.getProcessDefinition(processDefinitionIDGot);
        Calendar calStart = Calendar.getInstance();
        List<Node> nodesGot =  QueryHelper.performeSimpleQuery("SELECT o FROM " + Node.class.getName() + " o WHERE o.processDefinition.id = " + processDefinitionIDGot + " ORDER BY o.id ", entityManager);
        CalendarProfil calendarProfil = pd.getCalendarProfil();
        for (Node node : nodesGot)
        {
            if (node.getDuration() > 0)
            {
                NodeInstance nodeInstance = new NodeInstance();
                nodeInstance.setNode(node);
                nodeInstance.setName(node.getName());
                Calendar calTemp = Calendar.getInstance();
                int duration = node.getDuration();
                
                calTemp = BusinessCalendar.addDuration(calStart, duration, calendarProfil);
                // Each field gets its own clone, so changing one schedule calendar later does not
                // move the other three.
                nodeInstance.setCalFAZ((Calendar)calTemp.clone());
                nodeInstance.setCalFEZ((Calendar)calTemp.clone());
                nodeInstance.setCalSAZ((Calendar)calTemp.clone());
                nodeInstance.setCalSEZ((Calendar)calTemp.clone());
                nodes.add(nodeInstance);
            }
                
        }
        return nodes;
    }

    @Override
	@WebMethod(exclude = true)
    public SortedSet<ReportingDataContainer> reportProcessInstanceCountPerOwner(Long processDefinitionIDGot)
    {
        SortedSet<ReportingDataContainer> setReturn = new TreeSet<ReportingDataContainer>();
        List<ProcessInstance> lProcessInstances = null;
        if (entityManager != null)
        {
            lProcessInstances = temporaryJBPMManager.findProcessInstances(processDefinitionIDGot);
            
            Map<String, Long> instanceCountPerOwner = new HashMap<String, Long>();
            for (ProcessInstance instance : lProcessInstances)
            {
    
            }
            
            for (String strKey : instanceCountPerOwner.keySet())
            {
                StringLongMap slm = new StringLongMap();
                slm.setName(strKey);
                slm.setNumber(instanceCountPerOwner.get(strKey));
                ((SortedSet) setReturn).add(slm);
            }
        }
        return setReturn;
    }

    /**
     * Counts open node instances per name whose SEZ lies before the current date. The argument is
     * bound to :pd, which the query compares with the process definition id.
     */
    @Override
	@WebMethod(exclude = true)
    public SortedSet<ReportingDataContainer> reportCriticalNodeInstances(Long processInstanceIDGot)
    {
        String strQuery = "SELECT new com.solsarel.pmon.StringLongMap(node.name, count(pi)) FROM "
                            + "InstanceNode"
                            + " node join node.processInstance pi "
                            + "WHERE node.realStart != null and node.realEnd = null "
                            + "and node.SEZ < current_date() "
                            + "and pi.processDefinition.id =:pd "
                            + "Group by name";
        //node instance is open and its SEZ has passed
        Query q = entityManager.createQuery(strQuery);

        q.setParameter("pd", processInstanceIDGot);

        List<ReportingDataContainer> list = q.getResultList();
        return new TreeSet<ReportingDataContainer>(list);
    }

    @Override
	@WebMethod(exclude = true)
    public SortedSet<ReportingDataContainer> reportRuntimePerEditor(Long processDefinitionIDGot)
    {
      return null;
    }

    @Override
	@WebMethod(exclude = true)
    public SortedSet<ReportingDataContainer> reportRuntimePerNode(Long processDefinitionIDGot)
    {
        return null;
    }

    /**
     * Parses the id from a string and looks at only the direct children of the root token. Each
     * child with both a start and an end contributes end minus start in milliseconds under its
     * node's name, and a later token on the same node name replaces an earlier one. Example: start
     * 1000 and end 61000 give 60000.
     */
    @WebMethod(exclude = true)
    public SortedSet<ReportingDataContainer> findRuntimePerNode(String strProcessInstanceIDGot)
    {
        SortedSet<ReportingDataContainer> setReturn = new TreeSet<ReportingDataContainer>();
        ProcessInstance processInstance = temporaryJBPMManager.getProcessInstance(Formater.getInstance().getLongValue(strProcessInstanceIDGot));
        Token rootToken = processInstance.getRootToken();
        Iterator itToken = null;
        Token actualToken = null;
        Map<String, Token> tokenMap = rootToken.getChildren();
        itToken = tokenMap.values().iterator();
        Map<String, Long> mReturn = new HashMap<String, Long>();
        while (itToken.hasNext())
        {
            actualToken = (Token) itToken.next();
            Date startDate = actualToken.getStart();
            Date endDate = actualToken.getEnd();
            if (startDate != null && endDate != null)
            {
                Long lMilliStart = startDate.getTime();
                Long lMilliEnd = endDate.getTime();
                Long lDuration = lMilliEnd - lMilliStart;
                String nodeName = actualToken.getNode().getName();
                mReturn.put(nodeName, lDuration);
            }    
        }
        for (String strKey : mReturn.keySet())
        {
            StringLongMap slm = new StringLongMap();
            slm.setName(strKey);
            slm.setNumber(mReturn.get(strKey));
            ((SortedSet) setReturn).add(slm);
        }
        return setReturn;
    }


    /**
     * Applies the XSL-FO stylesheet to the XML data and streams the resulting FO events into a FOP
     * instance that writes the PDF into a byte buffer. The stylesheet receives versionParam "2.0".
     * Any exception is logged and null is returned. The caller owns both input streams, which are
     * not closed here.
     */
    @Override
    @WebMethod(exclude = true)
    public byte[] convertXmlToPdf(InputStream xmlDataGot, InputStream xslFoGot) throws IOException
    {
        byte[] returnValue = null;
        
        ByteArrayOutputStream out = null;
        // A new FopFactory is created on every call, so no FOP state is shared between
        // conversions.
        FopFactory fopFactory = FopFactory.newInstance();
        out = new java.io.ByteArrayOutputStream();

        try
        {
            Fop fop = fopFactory.newFop("application/pdf", out);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(new StreamSource(xslFoGot));
            transformer.setParameter("versionParam", "2.0");
    
            Source src = new StreamSource(xmlDataGot);
            
            Result res = new SAXResult(fop.getDefaultHandler());
    
            transformer.transform(src, res);
            returnValue = out.toByteArray();
        }
        catch (Exception e)
        {
            logger.error(ExceptionLogHelper.formatException(e),e);
        }
        finally
        {
            // Closing a ByteArrayOutputStream has no effect, and the bytes were already copied
            // before this point.
            out.close();
        }

        return returnValue;
    }


    /**
     * Guarded by the same contextual roles as the Gantt report. It creates the root element with a
     * time and a logo and fills it with effort elements for the instance and, recursively, all its
     * sub-instances. It returns the tree, not a string.
     */
    @Override
	@WebMethod(exclude=true)
    @ContextualRolesAllowed(value= {
            @ContextualRole(name="participant", target= ProcessInstance.class), 
            @ContextualRole(name="starter", target=ProcessInstance.class),
            @ContextualRole(name="team-manager", target=ProcessInstance.class),
            @ContextualRole(name="owner", target= ProcessDefinition.class)
    })
    @Interceptors(CommonContextualRoleInterceptor.class)
    public XmlTree getEffortReportByProcessInstance(@ContextParameter(Class=ProcessInstance.class)Long processInstanceID)
    {
        XmlTree report = new XmlTree("loomreport");
        report.addAttribute("datetime", Formater.getInstance().getDateString(Calendar.getInstance())+ " - " + Formater.getInstance().getTimeString(Calendar.getInstance(), new Locale("de", "DE")));
        String strLogoPath = DefaultConfiguration.getPropertyValue("oem") != null ? DefaultConfiguration.getPropertyValue("oem") : "/resrc/img/png";
        report.addAttribute("logolink", getClass().getClassLoader().getResource("loom-portal.war"+strLogoPath+"/logo_report.png"));

        
        return getInstanceEffortReportCascade(report, processInstanceID);
        
    }

    /**
     * Same depth-first walk as getInstanceReportCascade, so every instance's effort element
     * becomes a direct child of the shared root.
     */
    @WebMethod(exclude=true)
    public XmlTree getInstanceEffortReportCascade(XmlTree report, Long processInstanceID)
    {
        report.addChild(getEffortReportXml(processInstanceID));
        ProcessInstance processInstance = temporaryJBPMManager.getProcessInstance(processInstanceID);
        List<ProcessInstance> subInstances = processInstanceManager.getSubProcessInstances(processInstance);
        
        for (ProcessInstance subInstance : subInstances)
        {
            getInstanceEffortReportCascade(report, subInstance.getId());
        }
        
        return report;
    }


    /**
     * Gets the effort report xml.
     *
     * @param processInstanceID the process instance id
     * @return the effort report xml
     */
    @WebMethod(exclude=true)
    public XmlTree getEffortReportXml(Long processInstanceID)
    {
        ProcessInstance processInstance = entityManager.find(ProcessInstance.class, processInstanceID);
        
        User user = identityManager.getCurrentUser();
        
        XmlTree instance = new XmlTree("processinstance");
 
        if (processInstance.getEnd() != null)
        {
            Calendar calInstEnd = Calendar.getInstance();
            calInstEnd.setTime(processInstance.getEnd());
            instance.addAttribute("end", Formater.getInstance().getDateString(calInstEnd)+ " - " + Formater.getInstance().getTimeString(calInstEnd, user.getLocale()));
        }
        else
        {
            instance.addAttribute("end", "");
        }
        
        if (processInstance.getStart() != null)
        {
            Calendar calInstStart = Calendar.getInstance();
            calInstStart.setTime(processInstance.getStart());
            instance.addAttribute("start", Formater.getInstance().getDateString(calInstStart)+ " - " + Formater.getInstance().getTimeString(calInstStart, user.getLocale()));
        }
        else
        {
            instance.addAttribute("start", "");
        }
        
        
        instance.addAttribute("id", processInstance.getId());
        instance.addAttribute("name", processInstance.getName());
        instance.addAttribute("desc", processInstance.getDescription());
        

        // Effort
        List<Effort> effortsProcessInstance = effortManager.getEffortsByProcessInstance(processInstanceID);
        HashMap<String, HashMap<String, Double>> sums = effortManager.getReportByProcessInstance(processInstanceID);

        // building sumsXML
        XmlTree efforts = new XmlTree("efforts");
        XmlTree xmlSums = new XmlTree("sums");
        // Each currency key gives one sum element, and each entry of its inner map becomes an
        // attribute named by that entry's key. Example: a key "EUR" mapped to {"k": 12.5} yields a
        // sum with currency "EUR" and k 12.5.
        for (String currencyKey : sums.keySet())
        {
            XmlTree xmlSum = new XmlTree("sum");
            
            xmlSum.addAttribute("currency", currencyKey);
            for (String total : sums.get(currencyKey).keySet())
            {
                HashMap<String, Double> currencyMap = sums.get(currencyKey);
                xmlSum.addAttribute(total, currencyMap.get(total));
            }
            xmlSums.addChild(xmlSum);
        }
        efforts.addChild(xmlSums);

        // building effortXML
        for (Effort effortEntity : effortsProcessInstance)
        {
            XmlTree effort = new XmlTree("effort");
            effort.addAttribute("type", effortEntity.getClass().getSimpleName());
            String effortValue = effortEntity.getEffort();
            // Commas become dots, then every character other than a digit or a dot is removed.
            // Example: "12,5 h" becomes "12.5 h" and then "12.5". A minus sign is removed as well.
            if(effortValue.contains(","))
            {
                effortValue = effortValue.replace(",", ".");
            }
            
            effortValue = effortValue.replaceAll("[^0-9.]", "");
            
            effort.addAttribute("value", effortValue);
            
            // FinanceEffort uses its currency as the unit and TimeEffort uses "min". Any other
            // effort type gets no unit attribute.
            if(effortEntity instanceof FinanceEffort)
                effort.addAttribute("unit", effortEntity.getCurrency());
            else if (effortEntity instanceof TimeEffort)
                effort.addAttribute("unit", "min");
            // A missing hourly rate is written as "0".
            effort.addAttribute("wage", (effortEntity.getHourly()==null)? "0" : effortEntity.getHourly());
            effort.addAttribute("costcenter", effortEntity.getCostcenter());
            effort.addAttribute("causer", effortEntity.getCreationUser().getNamelast() + ", " + effortEntity.getCreationUser().getNamefirst());
            Calendar calCreation = effortEntity.getCreationTimeStamp();
            effort.addAttribute("timestamp", Formater.getInstance().getDateString(calCreation)+ " - " + Formater.getInstance().getTimeString(calCreation, user.getLocale()));
            // Only time efforts get a timecost, which is their total or 0.0 when the total is
            // null.
            if(effortEntity instanceof TimeEffort){             
                double total = ((TimeEffort) effortEntity).getTotal() != null ? ((TimeEffort) effortEntity).getTotal().doubleValue():0.0;
              
                effort.addAttribute("timecost", effortEntity instanceof TimeEffort ? total:0.0);            
            }
            effort.addAttribute("effortCreationTask", effortEntity.getEffortCreationTask());
            effort.addAttribute("effortCreationGroup", effortEntity.getEffortCreationGroup()!=null ? effortEntity.getEffortCreationGroup() : "");
            effort.addAttribute("desc", effortEntity.getDescription());
            efforts.addChild(effort);
        }
        
        instance.addChild(efforts);
        
        return instance;
        
    }

    /**
     * Builds a deployment history for all definitions with the given name. The first element of
     * the manager's list gives the first creation time, and the last element gives the current
     * expressions. The versions are then listed in reverse order. An empty list makes get(0)
     * throw.
     */
    @Override
    @SuppressWarnings("unchecked")
    @WebMethod(exclude=true)
    public String getProcessDeploymentHistoryByProcessName(String strName) 
    {
        List<ProcessDefinition> processDefinitions = processDefinitionManager.findProcessDefinitionsByName(strName);
        XmlTree report = new XmlTree("loomreport");
        report.addAttribute("datetime", Formater.getInstance().getDateString(Calendar.getInstance())+ " - " + Formater.getInstance().getTimeString(Calendar.getInstance(), new Locale("de", "DE")));
        String strLogoPath = DefaultConfiguration.getPropertyValue("oem") != null ? DefaultConfiguration.getPropertyValue("oem") : "/resrc/img/png";
        report.addAttribute("logolink", getClass().getClassLoader().getResource("loom-portal.war"+strLogoPath+"/logo_report.png"));
        XmlTree history = new XmlTree("history");
        
        history.setAttribute("name", strName);
        history.setAttribute("versionCount", processDefinitions.size());
    
        ProcessDefinition firstPd = processDefinitions.get(0);
        ProcessDefinition actualPd = processDefinitions.get(processDefinitions.size()-1);

        history.addAttribute("firstCreationTimestamp", firstPd.getCreationTimeStamp());
        history.addAttribute("actualStarterExpression", actualPd.getStarterExpression());
        history.addAttribute("actualDeployerExpression", actualPd.getDeployerExpression());
        history.addAttribute("actualOwnerExpression", actualPd.getOwnerExpression());
        
        // Collections.reverse reorders the list returned by the manager in place, so the versions
        // are written last to first.
        Collections.reverse(processDefinitions);
        
        for(ProcessDefinition processDefinition: processDefinitions)
        {
              XmlTree version = new XmlTree("version");
              // The deployer is shown as first name, last name and login in parentheses.
              version.addAttribute("deployer", processDefinition.getCreationUser().getNamefirst() + " " + processDefinition.getCreationUser().getNamelast() + " (" + processDefinition.getCreationUser().getName() +  ")");
              version.addAttribute("ownerExpression", processDefinition.getOwnerExpression());
              version.addAttribute("starterExpression", processDefinition.getStarterExpression());
              version.addAttribute("deployerExpression", processDefinition.getDeployerExpression());
              version.addAttribute("deploymentTimestamp", processDefinition.getCreationTimeStamp());
              
              history.addChild(version);
        }
        
        report.addChild(history);
        
        // Gets the same declaration and stylesheet prefix as getReportXmlAsString.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> <?xml-stylesheet type=\"text/xsl\" href=\"report2html.xsl\" ?>" + report.toString();
    }
}
