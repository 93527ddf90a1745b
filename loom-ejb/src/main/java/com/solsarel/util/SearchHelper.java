/*
 * Builds and runs full-text searches over process instances, returning ids of matches and then
 * loading those ids into ProcessInstance objects. A comma-separated search string is split into
 * included and excluded terms. Included terms go into a native SQL query that unions name matches
 * (and, if "search-for-processvariables" is true, string-variable matches) and restricts them by
 * context-role permissions, client, archive flag, an optional group-name check and header filters.
 * Query builders and binders must agree on parameter names: strSearchKeyGot<i> follows term-list
 * order and filterArg<i> follows filter-map order. The request headers "filter", "limit" and
 * "offset" drive filtering and paging, and the total count is reported as "resultset-size".
 */
package com.solsarel.util;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.entities.CalendarProfil;
import com.solsarel.bpm.entities.ProcessVariableIndex;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.User;
import com.solsarel.security.entities.ContextRolePermission;
import com.solsarel.util.query.QueryHelper;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.MappingException;
import org.jbpm.context.exe.variableinstances.StringInstance;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

public class SearchHelper {
/**
 * doJDBCWork reads these columns by position: 0-5 are instance fields, 6-25 are value1..value20,
 * 26 pdId, 27 pdName, 28 calendar profile, 29 HTMLFORM_, 30 XMLFORM_, 31 ESCALATION, 32
 * DESCRIPTION_, 33 CREATION_USER_ and 34 countDocuments, so inserting or moving a column shifts
 * every later index. ESCALATION is the max over the instance's node instances other than
 * StartEvent_1: 3 when calFEZ and calSEZ are both past, 2 when only calFEZ is past, 1 when both
 * lie ahead, and 0 when nothing matches. The text ends without WHERE, which callers append.
 */
public static final String QUERY_SEARCH_PROCESSINSTANCE_NATIVE =
	"SELECT " + 
	"\tpi.ID_, " + 
	"\tpi.NAME_, " + 
	"\tpi.START_, " + 
	"\tpi.END_, " + 
	"  pi.DURATION_," + 
	"\tpi.ARCHIV_, " + 
	"\tpvi.value1, " + 
	"\tpvi.value2, " + 
	"\tpvi.value3, " + 
	"\tpvi.value4, " + 
	"\tpvi.value5, " + 
	"\tpvi.value6, " + 
	"\tpvi.value7, " + 
	"\tpvi.value8, " + 
	"\tpvi.value9, " + 
	"\tpvi.value10, " + 
	"\tpvi.value11, " + 
	"\tpvi.value12, " + 
	"\tpvi.value13, " + 
	"\tpvi.value14, " + 
	"\tpvi.value15, " + 
	"\tpvi.value16, " + 
	"\tpvi.value17, " + 
	"\tpvi.value18, " + 
	"\tpvi.value19, " + 
	"\tpvi.value20, " + 
	"  pd.ID_ as \"pdId\", " + 
	"  pd.NAME_ as \"pdName\", " + 
	"  pi.CALENDARPROFIL_, " + 
	" pd.HTMLFORM_, " + 
	" \tpd.XMLFORM_, " + 
	"\t(SELECT " + 
	"\t\tCOALESCE(max(case when ni.calFEZ < CURRENT_TIMESTAMP and ni.calSEZ < CURRENT_TIMESTAMP then 3 " + 
	"when ni.calFEZ < CURRENT_TIMESTAMP and ni.calSEZ > CURRENT_TIMESTAMP then 2 " + 
	"when ni.calFEZ > CURRENT_TIMESTAMP and ni.calSEZ > CURRENT_TIMESTAMP then 1 " + 
	"end),0) " + 
	"\tFROM LOOM_NODEINSTANCE ni " + 
	"\tWHERE ni.processInstance_ID_ = pi.ID_ " + 
	"\tAND ni.NAME_ NOT LIKE 'StartEvent_1') " + 
	"\tas \"ESCALATION\", " + 
	"\tpi.DESCRIPTION_, " + 
	"\tpi.CREATION_USER_ ," + 
	" (SELECT count(*) from LOOM_DOCUMENT where rootParentFolder_ID_ = pi.PARENT_FOLDER_) as countDocuments" +
	" FROM LOOM_PROCESSINSTANCE pi" + 
	" LEFT JOIN LOOM_PROCESSVARIABLEINDEX pvi ON pi.processVariableIndex_ID_ = pvi.ID_" +
	" LEFT JOIN LOOM_PROCESSDEFINITION pd ON pi.PROCESSDEFINITION_ = pd.ID_ ";
	
	private static final Log logger = LogFactory.getLog(SearchHelper.class);
	/**
	 * Read once at class load, as a static final, so the wildcard setting is fixed for the life of
	 * the class.
	 */
	private static final String wildcard = DefaultConfiguration.getPropertyValue("search-wildcard");
	/**
	 * With no wildcard configured, every term is matched as a substring, with '%' on both sides.
	 */
	private static final boolean isFullTextDefault = (wildcard == null);
	
