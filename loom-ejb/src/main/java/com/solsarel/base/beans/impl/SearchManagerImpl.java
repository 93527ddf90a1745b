/*
 * Answers search requests for process data and other persisted entities through a SOAP web
 * service. Most searches build query text, collect parameters, then hand both to QueryHelper or
 * SearchHelper to run; results come back as ProcessInstance lists or are flattened into WSEntity
 * objects. Filters and sort fields are read per request from the web service context, or from
 * ContextHolder when there is no message context. Any field name taken from a request passes
 * checkFieldName before it is put into query text. Saved searches store only the key text and
 * replay it through the variable search.
 */
package com.solsarel.base.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.BasicEntity;
import com.solsarel.base.beans.SearchManager;
import com.solsarel.base.entities.SavedSearch;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Group;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.LoomInjection;
import com.solsarel.interception.UniqueRequestIdInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.security.ContextualSubject;
import com.solsarel.security.ContextualSubjectItem;
import com.solsarel.util.ContextHolder;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.SearchHelper;
import com.solsarel.util.annotations.ContextualAspect;
import com.solsarel.util.query.QueryHelper;
import com.solsarel.util.query.QueryParameter;
import com.solsarel.util.webservice.WSEntity;
import com.solsarel.util.webservice.WSEntityProperty;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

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
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.context.exe.variableinstances.StringInstance;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

@WebService(name = "SearchManager", targetNamespace = "http://www.loom-gmbh.de/SearchManager", portName = "SearchManagerSOAP")
@Stateless
@SecurityDomain("loom")
@Interceptors( { LicenseInterceptor.class, UniqueRequestIdInterceptor.class, WSExceptionInterceptor.class,
        LoomInjection.class })
public class SearchManagerImpl implements SearchManager {
    // Accepts an identifier that starts with a letter or underscore and continues with letters,
    // digits, underscores or dots, so "processDefinition.name" passes while "name desc" or "1x"
    // fail.
    private static final Pattern FIELD_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    private Log logger = LogFactory.getLog(getClass());

    @EJB
    private IdentityManager identityManager;

    @Resource
    private WebServiceContext wsContext;

    // Shared by every query in this bean, and also by the Hibernate session flush and clear in
    // clearSession.
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    @Resource
    private SessionContext sessionContext;

    @ContextualAspect
    private ContextualSubject contextualSubject;

