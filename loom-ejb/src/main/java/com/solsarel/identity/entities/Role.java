/*
 * Defines the persisted role type within the Identity hierarchy, whose rows carry the
 * discriminator value "ROLE", together with the role names used as plain strings. The names fall
 * into two groups: global roles and context roles. Several context names reuse the exact strings
 * of global ones, so a bare string cannot tell the two groups apart. allRoles gathers one
 * selection of the global names into an array.
 */
package com.solsarel.identity.entities;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.xml.bind.annotation.XmlRootElement;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Entries are cached in Hibernate's second-level cache with transactional concurrency, so a cache
 * provider that supports that strategy must be configured.
 */
@Entity
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@DiscriminatorValue("ROLE")
@XmlRootElement
public class Role extends Identity {

  // ******************************************************************
  // CONSTANTS
  // ******************************************************************
  private static final long serialVersionUID = 4908769119511313886L;

  /**
   * Role names are compared as exact, case-sensitive strings, so renaming a value here changes
   * which stored or configured roles match.
   */
  public final static String strROLE_SUPER = "super";

  public final static String strROLE_ADMINISTRATOR = "administrator";

  public final static String strROLE_DMSADMINISTRATOR = "dmsadministrator";

  public final static String strROLE_RULESADMINISTRATOR = "rulesadministrator";

  public final static String strROLE_DASHBOARD_ADMIN = "dashboard-admin";
  /**
   * The dashboard names use hyphens, as do several other names, so code that builds or splits role
   * names must not treat '-' as a separator.
   */
  public final static String strROLE_DASHBOARD_MANAGER = "dashboard-manager";

  public final static String strROLE_DASHBOARD_USER = "dashboard-user";

  public final static String strROLE_PROCESS_MANAGER = "processmanager";

  public final static String strROLE_PROCESS_DESIGNER = "processdesigner";

  public final static String strROLE_RESOURCE_MANAGER = "resource-manager";

  public final static String strROLE_TEAM_MANAGER = "team-manager";

  public final static String strROLE_DEPLOYER = "deployer";

  public final static String strROLE_DMSUSER = "dmsuser";;

  public final static String strROLE_VIEWER = "viewer";

  public final static String strROLE_EDITOR = "editor";

  public final static String strROLE_SIGNALLER = "signaller";

  public final static String strROLE_STARTER = "starter";

  public final static String strROLE_ALL = "all";

  public final static String strROLE_EMAIL = "email";

  public final static String strROLE_GUEST = "guest";

  public final static String strROLE_MEMBER = "member";

  public final static String strROLE_TIMER = "timer";

  public final static String strROLE_SYSTEM = "system";

  public final static String strROLE_SMARTFORM_DESIGNER = "smartform-designer";

  public final static String strROLE_SMARTFORM_ARCHITECT = "smartform-architect";

  public final static String strROLE_SMARTFORM_EXPERT = "smartform-expert";

  /**
   * Context role names start here; "viewer", "processdesigner", "deployer", "starter" and
   * "team-manager" equal the values of the matching strROLE_ constants.
   */
  public final static String strCONTEXTROLE_OWNER = "owner";

  public final static String strCONTEXTROLE_VIEWER = "viewer";

  public final static String strCONTEXTROLE_PARTICIPANT = "participant";

  public final static String strCONTEXTROLE_PROCESSDESIGNER = "processdesigner";

  public final static String strCONTEXTROLE_DEPLOYER = "deployer";

  public final static String strCONTEXTROLE_PUBLISHER = "publisher";

  public final static String strCONTEXTROLE_CONTROLER = "controler";

  public final static String strCONTEXTROLE_STARTER = "starter";

  public final static String strCONTEXTROLE_TEAMMANAGER = "team-manager";

  /**
   * Holds ten names and leaves out, for example, super, guest, system and the dashboard roles.
   * Because the field is a public, non-final array, its contents and the reference itself can be
   * replaced at runtime by any caller.
   */
  public static String[] allRoles = { strROLE_ADMINISTRATOR, strROLE_PROCESS_MANAGER, strROLE_PROCESS_DESIGNER, strROLE_STARTER,
      strROLE_MEMBER, strROLE_DEPLOYER, strROLE_SMARTFORM_DESIGNER, strROLE_SMARTFORM_ARCHITECT, strROLE_SMARTFORM_EXPERT, strROLE_TIMER };

}
