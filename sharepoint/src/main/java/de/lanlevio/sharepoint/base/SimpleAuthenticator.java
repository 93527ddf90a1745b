package de.lanlevio.sharepoint.base;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers every authentication request of the JVM's HTTP connections (e.g. when the WSDL is read) with the
 * configured SharePoint user and password.
 */
public class SimpleAuthenticator extends Authenticator {

    /**
     * The credentials are kept as given and the properties are never read again.
     */
    private String username;

    private String password;

    public SimpleAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // A null password is answered with an empty one. The username is passed as it is, even
        // when null.
        return new PasswordAuthentication(username, password == null ? new char[0] : password.toCharArray());
    }
}
