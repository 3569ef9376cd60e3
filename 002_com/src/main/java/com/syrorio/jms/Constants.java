/*
 * Shared constants for the JMS client: compliance and provider version values, protocol names,
 * connection defaults, implementation and factory class names, JNDI reference address names and a
 * JAAS realm name. As interface fields they are compile-time constants, so code using them must be
 * recompiled when a value changes.
 */
package com.syrorio.jms;

public interface Constants {

    /**
     * JMS compliance level.
     */

    int JMS_MAJOR                      = 1;
    int JMS_MINOR                      = 1;
    String JMS_VERSION                 = "1.1";

    String JMQ_VERSION                 = "5.1";
    int JMQ_MAJOR                      = 5;
    int JMQ_MINOR                      = 1;
    String JMQ_PROVIDER                = "Novell exteNd Messaging Platform";

    /**
     * Constants required by JMS properties.
     */

    String IIOP_PROTOCOL               = "iiop";
    String IIOP_SSL_PROTOCOL           = "iiops";

    /**
     * JMQConnectionFactory.initialize uses this host when it is given a null or empty host name.
     */
    String DEFAULT_BROKER_HOST         = "localhost";
    String DEFAULT_CLIENTID            = "";
    /**
     * initialize uses this port for any port of zero or less; for example, a port of -1 is stored
     * as 53506.
     */
    int DEFAULT_BROKER_IIOP_PORT       = 53506;
    String DEFAULT_USERNAME            = null;
    String DEFAULT_PASSWORD            = null;

    /**
     * Constant class names.
     */

    String QUEUE_CLASS                  = "com.syrorio.jms.api.JMQQueue";
    String TOPIC_CLASS                  = "com.syrorio.jms.api.JMQTopic";
    String REFERENCES_PACKAGE           = "com.syrorio.jms.api";
    String QUEUE_CONNECTION_FACTORY_CLASS    = "com.syrorio.jms.api.JMQQueueConnectionFactory";
    String TOPIC_CONNECTION_FACTORY_CLASS    = "com.syrorio.jms.api.JMQTopicConnectionFactory";
    String XA_QUEUE_CONNECTION_FACTORY_CLASS = "com.syrorio.jms.api.JMQXAQueueConnectionFactory";
    String XA_TOPIC_CONNECTION_FACTORY_CLASS = "com.syrorio.jms.api.JMQXATopicConnectionFactory";
    /**
     * Every reference built by JMQConnectionFactory.getReference names this class as its object
     * factory, and createConnection loads it by name to call its static getORB during SSL setup.
     */
    String OBJECT_FACTORY_CLASS         = "com.syrorio.jms.naming.JMQObjectFactory";

    /**
     * JNDI reference property names.
     */

    String QUEUENAME_ADDRTYPE          = "queueName";
    /**
     * These address types are the keys of the StringRefAddr entries that
     * JMQConnectionFactory.getReference adds.
     */
    String TOPICNAME_ADDRTYPE          = "topicName";
    String BRKRNAME_ADDRTYPE           = "brokerName";
    String PROTOCOL_ADDRTYPE           = "protocol";
    String HOSTNAME_ADDRTYPE           = "hostname";
    String PORT_ADDRTYPE               = "port";
    String CLUSTER_ADDRTYPE            = "cluster";
    String USERNAME_ADDRTYPE           = "username";
    String PASSWORD_ADDRTYPE           = "password";
    String VERSION_ADDRTYPE            = "version";
    String CLIENTID_ADDRTYPE           = "clientId";

    /**
     * JAAS constants.
     */

    String JMQ_REALM                   = "JMQRealm";
}
