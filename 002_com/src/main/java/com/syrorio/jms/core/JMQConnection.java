package com.syrorio.jms.core;

import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jbroker.api.security.SecurityCurrent;
import com.syrorio.jbroker.orb.ClientEndPoint;
import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.security.AuthenticatedPrincipalImpl;
import com.syrorio.jbroker.security.RemoteAuthenticator;
import com.syrorio.jbroker.transport.TcpAddress;
import com.syrorio.jbroker.transport.TcpClientEndPoint;
import com.syrorio.jbroker.transport.handlers.ThreadPoolHandler;
import com.syrorio.jbroker.util.MD5Hash;
import com.syrorio.jbroker.util.Scavenger;
import com.syrorio.jms.api.JMQConnectionFactory;
import com.syrorio.jms.api.JMQDestination;
import com.syrorio.jms.api.JMQServerInfo;
import com.syrorio.jms.api.JMQTopic;
import com.syrorio.jms.api.admin.JMQDestinationAdmin;
import com.syrorio.jms.api.admin.JMQSecurityAdmin;
import com.syrorio.jms.api.admin.JMQSubscriberInfo;
import com.syrorio.jms.naming.JMQObjectFactory;
import com.syrorio.jms.security.UserImpl;
import com.syrorio.jms.util.StateMachine;
import com.syrorio.jms.util.ThreadPool;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Base JMS connection between a client and the JMQ broker.  It also implements the
 * destination administration interface.
 */
