/*
 * Carries SMTP settings: default sender, host, port, authentication flag, user, password, STARTTLS
 * flag and a disposition-notification address. The setters for default email, host, user and
 * password store what EncryptionHelper.decode returns instead of the argument, so their getters
 * return that processed value. Port, both flags and the notification address are stored as given.
 */
package com.solsarel.mail.dto;

import com.solsarel.security.EncryptionHelper;

import java.io.Serializable;

/**
 * This is the SMTP server configuration dto class.
 * This class does NOT save the settings in the configuration service!
 * Its simply a placeholder to bring the settings from one place to another.
 *
 */

public class ServerConfigDto implements Serializable {

    private static final long serialVersionUID = 1967781376386538071L;

    private String defaultEmail;
    private String smtpHost;
    /**
     * Boxed types let the port and both flags stay null when never set.
     */
    private Long smtpPort;
    private Boolean smtpAuth;
    private String smtpUser;
    private String smtpPassword;
    private Boolean startTLS;
    private String dispositionNotificationTo;

    public String getDefaultEmail() {
        return defaultEmail;
    }

    public void setDefaultEmail(String defaultEmail) {
        // Because the stored value is the decoded form, copying settings between two instances
        // through getter and setter passes each of these four values through decode a second time.
        this.defaultEmail = EncryptionHelper.decode(defaultEmail);
    }

    public String getSmtpHost() {
        return smtpHost;
    }

    public void setSmtpHost(String smtpHost) {
        this.smtpHost = EncryptionHelper.decode(smtpHost);
    }

    public Long getSmtpPort() {
        return smtpPort;
    }

    public void setSmtpPort(Long smtpPort) {
        this.smtpPort = smtpPort;
    }

    public Boolean getSmtpAuth() {
        return smtpAuth;
    }

    public void setSmtpAuth(Boolean smtpAuth) {
        this.smtpAuth = smtpAuth;
    }

    public String getSmtpUser() {
        return smtpUser;
    }

    public void setSmtpUser(String smtpUser) {
        this.smtpUser = EncryptionHelper.decode(smtpUser);
    }

    public String getSmtpPassword() {
        return smtpPassword;
    }

    public void setSmtpPassword(String smtpPassword) {
        this.smtpPassword = EncryptionHelper.decode(smtpPassword);
    }

    public Boolean getStartTLS() {
        return startTLS;
    }

    public void setStartTLS(Boolean startTLS) {
        this.startTLS = startTLS;
    }

    public String getDispositionNotificationTo() {
        return dispositionNotificationTo;
    }

    public void setDispositionNotificationTo(String dispositionNotificationTo) { this.dispositionNotificationTo = dispositionNotificationTo; }

}
