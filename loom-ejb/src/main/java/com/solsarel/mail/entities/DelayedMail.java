package com.solsarel.mail.entities;

import com.solsarel.base.entities.Folder;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.User;
import com.solsarel.util.jaxb.Entity2StringXMLAdapter;

import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Version;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.jbpm.graph.exe.ProcessInstance;

/**
 * Mails which should be sent or are sent are stored in this entity to ensure
 * future sending despite a system's downtime. All addresses are simply stored
 * a Strings.
 * 
 */
@Entity
@XmlRootElement
@XmlAccessorType(value = XmlAccessType.PROPERTY)
// CHECKSTYLE:OFF
@Table(name = "LOOM_DELAYEDMAIL")
@NamedQueries({
		// The named queries below all filter by the client parameter, so every caller must bind
		// it. A mail counts as pending only while both sentTime and blockTime are null; the
		// noerror variant also skips mails that already carry an error message, and the olderthan
		// variant selects sent mails whose sentTime lies before the cal parameter.
		@NamedQuery(name = "delayedmail.all.notsent", query = "select dm from DelayedMail dm where client = :client and dm.sentTime is null and dm.blockTime is null"),
		@NamedQuery(name = "delayedmail.all.notsent.noerror", query = "select dm from DelayedMail dm where client = :client and dm.sentTime is null and dm.blockTime is null and dm.errorMessage is null"),
		@NamedQuery(name = "delayedmail.all.sent.olderthan", query = "select dm from DelayedMail dm where client = :client and dm.sentTime is not null and dm.sentTime < :cal"),
		@NamedQuery(name = "delayedmail.all", query = "select dm from DelayedMail dm where client = :client"),
		@NamedQuery(name = "delayedmail.all.failed", query = "select dm from DelayedMail dm where client = :client and dm.errorMessage is not null"),
		@NamedQuery(name = "delayedmail.all.blocked", query = "select dm from DelayedMail dm where client = :client and dm.blockTime is not null") })
