/*
 * Turns a JPQL/HQL query string into a JPA Query and adds request-driven behaviour along the way.
 * The constructor splits the text into select, from, where, group by and order by parts. It then
 * reads sort fields, view name and filter settings from the request headers or the ContextHolder
 * map. The createQuery overloads build an instance and may add context role subqueries, a sorting
 * subject, stored or quick filters and the archive, deleted and client conditions, in that order.
 * Only after that do they render the text, set offset and limit, bind the collected named
 * parameters and, on a paging request, run a count query.
 */
package com.solsarel.util.query;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.BasicEntity;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.filter.entities.Filter;
import com.solsarel.filter.entities.FilterRule;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Membership;
import com.solsarel.security.ContextualSubject;
import com.solsarel.security.ContextualSubjectItem;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.ContextHolder;
import com.solsarel.util.EDatabaseType;
import com.solsarel.util.HibernateHelper;
import com.solsarel.util.SessionBeanHelper;
import com.solsarel.util.SortingSubject;
import com.solsarel.util.Tupel;
import com.solsarel.util.WsContextHelper;
import com.solsarel.util.annotations.ContextualAspect;
import com.solsarel.util.annotations.SortingAspect;
import com.solsarel.util.formating.ExceptionLogHelper;
import com.solsarel.util.formating.Formater;
import com.solsarel.util.query.tokenizer.atomic.PathToken;
import com.google.common.collect.Lists;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Query;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.jbpm.graph.def.ProcessDefinition;
import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Vereinfachte Querybildung für Session Beans
 * 
 */
public class QueryHelper
{
    /**
     * Matches a space followed by the letters and in any case, with nothing required after them;
     * init splits the whole query on it first so each conjunct can be rejoined later with an
     * upper-case AND.
     */
    private static final Pattern          AND_PATTERN              = Pattern.compile("(?i) and");

    /**
     * Anchored at the start: the query must begin with select followed by whitespace, otherwise
     * the split leaves a single element and init fails when it reads index one.
     */
    private static final Pattern          SELECT_PATTERN           = Pattern.compile("(?i)^select\\s");

    /**
     * Needs a space on both sides; init keeps the text before the first match as the select list
     * and the next piece as the source of from and where.
     */
    private static final Pattern          FROM_PATTERN             = Pattern.compile("(?i) from ");

    /**
     * Applied to the text after from; the piece before it becomes queryFrom and the piece after it
     * the first where conditions.
     */
    private static final Pattern          WHERE_PATTERN            = Pattern.compile("(?i) where");

    /**
     * Requires exactly one space between group and by, so other spacing is not treated as a clause
     * boundary.
     */
    private static final Pattern          GROUP_BY_PATTERN         = Pattern.compile("(?i) group by ");

    /**
     * Same single-space rule as the group by pattern; applyFilters and getCountQueryString
     * separately search for the lower-case text order by.
     */
    private static final Pattern          ORDER_BY_PATTERN         = Pattern.compile("(?i) order by ");

    /**
     * Used by getReturningEntity to drop a distinct keyword in front of a single select item.
     */
    private static final Pattern          DISTINCT_PATTERN         = Pattern.compile("(?i)distinct");

    /**
     * Allowed shape of a column path, letters, digits, underscores and dots, starting with a
     * letter or underscore; quick filter keys that do not match are skipped, so quick filter rules
     * carry only such names.
     */
    private static final Pattern          COLUMN_NAME_PATTERN      = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*");

    private static final Log              logger                   = LogFactory.getLog(QueryHelper.class);

    private static final String           strREGEXP_QUERY           = "([s,S][e,E][l,L][e,E][c,C][t,T])(.*)([f,F][r,R][o,O][mM])(.*)([w,W][h,H][e,E][r,R][e,E])(.*)([g,G][r,R][o,O][u,U][p,P][ ][b,B][y,Y])(.*)([o,O][r,R][d,D][e,E][r,R][ ][b,B][y,Y])(.*)";

    /**
     * Request header holding the number of rows to skip; getOffset reads only its first value.
     */
    public static final String            strHTTP_HEADER_KEY_OFFEST     = "offset";

    /**
     * Request header holding the maximum row count; getLimit reads only its first value.
     */
    public static final String            strHTTP_HEADER_KEY_LIMIT      = "limit";

    /**
     * Request header whose values list sort entries; init splits each value on commas and
     * semicolons before checking each entry.
     */
    public static final String            strHTTP_HEADER_KEY_SORTFIELDS = "sortfields";

    // a sortfields header value that a query takes: property paths, each with an optional direction, separated by commas
    public static final String            strSORT_FIELDS_REGEX = "\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?\\s*(,\\s*[A-Za-z_][A-Za-z0-9_.]*(\\s+(?i:asc|desc))?\\s*)*";

    /**
     * Name under which addResultSetSizeToHeader writes the count, both as an HTTP response header
     * and as a ContextHolder entry.
     */
    public static final String            strHTTP_HEADER_KEY_RESULTSET_SIZE     = "resultset-size";

    /**
     * When the first value of this request header equals true in any case, the createQuery
     * overloads also run the count query.
     */
    public static final String            strHTTP_HEADER_KEY_PAGING     = "paging";

    public static final String            strHTTP_HEADER_KEY_FILTER     = "filter";

    /**
     * ContextHolder key read by init; its value is a JSON object that maps column paths to one
     * search value each.
     */
    public static final String            QUICK_FILTER                  = "quickFilter";

    /**
     * ContextHolder key naming a stored filter by numeric id; applyFilters checks it last, so a
     * match replaces view-name and quick filters.
     */
    public static final String            FILTER_ID     = "filter-id";
    
    /**
     * Request header naming a view whose active stored filter is applied; init takes it only when
     * exactly one value is sent.
     */
    public static final String            strHTTP_HEADER_KEY_VIEW_NAME = "view-name";

    private RE                            regexp;

    /**
     * Source of request headers and of the servlet response for the size header; init sets it to
     * null when reading its message context throws.
     */
    private WebServiceContext             wsContext;

    /**
     * Header name to list of values, read with unchecked casts to lists of strings; filled from
     * the HTTP request headers or, when those are absent or empty, from the ContextHolder map.
     */
    private Map<String, Object>                mapREQUEST_HEADERS;

    /**
     * The query text exactly as passed to the constructor, before any splitting or added
     * conditions.
     */
    private String                        queryOrig;

    /**
     * Select list without the select keyword, e.g. o for select o from Task o; getCountQueryString
     * and getReturningEntity both read it.
     */
    private String                        querySelect;

    /**
     * From clause text up to where, e.g. Task o; it is also searched for localeMatch, localeDef,
     * trans and the ProcessDefinition class to choose translation and sort handling.
     */
    private String                        queryFrom;

    /**
     * Conditions without the where keyword; it starts empty so the handle steps can test it after
     * trimming and prepend AND only when something is already there.
     */
    private String                        queryWhere               = "";

    /**
     * Stays null when the query has neither a where nor a group by; getQueryString treats null and
     * empty alike.
     */
    private String                        queryGroupBy;

    /**
     * Stays null in the same case as queryGroupBy; header sort fields and setQueryOrderBy fill it.
     */
    private String                        queryOrderBy;

    /**
     * Alias override set by the full createQuery overload; when blank, getReturningEntity derives
     * the alias from the select list.
     */
    private String                        returningEntity;

    /**
     * View name from the view-name header; applyFilters loads the active stored filter for it.
     */
    private String                        viewName;

    private String                        filterId;

    private String                        quickFilter;

    private boolean                       handleLimit              = true;

    /**
     * When true, handleArchive adds a condition on the archive flag of the returned alias with
     * archivedValue.
     */
    private boolean                       handleArchive            = true;
    /*
     * Standard: suche nicht archivierte
     */
    private boolean                       archivedValue            = false;

    /**
     * When true, handleDeleted adds a condition on the deleted flag with deletedValue.
     */
    private boolean                       handleDeleted            = true;
    /*
     * Standard: suche nicht gelöschte
     */
    private boolean                       deletedValue             = false;

    /**
     * When true, handleClient restricts rows to the identity manager's current client.
     */
    private boolean                       handleClient             = true;

    /**
     * Named parameters collected while conditions are appended; performeQueryConditions binds
     * them, so each name must also occur in the rendered text or JPA rejects the binding.
     */
    private List<Tupel<String, Object>>        queryConditions          = new ArrayList<Tupel<String, Object>>();

    /**
     * Sort fields that setQueryOrderBy renders as str(path); the constructor replaces this initial
     * list with its argument, which may be null.
     */
    private List<String>                  orderByToStringFieldNames = new ArrayList<String>();
    


    /**
     * Without a web service context, init reads its headers from the ContextHolder map.
     */
    public QueryHelper(String strQueryGot)
    {
        this(strQueryGot, null);
    }

    public QueryHelper(String strQueryGot, WebServiceContext wsContextGot)
    {
        this(strQueryGot, wsContextGot, null);
    }

    /**
     * All constructors end here; the instance is ready for the filter, flag and render steps once
     * init has run.
     */
    public QueryHelper(String strQueryGot, WebServiceContext wsContextGot, List<String> orderByToStringFieldNames)
    {
        wsContext = wsContextGot;

        this.orderByToStringFieldNames = orderByToStringFieldNames;

        try
        {
            queryOrig = strQueryGot;
            // If the pattern fails to compile, the error is only logged and init is skipped,
            // leaving select, from and the other parts unset.
            regexp = new RE(strREGEXP_QUERY);
            init(strQueryGot);
        }
        catch (RESyntaxException e)
        {
            logger.error(ExceptionLogHelper.formatException(e), e);
        }
    }

