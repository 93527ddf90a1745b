/*
 * Serves autocomplete suggestions both as JSON over REST and as a local EJB. Filter suggestions
 * come from a JPQL query whose text is built from a checked field path, the request's base and the
 * entity kind, and which returns at most 100 distinct values. Identity suggestions load one of
 * three lists for the current client: all users and groups, the users of one group, or
 * notification recipients. Each list is kept in a static five-minute cache shared by every bean
 * instance and then filtered in memory by a case-insensitive substring of the query, returning at
 * most 100 entries. Process definition suggestions are filtered the same way over the definitions
 * returned for the current user, but they are rebuilt on each call and not cached.
 */
package com.solsarel.autocomplete;

import com.solsarel.autocomplete.dto.AutocompleteResult;
import com.solsarel.autocomplete.enums.AutocompleteBaseEnum;
import com.solsarel.autocomplete.enums.AutocompleteEntityEnum;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.LicenseInterceptor;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.jboss.resteasy.spi.BadRequestException;
import org.jbpm.graph.def.ProcessDefinition;

@Stateless
@Path("/AutocompleteManager")
@Produces("application/json")
@Interceptors({LicenseInterceptor.class})
public class AutocompleteManagerImpl implements AutocompleteManager{

    // Holds the full user-and-group list for each client id, built by the user/group/all branch.
    // An entry expires five minutes after it is written, and a noCache request rebuilds and
    // overwrites it.
    private static final com.google.common.cache.Cache<Long, List<AutocompleteResult>> identitiesAutocompleteCache =
            CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build();

    // Holds the users of one group. The key joins the client id and the group id with a dash, so
    // client 7 and group 42 give 7-42. clearUsersByGroupAutocompleteCache empties it completely.
    private static final com.google.common.cache.Cache<String, List<AutocompleteResult>> usersByGroupAutocompleteCache =
            CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build();

    // Holds the notification recipients of each client, keyed by the client id as text. It has the
    // same five-minute expiry as the other two caches.
    private static final com.google.common.cache.Cache<String, List<AutocompleteResult>> usersAndGroupsForBlogArticleCache =
            CacheBuilder.newBuilder()
                    .expireAfterWrite(5, TimeUnit.MINUTES)
                    .build();

    @EJB
    private IdentityManager identityManager;

    @PersistenceContext( unitName = "dooris-portal" )
    private EntityManager entityManager;

    @EJB
    private ProcessDefinitionManager processDefinitionManager;

    // Returns up to 100 distinct, non-blank text values of the requested field, ordered by value,
    // from task data visible to the current user. All checks run before any error is thrown, so a
    // request with several faults gets one bad-request error. An empty list comes back when
    // buildQuery has no query for the entity and base combination.
    @Override
    @GET
    @Path("/autocomplete/filter/{entityName}")
    public List<String> autocompleteForFilter(@PathParam("entityName") String entity, @QueryParam("field") String field, @QueryParam("prefix") String prefix, @QueryParam("base") String base){
        boolean valid = true;

        // fromString yields null for an unknown name. The null is not acted on here but recorded
        // in valid, together with the other checks.
        AutocompleteEntityEnum entityEnum = AutocompleteEntityEnum.fromString(entity);

        if(entityEnum == null){
            valid = false;
        }

        if(StringUtils.isBlank(field)){
            valid = false;
        }

        // the field is inserted into the query text, so only property path characters are allowed
        if(StringUtils.isNotBlank(field) && !field.matches("[\\w.]+")){
            valid = false;
        }

        AutocompleteBaseEnum baseEnum = AutocompleteBaseEnum.fromString(base);

        if(baseEnum == null){
            valid = false;
        }

        // Throwing here also guarantees that field is non-null before buildQuery switches on it,
        // since a switch on a null string throws.
        if(!valid){
            throw new BadRequestException("Validation failed");
        }

        Query query = buildQuery(entityEnum, field, prefix, baseEnum);
        List<String> resultList = new ArrayList<String>();

        if(query != null){
            // Only the first 100 rows are fetched. Because the query is DISTINCT and ordered by
            // the selected value, these are the 100 lowest values.
            query.setFirstResult(0);
            query.setMaxResults(100);

            List tmpList = query.getResultList();

            if(tmpList != null){

                for(Object listObj : tmpList){
                    String result;

                    // Integer fields come back as Integer, so they are turned into text; any other
                    // type is turned into text through its toString.
                    if(listObj instanceof Integer){
                        result = Integer.toString((Integer)listObj);
                    }else{
                        // With a null default, ObjectUtils.toString yields null for a null row,
                        // and the blank check below then drops it.
                        result = ObjectUtils.toString(listObj, null);
                    }

                    if(StringUtils.isNotBlank(result)){
                        resultList.add(result);
                    }
                }

            }
        }

        return resultList;
    }

