package com.solsarel.mail.beans;

import com.solsarel.dms.entities.Document;
import com.solsarel.identity.entities.Identity;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.mail.dto.ServerConfigDto;
import com.solsarel.mail.entities.DelayedMail;

import java.util.List;
import java.util.Set;

import javax.ejb.Local;

import org.jbpm.graph.exe.ProcessInstance;

/**
 * Local view of the mail manager. sendEMail does not deliver anything: it stores the message as a
 * DelayedMail. Stored mails go out later through sendDelayedEmail or sendAllDelayedEmails. Once
 * sent, a mail has a sent time and is refused by sendDelayedEmail until resendDelayedEmail clears
 * that time. A blocked mail has a block time and is refused until it is unblocked. When a send
 * fails, the error text is stored on the mail. Every operation that takes a mail id compares the
 * mail's client with the current client. For a mail of another client it only logs a warning and
 * returns false or does nothing. Callers must be ready for that, because nothing is thrown. The
 * bulk methods count only the mails for which the single-mail call returned true.
 */
@Local
public interface LoomEmailManager {

    /**
     * this sends the email.
     *
     * @param message {@link EMailMessageDto}
     * @return {@link Boolean}
     */
    boolean sendEMail(EMailMessageDto message);

    /**
     * an administrative method for sending the email.
     *
     * @param message {@link EMailMessageDto}
     * @param config  {@link ServerConfigDto}
     * @throws Exception if something bad happens.
     */
    void sendEmailDirect(EMailMessageDto message, ServerConfigDto config) throws Exception;

    /**
     * get all saved emails.
     *
     * @return List of {@link DelayedMail}
     */
    List<DelayedMail> getAllEmails();

    /**
     * get not yet sent emails.
     *
     * @return List of {@link DelayedMail}
     */
    List<DelayedMail> getNotSentEmails();

    /**
     * use this one, if you saved the emails.
     *
     * @return amount of sent emails.
     */
    int sendAllDelayedEmails();

    /**
     * use this method for sending a delayed email.
     *
     * @param id                {@link Long}
     * @return success or not
     */
    boolean sendDelayedEmail(Long id);

    /**
     * resend the mail
     * @param emailId the mail id
     * @return success or not
     */
    boolean resendDelayedEmail(long emailId);

    /**
     * remove the delayed email
     * @param emailId the id of the email to remove
     * @return return if the email was removed
     */
    boolean removeDelayedEmail(Long emailId);

    /**
     * remove all sent emails older then the given amount
     * @param amount the amount days for which the mails need to be deleted
     * @return the amount deleted mails
     */
    int removeAllSentOlderThan(int amount);

    /**
     * block the dispatching of the mail with the given id.
     *
     * @param emailId the id of the delayed email
     * @param blocked the block value
     */
    void setBlockValue(Long emailId, boolean blocked);

    /**
     * get not yet sent mails, which are also not blocked and not failed.
     *
     * @return list of mails
     */
    List<DelayedMail> getNotSentEmailsWithoutError();

    /**
     * A shortcut for receiving all failed mails
     * @return List of {@link DelayedMail}
     */
    List<DelayedMail> getFailedEmails();

    /**
     * A shortcut for the list of all blocked mails.
     * @return list of blocked {@link DelayedMail}
     */
    List<DelayedMail> getBlockedMails();

    /**
     * Remove all blocked mails, return the amount removed.
     *
     * @return amount of removed mails
     */
    int removeAllBlockedMails();

    /**
     * Remove all failed mails, return the amount of mails removed
     *
     * @return amount of the removed emails
     */
    int removeAllFailedMails();

    /**
     * Resend all failed mails. Return the amount of resent mails.
     * @return amount of resent mails.
     */
    int resendAllFailedMails();

    /**
     * check email addresses of delayed mail
     *
     * @param dm the delayed mail
     * @return true if at least one of the email addresses is malformed
     */
    boolean checkForCorruptedAddresses(DelayedMail dm);

    /**
     * send an error email to the process manager of the process of the delayed mail
     *
     * @param dm        the delayed mail
     * @param exception the exception
     * @return true if sending was successful
     */
    boolean sendErrorMail(DelayedMail dm, Exception exception);

    /**
     * Return all delayed mails corresponding to the given business object.
     *
     * @param businessObjectClass the class name of the underlying business object
     * @param businessObjectId    the id of the business object
     * @return delayed mails corresponding to the given business object id
     */
    List<DelayedMail> getDelayedMailsForBusinessObject(String businessObjectClass, long businessObjectId);

    /**
     * Returns all recipients of mails for the given business object.
     *
     * @param businessObjectClass the class name of the underlying business object
     * @param businessObjectId    the id of the business object
     * @return list of identities that will/have receive a mail for the given business object
     */
    List<Identity> getBusinessObjectRecipients(String businessObjectClass, long businessObjectId);

    /**
     * Sends a delayed mail for a business object and a template to all recipients.
     * If no delayed mail was found for the given template, a delayed mail will be generated and send.
     *
     * @param businessObjectClass the class name of the underlying business object
     * @param businessObjectId    the id of the business object
     * @param receiversIdentityIds comma-separated ids of the identities that receive the mail
     * @param <E>                 an {@link Identity} bean
     */
    <E> void sendDelayedMailForBusinessObject(String businessObjectClass, long businessObjectId, String receiversIdentityIds);

    /**
     * Checks if adding a new attachment to an email would exceed the max email size.
     *
     * @param pi {@link ProcessInstance}
     * @return {@link Boolean} true, if the attachment would fit in, otherwise false.
     */
    boolean checkAttachmentSize(ProcessInstance pi);

    /**
     * Checks if the attachments are less than the max size
     *
     * @param documents {@link Set<Document>} of {@link Document}
     * @return {@link Boolean} true, if the attachments are less than the max size.
     */
    boolean checkExistingAttachmentsSize(Set<Document> documents);

    /**
     * Generates an attachment link and adds it to the message
     *
     * @param message {@link EMailMessageDto}
     * @param dm      {@link DelayedMail}
     */
    void generateAttachmentLink(EMailMessageDto message, DelayedMail dm);

    /**
     * This method generates an email based on a given email template
     * @param piId Id of the ProcessInstance
     * @param mailto name of the process variable holding the To-Address of the new generated Email
     * @param cc name of the process variable holding the Cc-Address of the new generated Email
     * @param bcc name of the process variable holding the Bcc-Address of the new generated Email
     * @param subject Subject of the new generated Email
     * @param content Content of the new generated Email
     * @param docIds comma-separated ids of the process instance's documents to attach
     */
    void generateEmailForProcessInstance(Long piId,String mailto, String cc, String bcc, String subject,String content, String docIds);

    /**
     * Method to change the text value of a DelayedMail
     * @param id of the DelayedMail
     * @param to address String
     * @param clone whether a new copy of the mail gets the address instead of the mail itself
     */
    void changeDelayedMailAddress(Long id, String to, boolean clone);
}
