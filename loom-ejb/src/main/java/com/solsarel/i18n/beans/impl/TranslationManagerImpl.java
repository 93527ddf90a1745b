/*
 * Manages per-locale Translation records attached to jBPM process definitions, their swimlanes,
 * nodes, tasks and decision transitions, and offers most operations as a SOAP web service.
 * createLanguage walks the definition tree and adds a localized or a "default" translation
 * wherever one is missing, and removeLanguage walks the same tree to drop one. inheritLanguages
 * copies translations from the previous definition version by matching names, then fills remaining
 * gaps through createMissingTranslations. Front-end strings are resolved by a Rhino JavaScript
 * scope built from locale script files in the deployed archive and cached for 30 minutes.
 * getTranslatedVariablesMap swaps translated names into placeholder maps, and process variables
 * can be machine-translated through TranslationProvider.
 */
package com.solsarel.i18n.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.BasicEntityImpl;
import com.solsarel.bpm.beans.ProcessDefinitionManager;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.ProcessRepositoryManager;
import com.solsarel.bpm.cpm.CPMNode;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.dms.entities.Document;
import com.solsarel.i18n.Translatable;
import com.solsarel.i18n.TranslationProvider;
import com.solsarel.i18n.beans.TranslationManager;
import com.solsarel.i18n.entities.Translation;
import com.solsarel.i18n.pojo.TranslationWrapper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.mail.util.EmailHelper;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.webservice.WSEntity;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.vfs.VFS;
import org.jboss.vfs.VFSUtils;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.Decision;
import org.jbpm.graph.node.MailNode;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stateless EJB whose write methods work by changing the translation lists of entities loaded
 * through the injected EntityManager. No explicit persist or merge call appears in this class.
 */
@Stateless
@SecurityDomain("loom")
@WebService(name = "TranslationManager", portName = "TranslationManagerSOAP", targetNamespace = "http://www.vendor.example/TranslationManager")
public class TranslationManagerImpl implements TranslationManager {

    private static final Log logger = LogFactory.getLog(TranslationManagerImpl.class.getName());

    /**
     * Holds at most one Rhino scope, under the key "i18n". It is static, so all bean instances
     * share it, and it expires 30 minutes after being written, so the locale scripts are reloaded
     * at most every half hour.
     */
    private static final Cache<String, Scriptable> I18N_ENGINE = CacheBuilder.newBuilder().expireAfterWrite(30L, TimeUnit.MINUTES).build();


    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager em;

    @EJB
    private IdentityManager im;

    @EJB
    private ProcessDefinitionManager pdm;

    @EJB
    private ProcessInstanceManager processInstanceManager;

    @EJB
    private ProcessRepositoryManager repoManager;

    @Override
    @WebMethod
    @RolesAllowed("processdesigner")
    public List<TranslationWrapper> getAll(long processDefinitionId) {
        List<TranslationWrapper> result = new ArrayList<TranslationWrapper>();
        // em.find returns null for an unknown id, and pd.getAllNodes() below then throws a
        // NullPointerException.
        ProcessDefinition pd = em.find(ProcessDefinition.class, processDefinitionId);
        result.add(new TranslationWrapper(pd));
        for (Swimlane lane : pdm.findSwimlanesByProcessDefinitionID(processDefinitionId)) {
            result.add(new TranslationWrapper(lane));
        }
        for (CPMNode cpmNode : pd.getAllNodes()) {
            // Passes only classes whose direct superclass is Node. A plain Node instance has
            // Object as its superclass and is skipped, and so is a class two levels below Node.
            if (cpmNode.getClass().getSuperclass().equals(Node.class)) {
                result.add(new TranslationWrapper((Node) cpmNode));
                if( cpmNode instanceof Decision){
                    for (Transition transition : ((Decision)cpmNode).getLeavingTransitions()) {
                        result.add(new TranslationWrapper(transition));
                    }
                }
            }
        }
        return result;
    }

