/*
 * Lazily creates and caches one form-rendering provider whose concrete class is named by the
 * "form-provider" configuration property. Subclasses implement renderHtml to write a node's form
 * to the HTTP response.
 */
package com.solsarel.bpm.providers;

import com.solsarel.DefaultConfiguration;
import com.solsarel.bpm.BPMEntity;
import com.solsarel.identity.beans.IdentityManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.exe.ExecutionContext;

public abstract class ExternalFormProvider {
	private static Log logger = LogFactory.getLog(ExternalFormProvider.class);
	
	private static ExternalFormProvider provider;
	
	public final static ExternalFormProvider getInstance() {
		// A null result is not cached, so each later call reads the property again and retries. A
		// missing property, a class that does not extend this type, an unknown class or a failed
		// instantiation all return null.
		if (provider != null) return provider;
		
		String formProvider = DefaultConfiguration.getPropertyValue("form-provider");
		try {
			if (formProvider != null && Class.forName(formProvider) != null && ExternalFormProvider.class.isAssignableFrom(Class.forName(formProvider))) {
				provider = (ExternalFormProvider) Class.forName(formProvider).newInstance();
				return provider;
			}
		} catch (ClassNotFoundException e) {
			logger.error("Form provider not found: " + formProvider);
			return null;
		} catch (Exception e) {
			logger.error(e);
			return null;
		}
		
		return null;
	}
	
	public abstract void renderHtml(HttpServletRequest request, HttpServletResponse response, IdentityManager identityManager, ExecutionContext context, BPMEntity node) throws Exception;
}
