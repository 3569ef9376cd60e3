/*
 * Server side of one client connection to the message broker: the object is connected to the ORB
 * as a CORBA servant when built and disconnected in close, and every client call for this
 * connection lands here. Destination names are resolved as queues or topics according to the
 * connection type. Consumers are either local ConsumerDesc entries or proxy receivers that relay
 * every call to a consumer on another cluster member. Sends, receives and acknowledgements go to
 * the destination and consumer descriptors, while local and XA transactions are staged in TxWork
 * records and written to the message store. In push mode, scavenge hands gathered deliveries to a
 * pooled worker running ServerPushWork, which streams them to the client's callback object;
 * _status, _consumers and _workerThread are shared between client calls, that worker and the
 * broker's scavenger.
 */
package com.syrorio.jms.server;

import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.orb.Profile;
import com.syrorio.jbroker.util.Scavenger;
import com.syrorio.jbroker.util.StringUtil;
import com.syrorio.jms.api.JMQQueue;
import com.syrorio.jms.api.JMQTopic;
import com.syrorio.jms.core.ClusterInfo;
import com.syrorio.jms.core.ConsumerInfo;
import com.syrorio.jms.core.JMQDestinationProperties;
import com.syrorio.jms.core.JMQInputStream;
import com.syrorio.jms.core.JMQJMSException;
import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.core.JMQOutputStream;
import com.syrorio.jms.core.JMQSessionAcks;
import com.syrorio.jms.core.MessageBroker;
import com.syrorio.jms.core.MessageClient;
import com.syrorio.jms.core.MessageIterator;
import com.syrorio.jms.core.Mode;
import com.syrorio.jms.core.Property;
import com.syrorio.jms.core.RemoteConnection;
import com.syrorio.jms.core.SubscriberInfo;
import com.syrorio.jms.core._RemoteConnectionImplBase;
import com.syrorio.jms.core.otid_t;
import com.syrorio.jms.security.JMQPermission;
import com.syrorio.jms.selector.SelectorParser;
import com.syrorio.jms.selector.ast.ASTNode;
import com.syrorio.jms.selector.ast.SelectorException;
import com.syrorio.jms.store.ConsumerDesc;
import com.syrorio.jms.store.DeliveryDesc;
import com.syrorio.jms.store.DeliveryList;
import com.syrorio.jms.store.DestinationCache;
import com.syrorio.jms.store.DestinationDesc;
import com.syrorio.jms.store.JMQMessageListener;
import com.syrorio.jms.store.MessageCache;
import com.syrorio.jms.store.MessageDesc;
import com.syrorio.jms.store.MessageList;
import com.syrorio.jms.store.MessageStore;
import com.syrorio.jms.store.QueueDesc;
import com.syrorio.jms.store.QueueMessageDesc;
import com.syrorio.jms.store.TopicDesc;
import com.syrorio.jms.store.TopicMessageDesc;
import com.syrorio.jms.store.Transaction;
import com.syrorio.jms.store.Util;
import com.syrorio.jms.util.KeylongHashMap;
import com.syrorio.jms.util.TimeoutQueue;
import com.syrorio.jms.util.WorkerThread;
import com.syrorio.jms.util.XidImpl;

import java.rmi.RemoteException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSExceptionHelper;
import javax.jms.TransactionRolledBackException;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.LongHolder;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Consumers in server-push mode call onMessage on this object through JMQMessageListener.
 * Scavengable lets the broker's scavenger poll the connection. TimeoutListener lets the broker's
 * scheduler call timeout for XA work that was ended but never finished.
 */
