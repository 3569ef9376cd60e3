package com.syrorio.jms.api;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * exteNd Messaging Platform implementation of the JMS Topic interface
 */
public class JMQTopic extends JMQDestination implements Topic {


    /**
     * Create a new Topic from a given string containing a topic name.
     *
     * @param name name of topic to be used by this instance.
     * @return JMQTopic instance representing the topic name
     */
    public static final JMQTopic getTopic(String name) {
        // No '@' parsing here, unlike JMQQueue.getQueue. The whole string becomes the topic name.
        return new JMQTopic(name);
    }

    /**
     * Protected constructor for JMQTopic instances.
     * <p>Use the static factory method <code>getTopic</code> to get a
     * logical representation of a topic.
     *
     * @param  name name of topic represented by this instance.
     */
    protected JMQTopic(String name) {
        // Type code 1 marks a topic in JMQDestination; JMQQueue passes 0.
        super(1,name); // 1: topic destination type
    }

    // cached internal name
    private transient String _fullName;

    /**
     * Formats the topic name in a human-readable format and caches it.
     *
     * The prefix is: "Novell exteNd Messaging Platform JMS topic://"
     */
    private void computeFullName() {
        _fullName = "Novell exteNd Messaging Platform JMS topic://" + _name;
        // No broker name possible here ...
    }

    /**
     * Returns this object as a human-readable string.
     *
     * JMQTopic.toString prefixes the topicName with "Novell exteNd Messaging Platform JMS topic://".
     *
     * @return name of topic represented by this instance in human-readable form
     * including JMS specific prefix.
     */
    public String toString() {
        // Built on first use. The field is transient, so after deserialization it is null and is
        // rebuilt here.
        if(_fullName == null) {
            computeFullName();
        }
        return _fullName;
    }

    /**
     * Sets the topic name and clears the cached full name.
     *
     * @param topicName new name of the topic
     */
    public void setTopicName(String topicName){
        _name = topicName;
        // Cleared so the next toString reflects the new name.
        _fullName = null;
    }

    /**
     * Returns the topic name.
     *
     * @return Name of topic represented by this instance.
     * @exception JMSException if an internal error occurs
     */
    public String getTopicName() throws JMSException {
        return _name;
    }

    /**
     * Returns a JNDI reference for this topic.
     *
     * @return   a Reference which represents this object
     * @exception   NamingException   if the Reference could not be generated
     */
    public Reference getReference() throws NamingException {
        // Carries no brokerName address, unlike JMQQueue, since a topic holds no broker name.
        Reference reference = new Reference("com.syrorio.jms.api.JMQTopic", "com.syrorio.jms.naming.JMQObjectFactory", null);
        reference.add(new StringRefAddr("topicName", _name));
        reference.add(new StringRefAddr("version", "5.1"));
        return reference;
    }

    // version of this object
    private final String _version = "5.1";
}