    // Turns the request field into a JPQL path rooted at an alias and builds a parameterised
    // query. Only the MY_INSTANCES base is handled; any other base or entity kind gives null. The
    // field text is concatenated into the query, so this method depends on the caller's pattern
    // check. The prefix and the current identities are bound as parameters.
    private Query buildQuery(AutocompleteEntityEnum entityEnum, String field, String prefix, AutocompleteBaseEnum baseEnum){

        // Fields that name an association are mapped to the related object's name, so that the
        // selected value is text. For example, creationUser becomes creationUser.name.
        switch (field){
            case "pooledActor":
            case "client":
            case "creationUser":
            case "archivationUser":
            case "creationGroup":
            case "nodeInstance":
            case "processInstance":
            case "taskInstance":
            case "processDefinition":
            case "identity":
            case "actor":
                field = field + ".name";
                break;
        }

        if (baseEnum == AutocompleteBaseEnum.MY_INSTANCES){
            if (entityEnum == AutocompleteEntityEnum.TASKINSTANCE || entityEnum == AutocompleteEntityEnum.PROCESSINSTANCE || entityEnum == AutocompleteEntityEnum.NODEINSTANCE){

                // A smartFormIndex path is redirected to the process variable index. For example,
                // smartFormIndex.x becomes processVariableIndex.value.x, and for task or node
                // instances it is further prefixed with processInstance.
                if (field.startsWith("smartFormIndex")){

                    String expandedField = "processVariableIndex.value" + field.replace("smartFormIndex", "");

                    if (entityEnum != AutocompleteEntityEnum.PROCESSINSTANCE){
                        expandedField = "processInstance." + expandedField;
                    }

                    field = expandedField;
                }

                // For task and node instances, a process definition path is reached through the
                // process instance. For example, processDefinition.name becomes
                // processInstance.processDefinition.name.
                if (entityEnum != AutocompleteEntityEnum.PROCESSINSTANCE && field.startsWith("processDefinition")){
                    field = "processInstance." + field;
                }

                // Every path is finally rooted at the TaskInstance alias ti: process instance
                // fields gain a processInstance prefix, node instance fields a nodeInstance
                // prefix, and task instance fields stay as they are. Traced for a node instance,
                // smartFormIndex.x ends as
                // ti.nodeInstance.processInstance.processVariableIndex.value.x.
                if (entityEnum == AutocompleteEntityEnum.PROCESSINSTANCE){
                    field = "processInstance." + field;
                }else if (entityEnum == AutocompleteEntityEnum.NODEINSTANCE){
                    field = "nodeInstance." + field;
                }

                String selectEntity = "ti." + field;

                StringBuilder query = new StringBuilder();

                query.append("SELECT DISTINCT ").append(selectEntity).append(" ");
                query.append("FROM TaskInstance ti ");
                query.append("LEFT JOIN ti.pooledActor pooledActor ");
                // Keeps task instances that meet one of three conditions: assigned to the current
                // user, pooled to one of the user's identities while no actor is set, or ad hoc
                // tasks the user created.
                query.append("WHERE ");
                query.append("   ( ");
                query.append("      ( ");
                query.append("         ti.actor =:actor ");
                query.append("         OR( ");
                query.append("            ti.pooledActor IN( ");
                query.append("               :pooledActor ");
                query.append("            ) ");
                query.append("            AND ti.pooledActor != NULL ");
                query.append("            AND ti.actor = NULL             ");
                query.append("         ) ");
                query.append("      ) ");
                query.append("      OR( ");
                query.append("         ti.creationUser =:actor ");
                query.append("         AND ti.task.isAdhoc = TRUE ");
                query.append("      ) ");
                query.append("   ) ");

                // The LIKE clause is appended only for a non-blank prefix, and the prefix
                // parameter is bound below under the same condition. This matters because JPA
                // rejects setting a parameter that does not appear in the query text.
                if (StringUtils.isNotBlank(prefix)){
                    query.append("   AND ").append(selectEntity).append(" LIKE CONCAT(:prefix, '%') ");
                }

                query.append("ORDER BY ").append(selectEntity);

                // The current user fills the actor parameter, and all of the user's current
                // identities fill the pooledActor list.
                User actor = identityManager.getCurrentUser();
                Collection<Identity> pooledActor = identityManager.getCurrentIdentities();

                Query result = entityManager.createQuery(query.toString());

                result.setParameter("pooledActor", pooledActor);
                result.setParameter("actor", actor);

                if (StringUtils.isNotBlank(prefix)){
                    result.setParameter("prefix", prefix);
                }

                return result;

            }else if (entityEnum == AutocompleteEntityEnum.PROCESSDEFINITION){

                // For process definitions the field is read from the definition itself. Only
                // definitions with at least one task instance visible to the current user, under
                // the same rule as the task query, are included.
                String selectEntity = "pd." + field;

                StringBuilder query = new StringBuilder();

                query.append("SELECT DISTINCT ").append(selectEntity).append(" ");
                query.append("FROM ProcessDefinition pd ");
                query.append("WHERE ");
                query.append("   pd.id IN ( ");
                query.append("      SELECT DISTINCT ti.processInstance.processDefinition.id ");
                query.append("      FROM TaskInstance ti ");
                query.append("      LEFT JOIN ti.pooledActor pooledActor ");
                query.append("      WHERE ");
                query.append("         ( ");
                query.append("            ( ");
                query.append("               ti.actor =:actor ");
                query.append("               OR( ");
                query.append("                  ti.pooledActor IN( ");
                query.append("                     :pooledActor ");
                query.append("                  ) ");
                query.append("                  AND ti.pooledActor != NULL ");
                query.append("                  AND ti.actor = NULL             ");
                query.append("               ) ");
                query.append("            ) ");
                query.append("            OR( ");
                query.append("               ti.creationUser =:actor ");
                query.append("               AND ti.task.isAdhoc = TRUE ");
                query.append("            ) ");
                query.append("         ) ");
                query.append("   ) ");

                if (StringUtils.isNotBlank(prefix)){
                    query.append("   AND ").append(selectEntity).append(" LIKE CONCAT(:prefix, '%') ");
                }

                query.append("ORDER BY ").append(selectEntity);

                User actor = identityManager.getCurrentUser();
                Collection<Identity> pooledActor = identityManager.getCurrentIdentities();

                Query result = entityManager.createQuery(query.toString());

                result.setParameter("pooledActor", pooledActor);
                result.setParameter("actor", actor);

                if (StringUtils.isNotBlank(prefix)){
                    result.setParameter("prefix", prefix);
                }


                return result;

            }
        }

        // Reached for bases other than MY_INSTANCES and for entity kinds not handled above. The
        // caller then returns an empty list.
        return null;
    }



