package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQTopic;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * JMQTopicPublisher extends JMQMessageProducer. Is a client that sends messages to a topic.
 */
public class JMQTopicPublisher extends JMQMessageProducer implements TopicPublisher
{

    /**
     * Constructor.
     */
    JMQTopicPublisher(JMQTopicSession session, JMQTopic topic)
            throws JMSException
    {

        super(session, topic);
    }

    /**
     * Gets the topic associated with this TopicPublisher.
     */
    public Topic getTopic() throws JMSException
    {

        if (_closed)
        {
            throw new javax.jms.IllegalStateException("publisher is closed");
        }

        // Throws once the publisher is closed; otherwise returns the topic given at construction.
        return (Topic) _destination;
    }

    /**
     * Publishes a message to the default topic for this TopicPublisher.
     */
    public void publish(Message msg) throws JMSException
    {

        // Uses the producer's current default delivery mode, priority and time to live.
        publish((Topic) _destination, msg, _deliveryMode, _priority,
                _timeToLive);
    }

    /**
     * Publishes a message to the topic for this TopicPublisher.
     */
    public void publish(Message msg, int deliveryMode, int priority,
                        long timeToLive) throws JMSException
    {

        // Always sends to the publisher's own topic with its cached destination id.
        sendMessage(msg, _destination, _destId,
                1,
                deliveryMode, priority, timeToLive);
    }

    /**
     * Publishes a message to the given topic.
     */
    public void publish(Topic topic, Message msg) throws JMSException
    {

        publish(topic, msg, _deliveryMode, _priority, _timeToLive);
    }

    /**
     * Publishes a message to the given topic.
     */
    public void publish(Topic topic, Message msg, int deliveryMode,
                        int priority, long timeToLive) throws JMSException
    {

        JMQTopic t = (JMQTopic) topic;
        // For an explicit topic, the id is looked up on the connection on every call.
        long id = _connection.getDestinationId(t);

        sendMessage(msg, t, id,
                1,
                deliveryMode, priority, timeToLive);
    }

    /**
     * Returns a string representation of this object.
     *
     * @return a <code>String</code> representing the object.
     */
    public String toString()
    {

        StringBuffer buffer = new StringBuffer();

        buffer.append("Novell exteNd Messaging Platform JMS topic publisher");

        // A publisher with no default topic prints only the fixed prefix.
        if (_destination != null)
        {
            buffer.append(" for");
            buffer.append(_destination.getName());
        }

        return buffer.toString();
    }
}
