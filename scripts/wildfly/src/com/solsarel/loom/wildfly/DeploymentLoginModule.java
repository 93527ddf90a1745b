package com.solsarel.loom.wildfly;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.jboss.as.server.CurrentServiceContainer;
import org.jboss.as.server.Services;
import org.jboss.modules.ModuleLoader;

/**
 * Joins the Elytron jaas-realm of the "loom" domain to a login module inside the deployed EAR
 * (com.solsarel.security.LoomLoginModule in loom-ejb.jar). Elytron loads login modules only from
 * static JBoss modules, so this one loads the class named by the option "delegate" from the
 * deployment module named by the option "deployment" and hands every call on to it, with that
 * module as context class loader. The other options go to the delegate unchanged.
 */
public class DeploymentLoginModule implements LoginModule {

	private LoginModule delegate;

	private ClassLoader loader;

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		// A copy, so the two own options can be taken out before the rest goes to the delegate;
		// the given map stays as it is.
		Map<String, Object> rest = new HashMap<String, Object>(options);
		String deployment = (String) rest.remove("deployment");
		String className = (String) rest.remove("delegate");
		try {
			ModuleLoader moduleLoader = (ModuleLoader) CurrentServiceContainer.getServiceContainer()
					.getRequiredService(Services.JBOSS_SERVICE_MODULE_LOADER).getValue();
			// A missing or unknown deployment ends in the IllegalStateException below, so the
			// failure shows at initialize.
			loader = moduleLoader.loadModule(deployment).getClassLoader();
			delegate = (LoginModule) loader.loadClass(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			// Wraps every failure here, including a class that is not a LoginModule.
			throw new IllegalStateException("login module " + className + " not found in " + deployment + " (not deployed?)", e);
		}
		// The delegate runs with its deployment's loader as context class loader, so what it loads
		// through that loader is found in the EAR.
		ClassLoader previous = swap(loader);
		try {
			delegate.initialize(subject, callbackHandler, sharedState, rest);
		} finally {
			// Restored in finally, so the thread gets its loader back even when the delegate
			// throws.
			swap(previous);
		}
	}

	/**
	 * Every call swaps the same way; before initialize, delegate is null and the call throws.
	 */
	public boolean login() throws LoginException {
		ClassLoader previous = swap(loader);
		try {
			return delegate.login();
		} finally {
			swap(previous);
		}
	}

	public boolean commit() throws LoginException {
		ClassLoader previous = swap(loader);
		try {
			return delegate.commit();
		} finally {
			swap(previous);
		}
	}

	public boolean abort() throws LoginException {
		ClassLoader previous = swap(loader);
		try {
			return delegate.abort();
		} finally {
			swap(previous);
		}
	}

	public boolean logout() throws LoginException {
		ClassLoader previous = swap(loader);
		try {
			return delegate.logout();
		} finally {
			swap(previous);
		}
	}

	/**
	 * Sets the thread's context class loader and returns the one it replaced, for the caller to
	 * put back.
	 */
	private static ClassLoader swap(ClassLoader loaderGot) {
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(loaderGot);
		return previous;
	}
}
