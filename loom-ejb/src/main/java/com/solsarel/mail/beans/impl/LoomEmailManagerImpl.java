/*
 * Queues outgoing e-mails as DelayedMail entities for the current client and sends them later over
 * SMTP, using settings from that client's profile. Administrators can list, block, resend,
 * re-address and remove queued mails. sendEMail only persists a message, copying any attachment
 * files into a new Folder of blob documents. The batch methods send each queued id through the
 * injected self reference, so every sendDelayedEmail call runs in its own new transaction. On
 * failure the error text is stored on the mail and sendErrorMail notifies the configured
 * recipients. The business-object methods resolve a process instance from a blog article, process,
 * node or task instance to find recipients and fill message templates.
 */
package com.solsarel.mail.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.BasicEntity;
import com.solsarel.base.entities.Folder;
import com.solsarel.blog.entities.BlogArticle;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.beans.TaskManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.bpm.exceptions.GenericException;
import com.solsarel.dms.beans.DocumentManager;
import com.solsarel.dms.entities.BlobDocument;
import com.solsarel.dms.entities.Document;
import com.solsarel.i18n.beans.TranslationManager;
import com.solsarel.identity.IdentityHelper;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Client;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.Identity;
import com.solsarel.identity.entities.SystemConfigurationInterface;
import com.solsarel.identity.entities.User;
import com.solsarel.interception.LicenseInterceptor;
import com.solsarel.interception.SortingInterceptor;
import com.solsarel.interception.WSExceptionInterceptor;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.mail.dto.ServerConfigDto;
import com.solsarel.mail.entities.DelayedMail;
import com.solsarel.mail.util.EmailHelper;
import com.solsarel.util.DtoHelper;
import com.solsarel.util.EntityHelper;
import com.solsarel.util.HibernateHelper;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.LinkHelper;
import com.solsarel.util.VariablesHelper;
import com.solsarel.util.query.QueryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.sql.Blob;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.annotation.security.PermitAll;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.interceptor.Interceptors;
import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.sql.rowset.serial.SerialBlob;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * This is implementation of {@link LoomEmailManager} class.
 */

@Local
@Stateless
@WebService(name = "LoomEmailManager", targetNamespace = "http://www.vendor.example/LoomEmailManager", portName = "LoomEmailManagerSOAP")
@SecurityDomain("loom")
@PermitAll
@Interceptors(LicenseInterceptor.class)
public class LoomEmailManagerImpl implements LoomEmailManager {

	private Log logger = LogFactory.getLog(getClass());

	/**
	 * Every DelayedMail, Folder, document and jBPM entity lookup in this bean goes through this
	 * persistence context.
	 */
	@PersistenceContext(unitName = "dooris-portal")
	private EntityManager entityManager;

	/**
	 * Container proxy of this same bean. Calls made through it pass through the container, so the
	 * REQUIRES_NEW attribute on sendDelayedEmail takes effect; a plain call on this would not
	 * start a new transaction.
	 */
	@EJB
	private LoomEmailManager self;

	/**
	 * Used by sendEMail to store attachment blobs. generateEmailForProcessInstance looks up its
	 * own DocumentManager via JNDI instead of using this field.
	 */
	@EJB
	private DocumentManager documentManager;

	@EJB
	private IdentityManager identityManager;

	/**
	 * Used only to load the process instance in generateEmailForProcessInstance.
	 */
	@EJB
	private ProcessInstanceManager processInstanceManager;

	/**
	 * Supplies the task instances of each swimlane when getBusinessObjectRecipients collects
	 * recipients.
	 */
	@EJB
	private TaskManager taskManager;

	/**
	 * Reads the ${SYS.ON_ERROR_EMAIL} process variable that names error-mail recipients for a
	 * business object.
	 */
	@EJB
	private ProcessVariableManager variableManager;
	
	/**
	 * Translates the variable map once for each recipient locale before error-mail templates are
	 * filled.
	 */
	@EJB
	private TranslationManager translationManager;
	
	@Resource
	private WebServiceContext wsContext;