    /**
     * Splits the query into clauses, then loads sort, view and filter settings. The where text is
     * found in the first AND-conjunct; later conjuncts are re-added with AND, and group by and
     * order by are looked for in the last one. For select o from Task o where o.a = 1 and o.b = 2
     * order by o.name this gives select o, from Task o, where ' o.a = 1 AND  o.b = 2', group by
     * empty and order by o.name.
     */
    private void init(String strQueryGot)
    {
        String[] andSplit = AND_PATTERN.split(strQueryGot);
        String[] selectSplit = SELECT_PATTERN.split(andSplit[0]);
        String[] fromSplit = FROM_PATTERN.split(selectSplit[1]);

        querySelect = fromSplit[0];

        String[] whereSplit = WHERE_PATTERN.split(fromSplit[1]);
        queryFrom = whereSplit[0];

        // Number of AND separators; the last conjunct is handled apart because it is the one that
        // may carry group by and order by.
        int cntAnds = andSplit.length - 1;
        String[] groupSplit = GROUP_BY_PATTERN.split(andSplit[andSplit.length - 1]);

        // A group by was found in the last conjunct.
        if (groupSplit.length > 1)
        {

            // Without a where, the group by text is still part of queryFrom, so it is cut off
            // there.
            if (whereSplit.length > 1)
                queryWhere = whereSplit[1];
            else
                queryFrom = GROUP_BY_PATTERN.split(queryFrom)[0];
            if (andSplit.length > 1)
            {
                // Middle conjuncts are appended whole; the last one only up to its group by.
                for (int andNr = 1; andNr < andSplit.length; andNr++)
                {
                    if (andNr < cntAnds)
                        queryWhere += " AND " + andSplit[andNr];
                    else
                        queryWhere += " AND " + groupSplit[0];
                }
            }

            // In this branch order by is only looked for after the group by.
            String[] orderSplit = ORDER_BY_PATTERN.split(groupSplit[1]);

            queryGroupBy = orderSplit[0];

            if (orderSplit.length > 1)
            {
                queryOrderBy = orderSplit[1];
            }
        }
        else if (whereSplit.length > 1)
        {
            // No group by: order by is first looked for in the where part of the first conjunct,
            // which holds it when the query has no AND.
            String[] orderSplit = ORDER_BY_PATTERN.split(whereSplit[1]);
            if (orderSplit.length > 1)
            {
                queryWhere = orderSplit[0];
                queryGroupBy = "";
                queryOrderBy = orderSplit[1];
            }
            else
            {
                // Otherwise the order by, if any, sits in the last conjunct and is cut from it
                // before the conjuncts are rejoined.
                queryWhere = orderSplit[0];
                String[] lastOrderSplit = ORDER_BY_PATTERN.split(groupSplit[0]);
                if (andSplit.length > 1)
                {
                    for (int andNr = 1; andNr < andSplit.length; andNr++)
                    {
                        if (andNr < cntAnds)
                            queryWhere += " AND " + andSplit[andNr];
                        else
                            queryWhere += " AND " + lastOrderSplit[0];
                    }
                }

                queryGroupBy = "";
                queryOrderBy = lastOrderSplit.length > 1 ? lastOrderSplit[1] : "";
            }
        }

        // holt Headerdaten des Requests aus dem WSContext
        if (wsContext != null)
        {
            try
            {
                MessageContext messageContext = null;

                // When getMessageContext throws, the context is dropped so later response writes
                // skip it.
                try
                {
                    messageContext = wsContext.getMessageContext();
                }
                catch (Exception e)
                {
                    wsContext = null;
                }

                if (messageContext != null)
                {
                    mapREQUEST_HEADERS = (Map<String, Object>) messageContext.get(MessageContext.HTTP_REQUEST_HEADERS);
                }
            }
            catch (Exception e)
            {
                logger.error("Something went wrong getting data from WSContext during query creation", e);
            }

        }

        // Requests without usable HTTP headers, including calls with no web service context, fall
        // back to the ContextHolder map.
        if (mapREQUEST_HEADERS == null || mapREQUEST_HEADERS.isEmpty())
        {
            mapREQUEST_HEADERS = ContextHolder.getMap();
        }

        // Sort, view and filter settings are read only when some header map has entries; otherwise
        // they stay null.
        if (mapREQUEST_HEADERS != null && !mapREQUEST_HEADERS.isEmpty())
        {
            // Sortierfelder ermitteln
            List<String> colFieldNames = (List<String>) mapREQUEST_HEADERS.get(strHTTP_HEADER_KEY_SORTFIELDS);
            // Each value may list several entries, e.g. name desc;sez gives the pairs name/desc
            // and sez/empty. An entry is used only when it matches strSORT_FIELDS_REGEX and
            // checkForAllowedFields accepts it. Accepted entries are appended after the query's
            // own order by; only when that is empty does the first one go through setQueryOrderBy.
            if (colFieldNames != null)
            {
                for (String strFieldTemp : colFieldNames)
                {
                    if (strFieldTemp == null)
                        continue;

                    // einzelne Felder abarbeiten mit Trennzeichen "," und ";"
                    for (String strField : strFieldTemp.split(",|;"))
                    {
                        if (strField == null)
                            continue;

                        strField = strField.trim();

                        // Feld und Sequenz ermitteln
                        String[] strFieldAr = strField.split(" ");
                        // The direction is empty when omitted, which leaves the database default
                        // order for that field.
                        String strOrderByField = strFieldAr[0].trim();
                        String strOrderSequence = strFieldAr.length > 1 ? strFieldAr[1].trim() : "";

                        // order by bilden
                        if (strField.matches(strSORT_FIELDS_REGEX) && checkForAllowedFields(strOrderByField, strOrderSequence))
                        {
                            addQueryOrderBy(strOrderByField, strOrderSequence);
                        }
                    }

                }
            }

            List<String> viewNameHeaders = (List<String>) mapREQUEST_HEADERS.get(strHTTP_HEADER_KEY_VIEW_NAME);
            if (viewNameHeaders != null && viewNameHeaders.size() == 1)
            {
                viewName = viewNameHeaders.get(0);
            }
            
            
            // ObjectUtils.toString turns a missing entry into an empty string, which applyFilters
            // treats as no filter; these two keys are read from ContextHolder even when the
            // headers came from the request.
            filterId = ObjectUtils.toString(ContextHolder.get(FILTER_ID));
            quickFilter = ObjectUtils.toString(ContextHolder.get(QUICK_FILTER));
        }
    }

    /**
     * Rejects sorting by start, in any case, when the from clause names the jBPM ProcessDefinition
     * class; every other field is accepted and the direction is not examined.
     */
    private boolean checkForAllowedFields(String strOrderByField, String strOrderSequence)
    {
        if (strOrderByField.equalsIgnoreCase("start") && queryFrom.contains("org.jbpm.graph.def.ProcessDefinition"))
        {
            return false;
        }

        return true;
    }

    /*
     * Schreibt Ergebnisgröße der Abfrage in den Response Header
     */
    private void addResultSetSizeToHeader(String strQueryGot, Map<String, Object> queryParameterGot, EntityManager entityManagerGot,
            WebServiceContext wsContextGot)
    {

        Query query = entityManagerGot.createQuery(checkEscape(entityManagerGot, getCountQueryString()));
        performeQueryConditions(query, queryParameterGot);

        Long iCountResultSetCount = new Long(-1);
        
        try
        {
            iCountResultSetCount = (Long) query.getSingleResult();
        }
        catch (NoResultException e)
        {
            // do nothing, logger.warn is enough
            logger.warn("Faild to determine resultset-size!");
        }

        // The count goes to the servlet response when one is reachable; failures there are logged
        // at debug level and do not stop the ContextHolder copy below.
        if (wsContextGot != null)
        {
            try
            {
                MessageContext messageContext = wsContextGot.getMessageContext();
                if (messageContext != null)
                {
                    HttpServletResponse httpServletResponse = (HttpServletResponse) messageContext
                            .get(MessageContext.SERVLET_RESPONSE);
                    httpServletResponse.setHeader(strHTTP_HEADER_KEY_RESULTSET_SIZE, String.valueOf(iCountResultSetCount));
                }
            }
            catch (Exception e)
            {
                logger.debug("Result size was not added in the HTTP header", e);
            }
        }

        // Also stored in ContextHolder as text, so callers without an HTTP response can read it.
        ContextHolder.put(strHTTP_HEADER_KEY_RESULTSET_SIZE, String.valueOf(iCountResultSetCount));
    }

    /**
     * For a MySQL connection, removes each escape clause naming a backslash from the query text;
     * other database types get the text back unchanged. createQuery and addResultSetSizeToHeader
     * pass their text through it.
     */
    private String checkEscape(EntityManager entityManagerGot, String queryStr)
    {
        String finalQuery = queryStr;
        final EDatabaseType dbType = HibernateHelper.getDBType(entityManagerGot);
        if (dbType == EDatabaseType.MYSQL)
        {
            finalQuery = queryStr.replace(" escape '\\'", "");
        }

        return finalQuery;
    }

