package com.solsarel.aws;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.solsarel.aws.dto.AwsConfigDto;
import com.solsarel.identity.entities.Client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Schedule;
import javax.ejb.Singleton;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless timer bean. Listener registrations and built SQS clients live in static maps, so every
 * instance in this class loader shares them.
 */
@Singleton
public class SQSManager {

    /**
     * The logger.
     */
    private static final Log logger = LogFactory.getLog(SQSManager.class);

    /**
     * the entity manager.
     */
    @PersistenceContext(unitName = "dooris-portal")
    private EntityManager entityManager;

    /**
     * local client cache.
     */
    private static final Map<String, AmazonSQS> localClientCache = new HashMap<String, AmazonSQS>();

    /**
     * SQSMessageListeners map
     */
    private static final Map<Long, List<SQSMessageListener>> listenersMap = new HashMap<Long, List<SQSMessageListener>>();

    /**
     * Constants
     */
    private static final String DEFAULT_CLIENT_KEY = "default";
    /**
     * Map key for listeners registered without a client. The timer passes whatever
     * entityManager.find returns for this id into the config lookup. A null result there selects
     * the properties-file settings.
     */
    private static final Long DEFAULT_CLIENT_ID = -1L;

    /**
     * Builds (or gets from cache) an AmazonSQSClient for a given Client. If client is null, the client-cinfig data from tim.properties is taken.
     *
     * @param client the Client to get the AmazonSQSClient for.
     * @return the AmazonSQSClient
     */
    private AmazonSQS buildOrLookupSQSClient(Client client) {

        // Setters decode every value on construction, so the strings below are already decoded.
        AwsConfigDto awsConfig = new AwsConfigDto(client);
        // Fetch the queue configuration from client profile or tim.properties
        String awsSqsQueueUrl = awsConfig.getAwsSqsQueueUrl();
        String awsRegion = awsConfig.getAwsRegion();
        String clientId = awsConfig.getAwsClientId();
        String clientSecret = awsConfig.getAwsClientSecret();
        boolean configByClientProfile = false;

        // Whether a profile exists decides which validation applies. With a profile all four
        // values are required; without one only the queue URL is.
        if (client != null && client.getClientProfile() != null) {
            configByClientProfile = Boolean.TRUE;
        }

        // Check, if we have queue url, client id, client secret and region in our ClientProfile
        if (configByClientProfile && (StringUtils.isBlank(awsSqsQueueUrl) || 
                StringUtils.isBlank(clientId) || StringUtils.isBlank(clientSecret) || StringUtils.isBlank(awsRegion))) {
 
            logger.info("Not fetching messages from SQS because AWS credentials (sqs-queue-url, client-id, client-secret, aws-region) in ClientProfile are (at least partially) null or empty!");
            return null;
        }
        
        // On the properties path, blank credentials or region are allowed. The builder then uses
        // its own default credential and region resolution.
        if(!configByClientProfile && StringUtils.isBlank(awsSqsQueueUrl)){
        	logger.warn("SQS-url name must not be null or empty in tim.properties!");
            return null;
        }

        // Cache key is the decoded client id followed by the region. For example, id "abc" and
        // region "eu-west-1" give "abceu-west-1". Every configuration without credentials shares
        // the "default" entry.
        String key;
        if (StringUtils.isNotBlank(clientId) && StringUtils.isNotBlank(clientSecret)) {
            key = clientId + awsRegion;
        } else {
            key = DEFAULT_CLIENT_KEY;
        }

        // Entries are never removed or replaced in this class. A changed secret for the same id
        // and region keeps using the client built first.
        if (localClientCache.containsKey(key)) {
            return localClientCache.get(key);
        }

        // Create SQS client
        AmazonSQSClientBuilder builder = AmazonSQSClientBuilder.standard();

        if (StringUtils.isNotBlank(clientId) && StringUtils.isNotBlank(clientSecret)) {
            BasicAWSCredentials awsCreds = new BasicAWSCredentials(clientId, clientSecret);
            builder = builder.withCredentials(new AWSStaticCredentialsProvider(awsCreds));
        }
        if (StringUtils.isNotBlank(awsRegion)) {
            // Regions.fromName throws IllegalArgumentException for a name it does not know. The
            // timer logs it and moves on to the next client.
            builder = builder.withRegion(Regions.fromName(awsRegion));
        }
        AmazonSQS sqs = builder.build();
        // Only reached when no entry existed for the key, so each key is built at most once per
        // check-then-put.
        localClientCache.put(key, sqs);
        return sqs;
    }

