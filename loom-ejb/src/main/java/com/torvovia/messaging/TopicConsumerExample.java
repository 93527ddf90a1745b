/*
 * Message-driven bean that subscribes to the topic/BpmTopic topic and logs each message it
 * receives. It shows how a listener reads the class, event and processDefinition string properties
 * and the JSON body that TopicProducer publishes.
 */
package com.torvovia.messaging;

import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 *
 * This is an example implementation for a message driven bean to listen to the BpmTopic
 *
 */
@MessageDriven(activationConfig = {
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic"),
        @ActivationConfigProperty(propertyName = "destinationLookup", propertyValue = "topic/BpmTopic"),
        @ActivationConfigProperty(propertyName = "dLQMaxResent", propertyValue = "1")
})
public class TopicConsumerExample implements MessageListener {

    private final static Log logger = LogFactory.getLog(TopicConsumerExample.class);

    public TopicConsumerExample(){
    }

    @Override
    public void onMessage( Message message ) {
        // The cast sits outside the try, so a message that is not a TextMessage fails here with
        // ClassCastException instead of being logged.
        final TextMessage textMessage = (TextMessage) message;

        try {

            // getStringProperty returns null for a property the message lacks, so an entity with
            // no process definition logs "processDefinition null". The body text is parsed into a
            // JSONObject only for printing.
            logger.info("received jms topic in example consumer for class " + message.getStringProperty("class")
                    + ", event " + message.getStringProperty("event")
                    + ", processDefinition " + message.getStringProperty("processDefinition")
                    + ":\n" + new JSONObject(textMessage.getText()));

        }catch (JMSException e){
            // A JMSException is only printed; onMessage returns normally.
            e.printStackTrace();
        }

    }

}
