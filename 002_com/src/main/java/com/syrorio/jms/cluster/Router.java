package com.syrorio.jms.cluster;

import com.syrorio.jbroker.ORBLite;
import com.syrorio.jbroker.orb.ClientEndPoint;
import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.security.AuthenticatedPrincipalImpl;
import com.syrorio.jbroker.transport.TcpClientEndPoint;
import com.syrorio.jbroker.util.MD5Hash;
import com.syrorio.jbroker.util.Scavenger;
import com.syrorio.jms.api.JMQQueue;
import com.syrorio.jms.api.JMQTopic;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import com.syrorio.jms.core.HostPort;
import com.syrorio.jms.core.JMQBytesMessage;
import com.syrorio.jms.core.JMQJMSException;
import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.core.MessageBroker;
import com.syrorio.jms.core.Mode;
import com.syrorio.jms.core.RemoteConnection;
import com.syrorio.jms.server.MessageBrokerImpl;
import com.syrorio.jms.util.WorkerThread;

import java.util.ArrayList;
import java.util.Properties;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * The <code>Router</code> handles routing messages to brokers.
 */
public final class Router implements Scavenger.Scavengable {

    /**
     * Unused here.
     */
    private final static boolean _debug = false;
    private final Set _dests;
    private final HostPort[] _targets;
    private final RemoteConnection[] _connections;
    private final WorkerThread[] _workerThread;
    private final TopicSubscriber[] _subscribers;
    private final TopicSession[] _sessions;
    private final MessageBrokerImpl _broker;
    private final ORBLite _orb;
    private final byte[] _ident;
    private final String _name;
    private TopicConnection _conn;
    private TopicPublisher _publisher;
    // serializes the scavenge passes without holding up routeMessage
    private final Object _scavengeLock = new Object();

    /**
     * Create a new <code>Router</code>.
     *
     * @param broker   The <code>MessageBrokerImpl</code> of this broker.
     *
     * @param targets  The <code>HostPort</code> targets that need to receive
     *                 messages.
     *
     * @param dests    The <code>Set</code> of destinations that should get
     *                 routed messages.  A <code>null</code> means that
     *                 all messages should be forwarded.  This applies to
     *                 only topics.  Queues are routed to the appropriate
     *                 broker.
     *
     * @throws JMSException   If an error occurs.
     */
    public Router(MessageBrokerImpl broker, HostPort[] targets, Set dests)
            throws JMSException {
        _broker = broker;
        _targets = targets;
        _dests = dests;
        _orb = _broker.getORB();
        // Registers for periodic scavenge calls. Scavenge is what retries failed connections and
        // moves queued messages to each target.
        _broker.getScavenger().add(this, 5);

        // authenticate as the internal broker user to get propagation data
        MD5Hash hash = new MD5Hash();
        // Digest login. The inner hash covers the three fixed strings and the outer hash covers
        // that hash plus the broker's nonce. The resulting propagation data identifies this router
        // on every remote getConnection call.
        byte[][] u = new byte[2][];
        byte[] nonce = _broker.getAuthenticator().getNonce();
        u[0] = hash.computeHash(new String[] { "JMQRealm", "BROKER", "internal"});
        u[1] = nonce;
        Object ap;
        try {
            ap = _broker.getAuthenticator().authenticateDigest(
                    "JMQRealm", "BROKER", hash.computeHash(u), nonce);
            _ident = ((AuthenticatedPrincipalImpl) ap).getPropagationData();
        } catch (Exception ex) {
            // Any authentication failure aborts construction, including a principal that is not an
            // AuthenticatedPrincipalImpl.
            throw new JMQJMSException(ex);
        }

        _workerThread = new WorkerThread[targets.length];
        _connections = new RemoteConnection[targets.length];
        // A failed connect leaves its slot null instead of failing the constructor.
        for (int i = 0; i < _connections.length; i++) {
            connect(i);
        }

        // this broker's name is its message service name and port
        Properties props = _broker.getBrokerProperties();
        String name = props.getProperty("msgsvc.name");
        String port = props.getProperty("msgsvc.port");
        _name = name + ":" + port;

        // Sessions and subscribers for each target are created on first use in scavenge.
        _sessions = new TopicSession[_targets.length];
        _subscribers = new TopicSubscriber[_targets.length];
    }