    /*
     * Bestimmt, ob die Ergebnisgröße ermittelt werden muss
     */
    private boolean getResultSetSizeRequired()
    {
        boolean determineResultSize = false;

        if (mapREQUEST_HEADERS != null && !mapREQUEST_HEADERS.isEmpty())
        {
            List colPaging = (List) mapREQUEST_HEADERS.get(strHTTP_HEADER_KEY_PAGING);
            if (colPaging != null)
            {

                String strPaging = (String) colPaging.get(0);
                if (strPaging != null && !strPaging.equalsIgnoreCase("") && strPaging.equalsIgnoreCase("true"))
                {

                    determineResultSize = true;
                }
            }
        }

        return determineResultSize;
    }

    /**
     * Binds the collected conditions first, then the caller's map, so a caller key that repeats an
     * internal name is bound last and wins. Repeated internal names, such as clientId once per
     * permission item, are bound several times with the same value.
     */
    private void performeQueryConditions(Query queryGot, Map<String, Object> additionalQueryParameterGot)
    {
        for (Tupel<String, Object> condition : queryConditions)
        {
            queryGot.setParameter(condition.getFirstElement(), condition.getSecondElement());
        }

        if (additionalQueryParameterGot != null && additionalQueryParameterGot.size() > 0)
        {
            Set<Map.Entry<String, Object>> params = additionalQueryParameterGot.entrySet();
            for(Map.Entry<String, Object> param : params)
            {
                queryGot.setParameter(param.getKey(), param.getValue());
            }
        }        

    }

    /**
     * Appends alias.archive = :QueryHelperArchive and records archivedValue for it; e.g. where o.a
     * = 1 becomes 'o.a = 1 AND o.archive = :QueryHelperArchive '. The alias comes from
     * getReturningEntity, so the select must name one entity or returningEntity must be set.
     */
    private void handleArchive()
    {
        if (isHandleArchive())
        {
            String strWhere = getQueryWhere().trim();
            if (!strWhere.equalsIgnoreCase(""))
                strWhere += " AND ";

            strWhere += getReturningEntity().trim() + ".archive = :QueryHelperArchive ";

            setQueryWhere(strWhere);
            addQueryCondition("QueryHelperArchive", archivedValue);
        }
    }

    /**
     * Same pattern as handleArchive for the deleted flag, bound to deletedValue under
     * QueryHelperDeleted.
     */
    private void handleDeleted()
    {
        if (isHandleDeleted())
        {
            String strWhere = getQueryWhere().trim();
            if (!strWhere.equalsIgnoreCase(""))
                strWhere += " AND ";

            strWhere += getReturningEntity().trim() + ".deleted = :QueryHelperDeleted ";

            setQueryWhere(strWhere);
            addQueryCondition("QueryHelperDeleted", deletedValue);
        }
    }

    /**
     * Restricts rows to the identity manager's current client; the client object itself is bound
     * as the parameter value.
     */
    private void handleClient(IdentityManager identityManagerGot)
    {
        if (isHandleClient())
        {

            String strWhere = getQueryWhere().trim();
            if (!strWhere.equalsIgnoreCase(""))
                strWhere += " AND ";

            strWhere += getReturningEntity().trim() + ".client = :QueryHelperClient ";

            setQueryWhere(strWhere);
            addQueryCondition("QueryHelperClient", identityManagerGot.getCurrentClient());
        }
    }

    /**
     * Appends, each under its own flag, the archive, deleted and client conditions in that order;
     * it must run before createQuery so the text and the bound parameters match.
     */
    private void handle(IdentityManager identityManagerGot)
    {
        handleArchive();
        handleDeleted();
        handleClient(identityManagerGot);

    }

    /**
     * Shared body of the public simple query helpers: no header handling and no added conditions.
     * The hint is set only for a non-empty name, and each QueryParameter is read as a name and
     * value pair and bound by name.
     */
    private static final <T> List<T> performeSimpleQuery(String strQueryGot, QueryParameter[] parametersGot,
            EntityManager entityManagerGot, String strHintNameGot, Object hintValueGot)
    {
        List<T> resultList = null;

        Query query = entityManagerGot.createQuery(strQueryGot);

        if (strHintNameGot != null && !"".equalsIgnoreCase(strHintNameGot))
        {
            query.setHint(strHintNameGot, hintValueGot);
        }

        for (Tupel<String, Object> entry : parametersGot)
        {
            query.setParameter(entry.getFirstElement(), entry.getSecondElement());
        }

        resultList = getResultList(query);

        return resultList;

    }

    /**
     * Applies any filter (sent through the http header) for the current query
     * @param identityManager
     * @param entityManager 
     */
    private void applyFilters(IdentityManager identityManager, EntityManager entityManager)
    {
        // Sources are checked in the order quick filter, view name, filter id; each one found
        // replaces the previous, so a matching filter id wins.
        Filter filter = null;

        // Quickfilter parsen & als Filter uebernehmen
        if (StringUtils.isNotBlank(quickFilter))
        {
            try
            {
                 // A quick filter such as {"status":"open*"} becomes one rule per key with that
                 // single value; keys that are not plain paths are ignored.
                 JSONObject quickFilterJson = new JSONObject(quickFilter);
                 
                 Filter tmpFilter = new Filter();

                 if (quickFilterJson.keySet() != null)
                 {
                     for (String key : quickFilterJson.keySet())
                     {
                         if (!COLUMN_NAME_PATTERN.matcher(key).matches())
                             continue;

                         String value = ObjectUtils.toString(quickFilterJson.get(key));

                         FilterRule filterRule = new FilterRule();
                         filterRule.setColumnName(key);
                         filterRule.setFilterValues(Lists.newArrayList(value));
                         tmpFilter.getFilterRules().add(filterRule);
                     }
                     
                     filter = tmpFilter;
                 }
            }
            catch (Exception ex)
            {
                // Andere Filter werden trotzdem weiter verarbeitet
                logger.debug("QuickFilter was not parseable JSON: ", ex);
            }
        }

        if (StringUtils.isNotBlank(viewName))
        {
            // The first active stored filter of the current user for this view is used; an empty
            // result keeps the quick filter, if any.
            Query query = entityManager.createNamedQuery("uifilter.by.viewname.active");
            query.setParameter("viewName", viewName);
            query.setParameter("owner", identityManager.getCurrentUser());

            List<Filter> filters = (List<Filter>)query.getResultList();
            if (filters != null && !filters.isEmpty())
            {
                filter = filters.get(0);
            }               
        }
        
        // isNumeric accepts digits only, so a sign or decimal point skips the id lookup.
        if (StringUtils.isNotBlank(filterId) && StringUtils.isNumeric(filterId))
        {
            Query query = entityManager.createNamedQuery("uifilter.by.id");
            query.setParameter("id", Long.valueOf(filterId));
            query.setParameter("owner", identityManager.getCurrentUser());

            List<Filter> filters = (List<Filter>)query.getResultList();
            if (filters != null && !filters.isEmpty())
            {
                filter = filters.get(0);
            }               
        }
                
        // Each rule becomes a parenthesised group and the groups are joined with AND before being
        // added to the where text.
        if (filter != null)
        {
            String returnEntity = getReturningEntity();

            List<String> columnFilters = new ArrayList<String>();
            if (filter.getFilterRules() != null)
            {
                for (FilterRule filterRule : filter.getFilterRules())
                {
                    String columnFilter = buildColumnFilter(filterRule, returnEntity);
                    if (StringUtils.isNotBlank(columnFilter))
                    {
                        columnFilters.add(columnFilter);
                    }
                }
            }

            String filterSQL = StringUtils.join(columnFilters.toArray(), " AND ");

            if (StringUtils.isNotBlank(filterSQL) )
            {
                // Any lower-case order by inside the where text is kept behind the added filter,
                // e.g. o.a = 1 order by o.b becomes o.a = 1 AND (...) order by o.b, with extra
                // spaces.
                String[] orderBy = queryWhere.split("order by");

                if (queryWhere != null && !queryWhere.isEmpty())
                {
                    queryWhere = orderBy[0] + " AND " + filterSQL + " ";
                }
                else
                {
                    queryWhere = orderBy[0] + filterSQL;
                }
                if (orderBy.length > 1)
                {
                    queryWhere += " order by " + orderBy[1];
                }
            }
        }

    }

    /**
     * Accepts exactly one value written as [from], [from|to] or [|to], where each non-blank part
     * must parse as a Joda-Time DateTime. String.split drops trailing empty parts, so [from|]
     * behaves like [from] and [|] yields no parts and is rejected. A part that fails to parse
     * makes the whole value invalid.
     */
    private boolean isValidCommandDateFilter(List<String> filterValues)
    {
        if (filterValues != null
            && filterValues.size() == 1)
        {
            String value = filterValues.get(0);

            if (StringUtils.isBlank(value))
            {
                return false;
            }

            if (value.startsWith("[") && value.endsWith("]"))
            {
                String possibleDateValue = value.replace("[", "").replace("]", "");

                String[] parts = possibleDateValue.split("\\|");

                if (parts != null)
                {
                    Date fromDate = null;
                    Date toDate = null;

                    try
                    {
                        if (parts.length == 1)
                        {
                            fromDate = new DateTime(parts[0]).toDate();

                            if(fromDate != null)
                            {
                                return true;
                            }                                     
                            
                        }
                        else if (parts.length == 2)
                        {
                            if (StringUtils.isNotBlank(parts[0]))
                            {
                                fromDate = new DateTime(parts[0]).toDate();
                            }

                            if (StringUtils.isNotBlank(parts[1]))
                            {
                                toDate = new DateTime(parts[1]).toDate();
                            }

                            if (fromDate != null || toDate != null)
                            {
                                return true;
                            }
                        }                        
                    }
                    catch (Exception ex)
                    {
                        logger.trace("Failed to parse date string: " + possibleDateValue);
                    }
                }
            }
        }
        
        return false;
    }
            
