package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.LoomException;
import com.solsarel.bpm.beans.EscalationManager;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.TemporaryJBPMManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.entities.SectionNodeMapping;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.graph.beans.AWTImageManager;
import com.solsarel.graph.beans.GraphManager;
import com.solsarel.i18n.entities.Translation;
import com.solsarel.identity.IdentityExpressionHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.EscalationStatusCalculator;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.SortingInterceptor;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.security.ContextualSubject;
import com.solsarel.security.ContextualSubjectItem;
import com.solsarel.security.PermissionHelper;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.SortingSubject;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.annotations.ContextualAspect;
import com.solsarel.util.annotations.SortingAspect;
import com.solsarel.util.miscs.PerformanceLogger;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.tree.TreeNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.ejb.EJB;
import javax.ejb.EJBContext;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.imageio.ImageIO;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.node.Decision;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;
import org.jbpm.graph.node.MailNode;
import org.jbpm.graph.node.Merge;
import org.jbpm.graph.node.MilestoneNode;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.StartState;
import org.jbpm.graph.node.State;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.util.XmlUtil;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;

/**
 * Class for managing business logic around process definitions.
 *
 */
@Stateless
@WebService(portName = "ProcessDefinitionManagerSOAP", targetNamespace = "http://www.loom-gmbh.de/ProcessDefinitionManager", name = "ProcessDefinitionManager")
@SecurityDomain("loom")
@Interceptors( { LicenseInterceptor.class, UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class, LoomInjection.class })
public class ProcessDefinitionManagerImpl implements ProcessDefinitionManager {
	private Log logger = LogFactory.getLog(getClass());
	@EJB
	private GraphManager graphManager;
	@EJB
	private IdentityManager identityManager;
	@EJB
	private EscalationManager esclationManager;
	@EJB
	private NodeManager nodeManager;
	@Resource
	private WebServiceContext wsContext;
	@EJB
	private AWTImageManager awtImageManager;
	@Resource
	private EJBContext ejbContext;
	@Resource
	private SessionContext sessionContext;
	@EJB
	private DocumentManager documentManager;
	@EJB
	private TemporaryJBPMManager temporaryJBPMManager;
	
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;
	
	// Checked first for the acting user in buildProcessDefinitionsList; when its getUser() returns
	// null, the identity manager's current user is used instead.
	private JbpmContext jbpmContext;
	
	// Set just before a listing query is handed to QueryHelper.createQuery together with this
	// bean, and reset to null by resetSubjects right after.
	@ContextualAspect
	private ContextualSubject contextualSubject;
	
	// Only buildProcessDefinitionsList sets this, using the alias "pd" of its query; resetSubjects
	// clears it after the query has been created.
	@SortingAspect
	private SortingSubject sortingSubject;
	


	/**
	 * @see ProcessDefinitionManager#findLatestProcessDefinitionByName(String)
	 */
	@Override
	@Interceptors(EscalationStatusCalculator.class)
	@WebMethod
	public ProcessDefinition findLatestProcessDefinitionByName(
			String strProcessDefinitionNameGot) {
		// The body is the same as in the NoInterception variant; the two differ only in that
		// container calls to this one also pass through EscalationStatusCalculator.
		Client client =identityManager.getCurrentClient();
		return temporaryJBPMManager.findLatestProcessDefinition(strProcessDefinitionNameGot,client);
	}
	
	/**
	 * @see ProcessDefinitionManager#findLatestProcessDefinitionByNameNoInterception(String)
	 */
	@Override
	@WebMethod
	public ProcessDefinition findLatestProcessDefinitionByNameNoInterception(
			String strProcessDefinitionNameGot) {
		// Same lookup by name for the current client, but without the escalation interceptor.
		Client client =identityManager.getCurrentClient();
		return temporaryJBPMManager.findLatestProcessDefinition(strProcessDefinitionNameGot,client);
	}
	
	/** @see ProcessDefinitionManager#findLatestProcessDefinitions() */
    @Override
	@WebMethod
	@Interceptors( { SortingInterceptor.class,
			EscalationStatusCalculator.class })
	public List<ProcessDefinition> findLatestProcessDefinitions() {
    	// A definition is listed when the user holds either the owner or the starter context role
    	// on it.
    	return buildProcessDefinitionsList(Arrays.asList("owner", "starter"));
	}
    
    /**
     * Resets the internal sorting and contextual subjects.
     */
    private void resetSubjects() {
        // A stateless bean instance is reused across calls, so the subjects are nulled once the
        // query exists to keep them from carrying over into an unrelated later query.
        sortingSubject = null;
        contextualSubject = null;
    }