public class DelayedMail implements Cloneable {
	// CHECKSTYLE:ON
	@Id
	@Column(name = "ID_")
	@TableGenerator(name="timGen", // must match the generator on
									// the id of the bean.
			table = "tim_sequence", pkColumnName = "col_name", valueColumnName = "next_val", pkColumnValue = "id", allocationSize = 50)
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "timGen")
	private long id;

	// Optimistic locking counter maintained by the persistence provider; two concurrent updates of
	// the same row make the later one fail instead of silently overwriting, which matters when a
	// sender and an administrator blocking the mail touch it at once.
	@Version
	@Column(name = "VERSION_")
	private int version;

	/**
	 * The point in time this entity was initially created.
	 */
	@Column(name = "CREATION_TIME_")
	private Calendar creationTimeStamp;

	/**
	 * The point in time this entity was modified the last time.
	 */
	@Column(name = "LAST_MODIFICATION_TIME_")
	private Calendar lastModificationTimeStamp;
	
	/**
	 * The process instance this email is bound to, if any
	 */
	@ManyToOne
	private ProcessInstance processInstance;

	/**
	 * The E-Mail address to send the message to
	 */
	@Lob
	private String mailTo;

	/**
	 * The E-Mail address to send the message to (carbon copy)
	 */
	@Lob
	private String mailCc;

	/**
	 * The E-Mail address to send the message to (blind carbon copy)
	 */
	@Lob
	private String mailBcc;

	/**
	 * The E-Mail address for sending replies
	 */
	@Lob
	private String replyTo;

	/**
	 * The content of the message
	 */
	@Lob
	private String content;

	/**
	 * If set to true send as Html message
	 */
	private boolean inHtml;

	/**
	 * The content type to assign to the BodyPart or Multipart object.
	 */
	private String contentType;

	/**
	 * Can be used to set a explicit encoding
	 */
	private String encoding;

	/**
	 * The subject of the message
	 */
	private String subject;

	/**
	 * Proxy to the folder object this message has been placed in
	 */
	@ManyToOne(fetch=FetchType.LAZY)
	private Folder folder;

	/**
	 * The user who sent the message
	 */
	@ManyToOne
	private User sentUser;

	/**
	 * The time this message was sent. Null if it has not yet been sent.
	 */
	private Calendar sentTime;

	/**
	 * The administrative user who blocked this email from sending
	 */
	@ManyToOne
	private User blockUser;

	/**
	 * The time this message was blocked
	 */
	private Calendar blockTime;

	/**
	 * The simple name of the concrete class of this entity
	 */
	private String className;

	// Owning client; every named query scopes by this field, so a mail with no client is never
	// returned by them.
	@ManyToOne
	private Client client;

	/**
	 * In case of an exception on send, the message will not be sent, but the
	 * exception message stored in this field
	 */
	@Column(length = 4000)
	private String errorMessage;

	/**
	 * The number of times this mail has been sent to an email server. Set to 0
	 * in the beginning.
	 */
	private Long resends = 0L;

	/**
	 * If this message can be associated with an database entity, then this be
	 * saved in businessObjectClass.
	 */
	private String businessObjectClass;

	/**
	 * If this message can be associated with an database entity, the id of this
	 * object should be saved in businessObject.
	 */
	private Long businessObjectId;

	/**
	 * The key under which the attachments of this mail are kept.
	 */
	private String attachmentKey;

	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setErrorMessage(final String status) {
		this.errorMessage = status;
	}

	// Both timestamps start at construction time, and the class name is taken from the runtime
	// class, so a subclass instance records its own simple name rather than DelayedMail.
	public DelayedMail() {
		creationTimeStamp = Calendar.getInstance();
		lastModificationTimeStamp = Calendar.getInstance();
		// Called from the constructor, so a subclass overriding setClassName sees its override run
		// before its own fields are initialised.
		setClassName(getClass().getSimpleName());
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param className
	 *            the className to set
	 */
	public void setClassName(final String className) {
		this.className = className;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public Calendar getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Calendar creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	public Calendar getLastModificationTimeStamp() {
		return lastModificationTimeStamp;
	}

	public void setLastModificationTimeStamp(
			Calendar lastModificationTimeStamp) {
		this.lastModificationTimeStamp = lastModificationTimeStamp;
	}

	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}

	/**
	 * @param subject
	 *            the subject to set
	 */
	public void setSubject(final String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(final String content) {
		this.content = content;
	}

	/**
	 * @return the inHtml
	 */
	public boolean isInHtml() {
		return inHtml;
	}

	/**
	 * @param inHtml
	 *            the inHtml to set
	 */
	public void setInHtml(final boolean inHtml) {
		this.inHtml = inHtml;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @param contentType
	 *            the contentType to set
	 */
	public void setContentType(final String contentType) {
		this.contentType = contentType;
	}

	/**
	 * @return the encoding
	 */
	public String getEncoding() {
		return encoding;
	}

	/**
	 * @param encoding
	 *            the encoding to set
	 */
	public void setEncoding(final String encoding) {
		this.encoding = encoding;
	}

	/**
	 * @return the mailTo
	 */
	public String getMailTo() {
		return mailTo;
	}

	/**
	 * @param mailTo
	 *            the mailTo to set
	 */
	public void setMailTo(final String mailTo) {
		this.mailTo = mailTo;
	}

	/**
	 * @return The folder this mail is currently shown in.
	 */

	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Folder getFolder() {
		return folder;
	}

	/**
	 * @param folder
	 *            The folder this mail is currently shown in.
	 */
	public void setFolder(final Folder folder) {
		this.folder = folder;
	}

	/**
	 * @return the sentUser
	 */

	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public User getSentUser() {
		return sentUser;
	}

	/**
	 * @param sentUser
	 *            the sentUser to set
	 */
	public void setSentUser(final User sentUser) {
		this.sentUser = sentUser;
	}

	/**
	 * @return the sentTime
	 */
	public Calendar getSentTime() {
		return sentTime;
	}

	/**
	 * @param sentTime
	 *            the sentTime to set
	 */
	public void setSentTime(final Calendar sentTime) {
		this.sentTime = sentTime;
	}

	/**
	 * @return the blockUser
	 */

	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public User getBlockUser() {
		return blockUser;
	}

	/**
	 * @param blockUser
	 *            the blockUser to set
	 */
	public void setBlockUser(final User blockUser) {
		this.blockUser = blockUser;
	}

	/**
	 * @return the blockTime
	 */
	public Calendar getBlockTime() {
		return blockTime;
	}

	/**
	 * @param blockTime
	 *            the blockTime to set
	 */
	public void setBlockTime(final Calendar blockTime) {
		this.blockTime = blockTime;
	}

	/**
	 * @return the mailCc
	 */
	public String getMailCc() {
		return mailCc;
	}

	/**
	 * @param mailCc
	 *            the mailCc to set
	 */
	public void setMailCc(final String mailCc) {
		this.mailCc = mailCc;
	}

	/**
	 * @return the mailBcc
	 */
	public String getMailBcc() {
		return mailBcc;
	}

	/**
	 * @param mailBcc
	 *            the mailBcc to set
	 */
	public void setMailBcc(final String mailBcc) {
		this.mailBcc = mailBcc;
	}

	/**
	 * @return the replyTo
	 */
	public String getReplyTo() {
		return replyTo;
	}

	/**
	 * @param replyTo
	 *            the replyTo to set
	 */
	public void setReplyTo(final String replyTo) {
		this.replyTo = replyTo;
	}

	/**
	 * @return the client
	 */

	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public Client getClient() {
		return client;
	}

	/**
	 * @param clientGot
	 *            the client to set
	 */
	public void setClient(final Client clientGot) {
		this.client = clientGot;
	}

	/**
	 * @return the resends
	 */
	public long getResends() {
		// Rows loaded from the database may hold null in this column, so null is reported as zero
		// resends rather than causing an unboxing failure.
		if (resends == null)
			return 0L;
		return resends;
	}

	/**
	 * @param resends
	 *            the resends to set
	 */
	public void setResends(final long resends) {
		this.resends = resends;
	}

	/**
	 * @return the businessObjectClass
	 */
	public String getBusinessObjectClass() {
		return businessObjectClass;
	}

	/**
	 * @param businessObjectClass
	 *            the businessObjectClass to set
	 */
	public void setBusinessObjectClass(final String businessObjectClass) {
		this.businessObjectClass = businessObjectClass;
	}

	// Null when the mail is not tied to a business entity; read together with businessObjectClass.
	public Long getBusinessObjectId() {
		return businessObjectId;
	}

	/**
	 * @param businessObjectId
	 *            the businessObjectId to set
	 */
	public void setBusinessObjectId(final Long businessObjectId) {
		this.businessObjectId = businessObjectId;
	}

	/**
	 * @return the attachmentKey
	 */
	@XmlTransient
	public String getAttachmentKey() {
		return attachmentKey;
	}

	/**
	 * @param attachmentKey
	 *            the attachmentKey to set
	 */
	public void setAttachmentKey(final String attachmentKey) {
		this.attachmentKey = attachmentKey;
	}

	@XmlJavaTypeAdapter(Entity2StringXMLAdapter.class)
	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	// Returns a shallow copy: the Calendar fields and the referenced entities are shared with the
	// original, so mutating a copied Calendar also changes this mail. The id and version are
	// copied as well, so a clone must be given a new identity before it is persisted as a separate
	// mail.
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (Exception e) {
			// Cloneable is implemented, so super.clone is not expected to fail; if it does,
			// callers get null rather than an exception and must check for it.
			return null;
		}
	}
}