    /**
     * Turns one rule into a parenthesised condition over every expanded column path. Date rules
     * give a range joined with AND; other values give one comparison each, all joined with OR. For
     * column status with values Mei* and offen, default wildcard and no collation: ' ( o.status
     * like 'Mei%' OR o.status='offen' ) '. Returns null when the rule has no values.
     */
    private String buildColumnFilter(FilterRule filterRule, String returnEntity)
    {
        if (filterRule.getFilterValues() != null && !filterRule.getFilterValues().isEmpty())
        {
            List<String> conditions = new ArrayList<String>();

            String simpleExpandedColumnName = expandColumnNameSimple(filterRule.getColumnName());
            // Empty markers match both null and the empty string.
            String emptyConditionOne = " is null ";
            String emptyConditionTwo = " = '' ";

            boolean isDateFilter = isValidCommandDateFilter(filterRule.getFilterValues());
            
            if (isDateFilter)
            {
                // The time of day is replaced: the from part starts at T00:00:00 and the to part
                // ends at T23:59:59, compared as string literals, and any text after a T in the
                // input is dropped.
                String value = filterRule.getFilterValues().get(0);

                value = value.replace("[", "").replace("]", "");

                String fromDateString = null;
                String toDateString = null;
                
                String[] parts = value.split("\\|");

                if (parts.length == 1)
                {
                    fromDateString = parts[0];
                }
                else if (parts.length == 2)
                {
                    fromDateString = parts[0];
                    toDateString = parts[1];
                }

                if (StringUtils.isNotBlank(fromDateString))
                {
                    conditions.add(" >= '" + fromDateString.split("T")[0] + "T00:00:00'");
                }

                if (StringUtils.isNotBlank(toDateString))
                {
                    conditions.add(" <= '" + toDateString.split("T")[0] + "T23:59:59'");
                }
            }
            else
            {                
                for (String value : filterRule.getFilterValues())
                {
                    if (StringUtils.isNotBlank(value))
                    {
                        // [empty] and [leer] in any case add the two empty conditions and skip the
                        // rest of the value handling.
                        if (value.equalsIgnoreCase("[empty]") || value.equalsIgnoreCase("[leer]"))
                        {
                            conditions.add(emptyConditionOne);

                            conditions.add(emptyConditionTwo);
                            continue;
                        }

                        String wildcard = "*";
                        // The wildcard comes from the search-wildcard property, default *, and
                        // becomes % in like patterns; it is escaped with one backslash for
                        // replaceAll, so it is matched as a single literal character.
                        wildcard = DefaultConfiguration.getPropertyValue("search-wildcard", wildcard);

                        // negation of search condition?
                        boolean notCondition = value.toLowerCase().contains("[not]")
                                || value.toLowerCase().contains("[nicht]");
                        // Negation turns like into not like, = into <>, and flips range
                        // comparators.
                        if (notCondition)
                        {
                            value = value.replace("[not]", "").replace("[nicht]", "").trim();
                        }

                        // Hochkommas im Suchwert maskieren
                        value = value.replace("'", "''");

                        String condition = null;
                        // When mysql-collation is set, every compared value is wrapped as
                        // do_collate('value', collation) instead of a plain literal.
                        String mysqlCollation = DefaultConfiguration.getPropertyValue("mysql-collation");

                        if (value.contains(wildcard))
                        {
                            if (!StringUtils.isBlank(mysqlCollation))
                            {
                                condition = " like do_collate('" + value.replaceAll("\\" + wildcard, "%") + "', " + mysqlCollation + ")";
                            }
                            else
                            {
                                condition = " like '" + value.replaceAll("\\" + wildcard, "%") + "'";
                            }
                            
                            if (notCondition)
                            {
                                condition = condition.replace("like", "not like");
                            }
                        }
                        else
                        {
                            // equal
                            String comparator = "=";
                            // A leading comparator is taken from the first one or two characters
                            // and all =, < and > are removed from the value: >=5 gives >= and 5,
                            // >5 gives > and 5. With negation, >= becomes < and > becomes <=.
                            if (value.startsWith(">") || value.startsWith("<"))
                            {
                                comparator = value.substring(0, Math.min(2, value.length()));
                                value = value.replace("=", "").replace(">", "").replace("<", "");

                                boolean hasEquals = comparator.contains("=");

                                if (!hasEquals)
                                {
                                    comparator = comparator.substring(0, 1);
                                }

                                if (notCondition)
                                {
                                    if (comparator.contains(">"))
                                    {
                                        comparator = comparator.replace(">", "<");
                                    }
                                    else
                                    {
                                        comparator = comparator.replace("<", ">");
                                    }

                                    if (hasEquals)
                                    {
                                        comparator = comparator.replace("=", "");
                                    }
                                    else
                                    {
                                        comparator += "=";
                                    }
                                }
                            }
                            else if (notCondition)
                            {
                                comparator = "<>";
                            }

                            if (!StringUtils.isBlank(mysqlCollation))
                            {
                                condition = comparator + " do_collate('" + value + "', " + mysqlCollation + ")";
                            }
                            else
                            {
                                condition = comparator + "'" + value + "'";
                            }
                        }
                        conditions.add(condition);

                        // Ja-Werte zusätzlich als boolesches true
                        if (value.equalsIgnoreCase("ja") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("oui")
                                || value.equalsIgnoreCase("true"))
                        {
                            // Yes-like words also match a boolean true: smart form index columns
                            // compare with the string 'true', and columns whose expanded name
                            // contains .name get no extra condition.
                            if (simpleExpandedColumnName.startsWith("smartFormIndex"))
                            {
                                conditions.add(" = 'true' ");
                            }
                            else if (!simpleExpandedColumnName.contains(".name"))
                            {
                                conditions.add(" = true ");
                            }
                        }

                        // Nein-Werte zusätzlich als boolesches false
                        if (value.equalsIgnoreCase("nein") || value.equalsIgnoreCase("no") || value.equalsIgnoreCase("non")
                                || value.equalsIgnoreCase("nee") || value.equalsIgnoreCase("false"))
                        {
                            // No-like words mirror the yes case with false, under the same column
                            // rules.
                            if (simpleExpandedColumnName.startsWith("smartFormIndex"))
                            {
                                conditions.add(" = 'false' ");
                            }
                            else if (!simpleExpandedColumnName.contains(".name"))
                            {
                                conditions.add(" = false ");
                            }
                        }
                        
                    }
                }
            }

            List<String> filters = new ArrayList<String>();

            String translationEntity = null;
            // Every expanded path receives every condition; a path ending in name also brings in
            // the translation alias when the from clause mentions localeMatch or, failing that,
            // trans.
            for (String columnName : expandColumnNames(filterRule.getColumnName()))
            {
                String path = returnEntity + "." + columnName;

                if (path.endsWith("name"))
                {
                    if (queryFrom.contains("localeMatch"))
                    {
                        translationEntity = "localeMatch";
                    }
                    else if (queryFrom.contains("trans"))
                    {
                        translationEntity = "trans";
                    }
                }

                for (String condition : conditions)
                {
                    filters.add(path + condition);
                }
            }
            // Translated names are matched through matchName, but boolean and empty-value
            // conditions are left out there.
            if (StringUtils.isNotBlank(translationEntity))
            {
                for (String condition : conditions)
                {
                    if (condition.contains("true") || condition.contains("false") || condition.equals(" is null ")
                            || condition.equals(" = '' "))
                    {
                        continue;
                    }

                    filters.add(translationEntity + ".matchName " + condition);
                }
            }

            if (isDateFilter)
            {
                // AND condition
                return " ( " + StringUtils.join(filters.toArray(), " AND ") + " ) ";
            }
            else
            {
                // OR condition
                return " ( " + StringUtils.join(filters.toArray(), " OR ") + " ) ";
            }
        }

        return null;
    }

    /**
     * Maps relation columns to their name property and routes archive and process definition
     * columns through processInstance when the from entity is not a ProcessInstance. For a Task
     * query, processDefinition becomes processInstance.processDefinition.name and archive becomes
     * processInstance.archive.
     */
    private String expandColumnNameSimple(String columnName)
    {
        // columns which should be used through the identity or jbpm object
        String expandedColumnName = columnName;
        switch (columnName)
        {
            case "processDefinition":
            case "client":
            case "processInstance":
            case "pooledActor":
            case "creationUser":
            case "archivationUser":
            case "creationGroup":
            case "nodeInstance":
            case "identity":
            case "actor":
                expandedColumnName = columnName + ".name";
                break;
        }

        if (!getQueryFromEntity().contains("ProcessInstance") && (expandedColumnName.startsWith("archive") || expandedColumnName.startsWith("processDefinition")))
        {
            expandedColumnName = "processInstance." + expandedColumnName;
        }

        return expandedColumnName;
    }

