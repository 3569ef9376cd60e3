/*
 * Base connection factory that holds the broker endpoint, default credentials, cluster servers and
 * SSL material, and turns them into connections and JNDI references. Subclasses fix the
 * destination type in the constructor and supply the reference class name. initialize validates
 * the protocol, fills in default host and port, and derives the broker URL. For iiops,
 * createConnection first pushes the cipher suites, certificate chain and CA certificates into a
 * certificate manager resolved from the ORB. It then calls a static createConnection on
 * com.syrorio.jms.core.JMQConnection reflectively, passing this factory, the credentials and a
 * shared scavenger thread.
 */
package com.syrorio.jms.api;

import com.syrorio.jbroker.api.security.CertificateManager;
import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.Scavenger;
import com.syrorio.jms.Configuration;
import com.syrorio.jms.Constants;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.omg.CORBA.ORB;

public abstract class JMQConnectionFactory extends JMQAdministeredObject implements ConnectionFactory {

    /**
     * Destination type codes; subclasses pass one to the constructor, and getType returns it.
     */
    public static final int QUEUE                       = 0;
    public static final int TOPIC                       = 1;
    public static final int XA_QUEUE                    = 2;
    public static final int XA_TOPIC                    = 3;

    /**
     * initialize and setProtocol accept only these two strings; any other protocol value raises
     * IllegalArgumentException.
     */
    public static final String IIOP_PROTOCOL            = "iiop";
    public static final String IIOP_SSL_PROTOCOL        = "iiops";

    protected int           _port;
    protected String        _protocol;
    protected String        _hostName;
    /**
     * May be null. toString and getReference write no server list in that case.
     */
    protected JMQServerInfo _servers[];
    protected String        _clientId;
    protected String        _defaultUser;
    protected String        _defaultPasswd;
    protected boolean _clientPull;

    /**
     * Must be set before createConnection is called on an iiops factory, or that call throws
     * JMSException.
     */
    protected CipherSuite[] _ciphers;
    protected byte[]        _privateKey;
    /**
     * A non-null pass phrase selects the three-argument setCertificateChain call on the
     * certificate manager.
     */
    protected String        _passPhrase;
    protected byte[][]        _certChain;
    /**
     * Each element is one encoded CA certificate as a byte array. Every iiops createConnection
     * passes all of them, in insertion order, to the certificate manager.
     */
    protected Vector        _certs         = new Vector();
    protected boolean _secureBroker = true;
    
    /**
     * Final and set only by the constructor, so a factory's destination type never changes.
     */
    private final int       _destType;
    /**
     * Transient, so it is not serialized; only initialize assigns it.
     */
    protected transient String _brokerURL;
    /**
     * Transient and created lazily by getScavenger, so a deserialized factory starts a new
     * scavenger on its first connection.
     */
    private transient Scavenger _scavenger;

    private final String _version        = Constants.JMQ_VERSION;

    protected JMQConnectionFactory(int destType) {
        _destType = destType;
    }
    
    public int getType() {
        return _destType;
    }
    
    /**
     * Example: host "h", port 53506, servers a:1 and b:2, client id "" gives
     * "{host=h,port=53506,servers=a:1,b:2,clientId=}". The servers part is omitted when the array
     * is null or empty.
     */
    public String toString() {
        
        StringBuffer sb = new StringBuffer();
        sb.append("{host=").append(_hostName);
        sb.append(",port=").append(_port);
        if (_servers != null && _servers.length > 0) {
            sb.append(",servers=");
            for (int i = 0; i < _servers.length; i++) {
                sb.append(_servers[i].getHost()).append(":").append(_servers[i].getPort());
                if (i != _servers.length - 1) {
                    sb.append(",");
                }
            }
        }
        sb.append(",clientId=").append(_clientId);
        sb.append("}");
        
        return sb.toString();
    }
    
