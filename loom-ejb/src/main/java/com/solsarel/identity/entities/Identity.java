/*
 * Root entity of the identity hierarchy: every subclass shares the LOOM_IDENTITY table and is told
 * apart by the CLASS discriminator column (IDENTITY here; COMPOSITE, GROUP, CLIENT and MEMBERSHIP
 * in the subclasses). A unique constraint on strUserParentDiscrConstr is fed by a lifecycle hook:
 * executePrePersist writes a random UUID on insert, and Membership replaces that value with a
 * user-parent-class key on update. The entity also holds permissions, an email, a temporary jBPM
 * process-instance target, an integer system flag and escalation models. It derives a notification
 * label and orders instances by name plus id. Entities use a transactional second-level cache and
 * are batch-loaded 100 at a time.
 */
package com.solsarel.identity.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.entities.BasicBean;
import com.solsarel.escalation.entities.EscalationModel;
import com.solsarel.identity.IdentityEntity;
import com.solsarel.identity.Permitable;
import com.solsarel.security.entities.LoomPermission;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.jbpm.graph.exe.ProcessInstance;

@Entity
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@Table(name = "LOOM_IDENTITY", uniqueConstraints = { @UniqueConstraint(columnNames = { "strUserParentDiscrConstr" }) })
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue(value = "IDENTITY")
@XmlRootElement
@BatchSize(size = 100)
public class Identity extends BasicEntityImpl implements BasicBean, Permitable, Principal, Comparable, IdentityEntity {
	private static final String strCOLUMN_NAME_DISCRIMINATOR = "CLASS";

	private static final String strCOLUMN_NAME_MEMBERSHIP_USER = "user_ID_";

	private static final String strCOLUMN_NAME_MEMBERSHIP_PARENT = "parent_ID_";

	private static final String strCOLUMN_NAME_USER_EMAIL = "email";

	// Protected so the @Column on the constraint getter and subclasses use the same column name.
	// It matches the literal in the @Table unique constraint.
	protected static final String strCOLUMN_CONSTRAINT = "strUserParentDiscrConstr";

	private static final long serialVersionUID = -103647707186250804L;
	private Set<LoomPermission> permissions;

	// Protected so Membership can write the constraint value directly.
	protected String strUserParentDiscriminatorConstraint;

	private ProcessInstance tempTarget;

	private int systemIdentity;

	@OneToMany(mappedBy = "principal")
	@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
	@Label(de = "Rechte", en = "Permissions")
	@Override
	@XmlTransient
	public Set<LoomPermission> getPermissions() {
		return permissions;
	}

	@Override
	public void setPermissions(Set<LoomPermission> permissionsGot) {
		this.permissions = permissionsGot;
	}

	// Compares the string concatenation of name and id. For example, "anna" with id 12 gives
	// "anna12", which sorts before "anna3" because '1' < '3'. A null name becomes "null" in the
	// concatenation. A null or non-BasicBean argument is compared against the empty string, so
	// this instance sorts after it unless its own name plus id is empty.
	@Override
	public int compareTo(Object obj) {
		if (obj != null && BasicBean.class.isAssignableFrom(obj.getClass())) {
			return (getName() + getId()).compareTo(((BasicBean) obj).getName() + ((BasicBean) obj).getId());
		} else {
			return (getName() + getId()).compareTo("");
		}
	}

	/**
	 * Identification oder Prüfcontraint für abgefragten neuen Eintrag, leider
	 * mittels UUID von Java gelöst
	 */
	@Column(name = strCOLUMN_CONSTRAINT)
	public String getStrUserParentDiscriminatorConstraint() {
		return strUserParentDiscriminatorConstraint;
	}

	public void setStrUserParentDiscriminatorConstraint(String strUserParentDiscriminatorConstraint) {
		this.strUserParentDiscriminatorConstraint = strUserParentDiscriminatorConstraint;
	}

	// Runs before each insert of any subclass and gives the row a fresh random UUID plus "_", so
	// new rows do not collide on the unique constraint column. Any value set before persisting is
	// overwritten.
	@PrePersist
	public void executePrePersist() {
		setStrUserParentDiscriminatorConstraint(UUID.randomUUID() + "_");
	}

	// Overridden only to map the inherited timestamp to the ARCHIVATION_TIME_ column.
	@Override
	@Column(name = "ARCHIVATION_TIME_")
	public Calendar getArchivationTimeStamp() {
		return super.getArchivationTimeStamp();
	}

	// Many-to-one to a jBPM ProcessInstance, written to XML through the entity-to-string adapter.
	@XmlJavaTypeAdapter(value = Entity2StringXMLAdapter.class)
	@ManyToOne
	public ProcessInstance getTempTarget() {
		return tempTarget;
	}

	public void setTempTarget(ProcessInstance tempTarget) {
		this.tempTarget = tempTarget;
	}

	// A primitive int, so an identity that was never set reads 0.
	public int getSystemIdentity() {
		return systemIdentity;
	}

	public void setSystemIdentity(int systemIdentity) {
		this.systemIdentity = systemIdentity;
	}

	// Starts as an empty list, so a new, unpersisted identity returns a non-null list. The foreign
	// key lives on EscalationModel.owner (mappedBy), so adding to this list alone does not persist
	// the link.
	private List<EscalationModel> escalationModels = new ArrayList<>();

	@JsonIgnore
	@XmlTransient
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "owner")
	public List<EscalationModel> getEscalationModels() {
		return escalationModels;
	}

	public void setEscalationModels(List<EscalationModel> escalationModels) {
		this.escalationModels = escalationModels;
	}

	private String email;

	@Column(name = "email", nullable = true)
	@Label(de = "E-Mail  ", en = "E-Mail ")
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	// Uses "last, first" only when this is a User and both names are non-blank, otherwise the
	// identity name, then appends the email in parentheses. For example, Ann Lee with no email
	// gives "Lee, Ann (null)", because String.format prints null as "null". trim removes only
	// surrounding whitespace.
	@Transient
	public String getNotificationLabel() {
		String username = getName();
		String email = getEmail();

		String namefirst = null;
		String namelast = null;

		if (User.class.isAssignableFrom(this.getClass())) {
			namefirst = ((User) this).getNamefirst();
			namelast = ((User) this).getNamelast();
		}
		String label = "";

		if (StringUtils.isBlank(namefirst) || StringUtils.isBlank(namelast)) {
			label = username;
		} else {
			label = namelast + ", " + namefirst;
		}

		label = String.format("%s (%s)", label, email).trim();

		return label;
	}

	// The setter discards its argument, because the label is always derived from the name fields
	// and the email.
	public void setNotificationLabel(String email) {
		// intentionally empty
        }

}