    /**
     * Returns the primary path first, then extra name parts for person-like columns: creationUser
     * gives creationUser.name, creationUser.namefirst and creationUser.namelast. smartFormIndex
     * columns are redirected to processVariableIndex.value plus the same suffix, e.g.
     * smartFormIndex3 to processVariableIndex.value3, with processInstance in front unless the
     * from entity is a ProcessInstance.
     */
    private List<String> expandColumnNames(String columnName)
    {
        List<String> columnNames = new ArrayList<String>();

        String expandedColumnName = expandColumnNameSimple(columnName);

        if (columnName.startsWith("smartFormIndex"))
        {
            expandedColumnName = "processVariableIndex.value" + columnName.replace("smartFormIndex", "");

            if (!getQueryFromEntity().contains("ProcessInstance"))
            {
                expandedColumnName = "processInstance." + expandedColumnName;
            }
        }

        columnNames.add(expandedColumnName);

        switch (columnName)
        {
            case "actor":
            case "creationUser":
            case "identity":
            case "archivationUser":
                columnNames.add(columnName + ".namefirst");
                columnNames.add(columnName + ".namelast");
                break;
        }

        return columnNames;
    }

    /**
     * Renders the current parts, adjusts escapes for MySQL and applies offset and limit; -1 from
     * the header readers means the header is absent, empty or undefined, and then no bound is set.
     * Parameters are not bound here, so performeQueryConditions must follow.
     */
    private Query createQuery(EntityManager entityManagerGot)
    {
        Query query = null;

        String finalQuery = checkEscape(entityManagerGot, getQueryString());

        logger.debug(finalQuery);
        query = entityManagerGot.createQuery(finalQuery);

        int iOffset = getOffset();
        int iLimit = getLimit();
        logger.debug("Offset: " + iOffset+ ", limit: "+iLimit);
           

        if (iOffset > -1)
            query.setFirstResult(iOffset);

        if (iLimit > -1)
        {
            query.setMaxResults(iLimit);
        }

        return query;
    }

    /**
     * liest offset-Header Parameter des Requests oder setzt -1.
     * 
     * @return Anzahl der zu überspringenden Records im Abfrageresultset
     */
    private int getOffset()
    {
        int iOffset = -1;

        if (mapREQUEST_HEADERS != null && !mapREQUEST_HEADERS.isEmpty())
        {
            List colOffset = (List) mapREQUEST_HEADERS.get(strHTTP_HEADER_KEY_OFFEST);
            if (colOffset != null)
            {
                // Only the first header value is used; a value of undefined counts as no offset.
                String strOffset = (String) colOffset.get(0);

                if (strOffset != null && !strOffset.equalsIgnoreCase("") && !strOffset.equalsIgnoreCase("undefined"))
                    iOffset = Formater.getInstance().getIntegerValue(strOffset);
            }
            
        }

        return iOffset;
    }

    /**
     * liest limit-Header Parameter des Requests oder setzt -1.
     * 
     * @return Anzahl der zu selektierenden Querybeiträge -1 für alle
     */
    private int getLimit()
    {
        int iLimit = -1;

        if (mapREQUEST_HEADERS != null && !mapREQUEST_HEADERS.isEmpty())
        {
            List colLimit = (List) mapREQUEST_HEADERS.get(strHTTP_HEADER_KEY_LIMIT);
            if (colLimit != null)
            {
                // Only the first header value is used; a value of undefined counts as no limit.
                String strLimit = (String) colLimit.get(0);

                if (strLimit != null && !strLimit.equalsIgnoreCase("") && !strLimit.equalsIgnoreCase("undefined"))
                    iLimit = Formater.getInstance().getIntegerValue(strLimit);
            }
        }

        return iLimit;
    }

    /**
     * Conditions keep their insertion order and duplicates are not merged.
     */
    private void addQueryCondition(String strConditionNameGot, Object conditionValueGot)
    {
        queryConditions.add(new Tupel<String, Object>(strConditionNameGot, conditionValueGot));
    }

    /**
     * Replaces the whole order by with one field. With localeDef and localeMatch joined and a
     * field among name, description, content and subject, it becomes a coalesce over localeMatch,
     * localeDef and the alias field, which getQueryString then leaves out of the text. Otherwise
     * sez maps to estimatedEnd, listed fields are wrapped in str(), and the path passes through
     * PathToken before the direction is added.
     */
    private void setQueryOrderBy(String strOrderByFieldGot, String strOrderSequenceGot)
    {
        // derzeitige Returnentität
        String strReturnEntityName = getReturningEntity();
        // Felder, die übersetzt sortiert werden
        final String[] colsToTranslate = { "name", "description", "content", "subject" };

        if (queryFrom.indexOf("localeDef") > -1 && queryFrom.indexOf("localeMatch") > -1
                && Arrays.asList(colsToTranslate).indexOf(strOrderByFieldGot) > -1)
        {
            // e.g. field name with alias o and direction asc gives
            // coalesce(localeMatch.matchName,localeDef.matchName,o.name) asc.
            String colName = strOrderByFieldGot.trim();
            if (colName.equalsIgnoreCase("name"))
                colName = "matchName";
            // localeMatch vor localeDef vor dem Originalfeld
            queryOrderBy = "coalesce(localeMatch." + colName + ",localeDef." + colName + ","
                    + (strReturnEntityName == "" ? "" : strReturnEntityName + ".") + strOrderByFieldGot.trim() + ") "
                    + strOrderSequenceGot.trim();

        }
        else
        {
            String fieldName = strOrderByFieldGot.trim();

            switch (fieldName.toLowerCase())
            {
                case "sez":
                    fieldName = "estimatedEnd";
                    break;
            }

            String orderByStr = (strReturnEntityName == "" ? "" : strReturnEntityName + ".") + fieldName;

            // ausgewählte Felder als String sortieren
            if (orderByToStringFieldNames != null && orderByToStringFieldNames.contains(fieldName))
            {
                orderByStr = "str(" + orderByStr + ")";
            }

            // The path text goes through PathToken, and its toString result is what gets ordered
            // by.
            PathToken pathToken = new PathToken(orderByStr);

            pathToken.errorCorrection().orderBy();

            queryOrderBy = pathToken.toString() + " " + strOrderSequenceGot.trim();
        }
    }

    // weitere Sortierfelder werden mit Komma angehängt
    private void addQueryOrderBy(String strOrderByFieldGot, String strOrderSequenceGot)
    {
        // Appended fields are only prefixed with the alias: no translation, sez mapping, str()
        // wrapping or PathToken step, which apply to the first field alone.
        if (queryOrderBy != null && !queryOrderBy.equalsIgnoreCase(""))
        {

            String strReturnEntityName = getReturningEntity();
            queryOrderBy += ", " + (strReturnEntityName == "" ? "" : strReturnEntityName + ".") + strOrderByFieldGot.trim() + " "
                    + strOrderSequenceGot.trim();
        }
        else
        {
            setQueryOrderBy(strOrderByFieldGot.trim(), strOrderSequenceGot);
        }

    }

    /**
     * Puts back an order by taken out with removeQueryOrderBy.
     */
    private void reSetQueryOrderBy(String queryOrderBy)
    {
        this.queryOrderBy = queryOrderBy;
    }

    /**
     * Returns the current order by and leaves an empty one, so getQueryString writes no ORDER BY
     * until it is restored.
     */
    private String removeQueryOrderBy()
    {
        String queryOrderBy = this.queryOrderBy;
        this.queryOrderBy = "";

        return queryOrderBy;
    }

    /**
     * Alias used to qualify generated paths. A non-blank returningEntity wins; otherwise a select
     * list with several comma-separated items gives an empty alias, and a single item is returned
     * with any distinct removed, e.g. distinct o gives o.
     */
    private String getReturningEntity()
    {
        if (StringUtils.isNotBlank(returningEntity))
        {
            return returningEntity;
        }

        String strReturnEntityName = getQuerySelect();

        if (strReturnEntityName != null && !strReturnEntityName.equalsIgnoreCase(""))
        {
            String[] selectItems = strReturnEntityName.split(",");

            if (selectItems.length > 1)
                strReturnEntityName = "";
            else
            {
                String[] distinctSplit = DISTINCT_PATTERN.split(strReturnEntityName);
                if (distinctSplit.length > 1)
                {
                    strReturnEntityName = distinctSplit[1];
                }
            }
        }

        return strReturnEntityName.trim();
    }

    /**
     * First word of the from clause, e.g. Task for Task o join o.x y; empty when from is blank.
     */
    private String getQueryFromEntity()
    {
        String entity = "";
        if (StringUtils.isNotBlank(queryFrom))
        {
            String[] fromParts = queryFrom.split(" ");
            return fromParts[0];
        }

        return entity;
    }

    /**
     * Reassembles the parts with upper-case keywords; WHERE is written even when queryWhere is
     * empty, GROUP BY only when the group by text is non-empty.
     */
    private String getQueryString()
    {
        String strQueryString = "SELECT " + querySelect + " ";
        strQueryString += "FROM ";
        strQueryString += queryFrom + " ";
        strQueryString += "WHERE ";
        strQueryString += queryWhere + " ";
        if (queryGroupBy != null && !queryGroupBy.equalsIgnoreCase(""))
        {
            strQueryString += "GROUP BY ";
            strQueryString += queryGroupBy + " ";
        }
        // coalesce-Sortierungen werden nicht in die Query übernommen
        if (queryOrderBy != null && !queryOrderBy.equalsIgnoreCase("") && !queryOrderBy.contains("coalesce"))
        {
            strQueryString += "ORDER BY ";
            strQueryString += queryOrderBy;
        }
        return strQueryString;
    }