    /**
     * Rejects any protocol other than iiop or iiops before any field is changed. A port of zero or
     * less, or a null or empty host, falls back to the defaults. A null client id is stored as the
     * empty string.
     */
    protected void initialize(String protocol, String hostName,
                              String clientId, int port,
                              String defaultUser, String defaultPasswd,
                              JMQServerInfo[] servers) {

        if (!IIOP_PROTOCOL.equals(protocol) && !IIOP_SSL_PROTOCOL.equals(protocol)) {
            throw new IllegalArgumentException(protocol + " not supported");
        }
        
        if (clientId == null) {
            clientId = "";
        }

        _protocol = protocol;
        _clientId = clientId;

        if (port <= 0) {
            port = Constants.DEFAULT_BROKER_IIOP_PORT;
        }

        _port = port;
        
        if (hostName == null || hostName.length() == 0) {
            hostName = Constants.DEFAULT_BROKER_HOST;
        }

        _hostName = hostName;

        _defaultUser = defaultUser;
        _defaultPasswd = defaultPasswd;

        _brokerURL = protocol + "://" + _hostName + ":" + _port;
        
        // Sets the system property only when it is absent, so the first factory initialized in the
        // JVM decides the value; later factories with other hosts leave it unchanged.
        if (System.getProperty("ORBDefaultInitRef") == null) {
            System.setProperty("ORBDefaultInitRef", "iioploc://" + _hostName + ":" + _port);
        }
        
        setServers(servers);
    }
    
    /**
     * Uses the stored default credentials, which may be null.
     */
    public Connection createConnection() throws JMSException {
        
        return createConnection(_defaultUser, _defaultPasswd);
    }

    public Connection createConnection(String username, String password) throws JMSException {
        
        // SSL setup runs only for iiops. A plain iiop factory goes straight to the reflective
        // connection creation.
        if (IIOP_SSL_PROTOCOL.equals(_protocol)) {
            CertificateManager certManager = null;
            
            try {
                // the object factory is looked up reflectively so that it is only needed for SSL
                certManager = (CertificateManager)((ORB)Class.forName(Constants.OBJECT_FACTORY_CLASS)
                    .getMethod("getORB").invoke(null))
                    .resolve_initial_references("CertificateManager");
            } catch (Exception cause) {
                // Any failure here, whether the class is missing, getORB is absent, resolution
                // fails or the cast fails, becomes a JMSSecurityException with the cause linked.
                // Because this comes before the cipher check, a missing SSL library is reported
                // first.
                JMSSecurityException ex =
                    new JMSSecurityException("failed to resolve certificate manager; please ensure "
                                             + "that jbroker-ssl.jar is in your CLASSPATH");
                ex.setLinkedException(cause);
                throw ex;
            }
            
            if (_ciphers == null) {
                throw new JMSException("cipher suites have not been set");
            }

            certManager.setCipherSuites(_ciphers);
            
            // The certificate chain is optional; without it, only the cipher suites and CA
            // certificates are applied.
            if (_certChain != null) {
                try {
                    if (_passPhrase != null) {
                        certManager.setCertificateChain(_certChain, _privateKey, _passPhrase);
                    } else {
                        certManager.setCertificateChain(_certChain, _privateKey);
                    }
                } catch (com.syrorio.jbroker.api.security.SecurityException cause) {
                    JMSSecurityException ex = new JMSSecurityException("failed to set certificate chain");
                    ex.setLinkedException(cause);
                    throw ex;
                }
            }
            
            // Certificates are added in insertion order. The first rejected certificate aborts the
            // call, and the ones after it are not added.
            for (int i = 0, len = _certs.size(); i < len; i++) {
                byte[] cert = (byte[])_certs.elementAt(i);
                try {
                    certManager.addCACertificate(cert);
                } catch (com.syrorio.jbroker.api.security.SecurityException cause) {
                    JMSSecurityException ex = new JMSSecurityException("failed to set CA certificate");
                    ex.setLinkedException(cause);
                    throw ex;
                }
            }
        }
        
        try {
            
            // The implementation class is found by name at runtime. Its createConnection is then
            // looked up by the exact parameter types (JMQConnectionFactory, String, String,
            // Scavenger).
            Class impl = ClassUtil.forName("com.syrorio.jms.core.JMQConnection");
            
            // The class caches are filled on first use. The second String entry sees the value
            // stored by the first. lookupClass throws NoClassDefFoundError, which is an Error and
            // so is not caught by the catch below.
            Class[] params = new Class[] {classJMQConnectionFactory == null ? (classJMQConnectionFactory = lookupClass(Constants.REFERENCES_PACKAGE + ".JMQConnectionFactory"))
                                                                              : classJMQConnectionFactory,
                                          classString == null ? (classString = lookupClass("java.lang.String"))
                                                              : classString,
                                          classString == null ? (classString = lookupClass("java.lang.String"))
                                                              : classString,
                                          classScavenger == null ? (classScavenger = lookupClass("com.syrorio.jbroker.util.Scavenger"))
                                                                 : classScavenger };
            
            // Arguments must match the parameter order above. getScavenger guarantees the
            // connection receives a running scavenger.
            Object[] args = new Object[] { this, username, password, getScavenger() };
            
            Method method = impl.getDeclaredMethod("createConnection", params);
            
            // Invoking with a null target requires the looked-up method to be static.
            return (Connection)method.invoke(null, args);
        
        } catch (Exception cause) {
            
            // A JMSException is rethrown as it is. An InvocationTargetException is unwrapped, and
            // a JMSException thrown by the target is rethrown directly. Any other target Exception
            // is linked to a new JMSException, while a target Error yields a JMSException with no
            // linked cause. Every remaining exception is wrapped with its cause linked.
            if (cause instanceof JMSException) {
                throw (JMSException)cause;
            } else if (cause instanceof InvocationTargetException) {
                Throwable ex = ((InvocationTargetException)cause).getTargetException();
                
                if (ex instanceof JMSException) {
                    throw (JMSException)ex;
                }
                
                JMSException je = new JMSException("failed to create connection");
                
                if (ex instanceof Exception) {
                    je.setLinkedException((Exception)ex);
                }
                
                throw je;
            }
            
            JMSException je = new JMSException("failed to create connection");
            je.setLinkedException(cause);
            throw je;
        } 
    }

