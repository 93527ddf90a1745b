/*
 * Sends an escalation email from a jBPM token. It looks up the mail and identity session beans
 * through JNDI, loads the subject and body templates from the default configuration, and fills
 * their placeholders from the process instance's variables. The To, CC and BCC addresses are read
 * from that same variable map. The sender is the current client profile's default email, and the
 * message is tied to the current node instance before the mail manager sends it. A JNDI lookup
 * failure is logged at SEVERE and no mail is sent.
 */
package com.solsarel.bpm;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.entities.Escalation;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.SystemConfigurationInterface;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.dto.EMailMessageDto;
import com.solsarel.util.JNDIHelper;
import com.solsarel.util.VariablesHelper;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingException;

import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;

public class SendEscalationMailHandler implements EscalationHandler2 {

    /**
     * These keys are looked up in the process variable map built by VariablesHelper, not in the
     * configuration file, so a process that lacks one gets null for that recipient list.
     */
    private static final String TO_PROPERTY = "INTERNAL_ESCALATION_MAIL_TO";
    private static final String CC_PROPERTY = "INTERNAL_ESCALATION_MAIL_CC";
    private static final String BCC_PROPERTY = "INTERNAL_ESCALATION_MAIL_BCC";

    @Override
    public void escalate(Escalation escalation, ExecutionContext ec) {
        try {
            Token token = ec.getToken();
            Context context;
            context = JNDIHelper.getJNDIContext(ec);
            LoomEmailManager emailManager = JNDIHelper.getJNDIObject(LoomEmailManager.class, context);
            IdentityManager identityManager = JNDIHelper.getJNDIObject(IdentityManager.class, context);
            ProcessInstance pi = token.getProcessInstance();
            String sSubject = DefaultConfiguration.getPropertyValue("escalation-email-subject");
            String sMessageBody = DefaultConfiguration.getPropertyValue("escalation-email-message");

            // One map serves both placeholder replacement and recipient lookup, so subject, body
            // and recipients all come from the same per-instance values.
            Map<String, String> varMap = VariablesHelper.fillVariablesMap(pi);
            sSubject = VariablesHelper.replaceVariablesFromProperties(sSubject, pi.getContextInstance(), varMap);
            sMessageBody = VariablesHelper.replaceVariablesFromProperties(sMessageBody, pi.getContextInstance(), varMap);

            String sMailTo = varMap.get(TO_PROPERTY);
            String sMailCC = varMap.get(CC_PROPERTY);
            String sMailBCC = varMap.get(BCC_PROPERTY);

            SystemConfigurationInterface currentUser =identityManager.getCurrentClientProfile();

            EMailMessageDto emailMessageDto = new EMailMessageDto(ec.getNodeInstance());
            emailMessageDto.setFrom(currentUser.getDefaultEmail());
            emailMessageDto.addContactTo(sMailTo);
            emailMessageDto.addContactBCC(sMailBCC);
            emailMessageDto.addContactCC(sMailCC);
            emailMessageDto.setSubject(sSubject);
            emailMessageDto.setContent(sMessageBody);

            emailManager.sendEMail(emailMessageDto);
        } catch (NamingException ex) {
            Logger.getLogger(SendEscalationMailHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