    /**
     * Create a client-pull based durable <code>TopicSubscriber</code> for
     * this destination.
     *
     * @param targetsIdx   The index of the <code>_targets</code> array to
     *                     which this router will forward messages.
     *
     * @exception JMSException   An internal error occurred marshalling.
     */
    private void createSubscriber(int targetsIdx) throws JMSException {

        // create our connection
        if (_conn == null) {
            // msgsvc.port must hold an integer, or Integer.parseInt throws NumberFormatException.
            // The connection is shared with createPublisher, and whichever runs first creates it.
            String port = _broker.getBrokerProperties().getProperty("msgsvc.port");
            String url = "iiop";
            JMQTopicConnectionFactory factory =
                        new JMQTopicConnectionFactory(
                                    url, "localhost", "router",
                                    Integer.parseInt(port), "BROKER", "internal");
            factory.setClientPull(true);
            _conn = factory.createTopicConnection();
            _conn.start();
        }

        // create our topic
        JMQTopic topic = JMQTopic.getTopic("$router");

        // create a durable subscriber
        int ackMode = Session.CLIENT_ACKNOWLEDGE;
        // Each target gets its own durable subscription, named host:port. Each target therefore
        // keeps its own backlog of $router messages until it acknowledges them.
        String clientID = _targets[targetsIdx].host + ":" + _targets[targetsIdx].port;
        TopicSession session = _conn.createTopicSession(false, ackMode);
        try {
            _subscribers[targetsIdx] = session.createDurableSubscriber(topic, clientID);
        } catch (JMSException jex) {
            try {
                session.close();
            } catch (JMSException ignore) {
            }
            throw jex;
        }
        _sessions[targetsIdx] = session;
    }

    /**
     * Create a <code>TopicPublisher</code> for this destination.
     *
     * @exception JMSException   An internal error occurred marshalling.
     */
    private void createPublisher() throws JMSException {

        // create our connection
        if (_conn == null) {
            String port = _broker.getBrokerProperties().getProperty("msgsvc.port");
            String url = "iiop";
            JMQTopicConnectionFactory factory =
                        new JMQTopicConnectionFactory(
                                    url, "localhost", "router",
                                    Integer.parseInt(port), "BROKER", "internal");
            factory.setClientPull(true);
            _conn = factory.createTopicConnection();
            _conn.start();
        }

        // create our topic
        JMQTopic topic = JMQTopic.getTopic("$router");

        // create a publisher
        int ackMode = Session.CLIENT_ACKNOWLEDGE;
        // Publishes to the same $router topic the per-target durable subscribers read, so one
        // publish reaches every target's backlog.
        _publisher = _conn.createTopicSession(false, ackMode).createPublisher(topic);
    }

    /**
     * Route a <code>JMQMessage</code> to this target.
     *
     * @param message   The <code>JMQMessage</code> to route.
     */
    public synchronized void routeMessage(JMQMessage message) {
        // Synchronized so concurrent callers create at most one publisher. On JMSException the
        // message is not routed; the error is only logged.
        try {
            JMQMessage msg = getMessage(message);
            if (msg != null) {
                if (_publisher == null ) {
                    createPublisher();
                }
                _publisher.publish(msg);
            }

        } catch (JMSException jex) {
            System.err.println("internal error - failed to route message");
            jex.printStackTrace(System.err);
            if (jex.getLinkedException() != null) {
                System.err.println("linked exception:");
                jex.getLinkedException().printStackTrace(System.err);
            }
        }
    }

    /**
     * Get a routable message.  If this message should be routed, then
     * make a copy of it.  Otherwise, send <code>null</code> back.
     *
     * @param message   The <code>JMQMessage</code>.
     *
     * @return   The <code>Message</code> that should be routed.
     *           <code>null</code> if no messages need to be routed.
     *
     * @exception JMSException   An internal error occurred marshalling.
     */
    public JMQMessage getMessage(JMQMessage message) throws JMSException {

        // A queue message is routed only if it is foreign and its broker name is not the name of
        // a connected cluster member. A null broker name still routes.
        if (message.isQueue()) {
            // if its not foreign, then don't worry about it
            if (!_broker.getDestinationCache().isForeign(message)) {
                return null;
            }
            // if this is someone else's message, don't worry about it
            JMQQueue dest = (JMQQueue) message.getDestination();
            try {
                if ((dest.getBrokerName() != null) && (_broker.getClusterListener() != null)
                        && (_broker.getClusterListener().getBrokerURL(dest.getBrokerName()) != null)) {
                    return null;
                }
            } catch (InvalidDestinationException ide) {
                // no cluster member has that name
            }

        } else {
            // only use selected topics
            if (_dests != null) {
                String topic = message.getDestination().getName();
                if (!_dests.contains(topic)) {
                    return null;
                }
            }
        }

        // The message travels as raw bytes, with its size in the "length" property so scavenge can
        // size its read buffer. A 300-byte message gets length 300 and a 300-byte body.
        byte[] oldBytes = message.getBytes();
        JMQBytesMessage newMsg = new JMQBytesMessage();
        newMsg.setIntProperty("length", oldBytes.length);
        newMsg.writeBytes(oldBytes);

        return newMsg;
    }

    /**
     * Connect to the broker @ _targets[i].
     *
     * @param i   The index of the broker.
     */
    private void connect(int i) {

        String url = "iioploc://" + _targets[i].host + ":" + _targets[i].port;
        String factoryUrl = url + "/$MessageBroker";
        try {
            // Connect to the broker's message broker interface
            MessageBroker mb = (MessageBroker) _orb.string_to_object(factoryUrl);

            // Authenticates with the propagation data obtained in the constructor.
            RemoteConnection conn = mb.getConnection(0, null, Mode.CLIENT_PULL, "", _ident);
            // keep TCP connections from being scavenged
            Delegate del = (Delegate) ((ObjectImpl) conn)._get_delegate();
            ClientEndPoint cep = del.getClientEndPoint();
            // Scavenging is turned off so the TCP link to the target stays open between batches.
            // initialize is called only for TCP endpoints.
            if (cep instanceof TcpClientEndPoint) {
                ((TcpClientEndPoint) cep).setScavenge(false);
                conn.initialize();
            }
            // Stored only after setup completes without an exception, so a null slot always means
            // reconnect on the next scavenge.
            _connections[i] = conn;

        } catch (Exception ex) {
             // connection stays null and is retried on the next scavenge
        }
    }

