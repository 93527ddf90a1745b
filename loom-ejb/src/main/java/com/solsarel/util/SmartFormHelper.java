package com.solsarel.util;

import com.solsarel.bpm.beans.NodeManager;
import com.solsarel.bpm.entities.SectionNodeMapping;
import com.solsarel.identity.IdentityExpressionHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Identity;
import com.solsarel.util.xml.XmlTree;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.xml.sax.SAXException;

public class SmartFormHelper {

	/**
	 * Regular expression intended for finding HTML comments.
	 */
	public final static String strREGEX_COMMENTS = "[<\\!\\-?\\-]{1}.*[\\-\\->]{1}";

	private static Log logger = LogFactory.getLog(SmartFormHelper.class.getClass());

	// removes or disables sections of the SmartForm String according to the current user's identities
	public static String handleSmartFormMapping(String smartForm, Long processInstanceId, Object sessionBeanGot) throws IOException, SAXException {

		// Either manager may be null if the bean does not provide it, which makes the calls below
		// throw NullPointerException.
		NodeManager nodeManagerGot = SessionBeanHelper.getManagerBean(sessionBeanGot, NodeManager.class);
		IdentityManager identityManagerGot = SessionBeanHelper.getManagerBean(sessionBeanGot, IdentityManager.class);		
		
		List<SectionNodeMapping> sectionNodeMappings = nodeManagerGot.findActualSectionNodeMappingByProcessInstance(processInstanceId);

		// Only the first comment (if present) is kept and put in front of the result
		// e.g <!--test-->
		Integer iFirstCommentStart = smartForm.indexOf("<!--");
		Integer iFirstCommentEnd = smartForm.indexOf("-->");
		String strComment = null;
		// The test uses > 0, so a comment at the very start of the text is not kept.
		if (iFirstCommentStart > 0 && iFirstCommentEnd > 0)
			strComment = smartForm.substring(iFirstCommentStart, iFirstCommentEnd + 3);

		// smartForm transfer into Document
		// All &-signs are encoded before loading into XmlTree
		// and decoded again when the xml text is returned
		smartForm = smartForm.replace("&", "$[amp]");
		XmlTree treeSmartForm = XmlTree.load(smartForm);
		XmlTree sections = treeSmartForm.getChildsByAtribute("class", "section");

		// Remove areas which should not be seen from current user
		// add disabled="disabled" tag if area is read only for user
		// Other case: without any mapping all sections are removed
		if ((sectionNodeMappings != null) && (sections.getChilds() != null)) {
			for (XmlTree section : sections.getChilds()) {
				for (SectionNodeMapping snm : sectionNodeMappings) {

					// Get mapping for the section
					if (snm.getSection().equals(section.getAttribute("id"))) {

						// get all read and write assignments
						// use expression helper to get list of identities
						List<Identity> identitiesRead = IdentityExpressionHelper.getIdentitiesFromIdentityExpression(snm.getReadExpression(), sessionBeanGot);
						List<Identity> identitiesWrite = IdentityExpressionHelper.getIdentitiesFromIdentityExpression(snm.getWriteExpression(), sessionBeanGot);
					

						// If read is '*' all can see it
						// If read is not '*' and user has not the right -> remove
						// section
						if ((!"*".equals(snm.getReadExpression()))
								&& ((identitiesRead.size() == 0) || Collections.disjoint(identityManagerGot.getCurrentIdentities(), identitiesRead))) {
							// Remove Section because user does not have minumum
							// one read identity
							treeSmartForm.removeChildWithId(snm.getSection());

						} else if (
								(!"*".equals(snm.getWriteExpression())) && ((identitiesWrite.size() == 0) || (!identityManagerGot.getCurrentIdentities().containsAll(identitiesWrite)))) {
							// Write Process ist not equal '*' and write identities are emtpy
							// OR
							// write identities are set but not the same with ur identities
							// Change section to not editable
							section.addAttribute("disabled", "disabled");
						}
						// Only the first mapping whose id matches a section is applied to it.
						break;

					}
				}
			}
		} else if (sectionNodeMappings == null && sections.getChilds() != null) {
			// Remove all sections because there is no mapping
			for (XmlTree section : sections.getChilds()) {
				// The concatenation with "" turns a null id into the text "null".
				treeSmartForm.removeChildWithId("" + section.getAttribute("id"));

			}
		}

		// Store XML into SmartForm again:
		if (strComment != null)
			return strComment + treeSmartForm.toString().replace("$[amp]", "&");
		else
			return treeSmartForm.toString().replace("$[amp]", "&");

	}

