/*
 * Models a node in a folder tree that holds Documents and child Folders, stored in table
 * LOOM_FOLDER with a one-character CLASS column and cached under a transactional strategy. Both
 * child lists are the inverse side of a parentFolder property on the children, so the link set on
 * each child is what gets persisted, and orphan removal deletes children dropped from a list.
 * getRootFolder climbs the parent links, and getDocumentByName searches only the direct documents.
 */
package com.solsarel.base.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.naming.NamingException;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Cache(usage = CacheConcurrencyStrategy.TRANSACTIONAL)
@Table(name = "LOOM_FOLDER")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.CHAR)
@DiscriminatorValue(value = "F")
@XmlRootElement
public class Folder extends BasicEntityImpl 
{

	private final static Log logger = LogFactory.getLog(Folder.class);

	private static final long serialVersionUID = -1731559190805198474L;

	private List<Document> documents = new ArrayList<Document>();
	private List<Folder> folders = new ArrayList<Folder>();
	private boolean locked;
	private boolean tempLocked;

	public Folder() 
	{
		super();
	}

	/**
	 * 
	 * @return the documents of this folder
	 */
	@OneToMany(mappedBy = "parentFolder", orphanRemoval = true)
	public List<Document> getDocuments() 
	{
		return documents;
	}
	
	public void setDocuments(List<Document> beansGot) 
	{
		documents = beansGot;
	}
	
	@OneToMany(mappedBy = "parentFolder", orphanRemoval = true)
	public List<Folder> getFolders() 
	{
		return folders;
	}
	
	public void setFolders(List<Folder> beansGot) 
	{
		folders = beansGot;
	}

	/**
	 * 
	 * @return compute the root folder by climbing up in the tree
	 */
	@Transient
	public Folder getRootFolder()
	{
		// The recursion stops at a folder with no parent: if C's parent is B and B's parent is A,
		// calling this on C returns A after two recursive calls.
		if (getParentFolder() == null)
		{
			return this;
		}
		else
		{
			return getParentFolder().getRootFolder();
		}
	}

	public Document getDocumentByName(String strDocumentName) 
	{
		// Compares names ignoring case and skips documents that have no name, returning the first
		// match; a null search name matches nothing, so the result is then null.
		for (Document<?> document : documents) 
		{

			if (document.getName() != null && document.getName().equalsIgnoreCase(strDocumentName)) 
			{
				return document;
			}
		}

		return null;
	}

	@Override @Column(name = "ARCHIVATION_TIME_")
	public Calendar getArchivationTimeStamp() 
	{
		return super.getArchivationTimeStamp();
	}

	@Override
	public Folder clone() throws CloneNotSupportedException 
	{
		try
		{
			// Only this folder's runtime class and name are passed in, together with an
			// IdentityManager looked up through JNDI. Because getClass() keeps the subclass,
			// cloning a LookupGroup yields a LookupGroup.
			Folder clonedEntity = EntityHelper.createBasicEntity(this.getClass(), 
					getName(),  JNDIHelper.getJNDIObject(IdentityManager.class, JNDIHelper.getJNDIContext()),
					Folder.logger);
			return clonedEntity;
		} 
		catch (NamingException e)
		{
			throw new CloneNotSupportedException(e.getMessage());
		}
	}

	public boolean isLocked() 
	{
		return locked;
	}

	public void setLocked(boolean locked) 
	{
		this.locked = locked;
	}

	/**
	 * Transient, so tempLocked is held only in memory and starts as false on each new instance,
	 * while locked is persisted.
	 */
	@Transient
	public boolean isTempLocked()
	{
		return tempLocked;
	}

	public void setTempLocked(boolean tempLocked) 
	{
		this.tempLocked = tempLocked;
	}	

}
