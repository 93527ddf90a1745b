package com.solsarel.aws;

import com.amazonaws.services.sqs.model.Message;

/**
 * Contract for consumers polled by SQSManager. Any exception counts as failure and keeps the
 * message on the queue.
 */
public interface SQSMessageListener {

    /**
     * Method to be invoked to process received SQS Messages. An exception thrown from this method is assumed to be an error. In this case, the message is not dleted from the SQS and will be returned again on the next call to the SQS message queue.
     *
     * @param message the message to process.
     * @throws Exception in case of an error while processing the message.
     */
    void onMessage(Message message) throws Exception;
}