    /*
     * Die Methode erzeugt eine COUNT QUERY aus der Basisquery. Die Methode entfernt die OrderBy Konstruktion, da
     * dies bei Count nicht erforderlich ist.
     */
    private String getCountQueryString()
    {
        String strQueryString = "";
        // Counts the single select item, the first of several, or COUNT(*) when the list holds a
        // closing parenthesis: o, p gives COUNT(o) and o, max(p.x) gives COUNT(*).
        if (querySelect.contains(","))
        {
            if (querySelect.contains(")"))
            {
                strQueryString = "SELECT COUNT(*) ";
            }
            else
            {
                strQueryString = "SELECT COUNT(" + querySelect.split(",")[0] + ") ";
            }
        }
        else
        {
            strQueryString = "SELECT COUNT(" + querySelect + ") ";
        }

        strQueryString += "FROM ";
        strQueryString += queryFrom + " ";
        strQueryString += "WHERE ";
        strQueryString += queryWhere + " ";

        // GROUP BY and the stored order by are not rendered; a lower-case order by in the where
        // text is cut up to the next closing parenthesis, keeping that parenthesis for an
        // enclosing subquery, or to the end when there is none.
        int idx = strQueryString.indexOf("order by");

        if (idx > 0)
        {
            int idx2 = strQueryString.indexOf(")", idx);
            if (idx2 > 0)
            {
                strQueryString = strQueryString.substring(0, idx) + strQueryString.substring(idx2);
            }
            else
            {
                strQueryString = strQueryString.substring(0, idx);
            }
        }
        return strQueryString;
    }

    /**
     * Looks up one entity by id, limited to the current client unless the user has the super role.
     * The class name goes into the query text; a missing row is logged and null returned, while
     * more than one row raises NonUniqueResultException from getSingleResult.
     */
    public static BasicEntity findEntityById(String strSimpleClassNameGot, Long idGot, IdentityManager identityManagerGot,
            WebServiceContext wsContextGot, EntityManager entityManagerGot) throws NoResultException
    {
        BasicEntity entity = null;

        Client client = identityManagerGot.getCurrentClient();

        Query q = null;

        if (!identityManagerGot.isUserInRole("super"))
        {
            q = entityManagerGot.createQuery("select o from " + strSimpleClassNameGot + " o where o.id = :idGot AND o.client = :clientGot");
            q.setParameter("clientGot", client);
            q.setParameter("idGot", idGot);
        }
        else
        {
            q = entityManagerGot.createQuery("select o from " + strSimpleClassNameGot + " o where o.id = :idGot");
            q.setParameter("idGot", idGot);
        }

        try
        {
            entity = ((BasicEntity) q.getSingleResult());
        }
        catch (NoResultException e)
        {
            logger.warn("NoResultException for: " + strSimpleClassNameGot + "#" + idGot);
        }

        return entity;
    }

    /**
     * Same client rule as findEntityById, matching on name; it goes through the header-aware
     * createQuery, so offset, limit and sort headers also apply, and the parameters are bound
     * after that call.
     */
    @SuppressWarnings("unchecked")
    public static List<BasicEntity> findEntitiesByName(String strSimpleClassNameGot, String strNameGot,
            IdentityManager identityManagerGot, WebServiceContext wsContextGot, EntityManager entityManagerGot)
    {
        Client client = identityManagerGot.getCurrentClient();

        Query q = null;
        if (!identityManagerGot.isUserInRole("super"))
        {
            q = createQuery("select o from " + strSimpleClassNameGot + " o where o.name = :nameGot AND o.client = :clientGot",
                    wsContextGot, entityManagerGot);
            q.setParameter("clientGot", client);
            q.setParameter("nameGot", strNameGot);
        }
        else
        {
            q = createQuery("select o from " + strSimpleClassNameGot + " o where o.name = :nameGot", wsContextGot,
                    entityManagerGot);
            q.setParameter("nameGot", strNameGot);
        }

        return (List<BasicEntity>) q.getResultList();
    }

    /**
     * Runs a query with no parameters and no hint.
     */
    public static <T> List<T> performeSimpleQuery(String strQueryGot, EntityManager entityManagerGot)
    {
        return performeSimpleQuery(strQueryGot, new QueryParameter[0], entityManagerGot);
    }

    /**
     * Adds the Hibernate query cache hint org.hibernate.cacheable set to true.
     */
    public static <T> List<T> performeSimpleCachedQuery(String strQueryGot, EntityManager entityManagerGot)
    {
        return performeSimpleQuery(strQueryGot, new QueryParameter[0], entityManagerGot, "org.hibernate.cacheable", true);
    }

    public static <T> List<T> performeSimpleQuery(String strQueryGot, QueryParameter[] parametersGot,
            EntityManager entityManagerGot)
    {
        return performeSimpleQuery(strQueryGot, parametersGot, entityManagerGot, null, null);
    }

    public static <T> T performeSimpleQuerySingleResult(String strQueryGot, EntityManager entityManagerGot)
    {
        return performeSimpleQuerySingleResult(strQueryGot, new QueryParameter[0], entityManagerGot);
    }

    /**
     * Returns null when there is no row, more than one row or a type mismatch; each case is logged
     * instead of thrown.
     */
    public static <T> T performeSimpleQuerySingleResult(String strQueryGot, QueryParameter[] parametersGot,
            EntityManager entityManagerGot)
    {
        T result = null;

        Query query = entityManagerGot.createQuery(strQueryGot);

        for (Tupel<String, Object> entry : parametersGot)
        {
            query.setParameter(entry.getFirstElement(), entry.getSecondElement());
        }

        result = getSingleResult(query);

        return result;
    }

    /**
     * A ClassCastException while reading the list yields an empty list instead of null.
     */
    public static <T> List<T> getResultList(Query queryGot)
    {
        List<T> result = null;
        try
        {
            result = queryGot.getResultList();
        }
        catch (ClassCastException e)
        {
            logger.warn("expected eintity type does not match: " + queryGot, e);

            // leere Liste statt null
            result = new ArrayList<T>();
        }

        return result;
    }

    public static <T> T getSingleResult(Query queryGot)
    {
        T entity = null;
        try
        {
            entity = (T) queryGot.getSingleResult();
        }
        catch (ClassCastException e)
        {
            logger.warn("expected entity type does not match: " + queryGot, e);
        }
        catch (NoResultException e)
        {
            logger.debug("no result for query: " + queryGot);

        }
        catch (NonUniqueResultException e)
        {
            logger.warn("expected query result should be unique - but it isnot: " + queryGot);
        }

        return entity;
    }

    /**
     * Returns null for a null id without calling the EntityManager.
     */
    public static <T> T find(Class<T> clazz, Long id, EntityManager entityManager) {
        return id == null ? null
                        : entityManager.find(clazz, id);
    }
    
    /**
     * Uses header sorting, offset and limit but adds no filters and no archive, deleted or client
     * conditions. When the context has no message context, or reading it throws, the result is
     * replaced by a plain query on the original text without those header settings;
     * IllegalStateException is not logged.
     */
    @Deprecated
    public static Query createQuery(String strQueryGot, WebServiceContext wsContextGot, EntityManager entityManagerGot)
    {
        Query query = null;

        QueryHelper queryHelper = new QueryHelper(strQueryGot, wsContextGot);
        query = queryHelper.createQuery(entityManagerGot);

        if (wsContextGot != null)
        {
            try
            {
                MessageContext messageContext = wsContextGot.getMessageContext();
                if (messageContext != null)
                {
                    HttpServletResponse response = (HttpServletResponse) messageContext.get(MessageContext.SERVLET_RESPONSE);
                    
                }
                else
                {
                    query = entityManagerGot.createQuery(strQueryGot);
                }
            }
            catch (Exception e)
            {
                if (e instanceof IllegalStateException == false)
                    logger.warn(ExceptionLogHelper.formatException(e), e);
                query = entityManagerGot.createQuery(strQueryGot);
            }
        }
        return query;
    }

    /**
     * Delegates with an empty parameter map.
     */
    public static Query createQuery(String strQueryGot, Object sessionBeanGot)
    {
        return createQuery(strQueryGot, new HashMap<String, Object>(), sessionBeanGot);
    }

    /**
     * Default path with filters: the locale session filters are enabled, stored and quick filters
     * added, then the archive, deleted and client conditions with default flags, non-archived,
     * non-deleted and current client. Context role permissions and sorting subjects are not
     * applied here.
     */
    public static Query createQuery(String strQueryGot, Map<String, Object> queryParameterGot, Object sessionBeanGot)
    {
        EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
        IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, IdentityManager.class);
        WebServiceContext wsContext = SessionBeanHelper.getManagerBean(sessionBeanGot, WebServiceContext.class);

        enableFilters(entityManager, identityManager);
        Query query = null;
    
        QueryHelper queryHelper = new QueryHelper(strQueryGot, wsContext);
        queryHelper.applyFilters(identityManager, entityManager);
        queryHelper.handle(identityManager);
        query = queryHelper.createQuery(entityManager);
        // Parameters are bound once the Query exists; a requested count reuses the same
        // conditions.
        queryHelper.performeQueryConditions(query, queryParameterGot);
        
        if ( queryHelper.getResultSetSizeRequired() )
            queryHelper.addResultSetSizeToHeader(strQueryGot, queryParameterGot, entityManager, wsContext);  
        
