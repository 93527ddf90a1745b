/*
 * Brings the current client's data up to the revision configured for the deployment by running
 * numbered update steps read from update.xml on the classpath. update() compares the revision
 * stored as a client configuration property with the deploy revision. If they differ, it parses
 * the file into a list of holders, each either a session bean method to call or native SQL keyed
 * by dialect. It runs the holders whose revision lies in the pending range and then stores the
 * deploy revision. doUpdate() is the HTTP entry point: it keeps the request, which method steps
 * use to build a JNDI context, and writes each holder's result message to the response.
 */
package com.solsarel.base.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.beans.UpdateManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.SystemConfiguration;
import com.solsarel.identity.entities.SystemConfigurationProperty;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.formating.Formater;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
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
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.TransactionRequiredException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.internal.SessionFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *
 * xml file two nodes - contains dialect and query - contains method
 *
 * 
 */
@WebService(name = "UpdateManager", targetNamespace = "http://www.vendor.example/UpdateManager", portName = "UpdateManagerSOAP")
@Stateless
@Interceptors({UniqueRequestIdInterceptor.class,
    WSExceptionInterceptor.class})
public class UpdateManagerImpl implements UpdateManager {

    private Log logger = LogFactory.getLog(getClass());
    @Resource
    private SessionContext sessionContext;

    // Base of one update step: the revision number from the enclosing revision tag and the result
    // message set when the step runs, which writeLog prints.
    private class Holder {

        private Integer revision;
        private String messageLog;

        public Integer getRevision() {
            return revision;
        }

        public void setRevision(Integer revision) {
            this.revision = revision;
        }

        public String getMessageLog() {
            return messageLog;
        }

        public void setMessageLog(String messageLog) {
            this.messageLog = messageLog;
        }
    }

    // A step made of native SQL statements keyed by dialect name; at run time only the statement
    // whose key equals the simple class name of the active Hibernate dialect is executed.
    private class NativeQueryHolder extends Holder {

        private Map<String, Query> nativeQueries;

        public Map<String, Query> getNativeQueries() {
            return nativeQueries;
        }

        public void setNativeQueries(Map<String, Query> nativeQueries) {
            this.nativeQueries = nativeQueries;
        }

        /**
         * Lazily creates the map; a second dialect tag with the same name replaces the earlier
         * query.
         */
        public void addNativeQueryByDialect(String strDialect, Query query) {
            if (nativeQueries == null) {
                nativeQueries = new HashMap<String, Query>();
            }
            nativeQueries.put(strDialect, query);
        }

        /**
         * Returns null both when no dialect tag was read and when the dialect is not among the
         * keys; performeNativeQuery treats both as a failed step.
         */
        public Query getNativeQueryByDialect(String strDialect) {
            if (nativeQueries != null) {
                return nativeQueries.get(strDialect);
            }
            return null;
        }
    }

    // A step that calls a session bean method, found by class name and method name, with no
    // arguments.
    private class MethodHolder extends Holder {

        private String methodName;
        private String className;

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public String getMethodName() {
            return methodName;
        }

        public void setMethodName(String methodName) {
            this.methodName = methodName;
        }
    }
    // The step list in document order, rebuilt by each readMethodsAndQueries call; steps run in
    // this order and are not sorted by revision.
    private List<Holder> holders = null;
    // The request kept from doUpdate so that performeMethod can build the JNDI context from it.
    private HttpServletRequest httpServletRequest;
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;
    @EJB
    private IdentityManager identityManager;
    // Key of the deploy revision in DefaultConfiguration; the value "@revision@" marks it as not
    // set.
    public static final String strREVISION_ATTRIBUTE = "revision";
    /**
     * Tag and attribute names of update.xml: revision tags (attribute number)
     * hold method tags (attributes class and method) and query tags, which
     * hold dialect tags (attributes dialect and query)
     */
    public static String strNODENAME_METHODTAG = "method";
    public static String strNODENAME_QUERYTAG = "query";
    public static String strNODENAME_CLASSNAME = "class";
    public static String strNODENAME_METHOD = "method";
    public static String strNODENAME_DIALECT = "dialect";
    public static String strNODENAME_QUERY = "query";
    // Also used as the name of the configuration property that stores the database revision per
    // client.
    public static String strNODENAME_REVISIONTAG = "revision";
    public static String strNODENAME_REVISION = "number";
    public static String strNODENAME_DIALECTTAG = "dialect";
    public static String strNODENAME_DIALECTNAME = "dialect";
    public static String strUPDATE_FILENAME = "update.xml";
    // The property row found by update(), or null when the client has none; doUpdateByRevision
    // then creates one instead of updating it.
    private SystemConfigurationProperty revision;