    /**
     * The fetchMessagesAndInvokeListeners timer fetches messages from the SQS queue the client's ClientProfile and passes it to the
     * onMessage-Method of all registered SQSMessageListeners (via the {@link #addMessageListener(SQSMessageListener)} method).<br/>
     * This is done only if an AWS SQS accessKey is available for a client (tim.properties, aws-queue-url).
     */
    @Schedule(hour = "*", minute = "*", second = "*/30", persistent = false)
    private void fetchMessagesAndInvokeListeners() {

        if (!(listenersMap.isEmpty())) {

            // Fetch the messages one by one from the queue and iterate over all listeners of the client
            for (long l : listenersMap.keySet()) {
                try {

                // Client may be null, for example for the default id. AwsConfigDto then reads the
                // properties file.
                Client client = entityManager.find(Client.class, l);
                List<SQSMessageListener> listeners = listenersMap.get(l);

                // A null result means the configuration is incomplete. This client is skipped
                // silently for this run.
                AmazonSQS sqs = buildOrLookupSQSClient(client);
                if (sqs != null && !listeners.isEmpty()) {

                    AwsConfigDto awsConfig = new AwsConfigDto(client);
                    final String myQueueUrl = awsConfig.getAwsSqsQueueUrl();

                    logger.debug("Receiving messages from SQS queue: " + myQueueUrl);

                    // Recieve a single message from the queue
                    ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(myQueueUrl);
                    // At most one message per client per run. Throughput is therefore bounded to
                    // one message per client every 30 seconds.
                    receiveMessageRequest.setMaxNumberOfMessages(1);
                    final List<Message> messages = sqs.receiveMessage(receiveMessageRequest).getMessages();

                    if (messages != null && !messages.isEmpty()) {

                        // Execute all registered SQSMessageListeners
                        final Message currentMessage = messages.get(0);

                        // messages.size() is at most 1 here because of the request limit above.
                        logger.info(String.format("Received %s messages from SQS queue (%s). Executing %s SQSMessageListeners...", messages.size(), myQueueUrl, listeners.size()));

                        boolean executionError = false;
                        // Listeners run in registration order, all on the same message.
                        for (SQSMessageListener sqsMessageListener : listeners) {
                            try {
                                long start = System.currentTimeMillis();
                                sqsMessageListener.onMessage(currentMessage);
                                long duration = System.currentTimeMillis() - start;
                                logger.debug(String.format("Invoked SQSMessageListener (%s): [message-id->%s], [took->%sms]", sqsMessageListener, currentMessage.getMessageId(), duration));
                            } catch (Exception e) {
                                logger.warn("Error while executing SQSMessageListener for message with id: " + currentMessage.getMessageId(), e);
                                executionError = true;
                                // The first failing listener stops the loop, so later listeners do
                                // not see this message in this run. Listeners that already
                                // succeeded will receive it again on redelivery.
                                break;
                            }
                        }

                        // The message is deleted only if every listener returned normally.
                        // Otherwise it becomes visible again after the queue's visibility timeout.
                        if (!executionError) {
                            // All listeners could be invoked successfully, so delete the message from the SQS (so we don't recieve it again).
                            sqs.deleteMessage(myQueueUrl, currentMessage.getReceiptHandle());
                            logger.info("Successfully processed message with id: " + currentMessage.getMessageId());
                        }
                    }
                }
                } catch (RuntimeException e) {
                    logger.warn("Error while fetching SQS messages for client (" + l + ")", e);
                }
            }
        }
    }