    // implements Scavengable.hasTimedOut
    public boolean hasTimedOut() {
        // Always true. Whether a target has work is decided inside scavenge.
        return true;
    }

    // implements Scavengable.scavenge
    public boolean scavenge() {
      synchronized (_scavengeLock) {

        // Each target is handled on its own, so an unreachable or busy target does not hold back
        // the others.
        for (int i = 0; i < _targets.length; i++) {

            // forwarding work is in progress so skip this broker
            if (_workerThread[i] != null) {
                continue;
            }

            // no connection to this broker
            if (_connections[i] == null) {
                // try to reconnect
                connect(i);

                // still unreachable, try again later
                if (_connections[i] == null) {
                    continue;
                }
            }

            // grab all the currently queued messages
            BytesMessage msg = null;
            // Batches hold at most 20 messages. With 45 waiting, this pass forwards 20, and the
            // worker's follow-up scavenge calls forward 20 and then 5.
            ArrayList msgs = new ArrayList();
            try {
                JMQMessage iMsg;
                do {
                    // The subscriber is created on first use, so the first pass for a target may
                    // also open the shared connection.
                    if (_subscribers[i] == null ) {
                        createSubscriber(i);
                    }
                    BytesMessage received = (BytesMessage) _subscribers[i].receiveNoWait();
                    if (received == null) { // no more messages, we're done
                        break;
                    }
                    // keep the last message received for acknowledgement
                    msg = received;
                    // read the message into memory
                    int length = received.getIntProperty("length");
                    // Sized from the "length" property written by getMessage.
                    byte[] data = new byte[length];
                    // a batch redelivered after recover() was read before
                    received.reset();
                    received.readBytes(data);
                    iMsg = JMQMessage.getMessage(data, false);
                    msgs.add(iMsg);
                    // bulk is 20
                } while (msgs.size() != 20);

            } catch (JMSException jex) {
                // Messages read before the error are still forwarded below.
                System.err.println("internal error - failed to route message");
                jex.printStackTrace(System.err);
                if (jex.getLinkedException() != null) {
                    System.err.println("linked exception:");
                    jex.getLinkedException().printStackTrace(System.err);
                }
            }

            // there are no messages to send
            if (msgs.size() == 0) {
                continue;
            }
            // The slot stays non-null until the work's finally block clears it, so later passes
            // skip this target meanwhile.
            _workerThread[i] = _broker.getThreadPool().getThread(true);
            _workerThread[i].assignWork(new ForwardWork(i, msg, msgs));
        }

        // we'll never be done
        return false;
      }
    }

    /**
     * Simple private class to do actual forwarding of messages.
     */
    final class ForwardWork implements WorkerThread.Work {

        private final int _index;
        private final Message _msg;
        private final JMQMessage[] _messages;

        /**
         * msg is the last message received. In a CLIENT_ACKNOWLEDGE session, acknowledging it
         * acknowledges the whole batch.
         */
        ForwardWork(int i, Message msg, ArrayList messages) {
            _index = i;
            _msg = msg;
            _messages = (JMQMessage[]) messages.toArray(new JMQMessage[messages.size()]);
        }

        public void run() {
            try {
                // Acknowledged only after forward returns, so a failed forward leaves the batch
                // unacknowledged in the durable subscription.
                _connections[_index].forward(_name, _messages);
                _msg.acknowledge();

            } catch (SystemException sex) {
                // A CORBA system failure drops the connection for reconnection and recovers the
                // session. The unacknowledged batch is then redelivered on a later pass.
                _connections[_index] = null;
                try {
                    _sessions[_index].recover();
                } catch (Throwable ex2) {
                    onException(ex2);
                }
            } catch (Throwable ex) {
                // Any other failure also drops the connection and recovers the session.
                onException(ex);
                try {
                    _sessions[_index].recover();
                } catch (Throwable ex2) {
                    onException(ex2);
                }
            } finally {
                // Cleared before the rescan below, so that scavenge call does not skip this
                // target.
                _workerThread[_index] = null;
            }

            // a full batch may mean more messages are waiting
            if (_messages.length == 20) {
                // Runs on the worker thread.
                scavenge();
            }
        }

        /**
         * Dropping the connection makes the next scavenge reconnect before forwarding again.
         */
        public void onException(Throwable ex) {
            System.err.println("unexpected error forwarding messages to " +
                    _targets[_index].host + ":" + _targets[_index].port + ": " + ex);
            _connections[_index] = null;
        }
    }
}