    @Override
    @WebMethod(exclude = true)
    public void doUpdate(HttpServletRequest httpServletRequestGot, HttpServletResponse httpServletResponseGot) throws Exception {
        this.httpServletRequest = httpServletRequestGot;
        try {

            // Any exception thrown by update() is caught and ends the call without being rethrown;
            // the finally block still writes the step results.
            update();
        } catch (Exception e) {
            return;
        } finally {
            // The log is written only when holders has been set by readMethodsAndQueries.
            if (holders != null) {
                writeLog(httpServletResponseGot);
            }
        }



    }

    @Override
    @WebMethod
    public void update() {
        // getSingleResult expects at most one matching row; no row is handled below as revision 0.
        Query getRevision = entityManager.createQuery("SELECT o FROM " + SystemConfigurationProperty.class.getName()
                + " o WHERE name = :revisionName AND o.client = :clientGot");
        getRevision.setParameter("clientGot", identityManager.getCurrentClient());
        getRevision.setParameter("revisionName", strNODENAME_REVISIONTAG);

        // Missing revision property counts as revision 0, so every step after revision 0 up to the
        // deploy revision runs.
        Long lDatabaseRevision = 0L;
        // Cleared so that only a property found by this call decides between inserting and
        // updating in doUpdateByRevision.
        this.revision = null;
        try {
            SystemConfigurationProperty revision = (SystemConfigurationProperty) getRevision.getSingleResult();
    
            if (revision != null) {
                // The text "null" is what doUpdateByRevision stores when the deploy revision is
                // not set (null + ""), and it is read here as revision 0.
                if (!"null".equals(revision.getValue())) {
                    lDatabaseRevision = Long.parseLong(revision.getValue());
                }
                this.revision = revision;
            }
        } catch (NoResultException e) {
        }


        // Example: with deploy revision 8, a stored revision of 8 or more stops here. When the
        // configuration has no revision entry, the deploy revision is -1, so any stored revision
        // of 0 or more counts as current. With no deploy revision (null) the update always runs.
        if (getDeployRevision() != null && lDatabaseRevision >= getDeployRevision()) {
            logger.info("UpdateManager/update: Already Actual System at revision: " + lDatabaseRevision);
        } else {
            readMethodsAndQueries();

            doUpdateByRevision(lDatabaseRevision);

        }
    }

    // Writes one line per step in list order, then the deploy revision; steps skipped by the
    // revision range have no message set and print as "null".
    private void writeLog(HttpServletResponse httpServletResponseGot) {
        try {
            for (Holder holder : holders) {
                httpServletResponseGot.getWriter().write(holder.getMessageLog() + "\n");
            }
            // The revision reported is the deploy revision, whatever the step results were.
            httpServletResponseGot.getWriter().write("Revision after succsessfull update: " + getDeployRevision());
        } catch (IOException e) {
            logger.error(e.getMessage() + ": " + e.getStackTrace());
        }
    }

    // Returns null when the property still holds the placeholder "@revision@" and -1 when
    // DefaultConfiguration returns null. Otherwise it returns the parsed number, e.g. "12" gives
    // 12; a non-numeric value makes Long.parseLong throw NumberFormatException.
    private Long getDeployRevision() {
        String strDeployRevision = DefaultConfiguration.getPropertyValue(strREVISION_ATTRIBUTE);
        if ("@".concat(strREVISION_ATTRIBUTE).concat("@").equals(strDeployRevision)) {
            return null;
        } else {
            Long lDeployRevision = -1L;
            if (strDeployRevision != null) {
                lDeployRevision = Long.parseLong(strDeployRevision);
            }
            return lDeployRevision;
        }
    }