	/**
	 * Builds the final search query with respect to the wildcard character. It is necessary 
	 * to iterate through the search terms once more, because the query was built in a static fashion.
	 * The search terms will be replaced using {@link Query#setParameter(String, Object)}.
	 * @param q the query
	 * @param arSplitSearch the list of search terms
	 * @return the final query
	 */
	public static Query putIncludedParameterValuesToQuery(Query q, List<String> arSplitSearch) {
		// Numbering follows list order, the same order the query builders used to write
		// :strSearchKeyGot<i>, so term i binds to the placeholder built for it.
		int i = 0;
		// remove leading and trailing wildcard characters, since we want the query to be flexible
		String cahrToReplace = wildcard;
		// A wildcard that is a regex metacharacter is escaped so replaceAll matches it literally;
		// for example "*" becomes "\*".
		if (wildcard != null && SPECIAL_REGEX_CHARS.contains(wildcard))
			cahrToReplace = "\\"+wildcard;
		for (String strSingleSearch: arSplitSearch) {
			// Unless '%' is itself the wildcard, a literal percent sign in a term is bound as "\%"
			// so LIKE treats it as text.
			if (!"%".equals(wildcard)) //Müssen Prozentzeichen erlaubt sein oder nicht?
				strSingleSearch = strSingleSearch.replaceAll("%", "\\\\%");
			// createSearchPattern already turned a leading or trailing wildcard into CONCAT with
			// '%', so those ends are stripped from the bound value; with wildcard "*", "*abc*"
			// binds "abc".
			if (!isFullTextDefault) {
				if (strSingleSearch.startsWith(wildcard))
					strSingleSearch = strSingleSearch.substring(1);
				if (strSingleSearch.endsWith(wildcard))
					strSingleSearch = strSingleSearch.substring(0, strSingleSearch.length()-1);
			}

			// Wildcards inside the term become '%', so "a*c" binds "a%c"; with no wildcard
			// configured nothing is replaced.
			if (cahrToReplace != null)
				strSingleSearch = strSingleSearch.replaceAll(cahrToReplace, "%");
			q.setParameter("strSearchKeyGot" + (i++), strSingleSearch.trim());
		}
		return q;
	}
	
	/**
	 * Largest number of values put into one IN clause by createInOperator.
	 */
	private static final int MAX_PIIDS_IN_LIST = 1000;
	
	/**
	 * Splits items into chunks of at most 1000, binds each chunk as a collection parameter
	 * items<i> in the caller's map, and ORs the IN clauses together. For example, 2500 ids give
	 * three clauses with 1000, 1000 and 500 values, bound as items0 to items2. Names restart at
	 * items0 on each call, so a second call into the same map replaces the first call's values. An
	 * empty list gives "(  )".
	 */
	public static String createInOperator(String field, List<?> items, Map<String, Object> params) {
		String result = "";
		List<List<?>> itemLists = new ArrayList<List<?>>();

        for (int i=0; i < items.size(); i+=MAX_PIIDS_IN_LIST) {
            int endIndex = i+MAX_PIIDS_IN_LIST;
            if (endIndex > items.size()) {
                endIndex = items.size();
            }
            // subList returns a view backed by items, so items must not change until the query is
            // run.
            List<?> iter = items.subList(i, endIndex);
            itemLists.add(iter);
        }

        for (int i = 0; i < itemLists.size(); i++) {
        	String paramName = "items" + i;
            result += " " + field + " IN ( " + ":" + paramName + " ) ";
            if (i < itemLists.size() - 1) {
                result += " OR ";
            }
            params.put(paramName, itemLists.get(i));
        }
        result = "( " + result + " )";
        return result; 
	}
	
	/**
	 * Builds a JPQL query on the ProcessInstance entity, where ids are bound in chunks by
	 * createInOperator. QueryHelper.createQuery receives handleArchive inverted, together with
	 * archivedValue.
	 */
	public static List<ProcessInstance> retrieveProcessInstancesByIds(
			List<Long> positiveList, boolean handleArchive, boolean archivedValue, Object sessionBean) {
		// create new query from model objects
		String strQueryForProcessInstances = "SELECT pi FROM " + ProcessInstance.class.getName() + " pi WHERE ";
		Map<String, Object> params = new HashMap<String, Object>();
		
		strQueryForProcessInstances += createInOperator("pi.id", positiveList, params);
		Query queryForProcessInstances = QueryHelper.createQuery(strQueryForProcessInstances, params, sessionBean,
				!handleArchive, archivedValue, true, true, true, true, true);
		List<ProcessInstance> processInstances = QueryHelper.getResultList(queryForProcessInstances);
		return processInstances;		
	}
	
	/**
	 * Builds JPQL from createExcludingQuery and binds terms and identity parameters through
	 * createQueryWithParameters. It returns the ids of permitted instances that match any excluded
	 * term.
	 */
	public static List<Long> getProcessInstancesByExcludedVariables(
			boolean searchArchived, List<String> arSplitSearchExcluded,
			EntityManager entityManager, IdentityManager identityManager) {
		String strSearchQueryNegativeList = createExcludingQuery(searchArchived,
				arSplitSearchExcluded);
		Query queryForNegativeList = createQueryWithParameters(strSearchQueryNegativeList, arSplitSearchExcluded,
				entityManager, identityManager);
		List<Long> negativeList = QueryHelper.getResultList(queryForNegativeList);
		return negativeList;
	}
	
