package com.syrorio.jms.api;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * exteNd Messaging Platform implementation of the JMS Queue interface
 */
public class JMQQueue extends JMQDestination implements Queue {


    /**
     * Create a new queue from a given queue name.
     * <p>
     * The queue name may consists of two parts: _name and _broker.
     * <p>
     * Format: "QUEUE_NAME@BROKER_NAME"
     * <p>Where <code>QUEUE_NAME</code> represents the logical name of this queue and
     * <code>BROKER_NAME</code> (this part is optional) is the name of the broker
     * this queue belongs to.
     *
     * @param name name of the queue, optionally followed by "@" and the broker name.
     * @return a JMQQueue instance with given name
     */
    public static final JMQQueue getQueue(String name) {
        // Splits at the first '@' only. "orders@b1@x" gives queue "orders" and broker "b1@x";
        // "orders@" gives broker "", which toString treats like no broker. A name without '@' gets
        // a null broker, and a null name throws NullPointerException.
        int i = name.indexOf('@');
        return (i == -1) ? new JMQQueue(name)
                : new JMQQueue(name.substring(0, i),name.substring(i + 1));
    }

    /**
     * Factory method providing JMQQueue instances.
     *
     * The method will create a new JMQQueue instance with the given queue and, optionally,
     * broker name.
     *
     * @param queue name of the queue represented by this instance.
     * @param broker (optional) name of the broker this queue will belong to.
     * @return a JMQQueue instance with given name
     */
    public static final JMQQueue getQueue(String queue, String broker) {
        return new JMQQueue(queue, broker);
    }

    /**
     * Protected constructor for JMQQueue instances.
     * <p>Use the static factory method <code>getQueue</code> to get a
     * logical representation of a queue.
     *
     * @param  name name of queue represented by this instance.
     */
    protected JMQQueue(String name) {
        this(name, null);
    }
    /**
     * Protected constructor for JMQQueue instances.
     * <p>Use the static factory method <code>getQueue</code> to get a
     * logical representation of a queue.
     *
     * @param  name name of queue represented by this instance.
     * @param  broker  name of broker to which this queue belongs
     */
    protected JMQQueue(String name, String broker) {
        // Type code 0 marks a queue in JMQDestination; JMQTopic passes 1.
        super(0, name); // 0: queue destination type
        _broker = broker;
    }

    // cached internal name
    private transient String _fullName;

    /**
     * Formats the queue name in a human-readable format and caches it.
     *
     * The prefix is: "Novell exteNd Messaging Platform JMS queue://"
     */
    private void computeFullName() {
        _fullName = "Novell exteNd Messaging Platform JMS queue://" + _name;
        if(_broker!=null && _broker.length()>0) {
            _fullName = _fullName + "@" + _broker;
        }
    }

    /**
     * Returns this queue object as a human-readable string.
     *
     * JMQQueue.toString prefixes the queueName with "Novell exteNd Messaging Platform JMS queue://".
     *
     * @return name of queue represented by this instance in human-readable form
     * including JMS specific prefix.
     */
    public String toString() {
        // Built on first use. The field is transient, so after deserialization it is null and is
        // rebuilt here from _name and _broker.
        if(_fullName == null) {
            computeFullName();
        }
        return _fullName;
    }

    /**
     * Sets the queue name and clears the cached full name.
     *
     * @param queueName new name of the queue
     */
    public void setQueueName(String queueName) {
        _name = queueName;
        // Cleared so the next toString reflects the new name rather than the cached string.
        _fullName = null;
    }

    /**
     * Returns the queue name.
     *
     * @return Name of queue represented by this instance.
     * @exception JMSException if an internal error occurs
     */
    public String getQueueName() throws JMSException {
        return _name;
    }

    /**
     * Sets the broker name.
     *
     * @param broker Name of the broker this queue belongs to. May be <code>null</code>.
     */
    public void setBrokerName(String broker) {
        _broker = broker;
        // Same cache reset as setQueueName; the broker is part of the formatted name.
        _fullName = null;
    }

    /**
     * Gives the name of the broker this queue belongs to.
     *
     * @return Name of the broker this queue belongs to. May be <code>null</code>.
     */
    public String getBrokerName() {
        return _broker;
    }

    /**
     * Returns a JNDI reference for this queue.
     *
     * @return   a Reference which represents this object
     * @exception   NamingException   if the Reference could not be generated
     */
    public Reference getReference() throws NamingException {
        // The factory class named here rebuilds the queue from the address list; the address names
        // must match what that factory reads.
        Reference reference = new Reference("com.syrorio.jms.api.JMQQueue", "com.syrorio.jms.naming.JMQObjectFactory", null);
        reference.add(new StringRefAddr("queueName", _name));
        reference.add(new StringRefAddr("version", "5.1"));
        // Added even when _broker is null, so the reference always carries three addresses.
        reference.add(new StringRefAddr("brokerName", _broker));
        return reference;
    }

    // version of this object
    private final String _version = "5.1";

    // Broker name
    protected String _broker;

}