	public static ProcessDefinition initSectionMapping(XmlTree sectionXml, ProcessDefinition processDefinition) {

		SectionNodeMapping mapping;				

		List<XmlTree> nodeMappings = sectionXml.getChilds();
		
		if ((nodeMappings != null)) {
			
			for (XmlTree nodeMapping : nodeMappings) {
				
				//node locking settings
				boolean nodeLockingActive = false;
				boolean nodeLockingExists = false;
				// The != comparison checks whether this is the same "null" object, not whether the
				// text is "null"; a null attribute value throws NullPointerException on trim.
				if (nodeMapping.getAttributeAsString("lockable")!="null" && (nodeMapping.getAttributeAsString("lockable").trim().length() > 0)) {
					nodeLockingActive = Boolean.parseBoolean(nodeMapping.getAttributeAsString("lockable"));
					nodeLockingExists = true;
				}
					
				if (nodeMapping.getChilds() == null) {
					// A node mapping without children is skipped and the next one is processed.
					continue;
				}

				for (XmlTree treeSection : nodeMapping.getChilds()) {
										
					//section locking settings
					boolean sectionLockingActive = false;
					boolean sectionLockingExists = false;					

					mapping = new SectionNodeMapping();
					if ((treeSection.getChilds("read") != null) && treeSection.getChilds("read").size() > 0) {
						mapping.setReadExpression(treeSection.getChilds("read").get(0).getAttributeAsString("assignment"));
					}
					if ((treeSection.getChilds("write") != null) && treeSection.getChilds("write").size() > 0) {
						mapping.setWriteExpression(treeSection.getChilds("write").get(0).getAttributeAsString("assignment"));
					}

					//sets section locking
					if (treeSection.getAttributeAsString("lockable")!="null" && treeSection.getAttributeAsString("lockable").trim().length() > 0) {
						sectionLockingActive = Boolean.parseBoolean(treeSection.getAttributeAsString("lockable"));
						sectionLockingExists = true;	
					}	

					Node node = null;
					if (nodeMapping.getAttributeAsString("name") != null && !"null".equalsIgnoreCase(nodeMapping.getAttributeAsString("name"))) { 
						node = processDefinition.getNode(nodeMapping.getAttributeAsString("name"));
					} else { // without a node name the mapping belongs to the whole process definition
						
						mapping.setProcessDefinition(processDefinition);
					}

					// Node not found log
					if (node == null && !"null".equalsIgnoreCase(nodeMapping.getAttributeAsString("name"))) {
						logger.warn("Named node not found \"" + nodeMapping.getAttributeAsString("name") + "\" - skipped section: " + treeSection.getAttributeAsString("name"));
						continue;
					}
					
					mapping.setNode(node);
					mapping.setSection(treeSection.getAttributeAsString("name"));
					//sets mapping if section locking was set, else node locking is applied
					mapping.setLockingActive(sectionLockingExists?sectionLockingActive : nodeLockingExists? nodeLockingActive : false);					
					// Mappings are only queued on the definition here; they are stored when the
					// caller persists its temporary beans.
					processDefinition.getTempBeansToPersist().add(mapping);
				}
			}
		}
		return processDefinition;
	}
}