        return query;
    }

    /**
     * Builds only the count form, with the same filters and flag conditions as createQuery; the
     * locale session filters are not enabled, no offset or limit is set, and the text does not
     * pass through checkEscape.
     */
    public static Query createCountQuery(String strQueryGot, Map<String, Object> queryParameterGot, Object sessionBeanGot)
    {
        EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
        IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, IdentityManager.class);
        WebServiceContext wsContext = SessionBeanHelper.getManagerBean(sessionBeanGot, WebServiceContext.class);


        Query query = null;
    
        QueryHelper queryHelper = new QueryHelper(strQueryGot, wsContext);
        queryHelper.applyFilters(identityManager, entityManager);
        queryHelper.handle(identityManager);
        query = entityManager.createQuery(queryHelper.getCountQueryString());
        queryHelper.performeQueryConditions(query, queryParameterGot);
        
        return query;
    }

    /**
     * Delegates without str() sort fields.
     */
    public static Query createQuery(String strQueryGot, Map<String, Object> queryParameterGot, Object sessionBeanGot,
            boolean handleArchiv, boolean archivedValue, boolean handleDelete, boolean deletedValue, boolean handleClient,
            boolean handleLimit, boolean handleReadPermission)
    {
        return createQuery(strQueryGot, queryParameterGot, sessionBeanGot, handleArchiv, archivedValue, handleDelete, deletedValue, handleClient, handleLimit, handleReadPermission, null);
    }
    
    /**
     * Delegates without an alias override, so the alias comes from the select list.
     */
    public static Query createQuery(String strQueryGot, Map<String, Object> queryParameterGot, Object sessionBeanGot,
            boolean handleArchiv, boolean archivedValue, boolean handleDelete, boolean deletedValue, boolean handleClient,
            boolean handleLimit, boolean handleReadPermission, List<String> orderByToStringFieldNames)
    {
        return createQuery(
                       strQueryGot,
                       queryParameterGot,
                       sessionBeanGot,
                       handleArchiv,
                       archivedValue,
                       handleDelete,
                       deletedValue,
                       handleClient,
                       handleLimit,
                       handleReadPermission,
                       orderByToStringFieldNames,
                       null);
    }

    /**
     * Full pipeline. Flags and alias are set first; context role permissions add their subqueries,
     * a sorting subject may replace the order by, and stored filters and flag conditions follow.
     * Only then is the Query rendered, bound and, on a paging request, counted. Moving a condition
     * step after createQuery would leave its text out while its parameters were still bound, which
     * JPA rejects.
     */
    public static Query createQuery(String strQueryGot, Map<String, Object> queryParameterGot, Object sessionBeanGot,
                    boolean handleArchiv, boolean archivedValue, boolean handleDelete, boolean deletedValue, boolean handleClient,
                    boolean handleLimit, boolean handleReadPermission, List<String> orderByToStringFieldNames, String returnEntityName)
    {
        EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
        IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, IdentityManager.class);
        WebServiceContext wsContext = SessionBeanHelper.getManagerBean(sessionBeanGot, WebServiceContext.class);
        // Both subjects are read reflectively from annotated fields of the session bean and may be
        // null.
        ContextualSubject cs = QueryHelper.extractSecurityContext(sessionBeanGot);
        SortingSubject ss = QueryHelper.extractSortingSubject(sessionBeanGot);
        
        enableFilters(entityManager, identityManager);
        Query query = null;
        QueryHelper queryHelper = new QueryHelper(strQueryGot, wsContext, orderByToStringFieldNames);
        queryHelper.setHandleArchive(handleArchiv);
        queryHelper.setArchivedValue(archivedValue);
        queryHelper.setHandleDeleted(handleDelete);
        queryHelper.setDeletedValue(deletedValue);
        queryHelper.setHandleClient(handleClient);
        queryHelper.setHandleLimit(handleLimit);
        queryHelper.setReturningEntity(returnEntityName);
        queryHelper.applyContextRolePermissions(cs);
        queryHelper.applySorting(ss);

        queryHelper.applyFilters(identityManager, entityManager);
        queryHelper.handle(identityManager);
        
        query = queryHelper.createQuery(entityManager);
        queryHelper.performeQueryConditions(query, queryParameterGot);
        
        if ( queryHelper.getResultSetSizeRequired() )
            queryHelper.addResultSetSizeToHeader(strQueryGot, queryParameterGot, entityManager, wsContext);  
        
        return query;
    }

    /**
     * A non-empty sorting subject replaces the whole order by, header sort fields included, with
     * the value WsContextHelper.sortingOparand builds from the context, the current query text and
     * the subject's entity.
     */
    private void applySorting(SortingSubject ss)
    {
        if (ss != null && !ss.isEmpty())
        {
            // Sortierung aus dem SortingSubject bestimmen
            queryOrderBy = WsContextHelper.sortingOparand(wsContext, getQueryString(), ss.getEntity());
        }
    }
    
    /**
     * If the given context subject is not empty and the current user
     * is not the timer user, restricts the where clause by a sub-select
     * on the context role permissions of the current identity.
     * 
     * @param cs
     */
    private void applyContextRolePermissions(ContextualSubject cs)
    {
        if (cs != null && !cs.isEmpty() && !cs.getUser().getName().equals(SystemManagerImpl.DEFAULT_TIMER_USER))
        {
            String strWhere = getQueryWhere().trim();
            
            {
                if (!strWhere.equalsIgnoreCase(""))
                    strWhere += " AND ";
                strWhere +=  "(";
                int cnt = 0;
                
                // One IN subquery per item on that item's alias, all joined with OR: two items
                // give (a.id IN (...) OR b.id IN (...)). A row passes when a non-archived
                // permission of the client names it by class name and one of the item's roles, and
                // its identity is the user, a group of the user or the client. Ids are written as
                // literals; roles, class name and client id are bound as ctxRolesN, ctxNameN and
                // clientId.
                for (final ContextualSubjectItem one : cs.getItems()) {
                    
                    // For ProcessDefinition items with the owner role, the permission must also
                    // point to a process definition of the same name in the client.
                    boolean extendedOwnerLookup = one.getCtxClass().getSimpleName().equals(ProcessDefinition.class.getSimpleName()) && one.getContextRoles().contains("owner");
                    cnt++;
                    final String param = "ctx"+cnt;
                    
                    strWhere += one.getSubjectAlias()+".id IN (select distinct "+param+".contextId from " + ContextRolePermission.class.getName() + " as " + param 
                            + " where "
                            +       param+".client.id = "            + ":clientId "
                            + "and "+param+".archive = "             + "false "
                            + "and "+param+".contextName = "         + ":ctxName"+cnt+" "
                            + "and "+param+".contextId IS NOT NULL "
                            + (   extendedOwnerLookup 
                                ? "and "+param+".contextId in (select pd.id from " + ProcessDefinition.class.getName() + " pd where pd.name = "+one.getSubjectAlias()+".name and pd.client.id = " + ":clientId" + ") "
                                : " ")
                            + "and "+param+".role in "      +    ":ctxRoles"+cnt+" "
                            + "and ("+param+".identity.id = " +    cs.getUser().getId()+" or "+param+".identity.id in (select membership.parent.id from " + Membership.class.getName() + " as membership where membership.user.id = "+cs.getUser().getId()+") "
                            + "or "+param+".identity.id = "   +    cs.getUser().getClient().getId()+"))";
                    addQueryCondition("ctxRoles"+cnt, one.getContextRoles());
                    addQueryCondition("ctxName"+cnt, one.getCtxClass().getSimpleName());
                    // clientId is added once per item with the same value each time.
                    addQueryCondition("clientId", cs.getUser().getClient().getId());
                    if (cnt<cs.getItems().size())
                    {
                        strWhere +=  " OR ";
                    }
                }
                strWhere +=  ")";
                
                setQueryWhere(strWhere);
            }
        }
    }
    
    /**
     * Static twin for a complete query string: it appends AND (...) at the end of the text, so the
     * query must end in a where clause that can take another condition, and it puts the parameters
     * into the caller's map. An empty query, an empty subject or the timer user gets the text back
     * unchanged.
     */
    public static String applyContextRolePermissionsToLocalQuery(String originalQuery,
        ContextualSubject cs, Map<String,Object> params) {

        if (cs != null && !cs.isEmpty() && !cs.getUser().getName().equals(SystemManagerImpl.DEFAULT_TIMER_USER) && !originalQuery.equalsIgnoreCase(""))
        {
            originalQuery += " AND (";
            int cnt = 0;

            for (final ContextualSubjectItem one : cs.getItems()) {
                
                boolean extendedOwnerLookup = one.getCtxClass().getSimpleName().equals(ProcessDefinition.class.getSimpleName()) && one.getContextRoles().contains("owner");
                cnt++;
                final String param = "ctx"+cnt;
                
                originalQuery += one.getSubjectAlias()+".id IN (select distinct "+param+".contextId from " + ContextRolePermission.class.getName() + " as " + param 
                        + " where "
                        +       param+".client.id = "            + ":clientId "
                        + "and "+param+".archive = "             + "false "
                        + "and "+param+".contextName = "         + ":ctxName"+cnt+" "
                        + "and "+param+".contextId IS NOT NULL "
                        + (   extendedOwnerLookup 
                            ? "and "+param+".contextId in (select pd.id from " + ProcessDefinition.class.getName() + " pd where pd.name = "+one.getSubjectAlias()+".name and pd.client.id = " + ":clientId" + ") "
                            : " ")
                        + "and "+param+".role in "      +    ":ctxRoles"+cnt+" "
                        + "and ("+param+".identity.id = " +    cs.getUser().getId()+" or "+param+".identity.id in (select membership.parent.id from " + Membership.class.getName() + " as membership where membership.user.id = "+cs.getUser().getId()+")"
                        + "or "+param+".identity.id = "   +    cs.getUser().getClient().getId()+"))";

                params.put("ctxRoles"+cnt, one.getContextRoles());
                params.put("ctxName"+cnt, one.getCtxClass().getSimpleName());
                params.put("clientId", cs.getUser().getClient().getId());
                if (cnt<cs.getItems().size())
                {
                    originalQuery +=  " OR ";
                }
            }
            originalQuery +=  ")";
        }
        return originalQuery;
    }
    
    /**
     * Scans only the fields declared by the bean's own class, not inherited ones; if several carry
     * SortingAspect, the last one found is used. Access failures are printed and give null.
     */
    private static SortingSubject extractSortingSubject(Object sessionBeanGot)
    {
        SortingSubject res = null;
        Field f = null;
        for (final Field field : sessionBeanGot.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(SortingAspect.class)) {
                f = field;
            }
        }

        if (f != null) {
            f.setAccessible(true);
            try {
                res = (SortingSubject)f.get(sessionBeanGot);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }
    
    /**
     * Same lookup for the field annotated with ContextualAspect.
     */
    private static ContextualSubject extractSecurityContext(Object sessionBeanGot)
    {
        ContextualSubject res = null;
        Field f = null;

        for (final Field field : sessionBeanGot.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(ContextualAspect.class)) {
                f = field;
            }
        }

        if (f != null) {
            f.setAccessible(true);
            try {
                res = (ContextualSubject)f.get(sessionBeanGot);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        return res;
        
    }
    
    /**
     * With orderQuery true this is the full overload without str() fields or alias override. With
     * false, context permissions and sorting subjects are skipped, and the order by from the query
     * text or headers is removed before rendering, so the Query has no ORDER BY.
     */
    public static Query createQuery(String strQueryGot, Map<String, Object> queryParameterGot, Object sessionBeanGot,
            boolean handleArchiv, boolean archivedValue, boolean handleDelete, boolean deletedValue, boolean handleClient,
            boolean handleLimit, boolean handleReadPermission, boolean orderQuery)
    {
        if (orderQuery)
        {
            return createQuery(strQueryGot, queryParameterGot, sessionBeanGot, handleArchiv, archivedValue, handleDelete, deletedValue, handleClient, handleLimit, handleReadPermission);
        }
        else
        {
            EntityManager entityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, EntityManager.class);
            IdentityManager identityManager = SessionBeanHelper.getManagerBean(sessionBeanGot, IdentityManager.class);
            WebServiceContext wsContext = SessionBeanHelper.getManagerBean(sessionBeanGot, WebServiceContext.class);

            enableFilters(entityManager, identityManager);
            Query query = null;

            QueryHelper queryHelper = new QueryHelper(strQueryGot, wsContext);
            queryHelper.setHandleArchive(handleArchiv);
            queryHelper.setArchivedValue(archivedValue);
            queryHelper.setHandleDeleted(handleDelete);
            queryHelper.setDeletedValue(deletedValue);
            queryHelper.setHandleClient(handleClient);
            queryHelper.setHandleLimit(handleLimit);
            String queryOrderBy = queryHelper.removeQueryOrderBy();

            queryHelper.applyFilters(identityManager, entityManager);
            queryHelper.handle(identityManager);

            query = queryHelper.createQuery(entityManager);
            queryHelper.performeQueryConditions(query, queryParameterGot);

            if ( queryHelper.getResultSetSizeRequired() )
                queryHelper.addResultSetSizeToHeader(strQueryGot, queryParameterGot, entityManager, wsContext);  
            
            queryHelper.reSetQueryOrderBy(queryOrderBy);

            return query;
        }
    }

    /**
     * Baut aus der Liste IN-Ausdrücke mit je höchstens 1000 Elementen, die mit OR verknüpft werden.
     * Die übergebene Liste wird dabei bis auf den letzten Block geleert.
     * 
     * @param prefix
     * @param suffix
     * @param searchTerm
     * @param list
     * @return
     */
    public static String chunkINList(String prefix, String suffix, String searchTerm, List<?> list)
    {
        StringBuilder sb = new StringBuilder();
        if (!list.isEmpty())
        {
            if (prefix == null)
            {
                prefix = "";
            }
            if (suffix == null)
            {
                suffix = "";
            }
            sb.append(" " + prefix + " ");
            // e.g. 2500 ids with prefix AND ( and suffix ) give ' AND ( t IN (1000 ids) OR t IN
            // (1000 ids) OR t IN (500 ids)) ' and leave the last 500 in the list. An empty list
            // gives an empty string; the list must allow removal through subList().clear().
            if (list.size() > 1000)
            {
                while (list.size() > 1000)
                {
                    List<?> subList = list.subList(0, 1000);
                    sb.append(generateJoinedString(searchTerm, subList));
                    list.subList(0, 1000).clear();
                    if (!list.isEmpty())
                    {
                        sb.append(" OR ");
                    }
                }
            }
            sb.append(generateJoinedString(searchTerm, list));
            sb.append(suffix + " ");
        }
        return sb.toString();
    }

    /**
     * Strings are quoted and joined with ',', other values use the list's toString without its
     * outer brackets: ('o.id', [1, 2]) gives o.id IN (1, 2), and ('o.code', [a, b]) gives o.code
     * IN ('a','b'). The first element decides the type, and the list must not be empty.
     */
    public static String generateJoinedString(String searchTerm, List<?> list)
    {
        boolean isStringList = false;
        if (list.get(0).getClass().isAssignableFrom(String.class))
        {
            isStringList = true;
        }
        String joinedList = null;
        if (isStringList)
        {
            joinedList = "'" + StringUtils.join(list.iterator(), "','") + "'";
        }
        else
        {
            joinedList = list.toString();
        }
        joinedList = searchTerm + " IN (" + joinedList.replaceAll("^\\[|\\]$", "") + ")";
        return joinedList;
    }

    /**
     * Enables the Hibernate session filters locale, with the current user's locale text as
     * parameter, and defaultLocale; the EntityManager's delegate must be a Hibernate Session.
     */
    public static void enableFilters(EntityManager em, IdentityManager idm)
    {
        Session session = (Session) em.getDelegate();
        String locale = idm.getCurrentUser().getLocale().toString();
        session.enableFilter("locale").setParameter("locale", locale);
        session.enableFilter("defaultLocale");
    }

    /**
     * Turns both session filters off again.
     */
    public static void disableFilters(EntityManager em)
    {
        Session session = (Session) em.getDelegate();
        session.disableFilter("locale");
        session.disableFilter("defaultLocale");
    }

    // ########## Getter und Setter #########################################################################

    public boolean isHandleArchive()
    {
        return handleArchive;
    }

    public void setHandleArchive(boolean handleArchive)
    {
        this.handleArchive = handleArchive;
    }

    public boolean isHandleClient()
    {
        return handleClient;
    }

    public void setHandleClient(boolean handleClient)
    {
        this.handleClient = handleClient;
    }

    public boolean isHandleDeleted()
    {
        return handleDeleted;
    }

    public void setHandleDeleted(boolean handleDeleted)
    {
        this.handleDeleted = handleDeleted;
    }

    public boolean isHandleLimit()
    {
        return handleLimit;
    }

    public void setHandleLimit(boolean handleLimit)
    {
        this.handleLimit = handleLimit;
    }

    /**
     * Returns the live list, so changes by the caller affect which parameters are bound.
     */
    public List<Tupel<String, Object>> getQueryConditions()
    {
        return queryConditions;
    }

    /**
     * Replaces the list that performeQueryConditions binds; conditions added before are dropped
     * with it.
     */
    public void setQueryConditions(List<Tupel<String, Object>> queryConditions)
    {
        this.queryConditions = queryConditions;
    }

    public Log getLogger()
    {
        return logger;
    }

    public final String getQueryFrom()
    {
        return queryFrom;
    }

    public final void setQueryFrom(String queryFrom)
    {
        this.queryFrom = queryFrom;
    }

    public final String getQuerySelect()
    {
        return querySelect;
    }

    public final void setQuerySelect(String querySelect)
    {
        this.querySelect = querySelect;
    }

    public final String getQueryWhere()
    {
        return queryWhere;
    }

    /**
     * Replaces the whole where text; the permission, filter and handle steps build on whatever is
     * already there.
     */
    public final void setQueryWhere(String queryWhere)
    {
        this.queryWhere = queryWhere;
    }

    public final String getQueryGroupBy()
    {
        return queryGroupBy;
    }

    public final void setQueryGroupBy(String queryGroupBy)
    {
        this.queryGroupBy = queryGroupBy;
    }

    public final String getQueryOrderBy()
    {
        return queryOrderBy;
    }

    public final WebServiceContext getWsContext()
    {
        return wsContext;
    }

    public final void setWsContext(WebServiceContext wsContext)
    {
        this.wsContext = wsContext;
    }

    public final String getQueryOrig()
    {
        return queryOrig;
    }

    public boolean isArchivedValue()
    {
        return archivedValue;
    }

    public void setArchivedValue(boolean archivedValue)
    {
        this.archivedValue = archivedValue;
    }

    public boolean isDeletedValue()
    {
        return deletedValue;
    }

    public void setDeletedValue(boolean deletedValue)
    {
        this.deletedValue = deletedValue;
    }

    // ########## Getter und Setter //########################################################################
    public void setReturningEntity(String returningEntity)
    {
        this.returningEntity = returningEntity;
    }

}
