/*
 * Replicates broker administration changes (destinations, ACLs, users, groups) and selected
 * application messages across a cluster of brokers through the "$admin" topic. Outgoing changes go
 * through the notify methods, which tag a message with this broker's name and a short command code
 * and publish it through one lazily created publisher on the local broker. Incoming changes arrive
 * because scavenge opens a bulk durable subscriber on each configured member's "$admin" topic with
 * this object as listener. onMessage then applies each command to the local security admin or
 * destination store. Per-member state lives in _subscribers, _connections and _urls; scavenge and
 * shutdown synchronize on this object, and _urls is guarded by its own monitor.
 */
package com.syrorio.jms.cluster;

import com.syrorio.jbroker.util.Scavenger;
import com.syrorio.jms.api.JMQTopic;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import com.syrorio.jms.api.admin.JMQSecurityAdmin;
import com.syrorio.jms.core.ClusterInfo;
import com.syrorio.jms.core.JMQBytesMessage;
import com.syrorio.jms.core.JMQConnection;
import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.core.JMQMessageConsumer;
import com.syrorio.jms.core.JMQObjectMessage;
import com.syrorio.jms.core.JMQTopicSession;
import com.syrorio.jms.server.DurableSubscriberCache;
import com.syrorio.jms.server.MessageBrokerImpl;
import com.syrorio.jms.server.QueueDestinationFactory;
import com.syrorio.jms.server.TopicDestinationFactory;
import com.syrorio.jms.store.ConsumerDesc;
import com.syrorio.jms.store.DestinationCache;
import com.syrorio.jms.store.DestinationDesc;
import com.syrorio.jms.store.MessageDesc;
import com.syrorio.jms.store.MessageStore;
import com.syrorio.jms.store.TopicDesc;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.acl.Acl;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.omg.CORBA.SystemException;

/**
 * The listener for cluster administration commands.
 *
 * System admin operations are replicated over the cluster through the
 * $admin topic.
 */
