package com.solsarel.util;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.entities.NodeInstance;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.identity.entities.SystemConfigurationInterface;
import com.solsarel.identity.entities.User;
import com.solsarel.mail.beans.LoomEmailManager;
import com.solsarel.mail.dto.EMailMessageDto;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * Helper class to handle AdHoc tasks.
 */
public class AddHocHelper {
	
	/**
	 * Shared by the static helpers below; the class holds no other state.
	 */
	private static Log logger = LogFactory.getLog(AddHocHelper.class);
	
	/**
	 * Closes all open AdHoc tasks, sets their archive flag and sends an email notification.
	 * 
	 * @param processInstance
	 */
	public static void closeAdHocTasks(ProcessInstance processInstance, IdentityManager identityManager, LoomEmailManager emailManager, boolean caseClosed) {
		// A null set of node instances means there is nothing to close, so the method returns
		// without error.
		Set<NodeInstance> nodeInstances = processInstance.getNodeInstances();
        if (nodeInstances == null) return;
	    for (NodeInstance ni : nodeInstances) {
	    	Set<TaskInstance> taskInstances = ni.getTaskInstances();
			if (taskInstances != null) {
				for (TaskInstance ti : taskInstances) {
					// close only open AdHoc tasks
					if (ti.isOpen() && ti.isAdhoc()) {
						// Only tasks that are both open and AdHoc reach here; closing sets the end
						// time to now and the archive flag from caseClosed.
						ti.setOpen(false);
						ti.setEnd(new Date());
						// The archive flag is what unarchiveAdHocTasks later selects on, so a task
						// closed with caseClosed false is never reopened there.
						ti.setArchive(caseClosed);
						// The task state is changed before the mail is built, so a failure while
						// mailing leaves the task already closed.
						processTaskInstance(processInstance, identityManager, emailManager, ti, 
								"notification-adhoc-close-subject", "notification-adhoc-close-text");
					}
				}
			}
	    }
	}
	
	/**
	 * Reopens all archived AdHoc tasks.
	 * 
	 * @param processInstance
	 */
	public static void unarchiveAdHocTasks(ProcessInstance processInstance, IdentityManager identityManager, LoomEmailManager emailManager) {
		Set<NodeInstance> nodeInstances = processInstance.getNodeInstances();
        if (nodeInstances == null) return;
	    for (NodeInstance ni : nodeInstances) {
	    	Set<TaskInstance> taskInstances = ni.getTaskInstances();
			if (taskInstances != null) {
				for (TaskInstance ti : taskInstances) {
					// reopen only archived (=closed AdHoc tasks)
					if (ti.isArchive() && ti.isAdhoc()) {
						// Reversal of closeAdHocTasks: the task is open again, has no end time and
						// is no longer archived.
						ti.setOpen(true);
						ti.setEnd(null);
						ti.setArchive(false);
						processTaskInstance(processInstance, identityManager, emailManager, ti,
								"notification-adhoc-reopen-subject", "notification-adhoc-reopen-text");
					}
				}
			}
	    }
	}
	
	/**
	 * Sends a notification email about the AdHoc task to its creator.
	 * 
	 * @param processInstance
	 * @param identityManager
	 * @param emailManager
	 * @param ti
	 */
	private static void processTaskInstance(ProcessInstance processInstance, IdentityManager identityManager, 
			LoomEmailManager emailManager, TaskInstance ti, String mailSubjectKey, String mailBodyKey) {
		// Both creator and actor are needed: the actor's locale picks the default texts and the
		// creator receives the mail.
		User adHocCreator = ti.getCreationUser();
		User adHocActor = ti.getActor();
		if (adHocCreator == null || adHocActor == null) {
			logger.warn("Creator or Actor is null");
			return;
		}

		// The actor's locale falls back to the platform default when the actor has none set.
		String actorLang = (adHocActor.getLocale() != null ? adHocActor.getLocale() : java.util.Locale.getDefault()).getLanguage().toLowerCase();

		// default texts in the actor's language
		String mailSubject = DefaultConfiguration.getPropertyValueByPath(new String[]{actorLang, mailSubjectKey});
		String mailText = DefaultConfiguration.getPropertyValueByPath(new String[]{actorLang, mailBodyKey});

		// overwrite emailSubject, if there is a special text for emailSubject
		if (adHocCreator.getLocale() != null) {
			String creatorLang = adHocCreator.getLocale().getLanguage();
			String langSubj = DefaultConfiguration.getPropertyValueByPath(creatorLang, mailSubjectKey);
			String langText = DefaultConfiguration.getPropertyValueByPath(creatorLang, mailBodyKey);
			// Both texts are replaced together when either exists, so a language with only a
			// subject yields a null body.
			if (langSubj != null || langText != null) {
				mailSubject = langSubj;
				mailText = langText;
			}
		} else {
			// Creator has no DefaultLanguage, then try to get the default from the organization
			if (adHocCreator.getClient().getClientProfile().getDefaultLanguage() != null) {
				// Reached only when the creator has no locale; the language then comes from the
				// creator's client profile.
				String lang = adHocCreator.getClient().getClientProfile().getDefaultLanguage().getLanguage();
				String langSubj = DefaultConfiguration.getPropertyValueByPath(new String[]{lang, mailSubjectKey});
				String langText = DefaultConfiguration.getPropertyValueByPath(new String[]{lang, mailBodyKey});
				if (langSubj != null || langText != null) {
					mailSubject = langSubj;
					mailText = langText;
				}
			}
		}
		
		Map<String, String> variablesMap = VariablesHelper.fillVariablesMap(ti);
		
		String firstName = adHocActor.getName();
		// The first and last names are resolved here but are not used further in this method.
		if (adHocActor.getNamefirst() != null) firstName = adHocActor.getNamefirst();
		String lastName = "";
		if (adHocActor.getNamelast() != null) lastName = adHocActor.getNamelast();
		
		// replace variables in emailSubject and text
		mailSubject = VariablesHelper.replaceVariablesFromProperties(mailSubject, ti.getContextInstance(), variablesMap);
		mailText = VariablesHelper.replaceVariablesFromProperties(mailText, ti.getContextInstance(), variablesMap);
		
		// sending email
		SystemConfigurationInterface clientProfile = identityManager.getCurrentClientProfile();
		EMailMessageDto emailMessageDto = new EMailMessageDto(ti);
		emailMessageDto.setFrom(clientProfile.getDefaultEmail());
		// The notification goes to the creator of the task, not to its actor, and is sent from the
		// current client's default address.
		emailMessageDto.addContactTo(adHocCreator.getEmail());
		emailMessageDto.setSubject(mailSubject);
		emailMessageDto.setContent(mailText);
		
		emailManager.sendEMail(emailMessageDto);
	}
}
