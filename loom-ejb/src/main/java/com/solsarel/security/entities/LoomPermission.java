/*
 * Forms the root of a single-table permission hierarchy in LOOM_PERMISSION, where the CLASS
 * discriminator column separates plain, class and entity permissions. A permission holds a target
 * class name, an optional principal, four action flags and an owning client. The four-argument
 * constructor parses a comma-separated action list into the flags, and getActions turns the flags
 * back into a list in a fixed order. implies checks whether this permission's flags cover
 * another's for the same class. equals and hashCode are built on the class name and the flags.
 */
package com.solsarel.security.entities;

import com.solsarel.base.ClientDependency;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Identity;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.PermissionXmlAdapter;

import java.io.Serializable;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "LOOM_PERMISSION")
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("PERMISSION")
@XmlRootElement(name = "LoomPermission", namespace = "loom")
@XmlJavaTypeAdapter(PermissionXmlAdapter.class)
public class LoomPermission implements Serializable, ClientDependency {
	private static final long serialVersionUID = 1L;
	@Id
	@Column(name = "ID_")
	@TableGenerator(name = "timGen", table = "tim_sequence", pkColumnName = "col_name", valueColumnName = "next_val", pkColumnValue = "id", allocationSize = 50)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "timGen")
	private Long id;
	private String className;
	@ManyToOne
	private Identity principal;
	/**
	 * All flags start false, so a permission grants nothing until actions are parsed or setters
	 * are called.
	 */
	private boolean canLoad = false;
	private boolean canCreate = false;
	private boolean canModify = false;
	private boolean canDelete = false;
	private String name;
	/**
	 * The client is fetched lazily, on first access.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Client client;

	public LoomPermission() {
		// The no-argument constructor, used by JPA and JAXB, fills name and className with "jaxb"
		// so they are not null before real values arrive.
		this.name = "jaxb";
		this.className = "jaxb";
	}

	public LoomPermission(String name, String className) {
		this.name = name;
		this.className = className;
	}

	public LoomPermission(String name, String classNameGot, String actions, Identity principal) {
		this(name, classNameGot);
		// A null or empty action string throws NullPointerException, not IllegalArgumentException.
		if (actions == null || actions.length() < 1)
			throw new NullPointerException("no actions specified");
		else {
			// The string is lower-cased and split on commas, and each token is trimmed, so "Load,
			// MODIFY" sets canLoad and canModify. "*" sets all four flags, and any other token
			// throws IllegalArgumentException.
			StringTokenizer st = new StringTokenizer(actions.toLowerCase(), ",");
			while (st.hasMoreElements()) {
				String action = st.nextToken().trim();
				if (action.equals("*")) {
					canLoad = true;
					canCreate = true;
					canModify = true;
					canDelete = true;
				} else if (action.equals("load"))
					canLoad = true;
				else if (action.equals("create"))
					canCreate = true;
				else if (action.equals("modify"))
					canModify = true;
				else if (action.equals("delete"))
					canDelete = true;
				else
					throw new IllegalArgumentException("unrecognized action: '" + action + "'");
				this.principal = principal;
			}
		}
	}

	public String getActions() {
		// The output order is always load, create, modify, delete, whatever the input order:
		// "delete,load" comes back as "load,delete" and "*" as "load,create,modify,delete". With
		// no flag set the result is empty.
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		if (canLoad) {
			sb.append("load");
			first = false;
		}
		if (canCreate) {
			if (!first) {
				sb.append(",");
			}
			sb.append("create");
			first = false;
		}
		if (canModify) {
			if (!first) {
				sb.append(",");
			}
			sb.append("modify");
			first = false;
		}
		if (canDelete) {
			if (!first) {
				sb.append(",");
			}
			sb.append("delete");
			first = false;
		}
		return sb.toString();
	}

	public boolean implies(LoomPermission p) {
		// Class names must match exactly and case-sensitively; principal, name and client play no
		// part.
		if (!className.equals(p.className))
			return false;
		// Each clause reads "this has the action or p does not need it": load,modify implies load
		// but not load,delete.
		return (canLoad || !p.canLoad) && (canCreate || !p.canCreate) && (canModify || !p.canModify) && (canDelete || !p.canDelete);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (!(obj instanceof LoomPermission)) {
			return false;
		}
		boolean results = true;
		LoomPermission p = (LoomPermission) obj;
		// Name, id and client are not compared, so two rows with different ids can be equal.
		results = results && className.equals(p.className);
		// Objects.equals treats two null principals as equal.
		results = results && Objects.equals(principal, p.principal);
		results = results && canLoad == p.canLoad;
		results = results && canCreate == p.canCreate;
		results = results && canModify == p.canModify;
		results = results && canDelete == p.canDelete;
		return results;
	}

	@Override
	public int hashCode() {
		// The class-name hash is shifted left four bits, and the flags fill the low bits 1, 2, 4
		// and 8. For className "A" (hash 65) with load and delete this gives 1040 | 9 = 1049.
		int code = className.hashCode() << 4;
		if (canLoad)
			code |= 1;
		if (canCreate)
			code |= 2;
		if (canModify)
			code |= 4;
		if (canDelete)
			code |= 8;
		return code;
	}

	@Label(de = "erstellen", en = "create")
	public boolean isCanCreate() {
		return canCreate;
	}

	public void setCanCreate(boolean canCreate) {
		this.canCreate = canCreate;
	}

	@Label(de = "l\u043f\u0457\u0405schen", en = "delete")
	public boolean isCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	@Label(de = "laden", en = "load")
	public boolean isCanLoad() {
		return canLoad;
	}

	public void setCanLoad(boolean canLoad) {
		this.canLoad = canLoad;
	}

	@Label(de = "ver\u043f\u0457\u0405ndern", en = "modify")
	public boolean isCanModify() {
		return canModify;
	}

	public void setCanModify(boolean canModify) {
		this.canModify = canModify;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@ManyToOne
	public Identity getPrincipal() {
		return principal;
	}

	public void setPrincipal(Identity principal) {
		this.principal = principal;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Client getClient() {
		return client;
	}

	@Override
	public void setClient(Client client) {
		this.client = client;
	}
}
