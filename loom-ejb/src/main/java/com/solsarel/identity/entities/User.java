/*
 * Persistent user identity, stored as an Identity with discriminator USER, that adds first and
 * last names, an MD5-stored password, login bookkeeping, roles, memberships and a link to a
 * UserProfile. The named queries look users up by client and by name or email, and return only
 * confirmed, unblocked users. Display strings for trees, labels and JSON are built from the first
 * name, last name and login name. getSystemConfiguration combines the user's profile and the
 * client's profile, in that order, behind a proxy. getLocale falls back to the client profile's
 * default language.
 */
package com.solsarel.identity.entities;

import com.solsarel.base.entities.TagAllocation;
import com.solsarel.identity.HasRoles;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;
import com.solsarel.util.jaxb.LocaleXmlAdapter;
import com.solsarel.util.proxy.PriorityListInvocationHandler;
import com.solsarel.util.security.MD5Helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.envers.Versioned;
import org.jbpm.graph.def.ProcessDefinition;
import org.json.JSONObject;

/**
 * User entity
 * 
 */
@Entity
@DiscriminatorValue("USER")
@XmlRootElement
@NamedQueries({
    // The first query compares the name case-insensitively with both parameters and the email with
    // :email, so a login field holding an email also finds the user. The second compares the email
    // exactly, case included. The third binds its own parameter names, clientNameGot and
    // userNameGot. Each query requires confirmed=true and blocked=false.
    @NamedQuery(name="user.by.name.or.email.and.client", 
            query="select u from User u where u.client.name = :clientName and (lower(u.name) = lower(:userName) or lower(u.email) = lower(:email) or lower(u.name) = lower(:email)) and u.confirmed=true and u.blocked=false"),
    @NamedQuery(name="user.by.email.and.client", 
        query="select u from User u where u.client.name = :clientName and u.email = :email and u.confirmed=true and u.blocked=false"),
    @NamedQuery(name="user.by.name.and.client",
        query="select u from User u where u.client.name = :clientNameGot and u.name  = :userNameGot and u.confirmed=true and u.blocked=false") })
public class User extends Identity implements HasRoles,Cloneable {

  /*
   * log
   */
  private static final Log log = LogFactory.getLog(User.class);
  /*
   * Version
   */
  private static final long serialVersionUID = -7449324949771650485L;

  public static final Long lrootID = new Long(0);
  
  private String signavioToken;
  
  private String company;
  
  /*
   * the first name of the user
   */
  private String namefirst;
  /*
   * the last name of the user
   */
  private String namelast;
  /*
   * the password of the user: MD5 hashed
   */
  private String password;
  /**
   * this set holds all memberships
   */
  private Set<Membership> memberships;
  /*
   * language
   */
  private Locale locale;

  private Set<Role> roles;
  
  private UserProfile userProfile;  
  
  private String registrationKey;
  
  private Calendar lastLogin;
  
  private boolean logedIn;
  
  // The named queries filter on this flag and on blocked: a user is found only when confirmed is
  // true and blocked is false.
  private boolean confirmed;
  
  private boolean blocked;
  
  // Boxed, so it may be null as well as true or false.
  private Boolean signavioUser;
  
  // Null until the first incrementLoginCount call, which treats null as zero.
  private Long loginCount;
  
  private List<TagAllocation> tagAllocations;
  
  private String ldapCredential;
  
  private List<ProcessDefinition> processDefinitionList;

  // Owned by TagAllocation.user. CascadeType.REMOVE deletes the user's allocations when the user
  // is removed, and no other operation cascades. Excluded from XML.
  @OneToMany(mappedBy="user", cascade=CascadeType.REMOVE)
  @XmlTransient
  protected List<TagAllocation> getTagAllocations() {
    return tagAllocations;
  }

  protected void setTagAllocations(List<TagAllocation> tagAllocations) {
    this.tagAllocations = tagAllocations;
  }
  
  // A null count counts as zero, so the first call stores 1; a stored 4 becomes 5.
  public void incrementLoginCount() {
    if(getLoginCount() == null)
      setLoginCount(1L);
    else
      setLoginCount(getLoginCount()+1L);
  }
  
