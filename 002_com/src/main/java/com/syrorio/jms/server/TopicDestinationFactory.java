package com.syrorio.jms.server;

import com.syrorio.jms.api.JMQTopic;
import com.syrorio.jms.store.MessageStore;
import com.syrorio.jms.store.TopicDesc;
import com.syrorio.jms.util.TopicNameHelper;

import java.util.Properties;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

/**
 * Creates a topic: its descriptor with a new destination number, its record in the message
 * store and its entry in the broker's destination cache.
 */
public final class TopicDestinationFactory
{
    private TopicDestinationFactory()
    {
    }

    /**
     * @param props the destination properties (destination.acl, destination.durableAllowed, ...);
     *              may be null
     * @return the topic
     * @throws JMSException if the name is not allowed, the topic exists already or the store fails
     */
    public static JMQTopic create(MessageBrokerImpl broker,
                                  MessageStore store,
                                  String name,
                                  Properties props)
        throws JMSException
    {
        // wildcards are for subscribing to a hierarchy of topics, not part of a topic's name
        if (!TopicNameHelper.validTopicName(name))
        {
            throw new InvalidDestinationException("invalid topic name: "+name);
        }

        synchronized(broker)
        {
            if (store.getTopic(name) != null)
            {
                throw new javax.jms.IllegalStateException("topic '"+name+"' exists already");
            }
            TopicDesc desc = new TopicDesc(name, broker.getNextDestinationNumber(), props);
            desc.setAclName(props == null ? null : props.getProperty("destination.acl"));
            store.createTopic(desc);
            broker.getDestinationCache().addDestination(desc);
        }
        return JMQTopic.getTopic(name);
    }
}
