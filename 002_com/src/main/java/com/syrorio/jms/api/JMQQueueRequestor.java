package com.syrorio.jms.api;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

/**
 * Helper class to assist in performing request service.
 *
 * <p>JMQQueueRequestor provides a simple way to perform a request/reply on a queue.
 *
 */
public class JMQQueueRequestor {

    /** Creates the JMQQueueRequestor
     * @param session the queue session
     * @param queue the queue where the request will be sent
     */
    public JMQQueueRequestor(QueueSession session, Queue queue)
    throws JMSException {
        _session = session;
        _queue = queue;
        // One temporary queue per requestor, reused for every request, so all replies arrive on
        // the same queue. The receiver listens only there.
        _tempQueue = session.createTemporaryQueue();
        _sender = session.createSender(_queue);
        _receiver = session.createReceiver(_tempQueue);
    }

    /**
     * Sends a message to the target queue and awaits a reply.
     * The reply destination of the sent message will be a unique temporary queue.
     * @param message message to send
     * @return the reply message
     */
    public Message request(Message message)
    throws JMSException {
        // Set before send; the reply-to header travels with the message as sent.
        message.setJMSReplyTo(_tempQueue);
        _sender.send(message);
        // Blocks with no time limit until a reply arrives.
        return _receiver.receive();
    }

    /**
     * Sends a message to the target queue and awaits a reply. If
     * a reply is not received after the limit a null is returned.
     * The reply destination of the sent message will be a unique temporary queue.
     * @param message message to send
     * @param millis limit on the time to wait for the reply (in milliseconds)
     * @return the reply message
     */
    public Message request(Message message, long millis)
    throws JMSException {
        message.setJMSReplyTo(_tempQueue);
        _sender.send(message);
        // Returns null if no reply arrives within millis.
        return _receiver.receive(millis);
    }

    /**
     * Closes the queue session that was passed into the constructor,
     * then deletes the temporary queue that was created in the constructor.
     */
    public void close()    throws JMSException {
        // Closes the caller's session too, so that session cannot be used after this. The
        // temporary queue is deleted last.
        _session.close();
        _tempQueue.delete();
    }

    protected Queue _queue;
    protected QueueSession _session;
    protected TemporaryQueue _tempQueue;
    protected QueueSender _sender;
    protected QueueReceiver _receiver;
}
