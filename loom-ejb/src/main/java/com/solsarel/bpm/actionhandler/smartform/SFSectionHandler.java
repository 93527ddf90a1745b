/*
 * Builds the smart form for a jBPM execution context as a DOM and writes it to a stream, hiding,
 * disabling or lock-marking its sections for the current user. writeSmartFormXML loads the form
 * document from the process definition, picks the node whose section mappings apply, and asks
 * handleMultiAccess whether the form is locked as a whole. Either way handleSmartForm then applies
 * per-section read, write and lock rules, and serializeDOM writes the result once. Read and write
 * rights come from expression lists that processExprL resolves to users through IdentityManager,
 * swimlanes and client queries. All per-request state lives in instance fields set at the start of
 * writeSmartFormXML, so the private helpers depend on that call having run first.
 */
package com.solsarel.bpm.actionhandler.smartform;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.beans.SectionNodeMappingManager;
import com.solsarel.bpm.entities.SectionLock;
import com.solsarel.bpm.entities.SectionNodeMapping;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.webservice.WSEntity;
import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;
import com.sun.org.apache.xpath.internal.XPathAPI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.Context;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.xml.transform.TransformerException;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.util.XmlUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SFSectionHandler implements SmartFormHandler{
	
	private Context jndiContext;
	private DocumentManager docManager;
	private NodeManager nodeManager;
	private IdentityManager identityManager;
	private SectionNodeMappingManager snmm;
	private Document smartform;
	/**
	 * Parsed form document; every method edits this same DOM in place, so changes made by an
	 * earlier handleSmartForm call persist into later ones.
	 */
	private org.w3c.dom.Document sf;
	private ExecutionContext executionContext;
	//TODO: wenn isSearchRequest == true, dann lock holen ???
	private boolean isSearchRequest = false;
	/**
	 * Set only when the context has a task; together with nodeId it decides in handleSmartForm
	 * whether node-level or definition-wide mappings are used.
	 */
	private boolean taskInstanceGot = false;
	/**
	 * Left unchanged when the context has no process instance; the lock lookups pass it.
	 */
	private long processInstanceId;
	/**
	 * 0 means no node was resolved, which handleSmartForm treats as "use all mappings of the
	 * process definition".
	 */
	private long nodeId;
	@Override
	public void writeSmartFormXML(OutputStream os,ExecutionContext executionContextGot, boolean isSearchRequestGot) throws Exception {
		// Services are looked up again on each call and kept in fields for the private helpers.
		executionContext = executionContextGot;
		jndiContext = JNDIHelper.getJNDIContext(executionContext);
		docManager = JNDIHelper.getJNDIObject(DocumentManager.class, jndiContext);
		nodeManager = JNDIHelper.getJNDIObject(NodeManager.class, jndiContext);
		identityManager = JNDIHelper.getJNDIObject(IdentityManager.class, jndiContext);
		snmm = JNDIHelper.getJNDIObject(SectionNodeMappingManager.class, jndiContext);
		smartform = executionContext.getProcessDefinition().getXmlForm();
		this.isSearchRequest = isSearchRequestGot;
		if (smartform != null) {
			// The form content is encoded as UTF-8 before parsing; without a form document nothing
			// at all is written to os.
			ByteArrayInputStream bais = new ByteArrayInputStream(docManager.getDocumentStringContent(smartform.getId()).getBytes("UTF-8"));
			// sf entspricht dem smartform (XML) File
			sf = XmlUtil.parseXmlInputStream(bais);
			if (executionContext.getProcessInstance() != null)
				processInstanceId = executionContext.getProcessInstance().getId();
			if (executionContext.getTaskInstance() != null) {
				nodeId = executionContext.getTaskInstance().getNodeInstance().getNode().getId();
				taskInstanceGot = true;
			}
			// Without a process instance and outside a search, the start state is used, overriding
			// any task node; a search without an instance keeps nodeId as set so far, 0 if there
			// is no task.
			if ((executionContext.getProcessInstance() == null) && (!isSearchRequest)) {
				nodeId = executionContext.getProcessDefinition().getStartState().getId();
			}
			// Beendeter Prozess: nodeId aus Task bzw. Root-Token ermitteln
			if (executionContext.getProcessInstance() != null) {
				ProcessInstance processInstance = executionContext.getProcessInstance();
				if (processInstance.getEnd() != null) {
					if (executionContext.getTaskInstance() != null) {
						nodeId = executionContext.getTaskInstance().getNodeInstance().getNode().getId();
						// Prozess beendet: alle Sections deaktivieren
						NodeList nodeList = XPathAPI.selectNodeList(sf, "//*[@class=\"" + SECTION_CLASS_NAME + "\"]");
						for(int i = 0; i < nodeList.getLength(); i++) {
							Node sectionNode = nodeList.item(i);
							// handleSmartForm is evaluated for each section as the second
							// argument, so its textarea and locking changes run on sf again each
							// time; setSectionNodeDisabled does not read the returned document.
							setSectionNodeDisabled(sectionNode, handleSmartForm());
						}
					} else {
						// An ended process without a task takes its mappings from the root token's
						// current node, and its sections are not disabled here.
						nodeId = executionContext.getProcessInstance().getRootToken().getNode().getId();
					}
				}
			}
			
			// handleMultiAccess returns false after it has already written the fully locked form
			// itself, so only the true branch serializes here and exactly one document reaches os.
			if(handleMultiAccess(os, bais)){
				org.w3c.dom.Document smartFormDocument = handleSmartForm();
				bais.close();
				serializeDOM(smartFormDocument, os);
			}
		}
	}

	private org.w3c.dom.Document handleSmartForm() throws TransformerException, IOException {
		List<SectionNodeMapping> actualSectionNodeMapping = new ArrayList<SectionNodeMapping>();
		//Ohne Task und ohne Node werden die Mappings der gesamten Prozessdefinition verwendet.
		//0 ist der Default-Wert
		if((taskInstanceGot) || (nodeId != 0)){
			actualSectionNodeMapping.addAll(nodeManager.findActualSectionNodeMappingByNode(nodeId));
		}else{
			actualSectionNodeMapping.addAll(nodeManager.findSectionNodeMappingByProcessDefinitionId(executionContext.getProcessDefinition().getId()));
		}
	
		//In jedes Textarea wird ein Leerzeichen eingefügt
		NodeList nodeListTextArea = sf.getElementsByTagName("textarea");
		for(int i=0; i < nodeListTextArea.getLength(); i++){
			Node textArea = nodeListTextArea.item(i);
			// DOM elements always report a null node value, so each textarea is replaced by a deep
			// clone carrying an extra " " text node; each further call appends one more space.
			if(textArea.getNodeValue() == null){	
				Node textArea2 = textArea.cloneNode(true);
				textArea2.appendChild(sf.createTextNode(" "));
				textArea.getParentNode().replaceChild(textArea2, textArea);
			}
		}

		//Selektiere Alle Node, die als Klasse section haben
		NodeList nodeList = XPathAPI.selectNodeList(sf, "//*[@class=\""+SECTION_CLASS_NAME+"\"]");
		//Erhalte die Basis-Element für dieses Dokument
		Element formTag = (Element)XPathAPI.selectSingleNode(sf, "/form");
		//Setze data-bootstrap wenn noch nicht vorhanden
		if(!formTag.hasAttribute("data-bootstrap")) {
			// The form root must be a /form element, otherwise formTag is null and this line
			// throws. An existing data-bootstrap is kept; only a missing one gets the configured
			// form-bootstrap value.
			formTag.setAttribute("data-bootstrap", DefaultConfiguration.getPropertyValue("form-bootstrap"));
		}
		
		// No mappings means no restrictions: every section stays readable and writable and is
		// marked as unlocked.
		if(actualSectionNodeMapping.isEmpty()){
			for(int i=0; i< nodeList.getLength(); i++){
				((Element)nodeList.item(i)).setAttribute("lockedBy", "false");
			}
			return sf;
		}else{
			return handleLocking(sf, nodeList, actualSectionNodeMapping);
		}
	}

	/**
	 * For each section element, gathers its mapping's read and write expressions, removes the
	 * section if the current user cannot read it, disables it if they cannot write, then applies
	 * section locks where a mapping enables locking.
	 */
	private org.w3c.dom.Document handleLocking(org.w3c.dom.Document smartFormDocument, NodeList nodeList, List<SectionNodeMapping> actualSectionNodeMapping) throws TransformerException {
		boolean formLocking = false;
		for(int i=0; i < nodeList.getLength(); i++){
			Node currNode = nodeList.item(i);
			String currNodeName = ((Element)currNode).getAttribute("id");
			//An diesem Punkt gibt es mehrere Daten, ist es ein Snapshot: processDefinitionId gesetzt - andernfalls nur daten für dieses State
			Map<String, SectionNodeMapping> nodeMapping = getSectionNodeMappingMap(actualSectionNodeMapping);
			Set<String> keySet = nodeMapping.keySet();
			List<String> readExprL = new ArrayList<String>();
			List<String> writeExprL = new ArrayList<String>();
			boolean lockable = false;
			for(String s : keySet){
				if(nodeMapping.get(s).getSection().equals(currNodeName)){
					// Any section with locking enabled also marks the whole form with data-locking
					// below.
					if (nodeMapping.get(s).isLockingActive()) {
						lockable = true;
						formLocking = true;
					}
					readExprL.add(nodeMapping.get(s).getReadExpression());
					writeExprL.add(nodeMapping.get(s).getWriteExpression());
				}
			}				
			
			// An empty expression list grants the current user alone, so a section without a
			// mapping stays visible and editable for them.
			Map<Long, User> readIdentitys = processExprL(readExprL);

			Map<Long, User> writeIdentitys = processExprL(writeExprL);
			
			User currentUser = identityManager.getCurrentUser();
			
			if (isSearchRequest) {
				if(!readIdentitys.containsKey(currentUser.getId())){
					// A removed section still goes through the lock handling below, but the
					// detached node no longer appears in the output.
					currNode.getParentNode().removeChild(currNode);
				}
				//Bei der Suche muss kein Feld verriegelt werden
				lockable = false;
			} else {
				if(!readIdentitys.containsKey(currentUser.getId())){
					currNode.getParentNode().removeChild(currNode);
				}
				
				if(!writeIdentitys.containsKey(currentUser.getId())){
					setSectionNodeDisabled(currNode, smartFormDocument);
				}
			}
			
			SectionLock lock = null;
			try {
				// In a search, write rights are not checked and no section is locked.
				if(!lockable) {
					((Element)currNode).setAttribute("lockedBy", "false");
				} else {
					// Without a process instance no lock can exist, so a lockable section is then
					// disabled.
					lock = (executionContext.getProcessInstance() == null) ? null : snmm.getSingleLock(currNodeName, processInstanceId);
					if(lock!=null){
						//Erhalte Firstname / lastname auf einen Strich
						String firstname = lock.getCreationUser().getNamefirst();
						String lastname = lock.getCreationUser().getNamelast();
						String username = lock.getCreationUser().getName();
										
						// Example: firstname "F", lastname "L", username "u" gives "F L (u)"; if
						// either name part is null only "u" is shown.
						String name = (firstname != null) && (lastname != null) ? firstname + " " + lastname + " (" + username + ")" : username;
						((Element)currNode).setAttribute("lockedBy", name);
						//der den Lock besitzt brauch keine Verriegelung durchzuführen
						if(!lock.getCreationUser().getId().equals(currentUser.getId())){
							setSectionNodeDisabled(currNode, smartFormDocument);
						}
					}else{
						// A lockable section whose lock nobody holds is disabled for everyone, the
						// current user included.
						setSectionNodeDisabled(currNode, smartFormDocument);
					}
				}
			} catch (Exception e1) {
				// The failure is printed and the loop goes on, so the remaining sections are still
				// processed while this one may lack a lockedBy attribute.
				e1.printStackTrace();
			}
		}
		//setze das Datenattribut in abhängigkeit was zu zurückzuverriegeln ist.
		if(formLocking){
			((Element) XPathAPI.selectSingleNode(sf,  "/form")).setAttribute("data-locking", "true");
		}
		return smartFormDocument;
	}
	
	/**
	 * Keys are section ids in a TreeMap. A later mapping replaces an earlier one for the same
	 * section unless it carries a process definition; e.g. [A with definition, A without] keeps
	 * the second, [A without, A with definition] keeps the first.
	 */
	private Map<String, SectionNodeMapping> getSectionNodeMappingMap(List<SectionNodeMapping> sectionNodeMappingList) {
		Map<String, SectionNodeMapping> map = new TreeMap<String, SectionNodeMapping>();
		for(SectionNodeMapping sectionNodeMapping : sectionNodeMappingList) {
			if(map.containsKey(sectionNodeMapping.getSection()) && (sectionNodeMapping.getProcessDefinition() != null)) {
				//do nothing to keep old state
			} else {
				map.put(sectionNodeMapping.getSection(), sectionNodeMapping);
			}
		}
		return map;
	}

	/**
	 * Disables every textarea, input, button and select below the section, then the section
	 * element itself.
	 */
	private void setSectionNodeDisabled(Node newSectionNode, org.w3c.dom.Document smartFormDocument) throws TransformerException {
		//Selektiere alle textareas, inputs, buttons oder selects unterhalb von diesem section
		NodeList list = XPathAPI.selectNodeList(newSectionNode, ".//textarea|.//input|.//button|.//select");
		//setze Unterelemente auf disabeled
		for(int i = 0; i< list.getLength(); i++){
			((Element)list.item(i)).setAttribute("disabled", "disabled");
		}
		//Setze den Eltern der gefunden Elemente, d.h. die section, ebenso auf disabled
		((Element)newSectionNode).setAttribute("disabled", "disabled");
	}	
	
	/**
	 * Resolves ';'-separated expressions to users keyed by id: entries containing '!' go to a deny
	 * map, the rest to an allow map, and denied ids are removed at the end, so a deny beats an
	 * allow from any expression. An empty list allows only the current user; a list holding only
	 * nulls allows no one.
	 */
	private Map<Long, User> processExprL(List<String> strExprL)
	{
		//self
		User me = identityManager.getCurrentUser();
		
		Map<Long, User> allowed = new HashMap<Long, User>();
		Map<Long, User> denied = new HashMap<Long, User>();

		if (strExprL.isEmpty()){
			allowed.put(me.getId(), me);
		}
		
		for(String strExpr : strExprL){
			if (strExpr == null) {
				continue;
			}
			//User;Grup11;Test1;...
			String[] splitExpr = strExpr.split(";");		
			
			//Prüfe anhand der Expression, ob es sich um einen User, einen Swimlane oder eine Gruppe handelt
			for(String expr : splitExpr){
					if(expr.contains("!")){
						//ausgeschlossene Identität
						expr = expr.replace("!", "");
						List<Identity> tmpIdentity = identityManager.getIdentitiesByExpression(expr);
						// Any entry whose lower-cased text contains "swimlane" also gets that
						// swimlane's actor or assigned identities added.
						if (expr.toLowerCase().contains("swimlane")) {
							getSwimlaneIdentity(tmpIdentity, expr, executionContext, identityManager);
						}
						mapIdentities(denied, tmpIdentity, identityManager, expr, me);	
					} else {
						List<Identity> tmpIdentity = identityManager.getIdentitiesByExpression(expr);
						if (expr.toLowerCase().contains("swimlane")) {
							getSwimlaneIdentity(tmpIdentity, expr, executionContext, identityManager);
						}
						mapIdentities(allowed, tmpIdentity, identityManager, expr, me);
					}
			}
		}

		Set<Long> keySet = denied.keySet();
		for(Long l : keySet){
			allowed.remove(l);
		}
		return allowed;
	}
	
	/**
	 * Takes the name between the first '(' and the next ')', e.g. "swimlane(review)" gives
	 * "review"; an entry without '(' throws ArrayIndexOutOfBoundsException. A runtime swimlane
	 * instance supplies its pooled actor, else its actor; only if neither is found is the
	 * definition's assignment configuration used.
	 */
	private void getSwimlaneIdentity(List<Identity> listGot, String exprGot , ExecutionContext executionContextGot, IdentityManager imGot){
		boolean foundActor = false;
		String swimlaneName = exprGot.split("\\(")[1].split("\\)")[0];		
		
		if (executionContextGot.getTaskMgmtInstance() != null){
			//der erzeugte Swimlane hat einen (pooled)Actor
			SwimlaneInstance si = executionContextGot.getTaskMgmtInstance().getSwimlaneInstance(swimlaneName);
			if (si != null && si.getPooledActor() != null){
				listGot.add(si.getPooledActor());
				foundActor = true;
			}else if(si != null && si.getActor() != null){
				listGot.add(si.getActor());
				foundActor = true;
			}
		}
		if (!foundActor){
			Swimlane si = executionContextGot.getProcessDefinition().getTaskMgmtDefinition().getSwimlane(swimlaneName);
			if((si != null) && (si.getAssignmentDelegation() != null)){
				//der erstellte Swimlane hat eventuell ein AssignmentDelegation-Mechanismus 
				String assignmentDelegation = si.getAssignmentDelegation().getConfiguration();
				// The expression is the text between the first '>' and the next '<', e.g.
				// "<expression>abc</expression>" yields "abc".
				String expr = assignmentDelegation.split(">")[1].split("<")[0];
				listGot.addAll(imGot.getIdentitiesByExpression(expr));							
			}
		}
	}
	
	/**
	 * The exact entry "*" maps only the current user and ignores the resolved identities, so "!*"
	 * denies the current user. Otherwise users are added directly, groups expand to their users
	 * and clients to their non-archived users via a JPQL query; putting by id collapses
	 * duplicates.
	 */
	private void mapIdentities(Map<Long, User> mapGot, List<Identity> listGot, IdentityManager imGot, String exprGot, User me)
	{
		List<User> users = new ArrayList<User>();
		if (exprGot.equals("*")) {
			users.add(me);
		} else {
			//erstelle ein temporäres Set und leite daraus alle User weiter
			for(Identity identity : listGot){
				if(identity instanceof User){
					users.add((User)identity);
				}else if(identity instanceof Group){
					users.addAll(identityManager.getUsersByGroup(identity.getName()));
				} else if (identity instanceof Client) {
					EntityManager em = executionContext.getJbpmContext().getEntityManager();
					final Query query = em.createQuery("select u from " + User.class.getName() + " u where u.client = :client and u.archive = false");
					query.setParameter("client", identity);
					@SuppressWarnings("unchecked")
					List<User> tmpList = query.getResultList();
					users.addAll(tmpList);
				}
			}
		}
		
		//Map für das Identifizieren der Duplikaten
		for(User user : users){
			mapGot.put(user.getId(), user);
		}
	}
	
	/**
	 * Keeps the document's doctype ids if present and writes CRLF line ends, indented output
	 * without wrapping (line width 0), preserved whitespace, retained comments and XHTML media
	 * type.
	 */
	public void serializeDOM(org.w3c.dom.Document smartFormDocumentGot, OutputStream osSmartFormGot) throws IOException {
		// serialize DOM tree
		OutputFormat format = new OutputFormat();
		if (smartFormDocumentGot.getDoctype() != null) {
			format.setDoctype(smartFormDocumentGot.getDoctype().getPublicId(), smartFormDocumentGot.getDoctype().getSystemId());
		}
		format.setLineSeparator("\r\n");
		format.setIndenting(true);
		format.setLineWidth(0);
		format.setPreserveSpace(true);
		format.setOmitComments(false);
		format.setMediaType("XHTML");
		
		XMLSerializer serializer = new XMLSerializer(osSmartFormGot, format);
		serializer.asDOMSerializer();
		serializer.serialize(smartFormDocumentGot);
	}
	
	/**
	 * Only an open task can lock the whole form. The multiAccess attribute maps true, false and
	 * auto to multi, single and single-auto; a missing or other value falls back to the configured
	 * form-access-mode. Returns false after writing the output itself when the form lock is
	 * missing or held by another user.
	 */
	private Boolean handleMultiAccess(OutputStream os, ByteArrayInputStream bais) throws Exception {
		if (executionContext.getTaskInstance() != null && executionContext.getTaskInstance().isOpen()) {
			String multiAccess = null;
			Node multiAccessNode = XPathAPI.selectSingleNode(sf, "/form/@multiAccess");
			multiAccess = (multiAccessNode != null) ? multiAccessNode.getNodeValue() : null;
			String accessMode = null;
			if("true".equalsIgnoreCase(multiAccess)) {
				accessMode = "multi";
			} else if("false".equalsIgnoreCase(multiAccess)) {
				accessMode = "single";
			} else if("auto".equalsIgnoreCase(multiAccess)) {
				accessMode = "single-auto";
			} else {
				accessMode = DefaultConfiguration.getPropertyValue("form-access-mode");
			}
			 
			if(!"multi".equalsIgnoreCase(accessMode)) {
				SectionLock lock = null;
				// A mode other than single or single-auto leaves lock null, so that form is
				// rendered fully locked with lockedBy "UNLOCK_ME".
				switch (accessMode) {
				case "single" : 
					lock = snmm.getSingleLock("SYS.MULTIACCESS", processInstanceId); 
					break;
				case "single-auto" : 
					lock = snmm.getLock("SYS.MULTIACCESS", processInstanceId);
					break;
				default:
					break;
				}
				
				Element formTag = (Element)XPathAPI.selectSingleNode(sf, "/form");
				// getAttribute returns "" for a missing attribute, so an absent multiAccess is
				// written out as "false".
				if("".equalsIgnoreCase(formTag.getAttribute("multiAccess"))) {
					formTag.setAttribute("multiAccess", "false");
				}
				User currentUser = identityManager.getCurrentUser();
				((Element) XPathAPI.selectSingleNode(sf, "/form")).setAttribute("data-locking", "true");
				
				if (lock == null) {
					((Element) XPathAPI.selectSingleNode(sf, "/form")).setAttribute("lockedBy", "UNLOCK_ME");
					lockAllAndSerializeDOM(os, bais);
					return false;
				} else if (lock != null && !(lock.getCreationUser().getId().equals(currentUser.getId()))) {
					((Element) XPathAPI.selectSingleNode(sf, "/form")).setAttribute("lockedBy", lock.getCreationUser().getLabel());
					lockAllAndSerializeDOM(os, bais);
					return false;
				} 
			}
		}
		// Reached with no open task, in multi mode, or when the current user owns the form lock;
		// the caller then builds and writes the form.
		return true;
	}
	
	/**
	 * The whole-form disabling is skipped when the form's class contains disableTimInit; the
	 * section rules from handleSmartForm still apply before serializing.
	 */
	private void lockAllAndSerializeDOM(OutputStream os, ByteArrayInputStream bais) throws TransformerException, IOException {
		final Element formTag = (Element) XPathAPI.selectSingleNode(sf, "/form");
		
		if(formTag.getAttribute("class") != null && formTag.getAttribute("class").indexOf("disableTimInit") == -1) {
			// The ".//" paths start at the document node, so every control in the entire form is
			// selected, not one section.
			NodeList list = XPathAPI.selectNodeList(sf, ".//textarea|.//input|.//button|.//select");
			for(int i = 0; i< list.getLength(); i++){
				((Element)list.item(i)).setAttribute("disabled", "disabled");
			}
		}
		
		org.w3c.dom.Document smartFormDocument = handleSmartForm();
		bais.close();
		serializeDOM(smartFormDocument, os);
	}

	@Override
	public WSEntity getSmartFormData(ExecutionContext executionContextGot)
			throws Exception {
		// Always null in this class.
		return null;
	}
}
