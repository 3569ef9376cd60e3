package com.syrorio.jms.server;

import com.syrorio.jms.api.JMQQueue;
import com.syrorio.jms.store.MessageStore;
import com.syrorio.jms.store.QueueDesc;

import java.util.Properties;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

/**
 * Creates a queue: its descriptor with a new destination number, its record in the message
 * store and its entry in the broker's destination cache.
 */
public final class QueueDestinationFactory
{
    private QueueDestinationFactory()
    {
    }

    /**
     * @param props the destination properties (destination.acl, destination.maxMessageSize, ...);
     *              may be null
     * @return the queue
     * @throws JMSException if the name is not allowed, the queue exists already or the store fails
     */
    public static JMQQueue create(MessageBrokerImpl broker,
                                  MessageStore store,
                                  String name,
                                  Properties props)
        throws JMSException
    {
        // the part after '@' names the broker of a queue
        if (name.indexOf('@') != -1)
        {
            throw new InvalidDestinationException("queue names with the '@' character are disallowed");
        }

        synchronized(broker)
        {
            if (store.getQueue(name) != null)
            {
                throw new javax.jms.IllegalStateException("queue '"+name+"' exists already");
            }
            QueueDesc desc = new QueueDesc(name, broker.getNextDestinationNumber(), props);
            desc.setAclName(props == null ? null : props.getProperty("destination.acl"));
            store.createQueue(desc);
            broker.getDestinationCache().addDestination(desc);
        }
        return JMQQueue.getQueue(name);
    }
}