    public String getProtocol() {
        return _protocol;
    }
    
    /**
     * Validates the protocol the same way initialize does, but only _protocol changes; _brokerURL
     * keeps the value initialize built.
     */
    public void setProtocol(String protocol) {
        if (!IIOP_PROTOCOL.equals(protocol) && !IIOP_SSL_PROTOCOL.equals(protocol)) {
            throw new IllegalArgumentException(protocol + " not supported");
        }

        _protocol = protocol;
    }
    

    public String getHost() {
        return _hostName;
    }
    
    /**
     * Unlike initialize, setHost and setPort apply no defaults, so a null host or a zero port is
     * stored and reported as given.
     */
    public void setHost(String hostName) {
        _hostName = hostName;
    }
    
    public int getPort() {
        return _port;
    }

    public void setPort(int port) {
        _port = port;
    }
    
    public JMQServerInfo[] getServers() {
        return _servers;
    }

    /**
     * Stores the given array reference itself; initialize also routes its servers through here.
     */
    public void setServers(JMQServerInfo[] servers) {
        _servers = servers;
    }
    
    public String getClientId() {
        return _clientId;
    }
    
    public void setClientId(String clientId) {
        _clientId = clientId;
    }

    public String getDefaultUserName() {
        return _defaultUser;
    }
    
    public void setDefaultUserName(String defaultUser) {
        _defaultUser = defaultUser;
    }

    public String getDefaultPassword() {
        return _defaultPasswd;
    }

    public void setDefaultPassword(String defaultPasswd) {
        _defaultPasswd = defaultPasswd;
    }
    
    public CipherSuite[] getCipherSuites() {
        return _ciphers;
    }

