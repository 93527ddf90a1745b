/*
 * Mutable data holder for one user account, filled and read through plain accessors with no
 * checks. The client is a SimpleDTO reference and the profile is a nested UserProfileDTO. Roles
 * and tenant groups are sets of names, so each name appears at most once in each set.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;
import java.util.Set;

public class UserDTO {

    /**
     * A Long, so an unset id stays null.
     */
    private Long id;
    private String username;
    private String namefirst;
    private String namelast;
    /**
     * Stored as given; no address format is checked here.
     */
    private String email;
    /**
     * Defaults to false when never set.
     */
    private boolean blocked;
    private SimpleDTO client;
    private Calendar creationTimeStamp;
    /**
     * A plain string; nothing here parses it into a Locale.
     */
    private String locale;
    /**
     * Null, not empty, until it is set. The setter keeps the given set itself, so later changes to
     * that set show through the getter.
     */
    private Set<String> roles;
    /**
     * A primitive int, so an unset value reads as 0.
     */
    private int systemIdentity;
    /**
     * Like roles, this is null until set and is shared with the caller that set it.
     */
    private Set<String> tenantGroups;
    private UserProfileDTO userProfile;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNamefirst() {
        return namefirst;
    }

    public void setNamefirst(String namefirst) {
        this.namefirst = namefirst;
    }

    public String getNamelast() {
        return namelast;
    }

    public void setNamelast(String namelast) {
        this.namelast = namelast;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public SimpleDTO getClient() {
        return client;
    }

    public void setClient(SimpleDTO client) {
        this.client = client;
    }

    public Calendar getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(Calendar creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

    public int getSystemIdentity() {
        return systemIdentity;
    }

    public void setSystemIdentity(int systemIdentity) {
        this.systemIdentity = systemIdentity;
    }

    public Set<String> getTenantGroups() {
        return tenantGroups;
    }

    public void setTenantGroups(Set<String> tenantGroups) {
        this.tenantGroups = tenantGroups;
    }

    public UserProfileDTO getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfileDTO userProfile) {
        this.userProfile = userProfile;
    }

}