  // Loaded eagerly through the join table MN_IDENTITY_ROLE. With an empty cascade list, saving or
  // deleting a user changes only the join rows and never the Role rows. In XML each role is
  // written through Entity2StringXMLAdapter.
  @Override
  @ManyToMany(targetEntity = Role.class, cascade = {}, fetch = FetchType.EAGER)
  @JoinTable(name = "MN_IDENTITY_ROLE",
    joinColumns = {@JoinColumn(name = "LOOM_IDENTITY_ID_",unique = false, nullable = false) },
    inverseJoinColumns = {@JoinColumn(name = "ROLE_ID_", 
        unique = false, nullable = false) })
  @XmlJavaTypeAdapter(value = Entity2StringXMLAdapter.class)
  @Label(en="Roles", de="Rollen")
  public Set<Role> getRoles() {
      return roles;
  }

  @Override
  public void setRoles(Set<Role> roles) {
      this.roles = roles;
  }
  
   
  @XmlJavaTypeAdapter(value = LocaleXmlAdapter.class)
  @Label(en="Locale", de="Lokal-Einstellung")
  public Locale getLocale() {
    // With no locale of its own, the user gets the client profile's default language, which needs
    // getClient() and its profile to be set.
    if(locale == null) {
      return getClient().getClientProfile().getDefaultLanguage();
    }
    return locale;
  }
  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /**
   * get the memberhip of this user
   * @return
   */
  @XmlTransient
  @OneToMany(mappedBy = "user")
  @Label(en="Membership", de="Mitgliedschaft")
  public Set<Membership> getMemberships() {
    return this.memberships;
  }
 
  /** set the memberhip of this user
   * @param memberships
   */
  public void setMemberships(Set<Membership> memberships) {
    this.memberships = memberships;
  }

  @Label(en="Password", de="Passwort")
  @XmlTransient
  public String getPassword() {
    return this.password;
  }
  public void setPassword(String password) {
    // A value that MD5Helper already recognizes as a hash is stored unchanged, so copying a stored
    // password does not hash it twice. Any other value is hashed before it is stored.
    if(MD5Helper.isHash(password)) {
      this.password = password;
    }
    else {
      this.password = MD5Helper.getHash(password);
    }
  }

  /**
   * get the first name of the user
   * 
   * @return
   */
  @Versioned
  @Label(en="Firstname", de="Vorname")
  public String getNamefirst() {
    return this.namefirst;
  }
  /**
   * set the first name of the user
   * 
   * @param namefirst
   */
  @Versioned
  public void setNamefirst(String namefirst) {
    this.namefirst = namefirst;
  }
  /**
   * get the last name of the user
   * @return
   */
  @Label(en="Lastname", de="Nachname")
  public String getNamelast() {
    return this.namelast;
  }
  /**
   * set the last name of the user
   * @param namelast
   */
  public void setNamelast(String namelast) {
    this.namelast = namelast;
  } 

  // Many-to-one, so several users may share one profile row.
  @ManyToOne
  @Label(en="User profile", de="Benutzerprofil")
  public UserProfile getUserProfile() {
    return userProfile;
  }
  public void setUserProfile(UserProfile userProfile) {
    this.userProfile = userProfile;
  }
  
  /**
   * Returns the system configuration for this user.
   * 
   * @return
   */
  @Transient
  public UserProfileInterface getSystemConfiguration() {
    // The user's own profile goes first, even when null. The client profile is added second, but
    // only when the memberships set is non-null.
    List<UserProfileInterface> profileList = new ArrayList<>();
    profileList.add(getUserProfile());
    if(getMemberships() != null) {
      profileList.add(getClient().getClientProfile());
    }
    // The handler gets the ordered list and this class's log, and the proxy it returns implements
    // UserProfileInterface.
    PriorityListInvocationHandler<UserProfileInterface> handler = new PriorityListInvocationHandler<>(profileList, log);
    return handler.newProxyInstance();
  }
  
  @Label(en="Registration key", de="Registrierungsschl\ufffdssel")
  public String getRegistrationKey() {
    return registrationKey;
  }
  public void setRegistrationKey(String registrationKey) {
    this.registrationKey = registrationKey;
  }
  
  @Label(en="Last login", de="Letzter Login")
  public Calendar getLastLogin() {
    return lastLogin;
  }
  public void setLastLogin(Calendar lastLogin) {
    this.lastLogin = lastLogin;
  }
  
  @Label(en="online", de="online")
  public boolean isLogedIn() {
    return logedIn;
  }
  public void setLogedIn(boolean logedIn) {
    this.logedIn = logedIn;
  }
  
  
  public Long getLoginCount() {
    return loginCount;
  }
  public void setLoginCount(Long loginCount) {
    this.loginCount = loginCount;
  }
  
  public boolean isConfirmed() {
    return confirmed;
  }
  public void setConfirmed(boolean confirmed) {
    this.confirmed = confirmed;
  }
  