    // Dispatches on the entity name. The names user, group and all share one cached list per
    // client, usersByGroup lists the members of one group, and blogArticleRecipients lists
    // identities for notifications. Any other name gives an empty list, and each branch returns at
    // most 100 matches in the cached list's order.
    @Override
    @GET
    @Path("/autocomplete/identities/{entityName}")
    public List<AutocompleteResult> autocompleteForIdentities(@PathParam("entityName") final String entity, @QueryParam("query") final String query, @QueryParam("groupId") Long groupId, @QueryParam("noCache") boolean noCache){
        Client client = identityManager.getCurrentClient();
        // Names are compared ignoring case, so User and USER both take this branch.
        if(StringUtils.isNotBlank(entity) && (entity.equalsIgnoreCase("user") || entity.equalsIgnoreCase("group") || entity.equalsIgnoreCase("all"))){

            List<AutocompleteResult> allIdentitiesForAutocomplete = identitiesAutocompleteCache.getIfPresent(client.getId());

            // The list is rebuilt on a cache miss or when noCache is set. The rebuilt list
            // replaces the cached one, so other callers see it for the next five minutes.
            if(allIdentitiesForAutocomplete == null || noCache) {
                allIdentitiesForAutocomplete = new ArrayList<AutocompleteResult>();

                // Selects only active users of the current client, ordered by last name, then
                // first name, then login name.
                Query dbQueryUsers = entityManager.createQuery("select u.id, u.name, u.namefirst, u.namelast from User u where u.client.id = :clientId and u.archive = false order by u.namelast, u.namefirst, u.name");
                dbQueryUsers.setParameter("clientId", client.getId());

                List<Object[]> users = (List<Object[]>) dbQueryUsers.getResultList();

                if (users != null){
                    for (Object[] row : users){
                        // NumberUtils.toLong yields 0 when the id text cannot be parsed.
                        Long id = NumberUtils.toLong(ObjectUtils.toString(row[0]));
                        String username = ObjectUtils.toString(row[1]);
                        String namefirst = ObjectUtils.toString(row[2]);
                        String namelast = ObjectUtils.toString(row[3]);

                        String label = "";

                        // The label is the login name alone when both names are blank; otherwise
                        // it is the format first last (login). A null first name becomes an empty
                        // string, so an empty first name, last name Doe and login jdoe give " Doe
                        // (jdoe)", which trim turns into Doe (jdoe).
                        if(StringUtils.isBlank(namefirst) && StringUtils.isBlank(namelast)){
                            label = username;
                        }else{
                            label = String.format("%s (%s)", (namefirst + " " + namelast), username);
                            label =label.trim();
                        }

                        allIdentitiesForAutocomplete.add(new AutocompleteResult(id, label, User.class));
                    }
                }

                // Groups are appended after all users. Archived groups and groups with a
                // tempTarget are left out.
                Query dbQueryGroups = entityManager.createQuery("select g.id, g.name from Group g where g.archive = false and g.tempTarget is null and g.client.id = :clientId order by g.name");
                dbQueryGroups.setParameter("clientId", client.getId());

                List<Object[]> groups = (List<Object[]>) dbQueryGroups.getResultList();

                if (groups != null){
                    for (Object[] row : groups){
                        Long id = NumberUtils.toLong(ObjectUtils.toString(row[0]));
                        String label = ObjectUtils.toString(row[1]);

                        allIdentitiesForAutocomplete.add(new AutocompleteResult(id, label, Group.class));
                    }
                }

                identitiesAutocompleteCache.put(client.getId(), allIdentitiesForAutocomplete);
            }

            // Keeps entries of the requested kind whose label contains the query, ignoring case;
            // all keeps both users and groups. A blank query keeps every entry of that kind.
            com.google.common.base.Predicate<AutocompleteResult> autocompletePredicate = new com.google.common.base.Predicate<AutocompleteResult>() {
                @Override
                public boolean apply(@Nullable AutocompleteResult autocompleteResult) {
                    if(autocompleteResult != null){
                        if(StringUtils.isNotBlank(entity) && !entity.equalsIgnoreCase("all")){
                            if(entity.equalsIgnoreCase("user") && !Objects.equals(autocompleteResult.getEntityClass(), User.class)){
                                return false;
                            }
                            if(entity.equalsIgnoreCase("group") && !Objects.equals(autocompleteResult.getEntityClass(), Group.class)){
                                return false;
                            }
                        }
                        if(StringUtils.isNotBlank(query)){
                            return autocompleteResult.getLabel().toLowerCase().contains(query.toLowerCase());
                        }else{
                            return true;
                        }
                    }

                    return false;
                }
            };

            // Collections2.filter gives a live filtered view of the cached list.
            // limit(100).toList() then copies at most the first 100 matches into an immutable
            // list, so callers never hold the cached list itself.
            Collection<AutocompleteResult> result = Collections2.filter(allIdentitiesForAutocomplete, autocompletePredicate);
            return FluentIterable.from(result).limit(100).toList();
        }else if(entity.equalsIgnoreCase("usersByGroup")){
            if(groupId == null){
               return autocompleteForIdentities("user", query, null, noCache);
            }

            String key =  client.getId() + "-" + groupId;
            List<AutocompleteResult> usersByGroupAutocomplete = usersByGroupAutocompleteCache.getIfPresent(key);


            if(usersByGroupAutocomplete == null || noCache){
                usersByGroupAutocomplete = new ArrayList<AutocompleteResult>();

                // Members are the users whose Membership has the given group as its parent. They
                // are restricted to the current client and to users that are not archived.
                Query dbQueryUsers = entityManager.createQuery("select u.id, u.name, u.namefirst, u.namelast from User u, Membership m where u = m.user and u.client.id = :clientId and u.archive = false and m.parent.id = :groupId order by u.namelast, u.namefirst, u.name");
                dbQueryUsers.setParameter("clientId", client.getId());
                dbQueryUsers.setParameter("groupId", groupId);

                List<Object[]> users = (List<Object[]>) dbQueryUsers.getResultList();

                if (users != null){
                    for (Object[] row : users){
                        Long id = NumberUtils.toLong(ObjectUtils.toString(row[0]));
                        String username = ObjectUtils.toString(row[1]);
                        String namefirst = ObjectUtils.toString(row[2]);
                        String namelast = ObjectUtils.toString(row[3]);

                        String label = "";

                        if(StringUtils.isBlank(namefirst) && StringUtils.isBlank(namelast)){
                            label = username;
                        }else{
                            label = String.format("%s (%s)", (namefirst + " " + namelast), username);
                            label = label.trim();
                        }

                        usersByGroupAutocomplete.add(new AutocompleteResult(id, label, User.class));
                    }
                }

                usersByGroupAutocompleteCache.put(key, usersByGroupAutocomplete);
            }


            // Uses the same case-insensitive substring match as above but without a kind check,
            // because this list holds only users.
            com.google.common.base.Predicate<AutocompleteResult> autocompletePredicate = new com.google.common.base.Predicate<AutocompleteResult>() {
                @Override
                public boolean apply(@Nullable AutocompleteResult autocompleteResult) {
                    if(autocompleteResult != null){
                        if(StringUtils.isNotBlank(query)){
                            return autocompleteResult.getLabel().toLowerCase().contains(query.toLowerCase());
                        }else{
                            return true;
                        }
                    }

                    return false;
                }
            };

            Collection<AutocompleteResult> result = Collections2.filter(usersByGroupAutocomplete, autocompletePredicate);
            return FluentIterable.from(result).limit(100).toList();
        }
        else if (entity.equalsIgnoreCase("blogArticleRecipients")){
            String key =  client.getId().toString();
            List<AutocompleteResult> usersAndGroupsForBlogArticle = usersAndGroupsForBlogArticleCache.getIfPresent(key);

            if(usersAndGroupsForBlogArticle == null || noCache){
                usersAndGroupsForBlogArticle = new ArrayList<AutocompleteResult>();

                // Selects user and group identities that are not system identities, have an email,
                // are not archived and have no tempTarget. Ordering by class descending puts USER
                // rows before GROUP rows.
                Query dbQueryIdentities = entityManager.createQuery("select i from Identity i where i.class in ('USER','GROUP') and systemIdentity = 0 and email != null and i.archive = false and i.tempTarget is null and i.client.id = :clientId order by i.class desc,i.namelast,i.name");
                dbQueryIdentities.setParameter("clientId", client.getId());

                List<Identity> identities = (List<Identity>) dbQueryIdentities.getResultList();

                if (identities != null){
                    for (Identity identity : identities){
                        // Each entry is labelled with the identity's notification label and tagged
                        // with the Identity class rather than with User or Group.
                        usersAndGroupsForBlogArticle.add(new AutocompleteResult(identity.getId(), identity.getNotificationLabel(), Identity.class));
                    }
                }

                usersAndGroupsForBlogArticleCache.put(key, usersAndGroupsForBlogArticle);
            }

            com.google.common.base.Predicate<AutocompleteResult> autocompletePredicate = new com.google.common.base.Predicate<AutocompleteResult>() {
                @Override
                public boolean apply(@Nullable AutocompleteResult autocompleteResult) {
                    if(autocompleteResult != null){
                        if(StringUtils.isNotBlank(query)){
                            return autocompleteResult.getLabel().toLowerCase().contains(query.toLowerCase());
                        }else{
                            return true;
                        }
                    }

                    return false;
                }
            };

            // The result is capped at 100 matches in the cached order.
            Collection<AutocompleteResult> result = Collections2.filter(usersAndGroupsForBlogArticle, autocompletePredicate);
            return FluentIterable.from(result).limit(100).toList();
        }

        // Reached only for entity names that none of the branches above accept.
        return new ArrayList<AutocompleteResult>();
    }

