package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQTopic;

import javax.jms.JMSException;

/**
 * jbroker-jms durable TopicSubscriber implementation.
 */
class JMQTopicDurableSubscriber extends JMQTopicSubscriber
{

    /**
     * Constructs a TopicSubscriber.
     */
    JMQTopicDurableSubscriber(JMQSession session, JMQTopic topic, String selector,
                   boolean noLocal, String name)
            throws JMSException
    {

        // Passes true and the subscription name to the base constructor. getName later returns
        // _consumerName.
        super(session, topic, selector, noLocal, true, name);
    }

    /**
     * Name under which the durable subscriber has been created.
     */
    String getName()
    {
        return _consumerName;
    }
}