	/**
	 * Builds the list of process definitions based on the current user and the
	 * current client and a list of allowed CRPs
	 *
	 * @param permissions the context roles that grant access
	 * @return the latest published process definitions
	 */
	private List<ProcessDefinition> buildProcessDefinitionsList(
			List<String> permissions) {
		PerformanceLogger perflog = new PerformanceLogger();
		perflog.qLog("starting processdef list");
		
		@SuppressWarnings("unchecked")
		Class<ProcessDefinition> pDClass = ProcessDefinition.class;
		
		// The jBPM context's user wins; the identity manager is only asked when that user is null.
		User currentUser = jbpmContext.getUser()!=null?jbpmContext.getUser() : identityManager.getCurrentUser();
		perflog.qLog("current user fetched");
		
		// The client comes from the chosen user, falling back to the identity manager's current
		// client when the user has none.
		Client currentClient = currentUser.getClient() !=null? currentUser.getClient() : identityManager.getCurrentClient();
		perflog.qLog("current client fetched");

		// Built for the identity manager's current user, and it restricts alias "pd" to
		// definitions on which that user holds one of the given roles.
		contextualSubject = new ContextualSubject(
				identityManager.getCurrentUser());
		
		contextualSubject.add(new ContextualSubjectItem(
				ProcessDefinition.class, "pd", permissions));
		perflog.qLog("contextual subject created");
		
		// The correlated subquery picks, for each name, the highest version that is published, not
		// deleted and owned by the client. Example: "Order" with versions 1, 2 and 3, where 3 is
		// unpublished, gives max 2, so only version 2 is returned, and only if it is not archived.
		StringBuilder queryBuilder = new StringBuilder("SELECT pd FROM "
				+ pDClass.getName() + " pd ");
		queryBuilder.append("LEFT JOIN pd.translations localeMatch ");
		queryBuilder.append("LEFT JOIN pd.defaultTranslations localeDef ");
		queryBuilder.append("WHERE ");
		queryBuilder.append("pd.client = :client AND ");
		queryBuilder.append("pd.archive = false ");
		queryBuilder.append("AND pd.version = ( ");
		queryBuilder.append("SELECT max(def.version) FROM "+pDClass.getName()+" AS def ");
		queryBuilder.append("WHERE def.name = pd.name AND def.deleted = false AND def.published = true AND def.client = :client) ");

		// The alias must match the "pd" alias of the query string above.
		sortingSubject = new SortingSubject("pd");

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("client", currentClient);
		logger.debug("Selecting Definitions from Client ID: "+currentClient.getId());
		perflog.qLog("current user fetched");
		// Both subjects have to be in place before this call, because the helper receives this
		// bean as an argument.
		Query q = QueryHelper.createQuery(queryBuilder.toString(), params, this, false, false, false, false, false,
				false, false);
		perflog.qLog("PD query created");
		// Cleared before the results are fetched, so the subject fields are null again by the time
		// this method returns.
		resetSubjects();
		List<ProcessDefinition> processDefinitions = q.getResultList();

		perflog.log("PD query done");
    	
      	// replace variables in description
		replaceVariablesInDescription(processDefinitions);
    	        // Returned entities that had placeholders are detached, so later changes to them
    	        // are not saved by this persistence context.
    	        return processDefinitions;
    }
	
	// Wraps the single definition in a one-element list and reuses the list version.
	private void replaceVariablesInDescription(ProcessDefinition processDefinition) {
		replaceVariablesInDescription(Arrays.asList(processDefinition));
	}

	private void replaceVariablesInDescription(
			List<ProcessDefinition> processDefinitions) {
		// replace variables in PD descriptions

		Map<String, String> vMap = VariablesHelper.fillVariablesMap(identityManager.getCurrentClient());
		// One map is shared by the whole loop; the two SYS entries are overwritten on each pass,
		// so every definition is substituted with its own name and id.
		for(ProcessDefinition one: processDefinitions) {
			boolean attached = true;
			vMap.put("${SYS.PROCESSDEFINITION_NAME}", one.getName());
    		vMap.put("${SYS.PROCESSDEFINITION_ID}", one.getId().toString());
    		// Detaching before setDescription keeps the substituted text from being flushed back
    		// to the stored definition; descriptions without "${" stay untouched and the entity
    		// stays managed.
    		if(one.getDescription() != null && one.getDescription().contains("${")) {
    			entityManager.detach(one);
    			attached = false;
    			one.setDescription(replaceVariables(one.getDescription(),vMap));	
    		}
    		// attached tells the helper whether the definition still has to be detached before one
    		// of its translations is changed.
    		processDescriptionsListOfTranslations(one.getTranslations(), one,attached,vMap);
    		processDescriptionsListOfTranslations(one.getDefaultTranslations(), one,attached,vMap);
		}
	}

	// Applies the same placeholder substitution to the descriptions of one translation list; a
	// null list or null entries are skipped.
	private void processDescriptionsListOfTranslations(
			List<Translation> list, ProcessDefinition one, boolean attached, Map<String, String> vMap) {
		if(list != null) {
    			for(Translation tr: list) {
    				if(tr != null) {
    					// The owning definition and the translation are both detached, so neither
    					// the translation's new text nor any cascade from the definition reaches
    					// the database.
    					if(tr.getDescription() != null && tr.getDescription().contains("${")) {
    						if(attached)
    							entityManager.detach(one);
    						entityManager.detach(tr);
    						tr.setDescription(replaceVariables(tr.getDescription(),vMap));
    					}
    				}
    			}
    		}	
	}

	// Thin wrapper that passes vMap to VariablesHelper.replaceVariablesFromProperties with null as
	// its middle argument.
	private String replaceVariables(String str, Map<String, String> vMap) {
		return VariablesHelper.replaceVariablesFromProperties(str, null, vMap);
	}

	/** @see ProcessDefinitionManager#findMyStartableProcessDefinitions() */
    @Override
	@WebMethod
	@Interceptors( { SortingInterceptor.class, EscalationStatusCalculator.class })
	public List<ProcessDefinition> findMyStartableProcessDefinitions() {
    	// Narrower than findLatestProcessDefinitions: only the starter context role grants
    	// visibility.
    	return buildProcessDefinitionsList(Arrays.asList("starter"));
	}