    @Override
    @WebMethod
    @RolesAllowed("processdesigner")
    public List<TranslationWrapper> createLanguage(long processDefinitionId, String localeStr) {
        Locale locale = null;
        // Integer.MAX_VALUE means no count limit, so in null and tag modes the size checks below
        // always pass.
        Integer requiredLocales = Integer.MAX_VALUE;
        if (localeStr != null) {
            if (!StringUtils.isNumeric(localeStr)) {
                // forLanguageTag expects hyphen-separated tags, which is why
                // createMissingTranslations turns "de_AT" into "de-AT" before calling in.
                locale = Locale.forLanguageTag(localeStr.trim());
            } else {
                requiredLocales = Integer.parseInt(localeStr);
            }
        }

        List<TranslationWrapper> result = new ArrayList<TranslationWrapper>();
        ProcessDefinition pd = em.find(ProcessDefinition.class, processDefinitionId);
        //PD
        if (pd.getTranslations().size() < requiredLocales && !hasLocale(pd.getTranslations(), locale)) {
            Translation pdTranslation = createTranslation(pd, locale);
            // True in null and numeric mode. For a language tag the new translation keeps no name
            // or description, and those are left to be filled in later.
            if (localeStr == null || requiredLocales < Integer.MAX_VALUE) {
                pdTranslation.setMatchName(pd.getName());
                pdTranslation.setDescription(pd.getDescription());
            }
            pd.getTranslations().add(pdTranslation);
        }

        // The wrapper is built after the translation has been attached, so it reflects the updated
        // list.
        result.add(new TranslationWrapper(pd));
        List<Swimlane> lanes = pdm.findSwimlanesByProcessDefinitionID(processDefinitionId);

        //Lanes
        for (Swimlane lane : lanes) {
            if (lane.getTranslations().size() < requiredLocales && !hasLocale(lane.getTranslations(), locale)) {
                Translation laneTranslation = createTranslation(lane, locale);
                if (localeStr == null || requiredLocales < Integer.MAX_VALUE) {
                    laneTranslation.setMatchName(lane.getName());
                    laneTranslation.setDescription(lane.getDescription());
                }
                lane.getTranslations().add(laneTranslation);
            }
            result.add(new TranslationWrapper(lane));
        }

        //Nodes + Tasks
        for (CPMNode cpmNode : pd.getAllNodes()) {
            if (cpmNode.getClass().getSuperclass().equals(Node.class)) {
                // Collected per node so that the node's wrapper can be added to the result before
                // its transitions.
                List<TranslationWrapper> transitionWrappers = new ArrayList<TranslationWrapper>();
                Node node = (Node) cpmNode;
                if (node.getTranslations().size() < requiredLocales &&
                        !hasLocale(node.getTranslations(), locale)) {
                    Translation nodeTranslation = createTranslation(node, locale);
                    if (localeStr == null || requiredLocales < Integer.MAX_VALUE) {
                        nodeTranslation.setMatchName(node.getName());
                        nodeTranslation.setDescription(node.getDescription());
                        //Special case for mail node - we translated the actual inline mails as well
                        if (node instanceof MailNode) {
                            // Mail nodes also get their inline subject and content copied, but
                            // only in the seeded modes.
                            Map<String, String> mailNodeConf = EmailHelper.extractMailNodeConf((MailNode) node);
                            nodeTranslation.setSubject(mailNodeConf.get("subject"));
                            nodeTranslation.setContent(mailNodeConf.get("content"));
                        }
                    }
                    node.getTranslations().add(nodeTranslation);
                }
                // Task translations are attached to the tasks but, unlike nodes, never added to
                // the returned list.
                if (node instanceof TaskNode) {
                    TaskNode taskNode = (TaskNode) node;
                    for (Task task : taskNode.getTasks()) {
                        if (task.getTranslations().size() < requiredLocales && !hasLocale(task.getTranslations(), locale)) {
                            Translation taskTranslation = createTranslation(task, locale);
                            if (localeStr == null || requiredLocales < Integer.MAX_VALUE) {
                                taskTranslation.setMatchName(task.getName());
                                taskTranslation.setDescription(task.getDescription());
                            }
                            task.getTranslations().add(taskTranslation);
                        }
                    }
                } else if (node instanceof Decision) {
                    Decision decision = (Decision) node;
                    for (Transition transition : decision.getLeavingTransitions()) {
                        if (transition.getTranslations().size() < requiredLocales && !hasLocale(transition.getTranslations(), locale)) {
                            Translation transitionTranslation = createTranslation(transition, locale);
                            if (localeStr == null || requiredLocales < Integer.MAX_VALUE) {
                                transitionTranslation.setMatchName(transition.getName());
                                transitionTranslation.setDescription(transition.getDescription());
                            }
                            transition.getTranslations().add(transitionTranslation);
                            transitionWrappers.add(new TranslationWrapper(transition));
                        }
                    }
                }
                //we need this intermediate result-set so we can place the nodes before the transitions
                result.add(new TranslationWrapper(node));
                result.addAll(transitionWrappers);
            }
        }
        return result;
    }


