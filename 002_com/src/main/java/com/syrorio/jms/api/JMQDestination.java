package com.syrorio.jms.api;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * JMQDestination is the superclass for both JMQQueue and JMQTopic and cannot be
 * directly instantiated. It implements the Destination marker interface.
 */

public abstract class JMQDestination extends JMQAdministeredObject implements
        Destination {

    /**
     * Same values as the QUEUE and TOPIC type constants in JMQConnectionFactory.
     */
    public static final int QUEUE = 0;
    public static final int TOPIC = 1;

    protected int _type;
    protected String _name;

    protected JMQDestination(int type, String name) {
        _type = type;
        _name = name;
    }

    /**
     * Get the type of this destination, either QUEUE or TOPIC
     */

    public int getType() {
        return _type;
    }

    /**
     * Get the JMQDestination object's name.
     * 
     * @return the object's name
     */

    public String getName() {
        return _name;
    }

    /**
     * null stays null. A Queue is mapped by name through JMQQueue.getQueue; anything else is cast
     * to Topic, so a Destination that is neither throws ClassCastException.
     */
    public static final JMQDestination toNative(Destination dst) throws JMSException {

        return dst == null ? null : (dst instanceof Queue ? (JMQDestination) JMQQueue
                .getQueue(((Queue) dst).getQueueName())
                : (JMQDestination) JMQTopic
                        .getTopic(((Topic) dst).getTopicName()));
    }
}