public abstract class JMQConnection
	extends StateMachine
	implements JMQDestinationAdmin, Connection
{
    /**
     * These state values are interpreted by state2string. isClosed treats both CLOSED and CLOSING
     * as closed.
     */
    public static final int STOPPED = 0;
    public static final int STARTED = 1;
    public static final int CLOSED = 2;
    public static final int CLOSING = 3;
    public static final int STOPPING = 4;

    protected ORB _orb;
    protected String _clientID;
    protected RemoteConnection _connection;
    protected JMQConnectionFactory _factory;
    protected ExceptionListener _exceptionListener;
    protected MessageClientImpl _msgClient;
    protected Map _destToNum = new HashMap(17);

    protected ArrayList _sessions = new ArrayList();
    protected ArrayList _cconsumers = new ArrayList();
    protected ThreadPool _threadPool;
    protected Scavenger _scavenger;
    protected JMQSecurityAdmin _securityAdmin;
    protected long _msgCounter;
    protected byte[] _idPrefix;
    protected int _connType;
    private String _brokerName;
    private String _username;
    private String _password;
    private Principal _principal;
    /**
     * An empty array means no authentication has been done.
     */
    private byte[] _identity = new byte[0];
    private int _maxSendBuffer = 20;
    private boolean _isClientPull = false;
    private static final boolean _debug = false;

    static private byte[] _address;
    static private String _hostAddress;

    static {
	try {
	    InetAddress ia = InetAddress.getLocalHost();
	    _address = ia.getAddress();
	    _hostAddress = ia.getHostAddress();
	} catch (Exception e) {
	    System.err.println("failed to get local host information: " + e.getMessage());
	    // The fallback is four bytes long, so the four-byte copy in generateIDPrefix still fits.
	    _address = "abcd".getBytes();
	    _hostAddress = "localhost";
	}
    }

    protected JMQConnection(JMQConnectionFactory factory, String username, String password)
	throws JMSException
    {
	super(STOPPED);
	try {
	    _orb = JMQObjectFactory.getORB();
	    // The cast keeps only the low 16 bits. A port above 32767 becomes negative: 40000 turns
	    // into -25536. The two bytes written into the ID prefix still carry the same bit pattern.
	    short port = (short) ((TcpAddress)_orb.getAddresses()[0]).getPort();
	    _factory = factory;
            _username = username;
            _password = password;

	    // install JMQ private socket factory on connection handler, allowing us to associate
	    // a socket with a bonafide JMS connection
	    if ( System.getProperty("_JMQServer") == null)
	    {
		ThreadPoolHandler connHandler = (ThreadPoolHandler)_orb.getConnectionHandler();
		// The factory is installed once per ORB handler, and later connections reuse it.
		if ( !(connHandler.getSocketFactory() instanceof JMQSocketFactory))
		{
		    connHandler.setSocketFactory(new JMQSocketFactory());
		}
	    }

	    // calculate our sequence prefix, which is made up of,
	    // <IP ADDRESS:4> <PORT:2> <TIMESTAMP:8>
	    _idPrefix = generateIDPrefix( port);
	    _connType = factory.getType();

	    // see if the factory has a client ID
	    _clientID = factory.getClientId();

	    // see if there is a system setting for max sendBuffer size
	    String maxStr = System.getProperty("JMQMaxSendBuffer");
	    if (maxStr != null)
	    {
		try {
		    // A value that cannot be parsed is ignored, and the default of 20 stays.
		    _maxSendBuffer = Integer.parseInt(maxStr);
		} catch (Exception e) {}
	    }
	    
	    // get the send style (push/pull) of the connection factory
	    _isClientPull = _factory.isClientPull();

	    // the system setting for pull overrides a factory setting
	    String pullStr = System.getProperty("JMQClientPull");
	    // The property can only switch pull on; it never overrides a factory that already uses
	    // pull.
	    if (pullStr != null && Boolean.valueOf(pullStr).booleanValue())
	    {
		_isClientPull = true;
	    }
	    
	    // if we're in a tunnel, use pull
	    if (System.getProperty("ORBHttpTunnelURL") != null)
	    {
		_isClientPull = true;
	    }

            // authenticate the user and get the identity
            authenticate( username, password);

	    // create the principle associated with this connection
	    _principal = new UserImpl(username);
	    
	} catch (SystemException ex) {
	    // CORBA system exceptions are mapped. Other non-JMS exceptions are wrapped, with the cause
	    // linked.
	    throw JMQRemoteException.mapSystemException(ex);
	} catch (Exception ex) {
	    if (ex instanceof JMSException) {
		throw (JMSException)ex;
	    } else {
		JMSException jex = new JMSException(ex.getMessage());
		jex.setLinkedException(ex);
		throw jex;
	    }
	}
    }

    /**
     * Create a new Session associated with this connection.
     *
     * @param transacted true if this session is to use transactions.
     * @param ackMode the acknowledge mode.
     * @return Session a new session.
     * @exception JMSException if a JMS error occurs.
     */
    public Session createSession(boolean transacted, int ackMode)
	throws JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	return new JMQSession(this, transacted, ackMode);
    }

    /**
     * Create a new ConnectionConsumer for this connection.
     *
     * @param dest the destination to consume from.
     * @param msgSelector the messages to consume, based on selector criteria.
     * @param sessionPool the server session pool that this consumer uses.
     * @parm maxMessages the maximum number of messages to assign a server session.
     * @exception JMSException if a JMS error occurs.
     */
    public ConnectionConsumer createConnectionConsumer(Destination dest, String msgSelector,
	ServerSessionPool sessionPool, int maxMessages)
	throws JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	// Connection consumers require a client ID to be set first.
	verifyClientID();
	return new JMQConnectionConsumer(this, (JMQDestination)dest, msgSelector,
					 sessionPool, maxMessages);
    }

    /**
     * Create a durable ConnectionConsumer for this connection.
     *
     * @param topic the topic to consume from.
     * @param msgSelector the messages to consume, based on selector criteria.
     * @param sessionPool the server session pool that this consumer uses.
     * @parm maxMessages the maximum number of messages to assign a server session.
     * @exception JMSException if a JMS error occurs.
     */
    public ConnectionConsumer
	createDurableConnectionConsumer(Topic topic, String subName, String msgSelector,
				        ServerSessionPool sessionPool, int maxMessages)
	throws JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	verifyClientID();
	return new JMQConnectionConsumer(this, (JMQTopic)topic, subName,
					 msgSelector, sessionPool, maxMessages);
    }

    /**
     * Get the broker name for this connection.  If the broker name has not yet been
     * initialized then the remote connection is fired up.
     *
     * @return String the broker name
     * @exception JMSException if a JMS error occurs.
     */
    public String getBrokerName()
	throws JMSException
    {
	// This forces the remote connection, which is where _brokerName is filled in.
	getRemoteConnection();
	return _brokerName;
    }

    /*
     * Get the factory that created this connetion, used by sessions and consumers.
     */
    public JMQConnectionFactory getConnectionFactory() {
	return _factory;
    }

    /*
     * Is this connection closed.
     */
    synchronized boolean isClosed() {
	int state = getState();
	return (state == CLOSED || state == CLOSING);
    }

    /*
     * Drop the remote connection and connect to the broker again.
     */
    synchronized void reconnect()
	throws JMSException
    {
	// Destination numbers belong to the old remote connection, so the cache is dropped with it.
	// Authentication is redone so that a fresh _identity is sent with the new getConnection.
	_connection = null;
	_destToNum.clear();

        // authenticate the user and get the identity
        authenticate( _username, _password);

	// actually connect to the server
	getRemoteConnection();
    }

    boolean isPull() {
	return _isClientPull;
    }

    synchronized void addSession(JMQSession session) {
	_sessions.add(session);
    }

    synchronized void removeSession(JMQSession session) {
	_sessions.remove(session);
    }

    synchronized void addConnectionConsumer(JMQConnectionConsumer cc) {
	_cconsumers.add(cc);
    }

    synchronized void removeConnectionConsumer(JMQConnectionConsumer cc) {
	_cconsumers.remove(cc);
    }

    /**
     * True if any session has a consumer or producer, or any connection consumer exists.
     */
    synchronized boolean hasClients()
    {
	for (int i=0, n=_sessions.size();i < n;i++)
	{
	    JMQSession session = (JMQSession)_sessions.get(i);
	    if (session.hasConsumers() || session.hasProducers())
	    {
		return true;
	    }
	}
	if (_cconsumers.size() > 0) {
	    return true;
	}
	return false;
    }

    synchronized boolean hasConsumers()
    {
	for (int i=0, n=_sessions.size();i < n;i++)
	{
	    JMQSession session = (JMQSession)_sessions.get(i);
	    if (session.hasConsumers())
	    {
		return true;
	    }
	}
	if (_cconsumers.size() > 0) {
	    return true;
	}
	return false;
    }

    /**
     * Creates a new JMQ connection with a username and password.
     *
     * @param factory the JMS connection factory used to create this connection.
     * @param username the client's username
     * @param password the client's password
     * @param scavenger the scavenger thread to clean up resources.
     *
     * @throws JMSException if a JMS error occurs.
     */
    public static Connection createConnection(JMQConnectionFactory factory, String username,
            String password, Scavenger scavenger)
	throws JMSException
    {
	JMQConnection connection;

	// Factory type codes are 0 queue, 1 topic, 2 XA queue and 3 XA topic. verifyDestinationType
	// uses the same codes.
	switch (factory.getType())
	{
	    case 0:
		connection = new JMQQueueConnection(factory, username, password);
		break;

	    case 1:
		connection = new JMQTopicConnection(factory, username, password);
		break;

	    case 2:
		connection = new JMQXAQueueConnection(factory, username, password);
		break;

	    case 3:
		connection = new JMQXATopicConnection(factory, username, password);
		break;

	    default:
		throw new JMSException("connection factory not supported");
	}
	connection.setScavenger(scavenger);
	return connection;
    }

    /*
     * Start further processing of incoming messages.  A connection is initially stopped
     * when created.
     */
    public void start()
	throws JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	if (getState() == STARTED) {
	    return;
	}
	// STARTED is set before the broker is told to start. A failure rolls it back to STOPPED.
	changeState(STARTED);            
	try {
	    getRemoteConnection().start();
	} catch (SystemException ex) {
	    changeState(STOPPED);
	    throw JMQRemoteException.mapSystemException(ex);
	} catch (JMSException ex) {
	    changeState(STOPPED);
	    throw ex;
	}
    }

    /*
     * Stop processing of incoming messages.
     */
    public void stop()
	throws JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	if (getState() == STOPPED) {
	    return;
	}
	try {
	    getRemoteConnection().stop();
	} catch (SystemException ex) {
	    throw JMQRemoteException.mapSystemException(ex);
	}
	// STOPPED is set only after the broker has accepted the stop. On failure the state stays as it
	// was.
	changeState(STOPPED);
    }

    /**
     * Close the connection and all resources associated with it.
     *
     * @throws JMSException if a JMS error occurs.
     */
    protected void localClose()
        throws JMSException
    {
	// CLOSING comes first so isClosed() already rejects other calls during teardown. The listener
	// is cleared so errors raised while closing are not reported.
	changeState(CLOSING);
	_exceptionListener = null;

	for (int i=0, n=_cconsumers.size();i < n;i++) {
	     ((JMQConnectionConsumer)_cconsumers.get(i)).close();
	}
	_cconsumers.clear();

	for (int i=0, n=_sessions.size();i < n;i++)
	{
	    // we always get element zero because the close call removes itself from the collection
	    ((JMQSession)_sessions.get(0)).close();
	}

	// unregister from the JMQ private socket factory, installed in constructor
	if ( System.getProperty("_JMQServer") == null)
	{
	    ThreadPoolHandler connHandler = (ThreadPoolHandler)_orb.getConnectionHandler();
	    if (connHandler.getSocketFactory() instanceof JMQSocketFactory)
	    {
		((JMQSocketFactory)connHandler.getSocketFactory()).unregisterConnection(this);
	    }
	}

	if (_factory != null)
	{
	    // The scavenger is shut down only when it tracks no entries, and the shutdown happens
	    // while holding the factory's lock.
	    if (_scavenger.size() == 0) {
		synchronized (_factory) {
		    _scavenger.shutdown();
		}
	    }
	}
	// _factory is null after close. toString checks for this.
	_factory = null;

	// disable the callback messaging
	try
	{
	    if (_connection != null) {
		// Callback messaging is disabled here. The remote connection itself is closed later, in
		// remoteClose.
		_connection.disable();
	    }
	}
	catch (SystemException ex)
	{
	    throw JMQRemoteException.mapSystemException(ex);
	}

	// CLOSED is reached only if disabling succeeded. An exception above leaves the state at
	// CLOSING, which isClosed() still treats as closed.
	changeState(CLOSED);
    }

    /**
     * Close the connection and all resources associated with it.
     *
     * @throws JMSException if a JMS error occurs.
     */
    public void close()
        throws JMSException
    {
	if (isClosed()) {
	    return;
	}
	// Local sessions and consumers are torn down before the broker connection and message client
	// are closed.
	localClose();
	remoteClose();
    }
        
    /*
     * Close the remote connection.
     */
    void remoteClose()
	throws JMSException
    {
	try
	{
	    if (_connection != null) {
		_connection.close();
	    }
	    if (_msgClient != null) {
		_msgClient.close();
	    }
	    // Clearing the reference means a later getRemoteConnection would build a new connection.
	    _connection = null;
	}
	catch (SystemException ex)
	{
	    throw JMQRemoteException.mapSystemException(ex);
	}
    }

    public ConnectionMetaData getMetaData()
	throws JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	return new JMQConnectionMetaData();
    }

    /**
     * Sets the client identifier for this connection.  The preferred way to assign a client id is
     * through ConnectionFactory properties.  This method should only be called once per
     * connection, before any messages flow.
     *      
     * @param clientID a unique identifier for this connection.
     * @exception JMSException if a JMS error occurs.
     */
    public void setClientID(String clientID)
        throws JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	if (clientID == null || clientID.equals("")) {
	    throw new InvalidClientIDException("clientID cannot be null or empty");
	}
	// _msgClient is created with the first remote connection, and the client ID is sent with it.
	// After that point the ID can no longer change.
	if (_msgClient != null) {
	    throw new javax.jms.IllegalStateException("too late to change clientID");
	}

	// An empty client ID counts as unset, and only one assignment is allowed.
	if (_clientID.equals("")) {
	    _clientID = clientID;
	} else {
	    throw new javax.jms.IllegalStateException("clientID already configured");
	}
    }

    /**
     * Gets the client identifier for this connection.
     * 
     * @return clientID this connection's clientID.
     * @exception JMSException if a JMS error occurs.
     */
    public String getClientID()
        throws JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	// An unset (empty) client ID is reported as null.
	return (_clientID.equals("") ? null : _clientID);
    }

    public void setExceptionListener(ExceptionListener listener)
	throws JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	if (listener == null) {
	    throw new NullPointerException("null exception listener");
	}
	_exceptionListener = listener;
    }

    public ExceptionListener getExceptionListener()
        throws JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	return _exceptionListener;
    }

    ORB getORB() {
	return _orb;
    }

    /**
     *  Get the remote connection between this client connection and the JMS broker.  This
     *  method will initialize the remote connection if necessary.
     *
     * @return RemoteConnection the broker connection.
     * @exception JMSException if a JMS error occurs.
     */
    synchronized RemoteConnection getRemoteConnection()
	throws JMSException
    {
	// The connection is created lazily, on first use. The lock ensures there is only one remote
	// connection per JMQConnection.
	if (_connection == null) {
	    createRemoteConnection();
	}
	return _connection;
    }

    /*
     * Get a remote connection with the broker for this client.
     */
    private void createRemoteConnection()
	throws JMSException
    {
	try
	{
	    // allocate a stub to receive messages on our client
	    _msgClient = new MessageClientImpl(this); 
	    // In pull mode no callback object is handed to the broker, so the broker has nothing to
	    // push messages to. _msgClient is still allocated either way.
	    Mode mode = (_isClientPull ? Mode.CLIENT_PULL : Mode.SERVER_PUSH);
	    MessageClientImpl mcs = (_isClientPull ? null : _msgClient);

	    // grab the message broker from the JMQ name service
	    JMQServerInfo[] servers = _factory.getServers();

	    // create connection url
	    String iiopUrl = "iioploc://" + _factory.getHost() + ":" + _factory.getPort();
	    if (servers != null)
	    {
		for (int i=0; i < servers.length; i++)
		{
		    iiopUrl += "," + servers[i].getHost() + ":" + servers[i].getPort();
		}
	    }
	    iiopUrl += "/$MessageBroker";
	    MessageBroker msgBroker = null;

	    // Resolving the broker is tried up to five times, with a 200 ms pause after each failure.
	    // A success breaks out of the loop at once.
	    for (int retry=0, retryCount=5;retry < retryCount;retry++)
	    {
		SystemException sysEx = null;
		try {
		    msgBroker = (MessageBroker)_orb.string_to_object(iiopUrl);
		    break;
		}
		catch (SystemException ex)
		{
		    sysEx = ex;
		    Thread.sleep(200);
		}
		finally
		{
		    // The finally block runs after the catch, so failures on attempts one to four are
		    // dropped and the loop goes on. The fifth failure is rethrown after its pause.
		    if (sysEx != null && retry == retryCount - 1) {
			throw sysEx;
		    }
		    sysEx = null;
		}
	    }

	    // if the factory says to get the secure broker and SSL is used, re-narrow the broker
	    if (_factory.isSecureBroker() && _factory.getProtocol().equals("iiops")) {
		msgBroker = MessageBrokerHelper.narrow(msgBroker.getSecureBroker());
	    }
	    _brokerName = msgBroker.getName();

	    // a topic connection without a client id may take one from the JMQClientID property
	    if ((_clientID == null || _clientID.equals("")) && (this instanceof TopicConnection))
	    {
		String clientId = System.getProperty("JMQClientID");
		if (clientId != null) {
		    _clientID = "auto".equalsIgnoreCase(clientId) ? generateClientID() : clientId;
		}
	    }

	    // create connection to server
	    _connection = msgBroker.getConnection(_connType, mcs, mode, _clientID, _identity);
	    
	    // keep the client side from scavenging the broker connection
	    ClientEndPoint ep = ((Delegate)((ObjectImpl)_connection)._get_delegate()).getClientEndPoint();
	    // Only TCP endpoints get scavenging turned off and initialize() called on the remote
	    // connection. Other endpoint types skip both.
	    if (ep instanceof TcpClientEndPoint) {
		((TcpClientEndPoint)ep).setScavenge(false);
		_connection.initialize();
	    }

	    _securityAdmin = (JMQSecurityAdmin) _connection.getSecurityAdmin();
	    // A non-null security admin marks the user as an administrator, and verifyAdmin depends on
	    // that. The remote object is wrapped before it is stored.
	    if (_securityAdmin != null) {
		_securityAdmin = new JMQSecurityAdminWrapper(_securityAdmin);
	    }
	}
	catch (SystemException ex)
	{
	    throw JMQRemoteException.mapSystemException(ex);
	}
	catch (Exception ex)
	{
	    if (ex instanceof JMSException) {
		throw (JMSException)ex;
	    } else {
		throw new JMQJMSException(ex);
	    }
	}
    }
    
    /*
     * Authenticate the user, get the identity byte array and place it in _identity.
     */
    private void authenticate( String username, String password)
        throws JMSException
    {
        // Authentication runs only with a non-empty username and a non-null password. Otherwise
        // _identity keeps its previous value.
        if (username != null && username.length() > 0 && password != null)
        {
    	    try {
        	MD5Hash hash = new MD5Hash();
    	    
        	// grab the authentication object from the JMQ name service
        	JMQServerInfo[] servers = _factory.getServers();
        
        	// create connection url
        	String iiopUrl = "iioploc://" + _factory.getHost() + ":" + _factory.getPort();
        	if (servers != null)
        	{
        	    for (int i=0; i < servers.length; i++)
        	    {
        		iiopUrl += "," + servers[i].getHost() + ":" + servers[i].getPort();
        	    }
        	}
        	iiopUrl += "/$Authenticator";
        	RemoteAuthenticator authObj = null;
        
        	for (int retry=0, retryCount=5;retry < retryCount;retry++)
        	{
        	    SystemException sysEx = null;
        	    try {
        		authObj = (RemoteAuthenticator)_orb.string_to_object(iiopUrl);
        		break;
        	    }
        	    catch (SystemException ex)
        	    {
        		sysEx = ex;
        		try {
        		    Thread.sleep(200);
        		}
        		catch (InterruptedException ignore) {;}
        	    }
        	    finally
        	    {
        		// This is the same five-attempt rule as for the broker lookup. Only the last
        		// failure is rethrown.
        		if (sysEx != null && retry == retryCount - 1) {
        		    throw sysEx;
        		}
        		sysEx = null;
        	    }
        	}
    	
        	byte[] nonce = authObj.getNonce();
        	// This is a digest exchange. a1 hashes the realm, username and password, and the reply
        	// hashes a1 with the server's nonce. The password itself is not passed to the remote
        	// authenticator.
        	byte[] a1 = hash.computeHash(new String[] {"JMQRealm", username,
        		password});
        	byte[] reply = hash.computeHash(new byte[][] {a1, nonce});
    	
        	AuthenticatedPrincipalImpl principle = (AuthenticatedPrincipalImpl)
        		authObj.authenticateDigest("JMQRealm", username, reply, nonce);
    	
        	// The propagation data is kept in _identity and sent with getConnection. It stays an
        	// empty array when no authentication ran.
        	_identity = principle.getPropagationData();
    	    } catch (com.syrorio.jbroker.api.security.SecurityException e) {
        	throw new javax.jms.JMSSecurityException(e.getMessage());
    	    } catch (RemoteException ex) {
    		throw new JMQRemoteException(ex);
    	    } catch (SystemException ex) {
    		throw new JMQRemoteException(ex);
    	    }    	
        }
    }
    
    ServerSendBox getServerSendBox() {
	return _connection;
    }

    ServerReceiveBox getServerReceiveBox() {
	return _connection;
    }

    DestinationFactory getDestinationFactory()
	throws JMSException
    {
	getRemoteConnection();
	return _connection;
    }

    /**
     * Returns the administrator interface.
     * 
     * @return a JMQDestinationAdmin interface for this connection.
     * @exception JMSSecurityException if the user is not an admin.
     * @exception JMSException if a JMS error occurs.
     */
    public JMQDestinationAdmin getDestinationAdmin()
	throws JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	// The remote connection must exist before the check, because it is what sets _securityAdmin.
	getRemoteConnection();
	verifyAdmin();
	return this;
    }

    /**
     * Returns the security administrator.
     * 
     * @return a JMQSecurityAdmin interface for this connection.
     * @exception JMSSecurityException if the user is not an admin.
     * @exception JMSException if a JMS error occurs.
     */
    public JMQSecurityAdmin getSecurityAdmin()
	throws JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	getRemoteConnection();
	verifyAdmin();
	return _securityAdmin;
    }

    private void verifyAdmin()
	throws JMSException
    {
	if (_securityAdmin == null) {
	    throw new JMSSecurityException("user not an administrator");
	}
    }

    /**
     * Get the principle associated with the client of this connection.
     *
     * @throws JMSException if a JMS error occurs.
     */
    public Principal getPrincipal() 
	throws JMSException
    {
	return _principal;
    }

    MessageClientImpl getMessageClient() {
	return _msgClient;
    }

    /*
     * Get the number associated with a destination, used in all method calls as opposed to
     * the name of the destination.
     */
    long getDestinationId(JMQDestination dest)
	throws JMSException
    {
	// A null destination maps to -1 without contacting the broker.
	if (dest == null) {
	    return -1L;
	}
	return getDestinationId(dest.getName());
    }

    /*
     * Get the numeric identifier associated with a destination name.
     */
    synchronized long getDestinationId(String name)
	throws JMSException
    {
	// The name-to-number cache is valid only for the current remote connection. reconnect clears
	// it.
	Long num = (Long)_destToNum.get(name);
	if (num == null)
	{
	    try {
		num = new Long(getRemoteConnection().getDestinationNum(name));
	    } catch (SystemException ex) {
		throw JMQRemoteException.mapSystemException(ex);
	    }
	    _destToNum.put(name, num);
	}
	return num.longValue();
    }

    /*
     * The thread pool used for all client messaging.
     */
    synchronized ThreadPool getThreadPool() {
	if (_threadPool == null) {
	    // The pool is created lazily with 20 threads and a second argument of 5 * 60 = 300.
	    _threadPool = new ThreadPool(20, 5 * 60L);
	}
	return _threadPool;
    }

    /**
     * Change the thread pool for message dispatch.  By default, the pool allows 20 threads.
     *
     * @param pool the new thread pool for message dispatch.
     */
    public synchronized void setThreadPool(ThreadPool pool) {
	_threadPool = pool;
    }

    /*
     * Get the scavenger used by this connection.
     */
    Scavenger getScavenger() {
	return _scavenger;
    }

    /**
     * Reset the scavanger thread for the connection.
     *
     * @param scavenger the scavenger thread.
     */
    public synchronized void setScavenger(Scavenger scavenger) {
	_scavenger = scavenger;
    }

    /*
     * Maximum number of buffered messages for sending.
     */
    int getMaxSendBuffer() {
	return _maxSendBuffer;
    }

    static byte[] getAddress() {
	return _address;
    }

    static String getHostAddress() {
	return _hostAddress;
    }

