package com.syrorio.jms.api;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Helper class to assist in performing request service.
 *
 * <p>JMQTopicRequestor provides a simple way to perform a request/reply on a topic.
 *
 */
public class JMQTopicRequestor {

    /** Creates the JMQTopicRequestor
     * @param session the topic session
     * @param topic the topic where the request will be sent
     */
    public JMQTopicRequestor(TopicSession session, Topic topic)
    throws JMSException {
        _session = session;
        _topic = topic;
        // One temporary topic per requestor, reused for every request.
        _tempTopic = session.createTemporaryTopic();
        _publisher = session.createPublisher(_topic);
        // The subscriber exists before any request is published. A non-durable subscriber only
        // gets messages published after it was created, so a fast reply is not lost.
        _subscriber = session.createSubscriber(_tempTopic);
    }

    /**
     * Sends a message to the target topic and awaits a reply.
     * The reply destination of the sent message will be a unique temporary topic.
     * @param message message to send
     * @return the reply message
     */
    public Message request(Message message)
    throws JMSException {
        // Set before publish; the reply-to header travels with the message as published.
        message.setJMSReplyTo(_tempTopic);
        _publisher.publish(message);
        // Blocks with no time limit until a reply arrives.
        return _subscriber.receive();
    }

    /**
     * Sends a message to the target topic and awaits a reply. If
     * a reply is not received after the limit a null is returned.
     * The reply destination of the sent message will be a temporary topic.
     * @param message message to send
     * @param millis limit on the time to wait for the reply (in milliseconds)
     * @return the reply message
     */
    public Message request(Message message, long millis)
    throws JMSException {
        message.setJMSReplyTo(_tempTopic);
        _publisher.publish(message);
        // Returns null if no reply arrives within millis.
        return _subscriber.receive(millis);
    }

    /**
     * Closes the topic session that was passed into the constructor,
     * then deletes the temporary topic that was created in the constructor.
     */
    public void close()   throws JMSException {
        // Closes the caller's session too, so that session cannot be used after this. The
        // temporary topic is deleted last.
        _session.close();
        _tempTopic.delete();
    }

    protected Topic _topic;
    protected TopicSession _session;
    protected TemporaryTopic _tempTopic;
    protected TopicPublisher _publisher;
    protected TopicSubscriber _subscriber;
}
