/*
 * Wraps a JavaMail connection to one mailbox over POP3 or IMAP. The constructor resolves variables
 * in the account settings, connect picks the protocol from the port and opens a Store, and
 * openFolder opens one folder that the count, search, flag and move methods then act on. Calls
 * must come in that order, because later methods use the store and folder fields set by the
 * earlier steps. getContent returns message text, falling back to the text/plain parts of
 * multipart messages, and closeFolder or disconnect end the work by closing the store.
 */
package com.solsarel.util;

import com.solsarel.identity.entities.Client;
import com.solsarel.mail.exception.LoomMailException;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.pop3.POP3SSLStore;
import com.sun.mail.pop3.POP3Store;

import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.FlagTerm;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds mutable per-connection state (session, store, folder), so one instance serves one mailbox
 * at a time.
 */
public class MailUtils {

	private static Log logger = LogFactory.getLog(MailUtils.class);

	private Session session = null;
	private Store store = null;
	private String username;
	private String password;
	private int port;
	private String host;
	private Folder folder;
	/**
	 * Stays null until connect matches a known port; it is then true for 143, 585 and 993 and
	 * false for 110 and 995.
	 */
	public Boolean isImap = null;

	/**
	 * <p>
	 * Prepares a connection to a mail account (using the {@code host},{@code port},
	 * {@code email} and {@code password} parameters). Afterwards {@code connect()}
	 * and the method {@code openFolder(String folderName)} should be called, before
	 * any other action.
	 * </p>
	 * 
	 * @param email
	 *            The "Account name", "Username" or the mail adress according to
	 *            the mail provider
	 * @param password
	 *            The password for the account
	 * @param port
	 *            POP3 uses the ports 110 and 995, IMAP the ports 143, 585 and 993.
	 * @param host
	 *            The domain name of the mail provider
	 */
	public MailUtils(String email, String password, Integer port, String host, Client currentClient) {
		// Each setting may contain variables, which are replaced from properties for the given
		// client before use; the port is turned into text, resolved and parsed back, so a resolved
		// port that is not an integer throws NumberFormatException.
		email = VariablesHelper.replaceVariablesFromProperties(email, currentClient);
		password = VariablesHelper.replaceVariablesFromProperties(password, currentClient);
		host = VariablesHelper.replaceVariablesFromProperties(host, currentClient);
		if (port != null) {
		    port = Integer.parseInt(VariablesHelper.replaceVariablesFromProperties(port.toString(), currentClient));
		}

		this.username = email;
		this.password = password;
		this.port = port;
		this.host = host;
	}

	/**
	 * Connects to the email (using the private variables username, password, host, port ).
	 * The protocol is chosen by the port; connection errors are only logged.
	 */
    public void connect() throws MessagingException {
        boolean connected = false;
		boolean pop3 = false;
		boolean imap = false;
        try {
            // The port alone decides the protocol: 110 and 995 go to POP3, and 143, 585 and 993 go
            // to IMAP; any other port connects nothing and leaves isImap null.
            switch (port) {
                case 110:
                case 995: {
                    connected = connectPop3();
					pop3 = true;
					this.isImap = false;
                    break;
                }    
                case 143:
                case 585:
                case 993: {
                    imap = true;
					connected = connectIMAP();
					this.isImap = true;
                    break;
                }
            }; 
        }
        catch (MessagingException ex) {
            // A MessagingException from the IMAP fallback connect lands here and is only logged at
            // debug level, so callers get no exception from connect.
            logger.debug(ex);
        }
    }

    public Boolean getIsImap() {
    	return this.isImap;
    }

