/*
 * Holds a stored mail message with its addresses, body, format, subject, send and block records,
 * resend count, and a link to a business object given by class name and id. It validates nothing
 * and only stores values; equality, hashing and text output all cover the twenty fields.
 */
package com.torvovia.rest.dto;

import java.util.Calendar;
import java.util.Objects;

public class DelayedMailDTO {

	/**
	 * Primitive, so an unset id reads as 0 rather than null, and equals compares it with ==.
	 */
	private long id;

	/**
	 * Calendar equality compares time zone and calendar settings as well as the instant.
	 */
	private Calendar creationTimeStamp;

	private Calendar lastModificationTimeStamp;

	/**
	 * Address fields are plain strings; this type does not parse or split them.
	 */
	private String mailFrom;

	private String mailTo;

	private String mailCc;

	private String mailBcc;

	private String replyTo;

	/**
	 * Body text; inHtml, contentType and encoding are stored separately, and nothing here keeps
	 * them consistent with one another.
	 */
	private String content;

	/**
	 * Primitive, so it defaults to false when never set.
	 */
	private boolean inHtml;

	private String contentType;

	private String encoding;

	private String subject;

	/**
	 * Sent and block records each pair a user reference with a time; this type does not require
	 * both halves to be set together.
	 */
	private SimpleDTO sentUser;

	/**
	 * The setter stores the given Calendar by reference, so later changes to the caller's Calendar
	 * show through here.
	 */
	private Calendar sentTime;

	private SimpleDTO blockUser;

	private Calendar blockTime;

	/**
	 * Wrapper type, so an unset count is null rather than 0, and unboxing it without a check
	 * throws NullPointerException.
	 */
	private Long resends;

	/**
	 * Together with businessObjectId, this names the related object by class name and id instead
	 * of holding a reference to it.
	 */
	private String businessObjectClass;

	private Long businessObjectId;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public void setLastModificationTimeStamp(Calendar lastModificationTimeStamp) {
        this.lastModificationTimeStamp = lastModificationTimeStamp;
    }

    public String getMailFrom() {
        return mailFrom;
    }

    public void setMailFrom(String mailFrom) {
        this.mailFrom = mailFrom;
    }

    public String getMailTo() {
        return mailTo;
    }

    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }

    public String getMailCc() {
        return mailCc;
    }

    public void setMailCc(String mailCc) {
        this.mailCc = mailCc;
    }

    public String getMailBcc() {
        return mailBcc;
    }

    public void setMailBcc(String mailBcc) {
        this.mailBcc = mailBcc;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Uses the is prefix, the JavaBeans getter form for a primitive boolean property.
     */
    public boolean isInHtml() {
        return inHtml;
    }

    public void setInHtml(boolean inHtml) {
        this.inHtml = inHtml;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public SimpleDTO getSentUser() {
        return sentUser;
    }

    public void setSentUser(SimpleDTO sentUser) {
        this.sentUser = sentUser;
    }

    public Calendar getSentTime() {
        return sentTime;
    }

    public void setSentTime(Calendar sentTime) {
        this.sentTime = sentTime;
    }

    public SimpleDTO getBlockUser() {
        return blockUser;
    }

    public void setBlockUser(SimpleDTO blockUser) {
        this.blockUser = blockUser;
    }

    public Calendar getBlockTime() {
        return blockTime;
    }

    public void setBlockTime(Calendar blockTime) {
        this.blockTime = blockTime;
    }

    public Long getResends() {
        return resends;
    }

    public void setResends(Long resends) {
        this.resends = resends;
    }

    public String getBusinessObjectClass() {
        return businessObjectClass;
    }

    public void setBusinessObjectClass(String businessObjectClass) {
        this.businessObjectClass = businessObjectClass;
    }

    public Long getBusinessObjectId() {
        return businessObjectId;
    }

    public void setBusinessObjectId(Long businessObjectId) {
        this.businessObjectId = businessObjectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DelayedMailDTO that = (DelayedMailDTO) o;
        // The two primitives are compared first with ==, the rest through null-safe
        // Objects.equals, so two instances left at their defaults are equal.
        return id == that.id &&
                inHtml == that.inHtml &&
                Objects.equals(creationTimeStamp, that.creationTimeStamp) &&
                Objects.equals(lastModificationTimeStamp, that.lastModificationTimeStamp) &&
                Objects.equals(mailFrom, that.mailFrom) &&
                Objects.equals(mailTo, that.mailTo) &&
                Objects.equals(mailCc, that.mailCc) &&
                Objects.equals(mailBcc, that.mailBcc) &&
                Objects.equals(replyTo, that.replyTo) &&
                Objects.equals(content, that.content) &&
                Objects.equals(contentType, that.contentType) &&
                Objects.equals(encoding, that.encoding) &&
                Objects.equals(subject, that.subject) &&
                Objects.equals(sentUser, that.sentUser) &&
                Objects.equals(sentTime, that.sentTime) &&
                Objects.equals(blockUser, that.blockUser) &&
                Objects.equals(blockTime, that.blockTime) &&
                Objects.equals(resends, that.resends) &&
                Objects.equals(businessObjectClass, that.businessObjectClass) &&
                Objects.equals(businessObjectId, that.businessObjectId);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes id and inHtml and uses the same twenty fields as equals, so equal
        // objects hash alike.
        return Objects.hash(id, creationTimeStamp, lastModificationTimeStamp, mailFrom, mailTo, mailCc, mailBcc, replyTo, content, inHtml, contentType, encoding, subject, sentUser, sentTime, blockUser, blockTime, resends, businessObjectClass, businessObjectId);
    }

    @Override
    public String toString() {
        // Prints every field, including the full content and all addresses; text fields are
        // quoted, and a null one prints as 'null'.
        return "DelayedMailVO{" +
                "id=" + id +
                ", creationTimeStamp=" + creationTimeStamp +
                ", lastModificationTimeStamp=" + lastModificationTimeStamp +
                ", mailFrom='" + mailFrom + '\'' +
                ", mailTo='" + mailTo + '\'' +
                ", mailCc='" + mailCc + '\'' +
                ", mailBcc='" + mailBcc + '\'' +
                ", replyTo='" + replyTo + '\'' +
                ", content='" + content + '\'' +
                ", inHtml=" + inHtml +
                ", contentType='" + contentType + '\'' +
                ", encoding='" + encoding + '\'' +
                ", subject='" + subject + '\'' +
                ", sentUser=" + sentUser +
                ", sentTime=" + sentTime +
                ", blockUser=" + blockUser +
                ", blockTime=" + blockTime +
                ", resends=" + resends +
                ", businessObjectClass='" + businessObjectClass + '\'' +
                ", businessObjectId=" + businessObjectId +
                '}';
    }
}
