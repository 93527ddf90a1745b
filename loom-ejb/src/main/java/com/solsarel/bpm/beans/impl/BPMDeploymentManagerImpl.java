/*
 * Deploys process definitions for the current client from several inputs: zipped process archives,
 * BPMN XML or BPMN archives, jPDL strings, mxGraph XML, project-plan XML turned into jPDL by a
 * bundled stylesheet, and raw definition streams. It can also build sample definitions with no
 * upload. The working deploy methods each parse the input into a ProcessDefinition, run the
 * deployment permission lookup, and stamp client, user, timestamps, calendar profile and folders
 * through initProcessDefinition. They then hand the definition to persistence and write context
 * role permissions, archiving the owner and starter rows of older versions with the same name. The
 * archive and BPMN paths also check the deployer expression and the publish licence, copy settings
 * from a repository-managed predecessor, store side files as documents and may publish at once.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.LoomException;
import com.solsarel.base.beans.LicenceManager;
import com.solsarel.base.entities.Folder;
import com.solsarel.bpm.beans.BPMDeploymentManager;
import com.solsarel.bpm.beans.PDApproachibilityMatrixBuilder;
import com.solsarel.bpm.beans.ProcessActionManager;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.ProcessRepositoryManager;
import com.solsarel.bpm.beans.TemporaryJBPMManager;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.links.LinkDefinition;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.graph.beans.GraphManager;
import com.solsarel.graph.entities.Edge;
import com.solsarel.graph.entities.GraphEntity;
import com.solsarel.graph.entities.ShapeNode;
import com.solsarel.i18n.beans.TranslationManager;
import com.solsarel.identity.IdentityExpressionHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.security.PermissionHelper;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.SVGHelper;
import com.solsarel.util.Tupel;
import com.solsarel.util.xml.XSLTransformer;
import com.mxgraph.reader.mxGraphViewGraphics2DReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.imageio.ImageIO;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.JbpmContext;
import org.jbpm.JbpmException;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.ProcessFactory;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.jpdl.par.JpdlProcessArchive;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.def.TaskMgmtDefinition;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Runs as a stateless session bean and a SOAP service. Only the three listed roles may call it,
 * and the licence, request-id and injection interceptors wrap every business call. All shown
 * methods but createProcessDefinitionWithoutDeploy are marked exclude=true, so that one is the
 * only operation published on the SOAP port.
 */
@WebService(
name = "BPMDeploymentManager"
,targetNamespace = "http://www.vendor.example/BPMDeploymentManager"
,portName="BPMDeploymentManagerSOAP"
)
@Stateless
@SecurityDomain("loom")
@Interceptors({LicenseInterceptor.class, UniqueRequestIdInterceptor.class, LoomInjection.class})
@TransactionManagement(TransactionManagementType.CONTAINER)
@RolesAllowed({
"administrator",
"deployer",
"processdesigner"
})
public class BPMDeploymentManagerImpl implements BPMDeploymentManager {

    private Log logger = LogFactory.getLog(getClass());
    
    // Archive entry name for section definitions; persistProcessTempObjects stores a matching
    // entry as its own document and keeps it out of form detection.
    private static final String SECTIONS_FILE_NAME = "section.xml";
    // Archive entry name for diagram positions; persistProcessTempObjects stores a matching entry
    // as is, and createPositionXMLFromBPMN writes its derived XML under this name too.
    private static final String POSITIONS_FILE_NAME = "position.xml";

    @EJB private IdentityManager identityManager;

    @EJB private DocumentManager documentManager;

    @EJB private ProcessDefinitionManager processDefinitionManager;

    @EJB private GraphManager graphManager;

    @EJB private PDApproachibilityMatrixBuilder pdApproachibilityMatrixBuilder;

    @EJB private ProcessRepositoryManager processRepositoryManager;

    @EJB private LicenceManager licenceManager;

    @EJB private TranslationManager translationManager;

    @EJB private TemporaryJBPMManager temporaryJBPMManager;

    @EJB private ProcessActionManager processActionManager;

    @EJB private ProcessInstanceManager processInstanceManager;

    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;
    private JbpmContext jbpmContext;

    @Resource
    private SessionContext sessionContext;

    /**
     *
     * @param isGot InputStream that contains a process archive (zip).
     * @return the deployed ProcessDefinition.
     */
    @Override
    @WebMethod(exclude=true)
    public ProcessDefinition deployFromModeler(InputStream isGot, boolean publishAutomaticallyFlag, String comment) {
        // The archive is parsed in memory; nothing is stored until updateProcessDefinitionVersion
        // persists the definition further down.
        ProcessDefinition processDefinition = ProcessDefinition.parseParZipInputStream(isGot);

        // The licence is checked against the process name before anything is written by this
        // method, so a refused publish leaves no new rows behind.
        if (publishAutomaticallyFlag) {
            if (processDefinition != null) {
                if (!licenceManager.isAllowedToPublish(processDefinition.getName())) {
                    throw new LoomException("Publishing failed: process limit exceeded.");
                }
            }
        }

        // The deployer expression is validated before checkDeployerPermission expands it into
        // identities. Both checks use the uploaded expression, before mergeProcessDefinition may
        // replace it with the repository one.
        if (!IdentityExpressionHelper.validateExpression(processDefinition.getDeployerExpression())) {
            throw new LoomException("msgInvalidIdentityExpression");
        }
        if (!checkDeployerPermission(processDefinition, publishAutomaticallyFlag)) {
            throw new LoomException("msgInsufficentRights");
        }
        checkDeploymentPermission(processDefinition.getName());

        // Merging happens before initProcessDefinition here, so the copied expressions are already
        // on the definition when its folder and stamps are set.
        ProcessDefinition repositoryVersion = mergeProcessDefinition(processDefinition);

        initProcessDefinition(processDefinition);
        processDefinition.setComment(comment);

        // Persisting here gives the definition its id. The permission clone, the temp objects and
        // the new permission rows below all refer to that id, so this call must stay ahead of
        // them.
        processDefinition = updateProcessDefinitionVersion(processDefinition);
        if (repositoryVersion != null) {
            processDefinitionManager.cloneContextRolePermissions(repositoryVersion, processDefinition);
        }
        persistProcessTempObjects(processDefinition);
        // Runs after the clone so that the archiving of older owner and starter rows also sees the
        // rows just copied from the repository version.
        createContextRolePermissions(processDefinition);
        this.processActionManager.deployed(processDefinition.getId(), processDefinition.getName(), processDefinition.getVersion());

        // Publishing comes last, after the licence check at the top and after permissions and the
        // deployed action exist.
        if (publishAutomaticallyFlag) {
            this.processRepositoryManager.publishProcessDefinition(processDefinition.getId());
        }

        translationManager.inheritLanguages(processDefinition);
        processDefinition.setHtmlForm(processDefinitionManager.hasHtmlForm(processDefinition));
        return processDefinition;
    }