	/**
	 * Returns the ids of instances the current user may see that match any included term. The
	 * result is narrowed by header filters and, for users outside the manager group, by group
	 * names.
	 */
	public static List<Long> getProcessInstancesByIncludedVariables(
			boolean searchArchived, List<String> arSplitSearch,
			EntityManager entityManager, IdentityManager identityManager, WebServiceContext wsContext) {
		//checken ob man suchen darf
		Boolean filterSearchResult = null;
		// filterSearchResult stays null when no manager group is configured. It becomes true when
		// one is configured, and false only when the user's current groups contain that group.
		// Null and true are treated alike below.
		String managerGroupName = DefaultConfiguration.getPropertyValue("slot-search-manager-group");
		if (managerGroupName != null) {
			filterSearchResult = true;
			List<Group> currentGroups = identityManager.getCurrentGroups();
			Group managerGroup = identityManager.getGroupByName(managerGroupName);
			// If the configured group name does not resolve to a group, the user is treated as a
			// non-member and stays restricted.
			if (currentGroups.size() > 0 && managerGroup != null) {
				if (currentGroups.contains(managerGroup))
					filterSearchResult = false;
			}
		}
		
		// members of the manager group see all results, all others are restricted by group name
		int groupTruncation = -1;
		// A groupTruncation of -1 means no group check. A value of 0 compares full group names,
		// and n > 0 compares n-character prefixes. A non-numeric setting makes parseInt throw.
		if (filterSearchResult == null || filterSearchResult) {
			if (DefaultConfiguration.getPropertyValue("search-filter-group-charlength") != null) {
				groupTruncation = Integer.parseInt(DefaultConfiguration.getPropertyValue("search-filter-group-charlength"));
			}
		}
		
		// Header filter keys are mapped to native column aliases (pi, pd, vi), because the query
		// here is native SQL.
		Map<String, String> filters = retrieveFilters(wsContext, false);

		// the current user and all of his groups
		List<Long> identities = new ArrayList<>();
		User cULater = identityManager.getCurrentUser();
		identities.add(cULater.getId());
		for (Group gr: identityManager.getCurrentGroupsByUser(cULater)) {
			identities.add(gr.getId());
		}
		EDatabaseType dbType = HibernateHelper.getDBType(entityManager);
		String strSearchQueryPositiveList = createIncludingQuery(
				searchArchived, arSplitSearch, identities, groupTruncation, filters, dbType);
		logger.debug(strSearchQueryPositiveList);
		// clientId, the filter values and the search terms are bound here, and truncGroups is
		// bound below only when the query text contains it.
		Query queryForPositiveList = createNativeQueryWithParameters(filters, strSearchQueryPositiveList, arSplitSearch, identityManager.getCurrentClient().getId(), entityManager);
		// This is the same condition under which createIncludingQuery emitted the lidg join and
		// the :truncGroups clause, so the parameter is never bound without its placeholder.
		if ((filterSearchResult == null || filterSearchResult) && groupTruncation > -1) {
			List<String> groupNames = new ArrayList<String>();
			List<Group> currentGroups = identityManager.getCurrentGroups();
			for (Iterator<Group> git = currentGroups.iterator(); git.hasNext(); ) {
				Group group = git.next();
				// Names are cut to the configured prefix and de-duplicated; with truncation 3,
				// groups "SALES-A" and "SALES-B" both yield "SAL" and are bound once.
				String targetName = groupTruncation > 0 && group.getName().length()>groupTruncation?group.getName().substring(0,groupTruncation):group.getName();
				if (targetName != null && groupNames.indexOf(targetName) == -1) {
					groupNames.add(targetName);
				}
			}
			queryForPositiveList.setParameter("truncGroups", groupNames);
		}
		// Native queries return a driver-specific numeric type, so each value is converted through
		// Number.longValue.
		List<Number> positiveList = QueryHelper.getResultList(queryForPositiveList);
		List<Long> listLongValues = new ArrayList<Long>(positiveList.size());
		for(Number bigInteger : positiveList) {
			listLongValues.add(bigInteger.longValue());
		}
		return listLongValues;
	}