public final class RemoteConnectionImpl
    extends _RemoteConnectionImplBase
    implements JMQMessageListener,
               Scavenger.Scavengable,
               TimeoutQueue.TimeoutListener
{
    // 0/2 = queue connection, 1/3 = topic connection
    protected final int             _connType;

    //message delivery
    protected final MessageBrokerImpl     _broker;
    /**
     * The broker's store, shared by every connection; persistent messages, acknowledgements and
     * prepared XA records all go through it.
     */
    protected final MessageStore          _store;
    /**
     * Broker-wide cache of destination descriptors, looked up both by name and by number.
     */
    protected final DestinationCache      _destCache;
    /**
     * Client id given at connection time; it keys durable subscriptions and is passed unchanged to
     * remote brokers for proxy consumers.
     */
    protected final String                _clientId;
    /**
     * Callback object of the client, or null for an anonymous connection that only pulls messages
     * with receive.
     */
    protected final MessageClient         _msgClient;
    /**
     * The same client reference seen as an ObjectImpl, so ServerPushWork can build raw
     * "receiveEnvelope" requests on it; it is null exactly when _msgClient is null, and that null
     * test is what turns push delivery off throughout the class.
     */
    protected final ObjectImpl            _clientRecvBoxRef;
    /**
     * Local consumers keyed by consumer number; most reads and writes hold this object's monitor,
     * and start, stop, scavenge and close iterate it.
     */
    protected final KeylongHashMap        _consumers;
    /**
     * Temporary destinations made by this connection, keyed by their generated name; close removes
     * each of them from the destination cache.
     */
    protected final Hashtable             _tempDestinations;
    protected final Mode                  _defaultMode;
    /**
     * Broker-wide durable subscriber cache shared with all other connections, so changes made here
     * are seen by them too.
     */
    protected final DurableSubscriberCache _durableSubscribers;

    /**
     * Proxy receivers keyed by their own number, each one standing for a consumer on another
     * broker; any call that carries one of these numbers is forwarded to the remote connection.
     */
    protected final KeylongHashMap _proxies;

    /**
     * Non-null while a ServerPushWork is running; scavenge refuses to start a second push, and the
     * work clears the field in its finally block.
     */
    protected WorkerThread                _workerThread;
    /**
     * Principal used for every permission check; it stays null until setPrincipal is called.
     */
    protected Principal                   _principal;

    /**
     * Identity bytes handed on unchanged when a proxy opens a connection on a remote broker.
     */
    protected final byte[]                _identity;
    /**
     * One of STARTED, STOPPED or CLOSED; a new connection begins STOPPED, so nothing is pushed
     * until start is called.
     */
    protected int                         _status;
    /**
     * Seconds an ended XA branch may wait before timeout undoes it; xa_end multiplies by 1000, so
     * the default 60 becomes a 60000 ms timer.
     */
    protected int                         _timeout = 60; // seconds
    /**
     * Only recorded here; isDisabled exposes it to the rest of the package.
     */
    protected boolean                     _disabled;

    // connection status
    private static final int      STARTED  = 0;
    private static final int      STOPPED  = 1;
    private static final int      CLOSED   = 2;
    private static final boolean _debug = false;

    /**
     * Set when the broker properties contain "msgsvc.verbose"; only the presence of the key is
     * tested, so any value, even "false", turns on verbose output.
     */
    private boolean _verbose;
    private boolean _userDebug;

    /**
     * Package-private, so only broker code creates connections. A null msgClient makes an
     * anonymous connection that gets no scavenger registration and never pushes.
     */
    RemoteConnectionImpl(MessageBrokerImpl broker,
                         int connType,
                         MessageClient msgClient,
                         Mode defaultMode,
                         String clientId,
                         byte[] identity)
        throws
            JMSException
    {
        _broker               = broker;
        _connType             = connType;
        _msgClient            = msgClient;
        _status               = STOPPED;
        _defaultMode          = defaultMode;
        _identity             = identity;

        Properties brokerProps = broker.getBrokerProperties();
        _verbose              = brokerProps.get("msgsvc.verbose") != null;
        _userDebug            = brokerProps.get("msgsvc.debug") != null;

        if (msgClient != null)
        {
            // The client is pinged before anything is registered; a failed ping propagates out of
            // the constructor before this servant is connected to the ORB.
            msgClient.isAlive();
        }
        _store                = _broker.getMessageStore();
        _destCache            = _broker.getDestinationCache();
        // Connecting the servant makes it reachable by remote invocations; close disconnects it
        // again.
        _broker.getORB().connect(this);
        _consumers 	      = new KeylongHashMap();
        _proxies              = new KeylongHashMap();
        _tempDestinations     = new Hashtable(7);
        _durableSubscribers   = _broker.getDurableSubscriberCache();
        _clientId             = clientId;
        _clientRecvBoxRef     = (ObjectImpl)_msgClient;
        if (_msgClient != null)
        {
            // Only connections with a callback are put on the scavenger; close takes them off
            // again under the scavenger's monitor.
            _broker.getScavenger().add(this, 5);
        }

        if (_verbose)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("created ");
            if (_msgClient == null)
            {
                buf.append("anonymous ");
            }
            buf.append("connection ");
            if (_msgClient != null)
            {
                buf.append("to ");
                // For the log line, the client's IOR is turned into its profiles, and the
                // host:port of each IIOP profile is listed.
                Profile[] prof = _broker.getORB().object_to_ior(_msgClient).getProfiles();
                for (int i = 0; i < prof.length; i++)
                {
                    if (prof[i] instanceof IOPProfile)
                    {
                        IOPProfile ip = (IOPProfile)prof[i];
                        buf.append(ip.host());
                        buf.append(":");
                        buf.append(ip.port());
                        buf.append(" ");
                    }
                }
            }
            if (clientId != null && _clientId.length() > 0)
            {
                buf.append("with clientId '");
                buf.append(clientId);
                buf.append("'");
            }
            info(buf.toString());
        }
    }

    /**
     * Prints to standard output only in verbose mode; both debug helpers fall back to this for
     * some of their messages.
     */
    private void info(String msg)
    {
        if (_verbose)
        {
            System.out.println(msg);
        }
    }

    private void debug(String msg)
    {
        if (_userDebug)
        {
            System.out.println(msg);
        }
    }

    /**
     * When user debugging is on, prints the stack trace and then follows the chain of JMS linked
     * exceptions until a link is null or is not a JMSException, printing each one found.
     */
    private void debug(String msg, Throwable t)
    {
        if (_userDebug)
        {
            System.err.println(msg);
            t.printStackTrace(System.err);
            for (;t != null; )
            {
                if (t instanceof JMSException)
                {
                    t = ((JMSException)t).getLinkedException();
                    if (t != null)
                    {
                        System.err.println("linked exception:");
                        t.printStackTrace(System.err);
                    }
                }
                else
                {
                    break;
                }
            }
        }
    }

    public String toString()
    {
        return ("remote connection with "+_consumers.size()+" consumers");
    }

    public long getNumConsumers() { return _consumers.size();}
    public long getNumTempDests() { return _tempDestinations.size(); }
    /**
     * Counts local consumers that carry a name. registerConsumer turns an empty durable name into
     * null, so plain consumers are not counted.
     */
    public long getNumDurableSubscribers()
    {
        long sz = 0;
        Collection c = _consumers.values();
        Iterator i = c.iterator();
        while (i.hasNext())
        {
            ConsumerDesc desc = (ConsumerDesc)i.next();
            String name = desc.getName();
            if (name != null)
            {
                ++sz;
            }
        }
        return sz;
    }

    void setPrincipal(Principal p)
    {
        _principal = p;
    }

    public String getClientId() {return _clientId;}
    public MessageClient getMessageClient() {return _msgClient;}

    /**
     * Return information on all consumers for this connection.
     *
     * @return ConsumerInfo Array of ConsumerInfo objects
     */
    public synchronized ConsumerInfo[] getInfo()
        throws
            JMSException
    {
        int j = 0;
        ConsumerInfo res[] = new ConsumerInfo[_consumers.size()];
        for (Iterator i = _consumers.values().iterator(); i.hasNext(); ++j)
        {
            ConsumerDesc desc = (ConsumerDesc)i.next();
            res[j] = new ConsumerInfo();
            res[j].number = desc.getNumber();
            res[j].name = desc.getName() == null ? "" : desc.getName();
            res[j].selector = desc.getSelectorString();
            res[j].destination = desc.getDestinationName();
            res[j].isTransacted = desc.isTransacted();
            res[j].numberMsgs   = desc.pendingMsgCount();
            res[j].numberAcks   = desc.pendingAckCount();
        }
        return res;
    }


    /**
     * Adds the connection to the broker's registry; close calls unregisterConnection to undo this.
     */
    public void initialize()
        throws JMSException
    {
        _broker.registerConnection(this);
    }

    /**
     * Hands out the security admin object only to an administrator principal; for anyone else it
     * returns null rather than throwing.
     */
    public org.omg.CORBA.Object getSecurityAdmin()
        throws
            JMSException
    {
        return _broker.isAdmin(_principal) ? _broker.getSecurityAdmin() : null;
    }

    /**
     * Idempotent. Local consumers start first, then the remote connection of each proxy. After
     * that, each destination used by any consumer is started once: distinctDests keys them by
     * number, so three consumers on one queue start that queue a single time. A push pass then
     * runs if the client has a callback.
     */
    public synchronized void start()
        throws JMSException
    {
        if (_status == STARTED)
        {
            return;
        }
        _status = STARTED;

        Collection c = _consumers.values();
        for (Iterator i = c.iterator(); i.hasNext();)
        {
            ConsumerDesc desc = (ConsumerDesc)i.next();
            desc.start();
        }
        c = _proxies.values();
        for (Iterator i = c.iterator(); i.hasNext();)
        {
            ProxyReceiver proxy = (ProxyReceiver)i.next();
            RemoteConnection conn = proxy.getRemoteConnection();
            conn.start();
        }

        KeylongHashMap distinctDests = new KeylongHashMap();
        c = _consumers.values();
        for (Iterator i = c.iterator(); i.hasNext();)
        {
            ConsumerDesc desc = (ConsumerDesc)i.next();
            DestinationDesc dest = desc.getDestination();
            distinctDests.put(dest.getNumber(), dest);
        }
        c = distinctDests.values();
        for (Iterator i = c.iterator(); i.hasNext();)
        {
            DestinationDesc desc = (DestinationDesc)i.next();
            desc.start();
        }
        if (_clientRecvBoxRef != null)
        {
            scavenge();
        }
    }

    /**
     * Idempotent. Stops local consumers and the remote connections of proxies, but, unlike start,
     * leaves the destinations running.
     */
    public synchronized void stop()
        throws JMSException
    {
        if (_status == STOPPED)
        {
            return;
        }
        _status = STOPPED;

        Collection c = _consumers.values();
        for (Iterator i = c.iterator(); i.hasNext();)
        {
            ConsumerDesc desc = (ConsumerDesc)i.next();
            desc.stop();
        }

        c = _proxies.values();
        for (Iterator i = c.iterator(); i.hasNext();)
        {
            ProxyReceiver proxy = (ProxyReceiver)i.next();
            RemoteConnection conn = proxy.getRemoteConnection();
            conn.stop();
        }
    }

    public void disable()
        throws JMSException
    {
        _disabled = true;
    }

    boolean isDisabled()
    {
        return _disabled;
    }

    /**
     * Returns at once only when the status is already CLOSED. The scavenger's monitor is taken
     * before this one while the entry is removed and CLOSED is set. Temporary destinations are
     * then dropped from the cache, consumers are deregistered under this lock, proxy connections
     * are closed, and finally the servant is disconnected from the ORB.
     */
    public void close()
        throws JMSException
    {
        if (_status == CLOSED)
        {
            return;
        }
        _broker.getConnections().remove(this);
        _broker.unregisterConnection(this);
        if (_clientRecvBoxRef != null)
        {
            Scavenger s = _broker.getScavenger();
            synchronized(s)
            {
                synchronized(this)
                {
                    // remove this connection from the scavenger
                    s.remove(this);
                    _status = CLOSED;
                }
            }
        }

        // Each temporary destination is removed from the shared cache; the _tempDestinations table
        // itself is left as it is.
        for (Enumeration e = _tempDestinations.keys();e.hasMoreElements();)
        {
            Object obj = e.nextElement();
            DestinationDesc desc = (DestinationDesc)_tempDestinations.get(obj);
            _destCache.removeDestination(desc);
        }
        synchronized (this)
        {
            for (Iterator i = _consumers.values().iterator(); i.hasNext();)
            {
                ConsumerDesc desc = (ConsumerDesc)i.next();
                deregisterConsumer(desc);
            }
        }
        for (Iterator i = _proxies.values().iterator(); i.hasNext();)
        {
            ProxyReceiver proxy = (ProxyReceiver)i.next();
            RemoteConnection conn = proxy.getRemoteConnection();
            conn.close();
        }

        _broker.getORB().disconnect(this);
        if (_verbose)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("closed ");
            if (_msgClient == null)
            {
                buf.append("anonymous ");
            }
            buf.append("connection ");
            if (_msgClient != null)
            {
                buf.append("to ");
                Profile[] prof = _broker.getORB().object_to_ior(_msgClient).getProfiles();
                for (int i = 0; i < prof.length; i++)
                {
                    if (prof[i] instanceof IOPProfile)
                    {
                        IOPProfile ip = (IOPProfile)prof[i];
                        buf.append(ip.host());
                        buf.append(":");
                        buf.append(ip.port());
                        buf.append(" ");
                    }
                }
            }
            if (_clientId != null && _clientId.length() > 0)
            {
                buf.append("with clientId '");
                buf.append(_clientId);
                buf.append("'");
            }
            info(buf.toString());
        }
    }

    /**
     * Names beginning with '$' are reserved for broker use and need broker permission, while all
     * other names need produce permission; for example "$admin" is checked with BROKER_PERMISSION
     * and "orders" with PRODUCE_PERMISSION.
     */
    public long getDestinationNum(String destName)
        throws
            JMSException
    {
        if (destName.startsWith("$"))
        {
            return getDestinationNum(destName, JMQPermission.BROKER_PERMISSION);
        }
        return getDestinationNum(destName, JMQPermission.PRODUCE_PERMISSION);
    }

    /**
     * Connection types 0 and 2 look the name up as a queue (type 0), and types 1 and 3 as a topic
     * (type 1). A null permission skips the check, which is how the admin-style methods here
     * resolve names.
     */
    private long getDestinationNum(String destName, JMQPermission permission)
        throws
            JMSException
    {
        DestinationDesc desc = null;
        switch (_connType)
        {
            case 0:
            case 2:
            {
                desc = _destCache.getDestinationDesc(destName, 0);
                break;
            }
            case 1:
            case 3:
            {
                desc = _destCache.getDestinationDesc(destName, 1);
                break;
            }
        }
        if (permission != null)
        {
            _broker.checkPermission(_principal, desc, permission);
        }
        return desc.getNumber();
    }

    /**
     * Reserved names are refused. The destination's Properties are copied into a Property array,
     * giving an empty array when the destination has no properties.
     */
    public Property[] getDestinationProps(String destName)
        throws
            JMSException
    {
        if (destName.startsWith("$"))
        {
            throw new InvalidDestinationException("destination name reserved");
        }
        long destNum = getDestinationNum(destName, null);
        DestinationDesc desc = _destCache.getDestinationDesc(destNum, false);
        Properties props = desc.getProperties();
        Property[] res = new Property[props == null ? 0 : props.size()];
        if (props != null)
        {
            int i = 0;
            for (Iterator itr=props.entrySet().iterator(); itr.hasNext();)
            {
                Map.Entry entry = (Map.Entry)itr.next();
                res[i++] = new Property((String)entry.getKey(), (String)entry.getValue());
            }
        }
        return res;
    }

    /**
     * Reserved names are refused, and the given properties are passed to the store as one new set.
     * A "destination.acl" entry must name an ACL known to the security admin; a remote failure
     * while asking is reported the same way as a missing ACL. Cluster members are told of the
     * change with type 0 for queue connections and 1 for topic connections.
     */
    public void setDestinationProps(String destName, Property[] props)
        throws
            JMSException
    {
        if (destName.startsWith("$"))
        {
            throw new InvalidDestinationException("destination name reserved");
        }
        long destNum = getDestinationNum(destName, null);
        DestinationDesc desc = _destCache.getDestinationDesc(destNum, false);

        Properties p = new Properties();
        for (int i=0;i<props.length; i++)
        {
            p.put(props[i].name, props[i].value);
        }

        String acl = p.getProperty("destination.acl");
        if (acl != null)
        {
            // validate that acl exists, otherwise throw an exception
            try
            {
                if (_broker.getSecurityAdminDelegate().getAcl(acl) == null)
                {
                    throw new JMSException("ACL "+acl+" does not exist");
                }
            }
            catch (RemoteException r)
            {
                throw new JMSException("ACL "+acl+" does not exist");
            }
        }
        _store.setDestinationProperties(desc, p);
        boolean isQueue = _connType == 0
                          || _connType == 2;
        if (_broker.getClusterListener() != null)
        {
            _broker.getClusterListener().notifyModifyDestination(destName,
                                                               isQueue ? 0 : 1,
                                                               p);
        }
        info("set "+p+" on destination '"+destName+"'");
    }

    /**
     * Reserved '$' names are removed in place: after a removal both i and sz step back, so for
     * ["$a","b"] index 0 is removed and "b", now at index 0, is still checked.
     */
    public String[] getQueues()
        throws JMSException
    {
        ArrayList l = _store.getAllQueueNames();
        {
            // filter out reserved ($-prefixed) names
            int sz = l.size();
            for (int i = 0; i < sz; i++)
            {
                String name = (String)l.get(i);
                if (name.startsWith("$"))
                {
                    l.remove(i--);
                    --sz;
                }
            }
        }
        String[] s = (String[])l.toArray(new String[l.size()]);
        return s;
    }

    /**
     * Same in-place filtering as getQueues, applied to topic names.
     */
    public String[] getTopics()
        throws JMSException
    {
        ArrayList l = _store.getAllTopicNames();
        // filter out reserved ($-prefixed) names
        int sz = l.size();
        for (int i = 0; i < sz; i++)
        {
            String name = (String)l.get(i);
            if (name.startsWith("$"))
            {
                l.remove(i--);
                --sz;
            }
        }
        String[] s = (String[])l.toArray(new String[l.size()]);
        return s;
    }

    /**
     * The two lookups make an unknown name fail before the shared durable cache is asked for the
     * subscribers registered under that name.
     */
    public SubscriberInfo[] getDurableSubscribers(String destName)
        throws JMSException
    {
        long destinationNum = getDestinationNum(destName, null);
        _destCache.getDestinationDesc(destinationNum, true);
        return _durableSubscribers.getSubscribers(destName);
    }

    /**
     * Checks run in a fixed order: reserved name, then that any ACL exists, then the '@' rule for
     * queues. Only after all of them pass is the destination made by the queue or topic factory
     * and announced to the cluster with type 0 or 1.
     */
    public org.omg.CORBA.Object createDestination(String destName, Property[] props)
        throws
            JMSException
    {
        if (destName.startsWith("$"))
        {
            throw new InvalidDestinationException("destination name reserved");
        }
        Properties p = new Properties();
        for (int i=0;i<props.length; i++)
        {
            p.put(props[i].name, props[i].value);
        }
        String acl = p.getProperty("destination.acl");
        if (acl != null)
        {
            // validate that acl exists, otherwise throw an exception
            try
            {
                if (_broker.getSecurityAdminDelegate().getAcl(acl) == null)
                {
                    throw new JMSException("ACL "+acl+" does not exist");
                }
            }
            catch (RemoteException r)
            {
                throw new JMSException("ACL "+acl+" does not exist");
            }
        }
        switch (_connType)
        {
            case 0:
            case 2:
            {
                // registerConsumer and getIterator split names at '@' to find a broker, so a queue
                // name that contains it could not be addressed plainly.
                if (destName.indexOf('@') != -1)
                {
                    throw new JMSException("queue names with the '@' character are disallowed");
                }
                break;
            }
        }

        info("created destination '"+destName+"' with properties "+p);
        switch (_connType)
        {
            case 0:
            case 2:
            {
                {
                    JMQQueue wrappee = QueueDestinationFactory.create(_broker, _store, destName, p);
                    if (_broker.getClusterListener() != null)
                    {
                        _broker.getClusterListener().notifyCreateDestination(destName,
                                                                           0,
                                                                           p);
                    }
                    return wrappee;
                }
            }
            case 1:
            case 3:
            {
                {
                    JMQTopic wrappee = TopicDestinationFactory.create(_broker, _store, destName, p);
                    if (_broker.getClusterListener() != null)
                    {
                        _broker.getClusterListener().notifyCreateDestination(destName,
                                                                           1,
                                                                           p);
                    }
                    return wrappee;
                }
            }
        }
        // Reached only for a connection type outside 0 to 3.
        throw new JMSException("internal error");
    }

    /**
     * The cached descriptor is destroyed first, and any failure there is swallowed, including an
     * unknown name. The store lookup under the broker lock is what reports a missing queue or
     * topic. Store removal, cache removal and the cluster notice all happen while that lock is
     * held.
     */
    public void deleteDestination(String destName)
        throws
            JMSException
    {
        if (destName.startsWith("$"))
        {
            throw new InvalidDestinationException("destination name reserved");
        }

        try
        {
            long dbNum = getDestinationNum(destName,null);
            _destCache.getDestinationDesc(dbNum,true).destroy();
        }
        catch (Throwable t){}

        switch (_connType)
        {
            case 0:
            case 2:
                {
                    synchronized(_broker)
                    {
                        QueueDesc queue = _store.getQueue(destName);
                        if (queue == null)
                        {
                            throw new InvalidDestinationException("no such queue: "+destName);
                        }
                        _store.removeQueue(queue.getNumber());
                        _destCache.removeDestination(queue);
                        if (_broker.getClusterListener() != null)
                        {
                            _broker.getClusterListener().notifyDeleteDestination(destName, 0);
                        }
                    }
                    break;
                }
            case 1:
            case 3:
                {
                    synchronized(_broker)
                    {
                        TopicDesc topic = _store.getTopic(destName);
                        if (topic == null)
                        {
                            throw new InvalidDestinationException("no such topic: "+destName);
                        }
                        _store.removeTopic(topic);
                        _destCache.removeDestination(topic);
                        if (_broker.getClusterListener() != null)
                        {
                            _broker.getClusterListener().notifyDeleteDestination(destName, 1);
                        }
                    }
                    break;
                }
        }

        info("deleted destination '"+destName+"'");

    }

    /**
     * Connection types 0 and 2 make a temporary queue, and types 1 and 3 a temporary topic.
     */
    public String createTempDestination()
        throws
            JMSException
    {
        switch (_connType)
        {
            case 0:
            case 2:
                return createTemporaryQueue();
            case 1:
            case 3:
                return createTemporaryTopic();
        }
        throw new JMSException("internal error");
    }

    /**
     * Resolves the name without a permission check, destroys the descriptor, and then removes it
     * from the cache and from the temporary table by connection type.
     */
    public void deleteTempDestination(String destName)
        throws
            JMSException
    {
        DestinationDesc desc=null;

        long destNum = getDestinationNum(destName,null);
        desc = _destCache.getDestinationDesc(destNum, true);

        if (desc == null)
        {
            throw new JMSException("no such temporary destination: "+destName);
        }
        desc.destroy();

        switch (_connType)
        {
            case 0:
            case 2:
                deleteTemporaryQueue(desc);
                break;
            case 1:
            case 3:
                deleteTemporaryTopic(desc);
                break;
        }
    }

    /**
     * For each message, send is called with a collecting list and async false, and it appends the
     * consumer deliveries it matched to newMsgs; first and last bracket this message's entries, so
     * a message matched to two consumers after three earlier entries spans positions 3 and 4.
     * Results are copied into work only after every message has gone through, so an exception
     * partway leaves work unchanged.
     */
    private synchronized void prepareMessages(TxWork work, JMQMessage[] msgs)
        throws JMSException
    {
        DeliveryList newMsgs = new DeliveryList(msgs.length);
        MessageList unselMsgs = new MessageList(10);
        MessageList persMsgs = new MessageList(10);

        for (int i = 0; i < msgs.length; i++)
        {
            boolean persistent = false;
            JMQMessage msg = msgs[i];
            int first = newMsgs.size();
            MessageDesc md = send(msg, newMsgs, false);
            // send returns null when the message's destination is foreign to this broker, and such
            // a message cannot be part of a local transaction.
            if (md == null)
            {
                throw new JMQJMSException("transaction must be prepared on broker where queue is located");
            }
            int last = newMsgs.size();

            // first == last means no delivery was produced for this message.
            if (md.isQueueMessage() && first == last)
            {
                // transactional message was not matched to any consumers
                // and it will NOT be handled normally.  it must now be
                // added to the queue

                unselMsgs.addElement(md);

                long destNum = md.getDestinationId();
                QueueDesc queue = (QueueDesc)_destCache.getDestinationDesc(destNum, false);
                // A queue message counts as persistent if its queue stores it; otherwise any
                // persistent delivery of the message makes it persistent.
                if (queue.persistMessage(md))
                {
                    persistent = true;
                }
            }
            if (!persistent)
            {
                for (int j = first; j < last; j++)
                {
                    DeliveryDesc pm = newMsgs.elementAt(j);
                    if (pm.isPersistent())
                    {
                        persistent = true;
                        break;
                    }
                }
            }
            if (persistent)
            {
                persMsgs.addElement(md);
            }
        }
        int size = newMsgs.size();
        for (int i=0; i<size;i++)
        {
            work._newMsgs.addElement(newMsgs.elementAt(i));
        }
        size = persMsgs.size();
        for (int i=0; i<size;i++)
        {
            work._persMsgs.addElement(persMsgs.elementAt(i));
        }
        size = unselMsgs.size();
        for (int i=0; i<size;i++)
        {
            work._unselMsgs.addElement(unselMsgs.elementAt(i));
        }
    }


    /**
     * Session acknowledgements are applied through bulkAcknowledgeSession, which fills acksList
     * with the acknowledged deliveries. Each delivery is added to _ackMsgs. Persistent ones go to
     * _persQAcks (as message descriptors) for queues, or into per-consumer lists in _persTAcks for
     * topics. A new TxWork is made when none is passed in, so xa_end can add to work started
     * earlier.
     */
    private synchronized TxWork prepareAcks(TxWork work, JMQSessionAcks acks)
        throws JMSException
    {

        DeliveryList acksList = new DeliveryList(acks.numberOfAcks());
        bulkAcknowledgeSession(acks, acksList);

        if (work == null)
        {
            work = new TxWork(_broker);
        }

        MessageList persQAcks = work._persQAcks;
        KeylongHashMap  persTAcks = work._persTAcks;

        // group acknowledged deliveries by consumer
        KeylongHashMap dConsumers = new KeylongHashMap();
        for (int i=0,size=acksList.size(); i<size; i++)
        {
            DeliveryDesc dilvAcks = acksList.elementAt(i);

            work._ackMsgs.addElement(dilvAcks);

            List sList = (List)dConsumers.get(dilvAcks.getConsumerNumber());
            if (sList == null)
            {
                sList = new ArrayList();
                dConsumers.put(dilvAcks.getConsumerNumber(), sList);
            }
            sList.add(dilvAcks);

            // persistent acks are kept apart for queues and, per consumer, for topics
            if (dilvAcks.isPersistent())
            {
                if (dilvAcks.getMessageDesc().isQueueMessage())
                {
                    persQAcks.addElement(dilvAcks.getMessageDesc());
                }
                else
                {
                    List tList = (List)persTAcks.get(dilvAcks.getConsumerNumber());
                    if (tList == null)
                    {
                        tList = new ArrayList();
                        persTAcks.put(dilvAcks.getConsumerNumber(), tList);
                    }
                    tList.add(dilvAcks);
                }
            }
        }

        // In the loop above we grouped the acknowledged deliveries by
        // consumer.  Now, lock the consumer and re-check that the
        // consumer is still active.  The consumer could have closed before we
        // could lock it

        long[] numbers = dConsumers.keys();
        // Each consumer is locked in turn, and pending acks are removed only while its getState()
        // returns 1. A failure on one delivery is printed and the rest still go through.
        for (int i=0; i<numbers.length; i++)
        {
            List sList = (List)dConsumers.get(numbers[i]);
            ConsumerDesc consumer = ((DeliveryDesc)sList.get(0)).getConsumerDesc();
            synchronized(consumer)
            {
                if (consumer.getState() == 1)
                {
                    // remove the pending acks from the consumer
                    for (int j=0,k=sList.size(); j<k;j++)
                    {
                        DeliveryDesc sDesc = (DeliveryDesc)sList.get(j);
                        try
                        {
                            consumer.removePendingAck(sDesc);
                        }
                        catch (Throwable t)
                        {
                            t.printStackTrace();
                        }
                    }
                }
            }
        }

        return work;
    }

    /**
     * In-memory half of a commit, run only after the store has committed. Each new delivery goes
     * to its consumer. A queue delivery the consumer rejects is appended to the work's unselected
     * list, so the second loop puts it back on its queue; a rejected topic delivery is only
     * printed.
     */
    private void commitWork(TxWork work)
        throws JMSException
    {
        DeliveryList newMsgs = work.getNewMessages();
        MessageList unselMsgs = work.getUnselMessages();

        for (int i=0,size=newMsgs.size(); i < size; i++)
        {
            DeliveryDesc dd = newMsgs.elementAt(i);

            ConsumerDesc desc = dd.getConsumerDesc();
            try
            {
                desc.addMessage(dd, _store);
            }
            catch (Throwable t)
            {
                if (dd.getMessageDesc().isQueueMessage())
                {
                    unselMsgs.addElement(dd.getMessageDesc());
                }
                else
                {
                    t.printStackTrace();
                }
            }
        }
        for (int i=0, size=unselMsgs.size(); i<size; i++)
        {
            MessageDesc md = unselMsgs.elementAt(i);

            // add the unselected message to its queue
            long destNum = md.getDestinationId();
            QueueDesc desc = (QueueDesc)_destCache.getDestinationDesc(destNum, false);
            try
            {
                desc.addMessage(md);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }


    /**
     * Local commit: acknowledgements are staged first, then messages. Queue and topic records are
     * written in one store transaction. The in-memory delivery follows only after the store commit
     * succeeds, so consumers never receive a message whose storage failed.
     */
    public void commit(JMQMessage[] msgs, JMQSessionAcks acks)
        throws JMSException
    {
        TxWork work = prepareAcks(null, acks);
        prepareMessages(work, msgs);

        MessageList persMsgs = work.getPersMessages();
        ArrayList qAcks = getDataBaseQueueAcks(work);
        ArrayList tAcks = getDataBaseTopicAcks(work);

        // split msgs
        int size = persMsgs.size();
        MessageList qPHolder =new MessageList(size);
        MessageList tPHolder = new MessageList(size);

        for (int i=0; i<size; i++)
        {
            if (persMsgs.elementAt(i).getMessage().isQueue())
            {
                qPHolder.addElement(persMsgs.elementAt(i));
            }
            else
            {
                tPHolder.addElement(persMsgs.elementAt(i));
            }
        }
        // Both the queue and the topic insert share this fresh transaction number. res receives a
        // value from the Util encoder that the matching store insert takes along with the bytes.
        long       dummyId = _broker.getNextTransactionNumber();
        Transaction tx     = _store.getTransaction();
        LongHolder res     = new LongHolder();

        try
        {
            if (qAcks.size() > 0 || qPHolder.size() > 0)
            {
                byte[] qWork = Util.createQMsgsAndAcks(qPHolder, qAcks, res);
                _store.insertQMsgsAndAcks(tx, dummyId, res.value, qWork);
            }

            if (tAcks.size() > 0 || tPHolder.size() > 0)
            {
                byte[] tWork = Util.createTMsgsAndAcks(tPHolder, tAcks, res);
                _store.insertTMsgsAndAcks(tx, dummyId, res.value, tWork);
            }
            tx.commit();
        }
        catch (Throwable t)
        {
            debug("unable to commit messages and acknowledgements", t);
            boolean rolledBack = false;
            try
            {
                tx.rollback();
                rolledBack = true;
            }
            catch (Throwable ts)
            {
                // ignore
            }
            // If the store rollback itself succeeded, the client gets
            // TransactionRolledBackException with the cause's message; otherwise the original
            // failure is rethrown, wrapped when it is not a JMSException.
            if (rolledBack)
            {
                throw new TransactionRolledBackException(t.getMessage());
            }
            throw t instanceof JMSException ? (JMSException)t : new JMQJMSException(t);
        }
        commitWork(work);
    }


    /**
     * Returns a list that is either empty or holds a single long[] of the acked queue message
     * numbers; for example, three acks give one long[3].
     */
    private ArrayList getDataBaseQueueAcks(TxWork work)
        throws JMSException
    {
        MessageList acks = work.getQAcksMessages();

        ArrayList qAcks = new ArrayList(1);
        if (acks != null)
        {
            int sz = acks.size();
            if (sz>0)
            {
                long[] nums = new long[sz];
                for (int i=0; i<sz; i++)
                {
                    nums[i] = acks.elementAt(i).getNumber();
                }
                qAcks.add(nums);
            }
        }
        return qAcks;
    }

    /**
     * Returns one Util.AckWork per consumer number in _persTAcks, each holding that consumer's
     * acked message numbers.
     */
    private ArrayList getDataBaseTopicAcks(TxWork work)
        throws JMSException
    {
        KeylongHashMap acks = work.getTAcksMessages();
        long[] ids = acks.keys();
        ArrayList tAcks = new ArrayList(ids.length);
        if (ids.length > 0)
        {
            for (int i=0; i<ids.length; i++)
            {
                ArrayList msgs = (ArrayList)acks.get(ids[i]);
                long[] mids = new long[msgs.size()];
                for (int j=0; j<mids.length; j++)
                {
                    mids[j] = ((DeliveryDesc)msgs.get(j)).getMessageNumber();
                }
                tAcks.add(new Util.AckWork(ids[i], mids));
            }
        }
        return tAcks;
    }

    //transactional methods

    private void prepareDataBaseTransaction(XidImpl xid, TxWork work)
        throws JMSException
    {
        // A record saved earlier is removed first, so preparing the same work twice leaves only
        // one stored copy. The new record is keyed by the work's number and carries the Xid bytes.
        // Acks are written at once under fresh numbers, so acked persistent messages leave the
        // store at prepare time, and rollbackDataBaseTransaction puts them back.
        Transaction tx = _store.getTransaction();
        try
        {
            if (work.isSaved())
            {
                _store.removeMsgsAndAcks(tx, work.getNumber());
            }
            byte[] buf = work.save();
            byte[] xidBuf = xid.toByteArray();
            _store.prepareMsgsAndAcks(tx, work.getNumber(), xidBuf, buf);

            MessageList empty = new MessageList(0);
            LongHolder res = new LongHolder();
            ArrayList qAcks = getDataBaseQueueAcks(work);
            ArrayList tAcks = getDataBaseTopicAcks(work);

            if (qAcks.size() > 0)
            {
                long dummyId = _broker.getNextTransactionNumber();
                byte[] qAck = Util.createQMsgsAndAcks(empty, qAcks, res);
                _store.insertQMsgsAndAcks(tx, dummyId, res.value, qAck);
            }
            if (tAcks.size() > 0)
            {
                long dummyId = _broker.getNextTransactionNumber();
                byte[] tAck = Util.createTMsgsAndAcks(empty, tAcks, res);
                _store.insertTMsgsAndAcks(tx, dummyId, res.value, tAck);
            }
            tx.commit();
        }
        catch (Throwable t)
        {
            debug("unable to prepare transaction", t);
            boolean rolledBack = false;
            try
            {
                tx.rollback();
                rolledBack = true;
            }
            catch (Throwable ts)
            {
                // ignore
            }
            if (rolledBack)
            {
                throw new TransactionRolledBackException(t.getMessage());
            }
            throw t instanceof JMSException ? (JMSException)t : new JMQJMSException(t);
        }
    }


    /**
     * Removes the prepared record and writes the persistent messages, queue and topic separately
     * under one shared number, with an empty ack list because the acks were already written at
     * prepare. On failure the original exception is rethrown, never
     * TransactionRolledBackException.
     */
    private void commitDataBaseTransaction(XidImpl xid, TxWork work)
        throws JMSException
    {
        Transaction tx = _store.getTransaction();
        try
        {
            ArrayList tmp = null;
            _store.removeMsgsAndAcks(tx, work.getNumber());
            MessageList msgs = work.getPersMessages();

            MessageList tq = new MessageList();
            MessageList qq = new MessageList();

            for (int i=0,size=msgs.size(); i<size; i++)
            {
                MessageDesc md = msgs.elementAt(i);
                if (md.isQueueMessage())
                {
                    qq.addElement(msgs.elementAt(i));
                }
                else
                {
                    tq.addElement(msgs.elementAt(i));
                }
            }
            tmp = new ArrayList(0);
            long dummyId = _broker.getNextTransactionNumber();
            LongHolder qres = new LongHolder();
            LongHolder tres = new LongHolder();

            byte[] qq1 = qq.size() == 0 ? null : Util.createQMsgsAndAcks(qq, tmp, qres);
            byte[] tq1 = tq.size() == 0 ? null : Util.createTMsgsAndAcks(tq, tmp, tres);
            if (qq1 != null)
            {
                _store.insertQMsgsAndAcks(tx, dummyId, qres.value, qq1);
            }
            if (tq1 != null)
            {
                _store.insertTMsgsAndAcks(tx, dummyId, tres.value, tq1);
            }
            tx.commit();
        }
        catch (Throwable t)
        {
            debug("unable to commit transaction", t);
            try
            {
                tx.rollback();
            }
            catch (Throwable ts)
            {
                // ignore
            }
            throw t instanceof JMSException ? (JMSException)t : new JMQJMSException(t);
        }
    }

    /**
     * Removes the prepared record and undoes the prepare-time acks inside one store transaction.
     * Queue messages acked in the work are inserted again. For topics, the messages behind the
     * acks are inserted again and each consumer's ack rows are deleted.
     */
    private void rollbackDataBaseTransaction(XidImpl xid, TxWork work)
        throws JMSException
    {
        Transaction tx = _store.getTransaction();
        try
        {
            _store.removeMsgsAndAcks(tx, work.getNumber());

            MessageList msgs = work.getQAcksMessages();
            int size = msgs.size();
            if (size > 0)
            {
                // sync the queue and insert only non existing messages
                _store.syncQ(tx);

                MessageList save = new MessageList(size);
                for (int i = 0; i < size; i++)
                {
                    QueueMessageDesc m = (QueueMessageDesc)msgs.elementAt(i);
                    // After syncQ, only messages no longer in the store are inserted, so a message
                    // that is still stored is not duplicated; the same check is made for topic
                    // messages below.
                    if (!_store.queueMsgExists(tx, m))
                    {
                        m.setStored(true);
                        save.addElement(m);
                    }
                }
                _store.insertQueueMessages(tx, save);
            }
            // messages
            Vector messages = work.getTopicMessages();
            int sz = messages.size();

            KeylongHashMap tMsgs = work.getTAcksMessages();
            long[] ids = tMsgs.keys();
            if (messages.size() > 0 || tMsgs.size() > 0)
            {
                _store.syncT(tx);

                MessageList save = new MessageList(sz);

                for (int i=0; i<sz; i++)
                {
                    TopicMessageDesc m = (TopicMessageDesc)messages.elementAt(i);

                    if (!_store.topicMsgExists(tx, m))
                    {
                        m.setStored(true);
                        save.addElement(m);
                    }
                }
                //acks
                for (int i=0; i<ids.length;i++)
                {
                    ArrayList msgss = (ArrayList)tMsgs.get(ids[i]);
                    long[] num = new long[msgss.size()];
                    for (int j=0; j<num.length; j++)
                    {
                        num[j] = ((DeliveryDesc)msgss.get(j)).getMessageNumber();
                    }
                    if (num.length > 0)
                    {
                        _store.deleteTopicAcks(tx, ids[i], num);
                    }
                }
                if (save.size() > 0)
                {
                    _store.insertTopicMessages(tx, save);
                }
            }
            tx.commit();
        }
        catch (Throwable t)
        {
            debug("unable to rollback transaction", t);
            try
            {
                tx.rollback();
            }
            catch (Throwable ts)
            {
                // ignore
            }
            throw t instanceof JMSException ? (JMSException)t : new JMQJMSException(t);
        }
    }

    public int get_timeout()
    {
        return _timeout;
    }

    /**
     * Zero is accepted and negative values are refused. The new value only affects timers started
     * by later xa_end calls.
     */
    public boolean set_timeout(int seconds)
        throws
            JMSException
    {
        if (seconds < 0)
        {
            throw new JMSException("illegal timeout "+seconds);
        }
        _timeout = seconds;
        return true;
    }

    /**
     * A timer is started only when the broker has no work for this Xid yet, so repeated xa_end
     * calls on one branch do not add timers. The acks are staged, each acked delivery is marked
     * XA, and the work is stored in the broker table under the Xid.
     */
    public void xa_end(otid_t xid, JMQSessionAcks acks)
        throws JMSException
    {
        XidImpl x = new XidImpl(xid);
        TxWork work = _broker.getTxWork(x);
        if (work == null)
        {
            // only start a timer if work is new
            _broker.getScheduler().add(_timeout * 1000,  this, x);
        }

        work = prepareAcks(work, acks);

        // mark all ackMsgs as being associated with an XA tx
        DeliveryList msgs = work._ackMsgs;
        for (int i=0,size=msgs.size();i<size;i++)
        {
            ((DeliveryDesc)msgs.elementAt(i)).setXA();
        }
        _broker.putTxWork(x, work);
    }

    /**
     * Runs when the xa_end timer fires. If the work is gone, the transaction already finished.
     * Otherwise each acked delivery is unmarked and handed back: a queue message whose consumer
     * state is 3 returns to its queue, and anything else is given to its consumer again. The store
     * is not touched.
     */
    public synchronized void timeout(Object obj)
    {
        XidImpl x = (XidImpl)obj;

        TxWork work = (TxWork)_broker.getTxWork(x);

        if (work == null)
        {
            // tx finished before timeout occured
            return;
        }

        DeliveryList msgs = work._ackMsgs;

        // unmark all Acks
        for (int i=0,size=msgs.size(); i<size; i++)
        {
            DeliveryDesc m = msgs.elementAt(i);
            m.clearXA();

            ConsumerDesc desc = m.getConsumerDesc();

            if (m.getMessageDesc().isQueueMessage() && desc.getState() == 3)
            {
                MessageList l = new MessageList(1);
                l.addElement(m.getMessageDesc());

                QueueDesc qd = (QueueDesc)desc.getDestination();
                try
                {
                    qd.add(l);
                }
                catch (JMSException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                try
                {
                    desc.addMessage(m, null);
                }
                catch (JMSException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        _broker.removeTxWork((XidImpl)obj);
    }

// transaction methods

    public synchronized void one_phase(otid_t xid,
                                      JMQMessage[] msgs,
                                      JMQSessionAcks acks)
        throws
            JMSException
    {
        XidImpl x = new XidImpl(xid);
        _broker.removeTxWork(x);
        _broker.getScheduler().remove(this, x);
        commit(msgs, acks);
    }

    /**
     * With end set, this call also ends the branch: its timer is cancelled, and missing work means
     * the timeout already undid it. Without end, missing work is simply started fresh. A store
     * failure is reported as TransactionRolledBackException, and the work is put back into the
     * table only after the store prepare succeeded.
     */
    public synchronized void xa_prepare(otid_t xid, JMQMessage[] msgs, boolean end)
        throws JMSException
    {
        XidImpl x = new XidImpl(xid);

        if (end)
        {
            _broker.getScheduler().remove(this, x);
        }
        TxWork work = _broker.getTxWork(x);

        // throw an exception if tx has timed out
        if (end && work == null)
        {
            throw new JMSException("transaction has timed out");
        }
        if (work == null)
        {
            work = new TxWork(_broker);
        }
        prepareMessages(work, msgs);
        try
        {
            prepareDataBaseTransaction(x, work);
        }
        catch (JMSException e)
        {
            throw new TransactionRolledBackException(e.getMessage());
        }
        _broker.putTxWork(x, work);
    }

    /**
     * An unknown Xid returns quietly. Work recovered from the store comes unloaded and is read
     * back first. The store commit comes before the in-memory delivery, and only then is the work
     * dropped and the committed count raised.
     */
    public void xa_commit(otid_t xid)
        throws JMSException
    {
        XidImpl x = new XidImpl(xid);

        TxWork work = _broker.getTxWork(x);
        if (work == null)
        {
            return;
        }
        if (!work.isLoaded())
        {
            work.load(_broker);
        }
        commitDataBaseTransaction(x, work);
        commitWork(work);
        _broker.removeTxWork(x);
        _broker.incCommittedTransactions(1);
    }

    /**
     * Unknown Xids return quietly. Store changes are undone first, and then each acked message is
     * made available again with JMSRedelivered set and its delivery count raised.
     */
    public synchronized void xa_rollback(otid_t xid)
        throws JMSException
    {
        XidImpl x = new XidImpl(xid);

        TxWork work = _broker.getTxWork(x);
        if (work == null)
        {
            return;
        }

        if (!work.isLoaded())
        {
            work.load(_broker);
        }

        rollbackDataBaseTransaction(x, work);

        int qAcksSize = 0;
        int tAcksSize = 0;

        DeliveryList msgs = work._ackMsgs;
        // unmark all non-persistent Acks
        for (int i=0,size=msgs.size(); i<size; i++)
        {
            DeliveryDesc m = msgs.elementAt(i);

            // Persistent deliveries are skipped here because the same acks also sit in _persQAcks
            // or _persTAcks and are handled by the two loops below; skipping them avoids handing a
            // message back twice.
            if (m.isPersistent())
            {
                continue;
            }

            m.getMessage().setJMSRedelivered(true);
            m.getMessage().incrementDeliveryCount();
            m.clearXA();

            ConsumerDesc desc = m.getConsumerDesc();

            // A queue message whose consumer state is 3 goes back to the queue itself; otherwise
            // the delivery goes back to its consumer.
            if (m.getMessageDesc().isQueueMessage() && desc.getState() == 3)
            {
                MessageList l = new MessageList(1);
                l.addElement(m.getMessageDesc());

                QueueDesc qd = (QueueDesc)desc.getDestination();
                try
                {
                    qd.add(l);
                }
                catch (JMSException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                try
                {
                    desc.addMessage(m, null);
                }
                catch (JMSException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        // queue messages obtained through the tx are made visible again
        MessageList m1 = work.getQAcksMessages();
        int qSize = m1.size();
        qAcksSize += qSize;

        for (int i = 0; i < qSize; i++)
        {
            MessageDesc md = m1.elementAt(i);
            long destNum = md.getDestinationId();
            DestinationDesc desc = _destCache.getDestinationDesc(destNum, true);

            md.getMessage().setJMSRedelivered(true);
            md.getMessage().incrementDeliveryCount();
            // Persistent queue messages go back through their destination's normal handling, with
            // no collecting list and no store.
            desc.handleMessage(md, null, false, null);
        }

        // re-add pending topic Msgs back to consumers
        KeylongHashMap m2 = work.getTAcksMessages();

        long[] numbers = m2.keys();
        for (int i=0; i<numbers.length; i++)
        {
            ArrayList sArray = (ArrayList)m2.get(numbers[i]);

            int sSize = sArray.size();

            tAcksSize += sSize;

            for (int j=0; j<sSize; j++)
            {
                DeliveryDesc sdesc = (DeliveryDesc)sArray.get(j);
                sdesc.clearXA();
                try
                {
                    sdesc.getMessage().setJMSRedelivered(true);
                    sdesc.getMessage().incrementDeliveryCount();
                    sdesc.getConsumerDesc().addMessage(sdesc, null);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        }

        _broker.removeTxWork(x);
        _broker.incRolledBackTransactions(1);
    }

    /**
     * Drops the work and its prepared store record. A store failure is logged and rolled back but
     * not reported to the caller.
     */
    public void xa_forget(otid_t xid)
        throws JMSException
    {
        XidImpl x = new XidImpl(xid);
        TxWork work = _broker.getTxWork(x);
        if (work != null)
        {
            _broker.removeTxWork(x);
            Transaction tx = _store.getTransaction();
            try
            {
                _store.removeMsgsAndAcks(tx, work.getNumber());
                tx.commit();
            }
            catch (Throwable t)
            {
                debug("unable to forget transaction", t);
                try
                {
                    tx.rollback();
                }
                catch (Throwable ts)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * Delegates to the broker, which answers for all connections and not only this one.
     */
    public otid_t[] xa_recover()
        throws JMSException
    {
        return _broker.recover();
    }

// end transaction methods
    public void send(JMQMessage msg) throws JMSException
    {
        send(msg, null, true);
    }

    /**
     * Messages for a foreign destination are not handled locally and md stays null, but counters,
     * cluster notice and routing still run for them. A positive destination expiration overrides
     * the message's own, for example 30000 at time 1000000 gives 1030000. The four counter pairs
     * split traffic by queue or topic and by persistent or not.
     */
    MessageDesc send(JMQMessage msg, DeliveryList newMsgs, boolean async)
    throws JMSException
    {
        MessageDesc md = null;

        long destNum = msg.getDestinationId();

        DestinationDesc dest = ((DestinationDesc)_destCache.getDestinationDesc(destNum, true));
        if (!dest.sendEnabled())
        {
            throw new JMSException("send is disabled");
        }
        if (!_destCache.isForeign(msg))
        {
            long id = _broker.getNextMessageNumber();

            long expiry = dest.getMessageExpiration();

            if (expiry > 0)
            {
                msg.setExpiry(expiry+System.currentTimeMillis());
            }

            md = MessageDesc.createMessageDesc(msg.isQueue(), id, msg, this, _store.getMessageCache());
            dest.handleMessage(md, newMsgs, async, _store);
        }

        if (msg.isQueue())
        {
            if (msg.getDeliveryMode() == DeliveryMode.PERSISTENT)
            {
                _broker.inc_pqRx(1);
                _broker.inc_pqBytesRx(msg.getBytes().length);
            }
            else
            {
                _broker.inc_tqRx(1);
                _broker.inc_tqBytesRx(msg.getBytes().length);
            }
        }
        else
        {
            if (msg.getDeliveryMode() == DeliveryMode.PERSISTENT)
            {
                _broker.inc_ptRx(1);
                _broker.inc_ptBytesRx(msg.getBytes().length);
            }
            else
            {
                _broker.inc_ttRx(1);
                _broker.inc_ttBytesRx(msg.getBytes().length);
            }
        }
        // Messages for reserved '$' destinations are not passed to the cluster listener or the
        // router.
        if (dest.getName().charAt(0) != '$')
        {
            if (_broker.getClusterListener() != null)
            {
                _broker.getClusterListener().notifyMessage(msg);
            }
            if (_broker.getRouter() != null)
            {
                _broker.getRouter().routeMessage(msg);
            }
        }
        return md;
    }

    /**
     * Only the first message is sent with async true; the rest use async false.
     */
    public void bulkSend(JMQMessage[] msgs)
    throws JMSException
    {
        if (msgs.length > 0)
        {
            JMQMessage msg = msgs[0];
            send(msg, null, true);
            for (int i = 1; i < msgs.length; i++)
            {
                msg = msgs[i];
                send(msg, null, false);
            }
        }
    }

    /**
     * Per routing key, the message numbers already processed, loaded lazily from the store's
     * routing record; a record is created in the store the first time a key is seen.
     */
    private final Map _processed = new HashMap();
    /**
     * Messages whose numbers are already in the key's list are dropped. If none are left, the call
     * returns. Otherwise the survivors, plus any admin or router copies, are stored and delivered
     * like a commit without acks, and the trimmed number list is saved in the same store
     * transaction.
     */
    public void forward(String key, JMQMessage[] msgs)
    throws JMSException
    {
        ArrayList already;
        already = (ArrayList)_processed.get(key);
        if (already == null)
        {
            already = (ArrayList)(_store.getRouting(key));
            if (already == null)
            {
                _store.createRouting(key);
                already = new ArrayList();
            }
            _processed.put(key, already);
        }
        for (int i = 0; i < msgs.length; i++)
        {
            if (already.contains(new Long(msgs[i].getMessageNumber())))
            {
                msgs[i] = null;
            }
        }
        int i = 0;
        for (; i < msgs.length && msgs[i] == null; i++)
        {
            ;
        }
        if (i == msgs.length)
        {
            return;
        }
        long m = msgs[i].getMessageNumber();
        // Entries at the head of the list below the first remaining message number are dropped;
        // for example [5, 7, 12] with a first message numbered 10 leaves [12].
        for (int j = 0, sz = already.size(); j < sz; j++)
        {
            if (((Long)already.get(0)).longValue() < m)
            {
                already.remove(0);
            }
            else
            {
                break;
            }
        }
        long[] nums = new long[already.size()];
        for (int j = 0; j < nums.length; j++)
        {
            nums[j] = ((Long)already.get(j)).longValue();
        }
        ArrayList todo = new ArrayList(2 * msgs.length);
        for (int j = 0; j < msgs.length; j++)
        {
            if (msgs[j] == null)
            {
                continue;
            }
            JMQMessage msg = msgs[j];
            // The queue flag is read from the raw message bytes; type 0 asks the cache for a queue
            // and type 1 for a topic.
            boolean facilitate = JMQMessage.isQueue(JMQMessage.getFlags(msgs[j].getBytes()));
            int type = facilitate ? 0 : 1;
            String destName = msgs[j].getDestination().getName();

            try
            {
                // This lookup throws InvalidDestinationException for an unknown destination, which
                // sends the message to the error branch below.
                _broker.getDestinationCache().getDestinationDesc(destName, type);
                // Topic messages and queue messages for local queues are kept; queue messages for
                // a foreign queue are not added here.
                if (!facilitate || !_broker.getDestinationCache().isForeign(msgs[j]))
                {
                    todo.add(msgs[j]);
                }
                // Without a router, a foreign queue message must name a broker whose URL the
                // cluster listener knows; otherwise it fails as a dead end.
                if (_broker.getRouter() == null && facilitate && _broker.getDestinationCache().isForeign(msgs[j]))
                {
                    // the broker of a queue is a member's msgsvc.name, known once the cluster has connected to it
                    String broker = ((JMQQueue)msgs[j].getDestination()).getBrokerName();
                    if (_broker.getClusterListener() == null || _broker.getClusterListener().getBrokerURL(broker) == null)
                    {
                        throw new InvalidDestinationException("dead end");
                    }
                }
                if (_broker.getClusterListener() != null)
                {
                    JMQMessage admin;
                    admin = _broker.getClusterListener().getMessage(msgs[j]);
                    if (admin != null)
                    {
                        // The copy from the cluster listener is addressed to the "$admin" topic
                        // and serialized before it joins the batch.
                        admin.setSendFields(JMQTopic.getTopic("$admin"),
                                            _broker.getDestinationCache().getDestinationNum("$admin", 1),
                                            1,
                                            2,
                                            4,
                                            0L,
                                            null,
                                            true,
                                            null);
                        admin.createBuffer(_broker.getORB());
                        todo.add(admin);
                    }
                }
            }
            catch (InvalidDestinationException e)
            {
                // With a router present this error is ignored. Without one, the message goes to
                // the error queue if one is configured, and otherwise a lost-message notice is
                // printed.
                if (_broker.getRouter() == null)
                {
                    if (_broker.getErrorQueue() == null)
                    {
                        System.err.print(facilitate ? "queue" : "topic");
                        System.err.println(" message intended for " + destName +
                                           " can't be routed further; message lost");
                    }
                    else
                    {
                        try
                        {
                            DestinationDesc errQueue;
                            errQueue = _broker.getDestinationCache().getDestinationDesc(_broker.getErrorQueue(), 0);

                            long id = _broker.getNextMessageNumber();

                            MessageStore store = _broker.getMessageStore();
                            errQueue.handleMessage(MessageDesc.createMessageDesc(
                                                       facilitate, id, msgs[j], null, store.getMessageCache()),
                                                   null, false, store);
                        }
                        catch (InvalidDestinationException e2)
                        {
                            e2.printStackTrace();
                        }
                    }
                }
            }
            if (_broker.getRouter() != null)
            {
                JMQMessage router;
                router = _broker.getRouter().getMessage(msgs[j]);
                if (router != null)
                {
                    router.setSendFields(JMQTopic.getTopic("$router"),
                                         _broker.getDestinationCache().getDestinationNum("$router", 1),
                                         1,
                                         2,
                                         4,
                                         0L,
                                         null,
                                         true,
                                         null);
                    router.createBuffer(_broker.getORB());
                    todo.add(router);
                }
            }
        }
        msgs = (JMQMessage[])todo.toArray(new JMQMessage[todo.size()]);
        TxWork work = new TxWork(_broker);
        prepareMessages(work, msgs);

        MessageList persMsgs = work.getPersMessages();

        // split msgs
        int size = persMsgs.size();
        MessageList qPHolder =new MessageList(size);
        MessageList tPHolder = new MessageList(size);

        for (i = 0; i < size; i++)
        {
            if (persMsgs.elementAt(i).getMessage().isQueue())
            {
                qPHolder.addElement(persMsgs.elementAt(i));
            }
            else
            {
                tPHolder.addElement(persMsgs.elementAt(i));
            }
        }
        long       dummyId = _broker.getNextTransactionNumber();
        Transaction tx     = _store.getTransaction();
        LongHolder res     = new LongHolder();

        try
        {
            if (qPHolder.size() > 0)
            {
                byte[] qWork;
                qWork = Util.createQMsgsAndAcks(qPHolder, new ArrayList(), res);
                _store.insertQMsgsAndAcks(tx, dummyId, res.value, qWork);
            }
            if (tPHolder.size() > 0)
            {
                byte[] tWork = Util.createTMsgsAndAcks(tPHolder, new ArrayList(), res);
                _store.insertTMsgsAndAcks(tx, dummyId, res.value, tWork);
            }
            // The routing record is updated in the same store transaction as the messages, so both
            // are committed or rolled back together.
            _store.updateRouting(tx, key, nums);
            tx.commit();
        }
        catch (Throwable t)
        {
            debug("unable to forward messages", t);
            boolean rolledBack = false;
            try
            {
                tx.rollback();
                rolledBack = true;
            }
            catch (Throwable ts)
            {
                // ignore
            }
            if (rolledBack)
            {
                throw new TransactionRolledBackException(t.getMessage());
            }
            throw t instanceof JMSException ? (JMSException)t : new JMQJMSException(t);
        }
        commitWork(work);
    }

    /**
     * Unknown numbers fail with a JMS exception instead of returning null.
     */
    private synchronized ConsumerDesc getConsumer(long num)
    throws JMSException
    {
        ConsumerDesc desc = (ConsumerDesc)_consumers.get(num);
        if (desc == null)
        {
            throw new JMQJMSException("unknown consumer: "+num);
        }
        return desc;
    }

    /**
     * A proxy number is forwarded to the remote connection under the remote consumer's number. A
     * local receive waits up to msecs and returns null when nothing arrived.
     */
    public JMQMessage receive(long num, long msecs)
    throws JMSException
    {
        ProxyReceiver proxy = (ProxyReceiver)_proxies.get(num);
        if (proxy != null)
        {
            long remoteNum = proxy.getRemoteNumber();
            RemoteConnection conn = proxy.getRemoteConnection();
            return (conn.receive(remoteNum, msecs));
        }

        ConsumerDesc desc = getConsumer(num);
        DeliveryDesc msg = desc.getMessage(msecs);

        return msg == null ? null : msg.getMessage();
    }

    /**
     * Same proxy forwarding as receive. A local consumer's destination must also allow receiving,
     * and size and sz are passed unchanged to the consumer's getMessages.
     */
    public JMQMessage[] bulkReceive(long num, int size, int sz, long msecs, IntHolder numBytes)
    throws JMSException
    {
        ProxyReceiver proxy = (ProxyReceiver)_proxies.get(num);
        if (proxy != null)
        {
            long remoteNum = proxy.getRemoteNumber();
            RemoteConnection conn = proxy.getRemoteConnection();
            return conn.bulkReceive(remoteNum, size, sz, msecs, numBytes);
        }
        ConsumerDesc desc = getConsumer(num);
        if (!desc.getDestination().receiveEnabled())
        {
            throw new JMSException("receive is disabled");
        }

        DeliveryList msgs = desc.getMessages(msecs, size, sz, numBytes, null);

        JMQMessage[] list = new JMQMessage[msgs.size()];
        for (int i=0;i<list.length;i++)
        {
            list[i]=msgs.elementAt(i).getMessage();
        }

        return list;
    }

    public void acknowledge(long num, long ack)
    throws JMSException
    {
        bulkAcknowledge(num, null, new long[]{ack});
    }

    public void bulkAcknowledge(long num, long[] acks)
    throws JMSException
    {
        bulkAcknowledge(num, null, acks);
    }

    /**
     * A proxy gets only the raw ack numbers, so acksList is not filled for it. A consumer number
     * not in this connection is looked up among durable subscribers, and an unknown number is
     * silently ignored. The acks are handled outside this object's lock.
     */
    public void bulkAcknowledge(long num, DeliveryList acksList, long[] acks)
    throws JMSException
    {
        ProxyReceiver proxy = (ProxyReceiver)_proxies.get(num);
        if (proxy != null)
        {
            long remoteNum = proxy.getRemoteNumber();
            RemoteConnection conn = proxy.getRemoteConnection();
            conn.bulkAcknowledge(remoteNum, acks);
            return;
        }

        ConsumerDesc desc = null;
        synchronized(this)
        {
            desc = (ConsumerDesc)_consumers.get(num);
            if (desc == null)
            {
                desc = _durableSubscribers.getSubscriber(num);
            }
            if (desc == null)
            {
                return;
            }
        }

        desc.handleAcknowledgements(_store, acksList, acks);
    }

    public void bulkAcknowledgeSession(JMQSessionAcks acks)
    throws JMSException
    {
        bulkAcknowledgeSession(acks, null);
    }

    /**
     * Each array in the session acks starts with the consumer number, which is replaced by -1
     * before the rest is passed on; {42, 7, 8} acknowledges 7 and 8 for consumer 42 as {-1, 7, 8}.
     * The caller's arrays are changed in place, and empty arrays are skipped.
     */
    void bulkAcknowledgeSession(JMQSessionAcks acks, DeliveryList acksList)
    throws JMSException
    {
        Object[] objs = acks.getBulkAcks();

        for (int i=0; i<objs.length; i++)
        {
            long[] tmp = (long[])objs[i];
            if (tmp.length == 0)
            {
                continue;
            }
            // first element carries the consumer number
            long num = tmp[0];
            tmp[0] = -1;
            bulkAcknowledge(num, acksList, tmp);
        }
    }

    /**
     * Pings the client when one is attached. A failing ping propagates as an exception; otherwise
     * the result is true.
     */
    public boolean isAlive()
    {
        if (_msgClient != null)
        {
            _msgClient.isAlive();
        }
        return true;
    }

    public long getConsumerNumber()
    throws JMSException
    {
        return _broker.getNextConsumerNumber();
    }

    /**
     * "name@broker" addresses a consumer on another broker: "orders@east" registers "orders"
     * through the cluster on broker "east". Names with nothing after '@', or naming this broker,
     * fall through to a local lookup of the whole string.
     */
    public long registerConsumer(String destName, String durableName,
                                 String selector, boolean noLocal, boolean async)
    throws JMSException
    {
        int loc = destName.indexOf('@');
        if (loc > 0)
        {
            String remote = destName.substring(loc + 1);
            if (remote.length() > 0 && !remote.equals(_broker.getName()))
            {
                if (_broker.getClusterListener() == null)
                {
                    throw new InvalidDestinationException("can't reach "+remote+
                                                        " since this broker is not clustered");
                }
                else
                {
                    String url = _broker.getClusterListener().getBrokerURL(remote);

                    if (url == null)
                    {
                        throw new InvalidDestinationException("unable to connect to "+remote);
                    }
                    else
                    {
                        // The URL is resolved to the remote broker, and its name must match the
                        // one asked for. Otherwise the call fails.
                        MessageBroker broker = (MessageBroker)_broker.getORB().string_to_object(url);

                        if (!broker.getName().equals(remote))
                        {
                            throw new JMSException("error: "+broker.getName());
                        }
                        // The proxy opens a remote connection with this connection's type, mode,
                        // client id and identity and registers the consumer there. It is started
                        // if this connection is started, and its own number is returned to the
                        // client.
                        ProxyReceiver proxy = new ProxyReceiver(this);
                        RemoteConnection conn = broker.getConnection(_connType, proxy, _defaultMode,
                                                                     _clientId, _identity);
                        proxy.setRemoteNumber(conn.registerConsumer(destName.substring(0, loc), durableName,
                                                                    selector, noLocal, async));
                        proxy.setRemoteConnection(conn);
                        if (_status == STARTED)
                        {
                            proxy.getRemoteConnection().start();
                        }

                        _proxies.put(proxy.getNumber(), proxy);
                        return proxy.getNumber();
                    }
                }
            }
        }

        // durableName must not be null here, and "" means a plain consumer.
        boolean durable = false;
        if (durableName.equals(""))
        {
            durableName = null;
        }
        long destinationNum = getDestinationNum(destName, null);
        DestinationDesc desc = _destCache.getDestinationDesc(destinationNum, true);

        if (durableName != null)
        {
            // When liveSubscriber reports the subscription, the consumer limit is skipped and the
            // consumer is not added to the destination's consumer list.
            durable = _durableSubscribers.liveSubscriber(_clientId, durableName);
        }

        JMQDestinationProperties props = desc.getDestinationProperties();

        // Integer.MAX_VALUE means no limit. With a limit of 2 and two consumers present, a third
        // plain consumer is refused.
        if (!durable &&
            props.getMaxConsumer() != Integer.MAX_VALUE &&
            desc.countConsumers() >= props.getMaxConsumer())
        {
            throw new JMSException("maximum consumer count exceeded: "+desc.countConsumers());
        }

        if (!props.durableConsumersAllowed() && durableName != null)
        {
            throw new JMSException("durable subscribers not allowed");
        }

        _broker.checkPermission(_principal, desc, JMQPermission.CONSUME_PERMISSION);
        ConsumerDesc ref = getConsumer(durableName, desc, noLocal, selector, async);

        ref.setConnection(this);
        long num = ref.getNumber();
        synchronized(this)
        {
            _consumers.put(num, ref);
        }
        // Delivery mode comes from the connection's default: in SERVER_PUSH mode the consumer
        // pushes and calls back onMessage here.
        ref.setAsync(_defaultMode == Mode.SERVER_PUSH);
        if (_defaultMode == Mode.SERVER_PUSH)
        {
            ref.setMessageListener(this);
        }

        if (!durable)
        {
            desc.addConsumer(ref);
        }

        // For a reserved destination on a clustered broker, a background thread waits 5 seconds,
        // calls routeVirtual, and retries once if that fails.
        if (_broker.getClusterListener() != null && destName.charAt(0) == '$')
        {
            new Thread()
            {
                public void run()
                {
                    try {Thread.sleep(5000);}catch (Throwable t){}
                    try
                    {
                        _broker.getClusterListener().routeVirtual();
                    }
                    catch (Throwable t)
                    {
                        // retry once
                        try
                        {
                            _broker.getClusterListener().routeVirtual();
                        }
                        catch (Throwable t2)
                        {
                        }
                    }
                }
            }.start();
        }
        if (_verbose)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("connected ");
            if (async)
            {
                buf.append("transacted ");
            }
            if (durableName != null)
            {
                buf.append("durable subscriber '");
                buf.append(durableName);
                buf.append("' ");
            }
            else
            {
                buf.append("consumer ");
            }
            buf.append("number ");
            buf.append(num);
            buf.append(" ");
            if (selector != null && selector.length() > 0)
            {
                buf.append("with selector '");
                buf.append(selector);
                buf.append("' ");
            }
            buf.append("to '");
            buf.append(destName);
            buf.append("'");
            info(buf.toString());
        }
        return num;
    }

    /**
     * Null or empty selectors mean no filter and give null; parse errors become
     * InvalidSelectorException.
     */
    static ASTNode getParsedSelector(String s)
        throws
            JMSException
    {
        try
        {
            return s == null || s.length()==0 ? null : SelectorParser.parse(s);
        }
        catch (SelectorException e)
        {
            throw new InvalidSelectorException("bad selector - "+e.getMessage());
        }
    }

    /**
     * Each call draws a new consumer number. Plain consumers get the broker's delay queue, while
     * durable ones are made by the shared cache under the broker lock.
     */
    private ConsumerDesc getConsumer(String durableName,
                                     DestinationDesc desc,
                                     boolean noLocal,
                                     String selector,
                                     boolean async)
    throws JMSException
    {
        long num = getConsumerNumber();
        if (durableName == null)
        {
            ConsumerDesc consumer = new ConsumerDesc(num,
                                                     _clientId,
                                                     noLocal,
                                                     getParsedSelector(selector),
                                                     selector,
                                                     desc,
                                                     async);
            consumer.setDelayQueue(_broker.getDelayQueue());
            return consumer;
        }
        synchronized(_broker)
        {
            return _durableSubscribers.newDurableConsumer(num, _clientId, durableName, desc, noLocal, selector, async);
        }
    }

    /**
     * For a proxy, the remote connection is closed, the proxy is removed and its servant is
     * disconnected from the ORB; for a local consumer the number must exist.
     */
    public void deregisterConsumer(long num)
    throws
        JMSException
    {
        ProxyReceiver proxy = (ProxyReceiver)_proxies.get(num);
        if (proxy != null)
        {
            proxy.getRemoteConnection().close();
            _proxies.remove(num);
            // deregister local proxy
            _broker.getORB().disconnect(proxy);
            return;
        }
        ConsumerDesc desc = getConsumer(num);
        deregisterConsumer(desc);
    }

    /**
     * A plain consumer is removed while holding the destination lock and then this one, and then
     * destroyed. A durable consumer is only dropped from this connection and closed in its durable
     * form. The call then waits for any running push to end, so no push for it is still in flight
     * when the method returns.
     */
    private void deregisterConsumer(ConsumerDesc desc)
        throws JMSException
    {
        if (!desc.isDurable())
        {
            synchronized(desc.getDestination())
            {
                synchronized(this)
                {
                    desc.getDestination().removeConsumer(desc);
                    _consumers.remove(desc.getNumber());
                    desc.destroy();
                }
            }
        }
        else
        {
            synchronized(this)
            {
                _consumers.remove(desc.getNumber());
            }
            desc.closeDurableConsumer();
            if (_workerThread != null)
            {
                try
                {
                    // wait for a running push to finish
                    ServerPushWork w = (ServerPushWork)_workerThread.getWork();
                    w.join();
                }
                catch (Throwable t)
                {
                    // ignore
                }
            }
        }
        // The message is built only with user debug on, and info prints it only in verbose mode,
        // so both flags are needed.
        if (_userDebug)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("closed ");
            if (desc.isDurable())
            {
                buf.append("durable subscriber '");
                buf.append(desc.getName());
                buf.append("' ");
            }
            else
            {
                buf.append("consumer ");
            }
            buf.append("number ");
            buf.append(desc.getNumber());
            buf.append(" on destination '");
            buf.append(desc.getDestination().getName());
            buf.append("'");
            info(buf.toString());
        }
    }

    /**
     * Proxies forward the start. A local consumer triggers a push pass only when its start returns
     * true and the client has a callback.
     */
    public void startConsumer(long num) throws JMSException {
        ProxyReceiver proxy = (ProxyReceiver)_proxies.get(num);
        if (proxy != null) {
            long remoteNum = proxy.getRemoteNumber();
            RemoteConnection conn = proxy.getRemoteConnection();
            conn.startConsumer(remoteNum);
            return;
        }
        ConsumerDesc consumer = getConsumer(num);
        if (consumer.start() && _clientRecvBoxRef != null)
        {
            scavenge();
        }
    }

    /**
     * Proxies forward the mode. Locally, a mode whose value is 1 makes the consumer asynchronous.
     */
    public void setConsumerMode(long num, Mode async) throws JMSException {
        ProxyReceiver proxy = (ProxyReceiver)_proxies.get(num);
        if (proxy != null) {
            long remoteNum = proxy.getRemoteNumber();
            RemoteConnection conn = proxy.getRemoteConnection();
            conn.setConsumerMode(remoteNum, async);
            return;
        }
        ConsumerDesc consumer = getConsumer(num);
        consumer.setAsync(async.value() == 1);
    }

    /**
     * Only queues can be browsed: a topic descriptor fails the cast and gets a clear error. A name
     * aimed at another broker is refused. The selector is parsed here only to reject bad syntax
     * early, and the raw string goes to the iterator.
     */
    public MessageIterator getIterator(String destName, String selector)
    throws JMSException
    {
        QueueDesc desc = null;
        try
        {
            long destinationNum = getDestinationNum(destName, JMQPermission.CONSUME_PERMISSION);
            desc = (QueueDesc)_destCache.getDestinationDesc(destinationNum, true);
        }
        catch (ClassCastException c)
        {
            throw new JMQJMSException("iterator only supported for queues");
        }
        int loc = destName.indexOf('@');
        if (loc != -1)
        {
            String remote = destName.substring(loc + 1);
            if (remote.length() > 0 && !remote.equals(_broker.getName()))
            {
                throw new
                    InvalidDestinationException("can't browse "+destName.substring(0, loc)+" on "+
                                                remote+" from broker "+_broker.getName());
            }
        }

        // validates the selector
        getParsedSelector(selector);

        if (_userDebug)
        {
            StringBuffer buf = new StringBuffer();
            buf.append("created queue browser for '");
            buf.append(destName);
            buf.append("'");
            if (selector != null && selector.length() > 0)
            {
                buf.append(" with selector '");
                buf.append(selector);
                buf.append("'");
            }
            info(buf.toString());
        }
        return new MessageIteratorImpl(_broker.getORB(), desc, selector);
    }

    /**
     * The durable subscription is removed from the shared cache. Then every connection of the
     * broker that is not closed drops the consumer with the returned number, with this lock held
     * and then the broker's connection list lock.
     */
    public synchronized void unsubscribe(String durableName)
    throws JMSException
    {
        long removedNum = _durableSubscribers.removeDurableSubscriber(_clientId, durableName);
        synchronized (_broker.getConnections())
        {
            Iterator i = _broker.getConnections().iterator();
            while (i.hasNext())
            {
                RemoteConnectionImpl conn = (RemoteConnectionImpl)i.next();
                if (conn._status != CLOSED)
                {
                    conn.removeConsumer(removedNum);
                }
            }
        }
        info("unsubscribed durable subscriber '"+durableName+"'");
    }

    /**
     * An unknown number is ignored. The consumer is destroyed but not taken off its destination
     * here.
     */
    public synchronized void removeConsumer(long num)
    throws JMSException
    {
        ConsumerDesc desc = (ConsumerDesc)_consumers.get(num);
        if (desc != null)
        {
            _consumers.remove(num);
            desc.destroy();
        }
    }

    /**
     * Upper-case hex of the number padded to 16 characters with '0'; 255 gives "FF" before
     * padding.
     */
    private static String getNameSuffix(long dest)
    {
        String s = Long.toHexString(dest).toUpperCase();
        return StringUtil.pad(s, 16, '0', false);
    }

    /**
     * Temporary queues draw a new destination number and are named "TEMP.QUEUE." plus its padded
     * hex. They are registered both in this connection's table and in the shared cache, so close
     * can remove them.
     */
    private String createTemporaryQueue()
        throws JMSException
    {

        long num = _broker.getNextDestinationNumber();

        // create a temporary destination and add to list of temporary destinations
        String name = "TEMP.QUEUE."+getNameSuffix(num);
        QueueDesc desc = new QueueDesc(name, num, true, null);
        _tempDestinations.put(name, desc);
        _destCache.addDestination(desc);

        return name;
    }

    private void deleteTemporaryQueue(DestinationDesc desc)
        throws JMSException
    {
        QueueDesc queue = (QueueDesc)desc;
        _destCache.removeDestination(queue);
        _tempDestinations.remove(desc.getName());
    }

    /**
     * Same as createTemporaryQueue, with a TopicDesc and the "TEMP.TOPIC." prefix.
     */
    private String createTemporaryTopic()
        throws JMSException
    {
        long num = _broker.getNextDestinationNumber();

        // create a temporary destination and add to list of temporary destinations
        String name = "TEMP.TOPIC."+getNameSuffix(num);
        TopicDesc desc = new TopicDesc(name, num, true, null);
        _tempDestinations.put(name, desc);
        _destCache.addDestination(desc);

        return name;

    }

    private void deleteTemporaryTopic(DestinationDesc desc)
        throws JMSException
    {
        TopicDesc topic = (TopicDesc)desc;
        _destCache.removeDestination(topic);
        _tempDestinations.remove(desc.getName());
    }

    /**
     * Called by push consumers when a message becomes available. It counts the message and its
     * bytes for hasTimedOut and tries a push pass.
     */
    public void onMessage(MessageDesc msg)
        throws JMSException
    {
        int bytes = msg.getMessageBytes().length;
        ++_numRcvdMsgs;
        _numRcvdMsgsBytes += bytes;

        if (_clientRecvBoxRef != null)
        {
            scavenge();
        }
    }

    private int _numRcvdMsgs;
    private int _numRcvdMsgsBytes;
    /**
     * Time of the last push started by scavenge; hasTimedOut compares it with SRVR_PUSH_WINDOW.
     */
    private long _lastPushMillis;
    /**
     * Milliseconds after the last push after which hasTimedOut reports true.
     */
    private static final int SRVR_PUSH_WINDOW = 100;
    /**
     * Caps messages per consumer in one envelope and is also the count at which hasTimedOut
     * reports true.
     */
    private static final int MAX_SERVER_PUSH = 20;
    /**
     * Byte total above which hasTimedOut reports true.
     */
    private static final int MAX_MSGS_BYTES = 7936;
    /**
     * True only for a started connection with 20 or more messages since the last push, more than
     * 7936 bytes, or a last push more than 100 ms ago. For example, 5 messages of 1000 bytes
     * pushed 150 ms ago gives true.
     */
    public boolean hasTimedOut()
    {
        return  _status == STARTED &&
                (_numRcvdMsgs >= MAX_SERVER_PUSH ||
                 _numRcvdMsgsBytes > MAX_MSGS_BYTES ||
                 _lastPushMillis+SRVR_PUSH_WINDOW < System.currentTimeMillis());
    }

    /**
     * Synchronized together with the _workerThread test, so at most one push runs per connection.
     * Up to 40 deliveries per consumer are gathered without waiting, the counters are reset, and
     * the batch goes to a pooled thread. The result is false on every path.
     */
    public synchronized boolean scavenge()
    {
        if (_status == CLOSED || _workerThread != null)
        {
            return false;
        }
        Iterator i = _consumers.values().iterator();
        DeliveryList msgs = new DeliveryList();
        while (i.hasNext())
        {
            ConsumerDesc d = (ConsumerDesc)i.next();
            d.getMessages(-1, 40, Integer.MAX_VALUE, null, msgs);
        }
        if (msgs.size() != 0)
        {
            _workerThread = _broker.getThreadPool().getThread(true);
            _numRcvdMsgs = 0;
            _numRcvdMsgsBytes = 0;
            _lastPushMillis = System.currentTimeMillis();
            _workerThread.assignWork(new ServerPushWork(msgs, _consumers.size()));
        }
        return false;
    }

    /**
     * Sends one gathered list of deliveries to the client in successive envelopes, each one a
     * single remote call.
     */
    final class ServerPushWork implements WorkerThread.Work
    {
        DeliveryList _deliveries;
        final int _numConsumers;
        /**
         * Index of the first delivery not yet written; writeMessages advances it.
         */
        int _offset = 0;
        boolean _done;

        ServerPushWork(DeliveryList msgs, int numConsumers)
        {
            _deliveries = msgs;
            _numConsumers = numConsumers;
        }

        /**
         * Loops until the list is sent or the connection is closed, and passes failures to
         * onException. The worker is cleared before the done flag is set, and scavenge then runs
         * again so deliveries that arrived meanwhile start a new push.
         */
        public void run()
        {
            try
            {
                while (_status != CLOSED && _offset < _deliveries.size())
                {
                    deliver();
                }
            }
            catch (Throwable t)
            {
                onException(t);
            }
            finally
            {
                _workerThread = null;
            }
            synchronized (this)
            {
                _done = true;
                this.notifyAll();
            }
            scavenge();
        }

        /**
         * Blocks until run has finished; an interrupt ends the wait early without error.
         */
        public synchronized void join()
        {
            try
            {
                while (!_done)
                {
                    this.wait();
                }
            }
            catch (InterruptedException i)
            {
            }
        }

        /**
         * Builds a "receiveEnvelope" request that expects a reply, writes the next batch, and
         * invokes it. A JMS exception from the client is decoded from the reply, and other user
         * exceptions become UNKNOWN with their id. CORBA system exceptions are dropped. Because
         * writeMessages has already moved _offset forward, a batch is not sent again after a
         * failure.
         */
        public void deliver()
        {
            InputStream input=null;
            try
            {
                OutputStream output = (OutputStream)_clientRecvBoxRef._request("receiveEnvelope", true);
                writeMessages(output);
                input = _clientRecvBoxRef._invoke(output);
            }
            catch (ApplicationException e)
            {
                input = e.getInputStream();
                String id = e.getId();
                if (id.equals(JMSExceptionHelper.id()))
                {
                    onException(JMSExceptionHelper.read(input));
                }
                else
                {
                    onException(new UNKNOWN(id));
                }
            }
            catch (SystemException s)
            {
                // ignore
            }
            catch (Throwable t)
            {
                onException(t);
            }
            finally
            {
                _clientRecvBoxRef._releaseReply(input);
            }
        }

        /**
         * After printing the failure, the client is pinged. If the ping fails, the whole
         * connection is closed, and any failure while closing is swallowed.
         */
        public void onException(Throwable t)
        {
            t.printStackTrace();
            boolean dead = false;
            try
            {
                if (_msgClient != null)
                {
                    _msgClient.isAlive();
                }
            }
            catch (Throwable s)
            {
                dead = true;
            }
            if (dead)
            {
                try
                {
                    close();
                }
                catch (Throwable s)
                {
                    // ignore
                }
            }
        }

        /**
         * Envelope layout: an int count of groups, then for each run of consecutive deliveries to
         * one consumer a longlong consumer number, an int message count and the messages. Both
         * counts are written as 0 first and patched at their offsets later. One call sends at most
         * 20 messages per consumer in the list, so 3 consumers and 100 pending messages give 60
         * now and 40 in the next call.
         */
        private void writeMessages(OutputStream output)
        {
            int num = _deliveries.size()-_offset;
            if (num > _numConsumers * MAX_SERVER_PUSH)
            {
                num = _numConsumers*MAX_SERVER_PUSH;
            }

            output.write_long(0);
            // get_offset()-4 is the position of the int just written.
            int lengthOffset = output.get_offset()-4;
            int grouping = 0;
            int numMsgs = 0;
            int j = 0;
            ConsumerDesc consumerDesc = null;
            for (int i=0; i<num; i++)
            {
                DeliveryDesc msg = _deliveries.elementAt(i+_offset);
                if (msg.getConsumerDesc() != consumerDesc)
                {
                    // different consumer, fix up the message length for the
                    // last consumer
                    if (j > 0)
                    {
                        // j > 0 means a group header already exists whose count needs patching;
                        // with deliveries A, A, B the counts come out as 2 and 1 and the group
                        // count as 2.
                        output.write_long(numMsgs, j);
                    }
                    numMsgs = 0;
                    ++grouping;
                    consumerDesc = msg.getConsumerDesc();
                    output.write_longlong(consumerDesc.getNumber());
                    output.write_long(0);
                    j = output.get_offset()-4;
                }
                ++numMsgs;

                JMQMessage jmsMsg = msg.getMessage();

                try
                {
                    jmsMsg.write(output);
                }
                catch (JMSException e)
                {
                    e.printStackTrace();
                }

                if (jmsMsg.isQueue())
                {
                    if (jmsMsg.getDeliveryMode() == DeliveryMode.PERSISTENT)
                    {
                        _broker.inc_pqTx(1);
                        _broker.inc_pqBytesTx(jmsMsg.getBytes().length);
                    }
                    else
                    {
                        _broker.inc_tqTx(1);
                        _broker.inc_tqBytesTx(jmsMsg.getBytes().length);
                    }
                }
                else
                {
                    if (jmsMsg.getDeliveryMode() == DeliveryMode.PERSISTENT)
                    {
                        _broker.inc_ptTx(1);
                        _broker.inc_ptBytesTx(jmsMsg.getBytes().length);
                    }
                    else
                    {
                        _broker.inc_ttTx(1);
                        _broker.inc_ttBytesTx(jmsMsg.getBytes().length);
                    }
                }
            }
            // fix up the message length for the last consumer
            output.write_long(numMsgs, j);
            output.write_long(grouping, lengthOffset);
            _offset += num;
        }
    }

    /**
     * Holds one transaction's state: new deliveries, acked deliveries, persistent messages,
     * unselected queue messages, persistent queue acks, and persistent topic acks listed by
     * consumer number. Work is either built live (loaded, not saved) or recovered by number
     * (saved, not loaded) and filled by load. save and load define the stored record.
     */
    static final class TxWork
    {
        private long _txNumber;

        private DeliveryList _newMsgs;
        private DeliveryList _ackMsgs;
        private MessageList _persMsgs;
        private MessageList _unselMsgs;
        private MessageList _persQAcks;
        private KeylongHashMap   _persTAcks;
        /**
         * Messages behind the topic acks, deduplicated and built lazily on first use.
         */
        private Vector _topicMsgs; // computed from _persTAcks
        private boolean      _loaded;
        private boolean      _saved;

        /**
         * Draws a fresh transaction number and starts every list empty.
         */
        public TxWork(MessageBrokerImpl broker)
            throws
                JMSException
        {
            _txNumber  = broker.getNextTransactionNumber();

            _newMsgs   = new DeliveryList(0);
            _persMsgs  = new MessageList(0);
            _unselMsgs = new MessageList(0);
            _ackMsgs   = new DeliveryList(0);
            _persQAcks = new MessageList(0);
            _persTAcks = new KeylongHashMap(0);

            _loaded = true;
            _saved  = false;
        }

        /**
         * Recovery form: the lists stay null until load runs, which is why xa_commit and
         * xa_rollback test isLoaded first.
         */
        public TxWork(long txn)
        {
            _txNumber = txn;
            _loaded   = false;
            _saved    = true;
        }

        public DeliveryList getNewMessages()
        {
            return _newMsgs;
        }

        public DeliveryList getAckMessages()
        {
            return _ackMsgs;
        }

        public MessageList getPersMessages()
        {
            return _persMsgs;
        }

        public MessageList getUnselMessages()
        {
            return _unselMsgs;
        }

        public MessageList getQAcksMessages()
        {
            return _persQAcks;
        }

        public KeylongHashMap getTAcksMessages()
        {
            return _persTAcks;
        }

        public String toString()
        {
            if (!_loaded)
            {
                return "TxWork #"+_txNumber+" not loaded";
            }
            StringBuffer buf = new StringBuffer().append("TxWork{");
            buf.append("_txNumber=").append(_txNumber).append(",");
            buf.append("_newMsgs=").append(_newMsgs.size()).append(",");
            buf.append("_ackMsgs=").append(_ackMsgs.size()).append(",");
            buf.append("_persMsgs=").append(_persMsgs.size()).append(",");
            buf.append("_unselMsgs=").append(_unselMsgs.size()).append(",");
            buf.append("_persQAcks=").append(_persQAcks.size()).append(",");
            buf.append("_persTAcks=").append(_persTAcks.size()).append("}");
            return buf.toString();
        }

        /**
         * Deduplicates by message number, so two consumers acking message 9 give one entry. The
         * result is cached, so acks added to _persTAcks afterwards are not reflected.
         */
        public Vector getTopicMessages()
        {
            if (_topicMsgs == null)
            {
                KeylongHashMap m = new KeylongHashMap();
                long[] nums = _persTAcks.keys();
                for (int i=0;i<nums.length;i++)
                {
                    ArrayList ack = (ArrayList)_persTAcks.get(nums[i]);
                    for (int j=0,sz=ack.size();j<sz;j++)
                    {
                        DeliveryDesc desc = (DeliveryDesc)ack.get(j);
                        m.put(desc.getMessageNumber(), desc.getMessageDesc());
                    }
                }
                nums = m.keys();
                _topicMsgs = new Vector(nums.length);
                for (int i=0;i<nums.length;i++)
                {
                    _topicMsgs.addElement(m.get(nums[i]));
                }
            }
            return _topicMsgs;
        }

        public boolean isLoaded()
        {
            return _loaded;
        }

        public boolean isSaved()
        {
            return _saved;
        }

        public long getNumber()
        {
            return _txNumber;
        }

        /**
         * Field order must match readMessage exactly.
         */
        private void writeMessage(JMQOutputStream o, MessageDesc msg)
        {
            o.writeBoolean(msg.isQueueMessage());
            o.writeLong(msg.getNumber());
            o.writeInt(msg.getPriority());
            o.writeLong(msg.getTimestamp());
            o.writeLong(msg.getExpiry());
            o.writeLong(msg.getDelay());
            o.writeBoolean(msg.isPersistent());
            o.writeLong(msg.getDestinationId());
            o.writeBytes(((MessageDesc)msg).getMessageBytes());
        }

        /**
         * Record layout: the persistent messages, the queue-acked messages and the topic messages,
         * each as an int count followed by the messages. Then an int count of consumers, each with
         * its long number, an int count and per ack the message number, durable name and client
         * id. Setting _saved makes the next prepare remove the old record.
         */
        public byte[] save()
            throws JMSException
        {
            JMQOutputStream output = new JMQOutputStream();

            int num = _persMsgs.size(); // msgs that need to be hardened
            output.writeInt(num);
            for (int i=0;i<num;i++)
            {
                writeMessage(output, _persMsgs.elementAt(i));
            }
            num = _persQAcks.size();  // acks for queue msgs
            output.writeInt(num);
            for (int i=0;i<num;i++)
            {
                writeMessage(output, _persQAcks.elementAt(i));
            }
            if (_topicMsgs == null)
            {
                getTopicMessages();
            }
            num = _topicMsgs.size(); // msgs that we depend on
            output.writeInt(num);
            for (int i=0;i<num;i++)
            {
                writeMessage(output, (MessageDesc)_topicMsgs.elementAt(i));
            }
            long[] longNums = _persTAcks.keys();
            output.writeInt(longNums.length);
            for (int i=0; i<longNums.length; i++)
            {
                output.writeLong(longNums[i]);
                ArrayList ackList = (ArrayList)_persTAcks.get(longNums[i]);
                num = ackList.size();
                output.writeInt(num);
                for (int j=0;j<num;j++)
                {
                    DeliveryDesc desc = (DeliveryDesc)ackList.get(j);
                    output.writeLong(desc.getMessageNumber());
                    ConsumerDesc cDesc = desc.getConsumerDesc();
                    output.writeString(cDesc.getName());
                    output.writeString(cDesc.getClientId());
                }
            }
            _saved = true;
            return output.getBuffer();
        }

        /**
         * Rebuilds a descriptor in writeMessage order with no consumer attached.
         */
        private MessageDesc readMessage(JMQInputStream input, MessageCache cache)
            throws JMSException
        {
            return MessageDesc.createMessageDesc(input.readBoolean(), // isQueue
                                                 input.readLong(),    //num
                                                 input.readInt(),     //priority
                                                 input.readLong(),    //timestamp
                                                 input.readLong(),    //expire
                                                 input.readLong(),    //delay
                                                 input.readBoolean(), //isPersistent
                                                 input.readLong(),    //destinationNum
                                                 input.readBytes(),   //msg buffer
                                                 null,                //consumer
                                                 cache);             //msg cache
        }

        /**
         * Rebuilds the work from its stored record. Persistent messages go through their
         * destination again to recreate deliveries, messages for vanished destinations are
         * skipped, and _ackMsgs stays empty, so recovered work carries acks only in the persistent
         * lists.
         */
        public synchronized void load(MessageBrokerImpl broker)
            throws JMSException
        {
            if (_loaded)
            {
                return;
            }

            MessageCache cache = broker.getMessageStore().getMessageCache();

            byte[] buf = (byte[])broker.getMessageStore().getMsgAndAck(_txNumber);

            JMQInputStream input = new JMQInputStream(buf);

            _newMsgs   = new DeliveryList();
            _ackMsgs   = new DeliveryList();
            _persMsgs  = new MessageList();
            _unselMsgs = new MessageList();
            _persQAcks = new MessageList();
            _persTAcks = new KeylongHashMap();

            int num = input.readInt();

            for (int i = 0; i < num; i++)
            {
                MessageDesc md = readMessage(input, cache);

                int first = _newMsgs.size();
                DestinationDesc desc;

                try
                {
                    // the cache knows by number only destinations looked up by name since the start
                    broker.getDestinationCache().getDestinationDesc(md.getMessage().getDestination().getName(), md.getMessage().getDestination().getType());
                    desc = (DestinationDesc)broker.getDestinationCache().getDestinationDesc(md.getDestinationId(), true);
                }
                catch (InvalidDestinationException t)
                {
                    System.out.println("recovered xa work for destination which no longer exists; ignore ...");
                    continue;
                }

                desc.handleMessage(md, _newMsgs, false, null);

                _persMsgs.addElement(md);

                // Same rule as in prepareMessages: a queue message that produced no delivery is
                // kept aside so commitWork can add it to the queue.
                if (md.isQueueMessage() && _newMsgs.size() == first)
                {
                    // transactional message was not matched to any consumers
                    // and it will NOT be handled normally.  it must now be
                    // added to the queue
                    _unselMsgs.addElement(md);
                }
            }
            num = input.readInt();
            for (int i=0; i<num; i++)
            {
                _persQAcks.addElement(readMessage(input, cache));
            }

            // Topic messages are keyed by number so the ack entries that follow can refer to them.
            KeylongHashMap msgs = new KeylongHashMap();

            num = input.readInt();
            for (int i=0; i<num; i++)
            {
                MessageDesc md = readMessage(input, cache);
                msgs.put(md.getNumber(), md);
            }
            // Each consumer's acks are rebuilt against the durable subscriber found by name and
            // client id. Acks whose topic or subscriber no longer exists are dropped, and the map
            // key stays the consumer number written at save time.
            num = input.readInt();
            for (int i=0; i<num; i++)
            {
                ArrayList acks = new ArrayList();
                long number = input.readLong();
                _persTAcks.put(number, acks);
                int size = input.readInt();
                for (int j=0; j<size; j++)
                {
                    MessageDesc msg = (MessageDesc)msgs.get(input.readLong());
                    String name     = input.readString();
                    String clientId = input.readString();
                    DestinationDesc desc;

                    try
                    {
                        long destinationNum = msg.getDestinationId();
                        broker.getDestinationCache().getDestinationDesc(msg.getMessage().getDestination().getName(), msg.getMessage().getDestination().getType());
                        desc = (DestinationDesc)broker.getDestinationCache().getDestinationDesc(destinationNum, true);
                    }
                    catch (InvalidDestinationException t)
                    {
                        System.out.println("recovered xa work for topic which no longer exists; ignore ...");
                        continue;
                    }
                    ConsumerDesc consumer = broker.getDurableSubscriberCache().getDurableConsumer(clientId,name);

                    if (consumer == null)
                    {
                        System.out.println("recovered xa work for durable subscriber "+
                                           name + "/" + clientId+
                                           " which no longer exists; ack's discarded ...");
                        continue;
                    }

                    acks.add(new DeliveryDesc(consumer, msg));
                }
            }
            _loaded = true;
        }
    }
}