    /** @see ProcessDefinitionManager#findLatestParticipatingProcessDefinitionsByUser(String) */
	@Override
	public List<ProcessDefinition> findLatestParticipatingProcessDefinitionsByUser(
			String userNameGot) {
		// An unknown user name yields an empty list, not null.
		User userGot = identityManager.getUserByName(userNameGot);
		List<ProcessDefinition> latestParticipatingList = new ArrayList<ProcessDefinition>();
		if (userGot != null) {
			
			// Selects, for the user's client, the highest version of each name, with no published
			// or deleted filter, whose name occurs among process instances where the user, or a
			// group the user is a member of, holds a participant or viewer permission. The current
			// client's id is concatenated into the string; the other values are bound as
			// parameters.
			String strQuery = "SELECT pd FROM "
					+ ProcessDefinition.class.getName()
					+ " AS pd WHERE pd.client = :client AND pd.version = (SELECT max(def.version) FROM "
					+ " "
					+ ProcessDefinition.class.getName()
					+ " AS def WHERE def.client = :client AND def.name = pd.name) AND (pd.name "
					+ "IN (SELECT distinct pi.processDefinition.name FROM "
					+ ProcessInstance.class.getName()
					+ " AS pi WHERE pi.id IN (select crp.contextId from "
					+ ContextRolePermission.class.getName()
					+ " crp where crp.client.id = "
					+ identityManager.getCurrentClient().getId()
					+ " and crp.archive = false "
					+ "and crp.contextName = :ctxName and crp.contextId "
					+ "IS NOT NULL and crp.role in :ctxRoles "
					+ "and (crp.identity.id = :userId or crp.identity.id "
					+ "IN ( SELECT membership.parent.id FROM "
					+ Membership.class.getName()
					+ " membership WHERE membership.user.id = :userId)))))";

			// The instance context name is the simple class name of ProcessInstance, which is how
			// these permissions are tagged.
			Query query = entityManager.createQuery(strQuery)
					.setParameter("client", userGot.getClient())
					.setParameter("ctxName", ProcessInstance.class.getSimpleName())
					.setParameter("userId", userGot.getId())
					.setParameter("ctxRoles", Arrays.asList("participant","viewer"));
			
			// A Hibernate QueryException is logged as a warning and leaves the empty list in
			// place.
			try {
			latestParticipatingList = query.getResultList();
			} catch (org.hibernate.QueryException e) {
				logger.warn(e.getMessage());
			}
		}
		return latestParticipatingList;
	}
	/** @see ProcessDefinitionManager#findLatestParticipatingProcessDefinitionsWithSmartForm() */
	@Override
	@Interceptors( { SortingInterceptor.class,
			EscalationStatusCalculator.class })
	@WebMethod
	public List<ProcessDefinition> findLatestParticipatingProcessDefinitionsWithSmartForm() {	
		// Reuses the participation query for the current user and keeps only the definitions that
		// report isSmartForm.
		List<ProcessDefinition> pdsReturn = null;
			List<ProcessDefinition> latestParticipatingList = findLatestParticipatingProcessDefinitionsByUser(identityManager.getCurrentUser().getName());
			if (latestParticipatingList != null){
				pdsReturn = new ArrayList<ProcessDefinition>();
				for(ProcessDefinition processDefinition : latestParticipatingList)
					if (processDefinition.isSmartForm())
						pdsReturn.add(processDefinition);
			}
		return pdsReturn;	
	}
	
	/** @see ProcessDefinitionManager#findProcessDefinitionByID(Long) */
	@Override
	@WebMethod
	public ProcessDefinition findProcessDefinitionByID(
			Long processDefinitionIDGot) {
		// Plain primary-key lookup with no client or visibility check; an unknown id gives null.
		return entityManager.find(
				ProcessDefinition.class, processDefinitionIDGot);
	}

	/** @see ProcessDefinitionManager#findProcessDefinitionsByName(String) */
	@Override
	@WebMethod
	public List<ProcessDefinition> findProcessDefinitionsByName(
			String strProcessDefinitionNameGot) {
		// Lists every published, non-archived, non-deleted version of the name for the current
		// client, newest version first.
		String strQuery = "select pd from "
				+ ProcessDefinition.class.getName()
				+ " as pd where pd.published = true and pd.name = :name and pd.client = :client and pd.archive = :archive and pd.deleted = :deleted order by pd.version DESC";
		return entityManager
				.createQuery(strQuery)
				.setParameter("name", strProcessDefinitionNameGot)
				.setParameter("client", identityManager.getCurrentClient())
				.setParameter("archive", false).setParameter("deleted", false)
				.getResultList();
	}

	/** @see ProcessDefinitionManager#findSwimlanesByProcessDefinitionID(Long) */
	@Override
	@WebMethod
	public List<Swimlane> findSwimlanesByProcessDefinitionID(
			Long processDefinitionIDGot) {
		// The swimlanes are read from the definition's task management map and copied into a list
		// in the map's iteration order; a null map gives an empty list.
		ProcessDefinition processDefinition = temporaryJBPMManager.loadProcessDefinition(processDefinitionIDGot);
		Map<String, Swimlane> mSwimlanes = processDefinition
				.getTaskMgmtDefinition().getSwimlanes();

		List<Swimlane> swimlanesReturn = new ArrayList<Swimlane>();
		if (mSwimlanes != null) {
			Collection<Swimlane> swimlanes = mSwimlanes
					.values();
			for (Swimlane swimlane : swimlanes) {
				swimlanesReturn.add(swimlane);
			}
		}
		return swimlanesReturn;
	}