	/**
	 * Decodes the first "filter" header as UTF-8 and takes each "(key like value)" chunk, where
	 * "like" is lowercase and surrounded by whitespace. Each key is turned into a column through
	 * getNativeColName, and the value loses its first and last character, meant for the quotes.
	 * For example, "(name like 'Ab%')" maps "pi.NAME_" to "Ab%". A value shorter than two
	 * characters makes substring throw.
	 */
	public static Map<String, String> retrieveFilters(WebServiceContext wsContext, boolean variableSearch) {
		Map<String, String> result = new HashMap<String, String>();
		Map<String, Object> requestHeaders = WsContextHelper.getRequestHeaders(wsContext);
		if (requestHeaders != null) {
			List<String> filterStrL = (List<String>) requestHeaders.get("filter");
			if (filterStrL != null && !filterStrL.isEmpty()) {
				try {
					String filterStr = URLDecoder.decode(filterStrL.get(0),"UTF-8");
					// The non-greedy groups stop each match at the first closing parenthesis, so
					// several chunks in one header are found one by one.
					Pattern chunkP = Pattern.compile("\\((.*?\\s+like\\s+.*?)\\)");
					Matcher chunkM = chunkP.matcher(filterStr);
					while (chunkM.find()) {
						
						String[] filterChunk = chunkM.group(1).split("like");
						String key = getNativeColName(variableSearch,filterChunk[0]);
						String val = StringUtils.trim(filterChunk[1]);
						val = val.substring(1,val.length()-1);
						result.put(key, val);
					}		
				} catch (UnsupportedEncodingException e) {
					logger.warn(e);
				}
				
			}
		}
		return result;
	}
	/**
	 * For a variable search the trimmed key is returned unchanged. Otherwise property paths become
	 * aliases of createIncludingQuery: processInstance.processVariableIndex.valueN becomes
	 * vi.valueN, name becomes pi.NAME_ and processDefinition.name becomes pd.NAME_. Anything else
	 * yields null.
	 */
	public static String getNativeColName(boolean variableSearch,String input) {
		input = StringUtils.trim(input);
		if (variableSearch) return input;
		if (input.startsWith("processInstance.processVariableIndex.value")) {
			
			int offset = "processInstance.processVariableIndex.".length();
			String column = input.substring(offset);
			// the column name ends up in the SQL text, so only plain value columns are accepted
			if (column.matches("value\\d+"))
				return "vi."+column;
			return null;
		} else {
			switch (input) {
				case "name": return "pi.NAME_"; 
				case "processDefinition.name": return "pd.NAME_"; 
				default: return null;
			}
		}
		
	}
	/**
	 * createIncludingQuery wrote placeholders for the client, filters and terms, and this method
	 * binds clientId, filterArg<i> and strSearchKeyGot<i> for them.
	 */
	private static Query createNativeQueryWithParameters(
			Map<String, String> filters, String strSearchQueryPositiveList,
			List<String> arSplitSearch, long clientId, EntityManager entityManager) {
		Query q = entityManager.createNativeQuery(strSearchQueryPositiveList);
		q.setParameter("clientId", clientId);
		q = putFiltersToQuery(filters, q);
		q = putIncludedParameterValuesToQuery(q, arSplitSearch);
		return q;
	}


	/**
	 * Selects instances owning a string variable (CLASS_ = 'S') whose value matches term index.
	 * When "mysql-collation" is set, the pattern is wrapped in parentheses with a COLLATE clause.
	 */
	private static String createVariableInstanceSearch(List<String> args, int index, EDatabaseType dbType) {
		String result = "SELECT PROCESSINSTANCE_ ";
		result += " FROM LOOM_VARIABLEINSTANCE WHERE CLASS_ = 'S'";
		result +=" AND STRINGVALUE_ LIKE ";
		String arg = args.get(index); //wird in putIncludedParameterValuesToQuery behandelt
		String mysqlCollation = DefaultConfiguration.getPropertyValue("mysql-collation");
		if (! StringUtils.isBlank(mysqlCollation)) {
			result +="("+ createSearchPattern(":strSearchKeyGot"+index,arg) + " COLLATE "+mysqlCollation+")";
		} else {
			result +=createSearchPattern(":strSearchKeyGot"+index,arg);
		}
		
		
		return result;
	}

	/**
	 * In full-text mode the result is always CONCAT('%', CONCAT(param,'%')). Otherwise, with
	 * wildcard "*", "abc*" gives CONCAT(param,'%'), "*abc" gives CONCAT('%',param), and "abc"
	 * gives param alone for an exact match. arg must be the raw term, because
	 * putIncludedParameterValuesToQuery strips the same ends from the bound value.
	 */
	private static String createSearchPattern(String param, String arg) {
		String result = null;
		if (isFullTextDefault) {
			result = " CONCAT('%', CONCAT( "+param+",'%')) ";
		} else {
			result = arg.endsWith(wildcard)? "CONCAT("+param+",'%')" : param;
			result = arg.startsWith(wildcard)? "CONCAT('%',"+result+")" : result;
		}
		return result;
	}
	
	/**
	 * ID_ is aliased PROCESSINSTANCE_ so the column lines up with the variable subquery in the
	 * UNION.
	 */
	private static String createProcessInstanceSearch(List<String> args, int index) {
		String result = "SELECT ID_ PROCESSINSTANCE_ ";
		result +=" FROM LOOM_PROCESSINSTANCE WHERE NAME_ LIKE ";
		String arg = args.get(index); //wird in putIncludedParameterValuesToQuery behandelt
		String mysqlCollation = DefaultConfiguration.getPropertyValue("mysql-collation");
		if (! StringUtils.isBlank(mysqlCollation)) {
			result +="("+createSearchPattern(":strSearchKeyGot"+index,arg) + " COLLATE "+mysqlCollation+")";
		} else {
			result +=createSearchPattern(":strSearchKeyGot"+index,arg);
		}
		return result;
	}

