/*
 * Stores translatable interface text: each row holds one text in up to five languages (labelDE,
 * labelEN, labelIT, labelSP, labelFR) plus an expression and an order number. getLabel and
 * setLabel pick one of those five by turning a Locale into a bean property name and reading or
 * writing it reflectively. Alongside these sits a long run of String properties, each a plain
 * getter/setter pair marked @Transient, and most carry a German and an English text in an
 * annotation. The Locale-based methods and the direct labelXX accessors share the same fields, so
 * either path sees what the other stored.
 */
package com.solsarel.base.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.base.LoomException;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.beanutils.PropertyUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@Table(name = "LOOM_LABEL")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.CHAR)
@DiscriminatorValue("A")
@XmlRootElement
public class Label extends BasicEntityImpl {

    /**
     * Fixed so the serialized form stays compatible when the class is recompiled; changing it
     * makes instances serialized earlier fail with InvalidClassException when read back.
     */
    private static final long serialVersionUID = 3249634418008402557L;
    /**
     * labelDE through labelFR are the per-language texts. getLabel and setLabel reach them only
     * through the getLabelXX and setLabelXX accessors, by building the suffix from a Locale, so
     * renaming one of those accessors cuts that language off from Locale-based access.
     */
    private String labelDE;
    private String labelEN;
    private String labelIT;
    private String labelSP;
    private String labelFR;
    private String expression;
    /**
     * Boxed Long, so it is null until an order is set; callers that unbox it must check for null
     * first or risk a NullPointerException.
     */
    private Long orderNumber;
    private String definitions; /* Definitionen */
    private String instances; /* Instanzen */
    private String tasks;
    private String donetasks; /* Erledigte Aufgaben */
    private String properties; /* Eigenschaften) */
    private String documents; /* Dokumente) */
    private String links; /* Links) */
    private String revisions; /* Revisionen) */
    private String table; /* Tabelle */
    private String createInstance;
    private String pdTree;
    private String tasksByPd; /* Aufgaben?bersicht */
    private String rssDownload;
    private String xlsDownload;
    private String pdfDownload;
    private String reportInstance; /* Report */
    private String reportDefinition; /* Report */
    private String upload; /* Dateiupload */
    private String blog;
    private String swimlaneInstances; /* swimlane */
    private String assignMe;
    private String unassignMe;
    private String setToDone;
    private String save; /* Speichern */
    private String createBlog;
    /**
     * The bean property keeps this exact spelling, msgNO_TRANSITION_SELECTED: stripping get from
     * the accessor leaves a leading lower-case m, so decapitalizing changes nothing and the
     * underscores stay.
     */
    private String msgNO_TRANSITION_SELECTED; /*
     * Bitte die Folgeaktivit?t
     * ausw?hlen:
     */
    private String msgNoRecordsFound; /* Keine Datens?tze vorhanden. */
    private String msgConfirmUnsavedClose; /* Daten nicht gespeichert View schlie?en? */
    private String msgPopupTable;
    private String msgSetToDone; /* Aufgabe als erledigt markieren? */
    private String msgArchive; /* Archivieren? */
    /**
     * Upper-case fields such as TaskInstance, NodeInstance, LoomProcessInstance and
     * ProcessDefinition appear under lower-case bean properties, for example taskInstance, because
     * the name is derived from getTaskInstance and not from the field.
     */
    private String TaskInstance;
    private String NodeInstance;
    private String LoomProcessInstance;
    private String ProcessDefinition;
    private String selectObject;
    private String selectObjectShowProperties;
    private String createGadget;
    private String removeUser;
    private String propertiesUserProfile;
    private String createPortalProfile;
    /**
     * Two accessor pairs read and write this field, getPropertiesClientProfile and
     * getPropiertiesClientProfile. Both bean properties therefore share one value, and under
     * JAXB's default access it is marshalled under both names.
     */
    private String propertiesClientProfile;
    private String addHoliday;
    /**
     * Exposed as the bean property user through getUser and setUser; the field's leading capital
     * has no effect on that name.
     */
    private String User;
    /**
     * A field named getProperties produces the accessor getGetProperties, whose bean property is
     * getProperties. PropertyUtils must be asked for that name, because properties resolves to the
     * lower-case field declared earlier.
     */
    private String getProperties;
    private String importProperties;
    private String exportProperties;
    private String createLookup;
    private String refresh;
    private String hide;
    private String msgcustomform;
    private String msgcustomtable;
    private String custom;
    /**
     * Detail and Ergebnis are reached through getDetail and getErgebnis. Their setters take
     * lower-case parameters, so they assign the fields without this.
     */
    private String Detail;
    private String Ergebnis;
    /**
     * Read through getPassword, so bean tools and JAXB see it as password.
     */
    private String Password;
    private String definitionTree;
    private String file;
    private String comment;
    /**
     * Exposed as msgProperties through getMsgProperties. The bean property properties belongs to
     * the lower-case field declared earlier, so the two names hold separate values.
     */
    private String Properties;
    private String labelProperties;
    private String activities;
    private String addSimpleUrl;
    private String addXingUrl;
    private String checkAssignment;
    private String calculateCPM;
    private String removePortalProfile;
    /**
     * smartform and smartForm are distinct fields with distinct bean properties that differ only
     * in the case of one letter. PropertyUtils matches names case-sensitively, so a lookup must
     * use the exact case.
     */
    private String smartform;
    private String smartForm;
    private String oldPassword;
    private String newPassword;
    private String newPasswordAgain;
    private String administration;
    private String createUser;
    private String createRole;
    private String createGroup;
    /**
     * The seven weekday fields each back one annotated pair near the end of the class, and each
     * accessor uses exactly the spelling of its field.
     */
    private String monday;
    private String thuesday;
    private String wednesday;
    private String thursday;
    private String friday;
    private String saturday;
    private String sunday;
    private String msgNoNodeInstanceSelected; /* Keine Aktivit?t gew?hlt. */
    private String msgNoProcessInstanceSelected; /* Keine Prozessinstanz gew?hlt. */
    private String msgNoProcessDefinitionSelected; /* Keine Prozessdefinition gew?hlt. */
    private String addMembership;
    private String removeMembership;
    private String msgConfirmEnd; /* Wollen sie sich abmelden? */
    private String openDocument; /* Dokument ?ffnen */
    private String getPreviousVersions;
    private String addRole;
    /**
     * Its accessors sit near the end of the class, next to the Context-Permission group that
     * follows.
     */
    private String searchField; // Name
    // Context-Permission
    private String selectContextId;
    private String addContextRolePermission;
    private String removeContextRolePermission;
    private String getContextRolePermissions;
    /**
     * Exposed through getAllGetContextRolePermissions and setAllGetContextRolePermissions, so its
     * bean property is allGetContextRolePermissions, not the field name.
     */
    private String getAllContextRolePermissions;
    private String search;
    private String details;
    private String forgotPassword;
    private String searchResult;
    private String matchingtable;
    private String createCompany;
    //address
    private String addressProperties;
    private String createCompanyProfile;
    private String showInstancesForProvider;
    private String showInstancesForCandidate;
    private String showDocumentsForCandidate;
    private String showCandidateByProvider;
    private String setPending;
    private String setOpen;
    private String createCandidate;
    private String profileProperties;
    private String matchProfiles;
    private String uploadRecruiting;
    private String toggleActive;
    private String showCandidateByProviderProfile;
    /**
     * From region down to branchFoodBeveragesExperience the fields back profile attribute texts.
     * Every one of them is a String, so no value passing through these accessors is converted or
     * checked.
     */
    private String region;
    private String branchExperience;
    private String revenueTargets;
    private String projectSize;
    private String projectRuntime;
    private String branchContacts;
    private String processExperience;
    private String mobility;
    private String mobilityDesired;
    private String managerialResponsibility;
    private String managerialResponsibilityDesired;
    private String grade;
    private String experienceCustomerServiceCheck;
    private String experienceCustomerServiceTime;
    private String istEarning;
    private String sollEarning;
    private String willingnessToTravel;
    private String willingnessToTravelPerWeek;
    private String willingnessToTravelBlock;
    private String willingnessToTravelInternational;
    private String expJob;
    private String fieldOfActivity;
    private String projectMannTage;
    private String middleClass;
    private String branchAutomotiveExperience;
    private String branchChemicExperience;
    private String branchConsultingExperience;
    private String branchDefenseExperience;
    private String branchInsuranceExperience;
    private String branchITExperience;
    private String branchMechanicalEngenieringExperience;
    private String branchMetalWoodPaperExperience;
    private String branchPharmaExperience;
    private String branchPublicServiceExperience;
    private String branchServiceExperience;
    private String branchSocialExperience;
    private String branchTechnologieExperience;
    private String branchTradeExperience;
    private String branchOtherExperience;
    private String branchLogisticsExperience;
    private String branchMediaExperience;
    private String branchTextileExperience;
    private String branchFabricationExperience;
    private String branchFoodBeveragesExperience;
    private String recruitingProvider;
    private String partnerProfile;
    private String recruitingCandidates;
    private String candidatePending;
    private String msgProcessStart;
    private String countOfMatches;
    private String address;
    private String recruitingProviders;
    private String recruitingCandidate; ///Bewerber
    private String customtable;
    private String customform;
    /**
     * instanceStarted and msgInstanceStarted are independent properties with different annotation
     * texts; setting one never changes the other.
     */
    private String instanceStarted; /* ... wurde gestartet */
    private String msgInstanceStarted; /* ... wurde gestartet */
    private String msgPasswordsDoNotMatch; /* Die Kennw?rter stimmen nicht ?berein. */
    private String msgPasswordChanged; /* Passwort wurde ge?ndert. */
    private String createLookupGroup;
    //Advertise

