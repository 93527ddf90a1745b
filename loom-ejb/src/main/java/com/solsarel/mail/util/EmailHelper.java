/*
 * Static helpers that build, send and check JavaMail messages and resolve process mail recipients.
 * createMailSession turns SMTP settings into a Session, createEmailMessage builds a MimeMessage on
 * that session (with files from writeOutCurrentDocument as attachments) and sendEmailMessage hands
 * it to Transport. getIdentitiesForEmailUsage resolves mailto expressions into users, groups or
 * plain address strings, and getLocaleEmailMap then groups their addresses by locale. The other
 * methods join, split and validate semicolon-separated address strings. Apart from the logger, no
 * state is shared, so the methods can be called in any order.
 */
package com.solsarel.mail.util;

import com.solsarel.bpm.beans.ProcessVariableManager;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.dms.entities.Document;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.Group;
import com.solsarel.identity.entities.IdentityComposite;
import com.solsarel.identity.entities.Membership;
import com.solsarel.identity.entities.User;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.mail.dto.ServerConfigDto;
import com.solsarel.mail.entities.DelayedMail;
import com.solsarel.mail.exception.LoomMailException;
import com.solsarel.mail.log.MailLogPrintStream;
import com.solsarel.util.VariablesHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.node.MailNode;
import org.jbpm.taskmgmt.exe.SwimlaneInstance;

public class EmailHelper {
	
	/**
	 * Receives the per-message summary from createEmailMessage and warnings for recipients that
	 * were skipped or a debug stream that could not be opened.
	 */
	static Log logger = LogFactory.getLog(EmailHelper.class);
	