  public boolean isBlocked() {
    return blocked;
  }
  public void setBlocked(boolean blocked) {
    this.blocked = blocked;
  }
  
  public String getCompany() {
    return company;
  }
  public void setCompany(String company) {
    this.company = company;
  }
  

  public Boolean getSignavioUser() {
    return signavioUser;
  }

  public void setSignavioUser(Boolean signavioUser) {
    this.signavioUser = signavioUser;
  }

  public String getSignavioToken() {
    return signavioToken;
  }
  public void setSignavioToken(String signavioToken) {
    this.signavioToken = signavioToken;
  }
  public String getLdapCredential() {
    return ldapCredential;
  }

  public void setLdapCredential(String ldapCredential) {
    this.ldapCredential = ldapCredential;
  }

  @Override
  @Transient
  public String getTreeNodeName() {
    // When neither name part is set, the login name alone is returned.
    if((getNamefirst() == null || getNamefirst().length() == 0) 
        &&  (getNamelast() == null || getNamelast().length() == 0)) {
      return getName();
    }
    StringBuilder builder = new StringBuilder();
    // Last name comes first, then ", " and the first name. Last "Doe", first "Ann" and login
    // "adoe" give "Doe, Ann (adoe)"; with only the last name set the result is "Doe (adoe)".
    if(getNamelast() != null && getNamelast().length() > 0) {
      builder.append(getNamelast());
    }
    if(getNamefirst() != null && getNamefirst().length() > 0) {
      if(builder.length() > 0) {
        builder.append(", ");
      }
      builder.append(getNamefirst());
    }
    return String.format("%s (%s)", builder.toString(), getName());
    
  }
  
  @Transient
  public String getLabel() {
    if((getNamefirst() == null || getNamefirst().length() == 0) 
      &&  (getNamelast() == null || getNamelast().length() == 0)) {
      return getName();
    }
    StringBuilder builder = new StringBuilder();
    // First name comes before the last name, joined by a space: "Ann Doe (adoe)".
    if(getNamefirst() != null && getNamefirst().length() > 0) {
      builder.append(getNamefirst());
    }
    if(getNamelast() != null && getNamelast().length() > 0) {
      if(builder.length() > 0) {
        builder.append(" ");
      }
      builder.append(getNamelast());
    }
    // The login name is not repeated when the built name equals it. For example, first name
    // "admin", no last name and login "admin" give just "admin".
    if(builder.toString().equals(getName()))
      return getName();
    else
      return String.format("%s (%s)", builder.toString(), getName());
  }
  
  // Lazily loaded through LOOM_PROCDEF_REPO_USER, so reading it needs an open persistence context.
  // Excluded from XML.
  @XmlTransient
  @ManyToMany(fetch = FetchType.LAZY)
  @JoinTable(name="LOOM_PROCDEF_REPO_USER",
    joinColumns = {@JoinColumn(name = "USER_ID_", 
      nullable = false, updatable = true) },
    inverseJoinColumns = {@JoinColumn(name = "USER_PROCDEF_ID_", 
      nullable = false, updatable = true) })
  public List<ProcessDefinition> getProcessDefinitionList() {
    return processDefinitionList;
  }

  public void setProcessDefinitionList(
      List<ProcessDefinition> processDefinitionList) {
    this.processDefinitionList = processDefinitionList;
  }

  // Walks the memberships field, casts each element to the jBPM Membership type and collects the
  // groups whose type equals groupType. groupType must not be null, because equals is called on
  // it. A null memberships set gives an empty result, and a group reached twice is kept once.
  @Transient
  public Set<org.jbpm.identity.Group> getGroupsForGroupType(String groupType) {
    Set<org.jbpm.identity.Group> result = new HashSet<org.jbpm.identity.Group>();
    if(this.memberships != null) {
      Iterator iter = this.memberships.iterator();
      while(iter.hasNext()) {
        org.jbpm.identity.Membership m = (org.jbpm.identity.Membership)iter.next();
        if(groupType.equals(m.getGroup().getType())) {
          result.add(m.getGroup());
        }
      }
    }
    return result;
  }
  
  @Override
  public JSONObject toJSON() {
    // The label key holds the tree-node form, such as "Doe, Ann (adoe)", while firstName and
    // lastName hold the raw fields.
    JSONObject jUser = new JSONObject();
    jUser.put("username", getName());
    jUser.put("label", getTreeNodeName());
    jUser.put("lastName", getNamelast());
    jUser.put("firstName", getNamefirst());
    jUser.put("id", getId());
    return jUser;
  }
  
  
}
