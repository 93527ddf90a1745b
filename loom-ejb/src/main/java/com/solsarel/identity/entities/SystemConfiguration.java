/*
 * Holds the application-wide settings as one persisted entity in LOOM_SYSTEMCONFIGURATION. The
 * table uses single-table inheritance with a string CLASS discriminator, and this class writes
 * "CONF" into it. Mapping and @Label display captions sit on the getters, so most members are
 * plain field read/write pairs. Free-form extra settings live as SystemConfigurationProperty rows
 * that point back here and are loaded eagerly with the configuration. Two getters add logic:
 * getStartTLS turns a missing value into false, and getDmsProvider is not persisted but reads a
 * deployment property on every call.
 */
package com.solsarel.identity.entities;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.BasicEntityImpl;
import com.solsarel.dms.entities.DocumentConnector;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.ClassXmlAdapter;

import java.util.Set;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@Table(name = "LOOM_SYSTEMCONFIGURATION")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("CONF")
@XmlRootElement
public class SystemConfiguration extends BasicEntityImpl implements SystemConfigurationInterface {

  // ******************************************************************
  // CONSTANTS
  // ******************************************************************
  private static final long                        serialVersionUID = 6472297643476699690L;

  // ******************************************************************
  // ATTRIBUTES
  // ******************************************************************

  private Long                                     debugLevel;

  private Boolean                                  invocationProfiling;

  private Boolean                                  exceptionProfiling;

  /**
   * The three permission flags start as false on a new instance instead of null, unlike the other
   * Boolean settings, which start as null until set.
   */
  private Boolean                                  permissionRead   = false;
  private Boolean                                  permissionWrite  = false;
  private Boolean                                  permissionExecute = false;

  private String                                   defaultEmail;

  private Boolean                                  notifyByMail;

  private Boolean                                  notifyByMailIfNotPreviousActor;

  private String                                   taskMailLinkTarget;

  private Boolean                                  ignoreLDAPAuthentification;

  private String                                   principalDNPrefix;

  private String                                   principalDNSuffix;

  private String                                   rSSLink;

  private Long                                     maxAttachmentSize;

  private Long                                     maxFileUploadSize;

  /**
   * A new instance starts with -1 here and 25 for maxProcessCount. A loaded row overwrites both
   * with whatever is stored.
   */
  private Long                                     maxUserCount     = -1L;

  private Long                                     maxProcessCount  = 25L;

  /**
   * This is the inverse side of the relation. The foreign key is written from
   * SystemConfigurationProperty.systemConfiguration, so adding a property to this set alone does
   * not link it in the database.
   */
  private Set<SystemConfigurationProperty>         systemConfigurationProperties;

  private String                                   licenceKey;

  private Long                                     maxClusterMemberCount;

  /**
   * Stores a Class object rather than an instance. Only types assignable to DocumentConnector fit
   * the declared bound.
   */
  private Class< ? extends DocumentConnector>      documentConnectorClass;

  private Long                                     documentVersioning;

  private String                                   theme;
  private String									               sixTheme;
  
  /**
   * May be null in memory; getStartTLS hides that from readers.
   */
  private Boolean					                         startTLS;
 
  private String					                         dispositionNotificationTo;

  private String linkManufacturerLogo;

  private String                                   supportContact;

  private String                                   clientSlogan;
  
  private String environment;

private Boolean notifyAsignee;
  // ******************************************************************
  // GETTER AND SETTER
  // ******************************************************************

  public String getClientSlogan()
  {
    return clientSlogan;
  }

  public void setClientSlogan(String clientSlogan)
  {
    this.clientSlogan = clientSlogan;
  }
  
  @Label( de = "Debug Level", en="Debug level")
  public Long getDebugLevel() {
    return debugLevel;
  }

  public void setDebugLevel(Long debugLevel) {
    this.debugLevel = debugLevel;
  }
  
  @Label( de = "Exception Profiling", en="Exception profiling")
  public Boolean getExceptionProfiling() {
    return exceptionProfiling;
  }

  public void setExceptionProfiling(Boolean exceptionProfiling) {
    this.exceptionProfiling = exceptionProfiling;
  }

  @Label( de = "Invocation Profiling", en="Invocation profiling")
  public Boolean getInvocationProfiling() {
    return invocationProfiling;
  }