	/**
	 * Transport.send uses the Session attached to the message, so the host, port, TLS setting and
	 * authenticator from createMailSession apply; each call connects, sends and closes.
	 */
	public static void sendEmailMessage(MimeMessage emailMessageGot) throws MessagingException {
			Transport.send(emailMessageGot);
	}
	
	
	public static MimeMessage createEmailMessage(Session emailSession, EMailMessageDto eMailMessageDto)
		      throws MessagingException, IOException {
		
		// These lists only feed the summary logged at the end; they never change the message
		// itself.
		List<String> toL = new ArrayList<String>(); 
		List<String> ccL = new ArrayList<String>(); 
		List<String> bccL = new ArrayList<String>(); 
		List<String> textL = new ArrayList<String>(); 
		List<String> attL = new ArrayList<String>(); 
		
		if (emailSession == null) {
			throw new MessagingException("No valid email session - check smpt configuration!");		   
		}
		
		if (StringUtils.isBlank(eMailMessageDto.getFrom())) {
			throw new AddressException("No valid email From");		   
		}
		
		MimeMessage message = new MimeMessage(emailSession);
		
		message.setFrom(new InternetAddress(eMailMessageDto.getFrom()));
			
		// Each address is recorded for the log before it is parsed, so an address rejected by
		// InternetAddress still shows in the summary. A bad address is logged and skipped and
		// never aborts the whole message; the same holds for CC and BCC below.
		for(String strAddressTo : eMailMessageDto.getListTo()) {
			try {
				toL.add(strAddressTo);
				message.addRecipient(Message.RecipientType.TO,new InternetAddress(strAddressTo));
			} catch (Exception e) {
				logger.warn("Mail was not sent to Address: "+ strAddressTo+" \n Reason:"+e.getMessage());
			}
		}	
		
		for(String strAddressCC : eMailMessageDto.getListCC()) {
			try{
				ccL.add(strAddressCC);
				message.addRecipient(Message.RecipientType.CC, new InternetAddress(strAddressCC));
			} catch (Exception e) {
				logger.warn("Mail was not sent to Address: "+ strAddressCC+" \n Reason:"+e.getMessage());;
			}
		}
		
		for(String strAddressBCC : eMailMessageDto.getListBCC()) {
			try {
				bccL.add(strAddressBCC);
				message.addRecipient(Message.RecipientType.BCC, new InternetAddress(strAddressBCC));
			} catch (Exception e) {
				logger.warn("Mail was not sent to Address: "+ strAddressBCC+" \n Reason:"+e.getMessage());;
			}
		}
		    
		message.setSubject(eMailMessageDto.getSubject());
		
		// getReplyTo must not be null. The entries are joined with commas because
		// InternetAddress.parse expects a comma-separated list, e.g. [a@x, b@y] becomes "a@x,b@y".
		if(!eMailMessageDto.getReplyTo().isEmpty()) {
			String replyTo = StringUtils.join(eMailMessageDto.getReplyTo().toArray(),",");
		    message.setReplyTo(InternetAddress.parse(replyTo));
		}
		    
		// For example, content type "text/html" and encoding "UTF-8" give "text/html;
		// charset=UTF-8".
		String mime= eMailMessageDto.getContentType() +"; charset=" + eMailMessageDto.getEncoding();
		
		// This body serves the plain case; when attachments exist, it is replaced below by a
		// multipart whose first part repeats the same content and charset.
		message.setContent(eMailMessageDto.getContent(),mime);
		
		textL.add(eMailMessageDto.getContent());
		    
		// adding attachment to message
		if(eMailMessageDto.getAttachment() != null && !eMailMessageDto.getAttachment().isEmpty()) {
		    Multipart multipart = new MimeMultipart();
		    
		    // creates body part for the message
		    MimeBodyPart text = new MimeBodyPart();
		    text.setContent(eMailMessageDto.getContent(), mime);
		    multipart.addBodyPart(text);
		    
		    // creates body part for the attachment
		    List<File> attachments = eMailMessageDto.getAttachment();
		    for (File attachment: attachments) {
		    	MimeBodyPart attachmentPart = new MimeBodyPart();
			    // attachFile reads the file from disk; the name is MIME-encoded so that non-ASCII
			    // file names survive in the part headers.
			    attachmentPart.attachFile(attachment);
			    attachmentPart.setFileName(MimeUtility.encodeText(attachment.getName()));
			    // adds parts to the multipart
			    multipart.addBodyPart(attachmentPart);
			    
			    attL.add(attachment.getName());
		    }
		    
		    // sets the multipart as message's content
		    message.setContent(multipart);
		}
		    
		// aggregate mail summary logging info
		String logStr =  "\n\nTO: " + toL.toString().replaceAll("\\[|\\]", "").trim() + "\n" ;
		// CC, BCC, subject, text and attachment sections are added only when non-empty; replaceAll
		// strips the brackets of List.toString, so [a@x, b@y] is logged as a@x, b@y.
		if (!ccL.isEmpty()) 
			logStr += "CC: " + ccL.toString().replaceAll("\\[|\\]", "").trim() + "\n";
		if (!bccL.isEmpty()) 
			logStr += "BCC: " + bccL.toString().replaceAll("\\[|\\]", "").trim()+ "\n";
		if (message.getSubject() != null && !message.getSubject().trim().equalsIgnoreCase("")) 
			logStr += "Subject: " + message.getSubject().trim() + "\n";
		if (!textL.isEmpty()) 
			logStr += "Text:\n" + textL.toString().replaceAll("\\[|\\]", "").trim()+ "\n";
		if (!attL.isEmpty()) 
			logStr += "Attachments: " + attL.toString().replaceAll("\\[|\\]", "").trim()+ "\n\n";
		
		// output to logger
		logger.info(logStr);
	
		return message;
	}
	
	/**
	 * Requires a non-blank SMTP host and throws LoomMailException otherwise; port, auth and
	 * STARTTLS are copied into the standard mail.smtp properties as strings.
	 */
	public static Session createMailSession(ServerConfigDto serverConfigDto) throws LoomMailException {

		Session mailSession = null;
		Properties properties = new Properties();
				
		if (StringUtils.isNotBlank(serverConfigDto.getSmtpHost()))
		{
			properties.put("mail.smtp.host", String.valueOf(serverConfigDto.getSmtpHost()));
			properties.put("mail.smtp.port", String.valueOf(serverConfigDto.getSmtpPort()));
			properties.put("mail.smtp.auth", String.valueOf(serverConfigDto.getSmtpAuth()));
			properties.put("mail.debug", "false");
			properties.put("mail.smtp.starttls.enable", String.valueOf(serverConfigDto.getStartTLS()));
			// The authenticator is built even when auth is off; JavaMail asks it for credentials
			// only when the server requires authentication.
			Authenticator authenticator = new SMTPAuthenticator(serverConfigDto.getSmtpUser(), serverConfigDto.getSmtpPassword());

			// getInstance gives a new Session on each call rather than the shared default one, so
			// differing server configurations do not interfere.
			mailSession = Session.getInstance(properties, authenticator);
			mailSession.setDebug(true); // enable debug output of the session
			
			PrintStream pStream = null;
			try {
				// Session debug output goes to the custom log stream; if that stream cannot be
				// created, the session is still returned and keeps its default debug output.
				pStream = new MailLogPrintStream("dummy.tmp");			
				mailSession.setDebugOut(pStream); // pass mail debug messages to the custom log stream
			} catch (FileNotFoundException e) {
				// fail starting the custom stream -> output to console
				logger.warn("Custom log stream was not initialized");
			}
			return mailSession;

		} else {
			throw new LoomMailException("No SMTP host or port configured");
		}
	}