    private String advertise; //Werbung

    //Trading
    private String trading; //Verkauf

    //miki

    private String createadvertiseitem;
    private String tags;
    private String editorial;
    private String usertree;
    private String result;
    private String createtradingitem;
    private String getStoriesByTag;
    private String getSlidesByTag;
    private String createMikiUser;
    private String switchBlocking;
    private String getMagazinesWithWritePermissions;
    private String getCommentsByUser;
    private String getVotingsByUser;
    private String getTaggingForUser;
    private String createMagazin;
    private String remove;
    private String createStory;
    private String createSlide;
    private String getTags;
    private String getTagsBySlide;
    private String createRedFlag;
    private String getRedFlags;
    private String createBookmark;

    public Long getOrderNumber() {
        return orderNumber;
    }

    /**
     * Null is accepted and clears the order number.
     */
    public void setOrderNumber(Long orderNumber) {
        this.orderNumber = orderNumber;
    }

    /**
     * Returns the stored string as is; the expression is not parsed or evaluated here.
     */
    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * getLabel reaches this as property labelDE for a locale with language de and no country, or
     * for any locale whose country is DE, such as de_DE.
     */
    public String getLabelDE() {
        return labelDE;
    }

    /**
     * setLabel writes here for the same locales. A direct call to this setter and a call to
     * setLabel overwrite each other, since both end in the same field.
     */
    public void setLabelDE(String labelDE) {
        this.labelDE = labelDE;
    }

    /**
     * Reached by language en with no country. A locale such as en_US resolves by its country, US,
     * instead and never arrives here.
     */
    public String getLabelEN() {
        return labelEN;
    }

    public void setLabelEN(String labelEN) {
        this.labelEN = labelEN;
    }

    /**
     * Reached by language fr with no country, or by any locale whose country is FR, such as fr_FR.
     */
    public String getLabelFR() {
        return labelFR;
    }

    public void setLabelFR(String labelFR) {
        this.labelFR = labelFR;
    }

    /**
     * Reached by language it with no country, or by any locale whose country is IT, such as it_IT.
     */
    public String getLabelIT() {
        return labelIT;
    }

    public void setLabelIT(String labelIT) {
        this.labelIT = labelIT;
    }

    /**
     * The suffix here is SP, so only a locale whose country, or whose country-less language,
     * upper-cases to SP resolves to this property. Locales built from the ISO code es or ES form
     * labelES, which has no accessor.
     */
    public String getLabelSP() {
        return labelSP;
    }

    public void setLabelSP(String labelSP) {
        this.labelSP = labelSP;
    }

    /**
     * Finds the text for a locale by naming a bean property and reading it reflectively, so the
     * value comes from the getLabelXX getter, including any override a subclass makes. The country
     * takes precedence over the language: de_CH builds labelCH and fails even though its language
     * is German, while de alone builds labelDE. The method is final, so subclasses cannot change
     * this rule.
     */
    @Transient
    public final String getLabel(Locale locale) {
        // Only a starting value. The reflective read below replaces it, so a text that was never
        // set comes back as null, not as an empty string.
        String strValue = "";
        try {
            // A null locale throws NullPointerException here, and it propagates unchanged because
            // only the three reflection exceptions are caught. Language codes come back in lower
            // case, so toUpperCase turns en into EN.
            if (locale.getCountry() == null || locale.getCountry().equalsIgnoreCase("")) {
                // Example: Locale.ENGLISH has language en and no country, so the name is labelEN
                // and getLabelEN supplies the value.
                strValue = (String) PropertyUtils.getProperty(this, "label" + locale.getLanguage().toUpperCase());
            } else {
                // Example: Locale.FRANCE has country FR, giving labelFR. Locale.US gives labelUS,
                // for which no accessor exists, so PropertyUtils throws NoSuchMethodException.
                strValue = (String) PropertyUtils.getProperty(this, "label" + locale.getCountry().toUpperCase());
            }
            // All five labelXX getters return String, so the cast holds for every name that
            // resolves.
            return strValue;
        } catch (IllegalAccessException e) {
            // Each reflective failure becomes a LoomException whose message names only the
            // country, and only that message travels with it. For a language-only locale such as
            // new Locale("xx") the country is empty, so the message ends right after the colon.
            throw new LoomException("Language not supported: " + locale.getCountry());
        } catch (InvocationTargetException e) {
            // InvocationTargetException means a labelXX getter itself threw. It is reported with
            // the same message as an unknown language, so callers cannot tell the two apart.
            throw new LoomException("Language not supported: " + locale.getCountry());
        } catch (NoSuchMethodException e) {
            // NoSuchMethodException is the usual path for an unsupported locale, because
            // PropertyUtils throws it when no readable property of the built name exists.
            throw new LoomException("Language not supported: " + locale.getCountry());
        }
    }