public final class ClusterListener
	implements MessageListener, ExceptionListener, Scavenger.Scavengable {

    private static final boolean _debug = false;

    private final MessageBrokerImpl _broker;
    private final ClusterInfo _info;
    /**
     * Maps a member key "host_port" to the live subscriber on that member's "$admin" topic;
     * scavenge adds entries on connect and removes them when a ping fails.
     */
    private final HashMap _subscribers;
    /**
     * Maps the broker name reported by a member's connection to its iioploc URL; getBrokerURL
     * treats the map as complete once it holds one entry per configured server.
     */
    private final HashMap _urls; 
    /**
     * Maps each subscriber to the connection it runs on, so closeConnection can close the
     * connection when scavenge drops the subscriber.
     */
    private final HashMap _connections;
    /**
     * Serializes both the one-time creation of _publisher and every publish through it.
     */
    private final Object _publisherLock = new Object();
    /**
     * Null until the first sendMessage; it is then kept and reused for all later sends.
     */
    private TopicPublisher _publisher;

    private boolean _verbose;
    private boolean _userDebug;

    /**
     * Makes sure the local store holds a "cluster" subscription on "$admin" for every configured
     * member, then registers for periodic scavenging. No remote connection is opened here; the
     * first one comes from scavenge.
     */
    public ClusterListener(MessageBrokerImpl broker,
			   ClusterInfo info) throws JMSException {

	_broker = broker;
	_info = info;
	_subscribers = new HashMap();
	_urls = new HashMap();
	_connections = new HashMap();

	// message verbosity for system out
	Properties props = _broker.getBrokerProperties();
	// Only whether the key is present matters, not its value.
	_verbose = (props.get("msgsvc.verbose") != null);
	_userDebug = (props.get("msgsvc.debug") != null);

	// Collects the names of stored "$admin" consumers owned by the "cluster" client id, so that
	// existing subscriptions are not created twice.
	HashSet cluster_consumers = new HashSet();
	// collect the existing cluster subscriptions on $admin
	long[] subscribers =
	    _broker.getMessageStore().getSubscribers("$admin");
	// A null or empty subscriber list skips the lookup, and every member then gets a new
	// subscription.
	if (subscribers != null && subscribers.length > 0) {
	    ConsumerDesc[] consumers =
		_broker.getMessageStore().getConsumers(subscribers);
	    for (int i=0; i<consumers.length; i++) {
		// Only the "cluster" client id counts: a consumer with a matching name under another
		// client id does not stop creation.
		if (consumers[i].getClientId().equals("cluster"))
		    cluster_consumers.add(consumers[i].getName());
	    }
	}
	
	// create a subscription for each cluster member that has none yet
	for (int i=0; i<_info.servers.length; i++) {
	    // The key is host + "_" + port, e.g. host "alpha" and port 7000 give "alpha_7000".
	    // scavenge builds the same key, and connect names its remote subscriber with the same
	    // pattern.
	    StringBuffer buf = new StringBuffer();
	    buf.append(_info.servers[i].host);
	    buf.append("_");
	    buf.append(_info.servers[i].port);
	    String name = buf.toString();
	    if (!cluster_consumers.contains(name))
		createSubscription(name, "cluster", "$admin", false, false, "");
	}

	// Registers this object as a Scavengable with the broker's scavenger, passing 60.
	_broker.getScavenger().add(this, 60);
    }
	
    private void info(String str) {
	if (_verbose) System.out.println(str);
    }

    private void debug(String str) {
	if (_userDebug) System.out.println(str);
    }

    private void debug(Throwable e) {
	if (_userDebug) e.printStackTrace();
    }

    /**
     * Removing the mapping first means a second call for the same subscriber finds nothing and
     * does nothing. Close errors are ignored.
     */
    private void closeConnection(TopicSubscriber subscriber) {
	TopicConnection connection =
	    (TopicConnection) _connections.remove(subscriber);
	if (connection != null) {
	    try { connection.close(); }
	    catch (Exception ignore) {}
	}
    }

    /**
     * Returns null, not an error, for an unknown name while some members have not reported yet.
     * Example: with 3 servers and 2 URLs recorded, an unknown name gives null; once all 3 are
     * recorded it throws.
     */
    public String getBrokerURL(String broker) 
	throws InvalidDestinationException {
	String url;
	synchronized (_urls) {
	    url = (String) _urls.get(broker);
	    if (url == null && _urls.size() == _info.servers.length) {
		throw new InvalidDestinationException("no such broker '" +
						      broker + "' in cluster");
	    }
	}
	return url;
    }

    /**
     * Closes each remote subscriber and ignores close failures. The maps are left as they are.
     */
    public synchronized void shutdown() {
	Iterator itr = _subscribers.values().iterator();
	while (itr.hasNext()) {
	    try { ((TopicSubscriber) itr.next()).close(); }
	    catch (JMSException ignore) {}
	}
    }
    
    /** 
     * JMS message listener.  Handles cluster administration commands.
     */
    public void onMessage(Message message) {

	// Every command is keyed by the short "command" property. Any exception here is caught below
	// and printed, including a ClassCastException when the body type does not match the command. A
	// bad message therefore does not stop the listener.
	try {
	    short command = message.getShortProperty("command");
	    JMQSecurityAdmin sa = _broker.getSecurityAdminDelegate();
	    
	    switch (command) {
	    // The destination's Properties travel as the ObjectMessage body. createDestination returns
	    // early if the destination already exists locally.
	    case 0 : // create destination
		String name = message.getStringProperty("name");
		int type = message.getIntProperty("type");
		Properties p = (Properties) ((ObjectMessage) message).getObject();
		createDestination(name, type, p);
		break;
	    case 1 : // modify destination
		name = message.getStringProperty("name");
		type = message.getIntProperty("type");
		p = (Properties) ((ObjectMessage) message).getObject();
		modifyDestination(name, type, p);
		break;
	    case 2 : // delete destination
		name = message.getStringProperty("name");
		type = message.getIntProperty("type");
		deleteDestination(name, type);
		break;
	    // Commands 3 and 4 are handled the same way: the ACL is updated if present and created
	    // otherwise. A member that missed the create still ends up with the ACL.
	    case 3 : // create acl
		String resource = message.getStringProperty("name");
		Acl acl = (Acl) ((ObjectMessage) message).getObject();
		if (sa.getAcl(resource) != null) {
		    sa.updateAcl(resource, acl);
		}
		else {
		    sa.createAcl(resource, acl);
		}
		break;
	    case 4 : // modify acl
		resource = message.getStringProperty("name");
		acl = (Acl) ((ObjectMessage) message).getObject();
		if (sa.getAcl(resource) != null) {
		    sa.updateAcl(resource, acl);
		}
		else {
		    sa.createAcl(resource, acl);
		}
		break;
	    // Deletes only when the ACL exists, so a repeated delete does nothing.
	    case 5 : // delete acl
		resource = message.getStringProperty("name");
		if (sa.getAcl(resource) != null) sa.deleteAcl(resource);
		break;
	    // Commands 6 and 7 both create the user if unknown and otherwise only replace the
	    // password.
	    case 6 : // create user
		String user = message.getStringProperty("userName");
		String password = message.getStringProperty("password");
		if (sa.getPrincipal(user) == null) {
		    sa.createUser(user, password);
		}
		else {
		    sa.updatePassword(user, password);
		}
		break;
	    case 7 : // modify user
		user = message.getStringProperty("userName");
		password = message.getStringProperty("password");
		if (sa.getPrincipal(user) == null) {
		    sa.createUser(user, password);
		}
		else {
		    sa.updatePassword(user, password);
		}
		break;
	    case 8 : // delete user
		user = message.getStringProperty("userName");
		if (sa.getPrincipal(user) != null) sa.deleteUser(user);
		break;
	    // Creates the group only when no principal of that name exists yet.
	    case 9 : // create group
		String group = message.getStringProperty("groupName");
		if (sa.getPrincipal(group) == null) sa.createGroup(group);
		break;
	    case 10 : // delete group
		group = message.getStringProperty("groupName");
		if (sa.getPrincipal(group) != null) sa.deleteGroup(group);
		break;
	    // Commands 11 and 12 pass the names straight to the security admin without existence
	    // checks.
	    case 11 : // add principal to group
		String principal = message.getStringProperty("principal");
		group = message.getStringProperty("groupName");
		sa.addPrincipalToGroup(principal, group);
		break;
	    case 12 : // remove principal from group
		principal = message.getStringProperty("principal");
		group = message.getStringProperty("groupName");
		sa.removePrincipalFromGroup(principal, group);
		break;
	    // "length" is the byte count of the serialized message that getMessage embedded. The
	    // buffer is sized from it, filled by readBytes, and then deserialized into the original
	    // message.
	    case 13 : { // forwarded message
		int size = message.getIntProperty("length");
		BytesMessage msg = (BytesMessage) message;
		byte[] buffer = new byte[size];
		msg.readBytes(buffer);
		JMQMessage jmq = JMQMessage.getMessage(buffer, false);
		forwardMessage(jmq);
		break;
	    }
	    default :
		System.err.println("invalid cluster administration command: " +
				   message);
		break;
	    }
	} catch (Exception ex) {
	    // Any failure in a command is reported and dropped; the command is not retried.
	    System.err.println("error processing cluster administration command " +
			       message + ": " + ex.getMessage());
	}
    }

    /**
     * With debug on, prints the exception and walks its linked chain. It stops after printing the
     * first linked exception that is not a JMSException, because only JMSException exposes a
     * further link.
     */
    public void onException(JMSException ex) {
	if (_userDebug) {
	    ex.printStackTrace();
	    Exception linked = ex.getLinkedException();
	    while (linked != null) {
		System.out.println("linked exception:");
		linked.printStackTrace();
		if (!(linked instanceof JMSException)) return;
		linked = ((JMSException) linked).getLinkedException();
	    }
	}
	else {
	    System.err.println("cluster error: " + ex.getMessage());
	}
    }

    /**
     * Pings the connected cluster members and reconnects to the
     * members that are not connected.
     */
    public synchronized boolean scavenge() {
	// For each configured member, a connected subscriber is pinged. If the ping fails, the
	// subscriber is dropped and its connection closed, so the next run tries to reconnect. A
	// missing subscriber gets a connect attempt. Connect failures are swallowed and retried on the
	// next call.
	for (int i=0; i<_info.servers.length; i++) {
	    StringBuffer sb = new StringBuffer();
	    sb.append(_info.servers[i].host);
	    sb.append("_");
	    sb.append(_info.servers[i].port);
	    String key = sb.toString();
	    TopicSubscriber subscriber = (TopicSubscriber)
		_subscribers.get(key);
	    if (subscriber != null) {
		try {
		    ((JMQMessageConsumer) subscriber).ping();
		}
		catch (Exception ex) {
		    _subscribers.remove(key);
		    closeConnection(subscriber);
		    info("lost connection to cluster member " + key);
		}
	    }
	    else {
		try {
		    subscriber =
			connect(_info.servers[i].host,
				_info.servers[i].port);
		    _subscribers.put(key, subscriber);
		    info("re-connected to cluster member " + key);
		}
		catch (SystemException se) {}
		catch (Exception ex) {}
	    }
	}
	return false;
    }

    /**
     * Returns true unconditionally.
     */
    public boolean hasTimedOut() {
	return true;
    }

    /**
     * Connects at once to the cluster members that are not connected,
     * instead of waiting for the next scavenge; called shortly after a
     * consumer registers on a system ('$') destination.
     */
    public void routeVirtual() {
	// Runs scavenge on the caller's thread. The caller holds this object's monitor for the whole
	// pass, including any remote connection attempts.
	scavenge();
    }

    /**
     * Notify channel that a <em>create destination</em> command has
     * been executed.
     */
    public void notifyCreateDestination(String name,
					int type,
					Properties p) {
	try {

	    // An ObjectMessage is used because the destination Properties are the body. The "broker"
	    // property names the sending broker.
	    JMQObjectMessage obj = new JMQObjectMessage();
	    obj.setStringProperty("broker", _broker.getName());
	    obj.setShortProperty("command", (short) 0);
	    obj.setIntProperty("type", type);
	    obj.setStringProperty("name", name);
	    obj.setObject(p);
	    sendMessage(obj);
	}
	catch (JMSException je) {
	    System.err.println("notify create destination failed: " + je);
	}
    }
    
    /**
     * Notify channel that a <em>modify destination</em> command has
     * been executed.
     */
    public void notifyModifyDestination(String name,
					int type,
					Properties p) {
	try {

	    JMQObjectMessage obj = new JMQObjectMessage();
	    obj.setStringProperty("broker", _broker.getName());
	    obj.setShortProperty("command", (short) 1);
	    obj.setStringProperty("name", name);
	    obj.setIntProperty("type", type);
	    obj.setObject(p);
	    sendMessage(obj);
	}
	catch (JMSException je) {
	    System.err.println("notify modify destination failed: " + je);
	}
    }
    
    /**
     * Notify channel that a <em>delete destination</em> command has
     * been executed.
     */
    public void notifyDeleteDestination(String name,
					int type) {
	try {

	    // No body is needed, so a plain JMQMessage carries the name and type as properties.
	    JMQMessage obj = new JMQMessage();
	    obj.setStringProperty("broker", _broker.getName());
	    obj.setShortProperty("command", (short) 2);
	    obj.setStringProperty("name", name);
	    obj.setIntProperty("type", type);
	    sendMessage(obj);
	}
	catch (JMSException je) {
	    System.err.println("notify delete destination failed: " + je);
	}
    }
    
    /**
     * The Acl is cast to Serializable for the body. An Acl that is not Serializable throws
     * ClassCastException, which this catch does not handle.
     */
    public void notifyCreateAcl(String name, Acl acl) {
	try {
	    JMQObjectMessage obj = new JMQObjectMessage();
	    obj.setStringProperty("broker", _broker.getName());
	    obj.setShortProperty("command", (short) 3);
	    obj.setStringProperty("name", name);
	    obj.setObject((Serializable) acl);
	    sendMessage(obj);
	}
	catch (JMSException je) {
	    System.err.println("notify create acl failed: " + je);
	}
    }

    public void notifyModifyAcl(String name, Acl acl) {
	try {
	    JMQObjectMessage obj = new JMQObjectMessage();
	    obj.setStringProperty("broker", _broker.getName());
	    obj.setShortProperty("command", (short) 4);
	    obj.setStringProperty("name", name);
	    obj.setObject((Serializable) acl);
	    sendMessage(obj);
	}
	catch (JMSException je) {
	    System.err.println("notify modify acl failed: " + je);
	}
    }

    public void notifyDeleteAcl(String name) {
	try {
	    JMQMessage obj = new JMQMessage();
	    obj.setStringProperty("broker", _broker.getName());
	    obj.setShortProperty("command", (short) 5);
	    obj.setStringProperty("name", name);
	    sendMessage(obj);
	}
	catch (JMSException je) {
	    System.err.println("notify delete acl failed: " + je);
	}
    }

    /**
     * Name and password travel as string properties. Receivers treat commands 6 and 7 the same
     * way.
     */
    public void notifyCreateUser(String userName, String password) {
	try {
	    JMQMessage obj = new JMQMessage();
	    obj.setStringProperty("broker", _broker.getName());
	    obj.setShortProperty("command", (short) 6);
	    obj.setStringProperty("userName", userName);
	    obj.setStringProperty("password", password);
	    sendMessage(obj);
	}
	catch (JMSException je) {
	    System.err.println("notify create user failed: " + je);
	}
    }

    public void notifyModifyUser(String userName, String password) {
	try {
	    JMQMessage obj = new JMQMessage();
	    obj.setStringProperty("broker", _broker.getName());
	    obj.setShortProperty("command", (short) 7);
	    obj.setStringProperty("userName", userName);
	    obj.setStringProperty("password", password);
	    sendMessage(obj);
	}
	catch (JMSException je) {
	    System.err.println("notify modify user failed: " + je);
	}
    }

    public void notifyDeleteUser(String userName) {
	try {
	    JMQMessage obj = new JMQMessage();
	    obj.setStringProperty("broker", _broker.getName());
	    obj.setShortProperty("command", (short) 8);
	    obj.setStringProperty("userName", userName);
	    sendMessage(obj);
	}
	catch (JMSException je) {
	    System.err.println("notify delete user failed: " + je);
	}
    }

    public void notifyCreateGroup(String groupName) {
	try {
	    JMQMessage obj = new JMQMessage();
	    obj.setStringProperty("broker", _broker.getName());
	    obj.setShortProperty("command", (short) 9);
	    obj.setStringProperty("groupName", groupName);
	    sendMessage(obj);
	}
	catch (JMSException je) {
	    System.err.println("notify create group failed: " + je);
	}
    }

    public void notifyDeleteGroup(String groupName) {
	try {
	    JMQMessage obj = new JMQMessage();
	    obj.setStringProperty("broker", _broker.getName());
	    obj.setShortProperty("command", (short) 10);
	    obj.setStringProperty("groupName", groupName);
	    sendMessage(obj);
	}
	catch (JMSException je) {
	    System.err.println("notify delete group failed: " + je);
	}
    }

    /**
     * The property names are the ones onMessage reads for command 11.
     */
    public void notifyAddPrincipalToGroup(String groupName, String principal) {
	try {
	    JMQMessage obj = new JMQMessage();
	    obj.setStringProperty("broker", _broker.getName());
	    obj.setShortProperty("command", (short) 11);
	    obj.setStringProperty("groupName", groupName);
	    obj.setStringProperty("principal", principal);
	    sendMessage(obj);
	}
	catch (JMSException je) {
	    System.err.println("notify add principal to group failed: " + je);
	}
    }

    public void notifyRemovePrincipalFromGroup(String groupName, String principal) {
	try {
	    JMQMessage obj = new JMQMessage();
	    obj.setStringProperty("broker", _broker.getName());
	    obj.setShortProperty("command", (short) 12);
	    obj.setStringProperty("groupName", groupName);
	    obj.setStringProperty("principal", principal);
	    sendMessage(obj);
	}
	catch (JMSException je) {
	    System.err.println("notify remove principal from group failed: " +
			       je);
	}
    }

    /**
     * Send a message to cluster members.
     *
     * The message destination is the <em>$admin</em> topic.
     *
     * @param message the message to send to cluster members
     */
    public void notifyMessage(JMQMessage message) {

	// Publishes only when getMessage returns a wrapper. The forwarded copy keeps the original
	// message's persistence mode.
	try {
	    JMQMessage msg = getMessage(message);
	    if (msg != null) sendMessage(msg, message.isPersistent());
	}
	catch (JMSException je) {
	    System.err.println("notify forward message failed: " +
			       je);
	}
    }

    /**
     * Returns null for messages that must not leave this broker. Queue messages go out only if the
     * destination cache marks them foreign. Topic messages are filtered only when the cluster
     * configures topics: with an empty _info.topics every topic message is wrapped, otherwise only
     * names in the broker's forward set. Example: with topics configured and "prices" absent from
     * that set, the result is null.
     */
    public JMQMessage getMessage(JMQMessage message) 
	throws JMSException {

	if (message.isQueue()) {
	    // queue messages are only forwarded for foreign queues
	    DestinationCache dc = _broker.getDestinationCache();
	    if (!dc.isForeign(message)) return null;
	}
	else {
	    if (_info.topics.length > 0) {
		// cluster setup only forwards messages for a configured
		// set of topics
		String topicName = message.getDestination().getName();
		if (!_broker.getForwardDestinations().contains(topicName))
		    return null;
	    }
	}
	// embed the serialized message bytes
	byte[] buffer = message.getBytes();
	// Command 13 carries the whole serialized message in the body, and "length" lets the receiver
	// size its read buffer exactly.
	JMQBytesMessage msg = new JMQBytesMessage();
	msg.setStringProperty("broker", _broker.getName());
	msg.setShortProperty("command", (short) 13);
	msg.setIntProperty("length", buffer.length);
	msg.writeBytes(buffer);
	return msg;
    }

    /**
     * Types 0 and 2 are queues, 1 and 3 topics. If the existence check itself fails, the error is
     * ignored and creation goes ahead.
     */
    private void createDestination(String name, int type, Properties p) 
	throws JMSException {
	switch (type) {
	case 0 :
	case 2 : {
	    // create if not already defined
	    try {
		if (_broker.getMessageStore().getQueue(name) != null)
		    return;
	    }
	    catch (Exception ex) {}
	    QueueDestinationFactory.create(_broker,
					   _broker.getMessageStore(), 
					   name,
					   p);
	    break;
	}
	case 1 : 
	case 3 : {
	    try {
		if (_broker.getMessageStore().getTopic(name) != null)
		    return;
	    }
	    catch (Exception ex) {}
	    TopicDestinationFactory.create(_broker,
					   _broker.getMessageStore(), 
					   name,
					   p);
	    break;
	}
	default :
	    throw new JMSException("invalid destination type: " + type);
	}
    }
    
    /**
     * When the destination is unknown locally, it is created with the given properties instead. An
     * invalid type still throws, from getDestination.
     */
    private void modifyDestination(String name, int type, Properties p) 
	throws JMSException {
	try {
	    DestinationDesc dd = getDestination(name, type);
	    MessageStore store = _broker.getMessageStore();
	    store.setDestinationProperties(dd, p);
	}
	catch (InvalidDestinationException ide) {
	    // try and create
	    createDestination(name, type, p);
	}
    }

    /**
     * An unknown destination counts as already deleted. Otherwise it is destroyed first, then
     * removed from the store, then dropped from the cache.
     */
    private void deleteDestination(String name, int type)
	throws JMSException {

	DestinationDesc dest = null;
	try {
	    dest = getDestination(name, type);
	}
	catch (InvalidDestinationException ide) {
	    return; // already deleted
	}
	DestinationCache dc = _broker.getDestinationCache();

	switch (type) {
	case 0 :
	case 2 :
	    // destroy the queue, remove it from the store, then
	    // remove it from the destination cache
	    dest.destroy();
	    _broker.getMessageStore().removeQueue(dest.getNumber());
	    dc.removeDestination(dest);
	    break;
	case 1 :
	case 3 :
	    // destroy the topic, remove it from the store, then
	    // remove it from the destination cache
	    dest.destroy();
	    _broker.getMessageStore().removeTopic((TopicDesc) dest);
	    dc.removeDestination(dest);
	    break;
	default :
	    throw new JMSException("invalid destination type: " + type);
	}
    }

    /**
     * The constructor calls this with durable and noLocal false and an empty selector. All steps
     * run under the broker's monitor, so allocating the consumer number and registering it form
     * one unit for code that also locks the broker.
     */
    private void createSubscription(String subscriberName,
				    String clientID,
				    String topicName,
				    boolean durable,
				    boolean noLocal,
				    String selector)
	throws JMSException {

	DurableSubscriberCache s = _broker.getDurableSubscriberCache();

	synchronized (_broker) {
	    // nothing to do if a live subscriber already exists
	    if (s.liveSubscriber(clientID, subscriberName)) return;

	    // The topic must already be in the destination cache; if it is not, getDestination throws
	    // and no subscription is created.
	    long number = _broker.getNextConsumerNumber();
	    // load the topic's stored subscribers first, then add the new one to it
	    DestinationDesc dest = _broker.getDestinationCache().getDestinationDesc(getDestination(topicName, 1).getNumber(), true);
	    ConsumerDesc cs = new ConsumerDesc(number,
					       clientID,
					       subscriberName,
					       selector,
					       durable,
					       topicName,
					       noLocal);
					       
	    cs.setDestination(dest);
	    cs.setDurableSubscriberCache(s);   
	    cs.setDelayQueue(_broker.getDelayQueue());

	    // The store record is written before the ack counter is set and before the subscriber is
	    // added to the cache and to the destination.
	    _broker.getMessageStore().createSubscription(cs);
	    
	    // init topic acks for the subscription from the next message number
	    long counter = _broker.getNextMessageNumber();
	    _broker.getMessageStore().initTopicAcks(number,counter);
	    s.addSubscribers(new ConsumerDesc[] {cs});
	    dest.addConsumer(cs);
	}
    }

    /**
     * Receives a message another member forwarded. It gets a new local sequence number and is
     * handed to the matching local destination. Foreign queue messages and destinations unknown
     * here are dropped without error.
     */
    private void forwardMessage(JMQMessage message) throws JMSException {

	byte flags = JMQMessage.getFlags(message.getBytes());
	boolean isQueue = JMQMessage.isQueue(flags);

	long seqno = _broker.getNextMessageNumber();
	MessageStore store = _broker.getMessageStore();
	MessageDesc md =
	    MessageDesc.createMessageDesc(isQueue,
					  seqno, 
					  message,
					  null,
					  store.getMessageCache());

	// The flags inside the serialized bytes decide the lookup type: queue gives 0, topic gives 1.
	int type = isQueue ? 0 : 1;
	DestinationCache dc = _broker.getDestinationCache();
	// every member gets the messages of foreign queues: only the queue's own broker takes one
	if (dc.isForeign(message)) return;
	
	String destName = message.getDestination().getName();

	DestinationDesc dd = null;
	
	try { dd = dc.getDestinationDesc(destName, type); }
	catch (InvalidDestinationException e) {
	    return;
	}
	dd.handleMessage(md, null, false, store);
    }

    /**
     * Maps the four type codes onto the cache's two kinds: 0 and 2 look up a queue, 1 and 3 a
     * topic. An unknown name raises InvalidDestinationException from the cache, which
     * modifyDestination and deleteDestination rely on.
     */
    private DestinationDesc getDestination(String name, int type)
	throws JMSException {

	DestinationCache dc = _broker.getDestinationCache();
	DestinationDesc dest =  null;

	switch (type) {
	case 0 :
	case 2 :
	    dest = dc.getDestinationDesc(name, 0);
	    break;
	case 1 :
	case 3 :
	    dest = dc.getDestinationDesc(name, 1);
	    break;
	default :
	    throw new JMSException("invalid destination type: " + type);
	}
	return dest;
    }
    
    private void sendMessage(JMQMessage obj)  {
	// Administration commands are published persistently.
	sendMessage(obj, true);
    }

    /**
     * The publisher connects to this broker itself, on "localhost" at "msgsvc.port", and publishes
     * to its "$admin" topic; the other members receive the message through the subscribers their
     * own scavenge opened here. A missing port property makes parseInt throw, and this catch does
     * not handle that. If setup fails, _publisher stays null and the next send tries again.
     */
    private void sendMessage(JMQMessage obj, boolean persistent)  {
	synchronized (_publisherLock) {
	
	try {

	    if (_publisher == null) {
		String prop = "msgsvc.port";
		Properties props = _broker.getBrokerProperties();
		String port = props.getProperty(prop);
		TopicConnectionFactory factory =
		    new JMQTopicConnectionFactory("iiop", "localhost", "cluster", Integer.parseInt(port), "BROKER", "internal");
		JMQTopic topic = JMQTopic.getTopic("$admin");
		TopicConnection connection = factory.createTopicConnection();
		TopicSession session =
		    connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
		_publisher = session.createPublisher(topic);
	    }
	    
	    if (persistent)
		_publisher.publish(obj);
	    else
		_publisher.publish(obj, 
				   DeliveryMode.NON_PERSISTENT,
				   Message.DEFAULT_PRIORITY,
				   Message.DEFAULT_TIME_TO_LIVE);
	}
	catch (JMSException je) {
	    System.err.println("internal error - failed to forward message");
	    je.printStackTrace(System.err);
	    if (je.getLinkedException() != null) {
		System.err.println("linked exception:");
		je.getLinkedException().printStackTrace(System.err);
	    }
	}
	}
    }
    
    /**
     * Opens a connection to one member and a bulk durable subscriber on its "$admin" topic, with
     * this object as both message and exception listener. On any failure before the subscriber is
     * returned, the finally block closes the connection.
     */
    private TopicSubscriber connect(String host,
				    int port)
	throws JMSException {

	String prop = "msgsvc.port";
	Properties props = _broker.getBrokerProperties();
	String pport = props.getProperty(prop);
	int lport = Integer.parseInt(pport);
	String subhost;
	// The local identity is the IP address or the host name, as the broker chooses. It is used in
	// the subscriber name subhost_lport, the same host_port pattern the constructor uses.
	if (_broker.identifyByIP()) {
	    try { subhost = InetAddress.getLocalHost().getHostAddress(); }
	    catch (UnknownHostException e) {
		throw new JMSException("failed to get local IP address: " +
				       e.getMessage());
	    }
	}
	else {
	    try { subhost = InetAddress.getLocalHost().getHostName(); }
	    catch (UnknownHostException e) {
		throw new JMSException("failed to get local IP address: " +
				       e.getMessage());
	    }
	}
	TopicConnectionFactory factory = null;
	JMQTopic topic = null;
	factory = new JMQTopicConnectionFactory("iiop", host, "cluster", port,
						"BROKER", "internal");
	topic = JMQTopic.getTopic("$admin");
	String url = "iioploc://" + host + ":" + port +
	    "/" + "$MessageBroker";
	TopicConnection connection = factory.createTopicConnection();
	boolean connected = false;
	try {
	    connection.setExceptionListener(this);
	    // Records this member's URL under the broker name the connection reports, before the
	    // session is created. The entry stays even if the rest of the setup fails.
	    synchronized (_urls) {
		_urls.put(((JMQConnection) connection).getBrokerName(), url);
	    }
	    TopicSession session =
		connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
	
	    TopicSubscriber subscriber = 
		((JMQTopicSession) session).createBulkDurableSubscriber(topic, subhost + "_" + lport);
	    subscriber.setMessageListener(this);
	    // Started only after the listener is set, so no message is delivered before onMessage is
	    // in place.
	    connection.start();
	    // Recorded only after a successful start, so closeConnection can later close this
	    // connection.
	    _connections.put(subscriber, connection);
	    connected = true;
	    return subscriber;
	}
	finally {
	    if (!connected) {
		try { connection.close(); }
		catch (Exception ignore) {}
	    }
	}
    }
}
