/*
 * Prepares a jBPM process instance from the form stored with its process definition.
 * createProcessVariables first creates and persists a ProcessVariableIndex for the instance. When
 * a form exists, it opens the form content as a stream, parses it, and walks its input, select,
 * textarea and label elements in that order. Each qualifying field becomes a process variable with
 * a null value, fields with an "index" attribute fill a numbered slot of the index entity, and
 * labels are attached to the variables already created. Finally the instance's process logs are
 * stamped with the user's client and identity and persisted.
 */
package com.solsarel.util.xml;

import com.solsarel.bpm.entities.ProcessVariableIndex;
import com.solsarel.identity.IdentityHelper;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EntityHelper;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Iterator;

import javax.persistence.EntityManager;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.logging.exe.LoggingInstance;
import org.jbpm.logging.log.ProcessLog;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Almost every helper is static; only handleLabels is an instance method, which is why
 * createProcessVariables builds a throwaway instance to call it.
 */
public class FormXMLHelper {
    private static Log logger = LogFactory.getLog("FromXMLHelper");

    /**
     * Form attributes read by the handlers: id makes an element a field, name replaces it for
     * radios and (when present) for selects and textareas, for ties a label to a variable name,
     * type separates radio and submit inputs, and index picks the slot in ProcessVariableIndex.
     */
    public static final String strATTRIBUTE_KEY = "id";
    public static final String strATTRIBUTE_NAME = "name";
    public static final String strATTRIBUTE_KEY_LABEL = "for";
    public static final String strATTRIBUTE_TYPE = "type";
    public static final String strATTRIBUTE_INDEX = "index";

