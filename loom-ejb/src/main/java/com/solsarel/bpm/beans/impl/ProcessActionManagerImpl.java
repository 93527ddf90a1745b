/*
 * Reports three process-definition events (published, deployed, restored) to the CBA form
 * provider. Each public method logs the event, reads the form-provider setting, builds an
 * ampersand-joined name=value string from the current client id and its own arguments, and hands
 * it with a function name to callCbaFormProvider. That helper opens a new provider session on each
 * call. No state is kept between calls apart from the logger and the injected identity manager.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.beans.ProcessActionManager;
import com.solsarel.cba.providers.CbaFormProvider;
import com.solsarel.identity.beans.IdentityManager;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Stateless bean that tells the CBA form provider about process definition lifecycle events. It
 * does so only when the "form-provider" setting names the CbaFormProvider class (as ExternalFormProvider
 * reads it), and it never throws to the caller.
 */
@Stateless
@SecurityDomain("loom")
public class ProcessActionManagerImpl implements ProcessActionManager {

	/**
	 * Logger.
	 */
	private Log logger = LogFactory.getLog(this.getClass());

	// form provider
	private final static String CBA = CbaFormProvider.class.getName();

	/**
	 * Identity manager.
	 */
	@EJB
	private IdentityManager identityManager;

	/* (non-Javadoc)
	 * @see com.solsarel.bpm.beans.ProcessActionManager#published(java.lang.Long, java.lang.String, java.lang.Integer)
	 */
	@Override
	public void published(Long pdId, String pdName, Integer pdVersion) {
		logger.info(String.format("Published '%s'(%s) version %s", pdName, pdId, pdVersion));
		try {
			String formProvider = DefaultConfiguration.getPropertyValue("form-provider");
			// StringUtils.equals is null-safe, so when the setting is absent the result is false
			// and only a debug line is written.
			if (StringUtils.equals(formProvider, CBA)) {
				StringBuilder sb = new StringBuilder();
				// If resolving the current client fails, the exception skips the provider call and
				// ends in the warning below.
				sb.append("comp_recid=").append(identityManager.getCurrentClient().getId()).append("&");
				sb.append("pdef_recid=").append(pdId).append("&");
				sb.append("filename=").append(pdName).append("&");
				sb.append("version=").append(pdVersion).append("&");
				// For client 7, definition 42 named order and version 3, the string is
				// comp_recid=7&pdef_recid=42&filename=order&version=3&status=1000. Values are
				// appended as they are, and a null argument shows up as the text null.
				sb.append("status=").append(1000);
				callCbaFormProvider("config-status", sb.toString());
			} else {
				logger.debug("CBA is not a default form provider");
			}
		} catch (Exception e) {
			// Failures are only logged, so the caller never sees them. The message may be null for
			// exceptions that carry none.
			logger.warn(e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.solsarel.bpm.beans.ProcessActionManager#deployed(java.lang.Long, java.lang.String, java.lang.Integer)
	 */
	@Override
	public void deployed(Long pdId, String pdName, Integer pdVersion) {
		logger.info(String.format("Deployed '%s'(%s) version %s", pdName, pdId, pdVersion));
		try {
			String formProvider = DefaultConfiguration.getPropertyValue("form-provider");
			if (StringUtils.equals(formProvider, CBA)) {
				StringBuilder sb = new StringBuilder();
				sb.append("comp_recid=").append(identityManager.getCurrentClient().getId()).append("&");
				sb.append("pdef_recid=").append(pdId).append("&");
				sb.append("filename=").append(pdName).append("&");
				sb.append("version=").append(pdVersion).append("&");
				// This is the same string as in published, except that the status is 1 instead of
				// 1000.
				sb.append("status=").append(1);
				callCbaFormProvider("config-status", sb.toString());
			} else {
				logger.debug("CBA is not a default form provider");
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
	}

	/* (non-Javadoc)
	 * @see com.solsarel.bpm.beans.ProcessActionManager#restored(java.lang.Long, java.lang.String, java.lang.Integer, java.lang.Integer)
	 */
	@Override
	public void restored(Long pdId, String pdName, Integer oldVersion, Integer newVersion) {
		logger.info(String.format("Restored '%s'(%s) from version %s to version %s", pdName, pdId, oldVersion, newVersion));
		try {
			String formProvider = DefaultConfiguration.getPropertyValue("form-provider");
			if (StringUtils.equals(formProvider, CBA)) {
				StringBuilder sb = new StringBuilder();
				sb.append("comp_recid=").append(identityManager.getCurrentClient().getId()).append("&");
				sb.append("pdef_recid=").append(pdId).append("&");
				sb.append("filename=").append(pdName).append("&");
				sb.append("old_version=").append(oldVersion).append("&");
				sb.append("new_version=").append(newVersion);
				// Restores use the config-new function and send old_version and new_version in
				// place of version and status.
				callCbaFormProvider("config-new", sb.toString());
			} else {
				logger.debug("CBA is not a default form provider");
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
	}

	/**
	 * Connects to the CBA form provider and calls the given function with the given parameters.
	 */
	private void callCbaFormProvider(String funktion, String strParams) {
		CbaFormProvider provider = (CbaFormProvider) CbaFormProvider.getInstance();
		// connect takes an execution context, and here one is built from two nulls because these
		// callbacks have no running process.
		ExecutionContext executionContext = new ExecutionContext(null, null);
		try {
			String session = provider.connect(executionContext, identityManager);
			provider.decisionhandler(session, funktion, strParams);
		} catch (Exception ex) {
			// Errors from connect or decisionhandler stop here at error level. The callers' own
			// catch therefore sees only failures from reading the setting or the client id.
			logger.error(ex);
		}

	}

}