	/**
	 * Joins the non-empty entries with ';' and drops the trailing separator, e.g. [a@x, "", b@y]
	 * gives "a@x;b@y"; an empty list gives "".
	 */
	public static String convertAddressList(List<String> list) {

		StringBuilder sb = new StringBuilder();

		for (String email : list) {
			if (!email.isEmpty()) {
			   sb.append(email);
			   sb.append(";");
			}
		}

		if(sb.length()>0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Every entry is cast to Membership, so any other IdentityComposite raises ClassCastException.
	 * Memberships without a user are skipped, and i counts appended addresses so that ';' comes
	 * before all but the first, e.g. two users give "a@x;b@y".
	 */
	public static String convertMembershipList(List<IdentityComposite> list) {

		StringBuilder sb = new StringBuilder();

		int i = 0; // print delimiter as of second email entry
		for (IdentityComposite o : list) {
			Membership m = (Membership) o;
			
			if (m.getUser() != null ) {
				String email = m.getUser().getEmail();
				sb.append((i > 0 ? ";" : "") +  email);
				i++;
			}
		}

		return sb.toString();
	}
	
	/**
	 * converts a list of memberships of children of a group (this can be of type "users" OR "groups")
	 * into a Map with Locale as KEY and all associated emails as List<String> of email addresses
	 * @param list List<IdentityComposite>
	 * @return Map<Locale, List<String>> of users sorted by their locale
	 */
	public static Map<Locale, List<String>> convertMembershipListForLocale(List<IdentityComposite> list) {

		// Each user's locale comes from the user, else from the default language of the client
		// profile, else English; memberships with no user add nothing.
		Map<Locale, List<String>> localeMap = new HashMap<Locale, List<String>>();
				
		for (IdentityComposite o : list) {
			Membership m = (Membership) o;
			User user = m.getUser();
			Locale loc = Locale.ENGLISH;
			if (user != null ) {
				// set locale
				loc = user.getLocale()!=null ? user.getLocale() : 
					(user.getClient().getClientProfile().getDefaultLanguage()!=null ? user.getClient().getClientProfile().getDefaultLanguage() : loc);
				// A list is created the first time a locale is seen, so users with the same locale
				// share one list.
				if (localeMap.get(loc)==null)
					localeMap.put(loc, new ArrayList<String>());
				localeMap.get(loc).add(user.getEmail());
			}
		}

		return localeMap;
	}

	/**
	 * null gives an empty array; "a@x;b@y" gives two entries, and split drops trailing empty
	 * strings, so "a@x;" gives one.
	 */
	public static String[] parseToAddressArray(String mailBcc) {
		String[] res = new String[0];
		if (mailBcc!=null)
			res = mailBcc.split(";");
		return res;
	}
	
	/**
	 * Writes the document's content to a file named after the document in java.io.tmpdir and
	 * returns that file; an existing file of that name is overwritten.
	 */
	public static File writeOutCurrentDocument(Document<?> doc) throws IOException, SQLException, FileNotFoundException {
		File docFile = new File( System.getProperty("java.io.tmpdir")+"/"+doc.getName() );
		// The canonical-path check rejects names such as "../x" that would resolve outside the
		// temp folder, before anything is read or written.
		if (!isInsideFolder(new File(System.getProperty("java.io.tmpdir")), docFile)) {
			throw new IOException("Document name points outside the temporary folder: " + doc.getName());
		}
		byte[] bytes = null;
		try {
			Blob blob = (Blob)doc.getContent();
			bytes = IOUtils.toByteArray(blob.getBinaryStream());
		} catch (ClassCastException e) {
			// After a ClassCastException, the content is retried as a SerialBlob and read whole;
			// Blob positions start at 1, hence getBytes(1, length).
			SerialBlob blob = (SerialBlob)doc.getContent();
			bytes = blob.getBytes(1, (int)blob.length());
		}
		if (bytes!=null) {
			FileOutputStream fos = null;
			// The stream is closed in finally, so a failing write still releases the file handle.
			try {
				 fos = new FileOutputStream(docFile);
				 IOUtils.write(bytes, fos);
			} finally {
				if (fos != null)
					fos.close();
			}
		}
		return docFile;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links. The appended separator stops a sibling such
	 * as /tmp2/x from passing a prefix test against /tmp.
	 */
	private static boolean isInsideFolder(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/*
	 * resolves mailto expressions (group, user, swimlane, supervisor, variables, plain addresses) into recipients
	 */
	public static List<Object> getIdentitiesForEmailUsage(String mailToExpressions, NodeInstance nodeInstance, IdentityManager identityManager, ProcessVariableManager processVariableManager) {
		// A blank expression returns an empty list before the session beans are checked.
		if (StringUtils.isBlank(mailToExpressions))
			return Collections.emptyList();
		if (identityManager == null || processVariableManager == null)
			throw new IllegalArgumentException("Neccessary Session Beans not set IdentityManager OR ProcessVariableManager");
		
		mailToExpressions = mailToExpressions.trim();
		
		Set<Object> uniqueRecipients = new HashSet<Object>();	
		
		// handle properties that contain multiple items (separated by ; ) or have variables (marked by #{ or ${ )
		
		// replace alternative syntax if present
		if (mailToExpressions.contains("#{"))
				mailToExpressions = mailToExpressions.replace("#{", "${");
		
		// Commas are treated like semicolons, so "user(a),group(b)" splits the same way as
		// "user(a);group(b)".
		if (mailToExpressions.contains(","))
			mailToExpressions = mailToExpressions.replace(",", ";");

		if (mailToExpressions.contains(";"))  {
		
			// Each part is resolved by a recursive call and merged into a HashSet, so a recipient
			// reached twice appears once; the result order follows the set, not the input.
			List<String> parts = Arrays.asList(mailToExpressions.split(";"));
			// recursively call parts -- if this results in variables with mailTo Expressions then a loop might ensue here
			for (String mailTo: parts) {
				uniqueRecipients.addAll(getIdentitiesForEmailUsage(mailTo, nodeInstance, identityManager, processVariableManager));
			}
			return new ArrayList<Object>(uniqueRecipients);
			
		} else if (mailToExpressions.contains("${"))  {
		
			// variable substitution possibility at any place in the mailTo
			Map<String, String> map = VariablesHelper.fillVariablesMap(nodeInstance);
			// The substituted string goes through this method again, so a variable whose value is
			// "user(x);a@y" is itself split and resolved.
			mailToExpressions = VariablesHelper.replaceVariablesFromProperties(mailToExpressions, 
					nodeInstance.getProcessInstance().getContextInstance(), map);
			
			// recursively call part with variables substituted
			uniqueRecipients.addAll(getIdentitiesForEmailUsage(mailToExpressions, nodeInstance, identityManager, processVariableManager));
			return new ArrayList<Object>(uniqueRecipients);
			
		} else {
			// prefix is the text before the first "(", or the whole string when there is none,
			// e.g. "group(Sales)" gives "group". The name is taken between "(" and the last
			// character, so a closing ")" is expected.
			String prefix = mailToExpressions.substring(0, mailToExpressions.indexOf("(") > 0 ? mailToExpressions.indexOf("(") : mailToExpressions.length());
			
			if (prefix.equalsIgnoreCase("group")) {
					String strGroupName = 	mailToExpressions.substring(mailToExpressions.indexOf("(") + 1, mailToExpressions.length() -1);
					Group group = identityManager.getGroupByName(strGroupName);
					if (group != null) {
						// The group address is used only when the group has a non-blank email and
						// the client profile enables group notification; otherwise each membership
						// child with a user is added on its own.
						if (StringUtils.isNotBlank(group.getEmail()) && identityManager.getCurrentClientProfile().getNotifyByGroupEmailAddress()) { // use group email address when notifying by group address is set
							uniqueRecipients.add(group);
						} else { // otherwise send to all members
							for (IdentityComposite mem : group.getChildren()) {
								if (Membership.class.isAssignableFrom(mem.getClass())) {
									User user= ((Membership)mem).getUser();
									if (user == null)
								    	continue;
									uniqueRecipients.add( user);
								}
							}
						}
					} 							
			} else if (prefix.equalsIgnoreCase("user")) { // send single user email     
					String strUserName = mailToExpressions.substring(mailToExpressions.indexOf("(") + 1, mailToExpressions.length() -1);
					
					User user = identityManager.getUserByName(strUserName);
					if (user != null) {
						uniqueRecipients.add(user);
					}
							
			} else if (prefix.equalsIgnoreCase("swimlane")) { // send email according swimlane assignee OR ... pooled actor 
				String strSwimlane = mailToExpressions.substring(mailToExpressions.indexOf("(") + 1, mailToExpressions.length() - 1);
				SwimlaneInstance swimlane = nodeInstance.getProcessInstance().getTaskMgmtInstance().getSwimlaneInstance(strSwimlane);
				// An unknown swimlane name ends resolution of this term with an empty list.
				if (swimlane == null)
					return Collections.emptyList();
				// An assigned actor takes precedence; otherwise the pooled actor's name is looked
				// up as a group and resolved by the same group-address rule as above.
				User user = swimlane.getActor();
				if (user != null) {
			    	 uniqueRecipients.add(user);
			     } else if (swimlane.getPooledActor() != null)  {
					 Group groupS= identityManager.getGroupByName(swimlane.getPooledActor().getName());
					 if (groupS != null) {
						 if (StringUtils.isNotBlank(groupS.getEmail()) && identityManager.getCurrentClientProfile().getNotifyByGroupEmailAddress()) { // use group email address when notifying by group address is set
							 uniqueRecipients.add(groupS);	
						 } else { // otherwise send to all members
							 for (IdentityComposite mem : groupS.getChildren()) {
								 if (Membership.class.isAssignableFrom(mem.getClass())) {
									 User userS = ((Membership)mem).getUser();
									 if (userS == null)
										 continue;
									 uniqueRecipients.add(userS);
								 }
							 }
						 }
					 } 
			     }
				 
			} else if (prefix.equalsIgnoreCase("supervisor")) {
				String superVisorTerm = mailToExpressions.substring(mailToExpressions.indexOf("(") + 1, mailToExpressions.length() - 1);
				if (StringUtils.isNotBlank(superVisorTerm)) {
					// term might be a userName or swimlane(Swimlane) term	
					User inferior = null;
					String pref = superVisorTerm.substring(0, superVisorTerm.indexOf("(") > -1 ? superVisorTerm.indexOf("(") : superVisorTerm.length());
					if (pref.equalsIgnoreCase("swimlane")) {
						// 9 is the length of "swimlane(", so "swimlane(Review)" gives "Review";
						// the closing ")" is cut off as the last character.
						String swimlaneName = superVisorTerm.substring(9, superVisorTerm.length() - 1);
						SwimlaneInstance swimlane = nodeInstance.getProcessInstance().getTaskMgmtInstance().getSwimlaneInstance(swimlaneName);
						if (swimlane != null) {
							inferior = swimlane.getActor();
						}
					} else { // regular user term
						inferior = identityManager.getUserByName(superVisorTerm);
					}
					// Only the supervisor stored in the inferior's user profile is added; a
					// missing inferior or supervisor adds nothing.
					if (inferior != null && (inferior.getUserProfile().getSupervisor() != null)) {
						uniqueRecipients.add(inferior.getUserProfile().getSupervisor());
					}
				}
			} else if (StringUtils.isNotBlank(mailToExpressions) && mailToExpressions.contains("@")) {
				// email expression
				uniqueRecipients.add(mailToExpressions);
			}
		}
		return new ArrayList<Object>(uniqueRecipients);
	}

	/**
	 * maps the given identities into a map of locales and the corresponding email addresses, that have this locale assigned 
	 * method checks for users and groups and fetches their emails
	 * @param identityList List<Object>
	 * @return Map<Locale, List<String>>
	 */
	public static Map<Locale, List<String>> getLocaleEmailMap(List<Object> identityList) {

		Map<Locale, List<String>> localeUserMap = new HashMap<Locale, List<String>>();
		
		for (Object identity : identityList) {
			// we need to store the locale
			Locale locale = null;

			try {
				// For a non-User identity, the cast fails and locale stays null, so groups and
				// plain strings are collected under the null key, which HashMap allows.
				locale = ((User) identity).getLocale();
			} catch (Exception e) {
				// ignore this
				System.out.println("no user!");
			}
			
			List<String> localeList  = null;
			// if locale not yet part of map update
			if (!localeUserMap.containsKey(locale)) {
				localeList = new ArrayList<String>();
			} else {
				localeList = localeUserMap.get(locale);
			} 
			
			String email = null;
			// The address comes from a User, else a Group, else the identity itself cast to
			// String.
			try {
				email = ((User) identity).getEmail();
			} catch (Exception e) {
				try {
					email = ((Group) identity).getEmail();
				} catch (Exception e2) {
					// no group and no user then it must be a string
					email = (String) identity;					
				}
			}
			localeList.add(email);
			// Putting the list back on every pass is needed for a newly created list and has no
			// effect for an existing one.
			localeUserMap.put(locale, localeList);				
		}
		return localeUserMap;
	}
	
	/**
	 * The To field is always checked; CC and BCC are checked only when present, and all problems
	 * are collected in one list.
	 */
	public static List<Exception> checkRecipients(DelayedMail dm) {
		List<Exception> result = new ArrayList<Exception>();
		result.addAll(checkRecipients(dm.getMailTo()));
		if (dm.getMailCc()!=null && !dm.getMailCc().isEmpty())
			result.addAll(checkRecipients(dm.getMailCc()));
		if (dm.getMailBcc()!=null && !dm.getMailBcc().isEmpty())
			result.addAll(checkRecipients(dm.getMailBcc()));
		return result;
	}
		
	public static List<Exception> checkRecipients(String addrString) {
		List<Exception> result = new ArrayList<Exception>();
		// Each ';'-separated part is parsed and validated; a failure becomes an Exception whose
		// message is the reason followed by ": " and the address. Bad addresses are reported in
		// the list, never thrown.
		for(String strAddressTo : addrString.split(";")) {
			try{
				InternetAddress iA = new InternetAddress(strAddressTo);
				iA.validate();
			} catch (Exception e) {
				result.add(new Exception(e.getMessage()+": "+strAddressTo));
			}
		}	
		return result ;
	}

	public static String checkRecipientsStringAndExcludeInvalid(String to) {
		// When every part validates, the input comes back unchanged; otherwise it is rebuilt
		// without the failing parts.
		String res = new String(to);
		List<String> exclude = new ArrayList<String>();
		for(String strAddressTo : to.split(";")) {
			try{
				InternetAddress iA = new InternetAddress(strAddressTo);
				iA.validate();
			} catch (Exception e) {
				exclude.add(strAddressTo);
			}
		}
		if (!exclude.isEmpty())
			res = excludeAddresses(to, exclude);
		return res;
	}

	/**
	 * Drops parts that equal an excluded entry and rejoins the rest through convertAddressList,
	 * which also drops empty parts, e.g. "a@x;bad;b@y" without "bad" gives "a@x;b@y".
	 */
	private static String excludeAddresses(String strAddresses, List<String> exclude) {
		List<String> uniqueAddresses = new ArrayList<>();
		for(String strAddressTo : strAddresses.split(";")) {
			if (!exclude.contains(strAddressTo))
				uniqueAddresses.add(strAddressTo);
		}
		return convertAddressList(uniqueAddresses);
	}
	
    /**
     * extract initially set configuration of mail widget (in process designer) 
     * @param mailNode process node of type MailNode
     * @return Map<String, String> mailNodeConf: will have the values for keys: to, subject, content as found in the configration XML
     */
    public static Map<String, String> extractMailNodeConf(MailNode mailNode) {
        final Map<String, String> result = new HashMap<String, String>();
        // The parameters are searched as plain text, not parsed as XML. Each value runs from the
        // first opening tag to the last closing tag, entities are not decoded, and the text
        // element is stored under the key "content".
        String xml = mailNode.getAction().getActionDelegation().getXMLParameters();
        if (StringUtils.isNotBlank(xml)) {
	        if (xml.contains("<to>"))
	        	result.put("to", xml.substring(xml.indexOf("<to>") + "<to>".length(), xml.lastIndexOf("</to>")));
	        if (xml.contains("<subject>"))
	        	result.put("subject", xml.substring(xml.indexOf("<subject>") + "<subject>".length(), xml.lastIndexOf("</subject>")));
	        if (xml.contains("<text>"))
	        	result.put("content", xml.substring(xml.indexOf("<text>") + "<text>".length(), xml.lastIndexOf("</text>")));
        }
        return result;
    }
	
}