    /**
     * Writes a text under the same naming rule as getLabel, so a locale reads back what it wrote.
     * For example, setLabel(Locale.GERMANY, t) calls setLabelDE, and getLabel(Locale.GERMAN) then
     * returns t. A null value is stored as null. A name that does not resolve fails with a
     * LoomException before any field changes.
     */
    public final void setLabel(Locale locale, String value) {
        try {
            // Same precedence as getLabel: a non-empty country picks the suffix, and otherwise the
            // upper-cased language does.
            if (locale.getCountry() == null || locale.getCountry().equalsIgnoreCase("")) {
                PropertyUtils.setProperty(this, "label" + locale.getLanguage().toUpperCase(), value);
            } else {
                // Example: Locale.ITALY has country IT, so setLabelIT receives the value.
                PropertyUtils.setProperty(this, "label" + locale.getCountry().toUpperCase(), value);
            }
        } catch (IllegalAccessException e) {
            // As in getLabel, each failure is reported with the country alone, so the message does
            // not show which reflection exception occurred.
            throw new LoomException("Language not supported: " + locale.getCountry());
        } catch (InvocationTargetException e) {
            throw new LoomException("Language not supported: " + locale.getCountry());
        } catch (NoSuchMethodException e) {
            throw new LoomException("Language not supported: " + locale.getCountry());
        }
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Lookup Gruppe erstellen", en = "Create Lookup-Group")
    public String getCreateLookupGroup() {
        return createLookupGroup;
    }

    public void setCreateLookupGroup(String createLookupGroup) {
        this.createLookupGroup = createLookupGroup;
    }

    /**
     * Kept apart from msgInstanceStarted further down; the two have different annotation texts and
     * independent values.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Instanz gestartet", en = "Instance started")
    public String getInstanceStarted() {
        return instanceStarted;
    }

    public void setInstanceStarted(String instanceStarted) {
        this.instanceStarted = instanceStarted;
    }

    /**
     * The field has no initializer, so the value is null on every new instance until setAssignMe
     * runs.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Annehmen", en = "Grab task")
    public String getAssignMe() {
        return assignMe;
    }

    public void setAssignMe(String assignMe) {
        this.assignMe = assignMe;
    }

    /**
     * getSetToDone yields the bean property setToDone, and setSetToDone is its writer. The
     * repeated set prefix is part of the property name, not a second setter.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Erledigt", en = "Done")
    public String getSetToDone() {
        return setToDone;
    }

    public void setSetToDone(String setToDone) {
        this.setToDone = setToDone;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Abgeben", en = "Throw task")
    public String getUnassignMe() {
        return unassignMe;
    }

    public void setUnassignMe(String unassignMe) {
        this.unassignMe = unassignMe;
    }

    /**
     * The German and English texts are identical here; the annotation still records both.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Blog", en = "Blog")
    public String getBlog() {
        return blog;
    }

    public void setBlog(String blog) {
        this.blog = blog;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Instanz erzeugen", en = "Create instance")
    public String getCreateInstance() {
        return createInstance;
    }

    public void setCreateInstance(String createInstance) {
        this.createInstance = createInstance;
    }

    /**
     * Stripping get leaves XlsDownload. Only its first character is upper case, so decapitalizing
     * gives xlsDownload, the name PropertyUtils and JAXB use.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "XLS Download", en = "XLS download")
    public String getXlsDownload() {
        return xlsDownload;
    }

    public void setXlsDownload(String xlsDownload) {
        this.xlsDownload = xlsDownload;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "PDF download", en = "PDF download")
    public String getPdfDownload() {
        return pdfDownload;
    }

    public void setPdfDownload(String pdfDownload) {
        this.pdfDownload = pdfDownload;
    }

    /**
     * PdTree decapitalizes to pdTree, the same as the field name.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Prozess\ufffdbersicht", en = "Process overview")
    public String getPdTree() {
        return pdTree;
    }

    public void setPdTree(String pdTree) {
        this.pdTree = pdTree;
    }

    /**
     * Carries the same annotation texts as getReportDefinition, so those texts do not identify a
     * property on their own.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Report", en = "Report")
    public String getReportInstance() {
        return reportInstance;
    }

    public void setReportInstance(String reportInstance) {
        this.reportInstance = reportInstance;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "RSS Abonnement", en = "RSS abonnement")
    public String getRssDownload() {
        return rssDownload;
    }

    public void setRssDownload(String rssDownload) {
        this.rssDownload = rssDownload;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Swimlanes", en = "Swimlanes")
    public String getSwimlaneInstances() {
        return swimlaneInstances;
    }

    public void setSwimlaneInstances(String swimlaneInstances) {
        this.swimlaneInstances = swimlaneInstances;
    }

    /**
     * TasksByPd decapitalizes to tasksByPd; the trailing Pd stays as written.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Aufgaben\ufffdbersicht", en = "Task overview")
    public String getTasksByPd() {
        return tasksByPd;
    }

    public void setTasksByPd(String tasksByPd) {
        this.tasksByPd = tasksByPd;
    }

    /**
     * Independent of uploadRecruiting, which has its own pair and different texts.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Dateiupload", en = "Fileupload")
    public String getUpload() {
        return upload;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    /**
     * Returns the field directly with no default, so a caller may receive null.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Definitionen", en = "Definitions")
    public String getDefinitions() {
        return definitions;
    }

    public void setDefinitions(String definitions) {
        this.definitions = definitions;
    }

    @com.solsarel.util.annotations.Label(de = "Dokumente", en = "Documents")
    @Transient
    public String getDocuments() {
        return documents;
    }

    public void setDocuments(String documents) {
        this.documents = documents;
    }

    /**
     * The bean name is donetasks, all lower case, matching the field.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Erl. Aufgaben", en = "Done tasks")
    public String getDonetasks() {
        return donetasks;
    }

    public void setDonetasks(String donetasks) {
        this.donetasks = donetasks;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Instanzen", en = "Instances")
    public String getInstances() {
        return instances;
    }

    public void setInstances(String instances) {
        this.instances = instances;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Links", en = "Links")
    public String getLinks() {
        return links;
    }

    public void setLinks(String links) {
        this.links = links;
    }

    /**
     * The bean property properties reads the lower-case field. getGetProperties and
     * getMsgProperties read two other fields, although all three carry the same annotation texts.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Eigenschaften", en = "Properties")
    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Version", en = "Revisions")
    public String getRevisions() {
        return revisions;
    }

    public void setRevisions(String revisions) {
        this.revisions = revisions;
    }

    /**
     * getMsgcustomtable and getCustomtable carry the same texts but hold three independent values.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Tabelle", en = "Table")
    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Aufgaben", en = "Tasks")
    public String getTasks() {
        return tasks;
    }

    public void setTasks(String tasks) {
        this.tasks = tasks;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Speichern", en = "Save")
    public String getSave() {
        return save;
    }

    public void setSave(String save) {
        this.save = save;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Blog erstellen", en = "Create blog")
    public String getCreateBlog() {
        return createBlog;
    }

    public void setCreateBlog(String createBlog) {
        this.createBlog = createBlog;
    }

    /**
     * Like every text here, this message is only stored and returned; nothing in the class shows
     * it or asks for confirmation.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Daten nicht gespeichert. Fenster wirklich schlie\ufffden?", en = "Data not saved. Close window?")
    public String getMsgConfirmUnsavedClose() {
        return msgConfirmUnsavedClose;
    }

    public void setMsgConfirmUnsavedClose(String msgConfirmUnsavedClose) {
        this.msgConfirmUnsavedClose = msgConfirmUnsavedClose;
    }

    /**
     * Underscores survive in the bean name, so PropertyUtils must be given
     * msgNO_TRANSITION_SELECTED exactly.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Bitte die Folgeaktivit\ufffdt ausw\ufffdhlen", en = "Choose activity in consequence")
    public String getMsgNO_TRANSITION_SELECTED() {
        return msgNO_TRANSITION_SELECTED;
    }

    public void setMsgNO_TRANSITION_SELECTED(String msgNO_TRANSITION_SELECTED) {
        this.msgNO_TRANSITION_SELECTED = msgNO_TRANSITION_SELECTED;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Keine Datens\ufffdtze vorhanden.", en = "No dataset found!")
    public String getMsgNoRecordsFound() {
        return msgNoRecordsFound;
    }

    public void setMsgNoRecordsFound(String msgNoRecordsFound) {
        this.msgNoRecordsFound = msgNoRecordsFound;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Popup", en = "Popup")
    public String getMsgPopupTable() {
        return msgPopupTable;
    }

    public void setMsgPopupTable(String msgPopupTable) {
        this.msgPopupTable = msgPopupTable;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Aufgabe als erledigt markieren?", en = "Do you want to mark this task as finished?")
    public String getMsgSetToDone() {
        return msgSetToDone;
    }

    public void setMsgSetToDone(String msgSetToDone) {
        this.msgSetToDone = msgSetToDone;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Dieses Objekt archivieren?", en = "Do you want to archive this object?")
    public String getMsgArchive() {
        return msgArchive;
    }

    public void setMsgArchive(String msgArchive) {
        this.msgArchive = msgArchive;
    }

    /**
     * getSelectObjectShowProperties carries the identical annotation pair. Code that looks a
     * property up by its text would find both.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Eintrag ausw\ufffdhlen", en = "Choose entry")
    public String getSelectObject() {
        return selectObject;
    }

    public void setSelectObject(String selectObject) {
        this.selectObject = selectObject;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Eintrag ausw\ufffdhlen", en = "Choose entry")
    public String getSelectObjectShowProperties() {
        return selectObjectShowProperties;
    }

    public void setSelectObjectShowProperties(String selectObjectShowProperties) {
        this.selectObjectShowProperties = selectObjectShowProperties;
    }

    /**
     * Reads the capitalized field NodeInstance. The setter's parameter has the same name, which is
     * why the setter writes through this.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Aktivit\ufffdt", en = "Activity")
    public String getNodeInstance() {
        return NodeInstance;
    }

    public void setNodeInstance(String NodeInstance) {
        this.NodeInstance = NodeInstance;
    }

    /**
     * The bean property is processDefinition, lower case, although the field starts with a
     * capital.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Prozessdefinition", en = "Processdefinition")
    public String getProcessDefinition() {
        return ProcessDefinition;
    }

    public void setProcessDefinition(String ProcessDefinition) {
        this.ProcessDefinition = ProcessDefinition;
    }

    /**
     * LoomProcessInstance decapitalizes to loomProcessInstance for bean tools and JAXB.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Prozessinstanz", en = "Processinstance")
    public String getLoomProcessInstance() {
        return LoomProcessInstance;
    }

    public void setLoomProcessInstance(String LoomProcessInstance) {
        this.LoomProcessInstance = LoomProcessInstance;
    }

    /**
     * The bean property taskInstance maps to the capitalized field TaskInstance.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Aufgabe", en = "Task")
    public String getTaskInstance() {
        return TaskInstance;
    }

    public void setTaskInstance(String TaskInstance) {
        this.TaskInstance = TaskInstance;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Feiertag hinzuf\ufffdgen", en = "Add holiday")
    public String getAddHoliday() {
        return addHoliday;
    }

    public void setAddHoliday(String addHoliday) {
        this.addHoliday = addHoliday;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Gadget erstellen", en = "Create gadget")
    public String getCreateGadget() {
        return createGadget;
    }

    public void setCreateGadget(String createGadget) {
        this.createGadget = createGadget;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Gruppe erstellen", en = "Create group")
    public String getCreateGroup() {
        return createGroup;
    }

    public void setCreateGroup(String createGroup) {
        this.createGroup = createGroup;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Lookup erstellen", en = "Create lookup")
    public String getCreateLookup() {
        return createLookup;
    }

    public void setCreateLookup(String createLookup) {
        this.createLookup = createLookup;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Portalprofil erstellen", en = "Create portalprofile")
    public String getCreatePortalProfile() {
        return createPortalProfile;
    }

    public void setCreatePortalProfile(String createPortalProfile) {
        this.createPortalProfile = createPortalProfile;
    }

    /**
     * exportProperties and importProperties are separate values with their own annotation texts;
     * nothing links them.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Exporteigenschaften", en = "Exportproperties")
    public String getExportProperties() {
        return exportProperties;
    }

    public void setExportProperties(String exportProperties) {
        this.exportProperties = exportProperties;
    }

    /**
     * Stripping the leading get from getGetProperties leaves the bean property getProperties, so
     * PropertyUtils.getProperty(label, "getProperties") reaches this.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Eigenschaften", en = "Properties")
    public String getGetProperties() {
        return getProperties;
    }

    public void setGetProperties(String getProperties) {
        this.getProperties = getProperties;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Verstecken", en = "Hide")
    public String getHide() {
        return hide;
    }

    public void setHide(String hide) {
        this.hide = hide;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Importeigenschaften", en = "Importproperties")
    public String getImportProperties() {
        return importProperties;
    }

    public void setImportProperties(String importProperties) {
        this.importProperties = importProperties;
    }

    /**
     * Bean property user; under JAXB's default access it is marshalled as element user, whatever
     * case the field has.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Benutzer", en = "User")
    public String getUser() {
        return User;
    }

    public void setUser(String User) {
        this.User = User;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Userprofil", en = "Userprofile")
    public String getPropertiesUserProfile() {
        return propertiesUserProfile;
    }

    public void setPropertiesUserProfile(String propertiesUserProfile) {
        this.propertiesUserProfile = propertiesUserProfile;
    }

    /**
     * Reads the same field as getPropertiesClientProfile, exposing one value under a second bean
     * property, propiertiesClientProfile.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Clientprofil", en = "Clientprofile")
    public String getPropiertiesClientProfile() {
        return propertiesClientProfile;
    }

    /**
     * Writes propertiesClientProfile, so a value set here is returned by both getters that read
     * that field.
     */
    public void setPropiertiesClientProfile(String propiertiesClientProfile) {
        this.propertiesClientProfile = propiertiesClientProfile;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Neu laden", en = "Refresh")
    public String getRefresh() {
        return refresh;
    }

    public void setRefresh(String refresh) {
        this.refresh = refresh;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "User l\ufffdschen", en = "Remove user")
    public String getRemoveUser() {
        return removeUser;
    }

    public void setRemoveUser(String removeUser) {
        this.removeUser = removeUser;
    }

    /**
     * Shares the texts of getMsgcustomform and getCustomform while holding its own value.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Formular", en = "Form")
    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    @Transient
    public String getDefinitionTree() {
        return definitionTree;
    }

    public void setDefinitionTree(String definitionTree) {
        this.definitionTree = definitionTree;
    }

    @Transient
    public String getDetail() {
        return Detail;
    }

    /**
     * The parameter detail differs in case from the field Detail, so the plain assignment reaches
     * the field without this.
     */
    public void setDetail(String detail) {
        Detail = detail;
    }

    /**
     * No Label annotation here either; the property is still bound by bean tools as ergebnis.
     */
    @Transient
    public String getErgebnis() {
        return Ergebnis;
    }

    /**
     * As with setDetail, the lower-case parameter lets the assignment target the capitalized field
     * directly.
     */
    public void setErgebnis(String ergebnis) {
        Ergebnis = ergebnis;
    }

    /**
     * The bean name is msgcustomform, all lower case after stripping get, because the accessor is
     * spelled that way.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Formular", en = "Form")
    public String getMsgcustomform() {
        return msgcustomform;
    }

    public void setMsgcustomform(String msgcustomform) {
        this.msgcustomform = msgcustomform;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Kennwort", en = "Password")
    public String getPassword() {
        return Password;
    }

    /**
     * The lower-case parameter password differs from the field Password, so no this is needed.
     */
    public void setPassword(String password) {
        Password = password;
    }

    /**
     * The bean property comment maps straight to the field of the same name.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Beschreibung", en = "Descritpion")
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Datei", en = "File")
    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    /**
     * Reads the capitalized field Properties under the bean name msgProperties, which keeps it
     * apart from the lower-case properties property.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Eigenschaften", en = "Properties")
    public String getMsgProperties() {
        return Properties;
    }

    /**
     * The parameter name differs from the field, so the plain assignment writes Properties.
     */
    public void setMsgProperties(String msgProperties) {
        Properties = msgProperties;
    }

    /**
     * getLabel upper-cases its whole suffix, so it builds labelPROPERTIES rather than
     * labelProperties and can never reach this property.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Spracheinstellungen", en = "Languageproperties")
    public String getLabelProperties() {
        return labelProperties;
    }

    public void setLabelProperties(String labelProperties) {
        this.labelProperties = labelProperties;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Aktivit.", en = "Activities")
    public String getActivities() {
        return activities;
    }

    public void setActivities(String activities) {
        this.activities = activities;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Link hinzuf\ufffdgen", en = "Add link")
    public String getAddSimpleUrl() {
        return addSimpleUrl;
    }

    public void setAddSimpleUrl(String addSimpleUrl) {
        this.addSimpleUrl = addSimpleUrl;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Xing hinzuf\ufffdgen", en = "Add Xing")
    public String getAddXingUrl() {
        return addXingUrl;
    }

    public void setAddXingUrl(String addXingUrl) {
        this.addXingUrl = addXingUrl;
    }

    /**
     * CalculateCPM decapitalizes to calculateCPM, since only the first character is lowered.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Kritischer Pfad berechnen", en = "Calculate CPM")
    public String getCalculateCPM() {
        return calculateCPM;
    }

    public void setCalculateCPM(String calculateCPM) {
        this.calculateCPM = calculateCPM;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Zuordnung anzeigen", en = "Check assignment")
    public String getCheckAssignment() {
        return checkAssignment;
    }

    public void setCheckAssignment(String checkAssignment) {
        this.checkAssignment = checkAssignment;
    }

    /**
     * Same field as getPropiertiesClientProfile; both pairs read and write one shared value.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Clientprofil", en = "Clientprofile")
    public String getPropertiesClientProfile() {
        return propertiesClientProfile;
    }

    /**
     * Replaces the value that both getPropertiesClientProfile and getPropiertiesClientProfile
     * return.
     */
    public void setPropertiesClientProfile(String propertiesClientProfile) {
        this.propertiesClientProfile = propertiesClientProfile;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Portalprofil l\ufffdschen", en = "Remove portalprofile")
    public String getRemovePortalProfile() {
        return removePortalProfile;
    }

    public void setRemovePortalProfile(String removePortalProfile) {
        this.removePortalProfile = removePortalProfile;
    }

    /**
     * smartform, lower-case f, is separate from smartForm further down, although both carry the
     * same texts.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Smartform", en = "Smartform")
    public String getSmartform() {
        return smartform;
    }

    public void setSmartform(String smartform) {
        this.smartform = smartform;
    }

    /**
     * newPassword, newPasswordAgain and oldPassword are independent text properties, and nothing
     * in this class compares them.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Neues Kennwort", en = "New password")
    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Neues Kennwort wiederholen", en = "Retype new password")
    public String getNewPasswordAgain() {
        return newPasswordAgain;
    }

    public void setNewPasswordAgain(String newPasswordAgain) {
        this.newPasswordAgain = newPasswordAgain;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Altes Kennwort", en = "Old password")
    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Verwaltung", en = "Administration")
    public String getAdministration() {
        return administration;
    }

    public void setAdministration(String administration) {
        this.administration = administration;
    }

    /**
     * getCreateMikiUser near the end carries the same German text; the two properties still hold
     * separate values.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Benutzer erstellen", en = "Create user")
    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Keine Prozessdefinition gew\ufffdhlt.", en = "No processdefinition selected.")
    public String getMsgNoProcessDefinitionSelected() {
        return msgNoProcessDefinitionSelected;
    }

    public void setMsgNoProcessDefinitionSelected(String msgNoProcessDefinitionSelected) {
        this.msgNoProcessDefinitionSelected = msgNoProcessDefinitionSelected;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Keine Aktivit\ufffdt gew\ufffdhlt.", en = "No node selected.")
    public String getMsgNoNodeInstanceSelected() {
        return msgNoNodeInstanceSelected;
    }

    public void setMsgNoNodeInstanceSelected(String msgNoNodeInstanceSelected) {
        this.msgNoNodeInstanceSelected = msgNoNodeInstanceSelected;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Keine Prozessinstanz gew\ufffdhlt.", en = "No processinstance selected.")
    public String getMsgNoProcessInstanceSelected() {
        return msgNoProcessInstanceSelected;
    }

    public void setMsgNoProcessInstanceSelected(String msgNoProcessInstanceSelected) {
        this.msgNoProcessInstanceSelected = msgNoProcessInstanceSelected;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Mitglied hinzuf\ufffdgen", en = "Add member")
    public String getAddMembership() {
        return addMembership;
    }

    public void setAddMembership(String addMembership) {
        this.addMembership = addMembership;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Rolle erstellen", en = "Create role")
    public String getCreateRole() {
        return createRole;
    }

    public void setCreateRole(String createRole) {
        this.createRole = createRole;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Mitglied entfernen", en = "Remove member")
    public String getRemoveMembership() {
        return removeMembership;
    }

    public void setRemoveMembership(String removeMembership) {
        this.removeMembership = removeMembership;
    }

    /**
     * Like getGetProperties, this keeps get inside the bean name, which is getPreviousVersions.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Vorherige Versionen anzeigen", en = "View previous versions")
    public String getGetPreviousVersions() {
        return getPreviousVersions;
    }

    public void setGetPreviousVersions(String getPreviousVersions) {
        this.getPreviousVersions = getPreviousVersions;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Wollen Sie sich abmelden?", en = "Do you want to log off?")
    public String getMsgConfirmEnd() {
        return msgConfirmEnd;
    }

    public void setMsgConfirmEnd(String msgConfirmEnd) {
        this.msgConfirmEnd = msgConfirmEnd;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Dokument \ufffdffnen", en = "Open document")
    public String getOpenDocument() {
        return openDocument;
    }

    public void setOpenDocument(String openDocument) {
        this.openDocument = openDocument;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Rolle hinzuf\ufffdgen", en = "Add role")
    public String getAddRole() {
        return addRole;
    }

    public void setAddRole(String addRole) {
        this.addRole = addRole;
    }

    /**
     * Bean property smartForm, case-distinct from smartform; PropertyUtils will not treat the two
     * as one.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Smartform", en = "Smartform")
    public String getSmartForm() {
        return smartForm;
    }

    public void setSmartForm(String smartForm) {
        this.smartForm = smartForm;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Addresse bearbeiten", en = "Address Properties")
    public String getAddressProperties() {
        return addressProperties;
    }

    public void setAddressProperties(String addressProperties) {
        this.addressProperties = addressProperties;
    }
    
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Bewerber erstellen", en = "Create Candidate")
    public String getCreateCandidate() {
        return createCandidate;
    }

    public void setCreateCandidate(String createCandidate) {
        this.createCandidate = createCandidate;
    }

    /**
     * The bean name follows the field, createCompany, whatever the annotation texts say.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Partner erstellen", en = "Create Partner")
    public String getCreateCompany() {
        return createCompany;
    }

    public void setCreateCompany(String createCompany) {
        this.createCompany = createCompany;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Partnerprofil erstellen", en = "Create Partnerprofile")
    public String getCreateCompanyProfile() {
        return createCompanyProfile;
    }

    public void setCreateCompanyProfile(String createCompanyProfile) {
        this.createCompanyProfile = createCompanyProfile;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Bewerber bei diesem Partner", en = "Candidates at this Partner")
    public String getShowCandidateByProvider() {
        return showCandidateByProvider;
    }

    public void setShowCandidateByProvider(String showCandidateByProvider) {
        this.showCandidateByProvider = showCandidateByProvider;
    }

    /**
     * Shares its annotation texts with getShowInstancesForCandidate; the two values stay
     * independent.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Prozessinstanzen anzeigen", en = "Show Processinstances")
    public String getShowInstancesForProvider() {
        return showInstancesForProvider;
    }

    public void setShowInstancesForProvider(String showInstancesForProvider) {
        this.showInstancesForProvider = showInstancesForProvider;
    }
    
    /**
     * getMatchingtable carries a nearly identical English text; the two properties are stored
     * separately.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Profile vergleichen", en = "Match Profiles")
    public String getMatchProfiles() {
        return matchProfiles;
    }

    public void setMatchProfiles(String matchProfiles) {
        this.matchProfiles = matchProfiles;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Profildetails", en = "Profile Properties")
    public String getProfileProperties() {
        return profileProperties;
    }

    public void setProfileProperties(String profileProperties) {
        this.profileProperties = profileProperties;
    }
    
    /**
     * getSetPending yields the bean property setPending, with setSetPending as its writer.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Bewerber zur\ufffdckstellen", en = "Set Candidate Pending")
    public String getSetPending() {
        return setPending;
    }

    public void setSetPending(String setPending) {
        this.setPending = setPending;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Anh\ufffdnge zeigen", en = "Show Attachments")
    public String getShowDocumentsForCandidate() {
        return showDocumentsForCandidate;
    }

    public void setShowDocumentsForCandidate(String showDocumentsForCandidate) {
        this.showDocumentsForCandidate = showDocumentsForCandidate;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Prozessinstanzen anzeigen", en = "Show Processinstances")
    public String getShowInstancesForCandidate() {
        return showInstancesForCandidate;
    }

    public void setShowInstancesForCandidate(String showInstancesForCandidate) {
        this.showInstancesForCandidate = showInstancesForCandidate;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Datei anh\ufffdngen", en = "Attach File")
    public String getUploadRecruiting() {
        return uploadRecruiting;
    }

    public void setUploadRecruiting(String uploadRecruiting) {
        this.uploadRecruiting = uploadRecruiting;
    }

    /**
     * The bean property is setOpen, and setSetOpen writes it.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Bewerber aktivieren", en = "Activate Candidate")
    public String getSetOpen() {
        return setOpen;
    }

    public void setSetOpen(String setOpen) {
        this.setOpen = setOpen;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Bewerber zu diesem Profil", en = "Candidates to this Profile")
    public String getShowCandidateByProviderProfile() {
        return showCandidateByProviderProfile;
    }

    public void setShowCandidateByProviderProfile(String showCandidateByProviderProfile) {
        this.showCandidateByProviderProfile = showCandidateByProviderProfile;
    }

    /**
     * The stored value is only text; no active flag is kept or toggled by these accessors.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Partnerprofil aktiv/inaktiv setzten", en = "Set Partner Profile active/inctive")
    public String getToggleActive() {
        return toggleActive;
    }

    public void setToggleActive(String toggleActive) {
        this.toggleActive = toggleActive;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Branchenkontakte", en = "Branche contacts")
    public String getBranchContacts() {
        return branchContacts;
    }

    public void setBranchContacts(String branchContacts) {
        this.branchContacts = branchContacts;
    }
    
    /**
     * Paired with branchContacts and the individual branch...Experience properties below, each
     * holding its own value.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Branche", en = "Branch")
    public String getBranchExperience() {
        return branchExperience;
    }

    /**
     * The parameter branchexperience differs in case from the field branchExperience; the
     * assignment uses this and writes the field.
     */
    public void setBranchExperience(String branchexperience) {
        this.branchExperience = branchexperience;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Prozesserf.", en = "Processexp.")
    public String getProcessExperience() {
        return processExperience;
    }

    public void setProcessExperience(String processExperience) {
        this.processExperience = processExperience;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Projektdauer", en = "Project runtime")
    public String getProjectRuntime() {
        return projectRuntime;
    }

    public void setProjectRuntime(String projectRuntime) {
        this.projectRuntime = projectRuntime;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Projektgr\ufffd\ufffde", en = "ProjectSize")
    public String getProjectSize() {
        return projectSize;
    }

    public void setProjectSize(String projectSize) {
        this.projectSize = projectSize;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "PLZ", en = "Region")
    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Ziele", en = "Revenue targets")
    public String getRevenueTargets() {
        return revenueTargets;
    }

    public void setRevenueTargets(String revenueTargets) {
        this.revenueTargets = revenueTargets;
    }
    
    /**
     * The branch...Experience getters from here carry short letter codes as both texts, and each
     * property still holds its own runtime value.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "AU", en = "Automotive")
    public String getBranchAutomotiveExperience() {
        return branchAutomotiveExperience;
    }

    public void setBranchAutomotiveExperience(String branchAutomotiveExperience) {
        this.branchAutomotiveExperience = branchAutomotiveExperience;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "CH", en = "CH")
    public String getBranchChemicExperience() {
        return branchChemicExperience;
    }

    public void setBranchChemicExperience(String branchChemicExperience) {
        this.branchChemicExperience = branchChemicExperience;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "CS", en = "CS")
    public String getBranchConsultingExperience() {
        return branchConsultingExperience;
    }

    public void setBranchConsultingExperience(String branchConsultingExperience) {
        this.branchConsultingExperience = branchConsultingExperience;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "VT", en = "VT")
    public String getBranchDefenseExperience() {
        return branchDefenseExperience;
    }

    public void setBranchDefenseExperience(String branchDefenseExperience) {
        this.branchDefenseExperience = branchDefenseExperience;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "VB", en = "VB")
    public String getBranchInsuranceExperience() {
        return branchInsuranceExperience;
    }

    public void setBranchInsuranceExperience(String branchInsuranceExperience) {
        this.branchInsuranceExperience = branchInsuranceExperience;
    }
    
    /**
     * Decapitalizing changes only the leading B, so the bean name is branchITExperience with IT
     * kept upper case.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "IT", en = "IT")
    public String getBranchITExperience() {
        return branchITExperience;
    }

    public void setBranchITExperience(String branchITExperience) {
        this.branchITExperience = branchITExperience;
    }

    /**
     * Bean tools use the accessor spelling exactly, branchMechanicalEngenieringExperience, so any
     * lookup by name must match it.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "MB", en = "MB")
    public String getBranchMechanicalEngenieringExperience() {
        return branchMechanicalEngenieringExperience;
    }

    public void setBranchMechanicalEngenieringExperience(String branchMechanicalEngenieringExperience) {
        this.branchMechanicalEngenieringExperience = branchMechanicalEngenieringExperience;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "MHP", en = "MHP")
    public String getBranchMetalWoodPaperExperience() {
        return branchMetalWoodPaperExperience;
    }

    public void setBranchMetalWoodPaperExperience(String branchMetalWoodPaperExperience) {
        this.branchMetalWoodPaperExperience = branchMetalWoodPaperExperience;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Sonstige", en = "Other")
    public String getBranchOtherExperience() {
        return branchOtherExperience;
    }

    public void setBranchOtherExperience(String branchOtherExperience) {
        this.branchOtherExperience = branchOtherExperience;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "PH", en = "PH")
    public String getBranchPharmaExperience() {
        return branchPharmaExperience;
    }

    public void setBranchPharmaExperience(String branchPharmaExperience) {
        this.branchPharmaExperience = branchPharmaExperience;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "OE", en = "OE")
    public String getBranchPublicServiceExperience() {
        return branchPublicServiceExperience;
    }

    public void setBranchPublicServiceExperience(String branchPublicServiceExperience) {
        this.branchPublicServiceExperience = branchPublicServiceExperience;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "DL", en = "DL")
    public String getBranchServiceExperience() {
        return branchServiceExperience;
    }

    public void setBranchServiceExperience(String branchServiceExperience) {
        this.branchServiceExperience = branchServiceExperience;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "SOZ", en = "SOZ")
    public String getBranchSocialExperience() {
        return branchSocialExperience;
    }

    public void setBranchSocialExperience(String branchSocialExperience) {
        this.branchSocialExperience = branchSocialExperience;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "HT", en = "HT")
    public String getBranchTechnologieExperience() {
        return branchTechnologieExperience;
    }

    public void setBranchTechnologieExperience(String branchTechnologieExperience) {
        this.branchTechnologieExperience = branchTechnologieExperience;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "HL", en = "HL")
    public String getBranchTradeExperience() {
        return branchTradeExperience;
    }

    public void setBranchTradeExperience(String branchTradeExperience) {
        this.branchTradeExperience = branchTradeExperience;
    }

    /**
     * experienceCustomerServiceCheck and experienceCustomerServiceTime are both Strings; no
     * boolean or number conversion happens here.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Kundenbetreuung", en = "Customer experience")
    public String getExperienceCustomerServiceCheck() {
        return experienceCustomerServiceCheck;
    }

    public void setExperienceCustomerServiceCheck(String experienceCustomerServiceCheck) {
        this.experienceCustomerServiceCheck = experienceCustomerServiceCheck;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Kundenbetreuung in Jahren", en = "Customer experience time")
    public String getExperienceCustomerServiceTime() {
        return experienceCustomerServiceTime;
    }

    public void setExperienceCustomerServiceTime(String experienceCustomerServiceTime) {
        this.experienceCustomerServiceTime = experienceCustomerServiceTime;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Erfahrung im Beruf", en = "Experience Job")
    public String getExpJob() {
        return expJob;
    }

    public void setExpJob(String expJob) {
        this.expJob = expJob;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Aktivit\ufffdtsfeld", en = "Field of Activity")
    public String getFieldOfActivity() {
        return fieldOfActivity;
    }

    public void setFieldOfActivity(String fieldOfActivity) {
        this.fieldOfActivity = fieldOfActivity;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Note", en = "Grade")
    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    /**
     * istEarning and sollEarning are Strings, so these accessors neither parse nor validate
     * amounts.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Ist-Einkommen", en = "Is-Earning")
    public String getIstEarning() {
        return istEarning;
    }

    public void setIstEarning(String istEarning) {
        this.istEarning = istEarning;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Personalverantwortung", en = "Managerial Responsibility")
    public String getManagerialResponsibility() {
        return managerialResponsibility;
    }

    public void setManagerialResponsibility(String managerialResponsibility) {
        this.managerialResponsibility = managerialResponsibility;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Personalverantwortung erw.", en = "Managerial Responsibility Desired")
    public String getManagerialResponsibilityDesired() {
        return managerialResponsibilityDesired;
    }

    public void setManagerialResponsibilityDesired(String managerialResponsibilityDesired) {
        this.managerialResponsibilityDesired = managerialResponsibilityDesired;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Mittelstand", en = "Middleclass")
    public String getMiddleClass() {
        return middleClass;
    }

    public void setMiddleClass(String middleClass) {
        this.middleClass = middleClass;
    }
    
    /**
     * mobility and mobilityDesired are separate properties, each with its own pair and annotation.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Umzugsbereit.", en = "Mobile")
    public String getMobility() {
        return mobility;
    }

    public void setMobility(String mobility) {
        this.mobility = mobility;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Umzug erw.", en = "Mob. desired")
    public String getMobilityDesired() {
        return mobilityDesired;
    }

    public void setMobilityDesired(String mobilityDesired) {
        this.mobilityDesired = mobilityDesired;
    }
    
    /**
     * ProjectMannTage decapitalizes to projectMannTage, the same as the field.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Projekt in Manntagen", en = "Project in Man-Days")
    public String getProjectMannTage() {
        return projectMannTage;
    }

    public void setProjectMannTage(String projectMannTage) {
        this.projectMannTage = projectMannTage;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Soll-Einkommen", en = "Reference Earning")
    public String getSollEarning() {
        return sollEarning;
    }

    public void setSollEarning(String sollEarning) {
        this.sollEarning = sollEarning;
    }

    /**
     * The four willingnessToTravel properties are independent Strings; no relation among them is
     * enforced here.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Reisewillig", en = "Willignes to travel")
    public String getWillingnessToTravel() {
        return willingnessToTravel;
    }

    public void setWillingnessToTravel(String willingnessToTravel) {
        this.willingnessToTravel = willingnessToTravel;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Reisewochen am St\ufffdck", en = "Willingness To Travel Block")
    public String getWillingnessToTravelBlock() {
        return willingnessToTravelBlock;
    }

    public void setWillingnessToTravelBlock(String willingnessToTravelBlock) {
        this.willingnessToTravelBlock = willingnessToTravelBlock;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "International", en = "International")
    public String getWillingnessToTravelInternational() {
        return willingnessToTravelInternational;
    }

    public void setWillingnessToTravelInternational(String willingnessToTravelInternational) {
        this.willingnessToTravelInternational = willingnessToTravelInternational;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Reisetage je Woche", en = "Travel Per Week")
    public String getWillingnessToTravelPerWeek() {
        return willingnessToTravelPerWeek;
    }

    public void setWillingnessToTravelPerWeek(String willingnessToTravelPerWeek) {
        this.willingnessToTravelPerWeek = willingnessToTravelPerWeek;
    }
    
    /**
     * Same texts as getTable and getCustomtable; three independent values.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Tabelle", en = "Table")
    public String getMsgcustomtable() {
        return msgcustomtable;
    }

    public void setMsgcustomtable(String msgcustomtable) {
        this.msgcustomtable = msgcustomtable;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Prozess mit diesem Partner starten?", en = "Start Process with this Partner?")
    public String getMsgProcessStart() {
        return msgProcessStart;
    }

    public void setMsgProcessStart(String msgProcessStart) {
        this.msgProcessStart = msgProcessStart;
    }
    
    /**
     * The singular recruitingCandidate further down is a separate property; the two names differ
     * only by the final s.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Bewerber", en = "Candidate")
    public String getRecruitingCandidates() {
        return recruitingCandidates;
    }

    public void setRecruitingCandidates(String recruitingCandidates) {
        this.recruitingCandidates = recruitingCandidates;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "zur\ufffdckgest. Bewerber", en = "Pending Candidates")
    public String getCandidatePending() {
        return candidatePending;
    }

    public void setCandidatePending(String candidatePending) {
        this.candidatePending = candidatePending;
    }
    
    /**
     * getRecruitingProviders carries the same annotation texts and holds a separate value.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Partner", en = "Partner")
    public String getRecruitingProvider() {
        return recruitingProvider;
    }

    public void setRecruitingProvider(String recruitingProvider) {
        this.recruitingProvider = recruitingProvider;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Partner Profil", en = "Partner Profile")
    public String getPartnerProfile() {
        return partnerProfile;
    }

    public void setPartnerProfile(String partnerProfile) {
        this.partnerProfile = partnerProfile;
    }
    
    /**
     * The bean name is matchingtable, all lower case after its first letter, matching the field.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Profile vergleichen", en = "Match profiles")
    public String getMatchingtable() {
        return matchingtable;
    }

    public void setMatchingtable(String matchingtable) {
        this.matchingtable = matchingtable;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "FT", en = "FT")
    public String getBranchFabricationExperience() {
        return branchFabricationExperience;
    }

    public void setBranchFabricationExperience(String branchFabricationExperience) {
        this.branchFabricationExperience = branchFabricationExperience;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "NG", en = "NG")
    public String getBranchFoodBeveragesExperience() {
        return branchFoodBeveragesExperience;
    }

    public void setBranchFoodBeveragesExperience(String branchFoodBeveragesExperience) {
        this.branchFoodBeveragesExperience = branchFoodBeveragesExperience;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "LO", en = "LO")
    public String getBranchLogisticsExperience() {
        return branchLogisticsExperience;
    }

    public void setBranchLogisticsExperience(String branchLogisticsExperience) {
        this.branchLogisticsExperience = branchLogisticsExperience;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "MD", en = "MD")
    public String getBranchMediaExperience() {
        return branchMediaExperience;
    }

    public void setBranchMediaExperience(String branchMediaExperience) {
        this.branchMediaExperience = branchMediaExperience;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "TX", en = "TX")
    public String getBranchTextileExperience() {
        return branchTextileExperience;
    }

    public void setBranchTextileExperience(String branchTextileExperience) {
        this.branchTextileExperience = branchTextileExperience;
    }
    
    /**
     * Held as a String like every other text here; this getter computes no count.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "true-Felder", en = "Number of matches")
    public String getCountOfMatches() {
        return countOfMatches;
    }

    public void setCountOfMatches(String countOfMatches) {
        this.countOfMatches = countOfMatches;
    }
    
    @Transient
    @com.solsarel.util.annotations.Label(de = "Adresse", en = "Address")
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
    
    /**
     * Distinct from recruitingCandidates; PropertyUtils resolves each name to its own field.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Bewerber", en = "Recruiting Candidate")
    public String getRecruitingCandidate() {
        return recruitingCandidate;
    }

    public void setRecruitingCandidate(String recruitingCandidate) {
        this.recruitingCandidate = recruitingCandidate;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Partner", en = "Partner")
    public String getRecruitingProviders() {
        return recruitingProviders;
    }

    public void setRecruitingProviders(String recruitingProviders) {
        this.recruitingProviders = recruitingProviders;
    }

    /**
     * Shares its texts with getCustom and getMsgcustomform while keeping a separate value.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Formular", en = "Form")
    public String getCustomform() {
        return customform;
    }

    public void setCustomform(String customform) {
        this.customform = customform;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Tabelle", en = "Table")
    public String getCustomtable() {
        return customtable;
    }

    public void setCustomtable(String customtable) {
        this.customtable = customtable;
    }

    /**
     * Independent of instanceStarted, which has shorter annotation texts and its own field.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Die gew\ufffdhlte Instanz wurde gestartet.", en = "The Instance was started.")
    public String getMsgInstanceStarted() {
        return msgInstanceStarted;
    }

    public void setMsgInstanceStarted(String msgInstanceStarted) {
        this.msgInstanceStarted = msgInstanceStarted;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Kennwort wurde ge\ufffdndert.", en = "Password changed")
    public String getMsgPasswordChanged() {
        return msgPasswordChanged;
    }

    public void setMsgPasswordChanged(String msgPasswordChanged) {
        this.msgPasswordChanged = msgPasswordChanged;
    }

    /**
     * Only stores the message text; no password comparison happens in this class.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Die Kennw\ufffdrter stimmen nicht \ufffdberein.", en = "Passwords dont match.")
    public String getMsgPasswordsDoNotMatch() {
        return msgPasswordsDoNotMatch;
    }

    public void setMsgPasswordsDoNotMatch(String msgPasswordsDoNotMatch) {
        this.msgPasswordsDoNotMatch = msgPasswordsDoNotMatch;
    }

    /**
     * Carries the same texts as getReportInstance; the annotation does not tell the two apart.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Report", en = "Report")
    public String getReportDefinition() {
        return reportDefinition;
    }

    public void setReportDefinition(String reportDefinition) {
        this.reportDefinition = reportDefinition;
    }

    /**
     * The weekday pairs from here on follow the field spellings exactly, and each holds its own
     * value.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Freitag", en = "Fryday")
    public String getFriday() {
        return friday;
    }

    public void setFriday(String friday) {
        this.friday = friday;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Montag", en = "Monday")
    public String getMonday() {
        return monday;
    }

    public void setMonday(String monday) {
        this.monday = monday;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Samstag", en = "Saturday")
    public String getSaturday() {
        return saturday;
    }

    public void setSaturday(String saturday) {
        this.saturday = saturday;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Sonntag", en = "Sunday")
    public String getSunday() {
        return sunday;
    }

    public void setSunday(String sunday) {
        this.sunday = sunday;
    }

    /**
     * The bean property is thuesday, spelled as in the field and accessors, and any lookup by name
     * must use that spelling.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Dienstag", en = "Thuesday")
    public String getThuesday() {
        return thuesday;
    }

    public void setThuesday(String thuesday) {
        this.thuesday = thuesday;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Donnerstag", en = "Thursday")
    public String getThursday() {
        return thursday;
    }

    public void setThursday(String thursday) {
        this.thursday = thursday;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Mittwoch", en = "Wednesday")
    public String getWednesday() {
        return wednesday;
    }

    public void setWednesday(String wednesday) {
        this.wednesday = wednesday;
    }

    /**
     * advertise and trading each back one pair here, separate from the item-creation properties
     * that follow.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Werbung", en = "Advertise")
    public String getAdvertise() {
        return advertise;
    }

    public void setAdvertise(String advertise) {
        this.advertise = advertise;
    }

    /**
     * The bean name stays all lower case, createadvertiseitem, because the accessor is
     * getCreateadvertiseitem.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Erzeuge Werbeeintrag", en = "Create Advertise")
    public String getCreateadvertiseitem() {
        return createadvertiseitem;
    }

    public void setCreateadvertiseitem(String createadvertiseitem) {
        this.createadvertiseitem = createadvertiseitem;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Lesezeichen erzeugen", en = "Create Bookmark")
    public String getCreateBookmark() {
        return createBookmark;
    }

    public void setCreateBookmark(String createBookmark) {
        this.createBookmark = createBookmark;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Erzeuge Magazin", en = "Create Magazin")
    public String getCreateMagazin() {
        return createMagazin;
    }

    public void setCreateMagazin(String createMagazin) {
        this.createMagazin = createMagazin;
    }

    /**
     * Its German text matches getCreateUser, but the two properties are stored in separate fields.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Benutzer erstellen", en = "Create User")
    public String getCreateMikiUser() {
        return createMikiUser;
    }

    public void setCreateMikiUser(String createMikiUser) {
        this.createMikiUser = createMikiUser;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Markiere ungewollten Inhalt", en = "Create Red Flag")
    public String getCreateRedFlag() {
        return createRedFlag;
    }

    public void setCreateRedFlag(String createRedFlag) {
        this.createRedFlag = createRedFlag;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Slide erzeugen", en = "Create Slide")
    public String getCreateSlide() {
        return createSlide;
    }

    public void setCreateSlide(String createSlide) {
        this.createSlide = createSlide;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Story erzeugen", en = "Create Story")
    public String getCreateStory() {
        return createStory;
    }

    public void setCreateStory(String createStory) {
        this.createStory = createStory;
    }

    /**
     * The bean name is createtradingitem, lower case throughout, following the accessor spelling.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Produkt hinzuf\ufffdgen", en = "Add Product")
    public String getCreatetradingitem() {
        return createtradingitem;
    }

    public void setCreatetradingitem(String createtradingitem) {
        this.createtradingitem = createtradingitem;
    }

    /**
     * No Label annotation here, so reflection finds no German or English text for editorial.
     */
    @Transient
    public String getEditorial() {
        return editorial;
    }

    public void setEditorial(String editorial) {
        this.editorial = editorial;
    }

    /**
     * The getGet... accessors in this stretch keep get inside their bean names, for example
     * getCommentsByUser.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Kommentar dieses Benutzers", en = "Comments By This User")
    public String getGetCommentsByUser() {
        return getCommentsByUser;
    }

    public void setGetCommentsByUser(String getCommentsByUser) {
        this.getCommentsByUser = getCommentsByUser;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Magazine mit Schreiberechtigung", en = "Magazins With Writepermission")
    public String getGetMagazinesWithWritePermissions() {
        return getMagazinesWithWritePermissions;
    }

    public void setGetMagazinesWithWritePermissions(String getMagazinesWithWritePermissions) {
        this.getMagazinesWithWritePermissions = getMagazinesWithWritePermissions;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Zeige Red Flags", en = "Show Red Flags")
    public String getGetRedFlags() {
        return getRedFlags;
    }

    public void setGetRedFlags(String getRedFlags) {
        this.getRedFlags = getRedFlags;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Slides zu diesem Tag", en = "Slides For This Tag")
    public String getGetSlidesByTag() {
        return getSlidesByTag;
    }

    public void setGetSlidesByTag(String getSlidesByTag) {
        this.getSlidesByTag = getSlidesByTag;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Storys zu diesem Tag", en = "Storys For This Tag")
    public String getGetStoriesByTag() {
        return getStoriesByTag;
    }

    public void setGetStoriesByTag(String getStoriesByTag) {
        this.getStoriesByTag = getStoriesByTag;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Usertags", en = "Tags for User")
    public String getGetTaggingForUser() {
        return getTaggingForUser;
    }

    public void setGetTaggingForUser(String getTaggingForUser) {
        this.getTaggingForUser = getTaggingForUser;
    }

    /**
     * getTags further down carries the same texts; PropertyUtils resolves getTags and tags to
     * different fields.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Alle Tags", en = "All Tags")
    public String getGetTags() {
        return getTags;
    }

    public void setGetTags(String getTags) {
        this.getTags = getTags;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Tags zur Slide", en = "Tags for Slide")
    public String getGetTagsBySlide() {
        return getTagsBySlide;
    }

    public void setGetTagsBySlide(String getTagsBySlide) {
        this.getTagsBySlide = getTagsBySlide;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Abstimmungen des Users", en = "Votings for this User")
    public String getGetVotingsByUser() {
        return getVotingsByUser;
    }

    public void setGetVotingsByUser(String getVotingsByUser) {
        this.getVotingsByUser = getVotingsByUser;
    }

    /**
     * Separate from removeUser and the other remove... properties; each pair writes only its own
     * field.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "L\ufffdschen", en = "Remove")
    public String getRemove() {
        return remove;
    }

    public void setRemove(String remove) {
        this.remove = remove;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Ergebniss", en = "Result")
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "User sperren/entsperren", en = "Bock/Unblock User")
    public String getSwitchBlocking() {
        return switchBlocking;
    }

    public void setSwitchBlocking(String switchBlocking) {
        this.switchBlocking = switchBlocking;
    }

    /**
     * Bean property tags, distinct from getTags, which is the bean name of the getGetTags
     * accessor.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Alle Tags", en = "All Tags")
    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Verkauf", en = "Trading")
    public String getTrading() {
        return trading;
    }

    public void setTrading(String trading) {
        this.trading = trading;
    }

    /**
     * The bean name usertree comes from the accessor, the same as the field.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Benutzer", en = "Usertree")
    public String getUsertree() {
        return usertree;
    }

    public void setUsertree(String usertree) {
        this.usertree = usertree;
    }

    /**
     * Its field sits in the middle of the class; the accessors are placed here with the context
     * group.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Suchname", en = "Searchname")
    public String getSearchField() {
        return searchField;
    }

    public void setSearchField(String searchField) {
        this.searchField = searchField;
    }

    /**
     * Starts the context-role accessors; each one returns its field directly, with no derived
     * value.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Context-Rolle hinzuf\ufffdgen", en = "Add Context-Role")
    public String getAddContextRolePermission() {
        return addContextRolePermission;
    }

    public void setAddContextRolePermission(String addContextRolePermission) {
        this.addContextRolePermission = addContextRolePermission;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Context-Rolle entfernen", en = "Remove Context-Role")
    public String getRemoveContextRolePermission() {
        return removeContextRolePermission;
    }

    public void setRemoveContextRolePermission(String removeContextRolePermission) {
        this.removeContextRolePermission = removeContextRolePermission;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Context-Id \ufffdbertragen", en = "Choose as Context-Id")
    public String getSelectContextId() {
        return selectContextId;
    }

    public void setSelectContextId(String selectContextId) {
        this.selectContextId = selectContextId;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Context-Roles", en = "Context-Roles")
    public String getGetContextRolePermissions() {
        return getContextRolePermissions;
    }

    public void setGetContextRolePermissions(String getContextRolePermissions) {
        this.getContextRolePermissions = getContextRolePermissions;
    }

    /**
     * Reads the field getAllContextRolePermissions but exposes it as allGetContextRolePermissions,
     * so lookups by the field's name find nothing.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Alle Context-Rollen", en = "All Context-Roles")
    public String getAllGetContextRolePermissions() {
        return getAllContextRolePermissions;
    }

    /**
     * The parameter shares the field's name, so the assignment uses this to reach
     * getAllContextRolePermissions.
     */
    public void setAllGetContextRolePermissions(String getAllContextRolePermissions) {
        this.getAllContextRolePermissions = getAllContextRolePermissions;
    }

    /**
     * The bean property search maps directly to its field; it is separate from searchField and
     * searchResult.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "suchen", en = "search")
    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Details", en = "Details")
    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    /**
     * The annotation texts differ in wording from the password properties above; this is an
     * independent value.
     */
    @Transient
    @com.solsarel.util.annotations.Label(de = "Password vergessen", en = "Forgot Password")
    public String getForgotPassword() {
        return forgotPassword;
    }

    public void setForgotPassword(String forgotPassword) {
        this.forgotPassword = forgotPassword;
    }

    @Transient
    @com.solsarel.util.annotations.Label(de = "Suchergebnis", en = "Search Result")
    public String getSearchResult() {
        return searchResult;
    }

    public void setSearchResult(String searchResult) {
        this.searchResult = searchResult;
    }
}
