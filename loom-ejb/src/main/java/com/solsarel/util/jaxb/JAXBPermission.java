/*
 * Carries the fields of one permission for XML binding: its id and name, the class name and entity
 * id it applies to, the principal, and four boolean flags for create, delete, load and modify.
 * JAXB builds it with the no-arg constructor and fills it through the setters, while the principal
 * is converted by Entity2StringXMLAdapter instead of being bound directly.
 */
package com.solsarel.util.jaxb;

import com.solsarel.identity.entities.Identity;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A LoomPermission as it is written to XML (see PermissionXmlAdapter).
 */
@XmlRootElement
public class JAXBPermission {

	private Long id;
	private String name;
	private String className;
	private Long entityId;
	private Identity principal;
	/**
	 * The four flags start false, so a flag absent from the XML stays false after unmarshalling.
	 */
	private boolean canCreate;
	private boolean canDelete;
	private boolean canLoad;
	private boolean canModify;

	/**
	 * JAXB needs this no-arg constructor to create the object while unmarshalling.
	 */
	public JAXBPermission() {
		super();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	/**
	 * The adapter sits on the getter, so JAXB converts the Identity through it both when writing
	 * and when reading.
	 */
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Identity getPrincipal() {
		return principal;
	}

	public void setPrincipal(Identity principal) {
		this.principal = principal;
	}

	public boolean isCanCreate() {
		return canCreate;
	}

	public void setCanCreate(boolean canCreate) {
		this.canCreate = canCreate;
	}

	public boolean isCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}

	public boolean isCanLoad() {
		return canLoad;
	}

	public void setCanLoad(boolean canLoad) {
		this.canLoad = canLoad;
	}

	public boolean isCanModify() {
		return canModify;
	}

	public void setCanModify(boolean canModify) {
		this.canModify = canModify;
	}
}