	/** @see ProcessDefinitionManager#getProcessDefinitionImage(Long) */
	@Override
	@WebMethod(exclude=true)
	public byte[] getProcessDefinitionImage(Long processDefinitionIDGot) {
		// The graph is rendered at its natural size and encoded as PNG; if ImageIO throws an
		// IOException, the bytes written so far are returned, which can be an empty array.
		BufferedImage img = (BufferedImage) graphManager
				.createGraphImageByProcessDefinitionID(processDefinitionIDGot);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", byteArrayOutputStream);
		} catch (IOException e) {
			
		}
		return byteArrayOutputStream.toByteArray();
	}

	/** @see ProcessDefinitionManager#getProcessDefinitionImageBySize(Long,int,int) */
	@Override
	@WebMethod(exclude=true)
	public byte[] getProcessDefinitionImageBySize(Long processDefinitionIDGot,
			int iWidth, int iHeight) {
		BufferedImage img = null;
		// Only the pair -1, -1 selects the natural size; any other pair, such as -1 and 300, goes
		// to the sized renderer with those exact values.
		if (iWidth == -1 && iHeight == -1)
			img = (BufferedImage) graphManager
					.createGraphImageByProcessDefinitionID(processDefinitionIDGot);
		else
			img = (BufferedImage) graphManager
					.createGraphImageByProcessDefinitionIDSized(
							processDefinitionIDGot, iWidth, iHeight);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", byteArrayOutputStream);
		} catch (IOException e) {
			
		}
		return byteArrayOutputStream.toByteArray();
	}
	
	/** @see ProcessDefinitionManager#getProcessInstanceImageBySize(Long,int,int) */
	@Override
	@WebMethod(exclude=true)
	public byte[] getProcessInstanceImageBySize(Long processInstanceIDGot,
			int iWidth, int iHeight) {
		BufferedImage img = null;
		// Same size rule as for definitions, but the graph is drawn for a process instance.
		if (iWidth == -1 && iHeight == -1)
			img = (BufferedImage) graphManager
					.createGraphImageByProcessInstanceID(processInstanceIDGot);
		else
			img = (BufferedImage) graphManager
					.createGraphImageByProcessInstanceIDSized(
							processInstanceIDGot, iWidth, iHeight);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", byteArrayOutputStream);
		} catch (IOException e) {
			
		}
		return byteArrayOutputStream.toByteArray();
	}

	/** @see ProcessDefinitionManager#getProcessDefinitionTree(String,Long) */
	@Override
	@WebMethod
	public TreeNode getProcessDefinitionTree(String strClassName, Long entityIdGot) {
		TreeNode root = null;
		// The class name is matched without regard to case, and the id is read according to the
		// type. For ProcessDefinition, "Swimlanes" and "Nodes" it is a definition id, because the
		// group nodes of the tree carry their definition's id.
		if(ProcessDefinition.class.getSimpleName().equalsIgnoreCase(strClassName)) {
			ProcessDefinition processDefinition = entityManager.find(ProcessDefinition.class, entityIdGot);
			root = getProcessDefinitionTree(processDefinition);
		} else if((Swimlane.class.getSimpleName() + "s").equalsIgnoreCase(strClassName)) {
			ProcessDefinition processDefinition = entityManager.find(ProcessDefinition.class, entityIdGot);
			// The whole tree is built, then the group subtree with the matching type and id is
			// looked up and wrapped in a new TreeNode.
			root = new TreeNode(getProcessDefinitionTree(processDefinition).getTreeNodeByTypeAndId(Swimlane.class.getSimpleName() + "s", entityIdGot));
		} else if((Node.class.getSimpleName() + "s").equalsIgnoreCase(strClassName)) {
			ProcessDefinition processDefinition = entityManager.find(ProcessDefinition.class, entityIdGot);
			root = new TreeNode(getProcessDefinitionTree(processDefinition).getTreeNodeByTypeAndId(Node.class.getSimpleName() + "s", entityIdGot));
		} else if(Swimlane.class.getSimpleName().equalsIgnoreCase(strClassName)) {
			// A swimlane id is resolved to its definition through the task management definition,
			// then its node is looked up in that definition's tree.
			Swimlane swimlane = entityManager.find(Swimlane.class, entityIdGot);
			ProcessDefinition processDefinition = swimlane.getTaskMgmtDefinition().getProcessDefinition();
			root = new TreeNode(getProcessDefinitionTree(processDefinition).getTreeNodeByTypeAndId(Swimlane.class.getSimpleName(), entityIdGot));
		} else if(Node.class.getSimpleName().equalsIgnoreCase(strClassName) ||
			TaskNode.class.getSimpleName().equalsIgnoreCase(strClassName) ||
			StartState.class.getSimpleName().equalsIgnoreCase(strClassName) ||
			EndState.class.getSimpleName().equalsIgnoreCase(strClassName) ||
			Fork.class.getSimpleName().equalsIgnoreCase(strClassName) ||
			Join.class.getSimpleName().equalsIgnoreCase(strClassName) ||
			Merge.class.getSimpleName().equalsIgnoreCase(strClassName) ||
			MailNode.class.getSimpleName().equalsIgnoreCase(strClassName) ||
			MilestoneNode.class.getSimpleName().equalsIgnoreCase(strClassName) ||
			ProcessState.class.getSimpleName().equalsIgnoreCase(strClassName) ||
			SuperState.class.getSimpleName().equalsIgnoreCase(strClassName) ||
			Decision.class.getSimpleName().equalsIgnoreCase(strClassName) ||
			State.class.getSimpleName().equalsIgnoreCase(strClassName)) {
			// All jBPM node subtypes are loaded through Node and looked up in the tree under the
			// type name the caller passed.
			Node node = entityManager.find(Node.class, entityIdGot);
			ProcessDefinition processDefinition = node.getProcessDefinition();
			root = new TreeNode(getProcessDefinitionTree(processDefinition).getTreeNodeByTypeAndId(strClassName, entityIdGot));
		}
		// Any other class name leaves root null.
		return root;
	}

	// Builds a fixed two-group tree: the definition at the root, a "Nodes" group with one child
	// per node and task children under task nodes, and a "Swimlanes" group with one child per
	// swimlane.
	private TreeNode getProcessDefinitionTree(ProcessDefinition processDefinitionGot) {
		TreeNode nodeRoot = new TreeNode();
		nodeRoot.setId(processDefinitionGot.getId());
		nodeRoot.setName(processDefinitionGot.getName());
		nodeRoot.setType(ProcessDefinition.class.getSimpleName());
		nodeRoot.setImage(ProcessDefinition.class.getSimpleName() + ".png");
		nodeRoot.setContextmenu("properties,calculateCPM");
		// The group node takes the definition's id, which is what lets the "Nodes" branch of the
		// public method find it by definition id.
		TreeNode nodeNodes = new TreeNode();
		nodeNodes.setId(processDefinitionGot.getId());
		nodeNodes.setName(Node.class.getSimpleName() + "s");
		nodeNodes.setType(Node.class.getSimpleName() + "s");
		nodeNodes.setImage(Node.class.getSimpleName() + "s.png");
		for(Node node : processDefinitionGot.getNodes()) {
			TreeNode nodeNode = new TreeNode();
			nodeNode.setId(node.getId());
			nodeNode.setName(node.getName());
			nodeNode.setType(node.getClass().getSimpleName());
			nodeNode.setImage(node.getClass().getSimpleName() + ".png");
			nodeNode.setContextmenu("properties");
			nodeNodes.addChild(nodeNode);
			// isAssignableFrom also matches subclasses of TaskNode, so their tasks are listed as
			// well.
			if(TaskNode.class.isAssignableFrom(node.getClass())) {
				for(Task task : ((TaskNode)node).getTasks()) {
					TreeNode nodeTask = new TreeNode();
					nodeTask.setId(task.getId());
					nodeTask.setName(task.getName());
					nodeTask.setType(Task.class.getSimpleName());
					nodeTask.setImage(Task.class.getSimpleName() + ".png");
					nodeNode.addChild(nodeTask);
				}
			}
		}
		nodeRoot.addChild(nodeNodes);
		// Swimlane entries get a checkAssignment menu entry next to properties, while plain nodes
		// only get properties.
		TreeNode nodeSwimlanes = new TreeNode();
		nodeSwimlanes.setId(processDefinitionGot.getId());
		nodeSwimlanes.setName(Swimlane.class.getSimpleName() + "s");
		nodeSwimlanes.setType(Swimlane.class.getSimpleName() + "s");
		nodeSwimlanes.setImage(Swimlane.class.getSimpleName() + "s.png");
		for(Swimlane swimlane : processDefinitionGot.getTaskMgmtDefinition().getSwimlanes().values()) {
			TreeNode nodeSwimlane = new TreeNode();
			nodeSwimlane.setId(swimlane.getId());
			nodeSwimlane.setName(swimlane.getName());
			nodeSwimlane.setType(Swimlane.class.getSimpleName());
			nodeSwimlane.setImage(Swimlane.class.getSimpleName() + ".png");
			nodeSwimlane.setContextmenu("properties,checkAssignment");
			nodeSwimlanes.addChild(nodeSwimlane);
		}
		nodeRoot.addChild(nodeSwimlanes);
		return nodeRoot;
	}

	/** @see ProcessDefinitionManager#recalculateEscalationStatus(Long) */
	@Override
	@WebMethod(exclude=true)
	public ProcessDefinition recalculateEscalationStatus(
			Long processDefinitionIDGot) {
		// Start time for the duration that is logged at the end.
		long duration = System.currentTimeMillis();
		ProcessDefinition processDefinitionGot = entityManager
				.find(ProcessDefinition.class, processDefinitionIDGot);
		processDefinitionGot.setEscalationStatus(0);
		// Groups the open node instances (started, not ended, not archived) of every instance
		// whose definition has this name, across all versions, and returns per instance the
		// earliest calSEZ and calSAZ.
		Query qSelect = entityManager
				.createQuery("SELECT min(calSEZ) , min(calSAZ) FROM "
						+ NodeInstance.class.getName()
						+ " as node WHERE realStart IS NOT null AND realEnd IS null AND node.archive = false AND node.processInstance.processDefinition.name = :pdName GROUP By node.processInstance");

		qSelect.setParameter("pdName", processDefinitionGot.getName());
		List<Object[]> lResults = (List<Object[]>) qSelect.getResultList();
		Long countUnCriticalInstances = 0L;
		Long countRatherCriticalInstances = 0L;
		Long countCriticalInstances = 0L;
		Calendar now = Calendar.getInstance();
		// Each instance falls into exactly one bucket, tested in order. Example: now 10:00, min
		// calSEZ 09:00 means critical; calSEZ 11:00 with calSAZ 09:30 means rather critical; both
		// later than now means uncritical. Calendar.after(null) is false, so a missing calSEZ
		// never counts as critical, and an instance with no calSAZ that is not critical is not
		// counted at all.
		for (Object[] row : lResults) {
			Calendar minSEZ = (Calendar) row[0];
			Calendar minSAZ = (Calendar) row[1];
			if (now.after(minSEZ))
				countCriticalInstances++;
			else if (now.after(minSAZ))
				countRatherCriticalInstances++;
			else if( minSAZ != null)
				countUnCriticalInstances++;
		}
		// The worst bucket decides: one critical instance and five uncritical ones give status 3,
		// and no counted instance gives 0.
		if (countCriticalInstances > 0)
			processDefinitionGot.setEscalationStatus(3);
		else if (countRatherCriticalInstances > 0)
			processDefinitionGot.setEscalationStatus(2);
		else if (countUnCriticalInstances > 0)
			processDefinitionGot.setEscalationStatus(1);
		else
			processDefinitionGot.setEscalationStatus(0);

		// The three counts and the timestamp are set on the entity returned by find, so they
		// change the managed instance.
		processDefinitionGot
				.setCountOfCriticalProcessInstances(countCriticalInstances);
		processDefinitionGot
				.setCountOfRatherCriticalProcessInstances(countRatherCriticalInstances);
		processDefinitionGot
				.setCountOfUnCriticalProcessInstances(countUnCriticalInstances);
		processDefinitionGot.setLastEscalationStatusUpdate(Calendar
				.getInstance());
		// Logged at warn level, with the elapsed time in milliseconds.
		logger.warn("Escalation status for " + processDefinitionGot.getName()
				+ " took " + (System.currentTimeMillis() - duration));
		return processDefinitionGot;
	}

	/** @see ProcessDefinitionManager#findProcessDefinitionBySignavioID(String) */
	@Override
	@WebMethod(exclude=true)
	public ProcessDefinition findProcessDefinitionBySignavioID(
			String strSignavioId) {
		// Query by external id without a client filter, built through QueryHelper with this bean;
		// the single result comes from QueryHelper.getSingleResult.
		Query q = QueryHelper
				.createQuery("SELECT pd FROM "
						+ ProcessDefinition.class.getName()
						+ " pd WHERE pd.signavioId = :signavioId", this);
		q.setParameter("signavioId", strSignavioId);
		return (ProcessDefinition) QueryHelper.getSingleResult(q);
	}
	
	/** @see ProcessDefinitionManager#getProcessDefinitionsWithoutRulesForUser(Long) */
	@Override
	@WebMethod
	public List<ProcessDefinition> getProcessDefinitionsWithoutRulesForUser(Long idUserGot) {		
		// The user is looked up by id, and all ids in the query come from that user and their
		// client.
		User userGot = entityManager.find(User.class, idUserGot);
			
		List<ProcessDefinition> pds = new ArrayList<ProcessDefinition>();
		
		if (userGot != null){
			
			// Returns the latest version of each name in the user's client where the user,
			// directly or through a group, is a participant in some instance of that name, or is a
			// starter on any version of it (a starter permission held by the client id also
			// counts). Names with an AbsenceRule owned by the user are excluded.
			StringBuilder queryBuilder = new StringBuilder(
					"SELECT distinct pd FROM "
							 + ProcessDefinition.class.getName()
							+ " AS pd WHERE pd.client.id = :clientId AND pd.version = (SELECT max(def.version) FROM "
							+ " "
							+ ProcessDefinition.class.getName()
							+ " AS def WHERE def.client.id = :clientId AND def.name = pd.name )AND (pd.name "
							+ "IN (SELECT distinct pi.processDefinition.name FROM "
							+ ProcessInstance.class.getName()
							+ " AS pi WHERE pi.id IN (select crp.contextId from "
							+ ContextRolePermission.class.getName()
							+ " crp where crp.client.id = :clientId and crp.archive = false "
							+ "and crp.contextName = :ctxName and crp.contextId "
							+ "IS NOT NULL and crp.role in :ctxRoles "
							+ "and (crp.identity.id = :userId or crp.identity.id "
							+ "IN ( SELECT membership.parent.id FROM "
							+ Membership.class.getName()
							+ " membership WHERE membership.user.id = :userId)))) OR "
							+ "pd.name IN (SELECT distinct name FROM "
							+ ProcessDefinition.class.getName()
							+ " AS pd WHERE pd.id IN (select crpd.contextId from "
							+ ContextRolePermission.class.getName()
							+ " crpd where crpd.client.id = :clientId and crpd.archive = false and crpd.contextName = :ctxdName and crpd.contextId IS NOT NULL "
							+ "and crpd.role in :ctxdRoles and (crpd.identity.id = :userId or crpd.identity.id IN ( SELECT "
							+ "membership.parent.id FROM " + Membership.class.getName() + " "
							+ "membership WHERE membership.user.id = :userId)" +
								"or crpd.identity.id = :clientId) ))) "
							+ "AND pd.name not in "
							+ "(select ar.processDefinition.name from AbsenceRule ar where ar.ruleOwner.id = :userId)");


			// ctxName and ctxRoles apply to the instance permission branch, ctxdName and ctxdRoles
			// to the definition permission branch.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("clientId", userGot.getClient().getId());
			params.put("ctxName", ProcessInstance.class.getSimpleName());
			params.put("userId", userGot.getId());
			params.put("ctxRoles", Arrays.asList("participant"));
			params.put("ctxdName", ProcessDefinition.class.getSimpleName());
			params.put("ctxdRoles", Arrays.asList("starter"));
			
			Query query = QueryHelper.createQuery(queryBuilder.toString(), params, this, false, false, false, false, false,
					false, false);
			try {
				pds = query.getResultList();
			} catch (org.hibernate.QueryException e) {
				logger.warn(e.getMessage());
			}
		}

		// An empty result, or an unknown user, is returned as null, not as an empty list.
		if (pds.size() == 0) {
			pds = null;
		}
		return pds;
	}
	
	/** @see ProcessDefinitionManager#runConfigurableEsclation(String, String) */
	@Override
	@WebMethod
	public void runConfigurableEsclation(String strProcessDefintionName, String strNodeName) {
		// Delegates to the escalation manager, which looks up the definition and node by name.
		esclationManager.performConfigurableEscalationTimer(strProcessDefintionName, strNodeName);
	}
	
	
	/** @see ProcessDefinitionManager#cloneProcessDefinition(Long) */
	@Override
	@WebMethod
	public ProcessDefinition cloneProcessDefinition(Long processDefinitionId) {
		User currentUser = identityManager.getCurrentUser();
		Client currentClient = identityManager.getCurrentClient();
		// The source can be any version, not only the latest.
		ProcessDefinition sourcePD = entityManager.find(ProcessDefinition.class, processDefinitionId);
		if (sourcePD == null) {
			logger.error("There are no process definition with id : " + processDefinitionId);
			return null;
		}
		// Called directly on this bean, so the EscalationStatusCalculator interceptor of that
		// method does not run for this lookup.
		ProcessDefinition latestPd = findLatestProcessDefinitionByName(sourcePD.getName());
		try {
			ProcessDefinition target = sourcePD.clone();
			target.setCreationTimeStamp(Calendar.getInstance());
			target.setCreationUser(currentUser);
			target.setLastModificationTimeStamp(Calendar.getInstance());
			target.setClient(currentClient);
			// The copy is numbered after the latest version, not after the source. Example:
			// copying version 2 while version 4 is the latest gives version 5.
			target.setVersion(latestPd.getVersion() + 1);
			// The id is nulled so that persist inserts a new row instead of acting on the source's
			// identity.
			target.setId(null);
			entityManager.persist(target);
			// Runs after persist because the permissions are keyed on target.getId().
			createContextRolePermissions(target, currentUser);
			return target;
		}catch (CloneNotSupportedException e) {
			logger.error("Process Definition can't be cloned. Id " + processDefinitionId, e);
			return null;
		}
	}
	
	// For each of the owner, starter and deployer expressions, resolves the identities and
	// persists one context role permission per identity for the given definition.
	private void createContextRolePermissions(final ProcessDefinition processDefinitionGot, User currentUser) {
		// The client is taken from the user, not from identityManager.getCurrentClient().
		final Client client = currentUser.getClient();
		for (Identity identity : IdentityExpressionHelper.getIdentitiesFromIdentityExpression(
				processDefinitionGot.getOwnerExpression(), this)) {
			ContextRolePermission contextRolePermission = PermissionHelper.createContextRolePermission("owner",
					ProcessDefinition.class.getSimpleName(), processDefinitionGot.getId(), identity, currentUser, client, logger);
			entityManager.persist(contextRolePermission);
		}
		for (Identity identity : IdentityExpressionHelper.getIdentitiesFromIdentityExpression(
				processDefinitionGot.getStarterExpression(), this)) {
			ContextRolePermission contextRolePermission = PermissionHelper.createContextRolePermission("starter",
					ProcessDefinition.class.getSimpleName(), processDefinitionGot.getId(), identity, currentUser, client, logger);
			entityManager.persist(contextRolePermission);
		}
		for (Identity identity : IdentityExpressionHelper.getIdentitiesFromIdentityExpression(
				processDefinitionGot.getDeployerExpression(), this)) {
			ContextRolePermission contextRolePermission = PermissionHelper.createContextRolePermission("deployer",
					ProcessDefinition.class.getSimpleName(), processDefinitionGot.getId(), identity, currentUser,client, logger);
			entityManager.persist(contextRolePermission);
		}
	}


	@Override
	@WebMethod
	public void uploadFileToProcessDefinition(String processDefinitionName, String fileName, long fileSize,
			String contentType, String comment, InputStream inputStream) {
		User user = identityManager.getCurrentUser();
		// The caller must be logged in and hold the processmanager role; otherwise a LoomException
		// is thrown.
		if (user != null && identityManager.isUserInRole("processmanager")) {
			ProcessDefinition processDefinition = findLatestProcessDefinitionByName(processDefinitionName);
			if (processDefinition == null) {
				String message = String.format("There is no process definition for the %s ", processDefinitionName);
				logger.error(message);
				throw new LoomException(message);
			}
			// Each upload produces a new definition version, and the document is attached to that
			// copy, not to the version found by name.
			ProcessDefinition clonedProcessDefinition = cloneProcessDefinition(processDefinition.getId());
			if (clonedProcessDefinition == null) {
				String message = String.format("Can't create new version for the process definition for the %s ",
						processDefinitionName);
				logger.error(message);
				throw new LoomException(message);
			}
			try {
				// At most fileSize bytes are taken from the stream before the document is created
				// or replaced.
				byte[] content = readContent(inputStream, fileSize);
				documentManager.createOrReplaceDocument(clonedProcessDefinition.getId(), content, fileName,
						contentType, comment);
			} catch (Exception e) {
				logger.error(String.format("Error when creating the document with name %s for process definition %s (id %s)",
						fileName, processDefinitionName, processDefinition.getId()), e);
				// Every failure while reading or storing is logged with the definition's name and
				// the id of the version that was copied, then rethrown as a LoomException.
				throw new LoomException(e);
			}

		} else {
			throw new LoomException(String.format("The user %s/%s hasn't role '%s' so you can't upload using this account",
					user.getClient().getName(), user.getName(), "processmanager"));
		}
	}

	// Reads up to length bytes; a negative length raises an IOException, zero gives an empty
	// array, and an early end of stream returns the shorter content.
	private static byte[] readContent(InputStream inputStream, long length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid file size " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		long remaining = length;
		while (remaining > 0) {
			// Each read asks for at most 8192 bytes, so the int cast cannot overflow. Example:
			// length 20000 asks for 8192, 8192, then 3616.
			int read = inputStream.read(buffer, 0, (int) Math.min(buffer.length, remaining));
			if (read == -1) {
				break;
			}
			out.write(buffer, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}
	
	@Override
	@WebMethod(exclude=true)
	public void cloneContextRolePermissions(final ProcessDefinition source, final ProcessDefinition target) {
		// Finds every permission whose context is the source definition within the current client.
		final String ctxQuery = "select ctx from " + ContextRolePermission.class.getSimpleName()
				+ " ctx where ctx.client.id = :clientId and ctx.contextId = :pdId and ctx.contextName = :pd";
		Query q = entityManager.createQuery(ctxQuery);
		q.setParameter("clientId", identityManager.getCurrentClient().getId());
		q.setParameter("pd", ProcessDefinition.class.getSimpleName());
		q.setParameter("pdId", source.getId());
		List<ContextRolePermission> ctxList = q.getResultList();
		for (ContextRolePermission one : ctxList) {
			// Permissions held by archived identities are not copied.
			if (one.getIdentity().isArchive())
				continue;
			// The copy keeps role, context name, identity, creation user and client, and only
			// points the context id at the target.
			ContextRolePermission clone = PermissionHelper.createContextRolePermission(one.getRole(),
					one.getContextName(), target.getId(), one.getIdentity(), one.getCreationUser(), one.getClient(),
					logger);
			entityManager.persist(clone);
		}
	}
	
	@Override
	@WebMethod(exclude=true)
	public void cloneSectionNodeMappings(final ProcessDefinition source, final ProcessDefinition target) {
		// Mappings are copied in two passes: the ones tied to the source definition, then the ones
		// tied only to a source node. A CloneNotSupportedException ends both passes, and copies
		// already persisted stay persisted.
		try {
			// cloning actual PD
			List<SectionNodeMapping> mappings = nodeManager.findSectionNodeMappingByProcessDefinitionId(source.getId());
			for (SectionNodeMapping mapping : mappings) {
				SectionNodeMapping mappingClone = (SectionNodeMapping) mapping.clone();
				mappingClone.setProcessDefinition(target);
				entityManager.persist(mappingClone);
			}

			// cloning actual Nodes without definition
			for (Node node : source.getNodes()) {
				// Each source node is matched to the target node with the same name.
				List<SectionNodeMapping> nodeMappings = nodeManager
						.findActualSectionNodeMappingByNodeWithoutProcessDefinition(node);
				if (nodeMappings.size() > 0) {
					Node targetNode = target.getNode(node.getName());
					for (SectionNodeMapping mapping : nodeMappings) {
						SectionNodeMapping mappingClone = (SectionNodeMapping) mapping.clone();
						mappingClone.setNode(targetNode);
						entityManager.persist(mappingClone);
					}
				}
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	@WebMethod(exclude=true)
	public void cloneXmlForm(final ProcessDefinition source, final ProcessDefinition target) {
		// Nothing happens when the source has no XML form.
		if (source.getXmlForm() != null) {
			Document<?> document = source.getXmlForm();
			try {
				Document clonedDocument = document.clone();
				clonedDocument.setContentType(document.getContentType());
				// The copy is placed in the source definition's parent folder, with the same
				// content type.
				clonedDocument.setParentFolder(source.getParentFolder());
				try {
					// Any failure while copying the content is logged and rethrown as a
					// LoomException, so the copy is not persisted.
					clonedDocument.setContent(document.getContent(), entityManager, identityManager, logger);
				} catch (Exception e) {
					logger.error(e);
					throw new LoomException(e);
				}
				entityManager.persist(clonedDocument);
				// The target receives the new document only after it has been persisted.
				target.setXmlForm(clonedDocument);
			} catch (CloneNotSupportedException e1) {
				logger.error(e1);
			}
		}
	}

	@Override
	public Boolean hasHtmlForm(final ProcessDefinition processDefinition) {
		// Starts from true, so an HTML form is assumed unless both conditions further down hold.
		Boolean hasHtmlForm = true;
		if (processDefinition == null) {
			return false;
		}
		Document<?> smartForm = null;
		smartForm = processDefinition.getXmlForm();
		boolean smartFormIncluded = false;
		if (smartForm != null) {
			try {
				// The smart form document is read as text through the document manager and parsed
				// as UTF-8 XML.
				ByteArrayInputStream bais = new ByteArrayInputStream(documentManager
						.getDocumentStringContent(smartForm.getId()).getBytes("UTF-8"));
				if (bais != null) {
					org.w3c.dom.Document sf = null;
					sf = XmlUtil.parseXmlInputStream(bais);
					// Only the attributes of the first "form" element are checked.
					NamedNodeMap nm = sf.getElementsByTagName("form").item(0).getAttributes();
					// The smart form counts as included unless its class attribute equals
					// "onlySmartFormIndex", ignoring case.
					if (nm.getNamedItem("class") == null
							|| !nm.getNamedItem("class").getNodeValue().equalsIgnoreCase("onlySmartFormIndex"))
						smartFormIncluded = true;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (DOMException e) {
				e.printStackTrace();
			}
		}
		// Returns false only when no included smart form was found and a "form-provider" property
		// is set. Example: a form with class "onlySmartFormIndex" plus a configured provider gives
		// false; without the property the answer is always true.
		if (!smartFormIncluded && DefaultConfiguration.getPropertyValue("form-provider") != null)
			hasHtmlForm = false;
		return hasHtmlForm;
	}
	
	/** @see ProcessDefinitionManager#findLatestStartableProcessDefinitionByName(String) */
    @Override
	public ProcessDefinition findLatestStartableProcessDefinitionByName(String pdName) {
		ProcessDefinition res = null;
		// Only the starter context role grants visibility here, and no sorting subject is set.
		contextualSubject = new ContextualSubject(identityManager.getCurrentUser());
		contextualSubject.add(new ContextualSubjectItem(ProcessDefinition.class, "pd", Arrays.asList("starter")));

		String strQuery = "SELECT pd FROM " + ProcessDefinition.class.getName() + " pd ";

		strQuery += "LEFT JOIN pd.translations localeMatch ";
		strQuery += "LEFT JOIN pd.defaultTranslations localeDef ";
		// def.name = :pdName together with def.name = pd.name limits the result to the highest
		// published, non-deleted version of that name.
		strQuery += "WHERE pd.client = :client AND pd.archive = false AND pd.version = (SELECT max(def.version) FROM ";
		strQuery += ProcessDefinition.class.getName()
				+ " AS def WHERE def.name = pd.name AND def.name = :pdName AND def.deleted = false AND def.published "
				+ "= true AND def.client = :client)";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("client", identityManager.getCurrentClient());
		params.put("pdName", pdName);
		Query query = QueryHelper.createQuery(strQuery.toString(), params, this, false, false, false, false, false,
				false, false);
		// Subjects are cleared before execution, as in buildProcessDefinitionsList.
		resetSubjects();
		List<ProcessDefinition> processDefinitions = query.getResultList();
		// Only the first row is kept and has its variables replaced; an empty result returns null.
		if (!processDefinitions.isEmpty()) {
			res = processDefinitions.get(0);
			// replace variables in PD Descriptions
			replaceVariablesInDescription(res);
		}
		return res;
	}
}
