package com.solsarel.base;

import com.solsarel.base.entities.Folder;
import com.solsarel.identity.entities.User;
import com.solsarel.util.jaxb.BasicEntityAdapter;

import java.util.Calendar;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.json.JSONObject;

/**
 * The basic interface for every business entity object
 *
 */
@XmlJavaTypeAdapter(BasicEntityAdapter.class)
public interface BasicEntity extends LoomSerializable, ClientDependency, Cloneable, Comparable {

	/**
	 * get the time stmape of CreationTime
	 * 
	 */
	Calendar getCreationTimeStamp();

	/**
	 * Setting the time stamp of the creation time.
	 * 
	 * @param calCreationTimeGot
	 *            value to be set
	 */
	void setCreationTimeStamp(Calendar calCreationTimeGot);

	/**
	 * Get the time stamp of the LastModificationTime
	 * 
	 * @return LastModification Time Stamp
	 */
	Calendar getLastModificationTimeStamp();

	/**
	 * Setting the time stamp of the last modification time
	 * 
	 * @param calLastModification
	 *            value to be set
	 */
	void setLastModificationTimeStamp(Calendar calLastModification);

	/**
	 * Getting the corresponding USer for the last modification of this object.
	 * 
	 * @return User for the last modification
	 */
	User getLastModificationUser();

	/**
	 * Setting the corresponding User for the last object modification
	 * 
	 * @param usGot
	 *            value to be set
	 */
	void setLastModificationUser(User usGot);

	/**
	 * getting the corresponding USer for the creation of the object
	 * 
	 * @return user, who created the object
	 */
	User getCreationUser();

	/**
	 * Thsi method will set the creation user for the object.
	 * 
	 * @param usGot
	 *            value to be set
	 */
	void setCreationUser(User usGot);

	/**
	 * test, wether archiv is set or not
	 * 
	 * @return whether archiv is set for this object or not
	 */
	boolean isArchive();

	/**
	 * Setting the archivation property for this Object
	 * 
	 * @param bGot
	 *            value to set
	 */
	void setArchive(boolean bGot);

	/**
	 * Returns if the Object is deleted or not.
	 * 
	 */
	boolean isDeleted();

	/**
	 * returns the parent Folder of this entity (if it is part of a {@link com.solsarel.base.CompositeFolder} through inheritance)
	 * 
	 */
	Folder getParentFolder();

	/**
	 * Setting a Folder, where this Object is located in.
	 * 
	 * @param folGot
	 *            value to be set
	 */
	void setParentFolder(Folder folGot);

	/**
	 * Getting the User related to the archevation of this Object (by a call to the related setArcive method
	 * 
	 * @return user related to the archivation
	 */
	User getArchivationUser();

	/**
	 * Setting the User related to the archevation of this object
	 * 
	 * @param userGot
	 *            user to set
	 */
	void setArchivationUser(User userGot);

	/**
	 * getting the time stamp of the Archivation (or null if not yet archived)
	 * 
	 * @return Time Stamp of the Archivation call
	 */
	Calendar getArchivationTimeStamp();

	/**
	 * Set the time stamp of the Arcvation of this Object.
	 * 
	 * @param calGot
	 *            time stamp of the archivation
	 */
	void setArchivationTimeStamp(Calendar calGot);

	/**
	 * JSON view of the entity. Implementations define which fields appear.
	 */
	JSONObject toJSON();
}
