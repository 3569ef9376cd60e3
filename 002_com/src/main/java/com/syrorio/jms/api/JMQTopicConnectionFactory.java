package com.syrorio.jms.api;

import com.syrorio.jms.Constants;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

/**
 * This represents an implementation of a TopicConnectionFactory used to
 * establish topic connections with the JMS server.
 */
public class JMQTopicConnectionFactory extends JMQConnectionFactory implements TopicConnectionFactory {

    /**
     * Creates a new JMQTopicConnectionFactory that defaults to "iiop" protocol and defaults
     * host to "localhost".
     */
    public JMQTopicConnectionFactory() {
        // Every constructor chains down to the seven-argument one. Defaults: protocol "iiop", host
        // "localhost", instance name "", port -1, user and password from Constants, servers null.
        this("iiop");
    }
    /**
     * Creates a new JMQTopicConnectionFactory with the given
     * protocol and defaults host to "localhost".
     *
     * @param protocol communication protocol (jndi protocol)
     * @see JMQConnectionFactory
     */
    public JMQTopicConnectionFactory(String protocol) {
        // The instance name defaults to the empty string, not null.
        this(protocol, "localhost", "");
    }
    /**
     * Creates a new JMQTopicConnectionFactory with the given
     * protocol and instance name and defaults host to "localhost".
     *
     * @param protocol communication protocol (jndi protocol)
     * @param instanceName Name of the instance that is to be used
     * @see JMQConnectionFactory
     */
    public JMQTopicConnectionFactory(String protocol, String instanceName) {
        this(protocol, "localhost", instanceName);
    }
    /**
     * Creates a new JMQTopicConnectionFactory with the given
     * protocol and host.
     *
     * @param protocol communication protocol (jndi protocol)
     * @param host     name of the host to be used
     * @param instanceName Name of the instance that is to be used (helps the Novell exteNd Messaging Platform
     * JBroker to find the instance to be addressed).
     * @see JMQConnectionFactory
     */
    public JMQTopicConnectionFactory(String protocol, String host, String instanceName) {
        // Port -1 is what all shorter constructors end up passing.
        this(protocol, host, instanceName, -1);
    }
    /**
     * Creates a new JMQTopicConnectionFactory with the given
     * protocol, host, and server port.
     *
     * @param protocol   communication protocol (jndi protocol)
     * @param host       name of the host to be used
     * @param instanceName Name of the instance that is to be used (helps the Novell exteNd Messaging Platform
     * JBroker to find the instance to be addressed).
     * @param serverPort port number to contact message system in order to get
     *                   JNDI reference
     * @see JMQConnectionFactory
     */
    public JMQTopicConnectionFactory(String protocol, String host, String instanceName,
                                      int serverPort) {
        // Falls back to the default credentials in Constants; createTopicConnection() later uses
        // whatever is stored here.
        this(protocol, host, instanceName, serverPort, Constants.DEFAULT_USERNAME, Constants.DEFAULT_PASSWORD);
    }
    /**
     * Creates a new JMQTopicConnectionFactory with the given
     * protocol, host, port, and possible servers for clustering.
     *
     * @param protocol   communication protocol (jndi protocol)
     * @param host       name of the host to be used
     * @param instanceName Name of the instance that is to be used (helps the Novell exteNd Messaging Platform
     * JBroker to find the instance to be addressed).
     * @param serverPort port number to contact message system in order to get
     *                   JNDI reference
     * @param servers    clustered community of servers this connection
     *                   can connect to <code>null</code> if no clustering
     *                   will be used
     * @see JMQConnectionFactory
     */
    public JMQTopicConnectionFactory(String protocol, String host, String instanceName,
                                      int serverPort, JMQServerInfo[] servers) {
        // Keeps the cluster list but takes the default credentials.
        this(protocol, host, instanceName, serverPort, Constants.DEFAULT_USERNAME, Constants.DEFAULT_PASSWORD, servers);
    }
    /**
     * Creates a new JMQTopicConnectionFactory with the given
     * protocol, host, and server port.
     *
     * @param protocol   communication protocol (jndi protocol)
     * @param host       name of the host to be used
     * @param instanceName Name of the instance that is to be used (helps the Novell exteNd Messaging Platform
     * JBroker to find the instance to be addressed).
     * @param serverPort port number to contact message system in order to get
     *                   JNDI reference
     * @param userName   default user name to be used in order to connect
     *                   to message system when creating connections if no
     *                   parameters are passed into the createConnection method
     * @param password   default password to be used with user name when
     *                   creating a connection if no parameters are passed
     *                   into the createConnection method
     * @see JMQConnectionFactory
     */
    public JMQTopicConnectionFactory(String protocol, String host, String instanceName,
                                      int serverPort, String userName, String password){
        // A null server list means no clustering, per the parameter description.
        this(protocol, host, instanceName, serverPort, userName, password, null);
    }
    /**
     * Creates a new JMQTopicConnectionFactory with the given
     * protocol, host, port and user information,
     * and possible servers for clustering.
     *
     * @param protocol   communication protocol (jndi protocol)
     * @param host       name of the host to be used
     * @param instanceName Name of the instance that is to be used (helps the Novell exteNd Messaging Platform
     * JBroker to find the instance to be addressed).
     * @param serverPort port number to contact message system in order to get
     *                   JNDI reference
     * @param userName   default user name to be used in order to connect
     *                   to message system when creating connections if no
     *                   parameters are passed into the createConnection method
     * @param password   default password to be used with user name when
     *                   creating a connection if no parameters are passed
     *                   into the createConnection method
     * @param servers    clustered community of servers this connection
     *                   can connect to <code>null</code> if no clustering
     *                   will be used
     * @see JMQConnectionFactory
     */
    public JMQTopicConnectionFactory(String protocol, String host, String instanceName,
                                      int serverPort, String userName, String password,
                                      JMQServerInfo[] servers) {
        // Type code 1 selects the plain topic factory in JMQConnectionFactory. Queue, XA queue and
        // XA topic use 0, 2 and 3. initialize runs after super and fills the defaults used by the
        // create methods.
        super(1); // 1: topic factory type
        initialize(protocol, host, instanceName, serverPort, userName, password, servers);
    }

    /* (non-Javadoc)
     * @see javax.jms.TopicConnectionFactory#createTopicConnection()
     */
    public TopicConnection createTopicConnection() throws JMSException {
        // Uses the user and password stored at construction. The cast fails with
        // ClassCastException if createConnection does not return a TopicConnection for type 1.
        return (TopicConnection)createConnection(_defaultUser, _defaultPasswd);
    }

    /* (non-Javadoc)
     * @see javax.jms.TopicConnectionFactory#createTopicConnection(java.lang.String, java.lang.String)
     */
    public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
        // The given credentials override the stored defaults for this connection only.
        return (TopicConnection)createConnection(userName, password);
    }
    /**
     * @return The Novell exteNd Messaging Platform class name to be used when
     * creating JNDI references.
     */
    protected String getReferenceClassName() {
        // Written into JNDI references; it must stay equal to this class's real name, or lookups
        // cannot rebuild the factory.
        return "com.syrorio.jms.api.JMQTopicConnectionFactory";
    }

    /**
     * Formats the topic connection factory name in a human-readable format.
     *
     * The prefix is: "Novell exteNd Messaging Platform JMS topic connection factory"
     *
     * @return name of topic connection factory represented by this instance
     * in human-readable form.
     */
    public String toString() {
        // The prefix ends with a space so the base description follows it as a separate word.
        return "Novell exteNd Messaging Platform JMS topic connection factory " + super.toString();
    }

}