    private void doUpdateByRevision(Long databaseRevisionNumber) {
        for (Holder holder : holders) {
            // A step runs when databaseRevision < its revision <= deployRevision, e.g. database 5
            // and deploy 8 run steps 6 to 8; the steps of the stored revision ran already.
            if (getDeployRevision() == null || (!(holder.getRevision() <= databaseRevisionNumber) && !(holder.getRevision() > getDeployRevision()))) {
                // Each holder built by readMethodsAndQueries is one of the two subclasses, so the
                // dispatch is by subclass.
                if (NativeQueryHolder.class.isAssignableFrom(holder.getClass())) {
                    performeNativeQuery(holder);

                } else if (MethodHolder.class.isAssignableFrom(holder.getClass())) {
                    performeMethod(holder);
                }
            }
        }

        // The stored revision is set to the deploy revision even when steps failed, because
        // failures caught by the perform methods are only recorded in the step messages.
        if (revision == null) {
            // The new property belongs to the current client and its profile configuration; its
            // name "revision" matches what update() queries for.
            SystemConfiguration systemConfiguration = identityManager.getCurrentClient().getClientProfile();
            SystemConfigurationProperty revision = new SystemConfigurationProperty();
            revision.setClient(identityManager.getCurrentClient());
            revision.setCreationTimeStamp(Calendar.getInstance());
            revision.setName(strNODENAME_REVISIONTAG);
            // A null deploy revision is stored as the text "null", which update() reads back as 0.
            revision.setValue(getDeployRevision() + "");
            revision.setSystemConfiguration(systemConfiguration);
            entityManager.persist(revision);
        } else {
            // this.revision was loaded by the same entity manager in update(), so changing its
            // value is enough for it to be written with the transaction.
            revision.setValue(getDeployRevision() + "");
        }
    }

    private void performeNativeQuery(Holder holder) {
        NativeQueryHolder qh = (NativeQueryHolder) holder;
        Session session = (Session) entityManager.getDelegate();
        // The dialect key in update.xml has to equal this simple class name of the Hibernate
        // dialect behind the entity manager, without the package.
        String strDialectClassName = ((SessionFactoryImpl) session.getSessionFactory()).getDialect().getClass().getSimpleName();
        try {
            Query q = qh.getNativeQueryByDialect(strDialectClassName);
            if (q != null) {
                // Runs the statement as an update; the returned row count is not used.
                q.executeUpdate();
                qh.setMessageLog("Query for revision: " + qh.getRevision() + "[DONE]");
            } else {
                logger.warn("No query for Dialect found: " + strDialectClassName);
                qh.setMessageLog("Query for revision: " + qh.getRevision() + "[FAILED] - no corresponding Query for this Dialect");
            }
        } catch (TransactionRequiredException e) {
            logger.warn("Preceeding Action failed. Check queries. ");
            qh.setMessageLog("Query for revision: " + qh.getRevision() + "[FAILED] - Previous Action failed");
        } catch (PersistenceException e) {
            logger.warn(e);
            qh.setMessageLog("Query for revision: " + qh.getRevision() + "[FAILED] - Query failed");
        }

    }

    private void performeMethod(Holder holder) {
        MethodHolder mh = (MethodHolder) holder;
        try {

            // The method is called with an empty argument list, and the JNDI context is built from
            // the request stored by doUpdate.
            JNDIHelper.performeSessionBeanMethod(mh.getClassName(), mh.getMethodName(), new ArrayList(), JNDIHelper.getJNDIContext(httpServletRequest));
            mh.setMessageLog("Method " + mh.getClassName() + mh.getMethodName() + " of revision: " + mh.getRevision() + "[DONE]");
        } catch (Exception e) {
            logger.error(e.getMessage() + ": " + e.getStackTrace());
            mh.setMessageLog("Method " + mh.getClassName() + mh.getMethodName() + " of revision: " + mh.getRevision() + "[FAILED] - " + e.getClass().getSimpleName());
        }

    }