    /**
     * Convinience method: registers {@link SQSMessageListener} that listens for AWS SQS Messages for the default client, like passing null to {@link #addMessageListener(SQSMessageListener, Client)}.
     *
     * @param sqsMessageListener the SQSMessageListener to register to the queue of the default client.
     */
    public void addMessageListener(SQSMessageListener sqsMessageListener) {
        addMessageListener(sqsMessageListener, null);
    }

    /**
     * Registers a {@link SQSMessageListener} that listens for AWS SQS Messages for a specific Client. So if this SQSMessageListener will be called if new messages are received for this client.
     *
     * @param sqsMessageListener the SQSMessageListener to register.
     * @param client             the Client, for which new messages should be passed to this listener.
     */
    public void addMessageListener(SQSMessageListener sqsMessageListener, Client client) {

        // A null listener is rejected with IllegalArgumentException before anything is stored.
        checkNotNull(sqsMessageListener, "sqsMessageListener");
        Long clientId = DEFAULT_CLIENT_ID;
        if (client != null) {
            clientId = client.getId();
        }
        logger.info(String.format("Adding new SQSMessageListener for client (%s): %s", clientId, sqsMessageListener));
        // Duplicates are not filtered. Adding the same listener twice makes it run twice per
        // message.
        if (!listenersMap.containsKey(clientId)) {
            List<SQSMessageListener> listeners = new ArrayList<SQSMessageListener>();
            listeners.add(sqsMessageListener);
            listenersMap.put(clientId, listeners);
        } else {
            listenersMap.get(clientId).add(sqsMessageListener);
        }
    }

    /**
     * Removes a given SQSMessageListener for the default client.
     *
     * @param sqsMessageListener the SQSMessageListener to be removed.
     * @return true if the SQSMessageListener was successfully removed, false otherwise
     */
    public boolean removeMessageListener(SQSMessageListener sqsMessageListener) {
        return removeMessageListener(sqsMessageListener, null);
    }

    /**
     * Removes a given SQSMessageListener from the listeners for a specific Client.
     *
     * @param sqsMessageListener the SQSMessageListener.
     * @param client             the Client.
     */
    public boolean removeMessageListener(SQSMessageListener sqsMessageListener, Client client) {

        checkNotNull(sqsMessageListener, "sqsMessageListener");

        Long clientId = DEFAULT_CLIENT_ID;
        if (client != null) {
            clientId = client.getId();
        }

        logger.info(String.format("Removing specific SQSMessageListener for client (%s): %s", clientId, sqsMessageListener));
        if (!listenersMap.containsKey(clientId)) {
            return false;
        }
        // List.remove drops one occurrence, matched by equals. An emptied list stays in the map,
        // but the timer skips it.
        return listenersMap.get(clientId).remove(sqsMessageListener);
    }

    /**
     * Removes all SQSMessageListeners for all queues and clients.
     */
    public void clearAllMessageListeners() {
        logger.info("Clearing all SQSMessageListeners.");
        // Only listeners are cleared. Cached SQS clients stay in localClientCache.
        listenersMap.clear();
    }

    /**
     * Utility method that checks if given parameter is null.
     *
     * @param value  the actual value.
     * @param objectName name of the value.
     */
    private void checkNotNull(Object value, String objectName) {
        if (value == null) {
            // Shared null guard for the public listener methods.
            throw new IllegalArgumentException(objectName + " must not be null!");
        }
    }

    /**
     * @param entityManager The EntityManager to set.
     */
    public void setEntityManager(EntityManager entityManager) {
        this.entityManager = entityManager;
    }
}