	/**
	 * {@inheritDoc}
	 */
	@Override
	@WebMethod(exclude = true)
	public void sendEmailDirect(EMailMessageDto emailMessageDto, ServerConfigDto serverConfigDto) throws Exception {

		// A blank SMTP host fails fast, before any mail session is built. For example,
		// sendDelayedEmail catches this exception and stores "Undefined SMTP server host" as the
		// mail's error message.
		if (StringUtils.isNotBlank(serverConfigDto.getSmtpHost())) {
			Session emailSession = EmailHelper.createMailSession(serverConfigDto);

			MimeMessage message = EmailHelper.createEmailMessage(emailSession, emailMessageDto);

			// A null, empty or whitespace-only disposition address adds no headers. Otherwise both
			// receipt headers are set to the same address, so clients that honour either header
			// send the receipt there.
			String mailDisposition = serverConfigDto.getDispositionNotificationTo();
			if (mailDisposition != null && mailDisposition.trim().length() > 0) {
				message.addHeader("Disposition-Notification-To", mailDisposition);
				message.addHeader("Return-Receipt-To", mailDisposition);
			}

			// Any transport exception propagates to the caller. sendDelayedEmail relies on that to
			// record the error.
			EmailHelper.sendEmailMessage(message);
		} else {
			throw new IllegalArgumentException("Undefined SMTP server host");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@WebMethod(exclude = true)
	public boolean sendEMail(EMailMessageDto emailDto) {

		// Nothing is sent here: the message is stored for a later sendDelayedEmail. The method
		// returns true only when the entity and all attachments were stored; any exception is
		// logged and turned into false instead of being thrown.
		boolean success = false;
		try {
			DelayedMail dm = new DelayedMail();
			dm.setContent(emailDto.getContent());
			dm.setContentType(emailDto.getContentType());
			dm.setEncoding(emailDto.getEncoding());
			dm.setInHtml(emailDto.isInHtml());
			// Long subjects are cut to their first 255 characters, so a 300-character subject is
			// stored as characters 0 to 254. Null, blank or shorter subjects are stored unchanged.
			if (StringUtils.isNotBlank(emailDto.getSubject()) && emailDto.getSubject().length() > 255) {
				dm.setSubject(emailDto.getSubject().substring(0, 255));
			} else {
				dm.setSubject(emailDto.getSubject());
			}

			// Address lists are flattened to strings here, and sendDelayedEmail parses them back
			// with parseToAddressArray, so the two EmailHelper formats must stay matched.
			dm.setMailTo(EmailHelper.convertAddressList(emailDto.getListTo()));
			dm.setMailBcc(EmailHelper.convertAddressList(emailDto.getListBCC()));
			dm.setMailCc(EmailHelper.convertAddressList(emailDto.getListCC()));
			dm.setReplyTo(EmailHelper.convertAddressList(emailDto.getReplyTo()));
			// The owning client is stamped from the caller. The client-scoped named queries and
			// every other-mandant check in this bean compare against it.
			dm.setClient(identityManager.getCurrentClient());

			dm.setBusinessObjectClass(emailDto.getBusinessObjectClass());
			dm.setBusinessObjectId(emailDto.getBusinessObjectId());
			dm.setProcessInstance(emailDto.getProcessInstance());

			// The mail is persisted before the folder is attached, so the later setFolder on this
			// managed entity is written when the persistence context flushes.
			entityManager.persist(dm);

			// getAttachment must return a list; it is dereferenced without a null check, and an
			// empty list creates no folder.
			if (emailDto.getAttachment().size() > 0) {

				// One new Folder per mail holds all its attachments. removeDelayedEmail later
				// deletes those documents and then the folder itself.
				Folder folder = new Folder();
				entityManager.persist(folder);
				dm.setFolder(folder);
				for (File file : emailDto.getAttachment()) {

					// The whole file is read into a byte array sized by file.length() cast to int,
					// then wrapped in a SerialBlob. The stream is closed in the finally block
					// whether or not the read succeeds.
					FileInputStream fis = new FileInputStream(file);
					byte[] bytes = new byte[(int) file.length()];
					Blob cnt = null;
					try {
						fis.read(bytes, 0, (int) file.length());
						cnt = new SerialBlob(bytes);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						fis.close();
					}

					// Each blob document keeps the file name and the description "mail
					// attachment". sendDelayedEmail writes these documents back out as files when
					// no attachment link is used.
					BlobDocument doc = documentManager.createBlobDocument(cnt, file.getName(), "", "mail attachment", BlobDocument.class);
					doc.setParentFolder(folder);
				}
			}

			// Reached only after the mail and every attachment were stored without an exception.
			success = true;

			logger.debug("Email saved");
		} catch (Exception e) {
			logger.warn("Email saving failed: " + e.getMessage(), e);
		}

		return success;
	}

	@Override
	@Interceptors(SortingInterceptor.class)
	@RolesAllowed("administrator")
	@WebMethod
	public List<DelayedMail> getAllEmails() {
		// The base query selects mails with a positive id. QueryHelper builds the final query from
		// it, the listed text field names and the boolean flags, and the SortingInterceptor on
		// this method handles ordering.
		String strQ = "select dm from DelayedMail dm where dm.id > 0";
		List<String> orderByToStringFieldNames = Arrays.asList(new String[] { "mailTo", "mailCc", "mailBcc", "replyTo", "content" });
		Query query = QueryHelper.createQuery(strQ, new HashMap(), this, false, false, false, false, true, true, false, orderByToStringFieldNames);

		return query.getResultList();
	}

	@Override
	@WebMethod(exclude = true)
	@RolesAllowed("administrator")
	public List<DelayedMail> getNotSentEmails() {
		// Each of the four list methods runs a named query bound to the current client, so mails
		// of other clients are not returned.
		List<DelayedMail> dmList = entityManager.createNamedQuery("delayedmail.all.notsent").setParameter("client", identityManager.getCurrentClient())
				.getResultList();
		return dmList;
	}

	@Override
	@WebMethod(exclude = true)
	@RolesAllowed("administrator")
	public List<DelayedMail> getNotSentEmailsWithoutError() {
		List<DelayedMail> dmList = entityManager.createNamedQuery("delayedmail.all.notsent.noerror").setParameter("client", identityManager.getCurrentClient())
				.getResultList();
		return dmList;
	}

	@Override
	@WebMethod(exclude = true)
	@RolesAllowed("administrator")
	public List<DelayedMail> getFailedEmails() {
		List<DelayedMail> dmList = entityManager.createNamedQuery("delayedmail.all.failed").setParameter("client", identityManager.getCurrentClient())
				.getResultList();
		return dmList;
	}

	@Override
	@RolesAllowed("administrator")
	@WebMethod(exclude = true)
	public List<DelayedMail> getBlockedMails() {
		List<DelayedMail> dmList = entityManager.createNamedQuery("delayedmail.all.blocked").setParameter("client", identityManager.getCurrentClient())
				.getResultList();
		return dmList;
	}

	@Override
	@WebMethod
	public int sendAllDelayedEmails() {
		// The candidates are the current client's unsent mails that carry no error message, found
		// by getNotSentEmailsWithoutError.
		List<DelayedMail> notSentEmailsWithoutError = getNotSentEmailsWithoutError();

		int sent = 0;

		for (DelayedMail dm : notSentEmailsWithoutError) {
			// Each mail is sent through self in its own REQUIRES_NEW transaction, so one failed
			// send neither rolls back nor blocks the others. sendDelayedEmail reports failure as
			// false instead of throwing.
			boolean res = self.sendDelayedEmail(dm.getId());
			if (res) {
				sent++;
			}
		}

		// The failed count is derived rather than tracked. For example, 10 candidates with 7
		// successes log "Total 10 ... sent 7, failed 3".
		logger.info("Total " + notSentEmailsWithoutError.size() + " e-mails (without errors), sent " + sent + ", failed " + (notSentEmailsWithoutError.size() - sent));

		return sent;
	}

	@Override
	@WebMethod
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public boolean sendDelayedEmail(Long delayedEmailId) {

		// The outer try turns any unexpected exception, such as a missing client profile, into a
		// printed stack trace and a false result.
		try {
			SystemConfigurationInterface clientProfile = identityManager.getCurrentClient().getClientProfile();

			DelayedMail dm = entityManager.find(DelayedMail.class, delayedEmailId);
			if (dm != null) {

				// A mail owned by another client is refused without being changed.
				if (!dm.getClient().getId().equals(identityManager.getCurrentClient().getId())) {
					logger.warn("Unable to send e-mail from another mandant");
					return false;
				}

				// Blocked mails and mails that already have a sent time are skipped and return
				// false. resendDelayedEmail clears the sent time first so that the second check
				// lets the mail through.
				if (dm.getBlockTime() != null) {
					logger.debug("E-mail (id=" + delayedEmailId + ") is blocked and can not be sent");
					return false;
				}

				if (dm.getSentTime() != null) {
					logger.debug("E-mail (id=" + delayedEmailId + ") is already sent");
					return false;
				}

				EMailMessageDto emailDto = new EMailMessageDto(dm.getProcessInstance());

				emailDto.setContent(dm.getContent());
				emailDto.setContentType(dm.getContentType());
				emailDto.setEncoding(dm.getEncoding());
				// The sender address is not stored with the mail; the client profile's current
				// default address is used every time the mail is sent.
				emailDto.setFrom(clientProfile.getDefaultEmail());
				emailDto.setInHtml(dm.isInHtml());
				emailDto.setSubject(dm.getSubject());

				// The stored BCC, CC, To and Reply-To strings are parsed back into address arrays
				// in the same format that sendEMail wrote.
				emailDto.addContactBCC(EmailHelper.parseToAddressArray(dm.getMailBcc()));

				emailDto.addContactCC(EmailHelper.parseToAddressArray(dm.getMailCc()));

				emailDto.addContactTo(EmailHelper.parseToAddressArray(dm.getMailTo()));

				emailDto.addReplyTo(EmailHelper.parseToAddressArray(dm.getReplyTo()));

				// If the mail has an attachment folder and its content contains the marker prefix,
				// a download link replaces the "{ATTACH_LINK_MARKER}" token and no files are
				// attached. generateAttachmentLink also stores a new key on the mail.
				if (dm.getFolder() != null) {
					if (dm.getContent().contains("{ATTACH_LINK_MARKER")) {
						generateAttachmentLink(emailDto, dm);
					} else {
						// Every document in the folder is written out to a File. A document that
						// cannot be read is logged and left out, so the mail still goes out with
						// the remaining attachments.
						List<File> attachedFiles = new ArrayList<>();
						for (Document<?> doc : dm.getFolder().getDocuments()) {
							try {
								File f = EmailHelper.writeOutCurrentDocument(doc);
								attachedFiles.add(f);
							} catch (Exception e) {
								logger.warn("Could not read attachment of E-mail (id=" + delayedEmailId + ")");
								logger.warn(e);
							}
						}
						emailDto.setAttachments(attachedFiles);
					}
				}

				ServerConfigDto serverConfigDto = DtoHelper.toDto(clientProfile);

				try {
					// The recipient check runs before sending, but its boolean result is not used
					// here; its effect is the notification mails it may send to the configured
					// group.
					checkForCorruptedAddresses(dm);
					sendEmailDirect(emailDto, serverConfigDto);

					// The sent time and sent user are set on the managed entity, so they are
					// stored when this method's new transaction commits.
					dm.setSentTime(Calendar.getInstance());
					dm.setSentUser(identityManager.getCurrentUser());

					logger.info("E-mail (id=" + delayedEmailId + ") sent");
					return true;
				} catch (Exception e) {
					// The error text is the cause message, then " -- ", then the exception's own
					// message. For example, a cause "Connection refused" and a message "Could not
					// connect" give "Connection refused -- Could not connect". A null message is
					// replaced by "No recipient address".
					String error = "";					
					
					if (e.getCause() != null) {
						error = e.getCause().getMessage() + " -- ";
					}
					
					if (e.getMessage() != null) {
						error += e.getMessage();
					} else {
						error += "No recipient address";
					}
					
					dm.setErrorMessage(error);
					// The error message is stored first so that sendErrorMail can put it into
					// ${MAIL.ERROR}.
					sendErrorMail(dm, e);
					logger.warn("E-mail (id=" + delayedEmailId + ") was not sent");
					logger.warn(e);
				}
			} else {
				logger.warn("E-mail was not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	@WebMethod
	@RolesAllowed("administrator")
	public boolean resendDelayedEmail(long delayedEmailId) {
		// The owning client is checked before the sent time is cleared, so another client's mail
		// is never reset.
		DelayedMail dm = entityManager.find(DelayedMail.class, delayedEmailId);

		if (!dm.getClient().getId().equals(identityManager.getCurrentClient().getId())) {
			logger.warn("Unable to send e-mail from another mandant");
			return false;
		}

		// Clearing the sent time lets sendDelayedEmail's already-sent check pass. A blocked mail
		// is still refused.
		dm.setSentTime(null);

		// This is a direct call on this, not on self, so it runs in the current transaction, and
		// its find returns the same managed instance dm that was just changed.
		boolean result = sendDelayedEmail(delayedEmailId);
		if (result) {
			// The resend counter grows only when the send succeeded. For example, a mail with 2
			// resends becomes 3.
			dm.setResends(dm.getResends() + 1L);
		}

		return result;
	}

	@Override
	@WebMethod
	@RolesAllowed("administrator")
	public int removeAllBlockedMails() {
		// Counts only successful removals; removeDelayedEmail returns false for mails that belong
		// to another client or no longer exist.
		int removed = 0;

		List<DelayedMail> blockedMails = getBlockedMails();
		for (DelayedMail dm : blockedMails) {
			boolean res = removeDelayedEmail(dm.getId());
			if (res) {
				removed++;
			}
		}
		return removed;
	}

	@Override
	@WebMethod
	@RolesAllowed("administrator")
	public int removeAllFailedMails() {
		int removed = 0;

		List<DelayedMail> failedEmails = getFailedEmails();
		for (DelayedMail dm : failedEmails) {
			boolean res = removeDelayedEmail(dm.getId());
			if (res) {
				removed++;
			}
		}
		return removed;
	}

	@Override
	@WebMethod
	@RolesAllowed("administrator")
	public int resendAllFailedMails() {
		// Failed mails are retried through self, each in its own transaction, and the return value
		// is the number that went out. sendDelayedEmail does not clear an earlier error message,
		// even when the resend succeeds.
		int resend = 0;
		int failed = 0;

		List<DelayedMail> failedEmails = getFailedEmails();
		for (DelayedMail dm : failedEmails) {
			boolean res = self.sendDelayedEmail(dm.getId());
			if (res) {
				resend++;
			} else {
				failed++;
			}
		}

		return resend;
	}

	@Override
	@WebMethod
	@RolesAllowed("administrator")
	public int removeAllSentOlderThan(int days) {
		// The cutoff is now minus the given number of days. For example, days = 30 moves the
		// cutoff back 30 calendar days to the same time of day; 0 keeps it at now. The time before
		// and after the shift is logged.
		Calendar cal = Calendar.getInstance();
		logger.info(cal.getTime());
		cal.add(Calendar.DAY_OF_YEAR, -1 * days);
		logger.info(cal.getTime());

		// The named query receives both the cutoff and the current client, so only this client's
		// sent mails older than the cutoff are removed.
		List<DelayedMail> dmList = entityManager.createNamedQuery("delayedmail.all.sent.olderthan").setParameter("cal", cal)
				.setParameter("client", identityManager.getCurrentClient()).getResultList();

		int rem = 0;

		for (DelayedMail dm : dmList) {
			boolean res = removeDelayedEmail(dm.getId());
			if (res) {
				rem++;
			}
		}

		logger.info("Total " + dmList.size() + " e-mails, removed " + rem + ", failed " + (dmList.size() - rem));

		return rem;
	}

	@Override
	@WebMethod
	@RolesAllowed("administrator")
	public boolean removeDelayedEmail(Long delayedEmailId) {
		// A null result from find is logged and returns false; no exception is thrown.
		DelayedMail dm = entityManager.find(DelayedMail.class, delayedEmailId);

		if (dm != null) {
			if (!dm.getClient().getId().equals(identityManager.getCurrentClient().getId())) {
				logger.warn("Unable to delete e-mail from another mandant");
				return false;
			}
			// The folder's documents are removed first, then the folder, then the mail itself.
			if (dm.getFolder() != null) {
				for (Document<?> doc : dm.getFolder().getDocuments()) {
					entityManager.remove(doc);
				}
				entityManager.remove(dm.getFolder());
			}

			entityManager.remove(dm);
			// Records in the log which user removed the mail.
			logger.info("E-mail (id=" + delayedEmailId + ") was removed by " + identityManager.getCurrentUser().getName());
			return true;
		} else {
			logger.warn("E-mail was not found");
			return false;
		}
	}

	@Override
	@WebMethod
	@RolesAllowed("administrator")
	public void setBlockValue(Long delayedEmailId, boolean block) {
		// Only an unsent mail of the current client can be blocked or unblocked. Blocking stamps
		// the time and user; unblocking clears both. sendDelayedEmail refuses any mail that has a
		// block time.
		DelayedMail dm = entityManager.find(DelayedMail.class, delayedEmailId);

		if (dm != null) {
			if (!dm.getClient().getId().equals(identityManager.getCurrentClient().getId())) {
				logger.warn("Unable to send e-mail from another mandant");
			} else if (dm.getSentTime() == null) {
				if (block) {
					dm.setBlockTime(Calendar.getInstance());
					dm.setBlockUser(identityManager.getCurrentUser());
				} else {
					dm.setBlockTime(null);
					dm.setBlockUser(null);
				}
			} else {
				logger.warn("Email already sent - cannot block!");
			}
		} else {
			logger.warn("E-mail was not found");
		}
	}

	@Override
	public boolean checkForCorruptedAddresses(DelayedMail dm) {
		// The method returns true unless at least one notification was sent, in which case it
		// returns false. It acts only when the client profile names a notify group and
		// checkRecipients reports errors for the mail's addresses.
		boolean res = true;
		Group notifyOnExceptionGroup = identityManager.getCurrentClient().getClientProfile().getNotifyOnMailException();
		if (notifyOnExceptionGroup != null) {
			List<Exception> errors = EmailHelper.checkRecipients(dm);
			String to = EmailHelper.convertMembershipList(notifyOnExceptionGroup.getChildren());
			if (!errors.isEmpty()) {
				// Invalid addresses are removed from the group's address string before it is split
				// on ";". For example, "a@x;b@x" produces two separate notification mails.
				to = EmailHelper.checkRecipientsStringAndExcludeInvalid(to);
				if (!to.isEmpty()) {
					for (String recipient : to.split(";")) {
						Map<String, String> vm = new HashMap<>();
						vm.put("${MAIL.ID}", String.valueOf(dm.getId()));
						vm.put("${MAIL.SUBJECT}", dm.getSubject());
						vm.put("${MAIL.TEXT}", dm.getContent());
						vm.put("${MAIL.TO}", dm.getMailTo());
						vm.put("${MAIL.CC}", dm.getMailCc());
						vm.put("${MAIL.BCC}", dm.getMailBcc());

						// These templates come from the unlocalized property lookup, without the
						// per-language fallback used in sendErrorMail, and only the mail variables
						// are substituted.
						String subject = DefaultConfiguration.getPropertyValue("mail-not-sent-subject");
						subject = VariablesHelper.replaceVariablesFromProperties(subject, null, vm);

						String content = DefaultConfiguration.getPropertyValue("mail-not-sent-text");
						content = VariablesHelper.replaceVariablesFromProperties(content, null, vm);

						EMailMessageDto emailMessageDto = new EMailMessageDto();
						emailMessageDto.addContactTo(recipient);
						emailMessageDto.setSubject(subject);

						// The body is the filled template followed by each recipient error message
						// on its own line. For example, two errors add two lines.
						StringBuilder sb = new StringBuilder();
						sb.append(content);
						for (Exception e : errors) {
							sb.append(e.getMessage() + "\n");
						}
						emailMessageDto.setContent(sb.toString());

						// E-mail parameters
						SystemConfigurationInterface clientProfile = identityManager.getCurrentClient().getClientProfile();
						ServerConfigDto serverConfigDto = DtoHelper.toDto(clientProfile);

						try {
							sendEmailDirect(emailMessageDto, serverConfigDto);
							// The false result is set only after a notification was actually sent.
							// A failed notification send is logged and does not change the result.
							res = false;
						} catch (Exception ex) {
							logger.warn(ex.getMessage());
						}
					}
				}
			}
		}
		return res;
	}

	@Override
	public boolean sendErrorMail(DelayedMail dm, Exception e) {
		// Returns true if at least one error notification was sent. Recipients come from the
		// ${SYS.ON_ERROR_EMAIL} process variable when it is non-blank and all its addresses pass
		// checkRecipients; all of those are placed under English. Otherwise the notify group's
		// members are grouped by their locale.
		boolean res = false;
		Map<Locale, List<String>> localeMap = null;
		String errorMailRecipients = resolveErrorMailRecipients(dm);
		if (!StringUtils.isBlank(errorMailRecipients) && EmailHelper.checkRecipients(errorMailRecipients).isEmpty()) {
			localeMap = new HashMap<>();
			localeMap.put(Locale.ENGLISH, new ArrayList<String>());
			List<String> list = localeMap.get(Locale.ENGLISH);
			// The variable value is split on ";", so "a@x;b@x" becomes two English recipients.
			for (String strAddressTo : errorMailRecipients.split(";")) {
				list.add(strAddressTo);
			}
		} else {
			Group notifyOnExceptionGroup = identityManager.getCurrentClient().getClientProfile().getNotifyOnMailException();
			if (notifyOnExceptionGroup != null) {
				localeMap = EmailHelper.convertMembershipListForLocale(notifyOnExceptionGroup.getChildren());
			}
		}

		if (localeMap != null) {
			Map<String, String> vm = new HashMap<>();

			// Business-object variables are loaded by matching the stored class name
			// case-insensitively against the three jBPM simple names. Any other class leaves the
			// map empty.
			if (StringUtils.isNotBlank(dm.getBusinessObjectClass()) && dm.getBusinessObjectId() != null) {
				if (dm.getBusinessObjectClass().equalsIgnoreCase(ProcessInstance.class.getSimpleName())) {
					ProcessInstance pi = entityManager.find(ProcessInstance.class, dm.getBusinessObjectId());
					vm = VariablesHelper.fillVariablesMap(pi);
				} else if (dm.getBusinessObjectClass().equalsIgnoreCase(NodeInstance.class.getSimpleName())) {
					NodeInstance ni = entityManager.find(NodeInstance.class, dm.getBusinessObjectId());
					vm = VariablesHelper.fillVariablesMap(ni);
				} else if (dm.getBusinessObjectClass().equalsIgnoreCase(TaskInstance.class.getSimpleName())) {
					TaskInstance ti = entityManager.find(TaskInstance.class, dm.getBusinessObjectId());
					vm = VariablesHelper.fillVariablesMap(ti);
				}
			} else {
				logger.warn(String.format("DelayedMail [%s] doesn't relate to business object", dm.getId()));
			}

			// Override any value of the variables related to the business
			// object with concrete mail values
			vm.put("${MAIL.ID}", String.valueOf(dm.getId()));
			vm.put("${MAIL.SUBJECT}", dm.getSubject());
			vm.put("${MAIL.TEXT}", dm.getContent());
			vm.put("${MAIL.TO}", dm.getMailTo());
			vm.put("${MAIL.CC}", dm.getMailCc());
			vm.put("${MAIL.BCC}", dm.getMailBcc());
			vm.put("${MAIL.ERROR}", dm.getErrorMessage());

			// Parameters for e-mail
			SystemConfigurationInterface clientProfile = this.identityManager.getCurrentClient().getClientProfile();
			ServerConfigDto serverConfigDto = DtoHelper.toDto(clientProfile);

			// Each locale gets its own translated variable map and its own subject and body
			// templates. Recipients of the same locale all receive identical text.
			for (Locale loc: localeMap.keySet()) {
				List<String> errRecepients = localeMap.get(loc);
				if (errRecepients != null) {
					Map<String, String> tvm = this.translationManager.getTranslatedVariablesMap(vm, loc);
					
					// The subject template falls back from the recipient's language to English,
					// and then to the built-in text. For example, a German recipient with only an
					// English template gets the English subject. The body template follows the
					// same fallback below.
					String subject = DefaultConfiguration.getPropertyValueByPath("mail-not-sent-subject", loc.getLanguage());
					if (StringUtils.isBlank(subject)) {
						subject = DefaultConfiguration.getPropertyValueByPath("mail-not-sent-subject", Locale.ENGLISH.getLanguage());
						if (StringUtils.isBlank(subject)) {
							subject = "Mail could not be sent: ${MAIL.ID} Betreff: ${MAIL.SUBJECT}";
						}
					}
					subject = VariablesHelper.replaceVariablesFromProperties(subject, null, tvm);

					String content = DefaultConfiguration.getPropertyValueByPath("mail-not-sent-text", loc.getLanguage());
					if (StringUtils.isBlank(content)) {
						content = DefaultConfiguration.getPropertyValueByPath("mail-not-sent-text", Locale.ENGLISH.getLanguage());
						if (StringUtils.isBlank(content)) {
							content = "Error while trying to send an Email.\n\n";
						}
					}
					content = VariablesHelper.replaceVariablesFromProperties(content, null, tvm);

					// One separate message is sent to each recipient, from the client's default
					// address. A failed send is logged and the loop continues with the next
					// recipient.
					for (String errOneMan: errRecepients) {
						EMailMessageDto emailMessageDto = new EMailMessageDto();
						emailMessageDto.addContactTo(errOneMan);
						emailMessageDto.setFrom(this.identityManager.getCurrentClientProfile().getDefaultEmail());
						emailMessageDto.setSubject(subject);
						emailMessageDto.setContent(content);

						try {
							sendEmailDirect(emailMessageDto, serverConfigDto);
							res = true;
						} catch (Exception ex) {
							logger.warn(ex.getMessage());
						}
					}
				}
			}
		}
		
		return res;
	}

	/**
	 * Resolves the process instance behind the mail's business object and reads its
	 * ${SYS.ON_ERROR_EMAIL} variable. The switch matches names exactly and case-sensitively,
	 * unlike the equalsIgnoreCase checks in sendErrorMail. The result is null when no business
	 * object is set or its class is not one of the three.
	 */
	private String resolveErrorMailRecipients(DelayedMail dm) {
		String res = null;

		ProcessInstance pi = null;
		if (!StringUtils.isBlank(dm.getBusinessObjectClass()) && dm.getBusinessObjectId() != null) {
			switch (dm.getBusinessObjectClass()) {
			case "ProcessInstance":
				pi = this.entityManager.find(ProcessInstance.class, dm.getBusinessObjectId());
				break;
			case "NodeInstance":
				NodeInstance ni = this.entityManager.find(NodeInstance.class, dm.getBusinessObjectId());
				pi = ni.getProcessInstance();
				break;
			case "TaskInstance":
				TaskInstance ti = this.entityManager.find(TaskInstance.class, dm.getBusinessObjectId());
				pi = ti.getProcessInstance();
				break;
			default:
				break;
			}
			if (pi != null) {
				res = this.variableManager.getProcessVariableStringValueByProcessInstance(pi.getId(), "${SYS.ON_ERROR_EMAIL}");
			}
		}
		
		return res;
	}

	@Override
	@WebMethod
	@SuppressWarnings("unchecked")
	public List<DelayedMail> getDelayedMailsForBusinessObject(String className, long objectId) {
		// The entity name is taken from the fully qualified class name, and the client parameter
		// limits results to the current client's mails.
		String queryStr = "select dm from " + DelayedMail.class.getName() + " dm where dm.businessObjectClass = :boc and dm.businessObjectId = :boi and dm.client = :client";
		Query query = entityManager.createQuery(queryStr);
		query.setParameter("boc", className);
		query.setParameter("boi", objectId);
		query.setParameter("client", identityManager.getCurrentClient());

		return query.getResultList();
	}

	@Override
	@WebMethod
	public List<Identity> getBusinessObjectRecipients(String className, long objectId) {
		// Returns task actors and pooled groups or their users from the process instance's
		// swimlanes, leaving out swimlanes named in the "business-obj-message-excludes" property
		// for this process definition.
		Map<String, Object> context = getBusinessObjectContext(className, objectId);

		ProcessDefinition pd = (ProcessDefinition) context.get("processDefinition");
		ProcessInstance pi = (ProcessInstance) context.get("processInstance");

		String excludeProp = "business-obj-message-excludes";
		String swimlaneExcludes = DefaultConfiguration.getPropertyValueByPath(excludeProp, pd.getName());

		Boolean notifyByGroupMail = pi.getClient().getClientProfile().getNotifyByGroupEmailAddress();

		// The swimlane map is copied, so removing excluded names does not change the process
		// instance's own map.
		Map<String, SwimlaneInstance> swimlaneInstances = new HashMap<>(pi.getTaskMgmtInstance().getSwimlaneInstances());

		if (!StringUtils.isBlank(swimlaneExcludes)) {
			// The property value is split on ";". For example, "reviewer;archive" drops both
			// swimlanes.
			for (String swimlaneName : swimlaneExcludes.split(";")) {
				swimlaneInstances.remove(swimlaneName);
			}
		}

		HashSet<Identity> recipients = new HashSet<Identity>();
		HashSet<Identity> recipientsGroups = new HashSet<Identity>();

		// For each task, the actor is taken if set. Otherwise the pooled group is taken as one
		// recipient when group mail is enabled and the group has an address, or else it is
		// expanded to its users. A swimlane without tasks contributes its own actor.
		for (SwimlaneInstance swimlaneInstance : swimlaneInstances.values()) {
			long swimlaneInstanceId = swimlaneInstance.getId();
			List<TaskInstance> taskInstances = taskManager.findAllTaskInstancesBySwimlaneInstanceID(swimlaneInstanceId);
			for (TaskInstance taskInstance : taskInstances) {
				if (taskInstance.getActor() != null) {
					recipients.add(taskInstance.getActor());
				} else if (taskInstance.getPooledActor() != null) {
					if (notifyByGroupMail && taskInstance.getPooledActor().getEmail() != null) {
						recipientsGroups.add(taskInstance.getPooledActor());
					} else {
						recipients.addAll(IdentityHelper.getUserForGroup((Group) taskInstance.getPooledActor(), this));
					}
				}
			}
			if (taskInstances.isEmpty() && swimlaneInstance.getActor() != null) {
				recipients.add(swimlaneInstance.getActor());
			}
		}

		// Group recipients come first in the returned list, followed by the individual recipients.
		// Both sets drop duplicates according to Identity equality.
		ArrayList<Identity> returnRecipients = new ArrayList<Identity>();
		returnRecipients.addAll(recipientsGroups);
		returnRecipients.addAll(recipients);
		return returnRecipients;
	}

	@Override
	@WebMethod
	public <E> void sendDelayedMailForBusinessObject(String className, long objectId, String receiversIdentityIds) {
		// A blank id string queues nothing.
		if (StringUtils.isBlank(receiversIdentityIds)) {
			return;
		}

		Map<String, Object> context = getBusinessObjectContext(className, objectId);
		BasicEntity businessObject = (BasicEntity) context.get("businessObject");
		ProcessInstance pi = (ProcessInstance) context.get("processInstance");
		Calendar creationTime = (Calendar) context.get("creationTime");
		User creationUser = (User) context.get("creationUser");
		String content = (String) context.get("content");

		// The process variables are extended with the business object's content, its creation time
		// formatted with the default SimpleDateFormat pattern, and its creator as name followed by
		// the id in parentheses.
		Map<String, String> variablesMap = VariablesHelper.fillVariablesMap(pi);
		variablesMap.put("${SYS.BLOG_CONTENT}", content);
		variablesMap.put("${SYS.BLOG_CREATION_TIME}", new SimpleDateFormat().format(creationTime.getTime()));
		variablesMap.put("${SYS.BLOG_CREATION_USER}", creationUser.getTreeNodeName() + " (" + creationUser.getId() + ")");

		String textProp = "business-obj-message";
		String subjectProp = "business-obj-message-subject";

		String defaultEMail = identityManager.getCurrentClient().getClientProfile().getDefaultEmail();

		// The ids are split on "," and deduplicated, so "5,7,5" gives {5,7}. A string of only
		// commas, such as ",", splits into no elements and returns at the check below.
		Set<String> receiversHashSet = Arrays.stream(receiversIdentityIds.split(",")).collect(Collectors.toSet());
		if (receiversHashSet.isEmpty()) {
			return;
		}
		Map<String, List<Identity>> languageUserMap = getLocalizedRecipientsMap(receiversHashSet);

		// One message is built for each language code, with that language's subject and body
		// templates and all of its recipients in To. sendEMail only queues it, so it is sent later
		// by sendDelayedEmail.
		for (String locale : languageUserMap.keySet()) {
			String subject = DefaultConfiguration.getPropertyValueByPath(subjectProp, locale);
			String text = DefaultConfiguration.getPropertyValueByPath(textProp, locale);
			subject = VariablesHelper.replaceVariablesFromProperties(subject, pi.getContextInstance(), variablesMap);
			text = VariablesHelper.replaceVariablesFromProperties(text, pi.getContextInstance(), variablesMap);

			EMailMessageDto emailMessageDto = new EMailMessageDto(businessObject, pi);
			emailMessageDto.setFrom(defaultEMail);
			emailMessageDto.setSubject(subject);
			emailMessageDto.setContent(text);

			for (Identity identity : languageUserMap.get(locale)) {
				emailMessageDto.addContactTo(identity.getEmail());
			}

			sendEMail(emailMessageDto);
		}
	}

	/**
	 * Builds a map with the keys creationTime, creationUser, processDefinition, processInstance,
	 * content and businessObject, which both business-object callers read. For a class name
	 * outside the four cases, every value except businessObject is null.
	 */
	private Map<String, Object> getBusinessObjectContext(String className, long objectId) {
		Class<?> clazz = EntityHelper.getClassForSimpleClassName(className, entityManager);
		Object businessObject = entityManager.find(clazz, objectId);

		ProcessInstance pi = null;
		ProcessDefinition pd = null;
		Calendar creationTime = null;
		User creationUser = null;
		String content = null;

		switch (className) {
		case "BlogArticle":
			BlogArticle blogArticle = (BlogArticle) businessObject;
			// The blog parent is unwrapped from its proxy, so getClass returns the real entity
			// class and the switch on its simple name matches.
			Object blogParent = HibernateHelper.initProxy(blogArticle.getBlogParent());
			switch (blogParent.getClass().getSimpleName()) {
			case "ProcessInstance":
				pi = (ProcessInstance) blogParent;
				break;
			case "NodeInstance":
				pi = ((NodeInstance) blogParent).getProcessInstance();
				break;
			case "TaskInstance":
				pi = ((TaskInstance) blogParent).getProcessInstance();
				break;
			default:
				break;
			}
			pd = pi.getProcessDefinition();
			creationTime = blogArticle.getCreationTimeStamp();
			creationUser = blogArticle.getCreationUser();
			try {
				// Blog content is URL-decoded as UTF-8. For example, "a%20b+c" becomes "a b c". If
				// decoding fails, content stays null and the failure is logged.
				content = URLDecoder.decode(blogArticle.getContent(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				logger.warn(e.getMessage());
			}
			break;
		// For process, node and task instances, the creation data and content come from the owning
		// process instance, not from the node or task itself.
		case "ProcessInstance":
			pi = entityManager.find(ProcessInstance.class, objectId);
			pd = pi.getProcessDefinition();
			creationTime = pi.getCreationTimeStamp();
			creationUser = pi.getCreationUser();
			content = pi.getDescription();
			break;
		case "NodeInstance":
			NodeInstance ni = entityManager.find(NodeInstance.class, objectId);
			pi = ni.getProcessInstance();
			pd = pi.getProcessDefinition();
			creationTime = pi.getCreationTimeStamp();
			creationUser = pi.getCreationUser();
			content = pi.getDescription();
			break;
		case "TaskInstance":
			TaskInstance ti = entityManager.find(TaskInstance.class, objectId);
			pi = ti.getProcessInstance();
			pd = pi.getProcessDefinition();
			creationTime = pi.getCreationTimeStamp();
			creationUser = pi.getCreationUser();

			content = pi.getDescription();
			break;
		default:
			break;
		}

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("creationTime", creationTime);
		result.put("creationUser", creationUser);
		result.put("processDefinition", pd);
		result.put("processInstance", pi);
		result.put("content", content);
		result.put("businessObject", businessObject);
		return result;
	}

	@WebMethod(exclude = true)
	public Map<String, List<Identity>> getLocalizedRecipientsMap(Set<String> recipientsList) {
		HashSet<Long> recipientsIdList = new HashSet<>(recipientsList.size());
		for (String recipientId : recipientsList) {
			recipientsIdList.add(Long.parseLong(recipientId));
		}

		Map<String, List<Identity>> languageUserMap = new HashMap<>();

		Query recipientsQuery = entityManager.createQuery("select o from Identity o where o.id in (:identityIds)");
		recipientsQuery.setParameter("identityIds", recipientsIdList);
		List<?> recipients = recipientsQuery.getResultList();

		for (Object recipient : recipients) {
			Identity identity = (Identity) recipient;

			String locale = null;
			if (User.class.isAssignableFrom(identity.getClass())) {
				locale = ((User) identity).getLocale().getLanguage();
			} else {
				locale = identity.getClient().getClientProfile().getDefaultLanguage().getLanguage();
			}

			List<Identity> localeList = null;
			if (!languageUserMap.containsKey(locale)) {
				localeList = new ArrayList<>();
			} else {
				localeList = languageUserMap.get(locale);
			}

			localeList.add(identity);
			languageUserMap.put(locale, localeList);
		}

		return languageUserMap;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@WebMethod
	@Interceptors({ WSExceptionInterceptor.class })
	public void generateEmailForProcessInstance(Long instId, String mailto, String cc, String bcc, String subject, String content, String docIds) {
		// mailto, cc and bcc are process variable names, not addresses; their values are read from
		// the process context. A missing or empty To value throws GenericException
		// "msgnorecipient".
		ProcessInstance pi = processInstanceManager.findProcessInstanceByID(instId);
		ContextInstance ci = pi.getContextInstance();

		if (ci.getVariable(mailto) != null) {
			mailto = ci.getVariable(mailto).toString();

			if (mailto.isEmpty()) {
				throw new GenericException("msgnorecipient");
			}

			subject = VariablesHelper.replaceVariablesFromProperties(subject, pi);
			content = VariablesHelper.replaceVariablesFromProperties(content, pi);
			SystemConfigurationInterface clientProfile = identityManager.getCurrentClientProfile();

			EMailMessageDto emailMessageDto = new EMailMessageDto(pi);
			emailMessageDto.setFrom(clientProfile.getDefaultEmail());
			emailMessageDto.addContactTo(mailto);
			if (ci.getVariable(cc) != null) {
				emailMessageDto.addContactCC(ci.getVariable(cc).toString());
			}
			if (ci.getVariable(bcc) != null) {
				emailMessageDto.addContactBCC(ci.getVariable(bcc).toString());
			}
			emailMessageDto.setSubject(subject);
			emailMessageDto.setContent(content);

			try {
				// docIds is a comma-separated list, such as "12,15", compared as strings against
				// the ids of documents attached to this process instance. Only matching documents
				// are attached.
				if (!docIds.isEmpty()) {
					String[] ids = docIds.split(",");
					Context jndiContext = JNDIHelper.getJNDIContext();
					DocumentManager documentManager = JNDIHelper.getJNDIObject(DocumentManager.class, jndiContext);

					List<Document> lDoc = documentManager.getDocumentsByEntity(ProcessInstance.class, instId);
					List<File> documentsAsFiles = new ArrayList<>();
					for (Document<?> doc : lDoc) {
						try {
							if (Arrays.asList(ids).contains(doc.getId().toString())) {
								logger.info("Matching document: " + doc.getName());
								documentsAsFiles.add(EmailHelper.writeOutCurrentDocument(doc));
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					emailMessageDto.setAttachments(documentsAsFiles);
				}
			} catch (NamingException e1) {
				e1.printStackTrace();
			} finally {
				// The finally block queues the mail even if the JNDI lookup fails; in that case it
				// has no attachments.
				sendEMail(emailMessageDto);
			}
		} else {
			throw new GenericException("msgnorecipient");
		}
	}

	@Override
	public boolean checkAttachmentSize(ProcessInstance pi) {
		// Checks the total size of all documents in the process instance's parent folder.
		return checkExistingAttachmentsSize(new HashSet<Document>(pi.getParentFolder().getDocuments()));
	}

	@Override
	public boolean checkExistingAttachmentsSize(Set<Document> attachedDocuments) {
		// Sizes are summed in bytes and divided by 1 MiB using integer division before the
		// comparison. For example, 5,242,879 bytes gives 4, which is below 5 (true); 6,000,000
		// bytes gives 5, which is not (false).
		long size = 0;

		for (Document doc : attachedDocuments) {
			size += doc.getDocSize();
		}

		Client client = identityManager.getCurrentClient();

		Long max = client.getClientProfile().getMaxAttachmentSize();

		// A missing limit is set to 5 and written back to the client profile before the
		// comparison.
		if (max == null) {
			client.getClientProfile().setMaxAttachmentSize(max = 5L);
		}

		return size / (1024 * 1024) < max;
	}

	/**
	 * Generates URL for attachments downloading and sets it to e-mail content.
	 * 
	 * @param emailDto
	 * @param delayedMail
	 */
	@Override
	public void generateAttachmentLink(EMailMessageDto emailDto, DelayedMail delayedMail) {
		// The link text comes from a property looked up by client name and the country of the
		// default language; a null value becomes an empty prefix.
		Client currClient = identityManager.getCurrentClient();

		Locale locale = currClient.getClientProfile().getDefaultLanguage();

		String linkDescr = DefaultConfiguration.getPropertyValueByPath("mail-attachment-link-description", currClient.getName(), locale.getCountry());
		if (linkDescr == null) {
			linkDescr = "";
		}
		// The key is the MD5 hex of the content joined with a random long, followed by the mail
		// id. For id 42 that is 32 hex characters plus "42". Each call creates a new key and
		// overwrites the stored one.
		String key = DigestUtils.md5Hex(delayedMail.getContent() + new SecureRandom().nextLong()) + delayedMail.getId();
		// The link is the description, then the client's base URL, then "rest/AttachmentManager/",
		// the mail id, "/" and the key.
		String link = linkDescr + LinkHelper.getBaseUrl(currClient) + "rest/AttachmentManager/" + delayedMail.getId() + "/" + key;

		emailDto.setContent(delayedMail.getContent().replace("{ATTACH_LINK_MARKER}", link));

		delayedMail.setAttachmentKey(key);
	}

	@Override
	@WebMethod
	@RolesAllowed("administrator")
	public void changeDelayedMailAddress(Long delayedEmailId, String newMailAddress, boolean clone) {
		// Without clone, the To address of the stored mail is replaced. With clone, the original
		// is left unchanged and a copy is persisted with the new To address, a fresh creation
		// time, cleared sent data and its id reset to 0.
		DelayedMail dm = entityManager.find(DelayedMail.class, delayedEmailId);
		if (!dm.getClient().getId().equals(identityManager.getCurrentClient().getId())) {
			logger.warn("Unable to change e-mail from another mandant");
			return;
		}
		if (!clone) {
			dm.setMailTo(newMailAddress);
		} else {
			dm = (DelayedMail) dm.clone();
			dm.setMailTo(newMailAddress);
			dm.setCreationTimeStamp(Calendar.getInstance());
			dm.setSentTime(null);
			dm.setSentUser(null);
			dm.setId(0L);
			entityManager.persist(dm);
		}
	}
}
