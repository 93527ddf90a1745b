package com.solsarel.base;

import com.solsarel.base.entities.Folder;
import com.solsarel.identity.IdentityJPAListener;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.EntityListeners;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * default implementation of the entity managed by this framework.<br/>
 * Each new
 * {@linkplain javax.persistence.MappedSuperclass@Entity Entity}
 * should extend this Class.
 *
 */
@MappedSuperclass
@XmlRootElement
@EntityListeners({ IdentityJPAListener.class })
public class BasicEntityImpl extends LoomSerializableImpl implements BasicEntity, CompositeFolder {

	/** Logger for this class */
	private static final Log logger = LogFactory.getLog(BasicEntityImpl.class);

	/**
	 * name of the related DATABASE column
	 */
	protected static final String strCOLUMN_NAME_NAME = "NAME_";
	// Column name used for the client foreign key in subclasses.
	protected static final String strCOLUMN_NAME_CLIENT = "client_ID_";

	/** Serial version id */
	private static final long serialVersionUID = -4229060900707841501L;

	/* client for this entity */
	private Client client;

	/** time when created */
	private Calendar creationTimeStamp = null;

	/** last modification time */
	private Calendar lastModificationTimeStamp = null;

	/** user who created the entity */
	private User creationUser = null;

	/** user who modified the entity */
	private User lastModificationUser = null;

	/** parent folder of this entity */
	private Folder parentFolder = null;
	private boolean archive;

	private User archivationUser = null;

	private Calendar archivationTimeStamp = null;

	private boolean deleted = false;

	/**
	 * @return the creationTimeStamp
	 */
	@Column(name = "CREATION_TIME_")
	public Calendar getCreationTimeStamp() {
		return creationTimeStamp;
	}

	/**
	 * @return the creationUser
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public User getCreationUser() {
		return creationUser;
	}

	/**
	 * @return the lastModificationTime
	 */
	@Column(name = "LAST_MODIFICATION_TIME_")
	@Label(de = "Zuletzt ver\ufffdndert", en = "Last Modification Time", expression = "d.M.YYYY H:m")
	public Calendar getLastModificationTimeStamp() {
		return lastModificationTimeStamp;
	}

	/**
	 * @return the LastModificationUser
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	@Label(de = "Letzter Bearbeiter", en = "Last Modification USer")
	public User getLastModificationUser() {
		return lastModificationUser;
	}

	/**
	 * @param calCreationTimeGot
	 *            the creationTimeStamp to set
	 */
	@Override
	public void setCreationTimeStamp(Calendar calCreationTimeGot) {
		creationTimeStamp = calCreationTimeGot;
	}

	/**
	 * @param userGot
	 *            the creationUser to set
	 */
	@Override
	public void setCreationUser(User userGot) {
		creationUser = userGot;
	}

	/**
	 * @param calLastModificationTimeStampGot
	 *            the lastModificationTime to set
	 */
	@Override
	public void setLastModificationTimeStamp(Calendar calLastModificationTimeStampGot) {
		lastModificationTimeStamp = calLastModificationTimeStampGot;
	}

	/**
	 * @param userGot
	 *            the lastModificationUser to set
	 */
	@Override
	public void setLastModificationUser(User userGot) {
		lastModificationUser = userGot;
	}

	/**
	 * get the client for this entity
	 * 
	 */
	@Override
	@ManyToOne(fetch = FetchType.EAGER)
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	@Label(de = "Client", en = "Client")
	public Client getClient() {
		return client;
	}

	/**
	 * setting the client for this entity
	 * 
	 * @param clientGot
	 *            the client to set
	 */
	@Override
	public void setClient(Client clientGot) {
		client = clientGot;

	}

	/**
	 * Default method to implement the compare of this entity with another entity, based on the object name and id.
	 * 
	 * @param obj
	 *            Object to be compared
	 */
	@Override
	public int compareTo(Object obj) {
		int i = -1;
		if (obj != null && BasicEntity.class.isAssignableFrom(obj.getClass())) {
			// Orders by name concatenated with id, compared as strings. For example, "A"+10 gives
			// "A10", which sorts before "A9". A null or non-entity argument gives -1.
			i = (this.getName() + this.getId()).compareTo(((BasicEntity) obj).getName() + ((BasicEntity) obj).getId());
		}
		return i;
	}

