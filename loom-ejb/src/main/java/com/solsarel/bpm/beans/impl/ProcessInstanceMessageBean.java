/*
 * Consumes text messages from queue/processInstanceQueue and, when the action property is signal,
 * moves one process instance along under the sender's identity. The username, optional client and
 * password properties become a JNDI context and a login, and the ProcessInstanceManager is looked
 * up through that context. The signal then runs inside Subject.doAs with the message text as the
 * transition name, followed by logout.
 */
package com.solsarel.bpm.beans.impl;

import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.util.JNDIHelper;

import java.security.PrivilegedAction;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.Node;

/**
 * Message bean which handles external signals for process instance 
 *
 */
@MessageDriven(activationConfig = { @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue"),
		@ActivationConfigProperty(propertyName = "destination", propertyValue = "queue/processInstanceQueue"),
		@ActivationConfigProperty(propertyName = "dLQMaxResent", propertyValue = "1") })
public class ProcessInstanceMessageBean implements MessageListener {
	
	
	private final static Log logger = LogFactory.getLog(ProcessInstanceMessageBean.class);

	
	/* (non-Javadoc)
	 * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
	 */
	@Override
	public void onMessage(Message messageGot) {
		// Messages of any other type are ignored without logging.
		if (messageGot instanceof TextMessage) {
			final TextMessage message = (TextMessage) messageGot;
			try {
				String action = message.getStringProperty("action");
				if (action.equalsIgnoreCase("signal")) {
					long processInstanceId = message.getLongProperty("processInstance");
					logger.info("Message received: Signalling instance with instance ID: "+processInstanceId);
					String user = message.getStringProperty("username");
					String client = message.getStringProperty("client");
					if (client != null && !client.trim().isEmpty()) {
						// With client c1 and user u1 the login name becomes c1/u1. A blank client
						// leaves the plain user name.
						user = client + "/" + user;
					}
					String pass = message.getStringProperty("password");
					pass = "base64" + pass;
					// The password is prefixed with base64 and the whole text is Base64-encoded,
					// so secret is sent as the encoding of base64secret.
					pass = new String(Base64.encodeBase64((pass).getBytes()));

					Context jndiContext = JNDIHelper.getJNDIContext(user, pass);
					try {
						final ProcessInstanceManager processInstanceManager = JNDIHelper.getJNDIObject(ProcessInstanceManager.class, jndiContext);
						LoginContext loginContext = JBossLoginContextFactory.createLoginContext(user, pass);
						loginContext.login();
						try {
							Subject.doAs(loginContext.getSubject(), new PrivilegedAction<Node>() {

								@Override
								public Node run() {
									Node res = null;
									try {
										// A message without text signals with an empty transition
										// name.
										res = processInstanceManager.signalProcessInstanceByIdAndTransitionName(processInstanceId, (message.getText()!=null) ? message.getText() : "");
									} catch (JMSException e) {
										e.printStackTrace();
									}
									return res;
								}
							});
						} finally {
							// Logout sits in finally, so the login is ended even when the signal
							// throws.
							loginContext.logout();
						}
					} catch (IllegalStateException e) {
						// IllegalStateException is treated as an expected refusal and logged at
						// info. Any other failure is printed and reported as not allowed.
						logger.info("Signal aborted: "+e.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
						logger.warn("Signal not allowed");
					}
				}
			} catch (JMSException e) {
				logger.warn(e);
			} catch (NamingException e) {
				// A NamingException can only come from building the JNDI context, because lookup
				// failures are caught by the inner handler.
				logger.warn(e);
			}
		}
	}

}
