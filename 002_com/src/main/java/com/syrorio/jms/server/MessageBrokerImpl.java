/*
 * Runs the message broker server. The constructor builds everything in a fixed order: ORB socket
 * factory, message store, authentication and realm, scavengers, caches, naming, default
 * destinations, cluster and router peers, thread pool, XA recovery, SSL and an optional config
 * file. Clients get connections from getConnection, which counts them in _connections; they are
 * also grouped per socket in _socket2Cons, so closing a JMQSocket closes its connections. Unique
 * numbers are reserved from the store in blocks, traffic counters are kept here, and scavenge
 * periodically trims the store. SecureMessageBroker forwards to this object but hands out
 * connections whose IORs carry an SSL security policy.
 */
package com.syrorio.jms.server;

import com.syrorio.jbroker.ORBLite;
import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.api.security.CSIv2.ClientAuthInfo;
import com.syrorio.jbroker.api.security.CSIv2.SecureTransportInfo;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicyValue;
import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jbroker.api.security.QualityOfProtection;
import com.syrorio.jbroker.api.security.Realm;
import com.syrorio.jbroker.interceptor.IORInterceptor;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.ORBProperties;
import com.syrorio.jbroker.orb.ORBThread;
import com.syrorio.jbroker.security.AuthenticatedPrincipalImpl;
import com.syrorio.jbroker.security.AuthenticatorImpl;
import com.syrorio.jbroker.security.CSIv2.SecurityIORInterceptor;
import com.syrorio.jbroker.transport.Socket;
import com.syrorio.jbroker.transport.SocketFactory;
import com.syrorio.jbroker.transport.TcpAddress;
import com.syrorio.jbroker.transport.handlers.ThreadPoolHandler;
import com.syrorio.jbroker.util.Scavenger;
import com.syrorio.jms.Constants;
import com.syrorio.jms.api.JMQQueue;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQServerInfo;
import com.syrorio.jms.api.JMQTopic;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import com.syrorio.jms.api.JMQXAQueueConnectionFactory;
import com.syrorio.jms.api.JMQXATopicConnectionFactory;
import com.syrorio.jms.api.admin.JMQSecurityAdmin;
import com.syrorio.jms.cluster.ClusterListener;
import com.syrorio.jms.cluster.Router;
import com.syrorio.jms.core.ClusterInfo;
import com.syrorio.jms.core.HostPort;
import com.syrorio.jms.core.JMQJMSException;
import com.syrorio.jms.core.MessageClient;
import com.syrorio.jms.core.Mode;
import com.syrorio.jms.core.Property;
import com.syrorio.jms.core.RemoteConnection;
import com.syrorio.jms.core.RouterInfo;
import com.syrorio.jms.core._MessageBrokerImplBase;
import com.syrorio.jms.core.otid_t;
import com.syrorio.jms.naming.server.NamingContextBase;
import com.syrorio.jms.security.JMQPermission;
import com.syrorio.jms.server.security.DefaultPrincipalManager;
import com.syrorio.jms.store.Counters;
import com.syrorio.jms.store.DelayQueue;
import com.syrorio.jms.store.DeliveryDesc;
import com.syrorio.jms.store.DestinationCache;
import com.syrorio.jms.store.DestinationDesc;
import com.syrorio.jms.store.MessageStore;
import com.syrorio.jms.store.QueueDesc;
import com.syrorio.jms.store.Transaction;
import com.syrorio.jms.util.KeylongHashMap;
import com.syrorio.jms.util.ThreadPool;
import com.syrorio.jms.util.TimeoutQueue;
import com.syrorio.jms.util.XidImpl;
import com.syrorio.jms.util.XidMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.Principal;
import java.security.acl.Acl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.rmi.CORBA.Stub;

import org.omg.CORBA.LongHolder;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;

/**
 * Acts as the ORB's socket factory (getSocket wraps each accepted socket), as a Scavengable that
 * _scavenger2 runs periodically through scavenge, and as an SCMEventListener whose shutdown events
 * stop the process.
 */