//-----------------------------------------------------------------------------------	
// mesage Id generator, low-overhead sequence number that can be parsed on the
// other end of a socket connection.
//-----------------------------------------------------------------------------------	
	
    // identifier fields of message ID
    public static final int MSGID_LEN = 22;
    /**
     * MSGID_LEN is the 14-byte prefix plus an 8-byte counter.
     */
    public static final int MSGID_PREFIX_LEN = 14;
    private static final int MSGID_PORT_OFFSET = 4;
    private static final int MSGID_MILLIS_OFFSET = 6;

    /*
     * Generate the prefix for message identifiers: the local host address, the ORB port
     * and the current time.
     */
    static byte[] generateIDPrefix(short port)
	throws Exception
    {
	// copy the first four bytes of the host address
	byte[] prefix = new byte[MSGID_PREFIX_LEN];
	int i;
	// Exactly four bytes are copied, so the address must be at least four bytes long. An IPv6
	// address contributes only its first four bytes.
	for (i = 0; i < MSGID_PORT_OFFSET; i++) {
	    prefix[i] = _address[i];
	}

	JMQOutputStream.writeShort(prefix, port, MSGID_PORT_OFFSET);
	JMQOutputStream.writeLong(prefix, System.currentTimeMillis(), MSGID_MILLIS_OFFSET);
	return prefix;
    }

    private String generateClientID()
    {
	StringBuffer buf = new StringBuffer();
	buf.append(_hostAddress);
	buf.append(":");
	buf.append((short) ((TcpAddress)_orb.getAddresses()[0]).getPort());
	buf.append("/");
	buf.append(System.currentTimeMillis());
	return buf.toString();
    }

    /*
     * Increment the sequence number and return a new message identifier.
     */
    byte[] getNextMessageID()
    {
	long seq = 0;
	synchronized (this) {
	    // The increment is done under the lock so concurrent senders never get the same sequence
	    // number. The prefix copy can happen outside the lock because _idPrefix is assigned only
	    // in the constructor.
	    seq = ++_msgCounter;
	}

	// append the sequence and return the new message ID.
	// format: <prefix><counter>
	byte[] msgid = new byte[MSGID_LEN];
	int i;
	for (i = 0; i < MSGID_PREFIX_LEN; i++) {
	    msgid[i] = _idPrefix[i];
	}
	// The 8-byte counter fills bytes 14-21, which makes the ID 22 bytes long. For example, the
	// third message of a connection ends in the long value 3.
	JMQOutputStream.writeLong(msgid, seq, MSGID_PREFIX_LEN);
	return msgid;
    }