	/**
	 * The derived table i1 unions per-term subqueries, so an instance matching any term is
	 * included once; with no terms, every instance is included. The outer query keeps instances
	 * where the identities hold participant or viewer rights on the instance, or owner rights on a
	 * ProcessDefinition of the same name. It then applies archive, client, optional group and
	 * header-filter conditions, and GROUP BY yields one row per instance.
	 */
	public static String  createIncludingQuery(boolean searchArchived,
			List<String> arSplitSearch, List<Long> identities, int groupTruncation, Map<String,String> filters, EDatabaseType dbType) {
		if (logger.isDebugEnabled())
			logger.debug("Searching for " + arSplitSearch);
		String strSearchQuery = "SELECT PROCESSINSTANCE_ FROM (\n ";
		if (!arSplitSearch.isEmpty()) {
			int argCount = arSplitSearch.size();
			for (int i = 0; i < argCount; ++i) {
				// The setting is read again for each term; a variable subquery is always followed
				// by UNION because the name subquery comes next.
				if (Boolean.parseBoolean(DefaultConfiguration.getPropertyValue("search-for-processvariables"))) {
					strSearchQuery += createVariableInstanceSearch(arSplitSearch, i, dbType) + "\n";
					strSearchQuery += "UNION\n";
				}
				strSearchQuery += createProcessInstanceSearch(arSplitSearch, i) + "\n";
				// UNION goes only between terms, so the last subquery closes the derived table
				// cleanly.
				if (i<argCount-1) strSearchQuery += "UNION\n";
			}
		} else {
			strSearchQuery += "SELECT ID_ PROCESSINSTANCE_ FROM LOOM_PROCESSINSTANCE ";
		}
		strSearchQuery += " )  i1 \n"; //zusammen genommene Menge
		strSearchQuery += " LEFT JOIN LOOM_PROCESSINSTANCE pi ON PROCESSINSTANCE_ = pi.ID_ \n";
		strSearchQuery += " LEFT JOIN LOOM_PROCESSVARIABLEINDEX vi ON pi.processVariableIndex_ID_ = vi.ID_\n";
		strSearchQuery += " LEFT JOIN LOOM_PROCESSDEFINITION pd ON pi.PROCESSDEFINITION_ = pd.ID_\n";
		// The swimlane joins run only when group names are checked, and may add one row per pooled
		// actor; the closing GROUP BY folds these back into one row per instance.
		if (groupTruncation > -1) {
			strSearchQuery += " INNER JOIN LOOM_SWIMLANEINSTANCE lsi on lsi.PROCINST_=pi.ID_";
			strSearchQuery += "\tINNER JOIN LOOM_IDENTITY lidg on lsi.POOLEDACTOR_=lidg.ID_";
		}
		strSearchQuery += " WHERE ((PROCESSINSTANCE_ IN\n";
		// check for permissions
		strSearchQuery += " (SELECT DISTINCT contextId FROM LOOM_CONTEXTROLE_PERMISSION WHERE\n";
		strSearchQuery += " client_ID_ = :clientId\n";
		strSearchQuery += " AND ARCHIV_ = 0 \n";
		strSearchQuery += " AND contextName = 'ProcessInstance'\n";
		strSearchQuery += " AND (role = 'participant' OR role = 'viewer')\n";
		strSearchQuery += " AND "+QueryHelper.chunkINList("(", ")", "identity_ID_", identities)+" ))\n"; 
		strSearchQuery += " OR (pd.NAME_ IN\n";
		strSearchQuery += " (SELECT DISTINCT CPD.NAME_ FROM LOOM_CONTEXTROLE_PERMISSION CRP "; // and with the 'processdefinition'-context permission
		strSearchQuery += " INNER JOIN LOOM_PROCESSDEFINITION CPD ON CRP.contextId = CPD.ID_ WHERE\n";
		strSearchQuery += " CRP.client_ID_ = :clientId\n";
		strSearchQuery += " AND CRP.ARCHIV_ = 0 \n";
		strSearchQuery += " AND CRP.contextName = 'ProcessDefinition'\n";
		strSearchQuery += " AND CRP.role = 'owner'\n";
		strSearchQuery += " AND "+QueryHelper.chunkINList("(", ")", "CRP.identity_ID_", identities)+" )))\n"; 
		// check for archive
		if (!searchArchived) {
			strSearchQuery += " AND pi.ARCHIV_ = 0\n";
		}
		// check for client
		strSearchQuery += " AND pi.CLIENT_ = :clientId\n";
		// Zero compares full group names; a positive length compares a SUBSTR of lidg.NAME_ with
		// the cut names bound in getProcessInstancesByIncludedVariables.
		if (groupTruncation == 0) {
			strSearchQuery += " AND lidg.NAME_ IN (:truncGroups) \n ";
		} else if (groupTruncation > 0) {
			strSearchQuery += " AND SUBSTR(lidg.NAME_,0,"+groupTruncation+") IN (:truncGroups) \n ";
		}
		// Filters add AND ... LIKE clauses whose values are bound later by putFiltersToQuery.
		strSearchQuery = addFilterArgsToQuery(filters,strSearchQuery);
		strSearchQuery += " GROUP BY PROCESSINSTANCE_ ";
		return strSearchQuery;
	}