    /**
     * The index entity is created, attached and persisted before the form check, so an instance
     * whose definition has no form still gets an empty index. IO, SQL, parse, configuration and
     * runtime failures are only logged as warnings and the method returns normally, keeping
     * whatever variables were set before the failure. The finally block closes the stream on every
     * path.
     */
    public static void createProcessVariables(ProcessInstance processInstance,
            User user, Client client, EntityManager entityManager) {
        ProcessVariableIndex index = EntityHelper
                .createBasicEntity(ProcessVariableIndex.class,
                        processInstance.getName(), client, user, null);
        processInstance.setProcessVariableIndex(index);
        entityManager.persist(index);
        if (processInstance.getProcessDefinition().getXmlForm() == null) {
            return;
        }
        ContextInstance context = processInstance
                .getInstance(ContextInstance.class);
        // Declared outside the try so the finally block can reach it and close it.
        InputStream is = null;
        try {
            is = getStreamFromDb(processInstance);
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            // the stored form must not be able to pull in external entities
            factory.setFeature(
                    "http://xml.org/sax/features/external-general-entities",
                    false);
            factory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities",
                    false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(is);
            // The input, select and textarea handlers must run before handleLabels. A label only
            // finds a variable instance that one of them has already set, and a label naming a
            // variable that no field created is skipped.
            handleInputs(doc, context, processInstance, entityManager);
            handleSelects(doc, context, processInstance, entityManager);
            handleTextareas(doc, context, processInstance, entityManager);
            new FormXMLHelper().handleLabels(doc, context, processInstance);
            LoggingInstance loggingInstance = processInstance
                    .getLoggingInstance();
            if (loggingInstance != null) {
                // Each log held by the instance's logging instance gets the user's client and
                // printed identity before it is persisted. When the instance has no logging
                // instance, this step is skipped.
                for (Iterator iterator = loggingInstance.getLogs().iterator(); iterator
                        .hasNext();) {
                    ProcessLog log = (ProcessLog) iterator.next();
                    log.setClient(user.getClient());
                    log.setActor(IdentityHelper.printIdentity(user));
                    entityManager.persist(log);
                }
            }
        } catch (IOException e) {
            logger.warn(e);
        } catch (SQLException e) {
            logger.warn(e);
        } catch (SAXException e) {
            logger.warn(e);
        } catch (ParserConfigurationException e) {
            logger.warn(e);
        } catch (RuntimeException e) {
            logger.warn(e);
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException e) {
                logger.warn(e);
            }
        }
    }

    /**
     * An input becomes a variable only if it has an id, and a radio input also needs a name.
     * Radios are keyed by name, so all buttons of one group share one variable; other inputs are
     * keyed by id. For example, <input type="radio" id="r1" name="color"> sets color and <input
     * id="qty"> sets qty. Further buttons of the same group just set the same variable to null
     * again.
     */
    private static void handleInputs(Document doc, ContextInstance context,
            ProcessInstance processInstance, EntityManager entityManager) {
        NodeList inputElements = doc.getElementsByTagName("input");
        for (int i = 0; i < inputElements.getLength(); i++) {
            Node nodeInput = inputElements.item(i);
            Node nodeType = nodeInput.getAttributes().getNamedItem(
                    strATTRIBUTE_TYPE);
            if (nodeInput.getAttributes().getNamedItem(strATTRIBUTE_KEY) != null
                    && (nodeType == null
                            || !"radio"
                                    .equalsIgnoreCase(nodeType.getNodeValue()) || nodeInput
                            .getAttributes().getNamedItem(strATTRIBUTE_NAME) != null)) {
                String strName = "";
                if (nodeType != null
                        && "radio"
                                .equalsIgnoreCase(nodeType.getNodeValue())) {
                    strName = nodeInput.getAttributes().getNamedItem(
                            strATTRIBUTE_NAME).getNodeValue();
                } else {
                    strName = nodeInput.getAttributes().getNamedItem(
                            strATTRIBUTE_KEY).getNodeValue();
                }
                // Submit inputs create no variable, but an index attribute on them is still
                // processed on the next line.
                if (nodeType == null
                        || !"submit"
                                .equalsIgnoreCase(nodeType.getNodeValue())) {
                    context.setVariable(strName, null);
                }
                handleIndexField(nodeInput, processInstance, entityManager);
            }
        }
    }

    /**
     * Picks one of twenty slots by substring search, testing 20 down to 1 so that a two-digit
     * number matches before the single digits it contains. For example, "12" contains "12" and
     * lands in field12 rather than field2 or field1, and "idx7" lands in field7. A string such as
     * "0", which contains none of the tested numbers, sets nothing. The chosen slot's field gets
     * the variable name and its value gets the default value.
     */
    public static void handleIndexField(ProcessVariableIndex index,
            String strIndex, String strName, String strDefaultValue) {
        if (strIndex.contains("20")) {
            index.setField20(strName);
            index.setValue20(strDefaultValue);
        } else if (strIndex.contains("19")) {
            index.setField19(strName);
            index.setValue19(strDefaultValue);
        } else if (strIndex.contains("18")) {
            index.setField18(strName);
            index.setValue18(strDefaultValue);
        } else if (strIndex.contains("17")) {
            index.setField17(strName);
            index.setValue17(strDefaultValue);
        } else if (strIndex.contains("16")) {
            index.setField16(strName);
            index.setValue16(strDefaultValue);
        } else if (strIndex.contains("15")) {
            index.setField15(strName);
            index.setValue15(strDefaultValue);
        } else if (strIndex.contains("14")) {
            index.setField14(strName);
            index.setValue14(strDefaultValue);
        } else if (strIndex.contains("13")) {
            index.setField13(strName);
            index.setValue13(strDefaultValue);
        } else if (strIndex.contains("12")) {
            index.setField12(strName);
            index.setValue12(strDefaultValue);
        } else if (strIndex.contains("11")) {
            index.setField11(strName);
            index.setValue11(strDefaultValue);
        } else if (strIndex.contains("10")) {
            index.setField10(strName);
            index.setValue10(strDefaultValue);
        } else if (strIndex.contains("9")) {
            index.setField9(strName);
            index.setValue9(strDefaultValue);
        } else if (strIndex.contains("8")) {
            index.setField8(strName);
            index.setValue8(strDefaultValue);
        } else if (strIndex.contains("7")) {
            index.setField7(strName);
            index.setValue7(strDefaultValue);
        } else if (strIndex.contains("6")) {
            index.setField6(strName);
            index.setValue6(strDefaultValue);
        } else if (strIndex.contains("5")) {
            index.setField5(strName);
            index.setValue5(strDefaultValue);
        } else if (strIndex.contains("4")) {
            index.setField4(strName);
            index.setValue4(strDefaultValue);
        } else if (strIndex.contains("3")) {
            index.setField3(strName);
            index.setValue3(strDefaultValue);
        } else if (strIndex.contains("2")) {
            index.setField2(strName);
            index.setValue2(strDefaultValue);
        } else if (strIndex == null || strIndex.contains("1")) {
            index.setField1(strName);
            index.setValue1(strDefaultValue);
        }
    }

    /**
     * Only elements with an "index" attribute are recorded. The field name is resolved the same
     * way as where the variable is created: name for radios, name (if present) for selects and
     * textareas, id otherwise.
     */
    private static void handleIndexField(Node nodeInput,
            ProcessInstance processInstance, EntityManager entityManager) {
        if (nodeInput.getAttributes().getNamedItem(strATTRIBUTE_INDEX) == null) {
            return;
        }
        String strIndexField = nodeInput.getAttributes().getNamedItem(
                strATTRIBUTE_INDEX).getNodeValue();
        // Every caller passes only elements that have an id, so this lookup succeeds; the name
        // replaces it below where the name should win.
        String strIndexName = nodeInput.getAttributes().getNamedItem(
                strATTRIBUTE_KEY).getNodeValue();
        if (!"input".equalsIgnoreCase(nodeInput.getNodeName())
                && nodeInput.getAttributes().getNamedItem(strATTRIBUTE_NAME) != null) {
            strIndexName = nodeInput.getAttributes().getNamedItem(
                    strATTRIBUTE_NAME).getNodeValue();
        }
        Node nodeType = nodeInput.getAttributes().getNamedItem(
                strATTRIBUTE_TYPE);
        String type;
        if (nodeType != null) {
            type = nodeType.getNodeValue();
            // handleInputs only forwards radios that have a name attribute, so this lookup finds
            // one.
            if ("radio".equalsIgnoreCase(type)) {
                strIndexName = nodeInput.getAttributes().getNamedItem(
                        strATTRIBUTE_NAME).getNodeValue();
            }
        }
        // For an element node, DOM's getNodeValue returns null, so the slot value set here is
        // null; the element's text and value attribute are not read.
        String strIndexDefaultValue = nodeInput.getNodeValue();
        // Reads the index attached to the instance at the start of createProcessVariables, so this
        // must only run after that assignment.
        ProcessVariableIndex index = processInstance
                .getProcessVariableIndex();
        handleIndexField(index, strIndexField, strIndexName,
                strIndexDefaultValue);
    }

    /**
     * A select with an id becomes a variable named by its name attribute when present, otherwise
     * by its id. For example, <select id="s1" name="country"> sets country, and an index slot on
     * it records the same name.
     */
    private static void handleSelects(Document doc, ContextInstance context,
            ProcessInstance processInstance, EntityManager entityManager) {
        NodeList selectElements = doc
                .getElementsByTagName("select");
        for (int i = 0; i < selectElements.getLength(); i++) {
            Node nodeInput = selectElements.item(i);
            if (nodeInput.getAttributes().getNamedItem(strATTRIBUTE_KEY) != null) {
                String strName = nodeInput.getAttributes().getNamedItem(
                        strATTRIBUTE_NAME) != null ? nodeInput
                        .getAttributes().getNamedItem("name")
                        .getNodeValue() : nodeInput.getAttributes()
                        .getNamedItem(strATTRIBUTE_KEY).getNodeValue();
                context.setVariable(strName, null);
                handleIndexField(nodeInput, processInstance, entityManager);
            }
        }
    }

    /**
     * Applies the same naming rule as selects to textarea elements. A textarea without an id is
     * ignored even if it has a name.
     */
    private static void handleTextareas(Document doc, ContextInstance context,
            ProcessInstance processInstance, EntityManager entityManager) {
        NodeList selectElements = doc
                .getElementsByTagName("textarea");
        for (int i = 0; i < selectElements.getLength(); i++) {
            Node nodeInput = selectElements.item(i);
            if (nodeInput.getAttributes().getNamedItem(strATTRIBUTE_KEY) != null) {
                String strName = nodeInput.getAttributes().getNamedItem(
                        strATTRIBUTE_NAME) != null ? nodeInput
                        .getAttributes().getNamedItem(strATTRIBUTE_NAME)
                        .getNodeValue() : nodeInput.getAttributes()
                        .getNamedItem(strATTRIBUTE_KEY).getNodeValue();
                context.setVariable(strName, null);
                handleIndexField(nodeInput, processInstance, entityManager);
            }
        }
    }

    /**
     * Takes each label's for attribute as a variable name and its text as the label, and looks the
     * variable up on the root token, where the earlier handlers set it. Each label runs in its own
     * try block, so one failure is logged and the remaining labels are still handled.
     */
    private void handleLabels(Document doc, ContextInstance context,
            ProcessInstance processInstance) {
        NodeList labelElements = doc.getElementsByTagName("label");
        for (int i = 0; i < labelElements.getLength(); i++) {
            Node nodeLabel = labelElements.item(i);
            try {
                if (nodeLabel.getAttributes().getNamedItem(
                        strATTRIBUTE_KEY_LABEL) == null) {
                    continue;
                }
                // getTextContent gives the label's concatenated text. The first child's value is
                // used only when that is null, and labels with a blank text or a blank for value
                // change nothing.
                String strLabel = nodeLabel.getTextContent();
                if (strLabel == null && nodeLabel.hasChildNodes())
                    strLabel = nodeLabel.getFirstChild().getNodeValue();
                String strName = nodeLabel.getAttributes().getNamedItem(
                        strATTRIBUTE_KEY_LABEL).getNodeValue();
                if (StringUtils.isNotBlank(strLabel)
                        && StringUtils.isNotBlank(strName)) {
                    VariableInstance vi = context.getVariableInstance(strName,
                            processInstance.getRootToken());
                    if (vi != null) {
                        vi.setLabel(strLabel);
                    }
                }
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
    }

    /**
     * Opens a stream over the stored form content: a SerialClob as ASCII bytes, and a SerialBlob
     * or other Blob as binary bytes. Any other content type yields null, and the caller's parse of
     * a null stream throws an exception that is then logged.
     */
    private static InputStream getStreamFromDb(ProcessInstance processInstance)
            throws IOException, SQLException {
        Object content = processInstance.getProcessDefinition().getXmlForm()
                .getContent();
        InputStream is = null;
        if (content instanceof SerialClob) {
            is = ((SerialClob) content).getAsciiStream();
        } else if (content instanceof SerialBlob) {
            is = ((SerialBlob) content).getBinaryStream();
        } else if (content instanceof Blob) {
            is = ((Blob) content).getBinaryStream();
        }
        return is;
    }
}
