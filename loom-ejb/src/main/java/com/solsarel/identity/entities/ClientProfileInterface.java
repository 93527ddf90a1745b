/*
 * Contract for client-level profile settings, extending UserProfileInterface with authentication
 * and LDAP connection values, default permission flags, OEM naming, task-list and notification
 * switches, a default Locale, storage and queue settings with client credentials, and SMTP
 * settings. Several members re-declare inherited accessors with @Override, which leaves their
 * contract unchanged. Flags use Boolean objects, so implementations can hold null as "not set",
 * apart from false. The SMTP values have getters only, so they are read-only through this
 * interface.
 */
package com.solsarel.identity.entities;

import com.solsarel.util.jaxb.Entity2StringXMLAdapter;
import com.solsarel.util.jaxb.LocaleXmlAdapter;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public interface ClientProfileInterface extends UserProfileInterface {

    @XmlJavaTypeAdapter(value = Entity2StringXMLAdapter.class)
    public String getAuthentication();

    /**
     * Authentication and LDAP values are plain strings, the port included, so callers must parse
     * and validate them themselves.
     */
    public void setAuthentication(String authentication);

    public String getLdapHost();

    public void setLdapHost(String ldapHost);

    public String getLdapPort();

    public void setLdapPort(String ldapPort);

    public String getAuthenticationType();

    public void setAuthenticationType(String authenticationType);

    /**
     * Re-declared from UserProfileInterface, as are the principal DN prefix and suffix below.
     */
    @Override
    public String getDelegationExpression();

    @Override
    public void setDelegationExpression(String delegationExpression);

    public String getFactoryInitial();

    public void setFactoryInitial(String factoryInitial);

    @Override
    public String getPrincipalDNPrefix();

    @Override
    public void setPrincipalDNPrefix(String principalDNPrefix);

    @Override
    public String getPrincipalDNSuffix();

    @Override
    public void setPrincipalDNSuffix(String principalDNSuffix);

    /**
     * The permission flags are Boolean wrappers that may be null, so unboxing one straight into a
     * boolean can throw NullPointerException.
     */
    public Boolean getPermissionExecute();

    public void setPermissionExecute(Boolean permissionExecute);

    public Boolean getPermissionRead();

    public void setPermissionRead(Boolean permissionRead);

    public Boolean getPermissionWrite();

    public void setPermissionWrite(Boolean permissionWrite);

    public String getOemName();

    public void setOemName(String oemName);

    public Boolean getMyTasksListWithoutPooledTasks();

    public void setMyTasksListWithoutPooledTasks(Boolean myTasksListWithoutPooledTasks);


    public Boolean getNotifyByGroupEmailAddress();

    public void setNotifyByGroupEmailAddress(Boolean notifyByGroupEmailAddress);

    /**
     * Marshalled through LocaleXmlAdapter, because JAXB has no built-in mapping for
     * java.util.Locale.
     */
    @XmlJavaTypeAdapter(value = LocaleXmlAdapter.class)
    public Locale getDefaultLanguage();

    public void setDefaultLanguage(Locale defaultLanguage);
    
    public String getS3BucketName();
    
        public void setS3BucketName(String s3BucketName);
        
        public String getSqsQueueUrl();
        
        public void setSqsQueueUrl(String sqsQueueUrl);

         public String getClientId();
        
        public void setClientId(String clientId);

         public String getClientSecret();
        
        public void setClientSecret(String clientSecret);
        
         public String getAwsRegion();
        
        public void setAwsRegion(String awsRegion);
        
        /**
         * No SMTP setters are declared here, so code that sees only this interface cannot change
         * mail settings.
         */
        public Boolean getSmtpAuth();
        
        public String getSmtpHost();
        
        public String getSmtpPassword();
        
        public Long getSmtpPort();
        
        public String getSmtpUser();
        
}
