/*
 * Declares the accessor contract that SystemConfiguration implements and that callers can program
 * against in place of the entity class. It pairs each setting's getter with a setter, attaches
 * @Label captions to some getters, and puts column mappings on the STARTTLS and disposition
 * getters. Two constants name the authentication types LDAP and DB. Theme variants, permission
 * flags, attachment size and the DMS provider are not part of this contract.
 */
package com.solsarel.identity.entities;

import com.solsarel.base.BasicEntity;
import com.solsarel.dms.entities.DocumentConnector;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.ClassXmlAdapter;

import java.util.Set;

import javax.persistence.Column;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public interface SystemConfigurationInterface extends BasicEntity {

  /**
   * String codes for the two authentication kinds. Comparisons against them must match the exact
   * upper-case text.
   */
  public final static String              AUTHENTICATION_TYPE_LDAP = "LDAP";
  public final static String              AUTHENTICATION_TYPE_DB   = "DB";

  @Label( de = "Debug-Level", en="Debug level")
  Long getDebugLevel();

  void setDebugLevel(Long debugLevel);

  @Label( de = "Exception Profiling", en="Exception profiling")
  Boolean getExceptionProfiling();

  void setExceptionProfiling(Boolean exceptionProfiling);

  @Label( de = "Invocation Profiling", en="Invocation profiling")
  Boolean getInvocationProfiling();

  void setInvocationProfiling(Boolean invocationProfiling);
  
  /**
   * The captions here can differ from the ones on the implementing getters; for example the
   * English text is "Max. filesize" here and "Max Filesize" on the class.
   */
  @Label( de = "Max. Dateigr\ufffd\ufffde", en="Max. filesize")
  Long getMaxFileUploadSize();

  void setMaxFileUploadSize(Long maxFileUploadSize);
  
  @Label( de = "RSS-Link", en="RSS-link")
  String getRSSLink();

  void setRSSLink(String link);

  @Label( de = "Max. Prozessanzahl", en="Max. processcount")
  Long getMaxProcessCount();

  void setMaxProcessCount(Long maxProcessCount);

  @Label( de = "Max. Benutzeranzahl", en="Max. usercount")
  Long getMaxUserCount();

  void setMaxUserCount(Long maxUserCount);
  
  @Label( de = "Lizenzschl\ufffdssel", en="License key")
  String getLicenceKey();

  void setLicenceKey(String licenceKey);

  @Label( de = "Einstellungen", en="Properties")
  Set<SystemConfigurationProperty> getSystemConfigurationProperties();

  void setSystemConfigurationProperties(Set<SystemConfigurationProperty> systemConfigurationProperties);
  
  @Label( de = "Max. Clustergr\ufffd\ufffde", en="Max. count clustermember")
  Long getMaxClusterMemberCount();

  void setMaxClusterMemberCount(Long maxClusterMemberCount);

  /**
   * Declares the adapter on the interface getter too, so the Class value is also turned into text
   * through ClassXmlAdapter when marshalled.
   */
  @XmlJavaTypeAdapter(ClassXmlAdapter.class)
  @Label( de = "Dokument-Konnektor", en="Document connector")
  Class< ? extends DocumentConnector> getDocumentConnectorClass();

  void setDocumentConnectorClass(Class< ? extends DocumentConnector> documentConnectorClass);
  
  /**
   * This German caption reads "Document-Versionierung", while the implementing getter uses
   * "Dokument-Versionierung".
   */
  @Label(de = "Document-Versionierung", en="Document-versioning")
  Long getDocumentVersioning();

  void setDocumentVersioning(Long documentVersioning);

  String getTheme();

  void setTheme(String theme);
  

  String getDefaultEmail();
  
  void setDefaultEmail(String defaultEmail);
  
  Boolean getNotifyByMail();

  void setNotifyByMail(Boolean notifyByMail);
  
  Boolean getNotifyByMailIfNotPreviousActor();
  
  void setNotifyByMailIfNotPreviousActor(Boolean notifyByMailIfNotPreviousActor);
  
  String getClientSlogan();
  
  void setClientSlogan(String clientSlogan);
  
  Boolean getIgnoreLDAPAuthentification();

  void setIgnoreLDAPAuthentification(Boolean ignoreLDAPAuthentification);

  String getPrincipalDNPrefix();

  void setPrincipalDNPrefix(String principalDNPrefix);
  
  String getPrincipalDNSuffix();

  void setPrincipalDNSuffix(String principalDNSuffix);
  
  /**
   * Declares the column as starttls and not nullable. The implementing getter matches that by
   * returning false in place of null.
   */
  @Column(name="starttls", nullable = false)
  Boolean getStartTLS();
  
  void setStartTLS(Boolean startTLS);
  
  /**
   * Maps to a column named disposition that may stay empty, so implementations may return null
   * here.
   */
  @Column(name="disposition", nullable = true)
  String getDispositionNotificationTo();
  
  void setDispositionNotificationTo(String dispositionNotificationTo);

  Boolean getNotifyAsignee();

  void setNotifyAsignee(Boolean notifyAsignee);
  
  String getTaskMailLinkTarget();

  void setTaskMailLinkTarget(String taskMailLinkTarget);

  String getLinkManufacturerLogo();

  void setLinkManufacturerLogo(String linkManufacturerLogo);

  String getSupportContact();

  void setSupportContact(String supportContact);
  
  String getEnvironment();

  void setEnvironment(String environment);
}
