/*
 * Runs the mail helper end to end from the command line. It connects, opens Inbox, prints the
 * total and unread counts, then scans the subject and body of each unread message with two regular
 * expressions. For a message, the second pattern is searched only after the first one matched,
 * checking the subject before the body, and a pair is stored only when both match and the first
 * value parses as a long. Afterwards all scanned messages go through setMessagesAsRead and the
 * folder is closed; any exception prints its stack trace and exits with status -1.
 */
package com.solsarel.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;

public class MailUtilsRunner {
    public static void main( String[] args ) {
        try {
            // Port 995 selects POP3 over SSL in connect; the null client is passed straight to
            // placeholder resolution. The system properties mailutils.user, .password, .port and
            // .host point it at another mailbox.
            MailUtils mailUtils = new MailUtils(System.getProperty("mailutils.user", "sample.user@gmail.com"), System.getProperty("mailutils.password", ""),
                    Integer.getInteger("mailutils.port", 995), System.getProperty("mailutils.host", "pop.gmail.com"), null );
            // The order is required: connect, then openFolder, before any count or search.
            mailUtils.connect();
            mailUtils.openFolder("Inbox"); //$NON-NLS-1$
            int totalMessages = mailUtils.getMessageCount();
            System.out.println( "Total messages = " + totalMessages ); //$NON-NLS-1$
            int unreadMessages= mailUtils.getUnreadMessageCount();
            System.out.println( "Unread messages = " + unreadMessages ); //$NON-NLS-1$
            String piIdRegex = "co(ntact|lor)s"; //$NON-NLS-1$
            String nodeNameRegex = "G(et|mail)"; //$NON-NLS-1$
            String subj;
            String cont;
            Map<Long, String> signalMap = new HashMap<Long, String>();
            Message[] messages = mailUtils.getUnreadMessages();
            for( Message message: messages ) {
                String sId = null;
                String nName = null;
                subj = mailUtils.getSubject( message );
                cont = mailUtils.getContent( message );
                sId = findValueByPattern(subj, piIdRegex);
                // The body is searched only when the subject has no match.
                if (sId == null) sId = findValueByPattern(cont, piIdRegex);
                    if(sId!=null){
                        nName = findValueByPattern(subj, nodeNameRegex);
                        if (nName == null)  nName = findValueByPattern(cont, nodeNameRegex);
                    }
                    else
                        System.out.println("No matches for PI ID pattern");
                if(nName!=null){
                    try {
                        // A match that does not parse as a long is reported and not stored.
                        signalMap.put(Long.parseLong(sId),nName);
                    } catch(NumberFormatException e){
                        System.out.println("Can't parse Long");
                    }
                }
            }
            // Every fetched unread message is passed here, whether it matched or not.
            mailUtils.setMessagesAsRead( messages );
            mailUtils.closeFolder();
          } catch( Exception e ) {
              e.printStackTrace();
              System.exit( -1 );
          }
    }

    /**
     * Compiles the pattern on each call and returns the first match found anywhere in the text, or
     * null; the text must not be null, because Pattern.matcher rejects null input.
     */
    private static String findValueByPattern(String subj, String piIdRegex) {
        String res = null;
        Pattern pattern = Pattern.compile(piIdRegex);
        Matcher matcher = pattern.matcher(subj);
        if(matcher.find()){
            res = matcher.group();
        }
        return res;
    }
}
