package com.syrorio.jms.api;

import com.syrorio.jms.Constants;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.XAConnection;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueConnectionFactory;

/**
 * This represents an implementation of a XAQueueConnectionFactory used to
 * establish a XA queue connections with the JMS server.
 */
public class JMQXAQueueConnectionFactory extends JMQConnectionFactory implements XAQueueConnectionFactory {

    /**
     * Creates a new JMQXAQueueConnectionFactory that defaults to "iiop" protocol and defaults
     * host to "localhost".
     */
    public JMQXAQueueConnectionFactory() {
        // Every constructor chains down to the seven-argument one. Defaults: protocol "iiop", host
        // "localhost", instance name "", port -1, user and password from Constants, servers null.
        this("iiop");
    }
    /**
     * Creates a new JMQXAQueueConnectionFactory with the given
     * protocol and defaults host to "localhost".
     *
     * @param protocol communication protocol (jndi protocol)
     * @see JMQConnectionFactory
     */
    public JMQXAQueueConnectionFactory(String protocol) {
        // The instance name defaults to the empty string, not null.
        this(protocol, "localhost", "");
    }
    /**
     * Creates a new JMQXAQueueConnectionFactory with the given
     * protocol and instance name and defaults host to "localhost".
     *
     * @param protocol communication protocol (jndi protocol)
     * @param instanceName Name of the instance that is to be used
     * @see JMQConnectionFactory
     */
    public JMQXAQueueConnectionFactory(String protocol, String instanceName) {
        this(protocol, "localhost", instanceName);
    }
    /**
     * Creates a new JMQXAQueueConnectionFactory with the given
     * protocol and host.
     *
     * @param protocol communication protocol (jndi protocol)
     * @param host     name of the host to be used
     * @param instanceName Name of the instance that is to be used (helps the Novell exteNd Messaging Platform
     * JBroker to find the instance to be addressed).
     * @see JMQConnectionFactory
     */
    public JMQXAQueueConnectionFactory(String protocol, String host, String instanceName) {
        // Port -1 is what all shorter constructors end up passing.
        this(protocol, host, instanceName, -1);
    }
    /**
     * Creates a new JMQXAQueueConnectionFactory with the given
     * protocol, host, and server port.
     *
     * @param protocol   communication protocol (jndi protocol)
     * @param host       name of the host to be used
     * @param instanceName Name of the instance that is to be used (helps the Novell exteNd Messenger JBroker
     * to find the instance to be addressed).
     * @param serverPort port number to contact message system in order to get
     *                   JNDI reference
     * @see JMQConnectionFactory
     */
    public JMQXAQueueConnectionFactory(String protocol, String host, String instanceName,
                                      int serverPort) {
        // Falls back to the default credentials in Constants, which the no-argument create methods
        // later use.
        this(protocol, host, instanceName, serverPort, Constants.DEFAULT_USERNAME, Constants.DEFAULT_PASSWORD);
    }
    /**
     * Creates a new JMQXAQueueConnectionFactory with the given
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
    public JMQXAQueueConnectionFactory(String protocol, String host, String instanceName,
                                      int serverPort, JMQServerInfo[] servers) {
        // Keeps the cluster list but takes the default credentials.
        this(protocol, host, instanceName, serverPort, Constants.DEFAULT_USERNAME, Constants.DEFAULT_PASSWORD, servers);
    }
    /**
     * Creates a new JMQXAQueueConnectionFactory with the given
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
    public JMQXAQueueConnectionFactory(String protocol, String host, String instanceName,
                                      int serverPort, String userName, String password){
        // A null server list means no clustering, per the parameter description.
        this(protocol, host, instanceName, serverPort, userName, password, null);
    }
    /**
     * Creates a new JMQXAQueueConnectionFactory with the given
     * protocol, host, port and user information,
     * and possible servers for clustering.
     *
     * @param protocol   communication protocol (jndi protocol)
     * @param host       name of the host to be used
     * @param instanceName Name of the instance that is to be used (helps the Novell exteNd Messenger JBroker
     * to find the instance to be addressed).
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
    public JMQXAQueueConnectionFactory(String protocol, String host, String instanceName,
                                      int serverPort, String userName, String password,
                                      JMQServerInfo[] servers) {
        // Type code 2 selects the XA queue factory in JMQConnectionFactory; plain queue, topic and
        // XA topic use 0, 1 and 3. initialize runs after super and fills the stored defaults.
        super(2); // 2: XA queue factory type
        initialize(protocol, host, instanceName, serverPort, userName, password, servers);
    }

    /**
     * @see javax.jms.XAQueueConnectionFactory#createXAConnection()
     */
    public XAConnection createXAConnection() throws JMSException {
        // Uses the stored default user and password. The cast fails with ClassCastException if the
        // connection is not an XAConnection.
        return (XAConnection)createConnection(_defaultUser, _defaultPasswd);
   }

    /**
     * @see javax.jms.XAQueueConnectionFactory#createXAConnection(String, String)
     */
    public XAConnection createXAConnection(String userName, String password) throws JMSException {
        // The given credentials override the stored defaults for this connection only.
        return (XAConnection)createConnection(userName, password);
    }

    /**
     * @see javax.jms.QueueConnectionFactory.createQueueConnection()
     **/
    public QueueConnection createQueueConnection() throws JMSException {
            // Declared as QueueConnection but cast to XAQueueConnection. Even the plain queue
            // method hands out an XA connection, and a non-XA result fails here, not at the
            // caller.
            return (XAQueueConnection)createConnection(_defaultUser, _defaultPasswd);
    }

    /**
     * @see javax.jms.QueueConnectionFactory.createQueueConnection(String userName, String password)
     **/
    public QueueConnection createQueueConnection(String userName, String password) throws JMSException {
        // Same XA cast as the no-argument form, with the caller's credentials.
        return (XAQueueConnection)createConnection(userName, password);
    }

    /**
     * @see javax.jms.XAQueueConnectionFactory#createXAQueueConnection()
     */
    public XAQueueConnection createXAQueueConnection() throws JMSException {
        // Goes through createQueueConnection, so XA and plain queue connections come from one path
        // and share its cast.
        return (XAQueueConnection) createQueueConnection();
    }

    /**
     * @see javax.jms.XAQueueConnectionFactory#createXAQueueConnection(String, String)
     */
    public XAQueueConnection createXAQueueConnection(String userName, String password) throws JMSException {
        // Same delegation with the caller's credentials.
        return (XAQueueConnection)createQueueConnection(userName, password);
    }

     /**
     * @return The class name to be used when creating JNDI references.
     */
    protected String getReferenceClassName() {
        // Written into JNDI references; it must stay equal to this class's real name, or lookups
        // cannot rebuild the factory.
        return "com.syrorio.jms.api.JMQXAQueueConnectionFactory";
    }

    /**
     * Formats the factory name in a human-readable format.
     *
     * The prefix is: "Novell exteNd Messaging Platform JMS XA queue connection factory"
     *
     * @return name of XA queue connection factory represented by this instance
     * in human-readable form.
     */
    public String toString() {
        // The prefix ends with a space so the base description follows it as a separate word.
        return "Novell exteNd Messaging Platform JMS XA queue connection factory " + super.toString();
    }

}