    @Override
    @WebMethod
    @RolesAllowed("processdesigner")
    public void createDefaultLanguages(){

        // The HQL entity name is the class's simple name, so the query loads every
        // ProcessDefinition row.
        Query q = em.createQuery("from " + ProcessDefinition.class.getSimpleName());
        for (Object pdObj : q.getResultList()) {
            ProcessDefinition pd = (ProcessDefinition) pdObj;
            if(pd.getDefaultTranslations().isEmpty()){
                createLanguage(pd.getId(), null);
            }
        }
    }

    @Override
    @WebMethod
    @RolesAllowed("processdesigner")
    public List<TranslationWrapper> createDefaultLang(long processDefinitionId) {
        return createLanguage(processDefinitionId, null);
    }



    @Override
    @WebMethod
    @RolesAllowed("processdesigner")
    public void removeLanguage(long processDefinitionId, String localeStr) {
        Locale locale = Locale.forLanguageTag(localeStr.trim());
        ProcessDefinition pd = em.find(ProcessDefinition.class, processDefinitionId);

        // getByLocale returns only the first match, so just one translation per entity and locale
        // is removed. Null-locale default translations can never be matched, and so can never be
        // removed here.
        Translation pdTrans = getByLocale(pd.getTranslations(), locale);
        if (pdTrans != null) {
            pd.getTranslations().remove(pdTrans);
        }

        for (Swimlane lane : pdm.findSwimlanesByProcessDefinitionID(processDefinitionId)) {
            Translation swTrans = getByLocale(lane.getTranslations(), locale);
            if (swTrans != null) {
                lane.getTranslations().remove(swTrans);
            }
        }


        for (CPMNode cpmNode : pd.getAllNodes()) {
            if (cpmNode.getClass().getSuperclass().equals(Node.class)) {
                Node node = (Node) cpmNode;
                Translation nodeTrans = getByLocale(node.getTranslations(), locale);
                if (nodeTrans != null) {
                    node.getTranslations().remove(nodeTrans);
                }

                if (node instanceof TaskNode) {
                    TaskNode taskNode = (TaskNode) node;
                    for (Task task : taskNode.getTasks()) {
                        Translation taskTrans = getByLocale(task.getTranslations(), locale);
                        if (taskTrans != null) {
                            task.getTranslations().remove(taskTrans);
                        }
                    }
                } else if (node instanceof Decision) {
                    Decision decision = (Decision) node;
                    for (Transition transition : decision.getLeavingTransitions()) {
                        Translation transitionTrans = getByLocale(transition.getTranslations(), locale);
                        if (transitionTrans != null) {
                            transition.getTranslations().remove(transitionTrans);
                        }
                    }
                }
            }
        }
    }

    @Override
    @WebMethod(exclude = true)
    public void translateSvg(Document<?> documentGot, long processDefinitionId, HttpServletResponse httpServletResponse) {
    }

    //-----static

    public static boolean hasLocale(List<Translation> translations, Locale locale) {
        // Always false for a null locale. A null list throws, because getByLocale iterates it
        // without checking.
        return getByLocale(translations, locale) != null;
    }