	/**
	 * Binds the terms and the names :user, :role, :ctxName and :clientId used by
	 * createExcludingQuery, with the role fixed to "participant" and the context name fixed to
	 * "ProcessInstance".
	 */
	public static Query createQueryWithParameters(String strQuery,
			List<String> arSplitSearch, EntityManager entityManager, IdentityManager identityManager) {
		Query q = entityManager.createQuery(strQuery);
		q = putIncludedParameterValuesToQuery(q, arSplitSearch);
		q.setParameter("user", identityManager.getCurrentUser().getId());
		q.setParameter("role", "participant");
		q.setParameter("ctxName", ProcessInstance.class.getSimpleName());
		q.setParameter("clientId", identityManager.getCurrentClient().getId());
		return q;
	}

	/**
	 * Values are numbered in the HashMap's iteration order, which matches the keySet order used by
	 * addFilterArgsToQuery, so filterArg<i> pairs with the same column as long as the map is
	 * unchanged between the two calls.
	 */
	public static Query putFiltersToQuery(Map<String, String> filters, Query query) {
		int index = 0;
		for (String val : filters.values()) {
			query.setParameter("filterArg"+index, val);
			index++;
		}
		return query;
	}

	/**
	 * JPQL over StringInstance keeps instances on which the user, directly or through a membership
	 * parent, holds the bound role for the bound context. For each excluded term it adds a LIKE
	 * test on the variable value or the instance name, and the terms are joined with OR.
	 */
	public static String createExcludingQuery(boolean searchArchived,
			List<String> arSplitSearchExcluded) {
		String strSearchQuery = 
							" SELECT max(o.processInstance.id) FROM "
							+ StringInstance.class.getName() + " o WHERE o.processInstance.id IN ("
							// check for permission
							+ "select distinct crp.contextId from " + ContextRolePermission.class.getName()
							+ " as crp where crp.client.id = :clientId "
							+ "and crp.archive = false "
							+ "and crp.contextName = :ctxName and crp.contextId IS NOT NULL " 
							+ "and crp.role = :role and " 
							+ "(crp.identity.id = :user or " 
							+ "crp.identity.id in " +
							"(select membership.parent.id from " + Membership.class.getName()
							+ " as membership where membership.user.id = :user) "
							+ ") )";
		if (!searchArchived) {
			strSearchQuery += " AND o.processInstance.archive = false";
		}
		String strPropSearch = " AND ( ";
		for (int i = 0; i < arSplitSearchExcluded.size(); ++i) {
			String searchPattern = createSearchPattern(":strSearchKeyGot"+i,arSplitSearchExcluded.get(i));
			strPropSearch += " (o.value LIKE  "+searchPattern
					+ " OR o.processInstance.name LIKE "+searchPattern
					+ " AND o.name != 'processInstanceId') OR ";
		}
		// remove superfluous "OR" from last iteration
		if (strPropSearch.lastIndexOf("OR") != -1)
			strPropSearch = strPropSearch.substring(0, strPropSearch.lastIndexOf("OR"));
		// The " OR " after the last term was cut above, so two terms give "( (...) OR (...) )".
		strSearchQuery += strPropSearch + " )";
		// Groups rows by instance so the max id yields one row per matching instance.
		strSearchQuery += " GROUP BY o.processInstance HAVING count(o.processInstance) > 0";
		return strSearchQuery;
	}
	
	/**
	 * Regex character class of metacharacters. It is used as a plain string to test the wildcard
	 * in putIncludedParameterValuesToQuery and as a regex to escape it in checkSearchTermsLength.
	 */
	public static String SPECIAL_REGEX_CHARS = "[{}()\\[\\].+*?^$!\\\\|]";

	/**
	 * Splits on commas and trims each term, keeping those not starting with "-" or "!"; "foo,
	 * -bar, !baz" yields [foo]. An empty input yields one empty term.
	 */
	public static List<String> getIncludedParameters (String strSearchKeyGot) {
		List<String> parameters = new ArrayList<String>();
		for (String strKey: strSearchKeyGot.split(",")) {
			strKey = strKey.trim();
			if (!strKey.startsWith("-") && !strKey.startsWith("!"))
				parameters.add(strKey);
		}
		return parameters;
	}


	/**
	 * The counterpart of getIncludedParameters, without the one-character prefix: "foo, -bar,
	 * !baz" yields [bar, baz].
	 */
	public static List<String> getExcludedParameters (String strSearchKeyGot) {
		List<String> parameters = new ArrayList<String>();
		for (String strKey: strSearchKeyGot.split(",")) {
			strKey = strKey.trim();
			if (strKey.startsWith("!") || strKey.startsWith("-"))
				parameters.add(strKey.substring(1));
		}
		return parameters;
	}