    private void readMethodsAndQueries() {
        // Reset before reading, so a missing file leaves an empty list and doUpdateByRevision then
        // only stores the new revision.
        holders = new ArrayList<Holder>();
        // The name is resolved by this bean's class loader, so the file must sit at the classpath
        // root.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(strUPDATE_FILENAME);
        if (is == null) {
            logger.warn("Mandatory resource not found: " + strUPDATE_FILENAME);
            return;
        }
        Document doc = null;
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // no external entities are resolved while reading the update file
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse(is);
        } catch (ParserConfigurationException e) {
            logger.error(e.getMessage() + ": " + e.getStackTrace());
        } catch (SAXException e) {
            logger.error(e.getMessage() + ": " + e.getStackTrace());
        } catch (IOException e) {
            logger.error(e.getMessage() + ": " + e.getStackTrace());
        }

        // getElementsByTagName finds revision tags at any depth, in document order.
        NodeList revisions = doc.getElementsByTagName(strNODENAME_REVISIONTAG);
        for (int i = 0; i < revisions.getLength(); i++) {
            Node revisionNode = revisions.item(i);
            NodeList elements = revisionNode.getChildNodes();
            // A revision tag without a number, or with an empty one, gives its steps revision 0.
            // Those steps lie in the pending range only when the stored revision is below 0 or no
            // deploy revision is set.
            Integer revision = 0;
            if (revisionNode.getAttributes() != null && revisionNode.getAttributes().getNamedItem(strNODENAME_REVISION) != null && !revisionNode.getAttributes().getNamedItem(strNODENAME_REVISION).getNodeValue().equals("")) {
                revision = Formater.getInstance().getIntegerValue(revisionNode.getAttributes().getNamedItem(strNODENAME_REVISION).getNodeValue());
            }

            // The child nodes include whitespace text nodes, which the name check below skips.
            for (int j = 0; j < elements.getLength(); j++) {
                Node element = elements.item(j);
                // Only direct children named "method" or "query" become steps; other children are
                // ignored.
                if (strNODENAME_METHOD.equals(element.getNodeName()) || strNODENAME_QUERYTAG.equals(element.getNodeName())) {
                    if (element.getAttributes() == null) {
                        logger.warn("No Attributes given");
                    } else {
                        if (element.getNodeName().equalsIgnoreCase(strNODENAME_METHODTAG)) {
                            // Both the class and method attributes are required; a method tag
                            // missing either one is logged and dropped.
                            if (element.getAttributes().getNamedItem(strNODENAME_CLASSNAME) != null && element.getAttributes().getNamedItem(strNODENAME_METHOD) != null) {

                                MethodHolder mh = new MethodHolder();
                                mh.setClassName(element.getAttributes().getNamedItem(strNODENAME_CLASSNAME).getNodeValue());
                                mh.setMethodName(element.getAttributes().getNamedItem(strNODENAME_METHOD).getNodeValue());
                                mh.setRevision(revision);
                                holders.add(mh);
                            } else {
                                logger.warn("Mandatory field class or method for method tag of revision " + revision + " is not set");
                            }
                        } else if (element.getNodeName().equalsIgnoreCase(strNODENAME_QUERYTAG)) {
                            // Each dialect child with both attributes adds one native query. The
                            // query holder is added even with no valid dialect child and then
                            // fails at run time with the no-query message.
                            NodeList dialects = element.getChildNodes();

                            NativeQueryHolder qh = new NativeQueryHolder();
                            qh.setRevision(revision);
                            for (int k = 0; k < dialects.getLength(); k++) {
                                Node dialect = dialects.item(k);
                                if (strNODENAME_DIALECTTAG.equals(dialect.getNodeName())) {
                                    if (dialect.getAttributes().getNamedItem(strNODENAME_QUERY) != null && dialect.getAttributes().getNamedItem(strNODENAME_DIALECT) != null) {
                                        String strQuery = dialect.getAttributes().getNamedItem(strNODENAME_QUERY).getNodeValue();
                                        // The native query is created now, while reading, but
                                        // executed only in performeNativeQuery.
                                        qh.addNativeQueryByDialect(dialect.getAttributes().getNamedItem(strNODENAME_DIALECT).getNodeValue(), entityManager.createNativeQuery(strQuery));
                                    } else {
                                        logger.warn("Mandatory field value or dialect for dialect tag of revision " + revision + " is not set");
                                    }
                                }
                            }
                            holders.add(qh);
                        }
                    }
                }
            }

        }
    }
}
