/*
 * Persists the per-client settings as one row of the inherited table under discriminator CLIENT:
 * login and directory options, a branding name, task list and notification flags, the default
 * locale, cloud storage and queue settings, and outgoing mail server data. Hibernate keeps
 * instances in its second-level cache with a transactional strategy, so reads may be served from
 * that cache. Annotations sit on getters, so JPA maps each getter/setter pair as a property and
 * reads and writes through them.
 */
package com.solsarel.identity.entities;

import com.solsarel.DefaultConfiguration;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;
import com.solsarel.util.jaxb.LocaleXmlAdapter;

import java.util.Locale;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The settings of a client (tenant): LDAP login, OEM appearance, default language and mail address,
 * outgoing mail server and AWS storage. Stored with the other SystemConfiguration rows.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@DiscriminatorValue("CLIENT")
@XmlRootElement
public class ClientProfile extends UserProfile implements ClientProfileInterface {

  private static final long serialVersionUID = -2287610341954829132L;
  private String authentication;
  private String ldapHost;
  /**
   * The LDAP port is kept as text, while smtpPort below is a number.
   */
  private String ldapPort;
  private String authenticationType;
  /**
   * New profiles start with this delegation expression; a value loaded from the database replaces
   * it.
   */
  private String delegationExpression = "processmanager";
  private String factoryInitial;
  private String oemName;
  /**
   * Starts false, whereas notifyByGroupEmailAddress and smtpAuth start null, so callers must treat
   * null as a separate case for those two.
   */
  private Boolean myTasksListWithoutPooledTasks = false;
  private Boolean notifyByGroupEmailAddress;
  /**
   * Defaults to the system-wide default locale until a stored value replaces it.
   */
  private Locale defaultLanguage = DefaultConfiguration.SYSTEM_DEFAULT_LOCALE;
  private Group notifyOnMailException;
  private String s3BucketName;
  private String sqsQueueUrl;
  private String clientId;
  private String clientSecret;
  private String awsRegion;
  private String smtpHost;
  /**
   * Boxed, so an unset port is null.
   */
  private Long smtpPort;
  private String smtpUser;
  private String smtpPassword;
  private Boolean smtpAuth;

  public String getAuthentication() {
    return authentication;
  }

  public void setAuthentication(String authentication) {
    this.authentication = authentication;
  }

  public String getLdapHost() {
    return ldapHost;
  }

  public void setLdapHost(String ldapHost) {
    this.ldapHost = ldapHost;
  }

  public String getLdapPort() {
    return ldapPort;
  }

  public void setLdapPort(String ldapPort) {
    this.ldapPort = ldapPort;
  }

  public String getAuthenticationType() {
    return authenticationType;
  }

  public void setAuthenticationType(String authenticationType) {
    this.authenticationType = authenticationType;
  }

  /**
   * Overrides an inherited declaration, so code that holds the profile as a supertype reaches this
   * field.
   */
  @Override
  public String getDelegationExpression() {
    return delegationExpression;
  }

  public void setDelegationExpression(String delegationExpression) {
    this.delegationExpression = delegationExpression;
  }

  public String getFactoryInitial() {
    return factoryInitial;
  }

  public void setFactoryInitial(String factoryInitial) {
    this.factoryInitial = factoryInitial;
  }

  public String getOemName() {
    return oemName;
  }

  public void setOemName(String oemName) {
    this.oemName = oemName;
  }

  public Boolean getMyTasksListWithoutPooledTasks() {
    return myTasksListWithoutPooledTasks;
  }

  public void setMyTasksListWithoutPooledTasks(Boolean myTasksListWithoutPooledTasks) {
    this.myTasksListWithoutPooledTasks = myTasksListWithoutPooledTasks;
  }

  public Boolean getNotifyByGroupEmailAddress() {
    return notifyByGroupEmailAddress;
  }

  public void setNotifyByGroupEmailAddress(Boolean notifyByGroupEmailAddress) {
    this.notifyByGroupEmailAddress = notifyByGroupEmailAddress;
  }

  /**
   * In XML the locale is converted by LocaleXmlAdapter instead of being written as a bean.
   */
  @XmlJavaTypeAdapter(value = LocaleXmlAdapter.class)
  public Locale getDefaultLanguage() {
    return defaultLanguage;
  }

  public void setDefaultLanguage(Locale defaultLanguage) {
    this.defaultLanguage = defaultLanguage;
  }

  /**
   * A group referenced by foreign key; in XML it is written as a string by Entity2StringXMLAdapter
   * instead of as a nested group.
   */
  @ManyToOne
  @XmlJavaTypeAdapter(value = Entity2StringXMLAdapter.class)
  public Group getNotifyOnMailException() {
    return notifyOnMailException;
  }

  public void setNotifyOnMailException(Group notifyOnMailException) {
    this.notifyOnMailException = notifyOnMailException;
  }

  public String getS3BucketName() {
    return s3BucketName;
  }

  public void setS3BucketName(String s3BucketName) {
    this.s3BucketName = s3BucketName;
  }

  public String getSqsQueueUrl() {
    return sqsQueueUrl;
  }

  public void setSqsQueueUrl(String sqsQueueUrl) {
    this.sqsQueueUrl = sqsQueueUrl;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public void setClientSecret(String clientSecret) {
    this.clientSecret = clientSecret;
  }

  public String getAwsRegion() {
    return awsRegion;
  }

  public void setAwsRegion(String awsRegion) {
    this.awsRegion = awsRegion;
  }

  public String getSmtpHost() {
    return smtpHost;
  }

  public void setSmtpHost(String smtpHost) {
    this.smtpHost = smtpHost;
  }

  public Long getSmtpPort() {
    return smtpPort;
  }

  public void setSmtpPort(Long smtpPort) {
    this.smtpPort = smtpPort;
  }

  public String getSmtpUser() {
    return smtpUser;
  }

  public void setSmtpUser(String smtpUser) {
    this.smtpUser = smtpUser;
  }

  public String getSmtpPassword() {
    return smtpPassword;
  }

  public void setSmtpPassword(String smtpPassword) {
    this.smtpPassword = smtpPassword;
  }

  /**
   * Returns a Boolean that may be null; unboxing it directly, for example in an if, throws
   * NullPointerException when the value is unset.
   */
  public Boolean getSmtpAuth() {
    return smtpAuth;
  }

  public void setSmtpAuth(Boolean smtpAuth) {
    this.smtpAuth = smtpAuth;
  }

}
