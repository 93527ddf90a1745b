/*
 * Stores one document as a JPA entity in a single table shared with its subclasses, and keeps its
 * content in one of seven references: three binary sizes, three text sizes, or a document
 * connector. The discriminatorClass field records which reference is current. getContent and
 * getCurrentDocumentData read through it, and setCurrentDocumentData writes both the reference and
 * the discriminator. setContent picks the size class from the Blob or Clob length, then either
 * creates a fresh data entity with a raised object version or overwrites the current one,
 * depending on the client profile's versioning setting. The other members hold metadata, tags,
 * properties, lock and authorisation flags, and a link to a parent of one of several types.
 */
package com.solsarel.dms.entities;

import com.solsarel.base.BasicEntityImpl;
import com.solsarel.base.Versionable;
import com.solsarel.base.entities.EntityProperty;
import com.solsarel.base.entities.Folder;
import com.solsarel.base.entities.Lookup;
import com.solsarel.base.entities.TagAllocation;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.dms.DMSEntity;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.ClientProfileInterface;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.annotations.Label;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import javax.naming.NamingException;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Document
 */
@Entity
@Table(name = "LOOM_DOCUMENT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "CLASS", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("DOC")
@XmlRootElement
public class Document<B> extends BasicEntityImpl implements Versionable, DMSEntity {

	private static final Log log = LogFactory.getLog(Document.class);

	/**
	 * Archiv-Kennzeichen für SYDADOR
	 */
	public final static String strSTORAGE_LARIX = "SYDADOR";

	/**
	 * Archiv-Kennzeichen für T!M DB
	 */
	public final static String strSTORAGE_LOOM_DB = "TIM DB";

	/**
	 * Archiv-Kennzeichen für T!M Filesystem
	 */
	public final static String strSTORAGE_LOOM_FILESYSTEM = "T!M-FS";

	/**
	 * Archiv-Kennzeichen für EASY
	 */
	public final static String strSTORAGE_EASY = "EASY";
	
	private static final long serialVersionUID = 3377103308017186435L;

	/**
	 * Set by setContent to the Blob length in bytes or the Clob length in characters; the
	 * connector path leaves it unchanged.
	 */
	private Long docSize;

	/**
	 * Raised by one in setContent on the connector path and when versioning is on, then copied
	 * onto the new data entity, so the document and its newest content carry the same number.
	 */
	private Long	objectVersion;
	private Lookup type;
	private String contentType;
	private boolean versioned;
	/**
	 * Names which content reference is current; getContent and getCurrentDocumentData both return
	 * null while it is null.
	 */
	private Class<? extends DocumentData> discriminatorClass;
	private String textComment;
	private String title;
	
	/**
	 * Storage
	 */
	private String storage;

	/**
	 * One reference per content size. More than one may be non-null at a time, so the current one
	 * must always be found through discriminatorClass, never by checking which slot is filled.
	 */
	private BlobDataLarge blobDataLarge;

	private BlobDataMedium blobDataMedium;

	private BlobDataSmall blobDataSmall;

	/**
	 * Filled only when the client profile names a connector class; getContent then returns the
	 * connector object itself rather than a stored value.
	 */
	private DocumentConnector documentConnector;

	private TextDataLarge textDataLarge;

	private TextDataMedium textDataMedium;

	private TextDataSmall textDataSmall;

	/**
	 * Free-text tag string stored on the document row itself, separate from the tagAllocations
	 * list below.
	 */
	private String tags;
	private List<TagAllocation> tagAllocations;

	/**
	 * Entity properties
	 */
	private List<EntityProperty> entityProperties;

	/**
	 * Thumbnail
	 */
	private Thumbnail thumbnail;

	private Long width;

	/**
	 * Höhe in Pixel
	 */
	private Long height;
	
	/**
	 * Flag for AuthorisationOperation Update
	 */
	private boolean canUpdate = true;
	
	/**
	 * Flag for AuthorisationOperation Delete
	 */
	private boolean canDelete = true;	

	/**
	 * Lock
	 */
	private boolean locked;

	/**
	 * Temporary lock
	 */
	private boolean tempLocked;

	/**
	 * Parent process, node or task instance
	 */
	private Object documentParent;

	/**
	 * Root parent Folder
	 */
	private Folder rootParentFolder;

	/**
	 * Removing the document also removes its tag allocations; the link is owned by
	 * TagAllocation.document, so editing this list alone does not write it.
	 */
	@OneToMany(mappedBy = "document", cascade = CascadeType.REMOVE)
	@XmlTransient
	protected List<TagAllocation> getTagAllocations() {
		return tagAllocations;
	}

	protected void setTagAllocations(List<TagAllocation> tagAllocations) {
		this.tagAllocations = tagAllocations;
	}

	/**
	 * Limited to 2000 characters in the column; each data entity has its own separate textComment.
	 */
	@Label(de = "Bemerkung", en = "Comment")
	@Column(length = 2000)
	public String getTextComment() {
		return textComment;
	}

	public void setTextComment(String textComment) {
		this.textComment = textComment;
	}

	/**
	 * @return the discriminatorClass
	 */
	@XmlTransient
	public Class<? extends DocumentData> getDiscriminatorClass() {
		return discriminatorClass;
	}

	/**
	 * @param discriminatorClass
	 *            the discriminatorClass to set
	 */
	public void setDiscriminatorClass(Class<? extends DocumentData> discriminatorClass) {

		// Setting this alone moves no content: getContent then reads the slot for the new class,
		// which may be empty.
		this.discriminatorClass = discriminatorClass;
	}

	/**
	 * @return the type
	 */
	@ManyToOne
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	@Label(de = "Dateityp", en = "Filetype")
	public Lookup getType() {
		// Many-to-one to a Lookup row; in XML it is written through Entity2StringXMLAdapter
		// instead of as a nested entity.
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(Lookup type) {
		this.type = type;
	}
	
	/**
	 * @return the version
	 */
	@Override
	@Label(de = "Version", en = "Version")
	public Long getObjectVersion() {
		return objectVersion;
	}
	
	/**
	 * Adds one to the document version before setContent copies it onto a new data entity; for
	 * example, version 3 becomes 4 and the new entity is given 4.
	 */
	private void incrementObjectVersion(){
		objectVersion++;
	}


	/**
	 * @param version
	 *            the version to set
	 */
	@Override
	public void setObjectVersion(Long version) {
		objectVersion = version;
	}

	/**
	 * @return the contentType
	 */
	@Label(de = "Content-Typ", en = "Content type")
	public String getContentType() {
		return contentType;
	}

	/**
	 * @param contentType
	 *            the contentType to set
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the versioned
	 */
	@Label(de = "Versioniert", en = "Versioned")
	public boolean isVersioned() {
		return versioned;
	}

	/**
	 * @param versioned
	 *            the versioned to set
	 */
	public void setVersioned(boolean versioned) {
		this.versioned = versioned;
	}

	/**
	 * @return the docSize
	 */
	@Label(de = "Dateigr\ufffd\ufffde", en = "Filesize")
	public Long getDocSize() {
		return docSize;
	}

	/**
	 * @param docSize
	 *            the docSize to set
	 */
	public void setDocSize(Long docSize) {
		this.docSize = docSize;
	}

	/**
	 * Cascade ALL on each content reference means persisting or removing the document also
	 * persists or removes the data entity in that slot. The accessors are private, so other
	 * classes reach content only through getContent, setContent and getCurrentDocumentData.
	 */
	@ManyToOne(cascade = { CascadeType.ALL })
	@XmlTransient
	@Label(de = "Inhalt (gro\ufffd)", en = "Large content")
	private BlobDataLarge getBlobDataLarge() {
		return blobDataLarge;
	}

	private void setBlobDataLarge(BlobDataLarge blobDataLarge) {
		this.blobDataLarge = blobDataLarge;
	}

	@ManyToOne(cascade = { CascadeType.ALL })
	@XmlTransient
	@Label(de = "Inhalt (mittel)", en = "Medium content")
	private BlobDataMedium getBlobDataMedium() {
		return blobDataMedium;
	}

	private void setBlobDataMedium(BlobDataMedium blobDataMedium) {
		this.blobDataMedium = blobDataMedium;
	}

	@ManyToOne(cascade = { CascadeType.ALL })
	@XmlTransient
	@Label(de = "Inhalt (klein)", en = "Small content")
	private BlobDataSmall getBlobDataSmall() {
		return blobDataSmall;
	}

	private void setBlobDataSmall(BlobDataSmall blobDataSmall) {
		this.blobDataSmall = blobDataSmall;
	}

	@ManyToOne(cascade = { CascadeType.ALL })
	@XmlTransient
	@Label(de = "Text-Inhalt (gro\ufffd)", en = "Large text content")
	private TextDataLarge getTextDataLarge() {
		return textDataLarge;
	}

	private void setTextDataLarge(TextDataLarge textDataLarge) {
		this.textDataLarge = textDataLarge;
	}

	@ManyToOne(cascade = { CascadeType.ALL })
	@XmlTransient
	@Label(de = "Text-Inhalt (mittel)", en = "Medium text content")
	private TextDataMedium getTextDataMedium() {
		return textDataMedium;
	}

	private void setTextDataMedium(TextDataMedium textDataMedium) {
		this.textDataMedium = textDataMedium;
	}

	@ManyToOne(cascade = { CascadeType.ALL })
	@XmlTransient
	@Label(de = "Text-Inhalt (klein)", en = "Small text content")
	private TextDataSmall getTextDataSmall() {
		return textDataSmall;
	}

	private void setTextDataSmall(TextDataSmall textDataSmall) {
		this.textDataSmall = textDataSmall;
	}

	/**
	 * @return the content
	 */
	@Transient
	@XmlTransient
	@Label(de = "Inhalt", en = "Content")
	public B getContent() {
		// Returns the raw value of the current data entity, cast unchecked to B, so a mismatch
		// between B and the stored type shows up only where the caller uses the result.
		B content = null;

		// The discriminator class decides which of the seven content references is read, so every
		// branch calls isAssignableFrom on it. A null discriminator returns null first, like
		// getCurrentDocumentData, which guards for null.
		if (getDiscriminatorClass() == null) {
			return content;
		}
		// The tests run from large blob to connector, and the first class that is the
		// discriminator or one of its supertypes wins; the null check on each slot keeps an empty
		// slot from being dereferenced.
		if (BlobDataLarge.class.isAssignableFrom(getDiscriminatorClass()) && getBlobDataLarge() != null) {
			content = (B) getBlobDataLarge().getContent();
		}
		else if (BlobDataMedium.class.isAssignableFrom(getDiscriminatorClass()) && getBlobDataMedium() != null) {
			content = (B) getBlobDataMedium().getContent();
		}
		else if (BlobDataSmall.class.isAssignableFrom(getDiscriminatorClass()) && getBlobDataSmall() != null) {
			content = (B) getBlobDataSmall().getContent();
		}
		else if (TextDataLarge.class.isAssignableFrom(getDiscriminatorClass()) && getTextDataLarge() != null) {
			content = (B) getTextDataLarge().getContent();
		}
		else if (TextDataMedium.class.isAssignableFrom(getDiscriminatorClass()) && getTextDataMedium() != null) {
			content = (B) getTextDataMedium().getContent();
		}
		else if (TextDataSmall.class.isAssignableFrom(getDiscriminatorClass()) && getTextDataSmall() != null) {
			content = (B) getTextDataSmall().getContent();
		}
		else if (DocumentConnector.class.isAssignableFrom(getDiscriminatorClass()) && getDocumentConnector() != null) {
			content = (B) getDocumentConnector();
		}

		return content;
	}

	/**
	 * Devils Work:
	 * set new Content and create a new Entity
	 * Old content, if exist in database must be removed
	 * 
	 * @param content
	 * @param em
	 * @param identityManager
	 * @param logger
	 * @throws SQLException 
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	public DocumentData setContent(B content, EntityManager em, IdentityManager identityManager, Log logger)
			throws IOException, SQLException {

		// Null content is rejected before the client profile is read or any field changes, so this
		// failure leaves the document as it was.
		if (null == content) {
			throw new NullPointerException("no content for DocumentData: null");
		}

		DocumentData documentData = null;
		Class<? extends DocumentData> documentDataClass = null;
		// The current client profile decides the path: a connector class selects the connector
		// branch; otherwise the versioning number chooses between a new data entity and reuse of
		// the current one.
		ClientProfileInterface clientProfile = identityManager.getCurrentClientProfile();

		// versioning and document connector of the current client profile
		Long versioning = clientProfile.getDocumentVersioning();
		Class<? extends DocumentConnector> documentConnector = clientProfile.getDocumentConnectorClass();

		// Stays 0 on the connector path, where docSize is not updated.
		long length = 0;
		// Document Connector
		if (documentConnector != null) {
			// Creates a new connector entity named after this document, then copies the
			// connector's input stream into the given content: a Blob through its binary stream, a
			// Clob through its ASCII stream.
			documentData = (DocumentData) EntityHelper.createBasicEntity(documentConnector, getName(),
					identityManager, logger);

			InputStream is = null;
			OutputStream os = null;
			try {
				is = ((DocumentConnector) documentData).getInputStream();
				int i = 0;
				if (Blob.class.isAssignableFrom(content.getClass())) {
					// The stream position is passed as 1, as JDBC positions are 1-based.
					os = ((Blob) content).setBinaryStream(1);
				}
				else if (Clob.class.isAssignableFrom(content.getClass())) {
					os = ((Clob) content).setAsciiStream(1);
				}
				// Copies one byte per read and write call until read returns -1 at end of stream;
				// a 3-byte stream makes three write calls.
				while ((i = is.read()) != -1) {
					os.write(i);
				}
				// Runs only after the whole copy finishes, so an IOException inside the loop
				// leaves the document version unchanged.
				incrementObjectVersion();
				documentData.setObjectVersion(getObjectVersion());
			}
			finally {
				is.close();
				os.close();
			}

		}
		else {
			// Size tiers use inclusive upper bounds from DocumentData: a 65,535-byte Blob becomes
			// BlobDataSmall, a 65,536-byte one BlobDataMedium, and BlobDataMedium covers lengths
			// up to 16,777,215.
			if (Blob.class.isAssignableFrom(content.getClass())) {
				length = ((Blob) (content)).length();
				if (length <= DocumentData.DOCUMENT_BLOB_LENGTH_SMALL) {
					documentDataClass = BlobDataSmall.class;
				}
				else if (length <= DocumentData.DOCUMENT_BLOB_LENGTH_MEDIUM) {
					documentDataClass = BlobDataMedium.class;
				}
				else if (length <= DocumentData.DOCUMENT_BLOB_LENGTH_LARGE) {
					documentDataClass = BlobDataLarge.class;
				}
			}
			else if (Clob.class.isAssignableFrom(content.getClass())) {
				// Clob length counts characters, compared against the same three bounds; a
				// 70,000-character Clob becomes TextDataMedium.
				length = ((Clob) (content)).length();
				if (length <= DocumentData.DOCUMENT_STRING_LENGTH_SMALL) {
					documentDataClass = TextDataSmall.class;
				}
				else if (length <= DocumentData.DOCUMENT_STRING_LENGTH_MEDIUM) {
					documentDataClass = TextDataMedium.class;
				}
				else if (length <= DocumentData.DOCUMENT_STRING_LENGTH_LARGE) {
					documentDataClass = TextDataLarge.class;
				}
			}
			// Read before the discriminator is changed, because getCurrentDocumentData looks in
			// the slot named by the old discriminator; reading it afterwards would look in the new
			// class's slot instead.
			DocumentData currentDocumentData = getCurrentDocumentData();
			setDiscriminatorClass(documentDataClass);
			setDocSize(length);

			// Versioning is on for any positive value and for -1; null, 0 and every other negative
			// value take the in-place branch. In the versioned branch a new entity is always
			// created and the old one is not removed here.
			if ((versioning != null) && (versioning > 0L || versioning == -1)) {
				// enable versioning new documentData of existing one
				documentData = (DocumentData) EntityHelper.createBasicEntity(documentDataClass, getName(),
						identityManager, logger);
				if (BlobData.class.isAssignableFrom(documentDataClass)) {
					((BlobData) documentData).setContent((Blob) (content));
				}
				else if (TextData.class.isAssignableFrom(documentDataClass)) {
					((TextData) documentData).setContent((Clob) (content));
				}
				incrementObjectVersion();
				documentData.setObjectVersion(getObjectVersion());
			}
			else {
				// create or update a non versioning documentData
				// instance of correct documentDataClass
				documentData = currentDocumentData;
				// Documents with no discriminator, or with one whose slot is empty, get a fresh
				// entity of the chosen class here.
				if (documentData == null) {
					// check for empty documentData
					// generate documentData for old documents
					documentData = (DocumentData) EntityHelper.createBasicEntity(documentDataClass, getName(),
							identityManager, logger);
				}
				// If the existing entity already has the chosen class or a subclass of it, its
				// content is overwritten and its version is not raised; replacing a 10 KB Blob
				// with a 20 KB one keeps the same BlobDataSmall entity.
				if (documentData != null && documentDataClass.isAssignableFrom(documentData.getClass())) {
					if (BlobData.class.isAssignableFrom(documentDataClass)) {
						((BlobData) documentData).setContent((Blob) (content));
					}
					else if (TextData.class.isAssignableFrom(documentDataClass)) {
						((TextData) documentData).setContent((Clob) (content));
					}
				}
				else {
					// existing documentData has a different class
					if (documentData != null || !documentDataClass.isAssignableFrom(documentData.getClass())) {
						// Uses "Devils work", remove old entities, then persist
						// the new entity
						if (documentData != null) {
							// The old entity is first cleared from every slot that points at it,
							// so the document holds no reference to the entity being removed; a
							// replacement of the new class is then created and filled.
							clearDocumentData(documentData);
							em.remove(documentData);
						}
						documentData = (DocumentData) EntityHelper.createBasicEntity(documentDataClass, getName(),
								identityManager, logger);

						if (BlobData.class.isAssignableFrom(documentDataClass)) {
							((BlobData) documentData).setContent((Blob) (content));
						}
						else if (TextData.class.isAssignableFrom(documentDataClass)) {
							((TextData) documentData).setContent((Clob) (content));
						}
					}
				}
			}
		}
		// The slot for the new class is set, but slots of other classes keep any earlier
		// reference that was not removed.
		setCurrentDocumentData(documentData);
		// Returns the entity that setCurrentDocumentData has just put in its slot and named as the
		// discriminator.
		return documentData;
	}

	/**
	 * @param documentData
	 */
	private void setCurrentDocumentData(DocumentData documentData) {
		// Sets the slot that matches the entity's runtime class, then sets the discriminator to
		// that exact class, so the next getContent reads the same slot. A null argument changes
		// nothing; a type matching none of the seven branches still becomes the discriminator.
		if (documentData != null) {
			if (BlobDataLarge.class.isAssignableFrom(documentData.getClass())) {
				setBlobDataLarge((BlobDataLarge) documentData);
			}
			else if (BlobDataMedium.class.isAssignableFrom(documentData.getClass())) {
				setBlobDataMedium((BlobDataMedium) documentData);
			}
			else if (BlobDataSmall.class.isAssignableFrom(documentData.getClass())) {
				setBlobDataSmall((BlobDataSmall) documentData);
			}
			else if (TextDataLarge.class.isAssignableFrom(documentData.getClass())) {
				setTextDataLarge((TextDataLarge) documentData);
			}
			else if (TextDataMedium.class.isAssignableFrom(documentData.getClass())) {
				setTextDataMedium((TextDataMedium) documentData);
			}
			else if (TextDataSmall.class.isAssignableFrom(documentData.getClass())) {
				setTextDataSmall((TextDataSmall) documentData);
			}
			else if (DocumentConnector.class.isAssignableFrom(documentData.getClass())) {
				setDocumentConnector((DocumentConnector) documentData);
			}
			setDiscriminatorClass(documentData.getClass());
		}
	}

	/**
	 * @param documentData
	 */
	private void clearDocumentData(DocumentData documentData) {
		// Compares by identity, not equals, and tests every blob and text slot without stopping
		// early, so an entity held in several slots is cleared from all of them.
		if (getBlobDataLarge() == documentData) {
			setBlobDataLarge(null);
		}
		if (getBlobDataMedium() == documentData) {
			setBlobDataMedium(null);
		}
		if (getBlobDataSmall() == documentData) {
			setBlobDataSmall(null);
		}
		if (getTextDataLarge() == documentData) {
			setTextDataLarge(null);
		}
		if (getTextDataMedium() == documentData) {
			setTextDataMedium(null);
		}
		if (getTextDataSmall() == documentData) {
			setTextDataSmall(null);
		}
	}

	/**
	 * @return the current document data
	 */
	@Transient
	@XmlTransient
	@Label(de = "Aktueller Dokumentinhalt", en = "Current document data")
	public DocumentData getCurrentDocumentData() {
		// Unlike getContent, this returns the slot of the first matching class even when that slot
		// is null, without trying the later branches.
		DocumentData documentData = null;

		if (getDiscriminatorClass() != null) {
			if (BlobDataLarge.class.isAssignableFrom(getDiscriminatorClass())) {
				documentData = getBlobDataLarge();
			}
			else if (BlobDataMedium.class.isAssignableFrom(getDiscriminatorClass())) {
				documentData = getBlobDataMedium();
			}
			else if (BlobDataSmall.class.isAssignableFrom(getDiscriminatorClass())) {
				documentData = getBlobDataSmall();
			}
			else if (TextDataLarge.class.isAssignableFrom(getDiscriminatorClass())) {
				documentData = getTextDataLarge();
			}
			else if (TextDataMedium.class.isAssignableFrom(getDiscriminatorClass())) {
				documentData = getTextDataMedium();
			}
			else if (TextDataSmall.class.isAssignableFrom(getDiscriminatorClass())) {
				documentData = getTextDataSmall();
			}
			else if (DocumentConnector.class.isAssignableFrom(getDiscriminatorClass())) {
				documentData = getDocumentConnector();
			}
		}

		return documentData;
	}

	/**
	 * @param documentConnector
	 *            the documentConnector to set
	 */
	public void setDocumentConnector(DocumentConnector documentConnector) {
		this.documentConnector = documentConnector;
	}

	/**
	 * @return the documentConnector
	 */
	@ManyToOne
	@XmlTransient
	@Label(de = "Dokument-Konnektor", en = "Document connector")
	public DocumentConnector getDocumentConnector() {
		return documentConnector;
	}

	/**
	 * @param storage
	 *            the storage to set
	 */
	public void setStorage(String storage) {
		this.storage = storage;
	}

	/**
	 * @return the storage
	 */
	@Column(name = "storage_")
	public String getStorage() {
		return storage;
	}

	/**
	 * @return the tags
	 */
	public String getTags() {
		return tags;
	}

	/**
	 * @param tags
	 *            the tags to set
	 */
	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the entityProperties
	 */
	@OneToMany(mappedBy = "document", cascade = CascadeType.ALL)
	@XmlTransient
	public List<EntityProperty> getEntityProperties() {
		// Properties are persisted and removed together with the document, but the link is written
		// from each EntityProperty's document field, so it must be set there too.
		return entityProperties;
	}

	/**
	 * @param entityProperties
	 *            the entityProperties to set
	 */
	public void setEntityProperties(List<EntityProperty> entityProperties) {
		this.entityProperties = entityProperties;
	}

	@ManyToOne
	@XmlTransient
	public Thumbnail getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(Thumbnail thumbnail) {
		this.thumbnail = thumbnail;
	}

	public Long getHeight() {
		return height;
	}

	public void setHeight(Long height) {
		this.height = height;
	}

	public Long getWidth() {
		return width;
	}

	public void setWidth(Long width) {
		this.width = width;
	}

	/**
	 * Overridden only to map the inherited timestamp to the ARCHIVATION_TIME_ column; the value
	 * itself comes from the superclass.
	 */
	@Override
	@Column(name = "ARCHIVATION_TIME_")
	public Calendar getArchivationTimeStamp() {
		return super.getArchivationTimeStamp();
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Document clone() throws CloneNotSupportedException {
		// Copies through the DocumentManager found via JNDI instead of copying fields. A lookup
		// failure is rethrown as CloneNotSupportedException carrying only the naming error's
		// message.
		try {
			DocumentManager documentManager = JNDIHelper.getJNDIObject(DocumentManager.class, JNDIHelper
					.getJNDIContext());
			return documentManager.cloneDocument(this);
		}
		catch (NamingException e) {
			throw new CloneNotSupportedException(e.getMessage());
		}
	}

	/**
	 * @return the canUpdate
	 */
	@Transient
	public boolean isCanUpdate() {
		// Transient, so it is not stored, and each new instance starts at true until a caller sets
		// it; canDelete below works the same way.
		return canUpdate;
	}

	/**
	 * @param canUpdate the canUpdate to set
	 */
	public void setCanUpdate(boolean canUpdate) {
		this.canUpdate = canUpdate;
	}

	/**
	 * @return the canDelete
	 */
	@Transient
	public boolean isCanDelete() {
		return canDelete;
	}

	/**
	 * @param canDelete the canDelete to set
	 */
	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}	
	/**
	 * Stored as a column, unlike tempLocked below, which is transient and starts false on each new
	 * instance.
	 */
	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	@Transient
	public boolean isTempLocked() {
		return tempLocked;
	}

	public void setTempLocked(boolean tempLocked) {
		this.tempLocked = tempLocked;
	}

	/**
	 * Polymorphic Hibernate link: the DTYPE column holds one of the three string keys and the
	 * column named id holds the parent's id, so the parent may be a jBPM process instance, a node
	 * instance or a task instance, and it is loaded eagerly.
	 */
	@Any(metaColumn = @Column(name = "DTYPE"), fetch = FetchType.EAGER)
	@AnyMetaDef(idType = "long", metaType = "string", metaValues = {
			@MetaValue(targetEntity = ProcessInstance.class, value = "ProcessInstance"),
			@MetaValue(targetEntity = NodeInstance.class, value = "NodeInstance"),
			@MetaValue(targetEntity = TaskInstance.class, value = "TaskInstance") })
	@JoinColumn(name = "id")
	public Object getDocumentParent() {
		return documentParent;
	}

	public void setDocumentParent(Object documentParent) {
		this.documentParent = documentParent;
	}

	/**
	 * Loaded lazily; in XML it is written through Entity2StringXMLAdapter, in the same way as
	 * type.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Folder getRootParentFolder() {
		return rootParentFolder;
	}

	public void setRootParentFolder(Folder rootParentFolder) {
		this.rootParentFolder = rootParentFolder;
	}
}
