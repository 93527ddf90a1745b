/*
 * Implements WebServiceContext for tests: the principal is whatever setUserPrincipal last stored,
 * every role check answers false, and both endpoint-reference methods throw IllegalStateException.
 * The message context is a single map-backed instance kept for the object's life, so values a bean
 * puts into it remain readable afterwards.
 */
package com.solsarel.util.unittest;

import java.security.Principal;
import java.util.HashMap;

import javax.xml.ws.EndpointReference;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.w3c.dom.Element;

/**
 * The WebServiceContext of beans built by InjectionHelper in unit tests: the caller and an empty message
 * context (no HTTP request).
 */
public class WebServiceContextImpl implements WebServiceContext {

	private Principal userPrincipal;
	/**
	 * The same instance is returned by every getMessageContext call.
	 */
	private MessageContext messageContext = new SimpleMessageContext();

	public void setUserPrincipal(Principal userPrincipal) {
		this.userPrincipal = userPrincipal;
	}

	@Override
	public MessageContext getMessageContext() {
		return messageContext;
	}

	@Override
	public Principal getUserPrincipal() {
		return userPrincipal;
	}

	@Override
	public boolean isUserInRole(String role) {
		// The role is ignored; since no role is ever granted here, code that depends on roles
		// takes its no-role path.
		return false;
	}

	@Override
	public EndpointReference getEndpointReference(Element... referenceParameters) {
		throw new IllegalStateException("no endpoint");
	}

	@Override
	public <T extends EndpointReference> T getEndpointReference(Class<T> clazz, Element... referenceParameters) {
		throw new IllegalStateException("no endpoint");
	}

	/**
	 * MessageContext is a Map of String to Object, so extending HashMap supplies every map
	 * operation and only the scope methods need code.
	 */
	private static class SimpleMessageContext extends HashMap<String, Object> implements MessageContext {
		private static final long serialVersionUID = 1L;
		private HashMap<String, Scope> scopes = new HashMap<String, Scope>();

		@Override
		public void setScope(String name, Scope scope) {
			scopes.put(name, scope);
		}

		@Override
		public Scope getScope(String name) {
			// Any name never given a scope reports HANDLER, whether or not it is in the map;
			// scopes are kept apart from the values.
			return scopes.containsKey(name) ? scopes.get(name) : Scope.HANDLER;
		}
	}
}
