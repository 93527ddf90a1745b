/*
 * Collects what is needed to build one email: To, CC, BCC and reply-to address lists, sender,
 * subject, content with content type and encoding, file attachments, and an optional link to a
 * business object and process instance. The no-argument constructor defaults to text/plain, UTF-8
 * and delayed; the business-object constructors also record the object's simple class name and id
 * and derive the process instance from it. setContent resets contentType and inHtml from the
 * content, so a setContentType or setInHtml call only lasts if made after it.
 */
package com.solsarel.mail.dto;

import com.solsarel.base.BasicEntity;
import com.solsarel.bpm.entities.NodeInstance;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * An EMail/Loom custom message as a simple dto.
 *
 */
public class EMailMessageDto implements Serializable {

    private static final long serialVersionUID = -1055568368297825275L;

    private List<String> listTo;
    private List<String> listCC;
    private List<String> listBCC;
    private List<String> replyTo;
    private String from;
    private String subject;
    private String content;
    private boolean inHtml;
    private boolean delayed;
    private String contentType;

    private List<File> attachment = new ArrayList<File>();
    private String encoding;
    private ProcessInstance processInstance;

    private String businessObjectClass;
    private Long businessObjectId;

    public EMailMessageDto() {
        listTo = new ArrayList<String>();
        listCC = new ArrayList<String>();
        listBCC = new ArrayList<String>();
        replyTo = new ArrayList<String>();

        // set default content type
        contentType = "text/plain";
        // set default encoding
        encoding = "UTF-8";

        // Stays true unless setDelayed(false) is called.
        delayed = true;
    }

    public EMailMessageDto(BasicEntity businessObject, ProcessInstance processInstance) {
        this();
        setBusinessObject(businessObject, processInstance);
    }

    public EMailMessageDto(BasicEntity businessObject) {
        this(businessObject, null);
    }


    /**
     * Null or blank content becomes an empty string with text/plain. Otherwise HTML is chosen when
     * the trimmed text starts with "<html" or "<!DOCTYPE html", compared case-sensitively, so
     * "<HTML>" stays text/plain; only the check uses the trimmed text, the stored content keeps
     * its whitespace.
     */
    public void setContent(String content) {
        String trimContent = StringUtils.trimToEmpty(content);

        //apply the configured encoding
        if (StringUtils.isNotBlank(content)) {
            try {
                // Content passes through the current encoding field; an unknown encoding prints a
                // stack trace and leaves the previous content, while the type is still updated
                // below.
                this.content = new String(content.getBytes(encoding), encoding);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (trimContent.startsWith("<html") || trimContent.startsWith("<!DOCTYPE html")) {
                contentType = "text/html";
                this.inHtml = true;
            } else {
                contentType = "text/plain";
                inHtml = false;
            }
        } else {
            this.content = "";
            contentType = "text/plain";
            inHtml = false;
        }
    }

    /**
     * Convenience method for setting a recipient on the message. Multiple Recipients
     * should be separated by a semicolon.
     *
     * @param contact an {@link String} with the recipient to add
     */
    public void addContactTo(String contact) {
        // A semicolon-separated string becomes separate recipients, so "a@x;b@y" adds two; pieces
        // are added as they are, without trimming.
        if (StringUtils.isNotBlank(contact)) {
            listTo.addAll(Arrays.asList(contact.split(";")));
        }
    }

    /**
     * The list is added as given, without the blank check or semicolon splitting of the string
     * overload.
     */
    public void addContactTo(List<String> contacts) {
        listTo.addAll(contacts);
    }

    /**
     * Each element goes through the string overload, so one element may hold several
     * semicolon-separated addresses; a null array adds nothing.
     */
    public void addContactTo(String[] contacts) {
        if (contacts != null) {
            for (String one : contacts) {
                addContactTo(one);
            }
        }
    }

    public void addContactCC(String contact) {
        if (StringUtils.isNotBlank(contact)) {
            listCC.addAll(Arrays.asList(contact.split(";")));
        }
    }

    public void addContactCC(String[] contacts) {
        if (contacts != null) {
            for (String one : contacts) {
                addContactCC(one);
            }
        }
    }

    public void addContactBCC(String contact) {
        if (StringUtils.isNotBlank(contact)) {
            listBCC.addAll(Arrays.asList(contact.split(";")));
        }
    }

    public void addContactBCC(String[] contacts) {
        if (contacts != null) {
            for (String one : contacts) {
                addContactBCC(one);
            }
        }
    }

    /**
     * Unlike the other adders, reply-to entries are not split on semicolons; only blank ones are
     * dropped.
     */
    public void addReplyTo(String[] contacts) {
        if (contacts != null) {
            for (String one : contacts) {
                if (StringUtils.isNotBlank(one)) {
                    replyTo.add(one);
                }
            }
        }
    }

    public List<String> getListTo() {
        return listTo;
    }

    public List<String> getListCC() {
        return listCC;
    }

    public List<String> getListBCC() {
        return listBCC;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public boolean isInHtml() {
        return inHtml;
    }

    public void setInHtml(boolean inHtml) {
        this.inHtml = inHtml;
    }

    public boolean isDelayed() {
        return delayed;
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public List<File> getAttachment() {
        return attachment;
    }

    public void addAttachment(File attachment) {
        this.attachment.add(attachment);
    }

    /**
     * Replaces the list reference itself, so later addAttachment calls add to the caller's list.
     */
    public void setAttachments(List<File> attachments) {
        this.attachment = attachments;
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Set encoding of the content of the email.
     * Apply change to content if content is not empty.
     */
    public void setEncoding(String encoding) {
        // Content is re-read with the new encoding before the field changes; later setContent
        // calls then use the new encoding.
        if (StringUtils.isNotBlank(content)) {
            try {
                content = new String(content.getBytes(encoding), encoding);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        this.encoding = encoding;
    }

    public List<String> getReplyTo() {
        return replyTo;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    /**
     * An explicit process instance wins; otherwise it is taken from the business object when that
     * is a ProcessInstance, NodeInstance or TaskInstance, and any other type leaves it unset.
     */
    private void setBusinessObject(BasicEntity businessObject, ProcessInstance processInstance) {
        // set bo class and id
        if (businessObject != null) {
            // Only the simple class name is stored, so same-named classes from different packages
            // share one value here.
            setBusinessObjectClass(businessObject.getClass().getSimpleName());
            setBusinessObjectId(businessObject.getId());
        }

        // try to retrieve the process instance from bo
        if (processInstance != null) {
            setProcessInstance(processInstance);
        } else if (businessObject != null) {
            if (ProcessInstance.class.isAssignableFrom(businessObject.getClass())) {
                setProcessInstance((ProcessInstance) businessObject);
            } else if (NodeInstance.class.isAssignableFrom(businessObject.getClass())) {
                setProcessInstance(((NodeInstance) businessObject).getProcessInstance());
            } else if (TaskInstance.class.isAssignableFrom(businessObject.getClass())) {
                setProcessInstance(((TaskInstance) businessObject).getProcessInstance());
            }
        }
    }

    public String getBusinessObjectClass() {
        return businessObjectClass;
    }

    private void setBusinessObjectClass(String businessObjectClass) {
        this.businessObjectClass = businessObjectClass;
    }

    public Long getBusinessObjectId() {
        return businessObjectId;
    }

    private void setBusinessObjectId(Long businessObjectId) {
        this.businessObjectId = businessObjectId;
    }
}
