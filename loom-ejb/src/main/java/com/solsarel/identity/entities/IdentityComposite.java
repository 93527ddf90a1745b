/*
 * Tree node of the identity hierarchy (discriminator COMPOSITE): each node points at one parent
 * and lists its children through the inverse side of that same link, so Group, Client and
 * Membership rows form one tree in LOOM_IDENTITY. It also holds a role set, loaded eagerly through
 * MN_IDENTITY_ROLE, and a numeric priority used for ordering. Because the children list is mapped
 * by parent, the parent reference on the child is what gets stored.
 */
package com.solsarel.identity.entities;

import com.solsarel.identity.HasRoles;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.util.List;
import java.util.Set;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.ForeignKey;

@Entity
@DiscriminatorValue(value = "COMPOSITE")
@XmlRootElement
public class IdentityComposite extends Identity implements HasRoles {

	private IdentityComposite parent;

	private static final long serialVersionUID = 8453557048056271038L;

	private Set<Role> roles;
	private Long priority;
	private List<IdentityComposite> children;

	/**
	 * Owning side of the tree link. It is left out of XML, so marshalling a child does not walk
	 * back up to its parent.
	 */
	@ManyToOne
	@Label(de = "Super-Element", en = "Super")
	@XmlTransient
	public IdentityComposite getParent() {
		return parent;
	}

	public void setParent(IdentityComposite parent) {
		this.parent = parent;
	}

	/**
	 * Eagerly fetched and cached, so roles load with every composite. The empty cascade means Role
	 * rows must already exist or be saved separately.
	 */
	@Override
	@ManyToMany(targetEntity = Role.class, cascade = {}, fetch = FetchType.EAGER)
	@JoinTable(name = "MN_IDENTITY_ROLE", joinColumns = @JoinColumn(name = "LOOM_IDENTITY_ID_", unique = false, nullable = false), inverseJoinColumns = @JoinColumn(name = "ROLE_ID_", unique = false, nullable = false))
	@XmlJavaTypeAdapter(value = Entity2StringXMLAdapter.class)
	@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
	@Label(de = "Rollen", en = "Roles")
	@BatchSize(size = 10)
	@ForeignKey(name = "none")
	public Set<Role> getRoles() {
		return roles;
	}

	@Override
	public void setRoles(Set<Role> roles) {
		this.roles = roles;
	}

	/**
	 * Die Priorität dient unter anderem zum Sortieren der Membership wenn man
	 * über MEMBERSHIP eine Liste bekommt
	 */
	@Label(de = "Priorit\ufffdt", en = "Priority")
	public Long getPriority() {
		return priority;
	}

	public void setPriority(Long priority) {
		this.priority = priority;
	}

	/**
	 * Achtung: Hier kommen auch die Membership Klassen - da selbst Identity
	 */
	@OneToMany(mappedBy = "parent", fetch = FetchType.LAZY)
	@Label(de = "Kinder", en = "Children")
	@XmlTransient
	@BatchSize(size = 25)
	public List<IdentityComposite> getChildren() {
		return children;
	}

	public void setChildren(List<IdentityComposite> children) {
		this.children = children;
	}
}
