package com.syrorio.jms.api;

import com.syrorio.jms.Constants;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.XAConnection;
import javax.jms.XATopicConnection;
import javax.jms.XATopicConnectionFactory;

/**
 * This represents an implementation of a XATopicConnectionFactory used to
 * establish a XA topic connections with the JMS server.
 */
public class JMQXATopicConnectionFactory extends JMQConnectionFactory implements XATopicConnectionFactory {

    /**
     * Creates a new JMQXATopicConnectionFactory that defaults to "iiop" protocol and defaults
     * host to "localhost".
     */
    public JMQXATopicConnectionFactory() {
        // Every constructor chains down to the seven-argument one. Defaults: protocol "iiop", host
        // "localhost", instance name "", port -1, user and password from Constants, servers null.
        this("iiop");
    }
    /**
     * Creates a new JMQXATopicConnectionFactory with the given
     * protocol and defaults host to "localhost".
     *
     * @param protocol communication protocol (jndi protocol)
     * @see JMQConnectionFactory
     */
    public JMQXATopicConnectionFactory(String protocol) {
        // The instance name defaults to the empty string, not null.
        this(protocol, "localhost", "");
    }
    /**
     * Creates a new JMQXATopicConnectionFactory with the given
     * protocol and instance name and defaults host to "localhost".
     *
     * @param protocol communication protocol (jndi protocol)
     * @param instanceName Name of the instance that is to be used
     * @see JMQConnectionFactory
     */
    public JMQXATopicConnectionFactory(String protocol, String instanceName) {
        this(protocol, "localhost", instanceName);
    }
    /**
     * Creates a new JMQXATopicConnectionFactory with the given
     * protocol and host.
     *
     * @param protocol communication protocol (jndi protocol)
     * @param host     name of the host to be used
     * @param instanceName Name of the instance that is to be used (helps the Novell exteNd Messaging Platform
     * JBroker to find the instance to be addressed).
     * @see JMQConnectionFactory
     */
    public JMQXATopicConnectionFactory(String protocol, String host, String instanceName) {
        // Port -1 is what all shorter constructors end up passing.
        this(protocol, host, instanceName, -1);
    }
    /**
     * Creates a new JMQXATopicConnectionFactory with the given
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
    public JMQXATopicConnectionFactory(String protocol, String host, String instanceName,
                                      int serverPort) {
        // Falls back to the default credentials in Constants, which the no-argument create methods
        // later use.
        this(protocol, host, instanceName, serverPort, Constants.DEFAULT_USERNAME, Constants.DEFAULT_PASSWORD);
    }
    /**
     * Creates a new JMQXATopicConnectionFactory with the given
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
    public JMQXATopicConnectionFactory(String protocol, String host, String instanceName,
                                      int serverPort, JMQServerInfo[] servers) {
        // Keeps the cluster list but takes the default credentials.
        this(protocol, host, instanceName, serverPort, Constants.DEFAULT_USERNAME, Constants.DEFAULT_PASSWORD, servers);
    }

    /**
     * Creates a new JMQXATopicConnectionFactory with the given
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
    public JMQXATopicConnectionFactory(String protocol, String host, String instanceName,
                                      int serverPort, String userName, String password){
        // A null server list means no clustering, per the parameter description.
        this(protocol, host, instanceName, serverPort, userName, password, null);
    }

    /**
     * Creates a new JMQXATopicConnectionFactory with the given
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
    public JMQXATopicConnectionFactory(String protocol, String host, String instanceName,
                                      int serverPort, String userName, String password,
                                      JMQServerInfo[] servers) {
        // Type code 3 selects the XA topic factory in JMQConnectionFactory; plain queue, topic and
        // XA queue use 0, 1 and 2. initialize runs after super and fills the stored defaults.
        super(3); // 3: XA topic factory type
        initialize(protocol, host, instanceName, serverPort, userName, password, servers);
    }

    /**
     * @see javax.jms.XATopicConnectionFactory#createXAConnection()
     */
    public XAConnection createXAConnection() throws JMSException {
        // Uses the stored default user and password. The cast fails with ClassCastException if the
        // connection is not an XAConnection.
        return (XAConnection)createConnection(_defaultUser, _defaultPasswd);
    }

    /**
     * @see javax.jms.XATopicConnectionFactory#createXAConnection(String, String)
     */
    public XAConnection createXAConnection(String userName, String password) throws JMSException {
        // The given credentials override the stored defaults for this connection only.
        return (XAConnection)createConnection(userName, password);
    }

    /**
    * @see javax.jms.TopicConnectionFactory.createTopicConnection()
    **/
   public TopicConnection createTopicConnection() throws JMSException {
       // Declared as TopicConnection but cast to XATopicConnection. Even the plain topic method
       // hands out an XA connection, and a non-XA result fails here, not at the caller.
       return (XATopicConnection)createConnection(_defaultUser, _defaultPasswd);
   }

   /**
    * @see javax.jms.TopicConnectionFactory.createTopicConnection(String userName, String password)
    **/
   public TopicConnection createTopicConnection(String userName, String password) throws JMSException {
       // Same XA cast as the no-argument form, with the caller's credentials.
       return (XATopicConnection)createConnection(userName, password);
   }

    /**
     * @see javax.jms.XATopicConnectionFactory#createXATopicConnection()
     */
    public XATopicConnection createXATopicConnection() throws JMSException {
        // Goes through createTopicConnection, so XA and plain topic connections come from one path
        // and share its cast.
        return (XATopicConnection)createTopicConnection();
    }

    /**
     * @see javax.jms.XATopicConnectionFactory#createXATopicConnection(String, String)
     */
    public XATopicConnection createXATopicConnection(String userName, String password) throws JMSException {
        // Same delegation with the caller's credentials.
        return (XATopicConnection)createTopicConnection(userName, password);
    }

    /**
     * @return The class name to be used when creating JNDI references.
     */
    protected String getReferenceClassName() {
        // Written into JNDI references; it must stay equal to this class's real name, or lookups
        // cannot rebuild the factory.
        return "com.syrorio.jms.api.JMQXATopicConnectionFactory";
    }

    /**
     * Formats the factory name in a human-readable format.
     *
     * The prefix is: "Novell exteNd Messaging Platform JMS XA topic connection factory"
     *
     * @return name of XA topic connection factory represented by this instance
     * in human-readable form.
     */
    public String toString() {
        // The prefix ends with a space so the base description follows it as a separate word.
        return "Novell exteNd Messaging Platform JMS XA topic connection factory " + super.toString();
    }

}