    /**
     * A translation with a null locale counts as the default. A null list yields false.
     */
    public static boolean hasDefault(List<Translation> translations) {
        if (translations != null) {
            for (Translation translation : translations) {
                if (translation.getLocale() == null) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns the first translation whose locale equals the argument, skipping null elements and
     * null locales. Locale.equals compares every field, so "de" does not match "de_AT".
     */
    public static Translation getByLocale(List<Translation> translations, Locale locale) {
        for (Translation translation : translations) {
            if (translation != null && translation.getLocale() != null && translation.getLocale().equals(locale)) {
                return translation;
            }
        }
        return null;
    }


    /**
     * @param document the document to extract the text from
     * @return document text lowcased mapped to document nodes containing the text
     */
    public static Map<String, org.w3c.dom.Node> getTextMapping(org.w3c.dom.Document document) {
        Map<String, org.w3c.dom.Node> mappings = new HashMap<String, org.w3c.dom.Node>();
        NodeList textNodes = document.getElementsByTagName("text");
        for (int t = 0; t < textNodes.getLength(); t++) {
            org.w3c.dom.Node textNode = textNodes.item(t);
            if (textNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                Element element = (Element) textNode;
                // hasChildNodes counts text nodes too, so an element with any child at all,
                // including bare text, goes to the tspan branch instead.
                if (!element.hasChildNodes()) {
                    mappings.put(joinAndTrimLow(element.getTextContent()), element);
                } else {
                    //if there is a hierarchy, we append all tspans as one text together
                    StringBuilder sb = new StringBuilder();
                    // getElementsByTagName on an element searches all descendants in document
                    // order, so nested tspans are joined as well.
                    NodeList children = element.getElementsByTagName("tspan");
                    for (int c = 0; c < children.getLength(); c++) {
                        sb.append(children.item(c).getTextContent());
                    }
                    mappings.put(joinAndTrimLow(sb.toString()), element);
                }
            }
        }

        return mappings;
    }

    public static void putStringInNode(org.w3c.dom.Node node, String text) {
    }

    /**
     * @param got the string to reduce and change case
     * @return all whitespaces removed from the given string and changed to lowercase
     */
    public static String joinAndTrimLow(String got) {
        return StringUtils.deleteWhitespace(got).toLowerCase();
    }

    //-----private

    private Translation createTranslation(Translatable parent, Locale locale) {
        String name = "default";
        if (locale != null) {
            name = locale.toString();
        }
        Translation translation = EntityHelper.createBasicEntity(Translation.class, name, im, logger);
        translation.setLocale(locale);
        translation.setParent(parent);
        return translation;
    }

    //---- TRANSLATION INHERITANCE

    @Override
    public void inheritLanguages(ProcessDefinition pd) {
        // Version 1 has no predecessor to inherit from. Later versions copy from version n-1, then
        // createMissingTranslations gives every entity the locales the definition now holds.
        if (pd.getVersion() == 1) {
            return;
        }
        inheritLanguagesFromVersion(pd, pd.getVersion() - 1);
        createMissingTranslations(pd.getId());
    }

    /*
     * Inherits all languages from the given version of the pd
     */
    @Override
    public void inheritLanguagesFromVersion(ProcessDefinition pd, int version) {
        // Switches off the session filters named "locale" and "defaultLocale", so the translation
        // collections read below are not narrowed by those filters.
        Session session = (Session) em.getDelegate();
        session.disableFilter("locale");
        session.disableFilter("defaultLocale");

        // The previous version is found by definition name and version number. This is why a plain
        // transferTranslations call is enough for the definition itself.
        ProcessDefinition previousPd = repoManager.getProcessDefinitionForNameAndVersion(pd.getName(), version);
        //PD - the simplest comparison - by name and version
        transferTranslations(previousPd, pd);

        // Lanes
        List<Swimlane> previousLanes = pdm.findSwimlanesByProcessDefinitionID(previousPd.getId());
        List<Swimlane> currentLanes = pdm.findSwimlanesByProcessDefinitionID(pd.getId());
        matchEntitiesTransferTranslation(previousLanes, currentLanes);

        // Nodes
        List<Translatable> previousNodes = (List<Translatable>) (List) previousPd.getAllNodes();
        // The raw List cast only changes the static type. Each element is cast to Translatable
        // when it is iterated in matchEntitiesTransferTranslation.
        List<Translatable> currentNodes = (List<Translatable>) (List) pd.getAllNodes();
        matchEntitiesTransferTranslation(previousNodes, currentNodes);
    }

    // compares two lists of entities and transfers the translations from the previous version
    // to the current one (the crucial point is comparison between two entities)
    private void matchEntitiesTransferTranslation(List<? extends Translatable> previousEntities,
                                                  List<? extends Translatable> currentEntities) {
        // Reassigned in the inner loop. After a full scan without a match it holds the last
        // previous entity's list, or stays empty when previousEntities is empty.
        List<Translation> trans = new ArrayList<Translation>();
        for (Translatable currentEntity : currentEntities) {
            boolean matched = false;
            for (Translatable previousEntity : previousEntities) {
                trans = previousEntity.getTranslations();
                // A previous entity with a null name never matches, and a null current name makes
                // equalsIgnoreCase return false.
                if (previousEntity.getName() != null && previousEntity.getName().equalsIgnoreCase(currentEntity.getName())) {
                    transferTranslations(previousEntity, currentEntity);
                    if (previousEntity instanceof TaskNode && currentEntity instanceof TaskNode) {
                        matchEntitiesTransferTranslation(new ArrayList<Task>(((TaskNode) previousEntity).getTasks()),
                                new ArrayList<Task>(((TaskNode) currentEntity).getTasks()));
                    } else if (previousEntity instanceof Decision && currentEntity instanceof Decision) {
                        List<Translatable> prLeavingTr = new ArrayList<Translatable>(((Decision) previousEntity).
                                getLeavingTransitions());
                        // Null transitions are stripped so that the recursive name comparison
                        // never calls methods on null.
                        prLeavingTr.removeAll(Collections.singleton(null));
                        List<Translatable> curLeavingTr = new ArrayList<Translatable>(((Decision) currentEntity).
                                getLeavingTransitions());
                        curLeavingTr.removeAll(Collections.singleton(null));
                        matchEntitiesTransferTranslation(prLeavingTr, curLeavingTr);
                    }
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                for (Translation tr : trans) {
                    createNewEntityLanguage(currentEntity, tr);
                    // The tasks of an unmatched task node get the same locales as the node itself.
                    if (currentEntity instanceof TaskNode && currentEntity instanceof TaskNode) {
                        TaskNode taskNode = (TaskNode) currentEntity;
                        for (Task task : taskNode.getTasks()) {
                            createNewEntityLanguage(task, tr);
                        }
                    }
                }
            }
        }
    }

    // puts all translations which do not exist in the current entity into the current one
    private <T extends Translatable> void transferTranslations(T previousEntity, T currentEntity) {
        List<Translation> trans = previousEntity.getTranslations();
        for (Translation translation : trans) {
            if (!currentEntity.getTranslations().contains(translation)) {
                Translation newTranslation = EntityHelper.createBasicEntity(Translation.class,
                        translation.getName(), im, logger);
                newTranslation.setLocale(translation.getLocale());
                newTranslation.setParent(currentEntity);
                newTranslation.setParentType(translation.getParentType());
                newTranslation.setMatchName(translation.getMatchName());
                newTranslation.setDescription(translation.getDescription());
                newTranslation.setContent(translation.getContent());
                newTranslation.setSubject(translation.getSubject());
                currentEntity.getTranslations().add(newTranslation);
            }
        }
    }

    private void createNewEntityLanguage(Translatable entity, Translation tr) {
        // Only a default (null-locale) translation is seeded with the entity's name and
        // description. Localized ones start empty, as in createLanguage's tag mode.
        Translation newTranslation = createTranslation(entity, tr.getLocale());
        if (tr.getLocale() == null) {
            newTranslation.setMatchName(entity.getName());
            newTranslation.setDescription(entity.getDescription());
        }
        entity.getTranslations().add(newTranslation);
    }

    /*
     *Put the bpm entity to be translated in the map with key the locale and value the translation
     * (non-Javadoc)
     * @see com.solsarel.i18n.beans.TranslationManager#getAllTranslationsLocaleMapByEntity(com.solsarel.base.BasicEntityImpl)
     */
    @Override
    public Map<Locale, Translation> getAllTranslationsLocaleMapByEntity(BasicEntityImpl entity) {
        // The default translation lands under the null key, which HashMap allows. If two
        // translations share a locale, the later one in the list wins.
        Map<Locale, Translation> transMap = new HashMap<Locale, Translation>();
        List<Translation> transList = getAllTranslationsForTranslatable(entity);
        for (Translation trans : transList) {
            transMap.put(trans.getLocale(), trans);
        }
        return transMap;
    }

    private List<Translation> getAllTranslationsForTranslatable(BasicEntityImpl entity) {
        List<Translation> res = new ArrayList<Translation>();
        // Non-translatable entities give an empty list. Otherwise filters are switched off and HQL
        // built from the entity's class name loads every translation of that id.
        if (entity instanceof Translatable) {
            Session session = (Session) em.getDelegate();
            session.disableFilter("locale");
            session.disableFilter("defaultLocale");
            res = em.createQuery("select o.translations from "
                    + entity.getClassName() + " o where o.id = :id").setParameter("id", entity.getId()).getResultList();
        }
        return res;
    }

    /*
     * Retrieves all translations for a process definition, swimlane, node or task
     * (non-Javadoc)
     * @see com.solsarel.i18n.beans.TranslationManager#getAllTranslationsByEntity(com.solsarel.base.BasicEntityImpl)
     */
    @Override
    public List<Translation> getAllTranslationsByEntity(BasicEntityImpl entity) {
        // Returns the entity's own live list rather than a copy, without touching session filters.
        // Types other than these four give null.
        if (entity instanceof ProcessDefinition) {
            return ((ProcessDefinition) entity).getTranslations();
        } else if (entity instanceof Swimlane) {
            return ((Swimlane) entity).getTranslations();
        } else if (entity instanceof Node) {
            return ((Node) entity).getTranslations();
        } else if (entity instanceof Task) {
            return ((Task) entity).getTranslations();
        }
        return null;
    }

    /*
     * For every translation of the process definition, creates the missing translations
     * of its lanes, nodes, tasks and transitions
     */
    @Override
    @WebMethod
    @RolesAllowed("processdesigner")
    public void createMissingTranslations(long pdId) {
        ProcessDefinition pd = repoManager.getProcessDefinitionForID(pdId);
        // Iterates a copy, so translations that createLanguage adds to the definition do not
        // disturb this loop.
        List<Translation> translations = new ArrayList<Translation>(pd.getTranslations());

        for (Translation translation : translations) {
            if (translation.getLocale() != null) {
                // Converts Locale.toString() form to a language tag: "de_AT" becomes "de-AT".
                createLanguage(pd.getId(), translation.getLocale().toString().replaceAll("_", "-"));
            } else {
                // Passes the definition's translation count as the numeric mode. With de, fr and a
                // default on the definition, "3" is passed: a node holding only de and fr gets a
                // seeded default, and a node holding all three gets nothing.
                createLanguage(pd.getId(), translations.size() + "");
            }
        }
    }

    @Override
    @WebMethod
    public String getFrontEndTranslation(String className, String localeStr, String key) {

        Locale locale = null;
        try {
            // forLanguageTag throws NullPointerException for a null tag, and the current user's
            // locale is used then.
            locale = Locale.forLanguageTag(localeStr);
        } catch (Exception e) {
            locale = im.getCurrentUser().getLocale();
        }
        Object result = null;
        // Context.enter binds a Rhino context to this thread, and the matching exit in the finally
        // block releases it even when a lookup fails.
        Context ctx = Context.enter();
        Scriptable scope = getI18nEngine();
        try {
            try {
                // The first lookup uses the full tag, such as "de-AT". If the script returns null
                // or throws, for example because gadget.languages has no "de-AT" entry, the plain
                // language "de" is tried next.
                String localeFix = locale.toString().replace('_', '-');
                Function fn = (Function) scope.get("translate", scope);
                result = fn.call(ctx, scope, scope, new Object[]{className, localeFix, key});
            } catch (Exception e) {
                logger.warn(e);
            }
            if (result == null) {
                try {
                    String language = locale.getLanguage();
                    Function fn = (Function) scope.get("translate", scope);
                    result = fn.call(ctx, scope, scope, new Object[]{className, language, key});
                } catch (Exception e) {
                    logger.warn(e);
                }
            }

        } catch (Exception e) {
            logger.warn(e);
        } finally {
            Context.exit();
        }
        // Returns null when neither lookup finds the key.
        return (String) result;
    }

    private Scriptable getI18nEngine() {
        // Nothing here serializes callers, so two threads may both build a scope on an empty
        // cache, and the last put wins.
        if (I18N_ENGINE.getIfPresent("i18n") == null) {
            Map<String, Locale> locales = new HashMap<String, Locale>();
            for (Locale one : Locale.getAvailableLocales()) {
                // Accepted file names are every available language and language-country tag,
                // lowercased with a ".js" suffix, such as "de.js" and "de-at.js".
                locales.put(one.getLanguage().toLowerCase() + ".js", one);
                locales.put(one.toString().replace('_', '-').toLowerCase() + ".js", one);
            }

            Context ctx = Context.enter();
            Scriptable scope = ctx.initStandardObjects(null);

            // translate reads gadget.languages[locale][lowercased className + "_" + key], and
            // className falls back to 'standard' when empty. For example, translate('Task', 'de',
            // 'save') reads gadget.languages['de']['task_save'], so the evaluated files must fill
            // gadget.languages.
            String initScript = "gadget = {languages: {}};" +
                    "function translate(className, locale, key) {" +
                    "className = className || 'standard';" +
                    "return gadget.languages[locale][className.toLowerCase() + '_' + key] || null;" +
                    "}";
            try {
                ctx.evaluateString(scope, initScript, "INIT", 1, null);
            } catch (JavaScriptException e) {
                e.printStackTrace();
            }

            try {
                // The EJB's code-source location is resolved, and its parent directory, mapped
                // through JBoss VFS to a physical path, is the enclosing EAR.
                File ejb = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
                String ear = VFSUtils.getPhysicalURI(VFS.getChild(ejb.getParentFile().getPath())).getPath();
                String portalSrc = "loom-portal.war" + File.separator + "resrc" + File.separator + "js";
                // A packed EAR is read as a zip. An exploded deployment is searched as a directory
                // tree in the else branch.
                if (new File(ear).isFile()) {
                    // Zip entry names always use '/', so the platform separator is swapped before
                    // the prefix test.
                    String entryPrefix = portalSrc.replace(File.separatorChar, '/');
                    ZipFile zipFile = new ZipFile(ear);

                    try {
                        Enumeration<? extends ZipEntry> entries = zipFile.entries();
                        while (entries.hasMoreElements()) {
                            ZipEntry entry = entries.nextElement();
                            String baseName = FilenameUtils.getName(entry.getName());
                            // A script is loaded only when its base name is a known locale file
                            // and it lies under the portal's resrc/js path.
                            if (locales.containsKey(baseName) && entry.getName().startsWith(entryPrefix)) {
                                StringWriter writer = new StringWriter();
                                IOUtils.copy(zipFile.getInputStream(entry), writer, "UTF-8");
                                try {
                                    ctx.evaluateString(scope, writer.toString(), baseName, 1, null);
                                } catch (JavaScriptException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } finally {
                        zipFile.close();
                    }

                } else {
                    ear += portalSrc;
                    // Recursive search for .js files. Unlike the zip branch, names are matched as
                    // they stand without lowercasing, and there is no further path prefix test.
                    for (Iterator<?> it = FileUtils.iterateFiles(new File(ear), new String[]{"js"}, true); it.hasNext(); ) {
                        File file = (File) it.next();
                        if (locales.containsKey(file.getName())) {
                            try {
                                // FileReader decodes with the platform default charset, while the
                                // archive branch decodes as UTF-8.
                                ctx.evaluateReader(scope, new FileReader(file), file.getName(), 1, null);
                            } catch (JavaScriptException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException iae) {
                // Errors are only logged, and whatever was loaded before the failure is still
                // cached below until it expires.
                logger.error(iae);
            } catch (IOException ioe) {
                logger.error(ioe);
            } finally {
                Context.exit();
            }
            I18N_ENGINE.put("i18n", scope);
        }
        return I18N_ENGINE.getIfPresent("i18n");
    }

    @Override
    public Map<String, String> getTranslatedVariablesMap(Map<String, String> map, Locale locale) {
        // Same object as map, so the input map is changed in place and then returned.
        Map<String, String> translatedMap = map;
        for (Map.Entry<String, String> entry : map.entrySet()) {

            // Handles placeholder keys such as "{sys.task_name}". The id comes from the sibling
            // key "{sys.task_id}", and the class part "task" is the text between "{sys." and the
            // suffix.
            if (entry.getKey().endsWith("_name}") || entry.getKey().endsWith("_description}")) {
                String key = entry.getKey();
                String keyId = StringUtils.substringBeforeLast(key, key.endsWith("_name}") ? "_name}" : "_description}") + "_id}";
                String strClass = StringUtils.substringAfter(key, "{sys.");
                strClass = StringUtils.substringBeforeLast(strClass, strClass.endsWith("_name}") ? "_name}" : "_description}");

                Long id = null;
                try {
                    // A missing id key makes toString throw NullPointerException, and a
                    // non-numeric value throws NumberFormatException. Both leave id null and the
                    // entry unchanged.
                    id = Long.parseLong(map.get(keyId).toString());
                } catch (NullPointerException e) {
                    logger.warn("Key not present in map: " + keyId);
                } catch (NumberFormatException e) {
                    logger.warn("Error getting " + keyId + " id");
                }

                if (id != null) {
                    String localeName = null;
                    String localeDesc = null;
                    Translation translation = null;

                    // For "task" and "node" the id is that of a TaskInstance or NodeInstance, and
                    // the definition-level translations are reached through it. Any other class
                    // name leaves translation null.
                    if ("task".equalsIgnoreCase(strClass)) {
                        TaskInstance ti = em.find(TaskInstance.class, id);
                        translation = getByLocale(ti.getTask().getTranslations(), locale);
                        if (translation == null) {
                            translation = findMatchingDefaultTranslation(ti.getTask().getDefaultTranslations(), locale);
                        }
                    }
                    if ("processdefinition".equalsIgnoreCase(strClass)) {
                        ProcessDefinition pd = em.find(ProcessDefinition.class, id);
                        translation = getByLocale(pd.getTranslations(), locale);
                        if (translation == null) {
                            translation = findMatchingDefaultTranslation(pd.getDefaultTranslations(), locale);
                        }
                    }
                    if ("node".equalsIgnoreCase(strClass)) {
                        NodeInstance ni = em.find(NodeInstance.class, id);
                        translation = getByLocale(ni.getNode().getTranslations(), locale);

                        if (translation == null) {
                            translation = findMatchingDefaultTranslation(ni.getNode().getDefaultTranslations(), locale);
                        }
                    }
                    // Without a translation, the original value stays in place.
                    localeName = translation == null ? entry.getValue() : translation.getMatchName();
                    localeDesc = translation == null ? entry.getValue() : translation.getDescription();
                    entry.setValue(key.endsWith("_name}") ? localeName : localeDesc);
                }
            }
            // Writes back to an existing key, which replaces its value without structurally
            // changing the map being iterated.
            translatedMap.put(entry.getKey(), entry.getValue());
        }
        return translatedMap;
    }


    /**
     * Tries an exact locale match first, then the first translation named "default". Any exception
     * in the fallback scan, such as a null list or name, is swallowed and gives null.
     */
    private Translation findMatchingDefaultTranslation(List<Translation> defaultTranslations, Locale locale) {
        Translation translation = null;
        //try matching by default locale
        if (translation == null) {
            translation = getByLocale(defaultTranslations, locale);
        }
        //try to match by default (first 'default' locale)
        if (translation == null) {
            try {
                for (Translation defTrans : defaultTranslations) {
                    if (defTrans.getName().equals("default")) {
                        translation = defTrans;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
        return translation;
    }


    @Override
    public WSEntity getTranslatedProcessVariablesByName(Long processInstanceId, String separatedVariableNames, String sourceLanguage, String targetLanguage) {
        // Requires a configured "translation-provider" property and at least one non-blank
        // variable name. Otherwise a GenericException is thrown.
        if (DefaultConfiguration.getPropertyValue("translation-provider") != null
                && StringUtils.isNotBlank(separatedVariableNames)) {
            ContextInstance ci = processInstanceManager.findProcessInstanceByID(processInstanceId).getContextInstance();
            // Split on commas only, without trimming, so "a, b" looks up "a" and " b".
            String[] variableNames = separatedVariableNames.split(",");

            List<String> variableValues = new ArrayList<String>(variableNames.length);
            for (String name : variableNames) {
                Object variableValue = ci.getVariable(name);
                if (variableValue != null) {
                    // Non-null variables are cast to String, so a variable of any other type
                    // throws ClassCastException. Null values keep their slot, so positions stay
                    // aligned with the names.
                    variableValues.add((String) variableValue);
                } else {
                    variableValues.add(null);
                }
            }

            WSEntity resultEntity = new WSEntity();
            List<String> translatedValues = TranslationProvider.getInstance().translateList(variableValues, sourceLanguage, targetLanguage);
            // Results are paired with the originals by position, so a provider returning a
            // different count is rejected.
            if (variableValues.size() != translatedValues.size()) {
                throw new GenericException("ERROR: number of translations (" + translatedValues.size() + ") does not match given originals (" + variableValues.size() + ")");
            }

            ListIterator<String> translatedValuesIterator = translatedValues.listIterator();
            Iterator<String> originalValuesIterator = variableValues.iterator();

            // Walks names, originals and translations in lockstep, and stores each translated
            // value under its variable name.
            for (String name : variableNames) {
                String originalValue = originalValuesIterator.next();
                String translatedValue = translatedValuesIterator.next();
                resultEntity.addPropertie(name, translatedValue);
                logger.info("variable: " + name + " translated from \n" + originalValue + " to \n" + translatedValue + "\n");
            }

            return resultEntity;

        } else {
            throw new GenericException("No Translation Provider set or no variables given");
        }

    }


}