//-----------------------------------------------------------------------------------	
// implementation of JMQDestinationAdmin interface
//-----------------------------------------------------------------------------------	

    /*  Check the destination type to ensure that an incompatible connection is not
     *  being used with the factory (e.g., can't access a queue with a topic
     *  connection).  Type 0 is a queue, type 1 a topic.
     */
    private void verifyDestinationType(int type)
	throws JMSException 
    {
	switch (type)
	{
	    case 0:
		// Queues can be reached from queue and XA queue connections (0, 2). Topics can be reached
		// from topic and XA topic connections (1, 3).
		if (_connType != 0 && _connType != 2)
		{
		    throw new JMSException("can't access queue with topic connection");
		}
		break;
	    case 1:
		if (_connType != 1 && _connType != 3)
		{
		    throw new JMSException("can't access topic with queue connection");
		}
		break;
	    default:
		throw new JMSException("illegal destination type: " + type);
	}
    }

    /**
     * Create a new destination on the JMS broker.
     *
     * @param dest the name of the destination.
     * @param the type of destination (TOPIC or QUEUE)
     * @property JMS properties associated with the destination.
     * @return a JMQDestination object representing the destination.
     * @exception RemoteException if this is not supported.
     * @exception IllegalStateException the destination already exists.
     * @exception JMSException if a JMS error occurs.
     */
    public JMQDestination createDestination(String dest, int type, Properties props) 
	throws RemoteException, JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	verifyDestinationType( type);

	try {
	    // Properties.entrySet holds only directly set entries, not defaults. Keys and values must
	    // be Strings or the casts fail.
	    Property[] remoteProps = new Property[props == null ? 0 : props.size()];
	    if (props != null)
	    {
		int index = 0;
		for (Iterator iter = props.entrySet().iterator();iter.hasNext();)
		{
		    Map.Entry entry = (Map.Entry)iter.next();
		    remoteProps[index++] = new Property((String) entry.getKey(), (String) entry.getValue());
		}
	    }
	    
	    JMQDestination jmqDest = (JMQDestination) getDestinationFactory().createDestination( dest, remoteProps);
	    return jmqDest;
	} catch (SystemException ex) {
	    // Admin methods report CORBA failures as RemoteException, through the RMI-IIOP mapping.
	    throw Util.mapSystemException(ex);
	}        
    }
	
    /**
	* Delete a destination
	*
	* @param dest the name of the destination.
	* @param the type of the destination.
	* @exception RemoteException if administration is not supported.
	* @exception JMSSecurityException if the user cannot access the destination.
	* @exception JMSException if a JMS error occurs.
	*/
    public void deleteDestination( String dest, int type)
	throws RemoteException, JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	verifyDestinationType( type);

	try {
	    getDestinationFactory().deleteDestination( dest);
	} catch (SystemException ex) {
	    throw Util.mapSystemException(ex);
	}        
    }
	
    /**
     * Return the configurable properties of a destination.
     *
     * @param dest the name of the destination.
     * @param the type of destination
     * @return the destination properties.
     * @exception RemoteException if administration is not supported.
     * @exception JMSSecurityException if the user cannot access the destination.
     * @exception JMSException if a JMS error occurs.
     */
    public Properties getDestinationProperties( String dest, int type)
	throws RemoteException, JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	verifyDestinationType( type);

	try {
	    Property[] remoteProps = getDestinationFactory().getDestinationProps( dest);
	    Properties props = new Properties();

	    // If a name appears twice, the later value overwrites the earlier one.
	    for (int index = 0; index < remoteProps.length; index++)
	    {
		props.put(remoteProps[index].name, remoteProps[index].value);
	    }
	    return props;
	} catch (SystemException ex) {
	    throw Util.mapSystemException(ex);
	}
    }
	
    /**
     * Set the configurable properties of a destination.
     *
     * @param dest the name of the destination.
     * @param the type of destination
     * @parma props the properties to set.
     * @exception RemoteException if administration is not supported.
     * @exception JMSSecurityException if the user cannot access the destination.
     * @exception JMSException if a JMS error occurs.
     */
    public void setDestinationProperties(String dest, int type, Properties props) 
	throws RemoteException, JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	verifyDestinationType( type);

	try {
	    Property[] remoteProps = new Property[props == null ? 0 : props.size()];
	    if (props != null)
	    {
		int index = 0;
		for (Iterator iter = props.entrySet().iterator();iter.hasNext();)
		{
		    Map.Entry entry = (Map.Entry)iter.next();
		    remoteProps[index++] = new Property((String) entry.getKey(), (String) entry.getValue());
		}
	    }
	    getDestinationFactory().setDestinationProps(dest, remoteProps);
	} catch (SystemException ex) {
	    throw Util.mapSystemException(ex);
	}
    }

    /**
     * Get an enumeration of queue names known by the connection.
     *
     * @param the type of destination (TOPIC or QUEUE)
     * @return a possibly empty enumeration of queue names
     * @exception RemoteException if administration is not supported.
     * @exception JMSSecurityException if the user cannot access the destination.
     * @exception JMSException if a JMS error occurs.
     */
    public String[] getDestinations(int type)
	throws RemoteException, JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	verifyDestinationType( type);

	try {
	    // type is already known to be 0 or 1 here. 0 lists queues, and 1 lists topics.
	    return (type == 0) ? getDestinationFactory().getQueues() :
				 getDestinationFactory().getTopics();
	} catch (SystemException ex) {
	    throw Util.mapSystemException(ex);
	}
    }

    /**
     * Get an array of durable subscribers registered with the topic.
     *
     * @param dest the name of the destination.
     * @return a possibly null array of durable subscribers
     * @exception RemoteException if administration is not supported.
     * @exception JMSSecurityException if the user cannot access the destination.
     * @exception JMSException if a JMS error occurs.
     */
    public JMQSubscriberInfo[] getDurableSubscribers(String dest)
	throws RemoteException, JMSException
    {
	if (isClosed()) {
	    throw new javax.jms.IllegalStateException("connection is closed");
	}
	// Durable subscribers exist only for topics, so queue connections are rejected.
	verifyDestinationType( 1);

	try {
	    SubscriberInfo[] brokerInfo = getDestinationFactory().getDurableSubscribers(dest);
	    JMQSubscriberInfo[] jmsInfo = new JMQSubscriberInfo[brokerInfo.length];
	    for (int i = 0; i < brokerInfo.length; i++) {
		jmsInfo[i] = new JMQSubscriberInfo(brokerInfo[i].name, brokerInfo[i].clientId);
	    }
	    return jmsInfo;
	} catch (SystemException ex) {
	    throw Util.mapSystemException(ex);
	}
    }	

    /*
     * Report an exception to the exception listener, if configured.
     */
    void onException(Throwable ex)
    {
	if (_exceptionListener != null)
	{
	    if (ex instanceof JMSException)
	    {
		_exceptionListener.onException((JMSException)ex);
	    }
	    else
	    {
		JMQJMSException jex = new JMQJMSException(ex);
		_exceptionListener.onException(jex);
	    }
	}
	
	// if a message client connection was dropped then awaken any waiting
	// session client receives.
	if (ex == JMQSocketFactory._sockClose)
	{
	    // Every session is signalled so receives waiting on the dropped connection return.
	    for (int i=0, n=_sessions.size();i < n;i++)
	    {
		JMQSession session = (JMQSession)_sessions.get(i);
		session.lostSignal();
	    }
	}
    }
	
    void verifyClientID()
	throws JMSException
    {
	if ( _clientID == null || _clientID.equals( ""))
	    throw new InvalidClientIDException( "clientID not set" );
    }

    public String toString()
    {
	String st = "";

	if (_factory != null && _factory.getProtocol().equals("iiops")) {
	    st += " (ssl)";
	}
	if (_clientID != null && _clientID.length() > 0) {
	    st += " {clientID=" + _clientID + "}";
	}
	if (_cconsumers.size() > 0) {
	    st += " with " + _cconsumers.size() + " connection consumers";
	}
	st += " (" + state2string( getState()) + ")";
	return st;
    }

    private static String state2string( int state)
    {
        switch (state)
        {
            case JMQConnection.STOPPED:
                return "stopped";
    
            case JMQConnection.STARTED:
                return "started";
            
            case JMQConnection.CLOSED:
                return "closed";
            
            case JMQConnection.CLOSING:
                return "closing";
            
            case JMQConnection.STOPPING:
                return "stopping";
            
            default:
                return "unknown";
        }
    }

    protected void finalize()
    {
        // An unclosed connection is closed when finalized. Any error is swallowed.
        if (!isClosed())
	{
            try {
                close();
            } catch (Throwable th) {}
        }
    }

    public byte[][] getCertificateChain()
    throws JMSException
{
    byte[][] rv = null;
    try {
        SecurityCurrent sc = (SecurityCurrent) _orb.resolve_initial_references("SecurityCurrent");
        rv = sc.getCertificateChain( (ObjectImpl)getRemoteConnection());
    } catch (Exception ex) {
        JMSException jex = new JMSException("failed to get cipher suite");
        jex.setLinkedException( ex);
        throw jex;
    }
    return rv;
}

public CipherSuite getNegotiatedCipherSuite()
    throws JMSException
{
    CipherSuite rv = null;
    try {
        SecurityCurrent sc = (SecurityCurrent) _orb.resolve_initial_references("SecurityCurrent");
        rv = sc.getNegotiatedCipherSuite( (ObjectImpl)getRemoteConnection());
    } catch (Exception ex) {
        JMSException jex = new JMSException("failed to get cipher suite");
        jex.setLinkedException( ex);
        throw jex;
    }
    return rv;
}
}