    // Decides whether the current user may deploy this definition. Each identity from the deployer
    // expression is matched by its lowercased class name: a client matches when it is the current
    // client, a group when the user is among its members, a user when the ids are equal. Other
    // class names are ignored. Unmatched users are refused when publishing automatically;
    // otherwise only the processdesigner role lets them through. Example: a user in none of the
    // listed groups, with publish false and role processdesigner, gets true, and the same user
    // with publish true gets false.
    private boolean checkDeployerPermission(ProcessDefinition pd, boolean publishAutomaticallyFlag) {
        boolean premission = true;
        boolean found = false;
        User currentUser = identityManager.getCurrentUser();
        String deployerExpression = pd.getDeployerExpression();
        List<Identity> identitiesFromIdentityExpression = IdentityExpressionHelper.getIdentitiesFromIdentityExpression(deployerExpression, this);
        for (Identity identity : identitiesFromIdentityExpression) {
            // Lowercasing lets "Client", "GROUP" and "user" all match the literal names below.
            String className = identity.getClassName().toLowerCase();
            if (StringUtils.equals(className, "client")) {
                if (identityManager.getCurrentClient().getId().equals(identity.getId())) {
                    found = true;
                }
            } else if (StringUtils.equals(className, "group")) {
                // Group members are looked up by the identity's name, not its id.
                List<User> usersFromGroup = identityManager.getUsersByGroup(identity.getName());
                for (User user : usersFromGroup) {
                    if (currentUser.getId().equals(user.getId())) {
                        found = true;
                    }
                }
            } else if (StringUtils.equals(className, "user")) {
                // The cast assumes an identity whose class name is user is a User instance.
                User user = (User) identity;
                if (currentUser.getId().equals(user.getId())) {
                    found = true;
                }
            }
        }
        if (!found) {
            if (publishAutomaticallyFlag) {
                premission = false;
            } else if (!PermissionHelper.isInRole(currentUser, "processdesigner")) {
                premission = false;
            }
        }

        return premission;
    }

    // Sets the version to one above the highest stored version for this name, or 1 when there is
    // none, then persists the definition. Example: latest stored version 4 gives version 5. A
    // definition without a name fails with a JbpmException before anything is persisted.
    private ProcessDefinition updateProcessDefinitionVersion(ProcessDefinition processDefinition) {
        String processDefinitionName = processDefinition.getName();
        if (processDefinitionName == null) {
            throw new JbpmException("process definition does not have a name");
        }
        identityManager.getCurrentClient();

        Integer version = processRepositoryManager.getPDLatestVersion(processDefinitionName);

        if (version != null) {
            processDefinition.setVersion(version + 1);
        } else {
             processDefinition.setVersion(new Integer(1));
        }
        entityManager.persist(processDefinition);
        return processDefinition;
    }


    // Deploys every definition parsed from a BPMN archive or BPMN XML file. Each one goes through
    // validation, permission checks, initialisation, repository merge, jBPM deployment,
    // temp-object persistence, matrix building, permissions and optional publishing in that order.
    // Any failure throws and stops the loop, so later definitions are not processed.
    @Override
    @WebMethod(exclude=true)
    @SuppressWarnings("unchecked")
    public List<ProcessDefinition> deployBPMNFromModeler(InputStream isGot, boolean isArchive, boolean publishAutomaticallyFlag, String comment) {
        List<ProcessDefinition> processDefinitionList = null;
        byte[] bytes = null;
        // For archives the stream is parsed directly and bytes stays null, which is why the
        // position XML step at the end runs only for plain XML.
        if (isArchive) {
            processDefinitionList = ProcessDefinition.parseBPMNZIPInputStream(isGot);
        } else {
            try {
                // The whole stream is read into a buffer, because the same
                // bytes are parsed here and again by createPositionXMLFromBPMN after the loop.
                bytes = IOUtils.toByteArray(isGot);
                InputStream is = new ByteArrayInputStream(bytes);
                processDefinitionList = ProcessDefinition.parseBPMNXMLInputStream(is);
                is.close();
            } catch (IOException e) {
                throw new LoomException(e);
            }
        }

        // Only the first parsed definition's name is checked against the publish licence, even
        // when the file yields several definitions.
        if (publishAutomaticallyFlag) {
            if (processDefinitionList.size() > 0) {
                ProcessDefinition pd = processDefinitionList.get(0);
                if (!licenceManager.isAllowedToPublish(pd.getName())) {
                    throw new LoomException("Publishing failed: process limit exceeded.");
                }
            }
        }

        List<ProcessDefinition> processDefinitionListResult = new ArrayList<ProcessDefinition>(processDefinitionList.size());
        for (ProcessDefinition processDefinition : processDefinitionList) {
            if (!IdentityExpressionHelper.validateExpression(processDefinition.getDeployerExpression())) {
                throw new LoomException("msgInvalidIdentityExpression");
            }
            if (!checkDeployerPermission(processDefinition, publishAutomaticallyFlag)) {
                throw new LoomException("msgInsufficentRights");
            }

            checkDeploymentPermission(processDefinition.getName());
            // Unlike deployFromModeler, initialisation runs before the merge here, so the folder
            // is created from the uploaded values.
            initProcessDefinition(processDefinition);


            ProcessDefinition repositoryVersion = mergeProcessDefinition(processDefinition);

            // Deployment precedes the permission clone and the temp-object persistence, which work
            // with the stored definition and its id.
            temporaryJBPMManager.deployProcessDefinition(processDefinition);
            if (repositoryVersion != null) {
                processDefinitionManager.cloneContextRolePermissions(repositoryVersion, processDefinition);
            }

            persistProcessTempObjects(processDefinition);

            // The approachability matrix is built per definition from its id, so it needs the
            // deployment above.
            this.pdApproachibilityMatrixBuilder.buildMatrixForProcessDefinition(processDefinition.getId());

            processDefinition.setComment(comment);
            // The modeller is fixed here; for plain XML input createPositionXMLFromBPMN later sets
            // it again on the first parsed definition from the exporter attribute.
            processDefinition.setModeller("iGrafx");

            // merge returns the managed instance, and every call after this line works on that
            // instance rather than the parsed one.
            processDefinition = entityManager.merge(processDefinition);
            processDefinitionListResult.add(processDefinition);

            translationManager.inheritLanguages(processDefinition);

            createContextRolePermissions(processDefinition);
            this.processActionManager.deployed(processDefinition.getId(), processDefinition.getName(), processDefinition.getVersion());
            if (publishAutomaticallyFlag) {
                this.processRepositoryManager.publishProcessDefinition(processDefinition.getId());
            }
            processDefinition.setHtmlForm(processDefinitionManager.hasHtmlForm(processDefinition));

        }
        if (!isArchive) {
            if (processDefinitionList != null) {
                if (processDefinitionList.size() > 0) {
                    // Reuses the buffered bytes to store a position XML that holds only the
                    // diagram part, for the first parsed definition.
                    createPositionXMLFromBPMN(processDefinitionList.get(0), bytes);
                }
            }
        }

        return processDefinitionList;
    }

