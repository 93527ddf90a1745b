/*
 * Holds the SMTP host, login user and password, sender, recipients, subject, body text and
 * attachment paths with display names, all set through the constructor, setters and add methods
 * before sendMail is called. sendMail builds a JavaMail session that authenticates through the
 * inner SMTPAuthenticator, assembles a multipart MIME message from the stored values and sends it.
 * It returns true once Transport.send completes, and logs any exception and returns false instead
 * of throwing.
 */
package com.solsarel.util.mail;

import com.solsarel.util.formating.ExceptionLogHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Email {

	private Log logger = LogFactory.getLog(this.getClass());

	/**
	 * Only the host and login are taken here; the sender, subject, body, recipients and
	 * attachments must be set afterwards.
	 */
	public Email(String strHostGot, String strUserGot, String strPasswGot){
		this.setHost(strHostGot);
		this.setSpammer(strUserGot);
		this.setSpammerPassword(strPasswGot);
	}

	private String strFrom = "";

	/**
	 * Stays null until the first addRecipients call; duplicate addresses are kept and each becomes
	 * its own TO entry.
	 */
	private List<String> lRecipients;

	private String strMessage = "";

	private String strSubject = "";

	/**
	 * Parallel to lAttachmentNames: both lists are created and appended together in addAttachment,
	 * so index i in one always matches index i in the other.
	 */
	private List<String> lAttachments;

	private List<String> lAttachmentNames;

	private String strHost = "";

	private String strSpammer = "";

	private String strSpammerPassword = "";

	public final String getFrom() {
		return this.strFrom;
	}

	public final void setFrom(String strFrom) {
		this.strFrom = strFrom;
	}

	public final String getHost() {
		return this.strHost;
	}

	public final void setHost(String strHost) {
		this.strHost = strHost;
	}

	public final String getMessage() {
		return this.strMessage;
	}

	public final void setMessage(String strMessage) {
		this.strMessage = strMessage;
	}

	public final String getSpammer() {
		return this.strSpammer;
	}

	public final void setSpammer(String strSpammerGot) {
		this.strSpammer = strSpammerGot;
	}

	public final String getSpammerPassword() {
		return this.strSpammerPassword;
	}

	public final void setSpammerPassword(String strSpammerPasswordGot) {
		this.strSpammerPassword = strSpammerPasswordGot;
	}

	public final String getSubject() {
		return this.strSubject;
	}

	public final void setSubject(String strSubjectGot) {
		this.strSubject = strSubjectGot;
	}

	/**
	 * Appends one address per call and creates the list on first use.
	 */
	public void addRecipients(String strRecipientGot){
		if (this.lRecipients == null){
			this.lRecipients = new ArrayList<String>();
		}
		this.lRecipients.add(strRecipientGot);
	}

	/**
	 * Returns the live list, or null if no recipient was ever added.
	 */
	public final List<String> getRecipients() {
		return this.lRecipients;
	}

	/**
	 * The first argument is a file path read at send time; the second is the file name shown to
	 * the receiver.
	 */
	public void addAttachment(String strAttachmentGot, String strAttachmentNameGot){
		if (this.lAttachments == null){
			this.lAttachments = new ArrayList<String>();
			this.lAttachmentNames = new ArrayList<String>();
		}
		this.lAttachments.add(strAttachmentGot);
		this.lAttachmentNames.add(strAttachmentNameGot);
	}

	public final List<String> getAttachmentNames() {
		return this.lAttachmentNames;
	}

	public final List<String> getAttachments() {
		return this.lAttachments;
	}

	/**
	 * Send the email with the spammer password
	 * @return true/false
	 */
	public boolean sendMail(){
		try{
			Properties props = new Properties();
			props.put("mail.smtp.host", this.getHost());
			// JavaMail turns on authentication only when mail.smtp.auth reads "true".
			props.put("mail.smtp.auth", "true");
			// The session asks this authenticator for credentials, and it hands back the stored
			// user and password.
			Authenticator auth = new SMTPAuthenticator(this.getSpammer(), this.getSpammerPassword());
	        Session session = Session.getInstance(props, auth);
		    MimeMessage msg = new MimeMessage(session);
		    InternetAddress addressFrom = new InternetAddress(this.getFrom());
		    msg.setFrom(addressFrom);
		    // If no recipient was added, getRecipients is null and this size() call throws a
		    // NullPointerException, which the catch below turns into a false result.
		    InternetAddress[] addressTo = new InternetAddress[this.getRecipients().size()];
		    int i = 0;
		    for (Iterator iter = this.getRecipients().iterator(); iter.hasNext(); ) {
		        String strAdresseGot = (String) iter.next();
		        // A malformed address makes the InternetAddress constructor throw, which also ends
		        // in a false result.
		        addressTo[i++] = new InternetAddress(strAdresseGot);
		    }
		    msg.setRecipients(Message.RecipientType.TO, addressTo);
		    msg.setSubject(this.getSubject(), "iso-8859-1");
		    msg.addHeader("X-Mailer", "Example GmbH (www.mailer.example)");
		    // The header value is the current time in milliseconds as a decimal string.
		    msg.addHeader("X-DOORIS-ID", new Long(System.currentTimeMillis()).toString());
		    msg.addHeader("X-DOORIS-SOAP", "ok");

		    Multipart mp = new MimeMultipart();
            // The body defaults to "", so an empty text part is still added unless
            // setMessage(null) was called.
            if(this.getMessage() != null) {
			    MimeBodyPart mbp1 = new MimeBodyPart();
				mbp1.setText(this.getMessage(), "iso-8859-1");
			    mp.addBodyPart(mbp1);
            }

		    if (this.getAttachments() != null) {
	            // Walks both lists by the same index, relying on the equal lengths that
	            // addAttachment keeps.
	            for (i = 0; i < this.getAttachments().size(); i++) {
	                String viewname = this.getAttachmentNames().get(i);

	                MimeBodyPart messageBodyPart = new MimeBodyPart();
	                // The file at the path stored in getAttachments is attached, then shown under
	                // the display name.
	                messageBodyPart.attachFile(this.getAttachments().get(i));
	                messageBodyPart.setFileName(viewname);

	                mp.addBodyPart(messageBodyPart);
	            }
	        }

		    msg.setContent(mp);
		    msg.setSentDate(new Date());
		    // Sends through the session stored in the message, so the host and authenticator set
		    // above are used.
		    Transport.send(msg);
		    return true;
		}catch(Exception e){
			logger.error(ExceptionLogHelper.formatException(e), e);
		}
		return false;
	}

	/**
	 * Returns the same PasswordAuthentication for every request the session makes.
	 */
	private class SMTPAuthenticator extends Authenticator {
		PasswordAuthentication m_Auth = null;

		public SMTPAuthenticator(String username, String password) {
			m_Auth = new PasswordAuthentication(username, password);
		}

		public PasswordAuthentication getPasswordAuthentication() {
			return m_Auth;
		}
	}
}
