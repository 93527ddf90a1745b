/*
 * Local contract for authentication helpers: handling a CAS ticket with a username, resolving a
 * location for a ticket, setting a client's locale, querying login events within an interval and
 * finding a user by username.
 */
package com.solsarel.dashboard.beans;

import com.solsarel.dashboard.utils.LocaleAdapter;
import com.solsarel.identity.entities.User;

import java.util.Locale;

import javax.ejb.Local;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@Local
public interface SimpleAuthManager {
    String getLocationForTicket(String ticket);

    String handleCASAuthentication(String ticket, String username);

    void setLocale(long clientId, @XmlJavaTypeAdapter(LocaleAdapter.class) Locale locale);

    String getLatestLoginEventLogInInterval(String interval);

    User findUserByUsername(String username);
}