    // Stores the side objects the parser collected on the definition, dispatching on runtime type.
    // Graph entities are persisted and linked to jBPM nodes or transitions, link definitions get
    // the current client and user, and Tupel file entries become documents in the definition's
    // folder. Any other JPA-managed entity is persisted as is, and objects of unknown types are
    // skipped silently. The entity branches need the definition's id and folder, so callers run it
    // after initialisation and deployment.
    @Override
    @WebMethod(exclude=true)
    public void persistProcessTempObjects(ProcessDefinition processDefinitionGot) {
        for (Object o : processDefinitionGot.getTempBeansToPersist()) {
            if (GraphEntity.class.isAssignableFrom(o.getClass())) {
                GraphEntity element = (GraphEntity)o;
                // The element is persisted before its node or transition is attached and again
                // after, at the end of this branch.
                entityManager.persist(element);
                Node node = null;
                if (ShapeNode.class.isAssignableFrom(element.getClass())) {
                    ShapeNode shape = (ShapeNode)element;
                    // shapes are matched to their jbpm nodes by name
                    node = processDefinitionGot.getNode(shape.getName());
                    shape.setNode(node);
                } else if (Edge.class.isAssignableFrom(element.getClass())) {
                    Edge edge = (Edge)element;
                    Node nodeFrom = processDefinitionGot.getNode(edge.getNodeNameFrom());

                    // An edge whose source name matches no node keeps whatever transition it
                    // already had.
                    if (nodeFrom != null) {
                        List<Transition> leavingTransitions = nodeFrom.getLeavingTransitions();
                        Transition transition = null;
                        // A transition is linked only when the source node has exactly one leaving
                        // transition. With zero or several, for example a gateway with two
                        // outgoing flows, the edge gets null.
                        if (leavingTransitions.size() == 1) {
                            transition = leavingTransitions.get(0);
                        }
                        edge.setTransition(transition);
                    }

                }
                entityManager.persist(element);
            } else if (LinkDefinition.class.isAssignableFrom(o.getClass())) {
                ((LinkDefinition) o).setClient(identityManager.getCurrentClient());
                ((LinkDefinition) o).setCreationUser(identityManager.getCurrentUser());
                entityManager.persist(o);
            } else if (Tupel.class.isAssignableFrom(o.getClass())) {
                // A Tupel entry carries the archive file name first and its raw bytes second.
                String strFileName = (String)((Tupel)o).getFirstElement();
                byte[] byteArray = (byte[])((Tupel)o).getSecondElement();
                // A form entry (named form*, as XmlFormArchivParser picks them) of type .xml or
                // .html-like is stored as the xml form; other .xml entries go to the branches below.
                if (!strFileName.equalsIgnoreCase(SECTIONS_FILE_NAME) && !strFileName.equalsIgnoreCase(POSITIONS_FILE_NAME) && strFileName.startsWith("form") &&
                        (strFileName.endsWith(".xml") || strFileName.endsWith(".html") || strFileName.endsWith(".htm") || strFileName.endsWith(".xhtml"))) {
                    byte[] data = null;
                    boolean readSuccess = true;
                    try {
                        // The entry is read again from the definition's file definition as UTF-8
                        // text when available. The bytes from the Tupel are used only when there
                        // is no file definition or no such entry.
                        if (processDefinitionGot.getFileDefinition() != null) {
                            InputStream stream = processDefinitionGot.getFileDefinition().getInputStream(strFileName);
                            if (stream != null) {
                                StringWriter writer = new StringWriter();
                                IOUtils.copy(stream, writer, "UTF-8");
                                String xmlString = writer.toString();
                                // The regex is a character class, so every single U+00C2 and every
                                // U+00A0 (no-break space) is removed wherever it occurs; the text
                                // is then trimmed and encoded as UTF-8 again.
                                String regexToReplace = "[\u00c2\u00a0]";
                                xmlString = xmlString.replaceAll(regexToReplace, "").trim();
                                try {
                                    data = xmlString.getBytes("UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    logger.error(e);
                                    data = new byte[stream.available()];
                                    stream.read(data);
                                }
                            }
                        }
                        if (data == null) {
                            data = byteArray;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        logger.error(String.format("Can't read form.xml for definition id : %s, name : %s", processDefinitionGot.getId(), processDefinitionGot.getName()));
                        readSuccess = false;
                    }
                    if (readSuccess) {
                        // Needs the definition's parent folder. Both deploy paths that call this
                        // method run initProcessDefinition first, which creates the entity folder.
                        Document xmlForm = documentManager.createDocument(processDefinitionGot.getParentFolder().getId(), data, "xmlForm", "text/xml", "xmlForm deploed", BlobDocument.class);
                        processDefinitionGot.setXmlForm(xmlForm);
                    }
                } else if (strFileName.endsWith(".bpmn") && !strFileName.startsWith("__MACOSX")) {  // skip macOS archive metadata entries
                    // A BPMN entry is reduced to its diagram and stored as position XML; the
                    // modeller is also set from the file's exporter attribute.
                    createPositionXMLFromBPMN(processDefinitionGot, byteArray);
                } else if (strFileName.equalsIgnoreCase(POSITIONS_FILE_NAME)) {
                    // The else-if order matters: the exact position file name is tested before the
                    // extension checks, and form files were taken out by the first branch.
                    documentManager.createDocument(processDefinitionGot.getParentFolder().getId(), byteArray, strFileName, "text/xml", "igrafx position xml deploed", BlobDocument.class);
                    processDefinitionGot.setModeller("iGrafx");
                } else if (strFileName.endsWith(".igx")) {
                    documentManager.createDocument(processDefinitionGot.getParentFolder().getId(), byteArray, strFileName, "text/xml", "igrafx modeler file deploed", BlobDocument.class);
                    processDefinitionGot.setModeller("iGrafx");
                } else if (strFileName.endsWith(".sgx")) {
                    documentManager.createDocument(processDefinitionGot.getParentFolder().getId(), byteArray, strFileName, "text/xml", "signavio modeler file deploed", BlobDocument.class);
                    processDefinitionGot.setModeller("signavio");
                } else if (strFileName.endsWith(".json") || strFileName.endsWith(".js")) {
                    documentManager.createDocument(processDefinitionGot.getParentFolder().getId(), byteArray, strFileName, "text/javascript", "signavio json deploed", BlobDocument.class);
                    processDefinitionGot.setModeller("signavio");
                } else if (strFileName.endsWith(".png")) {
                    // Every PNG entry is stored under the same fixed document name whatever its
                    // archive name, and the same holds for SVG below.
                    documentManager.createDocument(processDefinitionGot.getParentFolder().getId(), byteArray, "processimage.png", "image/png", "signavio png deployed", BlobDocument.class);
                } else if (strFileName.endsWith(".svg")) {
                   // The SVG bytes are stored after a view box is added, not as uploaded.
                   byte[] imgData = SVGHelper.addViewBoxAndGetBytesOfSVG(byteArray);
                   documentManager.createDocument(processDefinitionGot.getParentFolder().getId(), imgData, "processimage.svg", "image/svg+xml", "signavio svg deployed", BlobDocument.class);
                } else if (strFileName.equals("processdefinition.xml")) {
                    documentManager.createDocument(processDefinitionGot.getParentFolder().getId(), byteArray, strFileName, "text/xml", "process definition xml", BlobDocument.class);
                } else if (strFileName.equals(SECTIONS_FILE_NAME)) {
                    documentManager.createDocument(processDefinitionGot.getParentFolder().getId(), byteArray, strFileName, "text/xml", "section definition created", BlobDocument.class);
                }
            } else if (EntityHelper.getAllManagedEntityClasses(entityManager).contains(o.getClass())) {
                entityManager.persist(o);
            }

        }
    }
    private void removeDOMElements(org.w3c.dom.Document document, String nodeName) {
        NodeList nodeList = document.getElementsByTagName(nodeName);
        for (int i = 0; i < nodeList.getLength(); i--, i++) {
            org.w3c.dom.Node node = nodeList.item(i);
            document.getDocumentElement().removeChild(node);
        }
    }
    private Element convertProcessNode(org.w3c.dom.Document document, Element processNode, boolean isSubProcess) {
        String headNodeName = isSubProcess ? "subprocess" : "process";
        Element convertedProcessNode = document.createElement(headNodeName);
        convertedProcessNode.setAttribute("id", processNode.getAttribute("id"));
        convertedProcessNode.setAttribute("name", processNode.getAttribute("name"));

        Element convertedNodeListElement =  document.createElement("nodes");
        Element convertedTransitionListElement =  document.createElement("transitions");

        convertedProcessNode.appendChild(convertedNodeListElement);
        convertedProcessNode.appendChild(convertedTransitionListElement);
        for (int i = 0; i < processNode.getChildNodes().getLength(); i++) {
            if (processNode.getChildNodes().item(i) instanceof Element) {
                Element childNode = (Element)processNode.getChildNodes().item(i);
                if (!childNode.getTagName().equals("extensionElements") && !childNode.getTagName().equals("laneSet") &&
                    !childNode.getTagName().equals("incoming") && !childNode.getTagName().equals("outgoing") &&
                    !childNode.getTagName().equals("property")) {
                        if (childNode.getTagName().equals("sequenceFlow")) {
                            Element convertedTransitionElement =  document.createElement("transition");
                            convertedTransitionElement.setAttribute("id", childNode.getAttribute("id"));
                            convertedTransitionElement.setAttribute("name", childNode.getAttribute("name"));
                            convertedTransitionElement.setAttribute("source", childNode.getAttribute("sourceRef"));
                            convertedTransitionElement.setAttribute("target", childNode.getAttribute("targetRef"));
                            convertedTransitionListElement.appendChild(convertedTransitionElement);
                        } else if (childNode.getTagName().equalsIgnoreCase("subprocess")) {
                            Element convertedSubProcessNode = convertProcessNode(document, childNode, true);
                            convertedNodeListElement.appendChild(convertedSubProcessNode);
                        } else {
                            Element convertedNodeElement =  document.createElement("node");
                            convertedNodeElement.setAttribute("id", childNode.getAttribute("id"));
                            convertedNodeElement.setAttribute("name", childNode.getAttribute("name"));
                            convertedNodeListElement.appendChild(convertedNodeElement);
                        }
                }
            }
        }
        return convertedProcessNode;
    }
    private void convertProcessNodes(org.w3c.dom.Document document) {
        org.w3c.dom.Node processesNode = document.createElement("processes");
        NodeList processNodList = document.getElementsByTagName("process");
        for (int i = 0; i < processNodList.getLength(); i++) {
            Element processNode = (Element)processNodList.item(i);
            org.w3c.dom.Node convertedNode = convertProcessNode(document, processNode, false);
            document.getDocumentElement().removeChild(processNode);
            processesNode.appendChild(convertedNode);
        }
        document.getDocumentElement().appendChild(processesNode);
    }
    // Derives a diagram-only XML from BPMN bytes and records exporter details. Every child of the
    // single definitions element except the diagram is removed, the rest is written as UTF-8 and
    // stored as the position document, and the attributes of definitions give the modeller and
    // modeler process id. Example: exporter="Signavio Process Editor" with exporterVersion="7.1"
    // yields modeller "signavio" and id "7.1"; with neither attribute they stay "BPMN" and "-".
    private void createPositionXMLFromBPMN(ProcessDefinition processDefinitionGot, byte[] byteArray) {
        Exception exception = null;
        InputStream bis = new ByteArrayInputStream(byteArray);
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(true);
        // do not resolve external entities or DTDs of uploaded files
        try {
            // If the parser does not support one of these features, only a warning is logged and
            // parsing goes on.
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            logger.warn(e);
        }
        builderFactory.setXIncludeAware(false);
        builderFactory.setExpandEntityReferences(false);
        DocumentBuilder builder = null;
        try {
            builder = builderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        try {
            org.w3c.dom.Document document = builder.parse(bis);

            // definitions is matched by local name in any namespace. None or more than one throws
            // a LoomException, which leaves this method directly without the wrapping at the end.
            NodeList definitions = document.getElementsByTagNameNS("*", "definitions");
            if (definitions == null || definitions.getLength() == 0) {
                throw new LoomException("No definitions in bpmn xml");
            }
            if (definitions.getLength() > 1) {
                throw new LoomException("More then one definitions in bpmn xml - looks wrong");
            }
            org.w3c.dom.Node definitionNode  = definitions.item(0);


            for (int i = 0; i < definitionNode.getChildNodes().getLength(); i++) {
                org.w3c.dom.Node child = definitionNode.getChildNodes().item(i);
                        // The match is on the literal qualified name, so only a diagram element
                        // written with the bpmndi prefix is kept.
                        if (!child.getNodeName().equals("bpmndi:BPMNDiagram")) {
                            definitionNode.removeChild(child);
                            // The child list is live, so removing a node shifts the next one into
                            // index i; stepping back keeps it from being skipped.
                            i--;
                    }
            }

            // create byte array from XML
            DOMSource domSource = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            String resultXML = writer.toString();
            byte[] byteArrayRes = resultXML.getBytes("UTF-8");
            documentManager.createDocument(processDefinitionGot.getParentFolder().getId(), byteArrayRes, POSITIONS_FILE_NAME, "text/xml", "igrafx position xml deploed", BlobDocument.class);
            NamedNodeMap attrs = definitionNode.getAttributes();
            String exporterVersion = "-";
            String exporter = "BPMN";
            for (int a = 0; a < attrs.getLength(); a++) {
                org.w3c.dom.Node attr = attrs.item(a);
                // The prefix is cut off at the first colon, so "ns:exporter" counts as "exporter".
                // If both version and exporterVersion occur, the one later in attribute order
                // wins.
                String name = !attr.getNodeName().contains(":") ? attr.getNodeName() : attr.getNodeName().substring(attr.getNodeName().indexOf(":")+1);
                if (name.equalsIgnoreCase("exporter")) {
                    exporter = attr.getNodeValue();
                } else if (name.equalsIgnoreCase("version") || name.equalsIgnoreCase("exporterVersion")) {
                    exporterVersion = attr.getNodeValue();
                }
            }
            processDefinitionGot.setModelerProcessId(exporterVersion);
            // Any exporter name containing the word, in any case, is reduced to the short
            // lowercase tag used elsewhere in this class.
            if (exporter != null && exporter.toLowerCase().contains("signavio")) {
                exporter = "signavio";
            }
            processDefinitionGot.setModeller(exporter);
        } catch (SAXException e) {
            exception = e;
        } catch (IOException e) {
            exception = e;
        } catch (TransformerConfigurationException e) {
            exception = e;
        } catch (TransformerException e) {
            exception = e;
        }
        // Checked parse, IO and transform failures are collected, logged once and rethrown as
        // LoomException, so none of them escapes as a checked exception.
        if (exception != null) {
            logger.error(exception);
            throw new LoomException(exception);
        }
    }

    /**
     * This method constructs and deploys a process definition from a jpdl-xml string.
     * @param  strXMLGot
     * @return the deployed process definition
     */
    @Override
    @WebMethod(exclude=true)
    public ProcessDefinition deployFromJPDL(String strXMLGot) {
        // Deploys a single jPDL string. It checks deployment permission, initialises, keeps the
        // raw XML as graph XML and deploys. There is no deployer-expression check, repository
        // merge or publishing on this path. The string is encoded with the platform default
        // charset.
        JpdlProcessArchive processArchive = null;
        try {
        	processArchive = new JpdlProcessArchive(strXMLGot.getBytes());
        } catch (IOException e) {
			logger.warn(e);
			throw new RuntimeException(e);
		}
        // Parsing happens outside the try block, so parse failures propagate as thrown by jBPM.
        ProcessDefinition processDefinition = processArchive.parseProcessDefinition();
        checkDeploymentPermission(processDefinition.getName());
        initProcessDefinition(processDefinition);
        processDefinition.setGraphXML(strXMLGot);
        temporaryJBPMManager.deployProcessDefinition(processDefinition);
        createContextRolePermissions(processDefinition);
        this.processActionManager.deployed(processDefinition.getId(), processDefinition.getName(), processDefinition.getVersion());
        translationManager.inheritLanguages(processDefinition);
        processDefinition.setHtmlForm(processDefinitionManager.hasHtmlForm(processDefinition));
        return processDefinition;
    }

    /**
     * This method constructs and deploys a process definition from a mxgraph-xml string.
     * @param  strXMLGot
     * @return
     */
    @Override
    @WebMethod(exclude=true)
    public ProcessDefinition deployFromMXGraph(String strXMLGot, String strImgXmlGot) {
      	// Turns mxGraph XML into jPDL with the bundled stylesheet and adds the original XML to the
      	// archive as mxpd.xml. A PNG is rendered from the second XML argument. After
      	// initialisation, the graph XML and the image are set and the definition is deployed with
      	// its permissions. Unlike deployFromJPDL, this path records no deployed action and does
      	// not inherit languages or set the html form flag.
      	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	ByteArrayInputStream bais =  new ByteArrayInputStream(strXMLGot.getBytes());
    	URL urlXSLT = this.getClass().getResource("/META-INF/mxGraph2jpdl.xsl");
    	JpdlProcessArchive processArchive;
    	byte[] image = null;
		try {
			XSLTransformer.transforme(urlXSLT, bais, baos);
			processArchive = new JpdlProcessArchive(baos.toByteArray());
			// The entry is added before parseProcessDefinition runs on the archive.
			processArchive.getEntries().put("mxpd.xml", strXMLGot.getBytes());
            // Passing null as the type makes generateImageFromMXGraph fall back to PNG, which
            // matches the fixed image name set below.
            image = generateImageFromMXGraph(strImgXmlGot, null);
			baos.close();
			bais.close();
		} catch (TransformerConfigurationException e) {
			logger.info(e);
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			logger.info(e);
			throw new RuntimeException(e);
		} catch (IOException e) {
			logger.warn(e);
			throw new RuntimeException(e);
		}
        // processArchive is assigned on this line only when the try block completed, because every
        // catch branch above throws.
        ProcessDefinition processDefinition = processArchive.parseProcessDefinition();
        checkDeploymentPermission(processDefinition.getName());
        initProcessDefinition(processDefinition);
        processDefinition.setGraphXML(strXMLGot);
        processDefinition.setImage(image);
        processDefinition.setImageName("processimage.png");
        temporaryJBPMManager.deployProcessDefinition(processDefinition);
        createContextRolePermissions(processDefinition);
        return processDefinition;
    }

    /**
     * This method constructs and deploys a process definition from a ms-project.xml string.
     * @param  strXMLGot
     * @return
     */
    @Override
    @WebMethod(exclude=true)
    public ProcessDefinition deployFromMSProject(String strXMLGot) {
    	// Same XSLT route as deployFromMXGraph with a different stylesheet and no image. The
    	// result is deployed with permissions, and the loop flag is set only after the deploy
    	// call.
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	ByteArrayInputStream bais =  new ByteArrayInputStream(strXMLGot.getBytes());
    	URL urlXSLT = this.getClass().getResource("/META-INF/msProject2jpdl.xsl");
    	JpdlProcessArchive processArchive;
		try {
			XSLTransformer.transforme(urlXSLT, bais, baos);
			processArchive = new JpdlProcessArchive(baos.toByteArray());
			baos.close();
			bais.close();
		} catch (TransformerConfigurationException e) {
			logger.info(e);
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			logger.info(e);
			throw new RuntimeException(e);
		} catch (IOException e) {
			logger.warn(e);
			throw new RuntimeException(e);
		}
		
		ProcessDefinition processDefinition = processArchive.parseProcessDefinition();
        checkDeploymentPermission(processDefinition.getName());
        initProcessDefinition(processDefinition);
        processDefinition.setGraphXML(strXMLGot);
        temporaryJBPMManager.deployProcessDefinition(processDefinition);
        processDefinition.setLoop(true);
        createContextRolePermissions(processDefinition);
        return processDefinition;
    }
    private void baosToFile(ByteArrayOutputStream in)  {
    	try {
	   		FileOutputStream outStream = new FileOutputStream("d:/temp/baos_temp.txt");
    		byte[] buf = in.toByteArray();
    		outStream.write(buf);
    		outStream.close();
    	} catch (IOException e) {
    		logger.error(e.getMessage() + ": " + e.getStackTrace());
    	}
    }

    /**
     * Generates an image from a given mxGraph xml stream.
     * The image is in memory, not stored. The calling procedure
     * has to take care about this.
     * @param strXMLGot - a mxgraph xml stream
     * @param strImageTypeGot - can be: gif, jpg, png. If not set, the default is png.
     * @return byte array that contains the image.
     */
     @Override
     @WebMethod(exclude=true)
     @SuppressWarnings("restriction")
     public byte[] generateImageFromMXGraph(String strXMLGot, String strImageTypeGot) {
         // The type is compared without regard to case. Null or anything other than gif, jpg or
         // png, for example "bmp", becomes "png", while "PNG" is passed on as given.
         byte[] bytes = null;
         if ((strImageTypeGot == null) ||
             ((!strImageTypeGot.equalsIgnoreCase("gif") &&
               !strImageTypeGot.equalsIgnoreCase("jpg") &&
               !strImageTypeGot.equalsIgnoreCase("png")))) {
             strImageTypeGot = "png"; // default image type
         }
         // The XML is encoded with the platform default charset before the mxGraph reader converts
         // it into an image.
         InputSource inputSource = new InputSource(new ByteArrayInputStream(strXMLGot.getBytes()));
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         try {
              BufferedImage image = mxGraphViewGraphics2DReader.convert(inputSource);
              // ImageIO picks a writer by format name; if none is found it writes nothing and the
              // returned array is empty.
              ImageIO.write(image, strImageTypeGot, baos);
              bytes = baos.toByteArray();
             baos.close();
        } catch (ParserConfigurationException e) {
			logger.info(e);
			throw new RuntimeException(e);
		} catch (SAXException e) {
            logger.fatal(e);
            throw new RuntimeException(e);
        } catch (IOException e) {
			logger.warn(e);
			throw new RuntimeException(e);
		}
             return bytes;
     }

    // Stamps the current client and user, one shared timestamp for creation and modification, and
    // the client's calendar profile. It then creates the entity's folder with a pd_template
    // subfolder. Every caller here runs it before the new definition is deployed, so the latest
    // lookup finds the previous version of that name, not this one.
    private void initProcessDefinition(ProcessDefinition processDefinition) {
        User user = identityManager.getCurrentUser();
        Client client = identityManager.getCurrentClient();
        Calendar calNow = Calendar.getInstance();
        CalendarProfil calProfil = client.getCalendarProfil();



        processDefinition.setClient(client);
        processDefinition.setCreationTimeStamp(calNow);
        processDefinition.setCreationUser(user);
        processDefinition.setLastModificationTimeStamp(calNow);
        processDefinition.setLastModificationUser(user);
        processDefinition.setCalendarProfil(calProfil);

        Folder folder = EntityHelper.createFolderForBasicEntity(processDefinition, entityManager, logger);
        ProcessDefinition latestPD = getLatestProcessDefinition(processDefinition.getName());
        // BooleanUtils treats "true", "on" and "yes" in any case as true; a missing property gives
        // false, so a fresh template folder is created.
        boolean copyFolderStructureFromLatestPD = BooleanUtils.toBoolean(DefaultConfiguration.getPropertyValue("copy-folder-structure-from-last-pd-on-deploy"));

        Folder templateFolder = null;
        if (copyFolderStructureFromLatestPD) {
            if (latestPD != null && latestPD.getParentFolder() != null) {
                //Pool Template
                Folder latestPDRootFolder = latestPD.getParentFolder();
                Folder latestPDTemplateFolder = null;
                if (latestPDRootFolder.getFolders()!=null && !latestPDRootFolder.getFolders().isEmpty()){
                    for (Folder child: latestPDRootFolder.getFolders()){
                        // The first child named pd_template, compared without regard to case, is
                        // the template; other children are not copied.
                        if (child.getName().equalsIgnoreCase("pd_template")){
                            latestPDTemplateFolder = child;
                            break;
                        }
                    }
                }

                if (latestPDTemplateFolder!=null) {
                    // The copy is moved under the new folder and merged, so the new version starts
                    // with the previous template's contents.
                    templateFolder = documentManager.copyFolder(latestPDTemplateFolder.getId(), true);
                    templateFolder.setParentFolder(folder);
                    entityManager.merge(templateFolder);
                }
            }
        }
        // Reached when copying is off, when there is no earlier version or template folder, or
        // when the copy failed to yield a folder.
        if (templateFolder == null) {
            templateFolder = documentManager.createSubFolder(folder.getId(), "pd_template");
        }
        // The template folder is passed to lockFolder with both flags false, whether it was copied
        // or newly created.
        documentManager.lockFolder(templateFolder.getId(), false, false);

        logger.debug("deploy pd for " + user + " (" + client + ")");
    }


    /**
     *
     * @param strXML_PDL_Got The process definition jpdl.xml file as String.
     * @return never returns; this method is not implemented.
     */
    @Override
    @WebMethod(exclude=true)
    public ProcessDefinition deployProcessDefinitionByString(String strXML_PDL_Got) {
        throw new LoomException("The method deployProcessDefinitionByString is not implemented");
    }

    @Override
    @WebMethod(exclude=true)
    public ProcessDefinition deployProcessDefinitionByStream(InputStream isXML_PDL_Got) {
        // Parses a plain definition stream and requires a client with a calendar profile,
        // otherwise a JbpmException is thrown. The profile is set here and again by
        // initProcessDefinition with the same value.
        ProcessDefinition processDefinition = ProcessDefinition.parseXmlInputStream(isXML_PDL_Got);
        checkDeploymentPermission(processDefinition.getName());

        Client client = identityManager.getCurrentClient();
        if (client == null) {
            throw new JbpmException("no client available for the current user");
        }
        CalendarProfil calendarProfil = client.getCalendarProfil();
        if (calendarProfil == null) {
            throw new JbpmException("no CalendarProfil available for the current client " + client.getName());
        }
        processDefinition.setCalendarProfil(client.getCalendarProfil());

        initProcessDefinition(processDefinition);
        temporaryJBPMManager.deployProcessDefinition(processDefinition);
        createContextRolePermissions(processDefinition);
        translationManager.inheritLanguages(processDefinition);
        processDefinition.setHtmlForm(processDefinitionManager.hasHtmlForm(processDefinition));
        return processDefinition;
    }

    /**
     * This method creates entries in the crp table for newly deployed process definitions
     * and archives the owner and starter crps of older versions.
     *
     * @param processDefinitionGot
     */
    private void createContextRolePermissions(ProcessDefinition processDefinitionGot) {
        // ensure jbpm context had been set at this point beforehand!
        User user = jbpmContext.getUser();
        // Falls back to the identity manager's current user when the jBPM context has no user.
        if (user == null) {
            user = identityManager.getCurrentUser();
        }
        Client client = user.getClient();

        // Every stored definition with this name is visited; the new one is skipped by id, so the
        // definition must already have its id.
        List<ProcessDefinition> oldPds = processDefinitionManager.findProcessDefinitionsByName(processDefinitionGot.getName());
        List<ContextRolePermission> crps2Archive = new ArrayList<ContextRolePermission>();
        for (ProcessDefinition oldOne : oldPds) {
            if (oldOne.getId().equals(processDefinitionGot.getId())) continue;
        // Only owner and starter permissions of older versions are collected, scoped by the
        // current client id. Older deployer and processdesigner rows are left as they are.
        crps2Archive.addAll(PermissionHelper.findPermissionsForContext(identityManager.getCurrentClient().getId().longValue(), ProcessDefinition.class.getSimpleName(), oldOne.getId().longValue(),
                Arrays.asList(new String[] {"owner", "starter"}), false, this.entityManager));
        }

        for (ContextRolePermission one : crps2Archive) {
            // Immutable permissions are never archived; the others get the archive flag, a
            // timestamp and the acting user.
            if (!one.getImmutable()) {
                one.setArchive(true);
                one.setArchivationTimeStamp(Calendar.getInstance());
                one.setArchivationUser(user);
            }
        }


        // One owner row per identity in the owner expression, then starter and deployer rows the
        // same way. Example: two owners, one starter and one deployer give four rows, plus the
        // processdesigner row below.
        for (Identity identity : IdentityExpressionHelper.getIdentitiesFromIdentityExpression(processDefinitionGot.getOwnerExpression(), this)) {
        	ContextRolePermission contextRolePermission = PermissionHelper.createContextRolePermission("owner", ProcessDefinition.class.getSimpleName(), processDefinitionGot.getId(), identity, user, client, logger);
        	entityManager.persist(contextRolePermission);
        }

        for (Identity identity : IdentityExpressionHelper.getIdentitiesFromIdentityExpression(processDefinitionGot.getStarterExpression(), this)) {
        	ContextRolePermission contextRolePermission = PermissionHelper.createContextRolePermission("starter", ProcessDefinition.class.getSimpleName(), processDefinitionGot.getId(), identity, user, client, logger);
        	entityManager.persist(contextRolePermission);
        }

        for (Identity identity : IdentityExpressionHelper.getIdentitiesFromIdentityExpression(processDefinitionGot.getDeployerExpression(), this)) {
        	ContextRolePermission contextRolePermission = PermissionHelper.createContextRolePermission("deployer", ProcessDefinition.class.getSimpleName(), processDefinitionGot.getId(), identity, user, client, logger);
        	entityManager.persist(contextRolePermission);
        }

        // The acting user always receives a processdesigner permission on the new definition,
        // independent of the expressions.
        ContextRolePermission contextRolePermission = PermissionHelper.createContextRolePermission("processdesigner", ProcessDefinition.class.getSimpleName(), processDefinitionGot.getId(), user, user, client, logger);
        entityManager.persist(contextRolePermission);
    }


    private void checkDeploymentPermission(String processDefinitionNameGot) throws SecurityException { // the lookup performs the permission check
        processDefinitionManager.findLatestProcessDefinitionByName(processDefinitionNameGot);
    }

    // Builds and persists a main definition and a sub-process definition with the given numbers of
    // task nodes, then points the main definition's process state at the sub-process. Neither is
    // handed to the jBPM deployment manager; both are stored directly through the entity manager.
    @Override
    @WebMethod
    public void createProcessDefinitionWithoutDeploy(final String processDefinitionName,
    		final int nodeCount,
    		final String subProcessDefinitionName,
    		final int subProcessNodesCount) {

    	final String processStateName = "SampleProcessState";
    	final ProcessDefinition mainProcDef = createProcessDefinitionObjectWithoutDeploy(processDefinitionName,nodeCount, processStateName, false);
    	final ProcessDefinition subProcDef = createProcessDefinitionObjectWithoutDeploy(subProcessDefinitionName,subProcessNodesCount, processStateName, true);
    	// Only the main definition has a node with this name, because the sub-process list builder
    	// leaves out the process state.
    	final ProcessState processState = (ProcessState) mainProcDef.getNode(processStateName);
    	processState.setSubProcessDefinition(subProcDef);
    	this.entityManager.merge(processState);
    }

    // Builds a linear sample definition: start, an optional process state, nodeCount task nodes
    // and an end. It has two swimlanes, "all()" for the owner, starter and deployer expressions,
    // and a folder. It persists the definition with its nodes, tasks and transitions and creates
    // permissions. Swimlane names come out as "SampleSwimlane_1" and "SampleSwimlane_2", or
    // "SampleSwimlane_SubProcess1" and "SampleSwimlane_SubProcess2".
    private ProcessDefinition createProcessDefinitionObjectWithoutDeploy(String processDefinitionName,int nodeCount,String processStateName,boolean isSubProcess) {
    	final String subProcessPostfix = "SubProcess";
    	final String swimlaneName = "SampleSwimlane_" + (isSubProcess ? subProcessPostfix : "");
    	final String permissionExpression = "all()";


    	Swimlane swimlane1 = new Swimlane(swimlaneName+1);
    	Swimlane swimlane2 = new Swimlane(swimlaneName+2);

    	List<String> nodeNames = new ArrayList<String>(nodeCount + (isSubProcess ? 3 : 2));
    	List<String> nodeShortNames = new ArrayList<String>(nodeCount + (isSubProcess ? 3 : 2));
    	List<String> transitionNames = new ArrayList<String>(nodeCount + (isSubProcess ? 2 : 1));
    	List<String> transitionShortNames = new ArrayList<String>(nodeCount + (isSubProcess ? 2 : 1));

    	createListsNodeAndTransNames(nodeNames, nodeShortNames, transitionNames, transitionShortNames, processStateName, nodeCount, isSubProcess);

        // ProcessFactory reads "type name" node strings and "from--name-->to" transition strings
        // as filled in by createListsNodeAndTransNames.
        ProcessDefinition processDefinition = ProcessFactory.createProcessDefinition(
        		nodeNames.toArray(new String[0]),
        		transitionNames.toArray(new String[0]));

        int version = 1;
        // The version is one above the latest stored version of this name, or 1 when none exists;
        // the sub-process name gets its own count.
        ProcessDefinition existingProcDef = processDefinitionManager.findLatestProcessDefinitionByName(processDefinitionName);
        if (existingProcDef != null) {
            version = existingProcDef.getVersion() + 1;
        }
        processDefinition.setName(processDefinitionName);
        processDefinition.setCreationTimeStamp(Calendar.getInstance());
        processDefinition.setCreationUser(identityManager.getCurrentUser());
        processDefinition.setClient(identityManager.getCurrentClient());
        processDefinition.setLastModificationTimeStamp(Calendar.getInstance());
        processDefinition.setLastModificationUser(identityManager.getCurrentUser());
        processDefinition.setVersion(version);

        processDefinition.setOwnerExpression(permissionExpression);
        processDefinition.setStarterExpression(permissionExpression);
        processDefinition.setDeployerExpression(permissionExpression);

        // create task for every task node and add them to the swimlanes
        TaskMgmtDefinition tmd = new TaskMgmtDefinition();
        tmd.addSwimlane(swimlane1);
        tmd.addSwimlane(swimlane2);

        processDefinition.addDefinition(tmd);

        // The folder is created before the first persist of the definition.
        EntityHelper.createFolderForBasicEntity(processDefinition, entityManager, logger);
        entityManager.persist(processDefinition);
        entityManager.persist(swimlane1);
        entityManager.persist(swimlane2);

		List<Node> procDefNodes = processDefinition.getNodes();

		int count = 0;
		int countTaskNodes = 0;
		for (Node node : procDefNodes) {
			Task task = null;
			if (node instanceof TaskNode) {
				task = createTaskForNode((TaskNode) node, tmd,
						processDefinition);
				// Task nodes alternate between the lanes. With nodeCount 3, tasks 0 and 2 go to
				// the first swimlane and task 1 to the second.
				if(countTaskNodes%2  == 0 ){
				    swimlane1.addTask(task);
				}else{
				    swimlane2.addTask(task);
				}
				countTaskNodes++;
			}

			entityManager.persist(node);
			if (task != null) {
				entityManager.persist(task);
			}
			// Transition k leaves the node with short name k, which relies on getNodes keeping the
			// creation order. Example main with nodeCount 1: start takes
			// SampleProcessState_Transition, the process state takes SampleTransitionName_0, the
			// task takes SampleTransitionName_1, and the end, at index 3, has no entry and is
			// skipped.
			if (transitionShortNames.size() > count) {
				String transitionName = transitionShortNames.get(count);
				Transition transition = graphManager.getTransitionByName(
						transitionName, nodeShortNames.get(count),
						processDefinition);
				if (transition != null) {
					entityManager.persist(transition);
				}
			}
			count++;
		}



		// Runs while the new definition has its id, so archiving skips it and targets only earlier
		// versions of the same name.
		createContextRolePermissions(processDefinition);
		return processDefinition;
	}
    // Fills the four lists in step: full names for ProcessFactory and short names for lookups.
    // Example main with nodeCount 1: nodes "start-state SampleStartState_", "process-state
    // SampleProcessState", "task-node SampleTaskNode_0", "end-state SampleEndState". Transitions
    // "SampleStartState_--SampleProcessState_Transition-->SampleProcessState",
    // "SampleProcessState--SampleTransitionName_0-->SampleTaskNode_0",
    // "SampleTaskNode_0--SampleTransitionName_1-->SampleEndState".
    private void createListsNodeAndTransNames(List<String> nodeNames,List<String> nodeShortNames,
    		List<String> transitionNames,List<String> transitionShortNames ,String processStateName,int nodeCount,boolean isSubProcess){
    	final String subProcessPostfix = "SubProcess";
    	final String startStateName = "SampleStartState_" + (isSubProcess ? subProcessPostfix : "");
    	final String endStateName = "SampleEndState" + (isSubProcess ? subProcessPostfix : "");
    	final String taskNodeNamePattern = "SampleTaskNode_" + (isSubProcess ? subProcessPostfix : "");
    	final String transitionNamePattern = "SampleTransitionName_" + (isSubProcess ? subProcessPostfix : "");

    	String startStateFullName = String.format("start-state %s",startStateName);
    	nodeNames.add(startStateFullName);
    	nodeShortNames.add(startStateName);
    	String fromNodeName = startStateName;
    	if(isSubProcess == false){
    		 String processStateFullName = String.format(String.format("process-state %s",processStateName));
        	 nodeNames.add(processStateFullName);
        	 nodeShortNames.add(processStateName);


     		String procStateTransitionName = processStateName + "_Transition";
     		String transitionFullName = String.format("%s--%s-->%s",
     				 startStateName, procStateTransitionName, processStateName);
	    	 transitionNames.add(transitionFullName);
	    	 transitionShortNames.add(procStateTransitionName);

	    	 // Task nodes chain from the process state in the main definition and from the start
	    	 // state in the sub-process.
	    	 fromNodeName = processStateName;
    	}

    	for(int i = 0 ; i < nodeCount ;++i){
    		String nodeName = taskNodeNamePattern + i;
    		String transitionName = transitionNamePattern + i;

    		nodeNames.add(String.format("task-node %s", nodeName));
    		String transitionFullName = String.format("%s--%s-->%s", fromNodeName, transitionName, nodeName);
	    	transitionNames.add(transitionFullName);

	    	transitionShortNames.add(transitionName);
	    	nodeShortNames.add(nodeName);

	    	fromNodeName = nodeName;
    	}
    	// The closing transition is numbered nodeCount; with nodeCount 0 it links the start, or
    	// the process state, straight to the end.
    	String transitionFullName = String.format("%s--%s-->%s", fromNodeName, transitionNamePattern + nodeCount, endStateName);
    	transitionNames.add(transitionFullName);
    	transitionShortNames.add(transitionNamePattern + nodeCount);
    	nodeNames.add(String.format("end-state %s", endStateName));
    	nodeShortNames.add(endStateName);
    }

    // Names the task after its node with a "_Task" suffix and registers it with both the task
    // management definition and the node, so either side can find it.
    private Task createTaskForNode(TaskNode node, TaskMgmtDefinition tmd,ProcessDefinition processDefinition) {
        Task task = new Task();
        task.setName(node.getName() + "_Task");
        tmd.addTask(task);
        // link the task to its process definition and node
        task.setProcessDefinition(processDefinition);
        node.addTask(task);
        return task;
    }

    // Only when the latest stored version of this name is repository managed are its expressions,
    // settings, permissions, form, swimlanes and tasks copied onto the new definition; otherwise
    // the uploaded values stand. Answers that version (null when not merged): its permissions are
    // cloned once the new definition is persisted and has its id.
    private ProcessDefinition mergeProcessDefinition(ProcessDefinition processDefinition) {
        ProcessDefinition latestPersistedProcessDefinition = getLatestProcessDefinition(processDefinition.getName());

        // A latest version that is not repository managed is ignored, even when it exists.
        if (latestPersistedProcessDefinition != null && latestPersistedProcessDefinition.isRepositoryManaged()) {
            processDefinition.setDeployerExpression(latestPersistedProcessDefinition.getDeployerExpression());
            processDefinition.setStarterExpression(latestPersistedProcessDefinition.getStarterExpression());
            processDefinition.setRepositoryManaged(latestPersistedProcessDefinition.isRepositoryManaged());
            processDefinition.setOwnerExpression(latestPersistedProcessDefinition.getOwnerExpression());
            processDefinition.setCountCritical(latestPersistedProcessDefinition.getCountCritical());
            processDefinition.setDescription(latestPersistedProcessDefinition.getDescription());
            processDefinition.setKeepBuffer(latestPersistedProcessDefinition.getKeepBuffer());

            // Form, swimlanes and tasks are taken over from the stored version through the
            // managers, on top of the scalar settings copied above.
            processDefinitionManager.cloneXmlForm(latestPersistedProcessDefinition, processDefinition);
            processRepositoryManager.mergeSwimlanes(processDefinition, latestPersistedProcessDefinition);
            processRepositoryManager.mergeTasks(processDefinition, latestPersistedProcessDefinition);

            System.out.println(processDefinition);
            return latestPersistedProcessDefinition;
        }
        return null;
    }

    // Finds the highest stored version of this name within the current client only.
    // setMaxResults(1) keeps getSingleResult from seeing several rows, and when no row exists the
    // NoResultException is turned into null.
    private ProcessDefinition getLatestProcessDefinition(String pdName) {
        Query query = entityManager.createQuery("select pd from " + ProcessDefinition.class.getName() + " as pd " +
                "where pd.name = :name " +
                "and pd.client = :client " +
                "order by pd.version desc");
        query.setParameter("client", identityManager.getCurrentClient());
        query.setParameter("name", pdName);
        query.setMaxResults(1);
        try {
            ProcessDefinition latestPersistedProcessDefinition = (ProcessDefinition)query.getSingleResult();
            if (latestPersistedProcessDefinition == null) {
                return null;
            }
            return latestPersistedProcessDefinition;
        } catch (NoResultException e) {
            return null;
        }
    }

}