  public void setInvocationProfiling(Boolean invocationProfiling) {
    this.invocationProfiling = invocationProfiling;
  }

  public Long getMaxAttachmentSize() {
    return maxAttachmentSize;
  }

  public void setMaxAttachmentSize(Long maxAttachmentSize) {
    this.maxAttachmentSize = maxAttachmentSize;
  }

  @Label( de = "Max. Dateigr\ufffd\ufffde", en="Max Filesize")
  public Long getMaxFileUploadSize() {
    return maxFileUploadSize;
  }

  public void setMaxFileUploadSize(Long maxFileUploadSize) {
    this.maxFileUploadSize = maxFileUploadSize;
  }
  
  @Label( de = "RSS-Link", en="RSS-Link")
  public String getRSSLink() {
    return rSSLink;
  }

  /**
   * The setter name and getter name make the bean property "RSSLink", while the backing field is
   * rSSLink.
   */
  public void setRSSLink(String link) {
    this.rSSLink = link;
  }

  @Label( de = "Max. Prozessanzahl", en="Max. processcount")
  public Long getMaxProcessCount() {
    return maxProcessCount;
  }

  public void setMaxProcessCount(Long maxProcessCount) {
    this.maxProcessCount = maxProcessCount;
  }

  @Label( de = "Max. Benutzeranzahl", en="Max. usercount")
  public Long getMaxUserCount() {
    return maxUserCount;
  }

  public void setMaxUserCount(Long maxUserCount) {
    this.maxUserCount = maxUserCount;
  }

  @Label( de = "Lizenzschl\ufffdssel", en="License key")
  public String getLicenceKey() {
    return licenceKey;
  }

  public void setLicenceKey(String licenceKey) {
    this.licenceKey = licenceKey;
  }
  
  /**
   * Eager fetch loads every property row whenever a configuration is loaded, so
   * getSystemConfigurationProperties can be read after the persistence session has closed.
   * mappedBy names the field on SystemConfigurationProperty that owns the link.
   */
  @OneToMany( mappedBy = "systemConfiguration", fetch = FetchType.EAGER)  
  @Label( de = "Einstellungen", en="Properties")
  public Set<SystemConfigurationProperty> getSystemConfigurationProperties() {
    return systemConfigurationProperties;
  }

  public void setSystemConfigurationProperties(Set<SystemConfigurationProperty> systemConfigurationProperties) {
    this.systemConfigurationProperties = systemConfigurationProperties;
  }
  
  @Label( de = "Max. Clustergr\ufffd\ufffde", en="Max. count clustermember")
  public Long getMaxClusterMemberCount() {
    return maxClusterMemberCount;
  }

  public void setMaxClusterMemberCount(Long maxClusterMemberCount) {
    this.maxClusterMemberCount = maxClusterMemberCount;
  }

  /**
   * XML marshalling turns the Class value into text through ClassXmlAdapter and back on
   * unmarshalling, because JAXB cannot bind a Class directly.
   */
  @XmlJavaTypeAdapter(ClassXmlAdapter.class)
  @Label( de = "Dokument-Konnektor", en="Document connector")
  public Class< ? extends DocumentConnector> getDocumentConnectorClass() {
    return documentConnectorClass;
  }

  public void setDocumentConnectorClass(Class< ? extends DocumentConnector> documentConnectorClass) {
    this.documentConnectorClass = documentConnectorClass;
  }
  
  @Label( de = "Dokument-Versionierung", en="Document versioning")
  public Long getDocumentVersioning() {
    return documentVersioning;
  }

  public void setDocumentVersioning(Long documentVersioning) {
    this.documentVersioning = documentVersioning;
  }

  @Label( de = "Theme", en="Theme")
  public String getTheme() {
    return theme;
  }

  public void setTheme(String theme) {
    this.theme = theme;
  }
  
  /**
   * sixTheme is kept apart from theme and is reachable only through this class, not through
   * SystemConfigurationInterface.
   */
  public String getSixTheme()
  {
    return sixTheme;
  }

  public void setSixTheme(String sixTheme)
  {
    this.sixTheme = sixTheme;
  }
 
