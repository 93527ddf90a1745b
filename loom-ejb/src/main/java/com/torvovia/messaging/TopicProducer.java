/*
 * Publishes one entity event on topic/BpmTopic per call, as a text message holding the entity's
 * JSON plus string properties for the event, the entity's simple class name and, for
 * process-related entities, the process definition name. Each call looks up the connection factory
 * and topic, opens its own connection, session and publisher, sends one message and closes the
 * connection in a finally block. Nothing is cached between calls; only the logger is shared.
 */
package com.torvovia.messaging;

import com.solsarel.base.BasicEntity;
import com.solsarel.bpm.entities.NodeInstance;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.json.JSONObject;

public class TopicProducer {

    private static final Log logger = LogFactory.getLog( TopicProducer.class );

    /**
     * Both lookups use the same new InitialContext.
     */
    public static void sendMessage(BasicEntity basicEntity, TopicEventEnum topicEvent )
            throws JMSException, NamingException {
        Context context = new InitialContext();
        TopicConnectionFactory cf = (TopicConnectionFactory) context.lookup("ConnectionFactory");
        TopicConnection topicConnection = cf.createTopicConnection();
        // The connection is created before the try, so if createTopicConnection throws there is
        // nothing yet to close.
        try {
        TopicSession ts = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        topicConnection.start();

        Topic topic = (Topic) context.lookup("topic/BpmTopic");
        TopicPublisher tPublisher = ts.createPublisher(topic);

        JSONObject message = basicEntity.toJSON();

        TextMessage textMessage = ts.createTextMessage(message.toString());

        // The enum's toString gives its lowercase text, so CREATED is sent as "created". A null
        // topicEvent throws NullPointerException here, after the connection is open.
        textMessage.setStringProperty("event",  topicEvent.toString());
        textMessage.setStringProperty("class",  basicEntity.getClass().getSimpleName());

        String pdName = null;
        // The first matching type wins: a TaskInstance subclass takes the name from its own
        // process definition, while a ProcessDefinition uses its own name. Any other entity gets
        // no processDefinition property.
        if (TaskInstance.class.isAssignableFrom( basicEntity.getClass() )) {
            pdName = ((TaskInstance) basicEntity).getProcessDefinition().getName();
        } else if (NodeInstance.class.isAssignableFrom( basicEntity.getClass() )) {
            pdName = ((NodeInstance) basicEntity).getProcessDefinition().getName();
        } else if (ProcessInstance.class.isAssignableFrom( basicEntity.getClass() )) {
            pdName = ((ProcessInstance) basicEntity).getProcessDefinition().getName();
        } else if (ProcessDefinition.class.isAssignableFrom( basicEntity.getClass() )) {
            pdName = ((ProcessDefinition) basicEntity).getName();
        }
        // Process definition name as a separate message property
        if (pdName != null) {
            textMessage.setStringProperty("processDefinition", pdName);
        }

        logger.info("publishing topic message event '" + topicEvent + "' for "
                +basicEntity.getClass().getSimpleName() + " with id "+basicEntity.getId());

        // If publish or any step before it throws, the finally block still closes the connection.
        tPublisher.publish(textMessage);

        // After a successful publish the publisher is closed explicitly; if publishing throws,
        // this line is skipped.
        tPublisher.close();
        } finally {
            // Closing the connection also closes its session and publisher.
            topicConnection.close();
        }
    }
}