    @WebMethod(exclude = true)
    public List<WSEntity> searchByClassNames(String searchKey, String[] classNames) {
        List<Class<?>> searchBase = new ArrayList<Class<?>>();
        for (String name : classNames) {
            Class<?> clazz = EntityHelper.getClassForSimpleClassName(name, entityManager);
            if (clazz != null) {
                searchBase.add(clazz);
            }
        }

        // When none of the names resolve, the search falls back to process definitions and process
        // instances.
        if (searchBase.size() == 0) {
            searchBase.add(ProcessDefinition.class);
            searchBase.add(ProcessInstance.class);
        }

        List<WSEntity> list = new ArrayList<WSEntity>();
        String query = null;
        String additionalWhere = "";
        // A key that is null, empty or only "-" adds no name condition and no searchKey parameter.
        if (searchKey != null && !searchKey.equalsIgnoreCase("") && !searchKey.trim().equalsIgnoreCase("-")) {
            additionalWhere = "o.name like :searchKey";
        }

        for (Class<?> clazz : searchBase) {
            List<BasicEntity> result = null;
            // The same alias "o" and the same condition are reused for every class, so each class
            // searched needs a name property.
            query = "select o from " + clazz.getName() + " o where " + additionalWhere;
            Map<String, Object> queryParameter = new HashMap<String, Object>();
            if (!additionalWhere.isEmpty()) {
                // The key is trimmed and wrapped for a contains match, so " abc " becomes "%abc%".
                queryParameter.put("searchKey", "%" + searchKey.trim() + "%");
            }
            Query q = QueryHelper.createQuery(query, queryParameter, this);
            result = (List<BasicEntity>) q.getResultList();
            if (result != null && result.size() > 0) {
                list.addAll(EntityHelper.convertEntitiesToWSDao(result, logger));
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    @WebMethod
    public List<ProcessInstance> searchForProcessVariables(Boolean searchArchivedToo, String processName,
            WSEntity entity) {
        // Returns the ids of process instances of the named definition whose string variables
        // match the given properties. Each matching variable row is counted per instance, and the
        // HAVING clause added later keeps only instances with at least as many matching rows as
        // there are non-empty properties.
        String searchQuery = " SELECT max(o.processInstance.id) FROM " + StringInstance.class.getName()
                + " o WHERE o.processInstance.processDefinition.name = :searchProcessName ";
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("searchProcessName", processName);

        // ContextRolePermissions
        ContextualSubject localCS = new ContextualSubject(identityManager.getCurrentUser());
        // Limits the query to definitions the current user owns and instances they participate in,
        // mapped to the paths used in this query.
        localCS.add(new ContextualSubjectItem(ProcessDefinition.class, "o.processInstance.processDefinition",
                Arrays.asList(new String[] { "owner" })));
        localCS.add(new ContextualSubjectItem(ProcessInstance.class, "o.processInstance",
                Arrays.asList(new String[] { "participant" })));

        searchQuery = QueryHelper.applyContextRolePermissionsToLocalQuery(searchQuery, localCS, parameters);

        // Archived
        if (searchArchivedToo != null && searchArchivedToo == false) {
            searchQuery += " AND o.processInstance.archive = false";
        }

        // properties with an empty value are not counted for the HAVING clause
        int propCount = 0;
        Set<WSEntityProperty> props = entity.getProperties();
        // Starts at the full property count and is lowered once per empty value, so it ends as the
        // number of properties that add a condition. With three properties and one blank value,
        // propCount is 2.
        propCount = props.size();
        String propSearch = "";
        int propIndex = 0;
        if (props.size() > 0) {
            for (WSEntityProperty property : props) {
                if (property.getValue() != null && property.getValue().trim().length() > 0) {
                    String propName = property.getName();
                    try {
                        // Names and values may arrive URL-encoded; when decoding throws, the raw
                        // text is kept.
                        propName = URLDecoder.decode(propName, "UTF-8");
                    } catch (Exception e) {
                    }
                    String propValue = property.getValue();
                    try {
                        propValue = URLDecoder.decode(propValue, "UTF-8");
                    } catch (Exception e) {
                    }
                    // Each property gets its own numbered parameter pair, so property 0 binds
                    // propName0 and propValue0. The conditions are joined with OR because one
                    // variable row can match only one name.
                    propSearch += " (o.name = :propName" + propIndex + " AND o.value LIKE :propValue" + propIndex
                            + ") OR ";
                    parameters.put("propName" + propIndex, propName.trim());
                    parameters.put("propValue" + propIndex, "%" + propValue.trim() + "%");
                    propIndex++;
                } else {
                    propCount--;
                }

            }
            // Cuts off the trailing "OR " left by the loop; the last "OR" in the text is always
            // that separator.
            if (propSearch.lastIndexOf("OR") != -1) {
                propSearch = propSearch.substring(0, propSearch.lastIndexOf("OR"));
            }
        }
        // With no non-empty property, no variable condition is added and propCount is 0, so the
        // HAVING clause keeps every group.
        if (StringUtils.isBlank(propSearch) == false) {
            searchQuery = searchQuery + " AND ( " + propSearch + " )";
        }

        Map<String, String> filters = SearchHelper.retrieveFilters(wsContext, true);
        // Sized for both sources: filter parameters fill the first slots as filterArg0, filterArg1
        // and so on, then the collected named parameters take the remaining slots.
        final QueryParameter[] params = new QueryParameter[filters.size() + parameters.size()];
        int i = 0;
        for (final String key : filters.keySet()) {
            final String param = "filterArg" + i;
            params[i] = new QueryParameter(param, filters.get(key));
            // The filter key becomes a property path under o.processInstance, so it is checked
            // against FIELD_NAME first; the filter value is bound as a LIKE pattern exactly as
            // given.
            searchQuery += " AND o.processInstance." + checkFieldName(key) + " LIKE :" + param;
            i++;
        }
        for (final String one : parameters.keySet()) {
            params[i] = new QueryParameter(one, parameters.get(one));
            i++;
        }

        // Must come after every WHERE condition. Because the property conditions are ORed,
        // requiring a count of at least propCount only keeps instances where every non-empty
        // property matched a row.
        searchQuery += " GROUP BY o.processInstance HAVING count(o.processInstance) >= " + propCount;

        List<Long> results = QueryHelper.performeSimpleQuery(searchQuery, params, entityManager);

        // No matching ids means the instance lookup is skipped.
        if (results.size() == 0) {
            return new ArrayList<ProcessInstance>();
        }

        List<String> sortFields = getSortFields();

        return SearchHelper
                .retrieveProcessInstancesNativeByIds(results, false, entityManager, sortFields, wsContext);
    }

    @WebMethod
    public List<WSEntity> searchByClassName(String searchKey, String className) {
        // Single-class form of searchByClassNames, with the same rules for the key.
        return searchByClassNames(searchKey, new String[] { className });
    }

    @WebMethod
    public List<WSEntity> searchForProcessInstanceVariables(String searchKey) {
        // Runs the variable search and turns each instance into a WSEntity whose property values
        // are all strings, with dates formatted and numbers and booleans converted through string
        // concatenation.
        Date start = new Date();
        List<ProcessInstance> piList = searchForProcessInstanceVariablesSimple(searchKey);
        List<WSEntity> res = new ArrayList<WSEntity>();

        // Cloned so this call formats with its own instance; SimpleDateFormat keeps internal state
        // and is not thread-safe when shared.
        SimpleDateFormat simpleDateFormat = (SimpleDateFormat) EntityHelper.simpleDateFormat.clone();

        for (ProcessInstance one : piList) {
            WSEntity wse = new WSEntity();
            wse.setId(one.getId());
            wse.setClassName(one.getClass().getSimpleName());
            wse.addPropertie("name", one.getName(), "string");
            wse.addPropertie("start", one.getStart() != null ? simpleDateFormat.format(one.getStart()) : null, "date");
            wse.addPropertie("creationUser", one.getCreationUser());
            wse.addPropertie("end", one.getEnd() != null ? simpleDateFormat.format(one.getEnd()) : null, "date");
            wse.addPropertie("description", one.getDescription(), "string");
            wse.addPropertie("archive", one.isArchive() + "", "boolean");
            wse.addPropertie("escalationStatus", one.getEscalationStatus() + "", "long");
            wse.addPropertie("blogged", one.isBlogged() + "", "boolean");
            wse.addPropertie("smartForm", one.isSmartForm() + "", "boolean");
            wse.addPropertie(
                    "calculatedEnd",
                    one.getCalculatedEnd() != null ? simpleDateFormat.format(one.getCalculatedEnd().getTime()) : null,
                    "date");
            wse.addPropertie("countDocuments", one.getCountDocuments() + "", "long");

            wse.addPropertie("smartFormIndex1", one.getSmartFormIndex1(), "string");
            wse.addPropertie("smartFormIndex2", one.getSmartFormIndex2(), "string");
            wse.addPropertie("smartFormIndex3", one.getSmartFormIndex3(), "string");
            wse.addPropertie("smartFormIndex4", one.getSmartFormIndex4(), "string");
            wse.addPropertie("smartFormIndex5", one.getSmartFormIndex5(), "string");
            wse.addPropertie("smartFormIndex6", one.getSmartFormIndex6(), "string");
            wse.addPropertie("smartFormIndex7", one.getSmartFormIndex7(), "string");
            wse.addPropertie("smartFormIndex8", one.getSmartFormIndex8(), "string");
            wse.addPropertie("smartFormIndex9", one.getSmartFormIndex9(), "string");
            wse.addPropertie("smartFormIndex10", one.getSmartFormIndex10(), "string");
            wse.addPropertie("smartFormIndex11", one.getSmartFormIndex11(), "string");
            wse.addPropertie("smartFormIndex12", one.getSmartFormIndex12(), "string");
            wse.addPropertie("smartFormIndex13", one.getSmartFormIndex13(), "string");
            wse.addPropertie("smartFormIndex14", one.getSmartFormIndex14(), "string");
            wse.addPropertie("smartFormIndex15", one.getSmartFormIndex15(), "string");
            wse.addPropertie("smartFormIndex16", one.getSmartFormIndex16(), "string");
            wse.addPropertie("smartFormIndex17", one.getSmartFormIndex17(), "string");
            wse.addPropertie("smartFormIndex18", one.getSmartFormIndex18(), "string");
            wse.addPropertie("smartFormIndex19", one.getSmartFormIndex19(), "string");
            wse.addPropertie("smartFormIndex20", one.getSmartFormIndex20(), "string");

            wse.addPropertie("processDefinition", one.getProcessDefinition().getJAXBName(), "string");
            wse.addPropertie("htmlForm", one.isHtmlForm() + "", "boolean");

            // Uses the translation's match name when a translation exists, otherwise the
            // definition's own name.
            String processDefinitionTranslation = null;
            if (one.getProcessDefinitionTranslation() != null) {
                processDefinitionTranslation = one.getProcessDefinitionTranslation().getMatchName();
            } else {
                processDefinitionTranslation = one.getProcessDefinition().getName();
            }

            wse.addPropertie("processDefinitionTranslation", processDefinitionTranslation, "string");

            res.add(wse);
        }

        // Prints the elapsed search and conversion time in milliseconds to standard output.
        System.out.println("SEARCH: " + (new Date().getTime() - start.getTime()));
        return res;

    }

    @WebMethod(exclude = true)
    public List<ProcessInstance> searchForProcessInstanceVariablesSimple(String searchKey) {
        // Enables the query filters for the current identity before searching, always includes the
        // archive handling, and reads sort fields from the current request.
        QueryHelper.enableFilters(entityManager, identityManager);
        List<ProcessInstance> piList = null;
        List<String> sortFields = getSortFields();
        piList = searchForProcessInstanceVariablesHandleArchive(true, searchKey, sortFields);
        // The session is cleared after the results are loaded, so the returned instances are no
        // longer managed by it.
        clearSession();
        return piList;
    }

    private void clearSession() {
        // Flushes before clearing so pending changes are written rather than discarded by the
        // clear.
        Session session = (Session) entityManager.getDelegate();
        if (session != null) {
            session.flush();
            session.clear();
        }
    }

    @WebMethod
    public List<ProcessInstance> searchForProcessInstances(final String searchKey) {
        final long begin = Calendar.getInstance().getTimeInMillis();

        // The ESCALATION column is 3 when a node's two dates have both passed, 2 when only calFEZ
        // has passed, 1 when neither has, and 0 when the instance has no node rows besides
        // StartEvent_1. The key's apostrophes are doubled for the SQL literal, so O'Brien becomes
        // O''Brien.
        String query = "SELECT \tpi.ID_, \tpi.NAME_, \tpi.START_, \tpi.END_, "
                + "  pi.DURATION_,\tpi.ARCHIV_, " + "\tpvi.value1, \tpvi.value2, \tpvi.value3, \tpvi.value4, "
                + "\tpvi.value5, \tpvi.value6, \tpvi.value7, \tpvi.value8, \tpvi.value9, " + "\tpvi.value10, "
                + "\tpvi.value11, \tpvi.value12, \tpvi.value13, \tpvi.value14, \tpvi.value15, "
                + "\tpvi.value16, \tpvi.value17, \tpvi.value18, \tpvi.value19, \tpvi.value20, "
                + "  pd.ID_ as \"pdId\", " + "  pd.NAME_ as \"pdName\", " + "  pi.CALENDARPROFIL_, "
                + " pd.HTMLFORM_, " + " \tpd.XMLFORM_, "
                + "\t(SELECT \t\tCOALESCE(max(case when ni.calFEZ < CURRENT_TIMESTAMP and ni.calSEZ < CURRENT_TIMESTAMP then 3 when ni.calFEZ < CURRENT_TIMESTAMP and ni.calSEZ > CURRENT_TIMESTAMP then 2 when ni.calFEZ > CURRENT_TIMESTAMP and ni.calSEZ > CURRENT_TIMESTAMP then 1 end),0) \tFROM LOOM_NODEINSTANCE ni \tWHERE ni.processInstance_ID_ = pi.ID_ \tAND ni.NAME_ NOT LIKE 'StartEvent_1') \tas \"ESCALATION\", "
                + "\tpi.DESCRIPTION_, " + "\tpi.CREATION_USER_ " + ", (SELECT count(*) from "
                + "LOOM_DOCUMENT"
                + " where rootParentFolder_ID_ = pi.PARENT_FOLDER_) as countDocuments " + "FROM "
                + "LOOM_PROCESSINSTANCE"
                + " pi LEFT JOIN "
                + "LOOM_PROCESSVARIABLEINDEX"
                + " pvi ON pi.processVariableIndex_ID_ = pvi.ID_ LEFT JOIN "
                + "LOOM_PROCESSDEFINITION"
                + " pd ON pi.PROCESSDEFINITION_ = pd.ID_ WHERE pi.NAME_ LIKE '%"
                + StringUtils.replace(searchKey, "'", "''") + "%'";

        // filters
        Map<String, String> filters = SearchHelper.retrieveFilters(wsContext, true);
        if (filters != null && !filters.isEmpty()) {
            List<String> filterStrings = new ArrayList<String>();
            for (String field : filters.keySet()) {
                // Only the check's exception matters here; the field name is still used as given.
                checkFieldName(field);
                String expandedColumnName = field;

                // "name" maps to pi.name_ and "processDefinition.name" maps to pd.name_; any other
                // field is used as a column name unchanged unless it names a variable index value.
                switch (field) {
                case "name":
                    expandedColumnName = "pi." + field + "_";
                    break;
                case "processDefinition.name":
                    expandedColumnName = "pd.name_";
                    break;
                }

                // A path such as processInstance.processVariableIndex.value7 maps to pvi.value7.
                if (field.startsWith("processInstance.processVariableIndex.value")) {
                    expandedColumnName = "pvi.value"
                            + field.replace("processInstance.processVariableIndex.value", "");
                }

                // The filter value is used as the LIKE pattern as it arrives, with only its
                // apostrophes doubled; no wildcards are added.
                filterStrings.add(expandedColumnName + " like '"
                        + StringUtils.replace(filters.get(field), "'", "''") + "'");
            }
            query = query + " AND " + StringUtils.join(filterStrings.toArray(), " AND ");
        }

        // sorting
        List<String> sortFields = getSortFields();
        if (sortFields != null && !sortFields.isEmpty()) {
            List<String> sortStrings = new ArrayList<String>();
            for (String sortString : sortFields) {
                // Each entry must be a field and an order separated by one space, such as "start
                // desc"; the order must be asc or desc in any case, or the request fails.
                String[] fieldAndOrder = sortString.split(" ");
                String field = checkFieldName(fieldAndOrder[0]);
                String order = fieldAndOrder[1];
                if (!"asc".equalsIgnoreCase(order) && !"desc".equalsIgnoreCase(order)) {
                    throw new IllegalArgumentException("Invalid sort order: " + order);
                }
                // calculatedEnd has no column in this query, so it is left out of the ORDER BY.
                if (field.equalsIgnoreCase("calculatedEnd")) {
                    continue;
                }

                String expandedColumnName = field;

                switch (field) {
                case "name":
                case "start":
                case "end":
                case "scheduledEnd":
                    expandedColumnName = "pi." + field + "_";
                    break;
                case "escalationStatus":
                    expandedColumnName = "escalation";
                    break;
                case "archive":
                    expandedColumnName = "pi.archiv_";
                    break;
                case "processDefinition":
                    expandedColumnName = "pd.name_";
                    break;
                default:
                    break;
                }

                if (field.startsWith("processInstance.processVariableIndex.value")) {
                    expandedColumnName = "pvi.value"
                            + field.replace("processInstance.processVariableIndex.value", "");
                }

                sortStrings.add(expandedColumnName + " " + order);
            }

            // When every sort field was skipped, no ORDER BY is added.
            if (!sortStrings.isEmpty()) {
                query = query + " ORDER BY " + StringUtils.join(sortStrings.toArray(), ", ");
            }
        }

        // Both helpers receive the finished query text, so all filters and sort clauses must
        // already be appended.
        SearchHelper.handleResultSetSize(entityManager, wsContext, query);
        List<ProcessInstance> processInstances = SearchHelper.doJDBCWork(query, wsContext, entityManager);

        logger.debug("search instances done in " + (Calendar.getInstance().getTimeInMillis() - begin)
                + " millis. search: " + searchKey);

        return processInstances;
    }

    @WebMethod(exclude = true)
    public List<ProcessInstance> searchForProcessInstanceVariablesHandleArchive(boolean handleArchive,
            String searchKey, List<String> sortFields) {
        // When the configured search type is "simple" and the current user belongs to the
        // configured manager group, the search goes to the native name search instead. That path
        // reads its own sort fields and does not use handleArchive.
        String searchType = DefaultConfiguration.getPropertyValue("slot-search-manager-type");
        String managerGroupName = DefaultConfiguration.getPropertyValue("slot-search-manager-group");
        if ("simple".equalsIgnoreCase(searchType) && managerGroupName != null) {
            List<Group> currentGroups = identityManager.getCurrentGroups();
            Group managerGroup = identityManager.getGroupByName(managerGroupName);
            if (currentGroups.size() > 0 && managerGroup != null && currentGroups.contains(managerGroup)) {
                return searchForProcessInstances(searchKey);
            }
        }
        // Checked after the manager-group branch, so a blank key still reaches the native search
        // for managers.
        if (StringUtils.isBlank(searchKey)) {
            return new ArrayList<ProcessInstance>();
        }

        // The key is split into excluded and included terms; when either list holds a term that is
        // too short, a GenericException is thrown that carries the configured minimum length.
        List<String> arSplitSearchExcluded = SearchHelper.getExcludedParameters(searchKey);
        List<String> arSplitSearch = SearchHelper.getIncludedParameters(searchKey);

        for (List<String> terms : Arrays.asList(arSplitSearchExcluded, arSplitSearch)) {
            if (!SearchHelper.checkSearchTermsLength(terms)) {
                throw new GenericException("msgSearchTermTooShort", "minLength=" + DefaultConfiguration.getPropertyValue("search-min-length"));
            }
        }

        List<Long> positiveList = SearchHelper.getProcessInstancesByIncludedVariables(handleArchive,
                arSplitSearch, entityManager, identityManager, wsContext);
        // Excluded terms are only queried when there are also matches to remove them from; their
        // instance ids are then taken out of the positive list.
        if (!arSplitSearchExcluded.isEmpty() && !positiveList.isEmpty()) {
            List<Long> negativeList = SearchHelper.getProcessInstancesByExcludedVariables(handleArchive,
                    arSplitSearchExcluded, entityManager, identityManager);
            positiveList.removeAll(negativeList);
        }

        // handle result list
        List<ProcessInstance> processInstances = new ArrayList<ProcessInstance>();
        if (!positiveList.isEmpty()) {
            processInstances = SearchHelper.retrieveProcessInstancesNativeByIds(positiveList, handleArchive,
                    entityManager, sortFields, wsContext);
        }
        return processInstances;
    }

    @WebMethod(exclude = true)
    public long saveSearch(String searchKey) {
        SavedSearch search = EntityHelper.createBasicEntity(SavedSearch.class, "", identityManager, logger);
        search.setSearch(searchKey);
        search.setCreationUser(identityManager.getCurrentUser());
        entityManager.persist(search);
        return search.getId();
    }

    @WebMethod(exclude = true)
    public List<WSEntity> executeSavedSearch(long id) {
        // An unknown id gives an empty list; otherwise the stored key is run again through the
        // variable search, so the results reflect the current data.
        SavedSearch search = entityManager.find(SavedSearch.class, id);
        if (search != null) {
            return searchForProcessInstanceVariables(search.getSearch());
        }
        return Collections.emptyList();
    }

    @WebMethod(exclude = true)
    public void deleteSavedSearch(long id) {
        // Deleting an unknown id does nothing.
        SavedSearch search = entityManager.find(SavedSearch.class, id);
        if (search != null) {
            entityManager.remove(search);
        }
    }

    // Returns the name unchanged when it matches FIELD_NAME; null or any other text throws
    // IllegalArgumentException.
    private static String checkFieldName(String name) {
        if (name == null || !FIELD_NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid field name: " + name);
        }
        return name;
    }

    // Reads the "sortfields" entry, a list of "field order" strings, from the HTTP request
    // headers. Outside a web service call, reading the message context throws, the exception is
    // logged, and the ContextHolder map is used instead; that map is also used when the headers
    // are empty.
    private List<String> getSortFields() {
        Map<String, Object> headers = null;
        List<String> sortFields = new ArrayList<String>();
        try {
            headers = (Map<String, Object>) wsContext.getMessageContext().get(
                    MessageContext.HTTP_REQUEST_HEADERS);
        } catch (Exception e) {
            logger.debug("No MessageContext in Servlet call - irgnore sort fields");
        }
        if (headers == null || headers.isEmpty()) {
            headers = ContextHolder.getMap();
        }

        if (headers != null) {
            // Replaces the empty default list, so the result is null when the map has no
            // sortfields entry; callers check for null.
            sortFields = (List<String>) headers.get("sortfields");
        }

        return sortFields;
    }
}