    // Suggests the process definitions returned for the current user, labelled by definition name.
    // The list is built anew on every call and is not cached.
    @Override
    @GET
    @Path("/autocomplete/processes")
    public List<AutocompleteResult> autocompleteForProcessDefinitions(@QueryParam("query") final String query) {

        Long currentUserId = identityManager.getCurrentUser().getId();
        List<ProcessDefinition> processDefinitions = processDefinitionManager.getProcessDefinitionsWithoutRulesForUser(currentUserId);

        List<AutocompleteResult> processDefinitionsAutocomplete = new ArrayList<AutocompleteResult>();

        if (processDefinitions != null){
            for (ProcessDefinition pd : processDefinitions){
                processDefinitionsAutocomplete.add(new AutocompleteResult(pd.getId(), pd.getName(), ProcessDefinition.class));
            }
        }

        // A blank query keeps every definition. Otherwise a definition matches when its name
        // contains the query, ignoring case, so pay matches Payment Request.
        com.google.common.base.Predicate<AutocompleteResult> autocompletePredicate = new com.google.common.base.Predicate<AutocompleteResult>() {
            @Override
            public boolean apply(@Nullable AutocompleteResult autocompleteResult) {
                if(autocompleteResult != null){
                    if(StringUtils.isNotBlank(query)){
                        return autocompleteResult.getLabel().toLowerCase().contains(query.toLowerCase());
                    }else{
                        return true;
                    }
                }

                return false;
            }
        };

        Collection<AutocompleteResult> result = Collections2.filter(processDefinitionsAutocomplete, autocompletePredicate);
        // Returns at most the first 100 matches, in the order the process definition manager
        // supplied them.
        return FluentIterable.from(result).limit(100).toList();
    }

    // Drops every users-by-group entry for all clients. The two other caches are left to expire on
    // their own.
    @Override
    public void clearUsersByGroupAutocompleteCache() {
        usersByGroupAutocompleteCache.invalidateAll();
    }
}