	@Override
	public String toString() {
		String className = getClass().getName();
		className = className.substring(className.lastIndexOf('.') + 1);
		if (getName() != null) {
			className = className + "(" + getName() + ")";
		} else {
			// Without a name, the identity hash keeps the string distinct per instance.
			className = className + "(" + Integer.toHexString(System.identityHashCode(this)) + ")";
		}
		return className;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject jEntity = new JSONObject();
		jEntity.put("id", this.getId());
		jEntity.put("name", this.getName());
		// Requires client, creationTimeStamp and creationUser to be set, or a NullPointerException
		// is thrown. The archivation fields are optional.
		jEntity.put("client", this.getClient().getJAXBName());
		jEntity.put("creationTimeStamp", EntityHelper.simpleDateFormat.format(this.getCreationTimeStamp().getTime()));
		jEntity.put("creationUser", this.getCreationUser().toJSON());
		if (this.getArchivationTimeStamp() != null) {
			jEntity.put("archivationTimeStamp", EntityHelper.simpleDateFormat.format(this.getArchivationTimeStamp().getTime()));
		}
		if (this.getArchivationUser() != null) {
			jEntity.put("archivationUser", this.getArchivationUser().toJSON());
		}
		return jEntity;
	}

	/**
	 * the JAXB name (the identifier for the entity on the Content XML, that will be xsDataBinded as String content.
	 * 
	 * @return the JAXB Name of this object
	 */
	@XmlID
	@Transient
	@Label(de = "JAXB Name", en = "JAXB Name")
	public String getJAXBName() {
		String strName = "";
		// Example: name "Doc", id 5 gives "Doc (5)". An unsaved entity yields "(null)" as the id
		// part.
		strName = getName() + " (" + getId() + ")";
		return strName;
	}

	/**
	 * @param doNotUse
	 *            you are not allowed to set the JAXB Name. It is generated automatically from name + ID. */
	@Deprecated
	public void setJAXBName(String doNotUse) {
		logger.debug("call to deprecated method 'setObjectName(String doNotUseNotFunctional)'");
	}

	@Override
	@ManyToOne(fetch = FetchType.LAZY)
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	@Label(de = "Ordner", en = "Folder")
	public Folder getParentFolder() {
		return parentFolder;
	}

	@Override
	public void setParentFolder(Folder parent) {
		parentFolder = parent;
	}

	/**
	 * @return the archiv
	 */
	@Column(name = "ARCHIV_")
	@Label(de = "Archivieren", en = "Archive")
	public boolean isArchive() {
		return archive;
	}

	/**
	 * @param archiv
	 *            the archiv to set
	 */
	@Override
	public void setArchive(boolean archiv) {
		this.archive = archiv;
	}

	/**
	 * @return the delete flag
	 */
	@Override
	@XmlTransient
	@Column(name = "DELETED_")
	@Label(de = "Gel\ufffdscht", en = "Deleted")
	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * @param deleted
	 *            the delete flag to set
	 */
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@Override
	@Label(de = "Klassename", en = "Class Name")
	public BasicEntityImpl clone() throws CloneNotSupportedException {
		BasicEntityImpl clonedEntity;
		try {
			// Needs a public no-argument constructor. Otherwise InstantiationException or
			// IllegalAccessException becomes CloneNotSupportedException.
			clonedEntity = (BasicEntityImpl) getClass().newInstance();

			// traverse all properties and clone them -

			for (PropertyDescriptor propertyDescriptor : PropertyUtils.getPropertyDescriptors(getClass())) {
				// but only if there exists a corresponding setter for this entity
				if (propertyDescriptor.getWriteMethod() != null)
					// do not clone the class, deleted flag or variable accesses
					if (!"class".equalsIgnoreCase(propertyDescriptor.getName()) && !"deleted".equalsIgnoreCase(propertyDescriptor.getName()) && !"variableAccesses".equalsIgnoreCase(propertyDescriptor.getName())) {
						// Copies references, not deep copies. Client, users and folder are shared
						// with the original.
						PropertyUtils.setProperty(clonedEntity, propertyDescriptor.getName(), PropertyUtils.getProperty(this, propertyDescriptor.getName()));
					}
			}

			// Cleared id makes the copy count as not yet persisted.
			clonedEntity.setId(null);
		} catch (InstantiationException e) {
			throw new CloneNotSupportedException(e.getMessage());
		} catch (IllegalAccessException e) {
			throw new CloneNotSupportedException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new CloneNotSupportedException(e.getMessage());
		} catch (NoSuchMethodException e) {
			throw new CloneNotSupportedException(e.getMessage());
		}

		return clonedEntity;
	}

	@Override
	@ManyToOne(fetch = FetchType.LAZY)
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public User getArchivationUser() {
		return archivationUser;
	}

	@Override
	public void setArchivationUser(User archivationUser) {
		this.archivationUser = archivationUser;

	}

	// Marked @Transient, so the @Column mapping is not applied and the timestamp is not stored in
	// that column.
	@Override
	@Transient
	@Column(name = "ARCHIVATION_TIME_")
	public Calendar getArchivationTimeStamp() {
		return archivationTimeStamp;
	}

	@Override
	public void setArchivationTimeStamp(Calendar archivationTimeStamp) {
		this.archivationTimeStamp = archivationTimeStamp;
	}
}