	/**
	 * Appends the id restriction to the native select and counts the rows before ORDER BY is added
	 * and before paging is applied in doJDBCWork. Each sort entry must be "property direction"
	 * separated by a space, or next[1] throws. Properties are mapped to columns through
	 * HibernateHelper, where a process-definition column sorts by the definition's name and any
	 * direction other than "desc" sorts ascending.
	 */
	public static List<ProcessInstance> retrieveProcessInstancesNativeByIds(
			List<Long> positiveList, boolean searchArchived, EntityManager entityManager, List<String> sortFields, WebServiceContext wsContext) {

		StringBuilder sb = new StringBuilder(QUERY_SEARCH_PROCESSINSTANCE_NATIVE);
		sb.append("WHERE "+QueryHelper.chunkINList(null, null, "pi.ID_", positiveList));
		handleResultSetSize(entityManager, wsContext, sb.toString());
		if (sortFields != null) {
			//add sorting
			if (!sortFields.isEmpty()) sb.append(" ORDER BY ");
			for (Iterator<String> it = sortFields.iterator(); it.hasNext(); ) {
				String[] next = it.next().split(" ");
				String field = next[0];
				String order = next[1];
				// On a MappingException the ORDER BY text built so far is removed from the query.
				try {
					String realName = HibernateHelper.getRealColumnName(entityManager, ProcessInstance.class, field);
					if (realName.equalsIgnoreCase("PROCESSDEFINITION_"))
						sb.append("pd.NAME_ "+(order.equalsIgnoreCase("desc")?"DESC":"ASC"));
					else
						sb.append("pi." + realName + " " + (order.equalsIgnoreCase("desc") ? "DESC" : "ASC"));
					if (it.hasNext())
						sb.append(", ");
				} catch (MappingException e) {
					//sorting not possible, ignore
					sb.replace(sb.indexOf(" ORDER BY "), sb.length(), "");
				}
			}
		}
		return SearchHelper.doJDBCWork(sb.toString(), wsContext, entityManager);

	}

	/**
	 * Runs the native query with header paging and builds each ProcessInstance with new, reading
	 * columns by the positions of QUERY_SEARCH_PROCESSINSTANCE_NATIVE. Any exception is logged,
	 * and the instances built before it are returned.
	 */
	static public List<ProcessInstance> doJDBCWork(String queryStr, WebServiceContext wsContext,
			EntityManager entityManager) {
		List<ProcessInstance> processInstances = new ArrayList<ProcessInstance>();
		try {
			Query query = entityManager.createNativeQuery(queryStr);
			handlePaging(wsContext, query);
			for (Object obj: query.getResultList()) {
				Object[] row = (Object[]) obj;
				ProcessInstance pi = new ProcessInstance();
				// bigToAny converts whatever numeric type the driver returned into the setter's
				// type.
				pi.setId((Long)bigToAny(Long.class,row[0]));
				pi.setName((String)row[1]);
				pi.setStart((Date)row[2]);
				pi.setEnd((Date)row[3]);
				pi.setDuration((Integer)bigToAny(Integer.class,row[4]));
				pi.setArchive((Boolean)bigToAny(Boolean.class,row[5]));
				ProcessVariableIndex pvi = new ProcessVariableIndex();
				pvi.setValue1((String) row[6]);
				pvi.setValue2((String) row[7]);
				pvi.setValue3((String) row[8]);
				pvi.setValue4((String) row[9]);
				pvi.setValue5((String) row[10]);
				pvi.setValue6((String) row[11]);
				pvi.setValue7((String) row[12]);
				pvi.setValue8((String) row[13]);
				pvi.setValue9((String) row[14]);
				pvi.setValue10((String) row[15]);
				pvi.setValue11((String) row[16]);
				pvi.setValue12((String) row[17]);
				pvi.setValue13((String) row[18]);
				pvi.setValue14((String) row[19]);
				pvi.setValue15((String) row[20]);
				pvi.setValue16((String) row[21]);
				pvi.setValue17((String) row[22]);
				pvi.setValue18((String) row[23]);
				pvi.setValue19((String) row[24]);
				pvi.setValue20((String) row[25]);
				pi.setProcessVariableIndex(pvi);
				// The definition is loaded by id as a managed entity; pdName in column 27 and
				// XMLFORM_ in column 30 are not read.
				ProcessDefinition pd = entityManager.find(ProcessDefinition.class, (Long)bigToAny(Long.class,row[26]));
				pi.setProcessDefinition(pd);
				// read here, in the session: SearchManager.searchForProcessInstanceVariables reads it after clearing the session
				pd.getTranslation();
				// Column 28 holds the calendar profile id, which is looked up only when present.
				CalendarProfil cp = row[28] == null ? null : entityManager.find(CalendarProfil.class, (Long)bigToAny(Long.class,row[28]));
				if (cp == null && pd != null) //if there is no calendar profile set for the process instance, try the client default
					cp = pd.getClient().getCalendarProfil();
				pi.setCalendarProfil(cp);
				// HTMLFORM_ becomes true for any non-zero number.
				pi.setHtmlForm((Boolean)bigToAny(Boolean.class,row[29]));
				// Column 31 is the ESCALATION value from 0 to 3.
				pi.setEscalationStatus((Integer)bigToAny(Integer.class,row[31]));
				pi.setDescription((String)row[32]);
				// Column 33 holds the creating user's id, which is resolved to a User entity when
				// present.
				pi.setCreationUser(row[33] == null ? null : entityManager.find(User.class, (Long)bigToAny(Long.class,row[33])));
				pi.setCountDocuments((Long)bigToAny(Long.class, row[34]));
				processInstances.add(pi);
			}
		} catch (Exception e) {
			logger.warn(e);
		}
		return processInstances;
	}
	