public final class MessageBrokerImpl extends _MessageBrokerImplBase
    implements SocketFactory, Constants, Scavenger.Scavengable, Counters,
    SCMEventListener {
    private final ORBLite _orb;
    private final Properties _props;
    /**
     * Synchronized list of RemoteConnectionImpl objects; checkMaxConnections counts it,
     * checkClientId and listConnections walk it while holding its lock.
     */
    private final List _connections;
    private final MessageStore _store;
    private final DestinationCacheImpl _destCache;
    private final ThreadPool _threadPool;

    /**
     * Maps each underlying java.net.Socket to a Vector of the connections created on it; the same
     * Hashtable is handed to every JMQSocket so that closing a socket can find and close its
     * connections.
     */
    private final Hashtable _socket2Cons;
    private final DurableSubscriberCache _durableSubscribers;

    /**
     * _scavenger is started with no work of its own and is handed out by getScavenger; _scavenger2
     * carries only this broker's scavenge.
     */
    private final Scavenger _scavenger;
    private final Scavenger _scavenger2;

    /**
     * Principal used whenever a caller presents empty credentials; it must exist in the security
     * store or the constructor fails.
     */
    private final Principal _anonymousUser;
    private final BrokerSecurity _brokerSecurity;
    private final JMQSecurityAdminImpl _securityAdmin;
    /**
     * True only when msgsvc.security.enable is "true" ignoring case; read once, so later property
     * changes have no effect.
     */
    private final boolean _securityEnabled;
    /**
     * Connection limit; Integer.MAX_VALUE switches the check off entirely.
     */
    private final int _maxConn;

    /**
     * XidImpl to RemoteConnectionImpl.TxWork for open XA transactions; filled from the store by
     * xa_init and read by recover and scavenge, both of which lock on this map.
     */
    private final XidMap _xids;
    private final DelayQueue _delayQueue;
    private final TimeoutQueue _scheduler;

    /**
     * Set by cluster_init and router_init. _clusterListener, _router, _forwardDests and
     * _routingDests stay null when there are no peers or no topic list.
     */
    private RouterInfo _rinfo;
    private ClusterInfo _info;
    private ClusterListener _clusterListener;
    private Router _router;
    private TreeSet _forwardDests, _routingDests;

    /**
     * Time of the previous scavenge run in milliseconds; starting at 0 makes the first run do the
     * orphan cleanup.
     */
    private long _last;

    /**
     * Built on first call to getSecureBroker and then reused.
     */
    private SecureMessageBroker _secureBroker;

    private AuthenticatorImpl _authenticator;

    /**
     * Name of the error queue from msgsvc.error.queue, or null when that property is absent or
     * blank.
     */
    private String _errQueue;

    /**
     * Cipher-suite setting cached by getQualityOfProtection on first successful build.
     */
    private QualityOfProtection _qop;

    /**
     * True when cluster members are identified by IP address, false for host names; chosen in
     * cluster_init.
     */
    private boolean _byIP;

    private boolean _verbose;
    private boolean _userDebug;
    private static final boolean _debug = false;

    /**
     * Traffic counters by prefix, as the aggregate getters combine them: tt and pt add up to topic
     * traffic, tq and pq to queue traffic, tq and tt to transient traffic, pq and pt to persistent
     * traffic. Tx and Rx count messages, BytesTx and BytesRx count bytes.
     */
    private long _ttTx;
    private long _ttRx;
    private long _ttBytesTx;
    private long _ttBytesRx;

    private long _ptTx;
    private long _ptRx;
    private long _ptBytesTx;
    private long _ptBytesRx;

    private long _tqTx;
    private long _tqRx;
    private long _tqBytesTx;
    private long _tqBytesRx;

    private long _pqTx;
    private long _pqRx;
    private long _pqBytesTx;
    private long _pqBytesRx;

    /**
     * Totals of committed and rolled-back transactions, raised through the inc methods below.
     */
    private long _xaC;
    private long _xaR;

    /**
     * Each counter hands out numbers from a block reserved in the store; its Max is the exclusive
     * end of that block. Max starts at Long.MIN_VALUE, so the first call always reserves a block.
     */
    private long _subcCounter = 0;
    private long _subcCounterMax = Long.MIN_VALUE;
    private long _msgNumCounter = 0;
    private long _msgNumCounterMax = Long.MIN_VALUE;
    private long _xidNumCounter = 0;
    private long _xidNumCounterMax = Long.MIN_VALUE;
    private long _destNumCounter = 0;
    private long _destNumCounterMax = Long.MIN_VALUE;

    /**
     * Block sizes reserved from the store per refill; larger blocks mean fewer store round trips,
     * and any unused part of a block is skipped.
     */
    private static final int SUBS_NUM_INCREMENT = 1000;
    private static final int DEST_NUM_INCREMENT = 1000;
    private static final int MSG_NUM_INCREMENT  = 10000;
    private static final int TXN_NUM_INCREMENT  = 10000;

    /**
     * The steps depend on each other's order: the store must exist before realms and destinations,
     * cluster_init must run before BrokerSecurity and factory_init (they use _clusterListener and
     * _info), and the debug and verbose flags are read only near the end, so info and debug calls
     * made before that print nothing.
     */
    public MessageBrokerImpl(ORBLite orb, Properties props, int maxConn)
        throws JMSException {
        _orb = orb;
        _props = props;
        _maxConn = maxConn;

        ((ThreadPoolHandler)_orb.getConnectionHandler()).setSocketFactory(this);

        // By now the ORB's connection handler already uses this object as its socket factory, so
        // sockets accepted from here on are wrapped as JMQSocket. The store receives this broker
        // as its Counters.
        _store = MessageStore.getStore(_props, this);

        String ver = _store.version();
        // Any store version other than exactly "5.1", including null, stops startup before
        // anything else is built.
        if (!"5.1".equals(ver))
            throw new JMQJMSException("incorrect database version " + ver + " ... please migrate");

        _store.synchronize();

        // INS registry under which $Authenticator, NameService and $MessageBroker are bound.
        InitialReferencesService adapter = _orb.getAdapterRegistry().getINSAdapter().getRegistry();

        _securityEnabled = "true".equalsIgnoreCase(_props.getProperty("msgsvc.security.enable"));

        // createAuthenticator briefly redirects the ORB's ORBDBDirectory property while the
        // authenticator is built, then restores it.
        _authenticator = createAuthenticator(_orb);
        adapter.bind("$Authenticator", _orb.getStubForRemote(_authenticator), false);

        _securityAdmin = new JMQSecurityAdminImpl(_store, _props);

        try {
            _anonymousUser = _securityAdmin.getPrincipal("ANONYMOUS");
        } catch (Exception e) {
            JMSException _e = new JMSException("failed to get anonymous user");
            _e.setLinkedException(e);
            throw _e;
        }

        // Realm choice: a class named by msgsvc.security.realm, built reflectively with its
        // no-argument constructor; otherwise the built-in JMQRealm when the principal manager is a
        // DefaultPrincipalManager; any other manager without a realm property stops startup.
        String realm = _props.getProperty("msgsvc.security.realm");

        Realm rm = null;
        if (realm != null) {
            try {
                rm = (Realm)Class.forName(realm).newInstance();
            } catch (Exception e) {
                JMSException _e = new JMSException("failed to instantiate " + realm);
                _e.setLinkedException(e);
                throw _e;
            }
        } else if (_securityAdmin.getPrincipalManager() instanceof DefaultPrincipalManager) {
            rm = new JMQRealm((DefaultPrincipalManager)_securityAdmin.getPrincipalManager());
        } else {
            throw new JMQJMSException("unable to use built-in authentication with custom principal management; please specify msgsvc.security.realm in the server's property file");
        }

        // Registered as "JMQRealm", the same name that ClientAuthInfo names in secure IORs built
        // by getSecureBroker and secureConnection.
        _authenticator.getRealmRegistry().addRealm("JMQRealm", rm);

        _scavenger = new Scavenger(5, "JMS Scavenger");
        _scavenger.start();

        _scavenger2 = new Scavenger(5, "JMS Message Store Scavenger");
        // Registers this broker so that _scavenger2 calls scavenge, passing 30 as the interval
        // argument.
        _scavenger2.add(this, 30);
        _scavenger2.start();

        _destCache = new DestinationCacheImpl(this);
        _delayQueue = new DelayQueue();
        _scheduler = new TimeoutQueue();

        _durableSubscribers = new DurableSubscriberCache(this);

        _connections = Collections.synchronizedList(new ArrayList());
        _socket2Cons = new Hashtable();

        // Naming is on unless msgsvc.naming.enable is exactly "false" ignoring case; a missing
        // property leaves it on.
        boolean naming = "false".equalsIgnoreCase(_props.getProperty("msgsvc.naming.enable")) ? false : true;

        NamingContextBase context = null;
        if (naming) {
            context = new NamingContextBase(_orb);
            adapter.bind("NameService", context, false);
        } else
            System.out.println("naming service disabled");

        // Creates the system and default destinations before router_init, which may add the error
        // queue through the same createQueue path.
        initializeMessageStore();

        cluster_init();

        _brokerSecurity = new BrokerSecurity(_securityAdmin, _clusterListener);

        router_init();

        if (naming)
            factory_init(context);

        // A missing msgsvc.maxthreads means 0; a negative or non-numeric value such as "-3" or
        // "ten" also becomes 0, with a warning.
        String n = _props.getProperty("msgsvc.maxthreads");
        if (n == null)
            n = "0";

        int amount = 0;
        try {
            amount = Integer.parseInt(n);
            if (amount < 0)
                throw new NumberFormatException();
        } catch (NumberFormatException e) {
            amount = 0;
            System.err.println("invalid value for msgsvc.maxthreads; defaulting to " + amount);
        }

        _threadPool = new ThreadPool(amount);

        adapter.bind("$MessageBroker", this, false);

        // Built only for its effect on the ORB and this broker; the reference is not kept.
        new JMQManageable(_orb, this);

        // The map is created here and immediately filled by xa_init with the transactions the
        // store still holds.
        _xids = new XidMap();

        xa_init();

        SCMEventManager.getInstance().addSCMEventListener(this);

        // Boolean.valueOf is true only for "true" ignoring case, so any other value or a missing
        // property leaves debug and verbose output off.
        String s = props.getProperty("msgsvc.debug");
        if (s == null)
            s = "false";
        _userDebug = Boolean.valueOf(s).booleanValue();

        s = props.getProperty("msgsvc.verbose");
        if (s == null)
            s = "false";
        _verbose = Boolean.valueOf(s).booleanValue();

        // SSL and the config file come last; both may read _verbose, which is set just above.
        ssl_init();

        config_init();
    }

    /**
     * Prints msg only when msgsvc.verbose was true.
     */
    private void info(String msg) {
        if (_verbose)
            System.out.println(msg);
    }

    /**
     * debug(String) and debug(Throwable) print only when msgsvc.debug was true.
     */
    private void debug(String msg) {
        if (_userDebug)
            System.out.println(msg);
    }

    private void debug(Throwable e) {
        if (_userDebug)
            e.printStackTrace();
    }

    public AuthenticatorImpl getAuthenticator() {
        return _authenticator;
    }

    /**
     * Null when no error queue was configured.
     */
    public String getErrorQueue() {
        return _errQueue;
    }


    /**
     * Event IDs 1 to 4 each shut the broker down and end the JVM with status 0; any other ID is
     * ignored.
     */
    public void handleSCMEvent(SCMEvent scmEvent) {
        if (scmEvent.getID() == 1) {
            shutdown();
            System.exit(0);
        } else if (scmEvent.getID() == 2) {
            shutdown();
            System.exit(0);
        } else if (scmEvent.getID() == 3) {
            shutdown();
            System.exit(0);
        } else if (scmEvent.getID() == 4) {
            shutdown();
            System.exit(0);
        }
    }

    /**
     * Access to the open XA transaction map; these four methods add no locking of their own beyond
     * what XidMap provides.
     */
    void putTxWork(XidImpl xid, RemoteConnectionImpl.TxWork tx) {
        _xids.put(xid, tx);
    }

    RemoteConnectionImpl.TxWork getTxWork(XidImpl xid) {
        return (RemoteConnectionImpl.TxWork)_xids.get(xid);
    }

    void removeTxWork(XidImpl xid) {
        _xids.remove(xid);
    }

    int countTxWork() {
        return _xids.size();
    }

    /**
     * Takes a snapshot of the open transaction IDs while holding the _xids lock, converting each
     * XidImpl with toJTS; the array is sized from the map inside the same lock, so every slot is
     * filled.
     */
    otid_t[] recover() throws JMSException {
        otid_t[] ids;
        synchronized(_xids) {
            int i = 0;
            ids = new otid_t[_xids.size()];
            XidImpl xid;
            for (Iterator it = _xids.keySet().iterator(); it.hasNext(); ) {
                xid = (XidImpl)it.next();
                ids[i++] = xid.toJTS();
            }
        }

        return ids;
    }

    /**
     * Picks a writable directory for ORBDBDirectory: the current directory if it is writable and a
     * realms subdirectory exists or can be made there, otherwise the system temp directory. The
     * property holds that value only while AuthenticatorImpl is constructed and is then put back
     * to its earlier value, or removed if it had none.
     */
    private AuthenticatorImpl createAuthenticator(ORBLite orb) {
        ORBProperties orbProps = _orb.get_properties();
        // Earlier value of the property, saved so it can be restored after construction.
        String beforeCWD = orbProps.get("ORBDBDirectory");
        boolean error = false;
        File cwd = null;

        try {
            cwd = new File(".");
            if (!cwd.canWrite()) {
                error = true;
            } else {
                File realmDir = new File(cwd, "realms");
                if (!realmDir.exists() && !realmDir.mkdir())
                    error = true;
            }
        } catch (Exception e) {
            error = true;
        }

        if (!error) {
            orbProps.put("ORBDBDirectory", ".");
        } else {
            try {
                // Creating and then deleting a temporary file is used only to learn the temp
                // directory's path.
                File tmpFile = File.createTempFile("jmq", null);
                cwd = tmpFile.getParentFile();
                tmpFile.delete();
                orbProps.put("ORBDBDirectory", cwd.getAbsolutePath());
            } catch (IOException e1) {
                // Thrown unchecked, so it escapes the constructor without being wrapped in a
                // JMSException.
                throw new RuntimeException("unable to create temporary file; please start jBroker MQ from a directory with write permissions");
            }
        }

        AuthenticatorImpl authenticator = new AuthenticatorImpl(orb);

        if (beforeCWD == null)
            orbProps.getProperties().remove("ORBDBDirectory");
        else
            orbProps.put("ORBDBDirectory", beforeCWD);

        // don't leave it behind
        try {
            // File.delete removes only an empty directory, so a realms directory that holds files
            // stays; any failure here is ignored.
            new File(cwd, "realms").delete();
        } catch (Throwable t) {}

        return authenticator;
    }

    /**
     * Null when msgsvc.name is not set.
     */
    public String getName() throws JMSException {
        return _props.getProperty("msgsvc.name");
    }

    public ClusterInfo getClusterInfo() {
        return _info;
    }

    public RouterInfo getRouterInfo() {
        return _rinfo;
    }

    public DelayQueue getDelayQueue() {
        return _delayQueue;
    }

    public TimeoutQueue getScheduler() {
        return _scheduler;
    }

    public TreeSet getForwardDestinations() {
        return _forwardDests;
    }

    public TreeSet getRoutingDestinations() {
        return _routingDests;
    }

    /**
     * Works on a clone so the removals never touch the live _props; passwords, realm, security
     * manager and authorization, and certificate settings are dropped before the remaining entries
     * go to a remote caller. The array is sized after the removals, and its order follows the
     * Hashtable's iteration order.
     */
    public Property[] getProperties() throws JMSException {
        Properties props = (Properties)_props.clone();
        Property[] p;

        props.remove("msgsvc.jdbc.password");
        props.remove("msgsvc.ssl.password");
        props.remove("msgsvc.security.realm");
        props.remove("msgsvc.security.manager");
        props.remove("msgsvc.security.authorization");
        props.remove("msgsvc.ssl.certificate");
        props.remove("msgsvc.ssl.client.certificate");

        p = new Property[props.size()];
        int i = 0;
        String key, value;
        for (Iterator it = props.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry)it.next();
            key = (String)entry.getKey();
            value = (String)entry.getValue();
            p[i++] = new Property(key, value);
        }

        return p;
    }

    /**
     * Returns the live Properties object itself, with the sensitive entries that getProperties
     * strips still present.
     */
    public Properties getBrokerProperties() throws JMSException {
        return _props;
    }

    public DurableSubscriberCache getDurableSubscriberCache() {
        return _durableSubscribers;
    }

    public Scavenger getScavenger() {
        return _scavenger;
    }

    public MessageStore getMessageStore() {
        return _store;
    }

    public ThreadPool getThreadPool() {
        return _threadPool;
    }

    public ORBLite getORB() {
        return _orb;
    }

    public DestinationCache getDestinationCache() {
        return _destCache;
    }

    /**
     * Hands out an ORB stub for the BrokerSecurity wrapper; getSecurityAdminDelegate returns the
     * underlying JMQSecurityAdminImpl instead.
     */
    public Stub getSecurityAdmin() {
        return _orb.getStubForRemote(_brokerSecurity);
    }

    public JMQSecurityAdmin getSecurityAdminDelegate() {
        return _securityAdmin;
    }

    public ClusterListener getClusterListener() {
        return _clusterListener;
    }

    public Router getRouter() { return _router; }

    /**
     * Transient-topic counters. All the inc methods here do an unlocked += with no sign check, so
     * a negative n lowers the count.
     */
    final void inc_ttTx(long n) {
        _ttTx += n;
    }

    final void inc_ttRx(long n) {
        _ttRx += n;
    }

    final void inc_ttBytesTx(long n) {
        _ttBytesTx += n;
    }

    final void inc_ttBytesRx(long n) {
        _ttBytesRx += n;
    }

    final long get_ttTx() {
        return _ttTx;
    }

    final long get_ttRx() {
        return _ttRx;
    }

    final long get_ttBytesTx() {
        return _ttBytesTx;
    }

    final long get_ttBytesRx() {
        return _ttBytesRx;
    }

    /**
     * Persistent-topic counters.
     */
    final void inc_ptTx(long n) {
        _ptTx += n;
    }

    final void inc_ptRx(long n) {
        _ptRx += n;
    }

    final void inc_ptBytesTx(long n) {
        _ptBytesTx += n;
    }

    final void inc_ptBytesRx(long n) {
        _ptBytesRx += n;
    }

    final long get_ptTx() {
        return _ptTx;
    }

    final long get_ptRx() {
        return _ptRx;
    }

    final long get_ptBytesTx() {
        return _ptBytesTx;
    }

    final long get_ptBytesRx() {
        return _ptBytesRx;
    }

    /**
     * Transient-queue counters.
     */
    final void inc_tqTx(long n) {
        _tqTx += n;
    }

    final void inc_tqRx(long n) {
        _tqRx += n;
    }

    final void inc_tqBytesTx(long n) {
        _tqBytesTx += n;
    }

    final void inc_tqBytesRx(long n) {
        _tqBytesRx += n;
    }

    final long get_tqTx() {
        return _tqTx;
    }

    final long get_tqRx() {
        return _tqRx;
    }

    final long get_tqBytesTx() {
        return _tqBytesTx;
    }

    final long get_tqBytesRx() {
        return _tqBytesRx;
    }

    /**
     * Persistent-queue counters.
     */
    final void inc_pqTx(long n) {
        _pqTx += n;
    }

    final void inc_pqRx(long n) {
        _pqRx += n;
    }

    final void inc_pqBytesTx(long n) {
        _pqBytesTx += n;
    }

    final void inc_pqBytesRx(long n) {
        _pqBytesRx += n;
    }

    final long get_pqTx() {
        return _pqTx;
    }

    final long get_pqRx() {
        return _pqRx;
    }

    final long get_pqBytesTx() {
        return _pqBytesTx;
    }

    final long get_pqBytesRx() {
        return _pqBytesRx;
    }

    /**
     * Totals raised by callers after each commit or rollback; num is added as given.
     */
    public void incCommittedTransactions(long num) {
        _xaC += num;
    }

    public void incRolledBackTransactions(long num) {
        _xaR += num;
    }

    public long getCommittedTransactions() {
        return _xaC;
    }

    public long getRolledBackTransactions() {
        return _xaR;
    }

    /**
     * Aggregates by destination kind: queue sums pq and tq, topic sums pt and tt; for example 5
     * persistent and 3 transient queue sends give get_queueTx 8.
     */
    final long get_queueTx() {
        return _pqTx + _tqTx;
    }

    final long get_queueRx() {
        return _pqRx + _tqRx;
    }

    final long get_queueBytesTx() {
        return _pqBytesTx + _tqBytesTx;
    }

    final long get_queueBytesRx() {
        return _pqBytesRx + _tqBytesRx;
    }

    final long get_topicTx() {
        return _ptTx + _ttTx;
    }

    final long get_topicRx() {
        return _ptRx + _ttRx;
    }

    final long get_topicBytesTx() {
        return _ptBytesTx + _ttBytesTx;
    }

    final long get_topicBytesRx() {
        return _ptBytesRx + _ttBytesRx;
    }

    /**
     * Aggregates by delivery kind: transient sums tq and tt, persistent sums pq and pt.
     */
    final long get_transientTx() {
        return _tqTx + _ttTx;
    }

    final long get_transientRx() {
        return _tqRx + _ttRx;
    }

    final long get_transientBytesTx() {
        return _tqBytesTx + _ttBytesTx;
    }

    final long get_transientBytesRx() {
        return _tqBytesRx + _ttBytesRx;
    }

    final long get_persistentTx() {
        return _pqTx + _ptTx;
    }

    final long get_persistentRx() {
        return _pqRx + _ptRx;
    }

    final long get_persistentBytesTx() {
        return _pqBytesTx + _ptBytesTx;
    }

    final long get_persistentBytesRx() {
        return _pqBytesRx + _ptBytesRx;
    }

    /**
     * Grand totals, queue plus topic, which together cover all four counter groups.
     */
    final long get_Tx() {
        return get_queueTx() + get_topicTx();
    }

    final long get_Rx() {
        return get_queueRx() + get_topicRx();
    }

    final long get_BytesTx() {
        return get_queueBytesTx() + get_topicBytesTx();
    }

    final long get_BytesRx() {
        return get_queueBytesRx() + get_topicBytesRx();
    }

    public boolean identifyByIP() {
        return _byIP;
    }

    /**
     * Parses msgsvc.cluster.identification and msgsvc.cluster.members into _info. Each member is a
     * host:port entry; entries that resolve to this broker are skipped, and loopback names are
     * replaced by this host's identity. The cluster listener and topic list are set up only when
     * at least one member remains.
     */
    void cluster_init() throws JMSException {
        String s = _props.getProperty("msgsvc.cluster.identification");
        // Missing or empty defaults to "IP". The length test runs before trim, so a value of only
        // spaces trims to "" and is rejected as unsupported.
        if (s == null || s.length() == 0)
            s = "IP";
        s = s.trim();

        if ("IP".equalsIgnoreCase(s))
            _byIP = true;
        else if ("hostname".equalsIgnoreCase(s))
            _byIP = false;
        else
            throw new JMSException("the msgsvc.cluster.identification property has an unsupported value");

        ArrayList listHP = new ArrayList();
        s = _props.getProperty("msgsvc.cluster.members");
        if (s == null)
            s = "";

        // Both comma and space separate entries, so "a:1, b:2" yields two tokens and "a:1 b:2"
        // does too.
        StringTokenizer st = new StringTokenizer(s, ", ");

        while (st.hasMoreTokens()) {
            String broker = st.nextToken().trim();
            if (broker.length() == 0)
                continue;

            HostPort HP;
            String host, port;

            // Splits at the first colon: "host" or "host:" is malformed, and "host:1:2" gets port
            // "1:2", which the later parseInt rejects.
            int i = broker.indexOf(":");
            if (i == -1 || broker.length() <= (i+1))
                throw new JMQJMSException("malformed broker URL " +
                                          broker + " in " +
                                          "msgsvc.cluster.members" + " property");
            host = broker.substring(0, i);
            port = broker.substring(i+1);

            if (_byIP) {
                int n = 0;
                for (int j = 0; j < 4; j++) {
                    int k;
                    if (j == 3)
                        k = host.length();
                    else
                        k = host.indexOf('.', n);

                    if (k == -1)
                        throw new JMSException("host '" + host + "' in " +
                                               "msgsvc.cluster.members" +
                                               " property is not an IP address");
                    String oct = host.substring(n, k);
                    try {
                        int m = Integer.parseInt(oct);
                        if (m < 0 || m > 255)
                            throw new NumberFormatException();
                    } catch (NumberFormatException e) {
                        throw new JMSException("host '" + host + "' in " +
                                               "msgsvc.cluster.members" +
                                               " property is not an IP address: " + oct);
                    }

                    n = k+1;
                }
            }

            // Only entries on this broker's own msgsvc.port can be this broker. Literal
            // "localhost" is skipped at once; other hosts are skipped when any of their addresses
            // equals any address of the local host name. An unresolvable host stops startup.
            if (port.equals(_props.getProperty("msgsvc.port"))) {
                if (host.equals("localhost")) {
                    System.err.println("ignoring " + host + ":" + port +
                                       " in " + "msgsvc.cluster.members" +
                                       " property as it this broker");
                    continue;
                }

                /*
                 * Is this the cluster entry for this broker?
                 */
                try {
                    InetAddress[] broadcastAddresses =
                        InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
                    InetAddress[] otherAddresses = InetAddress.getAllByName(host);

                    boolean skip = false;
                    // The inner break ends only the inner loop; the !skip test ends the outer one.
                    for (int j = 0; j < broadcastAddresses.length && !skip; j++) {
                        for (int k = 0; k < otherAddresses.length; k++) {
                            if (broadcastAddresses[j].equals(otherAddresses[k])) {
                                System.err.println("ignoring " + host + ":" +
                                                   port + " in " +
                                                   "msgsvc.cluster.members" +
                                                   " property as it this broker");
                                skip = true;
                                break;
                            }
                        }
                    }
		    
                    if (skip)
                        continue;
                } catch (UnknownHostException e) {
                    throw new JMQJMSException("unknown host " + host + " in " +
                                              "msgsvc.cluster.members" + " property");
                }
            }

            try {
                if (host.equals("localhost") || host.equals("127.0.0.1"))
                    host = _byIP ? InetAddress.getLocalHost().getHostAddress() : InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                throw new JMQJMSException("failed to resolve host name for 'localhost'");
            }

            try {
                // The port must parse as an int; no range check is made.
                HP = new HostPort(host, Integer.parseInt(port));
            } catch (NumberFormatException e) {
                throw new JMQJMSException("invalid port in broker URL " +
                                          broker + " in " + "msgsvc.cluster.members" +
                                          " property");
            }

            listHP.add(HP);
        }

        HostPort[] servers = (HostPort[])listHP.toArray(new HostPort[listHP.size()]);

        // Topics start empty and are filled below only when msgsvc.cluster.topics is present.
        _info = new ClusterInfo(servers, new String[] {});

        if (servers.length > 0) {
            s = _props.getProperty("msgsvc.cluster.topics");

            // A present but blank property still creates an empty _forwardDests. The TreeSet sorts
            // and removes duplicates, so "b, a, b" gives topics {"a", "b"}.
            if (s != null) {
                _forwardDests = new TreeSet();
                String topic;
                st = new StringTokenizer(s, ", ");

                while (st.hasMoreTokens()) {
                    topic = st.nextToken().trim();

                    if (topic.length() == 0)
                        continue;

                    _forwardDests.add(topic);
                }

                _info.topics = new String[_forwardDests.size()];
                int i = 0;
                for (Iterator it = _forwardDests.iterator(); it.hasNext(); )
                    _info.topics[i++] = (String)it.next();
            }

            // With no remaining members the listener stays null, and BrokerSecurity and shutdown
            // receive that null.
            _clusterListener = new ClusterListener(this, _info);
        }

    }

    /**
     * Parses msgsvc.router.targets like cluster_init parses members, but without the IP-format
     * check. Self-detection also accepts equal host names, and loopback always becomes the host
     * name. _router is built whenever a target remains, with _routingDests null if no topics are
     * given. The error queue is created at the end whether or not there are targets.
     */
    void router_init() throws JMSException {
        ArrayList listHP = new ArrayList();
        String s = _props.getProperty("msgsvc.router.targets");
        if (s == null)
            s = "";

        StringTokenizer st = new StringTokenizer(s, ", ");

        while (st.hasMoreTokens()) {
            String broker = st.nextToken().trim();
            if (broker.length() == 0)
                continue;

            HostPort HP;
            String host, port;

            int i = broker.indexOf(":");
            if (i == -1 || broker.length() <= (i+1))
                throw new JMQJMSException("malformed broker URL " +
                                          broker + " in " +
                                          "msgsvc.router.targets" + " property");
            host = broker.substring(0, i);
            port = broker.substring(i+1);

            if (port.equals(_props.getProperty("msgsvc.port"))) {
                if (host.equals("localhost")) {
                    System.err.println("ignoring " + host + ":" + port +
                                       " in " + "msgsvc.router.targets" +
                                       " property as it this broker");
                    continue;
                }

                /*
                 * Is this the router entry for this broker?
                 */
                try {
                    InetAddress[] broadcastAddresses =
                        InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
                    InetAddress[] otherAddresses = InetAddress.getAllByName(host);

                    boolean skip = false;
                    for (int j = 0; j < broadcastAddresses.length && !skip; j++) {
                        // An entry counts as this broker when either the textual address or the
                        // host name matches any local address.
                        String addr = broadcastAddresses[j].getHostAddress();
                        String name = broadcastAddresses[j].getHostName();

                        for (int k = 0; k < otherAddresses.length; k++) {
                            if (addr.equals(otherAddresses[k].getHostAddress()) ||
                                name.equals(otherAddresses[k].getHostName())) {
                                System.err.println("ignoring " + host + ":" +
                                                   port + " in " +
                                                   "msgsvc.router.targets" +
                                                   " property as it this broker");
                                skip = true;
                                break;
                            }
                        }
                    }

                    if (skip)
                        continue;

                } catch (UnknownHostException e) {
                    throw new JMQJMSException("unknown host " + host + " in " +
                                              "msgsvc.router.targets" + " property");
                }
            }


            try {
                if (host.equals("localhost") || host.equals("127.0.0.1"))
                    host = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                throw new JMQJMSException("failed to resolve host name for 'localhost'");
            }

            try {
                HP = new HostPort(host, Integer.parseInt(port));
            } catch (NumberFormatException e) {
                throw new JMQJMSException("invalid port in broker URL " +
                                          broker + " in " + "msgsvc.router.targets" +
                                          " property");
            }

            listHP.add(HP);
        }

        HostPort[] targets = (HostPort[])listHP.toArray(new HostPort[listHP.size()]);

        _rinfo = new RouterInfo(targets, new String[] {});

        if (targets.length > 0) {
            s = _props.getProperty("msgsvc.router.topics");

            // Unlike cluster_init, a blank topics property here leaves _routingDests null.
            if (s != null && s.trim().length() > 0) {
                _routingDests = new TreeSet();
                String topic;
                st = new StringTokenizer(s, ", ");

                while (st.hasMoreTokens()) {
                    topic = st.nextToken().trim();

                    if (topic.length() == 0)
                        continue;

                    _routingDests.add(topic);
                }

                _rinfo.topics = new String[_routingDests.size()];
                int i = 0;
                for (Iterator it = _routingDests.iterator(); it.hasNext(); )
                    _rinfo.topics[i++] = (String)it.next();
            }

            _router = new Router(this, targets, _routingDests);
        }

        /*
         * Create the error queue
         */
        s = _props.getProperty("msgsvc.error.queue");
        // _errQueue keeps the value untrimmed, so " errs " is stored with its spaces; createQueue
        // returns the existing queue when the store already has one by that name.
        if (s != null && s.trim().length() > 0) {
            _errQueue = s;
            createQueue(s, null);
        }
    }

    /**
     * Builds a readable dump; for two servers and one topic the result is "ClusterInfo\n
     * servers={h1:7000,h2:7001}\n  topics={t}", with commas only between items.
     */
    public static String toString(ClusterInfo info) {
        String cluster = "ClusterInfo\n";
        cluster += "  servers={";
        for (int i = 0; i < info.servers.length; i++) {
            cluster += info.servers[i].host + ":" + info.servers[i].port;
            if (i != info.servers.length - 1)
                cluster += ",";
        }
        cluster += "}\n  topics={";
        for (int i = 0; i < info.topics.length; i++) {
            cluster += info.topics[i];
            if (i != info.topics.length - 1)
                cluster += ",";
        }
        cluster += "}";

        return cluster;
    }

    /**
     * Wraps any lookup failure as a JMQJMSException carrying only the original message.
     */
    private static final String getLocalHostAddress() throws JMQJMSException {
        try {
            return java.net.InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            throw new JMQJMSException(e.getMessage());
        }
    }

    void factory_init(NamingContextBase context) throws JMSException {
        String host;
        int port;
        TcpAddress addr = (TcpAddress)_orb.getAddresses()[0];

        host = addr.getInetAddress().getHostAddress();

        if (host.equals("0.0.0.0"))
            host = getLocalHostAddress();

        port = addr.getPort();

        JMQServerInfo[] servers = new JMQServerInfo[_info.servers.length];
        for (int i = 0; i < servers.length; i++)
            servers[i] = new JMQServerInfo(_info.servers[i].host, _info.servers[i].port);

        Hashtable tfactories = new Hashtable();
        Hashtable qfactories = new Hashtable();

        // Each table always starts with "connectionFactory" and "xaConnectionFactory", so
        // configured names may not reuse them.
        tfactories.put("connectionFactory",
                       new JMQTopicConnectionFactory("iiop", host, "", port, servers));
        tfactories.put("xaConnectionFactory",
                       new JMQXATopicConnectionFactory("iiop", host, "", port, servers));

        qfactories.put("connectionFactory",
                       new JMQQueueConnectionFactory("iiop", host, "", port, servers));
        qfactories.put("xaConnectionFactory",
                       new JMQXAQueueConnectionFactory("iiop", host, "", port, servers));

        // Each property is a comma or space list of name[:clientID[:user[:password]]]. For
        // "qf:cid:bob:pw" this gives name qf, client ID cid, user bob and password pw; "qf" alone
        // gives client ID "" and null user and password.
        String[] properties = new String[] {
            _props.getProperty("msgsvc.factory.queue"), _props.getProperty("msgsvc.factory.topic"),
            _props.getProperty("msgsvc.factory.xa.queue"), _props.getProperty("msgsvc.factory.xa.topic")
        };

        // hlist pairs each property with its target table: the plain and XA queue factories share
        // qfactories, and the topic ones share tfactories, so a queue and an XA queue factory with
        // the same name collide.
        Hashtable[] hlist = new Hashtable[] {
            qfactories, tfactories, qfactories, tfactories
        };

        for (int i = 0; i < properties.length; i++) {
            if (properties[i] == null)
                continue;
            StringTokenizer st = new StringTokenizer(properties[i], ", ");
            while (st.hasMoreTokens()) {
                String binding = st.nextToken().trim();
                if (binding.length() == 0)
                    continue;

                // StringTokenizer skips empty tokens, so "qf::bob" makes bob the client ID, not
                // the user.
                StringTokenizer sub = new StringTokenizer(binding, ":");
                if (!sub.hasMoreTokens())
                    throw new JMQJMSException("connection factory property " +
                                              properties[i] + " is malformed");
                String name = sub.nextToken();
                String clientID = "";
                if (sub.hasMoreTokens())
                    clientID = sub.nextToken();

                String user = sub.hasMoreTokens() ? sub.nextToken() : null;
                String passwd= sub.hasMoreTokens() ? sub.nextToken() : null;

                if (hlist[i].get(name) != null)
                    throw new JMQJMSException("connection factory " + name +
                                              " in " + properties[i] + " already exists");
                // The index picks the factory class: 0 queue, 1 topic, 2 XA queue, 3 XA topic.
                switch (i) {
                    case 0:
                        qfactories.put(name, new JMQQueueConnectionFactory("iiop", host, clientID, port, user, passwd, servers)); break;
                    case 1:
                        tfactories.put(name, new JMQTopicConnectionFactory("iiop", host, clientID, port, user, passwd, servers)); break;
                    case 2:
                        qfactories.put(name, new JMQXAQueueConnectionFactory("iiop", host, clientID, port, user, passwd, servers)); break;
                    case 3:
                        tfactories.put(name, new JMQXATopicConnectionFactory("iiop", host, clientID, port, user, passwd, servers)); break;
                }
            }
        }

        context.setupSystemNameSpace(_store, _destCache, tfactories, qfactories);
    }

    /**
     * Returns the next consumer number from the reserved block. Example: if the store returns
     * 5000, the counter becomes 5000 and max 6000; the next calls return 5001 up to 5999, and the
     * call that reaches 6000 reserves a new block. Each of the four number methods passes its own
     * selector to getNextUniqueID (2 here), so their sequences are reserved separately.
     */
    public synchronized long getNextConsumerNumber() throws JMQJMSException {
        if (++_subcCounter >= _subcCounterMax) {
            _subcCounter = _store.getNextUniqueID(SUBS_NUM_INCREMENT, 2);
            _subcCounterMax = _subcCounter + (long)SUBS_NUM_INCREMENT;
        }

        return _subcCounter;
    }

    /**
     * Same block scheme for message numbers, with blocks of 10000; scavenge also reads
     * _msgNumCounter directly.
     */
    public synchronized long getNextMessageNumber() throws JMQJMSException {
        if (++_msgNumCounter >= _msgNumCounterMax) {
            _msgNumCounter = _store.getNextUniqueID(MSG_NUM_INCREMENT, 1);
            _msgNumCounterMax = _msgNumCounter + (long)MSG_NUM_INCREMENT;
        }

        return _msgNumCounter;
    }

    /**
     * Same block scheme for transaction numbers, with blocks of 10000.
     */
    public synchronized long getNextTransactionNumber() throws JMQJMSException {
        if (++_xidNumCounter >= _xidNumCounterMax) {
            _xidNumCounter = _store.getNextUniqueID(TXN_NUM_INCREMENT, 4);
            _xidNumCounterMax = _xidNumCounter + (long)TXN_NUM_INCREMENT;
        }

        return _xidNumCounter;
    }

    /**
     * Same block scheme for destination numbers, with blocks of 1000.
     */
    public synchronized long getNextDestinationNumber() throws JMQJMSException {
        if (++_destNumCounter >= _destNumCounterMax) {
            _destNumCounter = _store.getNextUniqueID(DEST_NUM_INCREMENT, 3);
            _destNumCounterMax = _destNumCounter + (long)DEST_NUM_INCREMENT;
        }

        return _destNumCounter;
    }

    /**
     * Builds the secure broker once, under this object's lock. Security and SSL must both be
     * enabled. Its IOR is run through SecurityIORInterceptor with a policy carrying the cipher
     * suites, host, client-certificate requirement and the JMQRealm realm. Every failure,
     * including the two enable checks, surfaces as "failed to get secure broker" with the cause
     * linked.
     */
    public synchronized org.omg.CORBA.Object getSecureBroker() throws JMSException {
        try {
        if (_secureBroker == null) {
            if (!"true".equalsIgnoreCase(_props.getProperty("msgsvc.security.enable")))
                throw new JMSSecurityException("jBroker MQ server is not secure");
            if (!"true".equalsIgnoreCase(_props.getProperty("msgsvc.ssl.enable")))
                throw new JMSSecurityException("jBroker MQ server is not configured for SSL");

            _secureBroker = new SecureMessageBroker(this);

            IOR ior = _orb.object_to_ior(_secureBroker);

            IORInterceptor[] interceptors = new IORInterceptor[] {
                new SecurityIORInterceptor()
            };

            // Client certificates are required only when msgsvc.ssl.client.certificate is "true"
            // ignoring case.
            boolean needsClientCert = "true".equalsIgnoreCase(_props.getProperty("msgsvc.ssl.client.certificate"));
            QualityOfProtection qop = getQualityOfProtection();

            SecureTransportInfo sti = new SecureTransportInfo(qop,
                                                              ior.getIOPProfile().host(),
                                                              0, false, needsClientCert, false);

            ClientAuthInfo cai = new ClientAuthInfo("JMQRealm", false);

            org.omg.CORBA.Any a = _orb.create_any();
            a.insert_Value(new SecurityPolicyValue(sti, cai, true));

            Policy[] policies = new Policy[] {
                (SecurityPolicy)_orb.create_policy(1245839361, a)
            };

            ior.runInterceptors(interceptors, _secureBroker, policies);
            // After the interceptors run, the profile's port is set to 0 and its encoded data is
            // rebuilt from the changed profile.
            ior.getIOPProfile().port(0);
            ior.getIOPProfile().createProfileData(true);

            info("created secure message broker");
        }
        } catch (Exception e) {
            JMSSecurityException _e = new JMSSecurityException("failed to get secure broker");
            _e.setLinkedException(e);
            throw _e;
        }

        return _secureBroker;
    }

    /**
     * Turns msgsvc.ssl.cipher.suites into a QualityOfProtection and caches it. A missing or blank
     * value means CONFIDENTIALITY. Otherwise each token must name a public static field of
     * CipherSuite holding either one suite or an array of suites. _qop is assigned only at the
     * end, so a failed parse is retried on the next call.
     */
    private synchronized QualityOfProtection getQualityOfProtection() throws JMSException {
        if (_qop == null) {
            String s = _props.getProperty("msgsvc.ssl.cipher.suites");

            if (s == null || s.trim().length() == 0) {
                _qop = QualityOfProtection.CONFIDENTIALITY;
                return _qop;
            }

            StringTokenizer st = new StringTokenizer(s, ", ");
            ArrayList list = new ArrayList();

            while (st.hasMoreTokens()) {
                String name = st.nextToken().trim();

                try {
                    Object o = CipherSuite.class.getField(name).get(null);

                    if (o instanceof CipherSuite)
                        list.add((CipherSuite)o);
                    else if (o instanceof CipherSuite[]) {
                        // Array constants are merged, skipping suites already in the list, so
                        // naming two overlapping groups adds each shared suite once.
                        CipherSuite[] suites = (CipherSuite[])o;
                        for (int i = 0; i < suites.length; i++) {
                            if (!list.contains(suites[i]))
                                list.add(suites[i]);
                        }
                    }
                    else
                        throw new RuntimeException(name + " is not a cipher suite constant in " + CipherSuite.class.toString());
                } catch (NoSuchFieldException e) {
                    // An unknown field name is reported directly; any other failure, including a
                    // field of the wrong type, is wrapped as "failed to get cipher suite value".
                    throw new JMSException(name + " not a valid cipher suite");
                } catch (Exception e) {
                    JMSException _e = new JMSException("failed to get cipher suite value");
                    _e.setLinkedException(e);
                    throw _e;
                }
            }

            CipherSuite[] suites = new CipherSuite[list.size()];
            _qop = new QualityOfProtection((CipherSuite[])list.toArray(suites));
        }

        return _qop;
    }

    /**
     * Applies to a connection's IOR the same SSL policy that getSecureBroker applies to the secure
     * broker, then prints the IOR when verbose.
     */
    private void secureConnection(RemoteConnection connection) throws PolicyError, JMSException {
        IOR ior = _orb.object_to_ior(connection);

        IORInterceptor[] interceptors = new IORInterceptor[] {
            new SecurityIORInterceptor()
        };

        boolean needsClientCert = "true".equalsIgnoreCase(_props.getProperty("msgsvc.ssl.client.certificate"));

        QualityOfProtection qop = getQualityOfProtection();

        SecureTransportInfo sti = new SecureTransportInfo(qop,
                                                          ior.getIOPProfile().host(),
                                                          0, false, needsClientCert, false);

        ClientAuthInfo cai = new ClientAuthInfo("JMQRealm", false);

        org.omg.CORBA.Any a = _orb.create_any();
        a.insert_Value(new SecurityPolicyValue(sti, cai, true));

        ior.runInterceptors(interceptors, connection,
                            new Policy[] { (SecurityPolicy)_orb.create_policy(1245839361, a) });
        ior.getIOPProfile().port(0);
        ior.getIOPProfile().createProfileData(true);

        if (_verbose)
            System.out.println("secure connection = " + ior);
    }

    /**
     * Runs only when both security and SSL are enabled. It then needs msgsvc.ssl.certificate; the
     * password may be null. getQualityOfProtection is called here first, so a bad cipher suite
     * list stops startup.
     */
    private void ssl_init() throws JMSException {
        if (!"true".equalsIgnoreCase(_props.getProperty("msgsvc.security.enable")))
            return;

        if (!"true".equalsIgnoreCase(_props.getProperty("msgsvc.ssl.enable")))
            return;

        String cert = _props.getProperty("msgsvc.ssl.certificate");
        if (cert == null)
            throw new JMSSecurityException("certificates missing from jBroker MQ SSL configuration; please specify msgsvc.ssl.certificate");

        String pw = _props.getProperty("msgsvc.ssl.password");
        CipherSuite[] cipherSuites = getQualityOfProtection().getCipherSuites();
        boolean needsClientCert = "true".equalsIgnoreCase(_props.getProperty("msgsvc.ssl.client.certificate"));

        SSLUtil.initializeSSL(_orb, cert, pw, cipherSuites, needsClientCert, _verbose);
    }

    /**
     * Loads an optional configuration file named by msgsvc.config.file. msgsvc.port must then be a
     * non-negative integer; a missing port fails parseInt and is reported as "invalid value for
     * msgsvc.port: null". The file is applied to this broker as "localhost" with the JDBC user and
     * password.
     */
    private void config_init() throws JMSException {
        String fileName = _props.getProperty("msgsvc.config.file");
        if (fileName == null)
            return;

        fileName = fileName.trim();
        if (fileName.length() == 0)
            return;

        String property = _props.getProperty("msgsvc.port");
        int realPort;
        try {
            realPort = Integer.parseInt(property);
            if (realPort < 0)
                throw new NumberFormatException();
        } catch (NumberFormatException e) {
            throw new JMSException("invalid value for " +
                                   "msgsvc.port" + ": " + property);
        }

        String user = _props.getProperty("msgsvc.jdbc.user");
        String passwd = _props.getProperty("msgsvc.jdbc.password");

        // A missing file is reported with the FileNotFoundException linked.
        FileInputStream is;
        try {
            is = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            JMSException _e = new JMSException("file not found: " + fileName);
            _e.setLinkedException(e);
            throw _e;
        }

        JMQConfig.setVerbose(_verbose);
        try {
            JMQConfig.setConfiguration("localhost", realPort,
                                       user, passwd, is);
        } catch (Exception e) {
            // JMSExceptions from JMQConfig pass through unchanged; anything else is wrapped. The
            // stream is closed on every path.
            if (e instanceof JMSException)
                throw (JMSException)e;

            JMSException _e = new JMSException("failed to set configuration");
            _e.setLinkedException(e);
            throw _e;
        } finally {
            try { is.close(); } catch (IOException ignore) { }
        }
    }

    /**
     * Only an admin principal may stop the server; a refused attempt is logged and rejected. On
     * success the broker shuts down and the JVM exits with status 0, so this remote call does not
     * return.
     */
    public void shutdown(byte[] credentials) throws JMSException {
        Principal p = getPrincipal(credentials);

        if (!isAdmin(p)) {
            System.err.println("attempt to shutdown server by " +
                               p + " was ignored");
            throw new JMSSecurityException(p + " not authorized to shutdown server");
        }

        shutdown();

        System.out.println("shutting down ...");

        System.exit(0);
    }

    /**
     * Stops the cluster listener, both scavengers, the store and the ORB, in that order. A store
     * failure is only logged, so the ORB is still shut down; any other Throwable after the cluster
     * listener is dropped silently, which skips the remaining steps.
     */
    void shutdown() {
        if (_clusterListener != null)
            _clusterListener.shutdown();

        try {
            _scavenger.shutdown();
            _scavenger2.shutdown(false);

            try {
                _store.shutdown(_props);
            } catch (Exception e) {
                System.err.println("failed to shutdown data store: " + e.getMessage());
            }

            _orb.shutdown(true);
        } catch (Throwable t) {}
    }

    public List getConnections() {
        return _connections;
    }

    /**
     * Empty credentials map to the anonymous user. Otherwise the user name carried in the
     * credentials is looked up in the security store, and a lookup failure becomes a
     * RuntimeException.
     */
    private Principal getPrincipal(byte[] credentials) {
        Principal p = _anonymousUser;

        if (credentials.length > 0) {
            // the propagation data's hash is checked (NO_PERMISSION if it fails) before its user is taken
            String username = new AuthenticatedPrincipalImpl(_orb, credentials).getName();
            try {
                p = _securityAdmin.getPrincipal(username);
            } catch (Exception e) {
                throw new RuntimeException("unexpected " + e);
            }
        }

        return p;
    }

    /**
     * With a limit of 10 and 10 connections in the list, the next request is rejected; connections
     * stay counted for as long as they remain in the list, disabled or not.
     */
    private synchronized void checkMaxConnections() throws JMSException {
        if (_maxConn == Integer.MAX_VALUE)
            return;

        if (_connections.size() >= _maxConn)
            throw new JMQJMSException("maximum connections exceeded");
    }

    /**
     * Checks the connection limit, resolves the caller's principal and, except for the broker
     * principal, checks the client ID. It then creates the connection, adds it to _connections and
     * sets its principal.
     */
    public RemoteConnection getConnection(int connectionFlags,
                                          MessageClient client,
                                          Mode mode,
                                          String clientID,
                                          byte[] credentials) throws JMSException {
        checkMaxConnections();

        Principal p = getPrincipal(credentials);

        // the brokers of a cluster connect to each other under one client ID
        if (!"BROKER".equals(p.getName()))
            checkClientId(clientID);

        RemoteConnectionImpl conn =
            new RemoteConnectionImpl(this, connectionFlags, client, mode,
                                     clientID, credentials);

        synchronized (_connections) {
            _connections.add(conn);
        }

        // The principal is set after the connection is already in the list.
        conn.setPrincipal(p);

        return conn;
    }

    /**
     * A null or empty client ID is never checked. Otherwise any enabled connection with an equal
     * ID, compared case-sensitively, causes rejection; disabled connections do not hold their IDs.
     */
    private void checkClientId(String clientId) throws InvalidClientIDException {
        if (clientId == null || "".equals(clientId))
            return;

        synchronized (_connections) {
            for (Iterator it = _connections.iterator(); it.hasNext(); ) {
                RemoteConnectionImpl conn = (RemoteConnectionImpl)it.next();

                if (conn.isDisabled())
                    continue;

                if (conn.getClientId().equals(clientId))
                    throw new InvalidClientIDException("client identifier " + clientId + " already in use");
            }
        }
    }

    /**
     * Admin-only; returns a snapshot taken while holding the list's lock, so later additions are
     * not reflected.
     */
    public synchronized RemoteConnection[] listConnections(byte[] credentials) throws JMSException {
        Principal p = getPrincipal(credentials);

        if (!isAdmin(p))
            throw new JMSSecurityException(p + " not authorized to list connections");

        RemoteConnection[] rc;
        synchronized (_connections) {
            rc = new RemoteConnection[_connections.size()];
            int i = 0;
            for (Iterator cp = _connections.iterator(); cp.hasNext(); )
                rc[i++] = (RemoteConnection)cp.next();
        }

        return rc;
    }

    boolean securityEnabled() {
        return _securityEnabled;
    }

    /**
     * With security disabled every principal, anonymous included, counts as admin.
     */
    boolean isAdmin(Principal p) throws JMSException {
        if (!_securityEnabled)
            return true;

        return _securityAdmin.hasAdminPrivilege(p);
    }

    /**
     * Skips the check when security is off, except for destinations whose names start with "$"
     * (such as $admin and $router), which are checked even then. A destination without an ACL name
     * is open. An ACL that cannot be fetched or is null denies access, and otherwise the ACL
     * decides for the principal and permission.
     */
    void checkPermission(Principal p,
                         DestinationDesc destinationDesc,
                         JMQPermission perm) throws JMSException {

        if (!_securityEnabled && !destinationDesc.getName().startsWith("$"))
            return;

        if (destinationDesc.getAclName() == null)
            return;

        Acl acl;
        try {
            acl = _securityAdmin.getAcl(destinationDesc.getAclName());
        } catch (RemoteException e) {
            JMSSecurityException _e =
                new JMSSecurityException("failed to get ACL " +
                                         destinationDesc.getAclName());
            _e.setLinkedException(e);
            throw _e;
        }

        if (acl == null)
            throw new JMSSecurityException("failed to get ACL " +
                                          destinationDesc.getAclName());

        if (!acl.checkPermission(p, perm))
            throw new JMSSecurityException("principal " + p +
                                           " does not have " + perm +
                                           " permission on destination " +
                                           destinationDesc.getName());
    }

    /**
     * Ensures the system topics $admin and $router, both with ACL "broker", and the default
     * queue0, queue1, topic0 and topic1 exist. Any failure is printed and rethrown as a
     * JMQJMSException, keeping only the message of a non-JMQ exception.
     */
    private void initializeMessageStore() throws JMSException {
        try {
            Properties props = new Properties();
            props.put("destination.acl", "broker");
            createTopic("$admin", props);
            createTopic("$router", props);
            createQueue("queue0", null);
            createQueue("queue1", null);
            createTopic("topic0", null);
            createTopic("topic1", null);
        } catch (Exception e) {
            e.printStackTrace();
            throw e instanceof JMQJMSException ? (JMQJMSException)e : new JMQJMSException(e.getMessage());
        }
    }

    private boolean queueExists(String name) throws JMQJMSException {
        return _store.getQueue(name) != null;
    }

    /**
     * An existing queue is returned through JMQQueue.getQueue and props is ignored; otherwise the
     * factory creates it in the store.
     */
    private JMQQueue createQueue(String name, Properties props) throws JMSException {
        return queueExists(name) ?
            JMQQueue.getQueue(name) :
            QueueDestinationFactory.create(this, _store, name, props);
    }

    private boolean topicExists(String name) throws JMQJMSException {
        return _store.getTopic(name) != null;
    }

    /**
     * Same rule for topics: an existing topic ignores props.
     */
    private JMQTopic createTopic(String name, Properties props) throws JMSException {
        return topicExists(name) ?
            JMQTopic.getTopic(name) :
            TopicDestinationFactory.create(this, _store, name, props);
    }

    /**
     * Called by the ORB for each accepted socket; every wrapper shares _socket2Cons so its close
     * can find the connections created on it.
     */
    public Socket getSocket(java.net.Socket socket) {
        return new JMQSocket(socket, _socket2Cons);
    }

    /**
     * Finds the socket of the request being served through the ORB thread's local slot, so it only
     * works when called on an ORB thread. The connection is filed under the underlying
     * java.net.Socket, creating the Vector on first use.
     */
    void registerConnection(RemoteConnectionImpl con) {
        Socket s = getSocket();
        java.net.Socket socket = s.getSocket();

        synchronized (_socket2Cons) {
            Vector v = (Vector)_socket2Cons.get(socket);
            if (v == null) {
                v = new Vector();
                _socket2Cons.put(socket, v);
            }
            v.addElement(con);
        }
    }

    /**
     * The connection's socket is not known here, so every socket's Vector is searched. Vectors
     * left empty remain in the map until their socket closes, and getNumberOfSockets still counts
     * them.
     */
    void unregisterConnection(RemoteConnectionImpl con) {
        synchronized (_socket2Cons) {
            Enumeration e = _socket2Cons.elements();
            while (e.hasMoreElements()) {
                Vector v = (Vector)e.nextElement();
                v.removeElement(con);
            }
        }
    }

    public int getNumberOfSockets() {
        return _socket2Cons.size();
    }

    /**
     * Slot 0 of the ORBThread's thread-local holds the current Socket; on any other thread this
     * returns null.
     */
    private Socket getSocket() {
        Socket s = null;
        if (Thread.currentThread() instanceof ORBThread) {
            s = (Socket)((ORBThread)Thread.currentThread()).getThreadLocal(null).getObject(0);
        }
        return s;
    }

    public boolean hasTimedOut() {
        return true;
    }

    /**
     * For each queue in state 2, maps the queue number to its smallest pending message number. A
     * queue with nothing pending, reported as Long.MAX_VALUE, gets newValue instead; for example
     * queue 7 with no pending messages and newValue 12000 maps 7 to 12000.
     */
    KeylongHashMap smallestPendingQueueMsg(long newValue) {
        KeylongHashMap pending = new KeylongHashMap();
        long l, number;
        QueueDesc desc;
        for (Iterator it = _destCache.getQueues(); it.hasNext(); ) {
            desc = (QueueDesc)it.next();
            if (desc.getState() != 2)
                continue;
            l = desc.smallestPending();
            number = desc.getNumber();
            if (l == Long.MAX_VALUE)
                l = newValue;
            pending.put(number, new Long(l));
        }

        return pending;
    }

    /**
     * Works out the lowest message number still needed: the minimum that getSubscribers leaves in
     * min, lowered by any message acknowledged inside an open transaction, or the current message
     * counter when nothing sets it. It then cleans the store cache in one store transaction and,
     * after more than five minutes, also removes expired queue and topic data. It always returns
     * false, and failures are only logged.
     */
    public boolean scavenge() {
        LongHolder min = new LongHolder();
        long[] subScbs;
        KeylongHashMap pending;

        try {
            subScbs = _durableSubscribers.getSubscribers(min);

            // A counter of 0 has never reserved a block, so one is reserved to give a real number
            // to fall back on.
            if (_msgNumCounter == 0)
                getNextMessageNumber();

            pending = smallestPendingQueueMsg(_msgNumCounter);
        } catch (Throwable t) {
            System.err.println("periodic cleanup raised: " + t);
            return false;
        }

        // Transactions recovered by xa_init are loaded on demand here; a load failure ends this
        // run.
        synchronized (_xids) {
            RemoteConnectionImpl.TxWork tx;
            for (Iterator it = _xids.values().iterator(); it.hasNext(); ) {
                tx = (RemoteConnectionImpl.TxWork)it.next();

                try {
                    if (!tx.isLoaded())
                        tx.load(this);
                } catch (JMSException e) {
                    System.err.println("periodic cleanup raised: " + e);
                    return false;
                }

                KeylongHashMap tAcksMessages = tx.getTAcksMessages();
                long[] nums = tAcksMessages.keys();
                for (int i = 0; i < nums.length; i++) {
                    ArrayList descs = (ArrayList)tAcksMessages.get(nums[i]);
                    DeliveryDesc ddesc;
                    for (int j = 0, size = descs.size(); j < size; j++) {
                        ddesc = (DeliveryDesc)descs.get(j);

                        if (ddesc.getMessageNumber() < min.value)
                            min.value = ddesc.getMessageNumber();
                    }
                }
            }
        }

        // No holder of an older message was found, so everything below the current counter may be
        // cleaned.
        if (min.value == Long.MAX_VALUE)
            min.value = _msgNumCounter;

        long now = System.currentTimeMillis();
        boolean expiredOrphans = false;

        // True when more than 300000 ms have passed since the time stored by the previous run;
        // _last is updated on every run.
        if (now - _last > (5 * 60 * 1000))
            expiredOrphans = true;

        _last = now;

        Transaction t = null;
        try {
            t = _store.getTransaction();

            if (expiredOrphans) {
                _store.cleanupQueue(t, now);
                _store.cleanupTopic(t, now);
            }
            _store.cleanCache(t, min.value, subScbs, pending);
            t.commit();
            return false;
        } catch (Throwable tt) {
            String msg;
            // Without debug, prints one line with the message, or toString when the message is
            // empty, plus the linked exception's message. With debug, prints full stack traces
            // down the chain of linked JMSExceptions.
            if (!_userDebug) {
                msg = tt.getMessage();

                msg = "periodic cleanup raised: " + ((msg != null && msg.length() > 0) ? msg : tt.toString());
                if (tt instanceof JMSException) {
                    JMSException e = (JMSException)tt;
                    if (e.getLinkedException() != null) {
                        String linkedMsg = e.getLinkedException().getMessage();
                        if (linkedMsg != null && linkedMsg.length() > 0)
                            msg += " (" + linkedMsg + ")";
                    }
                }

                System.err.println(msg);
            } else {
                System.err.println("periodic cleanup failed:");
                tt.printStackTrace(System.err);
                while (tt != null) {
                    if (tt instanceof JMSException) {
                        tt = ((JMSException)tt).getLinkedException();
                        if (tt != null) {
                            System.err.println("linked exception:");
                            tt.printStackTrace(System.err);
                        }
                    } else
                        break;
                }
            }

            // The rollback is attempted only if a transaction was obtained, and its own failure is
            // ignored.
            try {
                if (t != null)
                    t.rollback();
            } catch (Throwable ttt) {}
        }

        return false;
    }

    /**
     * Rebuilds the open XA transaction map from the store at startup: each key is a number given
     * to a new, unloaded TxWork, and its value is the byte form of the XidImpl. A null map means
     * there is nothing to recover.
     */
    private void xa_init() throws JMSException {
        KeylongHashMap msgsAndAcks = _store.getMsgsAndAcks();
        if (msgsAndAcks == null)
            return;

        long[] msgs = msgsAndAcks.keys();
        for (int i = 0; i < msgs.length; i++) {
            RemoteConnectionImpl.TxWork tx = new RemoteConnectionImpl.TxWork(msgs[i]);
            XidImpl xid = new XidImpl((byte[])msgsAndAcks.get(msgs[i]));
            _xids.put(xid, tx);
        }
    }

    /**
     * Socket that closes the connections registered on it when it is closed.
     */
    static class JMQSocket extends Socket {
        /**
         * Shared with the broker; entries are keyed by the underlying java.net.Socket.
         */
        private final Hashtable _socket2Cons;

        JMQSocket(java.net.Socket socket, Hashtable h) {
            super(socket);
            _socket2Cons = h;
        }
    
        /**
         * Removes this socket's entry, keyed by the base class field _socket, before closing
         * anything, so unregisterConnection calls made by con.close no longer see the Vector being
         * enumerated. A failure closing one connection is swallowed and stops the closing of the
         * rest.
         */
        public void close() throws IOException {
            Vector v = (Vector)_socket2Cons.remove(_socket);
    
            super.close();

            try {
                if (v != null) {
                    Enumeration e = v.elements();
                    while (e.hasMoreElements()) {
                        RemoteConnectionImpl con = (RemoteConnectionImpl)e.nextElement();
                        con.close();
                    }
                }
            } catch (Throwable t) {}
        }
    }

    /**
     * Remote front for the broker that getSecureBroker publishes. Every call is forwarded to the
     * plain broker, except that asking it for a secure broker is unsupported and each connection
     * it returns carries the SSL security policy.
     */
    private static final class SecureMessageBroker extends _MessageBrokerImplBase {
        private final MessageBrokerImpl _delegate;

        SecureMessageBroker(MessageBrokerImpl delegate) {
            _delegate = delegate;
        }

        public String getName() throws JMSException { return _delegate.getName(); }

        public ClusterInfo getClusterInfo() {
            return _delegate.getClusterInfo();
        }

        public RouterInfo getRouterInfo() {
            return _delegate.getRouterInfo();
        }

        public Property[] getProperties() throws JMSException {
            return _delegate.getProperties();
        }

        public org.omg.CORBA.Object getSecureBroker() throws JMSException {
            throw new org.omg.CORBA.NO_IMPLEMENT();
        }

        public RemoteConnection getConnection(int connectionFlags,
                                              MessageClient client,
                                              Mode mode,
                                              String clientID,
                                              byte[] credentials) throws JMSException {
            // The connection passes the plain broker's limit and client ID checks first, then gets
            // the SSL policy. Only PolicyError is wrapped; a JMSException from either step passes
            // through unchanged.
            RemoteConnection conn = _delegate.getConnection(connectionFlags, client, mode, clientID, credentials);
            try {
                _delegate.secureConnection(conn);
            } catch (PolicyError e) {
                JMSException _e = new JMSException("unable to secure connection");
                _e.setLinkedException(e);
                throw _e;
            }

            return conn;
        }

        public RemoteConnection[] listConnections(byte[] credentials) throws JMSException {
            return _delegate.listConnections(credentials);
        }

        public void shutdown(byte[] credentials) throws JMSException {
            _delegate.shutdown(credentials);
        }
    }
}