  /**
   * The permission accessors exist only on this class. Code that holds the interface type cannot
   * reach them.
   */
  public Boolean getPermissionExecute()
  {
    return permissionExecute;
  }

  public void setPermissionExecute(Boolean permissionExecute)
  {
    this.permissionExecute = permissionExecute;
  }

  
  public Boolean getPermissionRead()
  {
    return permissionRead;
  }
  
  public void setPermissionRead(Boolean permissionRead) 
  {
    this.permissionRead = permissionRead;
  }
  
  public Boolean getPermissionWrite() 
  {
    return permissionWrite;
  }

  public void setPermissionWrite(Boolean permissionWrite) 
  {
    this.permissionWrite = permissionWrite;
  }
 
  public String getDefaultEmail() 
  {
    return defaultEmail;
  }

  public void setDefaultEmail(String defaultEmail) 
  {
    this.defaultEmail = defaultEmail;
  }
  
  public String getSupportContact() 
  {
    return supportContact;
  }

  public void setSupportContact(String supportContact) 
  {
    this.supportContact = supportContact;
  }

  public String getLinkManufacturerLogo() 
  {
    return linkManufacturerLogo;
  }

  public void setLinkManufacturerLogo(String linkManufacturerLogo) 
  {
    this.linkManufacturerLogo = linkManufacturerLogo;
  }

  public Boolean getNotifyByMail() 
  {
    return notifyByMail;
  }

  public void setNotifyByMail(Boolean notifyByMail) 
  {
    this.notifyByMail = notifyByMail;
  }
  
  public Boolean getNotifyByMailIfNotPreviousActor()
  {
    return notifyByMailIfNotPreviousActor;
  }

  public void setNotifyByMailIfNotPreviousActor(Boolean notifyByMailIfNotPreviousActor)
  {
    this.notifyByMailIfNotPreviousActor = notifyByMailIfNotPreviousActor;
  }
  
  public Boolean getIgnoreLDAPAuthentification() 
  {
    return ignoreLDAPAuthentification;
  }

  public void setIgnoreLDAPAuthentification(Boolean ignoreLDAPAuthentification) 
  {
    this.ignoreLDAPAuthentification = ignoreLDAPAuthentification;
  }

  public String getPrincipalDNPrefix() 
  {
    return principalDNPrefix;
  }

  public void setPrincipalDNPrefix(String principalDNPrefix) 
  {
    this.principalDNPrefix = principalDNPrefix;
  }
  
  public String getPrincipalDNSuffix() 
  {
    return principalDNSuffix;
  }

  public void setPrincipalDNSuffix(String principalDNSuffix) 
  {
    this.principalDNSuffix = principalDNSuffix;
  }
  
  /**
   * Returns false when no value has been stored. For example, a row with no starttls value yields
   * false, while an explicit TRUE yields TRUE, so callers never need a null check.
   */
  public Boolean getStartTLS() {
	if(startTLS!=null){
		return startTLS;
	}
	else{
		return(false);
	}
  }

  public void setStartTLS(Boolean startTLS) {
      this.startTLS = startTLS;
  }
  
  public String getDispositionNotificationTo(){
	  return this.dispositionNotificationTo;
  }

  public void setDispositionNotificationTo(String dispositionNotificationTo){
	  this.dispositionNotificationTo=dispositionNotificationTo;
  }

  public Boolean getNotifyAsignee()
  {
    return notifyAsignee;
  }

  @Override
  public void setNotifyAsignee(Boolean notifyAsignee)
  {
    this.notifyAsignee = notifyAsignee;
  }
  
  public String getTaskMailLinkTarget() 
  {
    return this.taskMailLinkTarget;
  }

  public void setTaskMailLinkTarget(String taskmaillinktarget) 
  {
    this.taskMailLinkTarget = taskmaillinktarget;
  }

  @Transient
  public String getDmsProvider() {
    return DefaultConfiguration.getPropertyValue("dms-provider");
  }

  /**
   * Accepts and discards the value. Calling it leaves getDmsProvider's result unchanged, since
   * that result always comes from DefaultConfiguration.
   */
  public void setDmsProvider(String dmsProvider) {

  }

  public String getEnvironment()
  {
    return environment;
  }

  public void setEnvironment(String environment)
  {
    this.environment = environment;
  }

}