    public void setCipherSuites(CipherSuite[] suites) {
        _ciphers = suites;
    }
    
    /**
     * Leaves _passPhrase unchanged, so a pass phrase stored earlier by the three-argument form
     * still selects the three-argument manager call.
     */
    public void setCertificateChain(byte[][] certs, byte[] privateKey) {
        _certChain = certs;
        _privateKey = privateKey;
    }

    public void setCertificateChain(byte[][] certs, byte[] privateKey, String passPhrase) {
        _certChain = certs;
        _privateKey = privateKey;
        _passPhrase = passPhrase;
    }

    /**
     * A null array adds nothing. Each element is appended in order, and duplicates are kept.
     */
    public void addCACertificate(byte[][] cert) {
        // the certificate list holds single encoded certificates
        for (int i = 0; cert != null && i < cert.length; i++) {
            _certs.addElement(cert[i]);
        }
    }

    public boolean isClientPull() {
        return _clientPull;
    }

    public void setClientPull(boolean clientPull) {
        _clientPull = clientPull;
    }

    public void setSecureBroker(boolean secureBroker) {
        _secureBroker = secureBroker;
    }

    public boolean isSecureBroker() {
        return _secureBroker;
    }

    /**
     * Subclasses return the class name that getReference records in the JNDI reference.
     */
    protected abstract String getReferenceClassName();

    /**
     * Records protocol, host, port as a decimal string, default credentials, the JMQ version
     * constant and client id. The cluster entry joins each server's toString with commas, so it is
     * added only for a non-null server array, and an empty array yields an empty cluster value.
     */
    public Reference getReference() throws NamingException {

        Reference ref = new Reference(getReferenceClassName(), Constants.OBJECT_FACTORY_CLASS, null);
        ref.add(new StringRefAddr(Constants.PROTOCOL_ADDRTYPE, _protocol));
        ref.add(new StringRefAddr(Constants.HOSTNAME_ADDRTYPE, _hostName));
        ref.add(new StringRefAddr(Constants.PORT_ADDRTYPE, ""+_port));
        ref.add(new StringRefAddr(Constants.USERNAME_ADDRTYPE, _defaultUser));
        ref.add(new StringRefAddr(Constants.PASSWORD_ADDRTYPE, _defaultPasswd));
        ref.add(new StringRefAddr(Constants.VERSION_ADDRTYPE, Constants.JMQ_VERSION));
        ref.add(new StringRefAddr(Constants.CLIENTID_ADDRTYPE, _clientId));
        
        if (_servers != null) {
            String cluster = "";
            for (int i = 0; i < _servers.length; i++) {
                
                cluster += _servers[i].toString();
                if (i != _servers.length - 1) {
                    cluster += ",";
                }
            }

            ref.add(new StringRefAddr(Constants.CLUSTER_ADDRTYPE, cluster));
        }
        
        return ref;
    }

    /**
     * Synchronized, so concurrent createConnection calls share one scavenger. A new one, ticking
     * every CLIENT_SCAV_TICK (5), is started whenever none exists or the previous one is no longer
     * alive.
     */
    private synchronized Scavenger getScavenger() {
         if (_scavenger == null || (_scavenger != null && !_scavenger.isAlive())) {
             _scavenger = new Scavenger(Configuration.CLIENT_SCAV_TICK, "JMS Scavenger");
             _scavenger.start();
         }

         return _scavenger;
    }

    /**
     * Shuts down the scavenger when this factory is finalized, if one was ever started.
     */
    protected void finalize() {
        if (_scavenger != null) {
            _scavenger.shutdown();
        }
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so a missing class escapes
     * createConnection's exception handling as an Error.
     */
    static Class lookupClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cause) {
            throw new NoClassDefFoundError(cause.getMessage());
        }
    }
    
    // Class caches.
    
    static Class classJMQConnectionFactory;
    /**
     * Static caches shared by all factories. Each is null until createConnection first fills it
     * through lookupClass.
     */
    static Class classString;
    static Class classScavenger;
}