    private boolean connectPop3() throws MessagingException {
        boolean connected = false;

        //Obtain a new Properties object 
        Properties pop3Props = new Properties();
        
        // With fallback set to false, JavaMail does not retry with a plain socket when the
        // configured socket factory fails.
        pop3Props.setProperty("mail.pop3.socketFactory.fallback", "false");
        pop3Props.setProperty("mail.pop3.port", String.valueOf(port));
        pop3Props.setProperty("mail.pop3.socketFactory.port", String.valueOf(port));
        // The plain default factory serves port 110; it is replaced by the SSL factory just below.
        pop3Props.setProperty("mail.pop3.socketFactory.class", "javax.net.DefaultSocketFactory");
        
        try {
            // Of the two POP3 ports that connect routes here, only 995 is above 150, so this test
            // means SSL on 995 and plain sockets on 110.
            if(port > 150) {
                pop3Props.setProperty("mail.pop3.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            }

            // The URL carries the credentials, so store.connect() needs no arguments.
            URLName url = new URLName("pop3", host, port, "", username, password);

            
            // Only whether a password is set is logged, not its value.
            logger.info("creating Mail Pop3 Session via Port: " + port + " on Host: " + host + 
            		" MailFactory: "+pop3Props.getProperty("mail.pop3.socketFactory.class")+
            		" with user: "+ username + 
            		" password is used: "+StringUtils.isNotBlank(password) );
            session = Session.getInstance(pop3Props, null);
            session.setDebug(false);
            // POP3SSLStore is used for 995 and POP3Store for 110, matching the socket factory
            // chosen above.
            if(port > 150){
            	 store = new POP3SSLStore(session, url);
            } else {
            	store = new POP3Store(session, url);
            }
            store.connect();
            connected = true;
            
            } 
        catch (MessagingException ex) {
        	//TODO Exception handling
            logger.info("Not possible to instantiate SSLSocket/SSLPop3Store", ex);
        }
        // The result is false only when the attempt threw and was logged; store may then hold an
        // object that is not connected.
        return connected;
    }

    private boolean connectIMAP() throws MessagingException {
        boolean connected = false;
 
        //Obtain a new Properties object 
        Properties imapProps = new Properties();
     
        // Ports 585 and 993 get an SSL socket factory with no plain fallback, while 143 keeps
        // plain sockets.
        if (port == 585 || port == 993 ){
        	imapProps.setProperty("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        	imapProps.setProperty("mail.imap.socketFactory.fallback", "false");
   	        imapProps.setProperty("mail.imap.socketFactory.port", String.valueOf(port));
        }
        // The socket factory port is set for every IMAP port, repeating the value from the SSL
        // branch.
        imapProps.setProperty("mail.imap.socketFactory.port", String.valueOf(port));
        
        try {
        	// A host name containing gmail also sets the key mail.imap.socketFactory, which is a
        	// different key from socketFactory.class above.
        	if(host.contains("gmail")){
            	imapProps.setProperty("mail.imap.socketFactory", "javax.net.ssl.SSLSocketFactory");
            	imapProps.setProperty("mail.imap.socketFactory.fallback", "false");
            }
        	URLName url = new URLName("imap", host, port, "", username, password);
        	
            // Session.getInstance builds a new session from these properties rather than reusing
            // the shared default session.
            session = Session.getInstance(imapProps);
            
            // The store is looked up by the imap protocol in the URL, so whichever provider is
            // configured for imap is used.
            store = session.getStore(url);
            store.connect();
            connected = true;
            } 
        catch (Exception ex) {
            // Any failure, including a connect error, is logged, and store is reset to null so
            // that the fallback below runs.
            logger.info("Not possible to instantiate SSLSocket/SSLIMAPStore", ex);
            store = null;

        }
    	// The fallback builds an IMAPStore directly with the same properties; an error here is not
    	// caught in this method and propagates to connect.
    	if (store == null){
        	URLName url = new URLName("imap", host, port, "", username, password);
    		
    		// IMAP in "normal" mode
            session = Session.getInstance(imapProps, null);
            store = new IMAPStore(session, url);
            store.connect();
            connected = true;
        }

    	
        // Every normal exit returns true; a failed fallback throws instead of returning false.
        return connected;
    }


	/**
	 * Resolves folderName under the store's default folder and opens it, preferring read-write
	 * access. It needs connect to have set store, and the opened folder is kept in the field used
	 * by the count, search, flag and move methods.
	 */
	public void openFolder( String folderName ) throws MessagingException, LoomMailException {
        folder = store.getDefaultFolder();
        folder = folder.getFolder( folderName ); //$NON-NLS-1$
        if( folder == null ) {
            throw new LoomMailException( "Invalid folder" );
        }
        try {
        	folder.open( Folder.READ_WRITE);
        }
        catch( MessagingException ex ) {
            // If opening read-write throws, the same folder is reopened read-only and only the
            // error message is logged.
            logger.info("Konnte Nachrichten nur READ_ONLY \u00f6ffnen "+ex.getMessage()) ;
            folder.open( Folder.READ_ONLY );
        }
    }

	public void closeFolder() throws MessagingException, NullPointerException{
	      // close(true) expunges messages flagged DELETED before the store is closed, so deletions
	      // take effect only here.
	      folder.close(true);
	      
	      store.close();
	}
	
    /**
     * Counts are read from the folder opened by openFolder.
     */
    public int getMessageCount() throws Exception {
        return folder.getMessageCount();
    }

    public int getUnreadMessageCount() throws MessagingException {
        return folder.getUnreadMessageCount();
    }

    public void disconnect() throws Exception {
        store.close();
    }

    public String getSubject(Message message) throws MessagingException {
        return message.getSubject();
    }

    /**
     * Walks a multipart tree depth-first, recursing into nested multipart parts and appending each
     * text/plain part in order; other types such as text/html are skipped. For example, a
     * multipart/alternative with text/plain and text/html parts contributes only the plain text.
     * An error is printed and ends the walk, and any text gathered so far is kept.
     */
    private void searchForPlainText( MimeMultipart multipart, StringBuilder sb ) {
        try {
            for( int i=0; i<multipart.getCount(); i++ ) {
                if( multipart.getBodyPart(i).getContentType().toLowerCase().contains("multipart") ) { //$NON-NLS-1$
                    searchForPlainText( (MimeMultipart)multipart.getBodyPart(i).getContent(), sb );
                }
                else if( multipart.getBodyPart(i).getContentType().toLowerCase().contains("text/plain") ) { //$NON-NLS-1$
                    sb.append(multipart.getBodyPart(i).getContent().toString());
                }
            }
        }
        catch( MessagingException e ) {
            e.printStackTrace();
        }
        catch( IOException e ) {
            e.printStackTrace();
        }
    }

	/**
	 * Returns the body directly when getContent yields a String. Otherwise the failed cast lands
	 * in the catch, which reads the content again: a MimeMultipart has its plain-text parts
	 * gathered, and any other content type gives an empty string.
	 */
	public String getContent(Message message) throws MessagingException, IOException {
		try {
            return (String)message.getContent();
        }
        catch( Exception e ) {
            // Both tests check for the exact class, so subclasses of MimeMultipart fall through to
            // the empty-string branch.
            if( MimeMultipart.class == message.getContent().getClass() ||
                MimeMultipart.class.equals( message.getContent().getClass() ) ) {
                try {
                    StringBuilder sb = new StringBuilder();
                    searchForPlainText( (MimeMultipart)message.getContent(), sb );
                    return sb.toString();
                }
                catch( Exception e1 ) {
                    logger.warn("Incompatible content type to type MimeMultipart und Type String", e );
                    logger.warn( "Contentype: "+message.getContent().getClass() );
                    return ""; //$NON-NLS-1$
                }
            }
            else {
                return ""; //$NON-NLS-1$
            }
        }
    }

	public Message[] getUnreadMessages() throws MessagingException {
        // A search for messages whose SEEN flag is false yields the unread ones.
        return folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false));
    }

	public void setMessagesAsRead( Message[] messages ) throws MessagingException {
		folder.setFlags(messages, new Flags(Flags.Flag.DELETED), true);
	}	

	public void setMessagesAsUnread( Message[] messages ) throws MessagingException {
        for( Message message: messages )
            message.setFlag(Flags.Flag.SEEN, false );
    }

	/**
	 * Copies all {@code messages} to the {@code folderName}.  After the copying
	 * all messages will be deleted. It is necessary to call this method before
	 * closing the {@code folder}.
	 * 
	 * @param messages
	 * @param folderName
	 * @throws MessagingException
	 */
    public void moveMessagesToFolder( Set<Message> messages, String folderName ) throws MessagingException {
        // The target folder is resolved from the store root, not from inside the open folder.
        Folder moveFolder = store.getFolder(folderName);
        boolean moveFolderAvailable = true;
        // A missing target folder is created as a folder that holds messages before the copy.
        if( !moveFolder.exists() ) {
            moveFolderAvailable = false;
            moveFolderAvailable = moveFolder.create(Folder.HOLDS_MESSAGES);
            moveFolderAvailable = true;
        }
        if( moveFolderAvailable ) {
            // Messages are copied first and the originals are then flagged DELETED; they disappear
            // only when the folder is closed with expunge, as closeFolder does.
            folder.copyMessages(messages.toArray(new Message[0]), moveFolder);
            try {
                for( Message message: messages ) {
                    message.setFlag(Flags.Flag.DELETED, true );
                }
            } catch (MessageRemovedException er) {
            // If a message was already removed, flagging stops at it, the remaining messages are
            // left unflagged and only an info line is logged.
            logger.info("Could not set the Messages to deleted because they where already removed (using GMail?)");
        }
        }
    }
}