	/**
	 * A Number is converted through its decimal string, so a value such as BigInteger 42 becomes
	 * Long 42, and Boolean is true for any non-zero value. A non-integral value such as 1.5 makes
	 * Long.valueOf throw. Null and non-numeric values are returned only cast.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T bigToAny(Class<?> target, Object obj) {
		if (obj instanceof Number) {
			String str = obj+"";		
			if (target.equals(Long.class)) {
				return (T) Long.valueOf(str);
			} else if (target.equals(Integer.class)) {
				return (T) Integer.valueOf(str);
			} else if (target.equals(BigInteger.class)) {
				return (T) BigInteger.valueOf(Long.valueOf(str));
			} else if (target.equals(BigDecimal.class)) {
				return (T) BigDecimal.valueOf(Long.valueOf(str));
			} else if (target.equals(Boolean.class)) {
				return (T) Boolean.valueOf(Long.valueOf(str)!=0l);
			}
		}
		return (T) obj;
	}
	/**
	 * Removes every wildcard, after escaping its regex characters with "\\$0", then trims, and
	 * rejects the list if any term is shorter than "search-min-length"; with a minimum of 3 and
	 * wildcard "*", "*ab*" leaves "ab" and fails. An empty list passes. A missing or non-numeric
	 * setting makes parseInt throw.
	 */
	public static boolean checkSearchTermsLength(
			List<String> searchTerms) {
		Integer minLength = Integer.parseInt(DefaultConfiguration.getPropertyValue("search-min-length"));
		String wildcard = StringUtils.defaultString(DefaultConfiguration.getPropertyValue("search-wildcard")).replaceAll(SearchHelper.SPECIAL_REGEX_CHARS,"\\\\$0");
		for (String term: searchTerms) {
			if (StringUtils.trimToEmpty(term.replaceAll(wildcard, "")).length() < minLength)
				return false;
		}
		return true;
	}

	/**
	 * Each key is written into the SQL as a column expression, followed by LIKE :filterArg<i>,
	 * with COLLATE when "mysql-collation" is set. The numbering must match putFiltersToQuery.
	 */
	public static String addFilterArgsToQuery(Map<String, String> filters,
			String queryStr) {

		if (!filters.isEmpty()) {
			int index = 0;
			Iterator<String> keys = filters.keySet().iterator();
			String mysqlCollation = DefaultConfiguration.getPropertyValue("mysql-collation");
			while (keys.hasNext()) {
				if (! StringUtils.isBlank(mysqlCollation)) {
					queryStr += " AND "+ keys.next() + " LIKE (:filterArg"+index + " COLLATE "+mysqlCollation+")\n";
				} else {
					queryStr += " AND "+ keys.next() + " LIKE :filterArg"+index + " \n";
				}
				index++;
			}
		}
		return queryStr;
	}
	
	/**
	 * Paging applies only when both the "limit" and "offset" headers are present, with offset used
	 * as the first row and limit as the row count; non-numeric values make parseInt throw.
	 */
	public static void handlePaging(WebServiceContext wsContext, Query query) {
		Map<String, Object> requestHeaders = WsContextHelper.getRequestHeaders(wsContext);
		if (requestHeaders != null) {
			List<String> limitL = (List<String>) requestHeaders.get("limit");
			List<String> offsetL = (List<String>) requestHeaders.get("offset");
			if (limitL != null && offsetL != null && !limitL.isEmpty() && !offsetL.isEmpty()) {
				query.setFirstResult(Integer.parseInt(offsetL.get(0)))
				.setMaxResults(Integer.parseInt(limitL.get(0)));
			}
		}
	}
	
	/**
	 * Wraps the query in a count, writes the result to the "resultset-size" HTTP header when a
	 * message context exists, and always stores it in ContextHolder. Only NoResultException is
	 * caught.
	 */
	public static void handleResultSetSize(EntityManager entityManager, WebServiceContext wsContext, String query) {
		final String count = "SELECT count(*) FROM ("+query+") c";
		try {
			MessageContext messageContext = WsContextHelper.getMessageContext(wsContext);
			Long rsz = (Long)bigToAny(Long.class, entityManager.createNativeQuery(count).getSingleResult());
			if (messageContext!=null) {
				HttpServletResponse httpServletResponse = (HttpServletResponse) messageContext.get(MessageContext.SERVLET_RESPONSE);
				httpServletResponse.setHeader("resultset-size", String.valueOf(rsz));
			}
			ContextHolder.put("resultset-size", String.valueOf(rsz));

		} catch (NoResultException e) {
			logger.warn("Faild to determine resultset-size!");
		}
	}
}
