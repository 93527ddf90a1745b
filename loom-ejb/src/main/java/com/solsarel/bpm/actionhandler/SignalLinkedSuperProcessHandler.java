package com.solsarel.bpm.actionhandler;

import com.solsarel.DefaultConfiguration;
import com.solsarel.base.beans.impl.SystemManagerImpl;
import com.solsarel.bpm.beans.ProcessInstanceManager;
import com.solsarel.identity.beans.IdentityManager;
import com.solsarel.util.JNDIHelper;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;

/**
 * Signals the main process linked through the INTERNAL_SOFT_LINK variable by putting a "signal"
 * message on the process instance queue.
 */
public class SignalLinkedSuperProcessHandler implements ActionHandler {
    
	private static final long serialVersionUID = -1506315093243360727L;

	private String fieldTransition;
    
    private String transition;

    private static Log logger = LogFactory
            .getLog(SignalLinkedSuperProcessHandler.class);

    public void execute(ExecutionContext executionContext) throws Exception {
        logger.debug("execute triggered");

        Context jndiContext = JNDIHelper.getJNDIContext(executionContext);

        // we have to find our main processInstance(super) with an entry in the
        // processInstanceEntity.

        ProcessInstanceManager processInstanceManager = JNDIHelper
                .getJNDIObject(ProcessInstanceManager.class, jndiContext);

        // INTERNAL_SOFT_LINK must be set on this process and hold the numeric id of the main
        // process as text. If it is missing, toString throws a NullPointerException, and text that
        // is not a number throws a NumberFormatException.
        Long mainProcessId = new Long(executionContext.getVariable(
                "INTERNAL_SOFT_LINK").toString());

        logger.debug("processInstance ID of MainProcess: " + mainProcessId);

        ProcessInstance superProcessInstance = processInstanceManager
                .findProcessInstanceByID(mainProcessId);

        logger.debug("processInstance Name found by processInstanceManager: "
                + superProcessInstance.getName());

        // The super instance is only addressed by id in the message. Nothing here signals it
        // directly, so the signal happens when the queue consumer processes the message.
        sendMessageToProcessInstanceBean(executionContext, superProcessInstance);
    }

    /**
     * Sends a signal message for the main process to the process instance
     * queue.
     * 
     * @param executionContext
     *            used to get properties to create the String which is later
     *            set as the text of the TextMessage.
     * @param superProcessInstance
     *            The mainProcess, which should be signaled.
     */
    private void sendMessageToProcessInstanceBean(
            ExecutionContext executionContext,
            ProcessInstance superProcessInstance) throws Exception {
        // Initialize all possible resources used inside the method
        InitialContext init = null;
        ConnectionFactory connectionFactory = null;
        Connection connection = null;
        MessageProducer producer = null;
        // Every exception inside this block is logged as a warning and rethrown, so a failed send
        // does not leave the current process running as if the signal had gone out.
        try {
            logger.debug("prepare Message");
            init = new InitialContext();
            Queue destination = (Queue) init
                    .lookup("queue/processInstanceQueue");
            connectionFactory = (ConnectionFactory) init
                    .lookup("ConnectionFactory");
            connection = connectionFactory.createConnection();
            Session session = connection.createSession(false,
                    Session.AUTO_ACKNOWLEDGE);
            logger.debug("Session for Message created");
            TextMessage message = session.createTextMessage();
            logger.debug("TextMessage created");
            // processInstance addressed in hibernate context
            message.setLongProperty("processInstance",
                    superProcessInstance.getId());
            message.setStringProperty("action", "signal");
            // use the default user to execute the command
            message.setStringProperty("username", SystemManagerImpl.DEFAULT_TIMER_USER);
            
            // get the current client for this process
    		Context jndiContext = JNDIHelper.getJNDIContext(executionContext);
    		IdentityManager identityManager = JNDIHelper.getJNDIObject(
    				IdentityManager.class, jndiContext);
    		
    		// The client name comes from the identity manager of this execution's context. If
    		// there is no current client, this throws, and the catch below logs and rethrows it.
    		message.setStringProperty("client", identityManager.getCurrentClient().getName());
            // This logs the jBPM user's email, but the username property sent is the default timer
            // user set above.
            logger.debug("username property set to: "
                    + executionContext.getJbpmContext().getUser().getEmail());
            message.setStringProperty("password", DefaultConfiguration.getPropertyValue("timer-user-password"));
            // The message text is the transition to take. If the fieldTransition names a process
            // variable, that variable's value is sent; otherwise the configured string itself is
            // sent. When fieldTransition is null, the text is never set.
            if (getFieldTransition() != null) {
                Object variable = executionContext
                        .getVariable(getFieldTransition());
                if (variable != null) {
                    message.setText(variable.toString());
                } else {
                    message.setText(getFieldTransition());
                }
            }
            logger.debug("message preaparation done - Text set to: "
                    + message.getText());
            producer = session.createProducer(destination);
            logger.debug("producer created");
            // send it to the queue
            producer.send(message);
            logger.debug("Message sent to " + destination.getQueueName());
        } catch (Exception e) {
            logger.warn(e);
            throw e;
        } finally {
            // Do all the cleanup here!
            if (init != null) {
                init.close();
            }
            if (connection != null) {
                connection.close();
            }
            if (producer != null) {
                producer.close();
            }
        }
    }

    public void setFieldTransition(String fieldTransition) {
        this.fieldTransition = fieldTransition;
    }

    public String getFieldTransition() {
        return fieldTransition;
    }

	public String getTransition() {
		return transition;
	}

	public void setTransition(String transition) {
		this.transition = transition;
	}
}
