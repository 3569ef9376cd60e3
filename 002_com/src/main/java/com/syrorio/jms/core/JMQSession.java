/*
 * Implements a client-side JMS session that creates producers, consumers, browsers, temporary
 * destinations and messages, and tracks its own consumers and producers. Outgoing messages are
 * batched by the nested MessageSenderImpl into one byte buffer and shipped to the server with a
 * "bulkSend" request, or, for transacted sessions, only inside the "commit" request together with
 * the session's pending acknowledgements. When a remote call fails with COMPLETED_NO and the
 * connection has no consumers, the session reconnects, rewrites destination ids in the buffered
 * messages through calibrate(), and retries up to one more time than there are configured servers.
 * A connection-wide scavenger periodically calls scavenge(), which flushes buffered messages and
 * acknowledgements and runs consumers that have listeners. After close() the connection references
 * are nulled and most methods throw IllegalStateException.
 */
package com.syrorio.jms.core;

import com.syrorio.jbroker.GIOP.OutputStreamImpl;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.Scavenger;
import com.syrorio.jms.api.JMQDestination;
import com.syrorio.jms.api.JMQQueue;
import com.syrorio.jms.api.JMQServerInfo;
import com.syrorio.jms.api.JMQTopic;
import com.syrorio.jms.util.XidImpl;

import java.io.Serializable;
import java.util.ArrayList;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.JMSExceptionHelper;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.jms.XASession;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.RemarshalException;

public class JMQSession implements com.syrorio.jms.api.JMQSession, Scavenger.Scavengable {

  protected final ORB _orb;
  protected final boolean _transacted;
  protected final int _ackMode;
  /**
   * Ack mode used internally: TRANSACTION_ACKNOWLEDGE for transacted sessions, otherwise the mode
   * the caller passed.
   */
  protected final int _iackMode;
  protected final ArrayList _consumers;
  protected final ArrayList _producers;
  protected RemoteConnection _remoteConn;
  protected JMQConnection _connection;
  /**
   * Buffers outgoing messages for every producer of this session; set once in the constructor and
   * never null.
   */
  protected final MessageSender _msgSender;
  protected final MessageClientImpl _msgClient;
  protected final Scavenger _scavenger;
  protected JMQSessionAcks _sessionAcks;
  /**
   * Only set by setMessageListener; its presence forbids ordinary consumers, and loadMessages()
   * and run() use it without a null check.
   */
  protected JMQMessageConsumer _msgConsumer;
  protected boolean _closed = false;

  private static final boolean _debug = false;

  public static final int TRANSACTION_ACKNOWLEDGE = 99;

  /**
   * Default and upper bound for the number of messages buffered before a non-transacted send is
   * forced; setMaxSendBuffer only accepts smaller positive values.
   */
  protected static final int MAX_MSGS = 20;

  /**
   * Initial size of the send buffer and the byte count beyond which a non-transacted batch is
   * flushed.
   */
  protected static final int MAX_BYTES = 7936;

  /**
   * Milliseconds after the last send after which the next buffered non-transacted message triggers
   * a flush.
   */
  protected static final int SEND_WINDOW = 1000;

  JMQSession(JMQConnection connection, boolean transacted, int ackMode)
          throws JMSException {

    // The ack mode is checked only for non-transacted sessions, so a transacted session accepts
    // any value and reports SESSION_TRANSACTED instead. Mode 10 is the one ack2string names
    // INDIVIDUAL_ACKNOWLEDGE.
    if (!transacted)
      switch (ackMode) {
        case Session.AUTO_ACKNOWLEDGE:
        case Session.CLIENT_ACKNOWLEDGE:
        case Session.DUPS_OK_ACKNOWLEDGE:
        case 10:
        case JMQSession.TRANSACTION_ACKNOWLEDGE:
          break;

        default:
          throw new JMSException("illegal acknowledge mode: " + ackMode);
      }

    _transacted = transacted;
    _ackMode = ackMode;
    _iackMode = _transacted ? JMQSession.TRANSACTION_ACKNOWLEDGE : ackMode;
    _connection = connection;
    _orb = connection.getORB();
    _remoteConn = connection.getRemoteConnection();
    _msgClient = _connection.getMessageClient();

    _consumers = new ArrayList();
    _producers = new ArrayList();

    // The session registers with its connection before the sender is built, so if
    // MessageSenderImpl construction throws, the connection still holds this session.
    _connection.addSession(this);

    _msgSender = new MessageSenderImpl(_orb, transacted, _connection);
    _msgSender.setMaxSendBuffer(_connection.getMaxSendBuffer());

    _scavenger = _connection.getScavenger();
    // Registers with the connection's scavenger, which later calls scavenge() to flush buffers
    // until it returns true.
    _scavenger.add(this, 5);
  }

  public MessageProducer createProducer(Destination destination)
          throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return new JMQMessageProducer(this, (JMQDestination) destination);
  }

  public MessageConsumer createConsumer(Destination destination)
          throws JMSException {

    return createConsumer(destination, null, false);
  }

  public MessageConsumer createConsumer(Destination destination, String selector)
          throws JMSException {

    return createConsumer(destination, selector, false);
  }

  public MessageConsumer createConsumer(Destination destination, String selector,
                                        boolean noLocal) throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    checkMessageListener();

    // Transacted sessions give every consumer queue semantics, even on a topic.
    boolean queueSemantics = destination instanceof Queue || _transacted;

    JMQMessageConsumer consumer = new JMQMessageConsumer(this,
            (JMQDestination) destination,
            selector,
            noLocal,
            queueSemantics,
            false);

    // The consumer is registered with the server before being returned, so a failure here surfaces
    // from createConsumer rather than on first receive.
    consumer.registerConsumer();

    return consumer;
  }

  public Queue createQueue(String queueName) throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return JMQQueue.getQueue(queueName);
  }

  public Topic createTopic(String topicName) throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return JMQTopic.getTopic(topicName);
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name)
          throws JMSException {

    return createDurableSubscriber(topic, name, null, false);
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name,
                                                 String selector, boolean noLocal) throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    if (topic == null)
      throw new InvalidDestinationException("can't create durable subscriber"
              + " for null topic");

    checkMessageListener();

    // Durable subscriptions need a client ID, checked on the connection before the subscriber is
    // built.
    _connection.verifyClientID();

    return new JMQTopicDurableSubscriber(this,
            (JMQTopic) topic,
            selector,
            noLocal,
            name);
  }

  public QueueBrowser createBrowser(Queue queue) throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return createBrowser(queue, null);
  }

  public QueueBrowser createBrowser(Queue queue, String selector)
          throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return new JMQQueueBrowser(this, (JMQQueue) queue, selector);
  }

  public TemporaryQueue createTemporaryQueue() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    try {
      DestinationFactory df = _connection.getDestinationFactory();

      // Both temporary queues and topics come from the same createTempDestination call; only the
      // wrapper class decides the kind. CORBA system failures are mapped to JMS exceptions.
      return new JMQTemporaryQueue(df.createTempDestination(),
              _connection,
              df);
    } catch (SystemException e) {
      throw JMQRemoteException.mapSystemException(e);
    }
  }

  public TemporaryTopic createTemporaryTopic() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    try {
      DestinationFactory df = _connection.getDestinationFactory();

      return new JMQTemporaryTopic(df.createTempDestination(),
              _connection,
              df);
    } catch (SystemException e) {
      throw JMQRemoteException.mapSystemException(e);
    }
  }

  public void unsubscribe(String name) throws JMSException {
    if (name == null)
      throw new InvalidDestinationException("subscriber name is null");

    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    // Only the first local consumer whose _consumerName matches is closed; the loop breaks right
    // after close, so a shrinking list does not disturb the index. The server-side unsubscribe
    // runs even when no local consumer matched.
    int last = _consumers.size();
    JMQMessageConsumer c;

    for (int i = 0; i < last; i++) {
      if (name.equals((c = (JMQMessageConsumer) _consumers.get(i))._consumerName)) {

        c.close();
        break;
      }
    }

    try {
      getServerSession().unsubscribe(name);
    } catch (SystemException e) {
      throw JMQRemoteException.mapSystemException(e);
    }
  }

  MessageSender getMessageSender() {
    return _msgSender;
  }

  boolean isTransacted() {
    return _transacted;
  }

  public boolean isClosed() {
    return _closed;
  }

  public int getAcknowledgeMode() throws JMSException {
    // JMS reports SESSION_TRANSACTED for transacted sessions regardless of the ack mode passed to
    // the constructor.
    if (_transacted)
      return Session.SESSION_TRANSACTED;

    return _ackMode;
  }

  int getInternalAckMode() {
    return _iackMode;
  }

  public JMQConnection getConnection() {
    return _connection;
  }

  ServerSession getServerSession() {
    return _remoteConn;
  }

  /**
   * Lazily creates the acknowledgement batch on first use; synchronized so concurrent callers
   * share one instance.
   */
  synchronized JMQSessionAcks getSessionsAcks() {
    if (_sessionAcks == null)
      _sessionAcks = new JMQSessionAcks(_connection.getServerReceiveBox(),
              _transacted);

    return _sessionAcks;
  }

  public BytesMessage createBytesMessage() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return new JMQBytesMessage();
  }

  public MapMessage createMapMessage() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return new JMQMapMessage();
  }

  public Message createMessage() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return new JMQMessage();
  }

  public ObjectMessage createObjectMessage() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    JMQObjectMessage msg = new JMQObjectMessage();
    // Object messages need the ORB, set here, to serialize their payload.
    msg.setORB(_orb);

    return msg;
  }

  public ObjectMessage createObjectMessage(Serializable object)
          throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    JMQObjectMessage msg = new JMQObjectMessage();
    msg.setORB(_orb);
    msg.setObject(object);

    return msg;
  }

  public StreamMessage createStreamMessage() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return new JMQStreamMessage();
  }

  public TextMessage createTextMessage() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return new JMQTextMessage();
  }

  public TextMessage createTextMessage(String text) throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return new JMQTextMessage(text);
  }

  public com.syrorio.jms.api.JMQXMLMessage createXMLMessage() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return new JMQXMLMessage();
  }

  public com.syrorio.jms.api.JMQSOAPMessage createSOAPMessage() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return new JMQSOAPMessage();
  }

  public com.syrorio.jms.api.JMQFileMessage createFileMessage() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return new JMQFileMessage();
  }

  public boolean getTransacted() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    return _transacted;
  }

  public synchronized void commit() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    checkTransacted();

    try {
      // The retry count is one more than the number of configured servers: with 2 servers commit
      // is tried up to 3 times, or once when no server list exists.
      JMQServerInfo[] servers = _connection.getConnectionFactory().getServers();
      int tries = servers == null ? 1 : servers.length + 1;

      for (int i = 0; i < tries; i++) {
        try {
          doCommit();
          break;
        } catch (SystemException e) {
          // Only a failure the server reports as COMPLETED_NO may be retried, and only if the
          // connection has no consumers; otherwise, or on the last try, the exception propagates.
          if (e.completed == CompletionStatus.COMPLETED_NO) {
            if (_connection.hasConsumers()) {
              throw e;
            }

            _connection.reconnect();
            // After reconnecting, buffered messages must have their destination ids rewritten for
            // the new server before the next doCommit writes them.
            _msgSender.calibrate();

            if (i < tries - 1)
              continue;
          }

          throw e;
        }
      }
    } catch (Throwable e) {
      // Any failure rolls the transaction back; errors from that rollback are printed, not thrown,
      // so the original exception reaches the caller mapped to a JMSException.
      try {
        rollback();
      } catch (Throwable t) {
        t.printStackTrace();
      }
      if (e instanceof JMSException)
        throw (JMSException) e;
      else if (e instanceof SystemException)
        throw JMQRemoteException.mapSystemException((SystemException) e);
      else
        throw new JMQJMSException(e);

    } finally {
      // Runs on success and failure alike: the buffer is emptied and every consumer commits its
      // local state. Consumers removed meanwhile (IndexOutOfBoundsException) or already closed
      // (IllegalStateException) are skipped.
      _msgSender.clear();

      int last = _consumers.size();

      for (int i = 0; i < last; i++) {
        try {
          ((JMQMessageConsumer) _consumers.get(i)).commit();
        } catch (IndexOutOfBoundsException e) {
          continue;
        } catch (javax.jms.IllegalStateException e) {
          continue;
        }
      }
    }
  }

  /**
   * Sends one "commit" request carrying all buffered messages followed by all pending
   * acknowledgements, so the server receives both in a single call.
   */
  private void doCommit() throws JMSException {
    InputStream is = null;
    ObjectImpl ems = (ObjectImpl) _connection.getServerSendBox();

    try {
      OutputStream os = (OutputStream) ems._request("commit", true);

      _msgSender.write(os);
      getSessionsAcks().write(os);

      is = ems._invoke(os);

    } catch (org.omg.CORBA.portable.ApplicationException e) {
      is = e.getInputStream();

      String id = e.getId();
      // A server-side JMSException is read back from the reply and rethrown; any other user
      // exception becomes UNKNOWN with its repository id.
      if (id.equals(JMSExceptionHelper.id()))
        throw JMSExceptionHelper.read(is);
      else
        throw new UNKNOWN(id);

    } catch (RemarshalException e) {
      throw new INTERNAL(e.getMessage());
    } finally {
      // The reply stream is released whether the call succeeded, failed with a user exception or
      // threw.
      ems._releaseReply(is);
    }
  }

  /**
   * Delegates the XA commit to every consumer; consumers that vanish from the list or are already
   * closed are skipped instead of aborting the loop.
   */
  public void commit(XidImpl xid) throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    int last = _consumers.size();

    for (int i = 0; i < last; i++) {
      try {
        ((JMQMessageConsumer) _consumers.get(i)).commit(xid);
      } catch (IndexOutOfBoundsException e) {
        continue;
      } catch (javax.jms.IllegalStateException e) {
        continue;
      }
    }
  }

  public synchronized void rollback() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    checkTransacted();
    // Unsent messages and unsent acknowledgements are discarded before the consumers are
    // recovered; a recover failure is only printed.
    _msgSender.clear();
    getSessionsAcks().clear();

    try {
      recoverImpl();
    } catch (JMSException e) {
      e.printStackTrace();
    }
  }

  private void checkTransacted() throws JMSException {
    if (!_transacted)
      throw new javax.jms.IllegalStateException("non-transacted session");
  }

  void addConsumer(JMQMessageConsumer consumer) {
    _consumers.add(consumer);
    _msgClient.addConsumer(consumer);
  }

  void removeConsumer(JMQMessageConsumer consumer) {
    // Special consumers are not removed from the message client, only from this session's list.
    if (!consumer.isSpecialConsumer())
      _msgClient.removeConsumer(consumer.getNumber());
    _consumers.remove(consumer);
  }

  void addProducer(JMQMessageProducer producer) {
    _producers.add(producer);
  }

  void removeProducer(JMQMessageProducer producer) {
    _producers.remove(producer);
  }

  boolean hasProducers() {
    return (_producers.size() > 0);
  }

  boolean hasConsumers() {
    return (_consumers.size() > 0);
  }

  public void recover() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    if (_transacted)
      throw new javax.jms.IllegalStateException("session is transacted");

    recoverImpl();
  }

  /**
   * Clears pending acknowledgements, then iterates over a copy of the consumer list so changes to
   * _consumers during a consumer's recover do not affect the loop.
   */
  private void recoverImpl() throws JMSException {
    getSessionsAcks().clear();
    ArrayList tmp = new ArrayList(_consumers);

    int last = tmp.size();

    for (int i = 0; i < last; i++) {
      ((JMQMessageConsumer) tmp.get(i)).recover();
    }
  }

  public void recover(XidImpl xid) throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    int last = _consumers.size();

    for (int i = 0; i < last; i++) {
      try {
        ((JMQMessageConsumer) _consumers.get(i)).recover(xid);
      } catch (IndexOutOfBoundsException e) {
        continue;
      } catch (javax.jms.IllegalStateException e) {
        continue;
      }
    }
  }

  public MessageListener getMessageListener() throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    if (_msgConsumer == null)
      return null;

    return _msgConsumer.getMessageListener();
  }

  /**
   * Ordinary consumers and a distinguished session listener exclude each other; this guards the
   * consumer side and setMessageListener guards the other.
   */
  public void checkMessageListener() throws JMSException {
    if (_msgConsumer != null)
      throw new JMQJMSException("session with distinguished message"
              + " listener cannot have a consumer");
  }

  public void setMessageListener(MessageListener listener) throws JMSException {
    if (_closed)
      throw new javax.jms.IllegalStateException("session is closed");

    if (listener == null)
      throw new NullPointerException("message listener is null");

    // The distinguished consumer is created only on the first call; later calls just replace its
    // listener.
    if (_msgConsumer == null) {
      if (_consumers != null && _consumers.size() > 0)
        throw new JMQJMSException("session with consumers cannot have a"
                + " distinguished message listener");
      _msgConsumer = new JMQMessageConsumer(this);
    }

    _msgConsumer.setMessageListener(listener);
  }

  /**
   * Requires setMessageListener to have been called, because _msgConsumer is otherwise null.
   */
  void loadMessages(long time, JMQMessageList msgs, int max, boolean ack) {
    _msgConsumer.receiveMessages(time, msgs, max, ack);
  }

  public void run() {
    if (_closed)
      throw new RuntimeException("session is closed");

    _msgConsumer.run();
  }

  public void close() throws JMSException {
    if (_closed)
      return;

    // Leaves the scavenger first so no scavenge pass runs while the session is being torn down.
    _scavenger.remove(this);

    // Pending non-transacted messages are flushed before the sender is closed; for a transacted
    // session sendPendingMessages does nothing, so uncommitted messages are dropped.
    if (_msgSender.hasPendingMessages())
      _msgSender.sendPendingMessages();

    _msgSender.close();

    int last = _consumers.size();
    JMQMessageConsumer mc;
    // i only moves past special consumers, which stay in the list after sessionClose()
    for (int i = 0, j = 0; j < last; j++) {
      if ((mc = (JMQMessageConsumer) _consumers.get(i)).isSpecialConsumer()) {
        mc.sessionClose();
        i += 1;
      } else
        mc.close();
    }

    last = _producers.size();
    // Each pass closes the producer at index 0 rather than index i.
    for (int i = 0; i < last; i++) {
      ((JMQMessageProducer) _producers.get(0)).close();
    }

    _connection.removeSession(this);
    // The connection fields are nulled after the session is marked closed; later calls hit the
    // _closed checks instead of these nulls.
    _closed = true;
    _connection = null;
    _remoteConn = null;
  }

  void lostSignal() {
    // Works on a clone so consumers may add or remove themselves while being notified.
    ArrayList consumers = (ArrayList) _consumers.clone();
    int last = consumers.size();

    for (int i = 0; i < last; i++) {
      ((JMQMessageConsumer) consumers.get(i)).lostSignal();
    }
  }

  /**
   * Only non-transacted sessions report a timeout.
   */
  public boolean hasTimedOut() {
    return !_transacted;
  }

  public boolean scavenge() {
    // A closed session or connection returns true; otherwise the pass flushes and returns false.
    if (_closed || _connection.isClosed())
      return true;

    if (_msgSender != null) {
      try {
        // Locks the sender and the ack batch separately so each flush is atomic with respect to
        // producers and consumers using them; failures go to the connection's exception handling
        // instead of stopping the pass.
        synchronized (_msgSender) {
          if (_msgSender.hasPendingMessages())
            _msgSender.sendPendingMessages();
        }
      } catch (Throwable e) {
        _connection.onException(e);
      }
    }

    if (_sessionAcks != null) {
      try {
        synchronized (_sessionAcks) {
          if (_sessionAcks.hasPendingAcks())
            _sessionAcks.doPendingAcks();
        }
      } catch (Throwable e) {
        _connection.onException(e);
      }
    }

    int last = _consumers.size();
    JMQMessageConsumer c;
    for (int i = 0; i < last; i++) {
      try {
        if ((c = (JMQMessageConsumer) _consumers.get(i)).getMessageListener()
                != null)
          c.run();
      } catch (Throwable e) {
        // A consumer removed mid-loop or already closed is skipped silently; other errors are
        // reported to the connection.
        if (e instanceof IndexOutOfBoundsException)
          continue;
        else if (e instanceof javax.jms.IllegalStateException)
          continue;
        _connection.onException(e);
      }
    }

    return false;
  }

  /**
   * Accumulates marshalled messages in one output stream and records, per message, where it starts
   * and which destination it targets so ids can be rewritten on fail-over.
   */
  static class MessageSenderImpl implements MessageSender {

    private long _lastSend;
    private int _numSaved;
    private final boolean _transacted;
    private final OutputStream _savedMsgs;
    private final JMQConnection _connection;
    private boolean _closed = false;
    private int _maxSendBuffer = MAX_MSGS;
    private final ArrayList _calInfo = new ArrayList();
    private final int _maxSendAttempts;

    MessageSenderImpl(ORB orb,
                      boolean transacted,
                      JMQConnection connection) {

      _transacted = transacted;
      _connection = connection;
      _savedMsgs = new OutputStreamImpl(orb, MAX_BYTES);
      _lastSend = System.currentTimeMillis();

      JMQServerInfo[] servers = connection.getConnectionFactory().getServers();

      // Same retry rule as commit: one attempt per configured server plus one.
      _maxSendAttempts = servers == null ? 1 : servers.length + 1;
    }

    public void setMaxSendBuffer(int maxSendBuffer) {
      // Values outside 1..19 are ignored, e.g. 50 or 0 keep the default of 20 while 5 is accepted.
      if (maxSendBuffer > 0 && maxSendBuffer < JMQSession.MAX_MSGS)
        _maxSendBuffer = maxSendBuffer;
    }

    public synchronized boolean hasPendingMessages() {
      return _numSaved > 0;
    }

    public synchronized void send(JMQMessage m) throws JMSException {

      CalibrateInfo ci = new CalibrateInfo();

      // The recorded start is rounded up to the next multiple of 8, e.g. offset 13 gives mod8 5
      // and becomes 16, while 24 stays 24.
      int offset = _savedMsgs.get_offset();
      int mod8 = (offset % 8);

      offset += (mod8 == 0) ? 0 : 8 - mod8;

      ci.offset = offset;
      ci.dest = m.getDestination();

      _calInfo.add(ci);

      _numSaved += 1;
      m.write(_savedMsgs);

      // Persistent messages are flushed at once; others wait for itsTimeToSend. In a transacted
      // session sendPendingMessages returns immediately and the messages leave with commit.
      if (m.getJMSDeliveryMode() == DeliveryMode.PERSISTENT || itsTimeToSend())
        sendPendingMessages();
    }

    private boolean itsTimeToSend() {
      if (_transacted)
        return false;

      // Any one condition suffices, e.g. with the default limit the 20th buffered message flushes
      // even if the buffer is small and the window has not passed.
      return _savedMsgs.get_offset() > MAX_BYTES
              || _numSaved >= _maxSendBuffer
              || _lastSend + SEND_WINDOW < System.currentTimeMillis();
    }

    public synchronized void sendPendingMessages() throws JMSException {
      if (_transacted)
        return;

      try {
        for (int i = 0; i < _maxSendAttempts; i++) {
          try {
            doSend();
            return;
          } catch (SystemException e) {

            if (e.completed == CompletionStatus.COMPLETED_NO) {
              // With consumers on the connection a fail-over is not attempted and the mapped
              // exception is thrown.
              if (_connection.hasConsumers()) {
                throw JMQRemoteException.mapSystemException(e);
              }

              _connection.reconnect();
              calibrate();

              if (i < _maxSendAttempts - 1) {
                continue;
              }
            }

            throw JMQRemoteException.mapSystemException(e);
          }

        }
      } finally {
        // The buffer is emptied and the send time reset whether the send succeeded or failed, so
        // failed messages are not retried later.
        clear();
        _lastSend = System.currentTimeMillis();
      }
    }

    private void doSend() throws JMSException {
      InputStream is = null;

      ObjectImpl ems = (ObjectImpl) _connection.getServerSendBox();
      OutputStream os = (OutputStream) ems._request("bulkSend", true);

      write(os);

      try {
        while (true) {
          try {
            is = ems._invoke(os);
            break;
          } catch (org.omg.CORBA.IMP_LIMIT e) {
            // The server's IMP_LIMIT minor code is used as a back-off delay clamped to 20..100 ms,
            // e.g. minor 5 sleeps 20 ms and 250 sleeps 100 ms; the request is then re-invoked
            // until it goes through.
            int time = e.minor > 100 ? 100 : (e.minor < 20 ? 20 : e.minor);

            try {
              Thread.sleep(time);
            } catch (InterruptedException ie) {
            }

            // Lets close() end the back-off loop.
            if (_closed)
              throw new javax.jms.IllegalStateException("producer is closed");

          } finally {
            ems._releaseReply(is);
          }
        }

      } catch (org.omg.CORBA.portable.ApplicationException e) {
        is = e.getInputStream();

        String id = e.getId();
        if (id.equals(JMSExceptionHelper.id()))
          throw JMSExceptionHelper.read(is);
        else
          throw new UNKNOWN(id);

      } catch (RemarshalException e) {
        throw new INTERNAL(e.getMessage());
      }
    }

    /**
     * Called after reconnect; looks up each buffered message's destination id on the new
     * connection and writes it back into the buffer in place. Temporary destinations cannot be
     * moved to another server, so any one aborts the calibration.
     */
    public void calibrate() throws JMSException {

      byte[] buffer = _savedMsgs.getBytesNoCopy();

      for (int i = 0; i < _numSaved; i++) {
        CalibrateInfo ci = (CalibrateInfo) _calInfo.get(i);
        long id = _connection.getDestinationId(ci.dest);

        if (ci.dest instanceof TemporaryTopic ||
            ci.dest instanceof TemporaryQueue)
          throw new JMSException("can't fail-over on temporary"
                  + " destination");

        // rewrite the destination id stored in the saved message
        JMQOutputStream.writeLong(buffer, id, ci.offset + 8 + 4);
      }
    }

    /**
     * Not synchronized; it is called from synchronized methods of this class and from the
     * session's commit and rollback.
     */
    public void clear() {
      _numSaved = 0;
      _savedMsgs.set_offset(0);
      _calInfo.clear();
    }

    public synchronized void write(OutputStream os) {
      // Wire layout: message count, 8-byte alignment only when messages follow, then the raw
      // buffered bytes up to the current offset.
      os.write_long(_numSaved);

      if (_numSaved > 0)
        os.align(8);

      int size = _savedMsgs.get_offset();
      os.write_octet_array(_savedMsgs.getBytesNoCopy(), 0, size);
      _lastSend = System.currentTimeMillis();
    }

    public synchronized void close() {
      clear();
      // Drops the buffer's storage and sets _closed so a doSend stuck in its IMP_LIMIT loop stops.
      _savedMsgs.setBytes(new byte[0]);
      _closed = true;
    }
  }

  /**
   * Per buffered message: its 8-aligned start offset in the send buffer and its destination, used
   * by calibrate.
   */
  private final static class CalibrateInfo {

    int offset;
    JMQDestination dest;
  }

  public interface MessageSender {

    public void setMaxSendBuffer(int maxSendBuffer);

    public void send(JMQMessage m) throws JMSException;

    public boolean hasPendingMessages();

    public void sendPendingMessages() throws JMSException;

    public void write(OutputStream os);

    public void clear();

    public void calibrate() throws JMSException;

    public void close();
  }

  public void setCurrentXid(byte xid[]) throws JMSException {

    // Locks the consumer list while the transaction id is passed to every consumer that has a
    // listener.
    synchronized (_consumers) {

      int last = _consumers.size();
      JMQMessageConsumer c;
      for (int i = 0; i < last; i++) {
        c = (JMQMessageConsumer) _consumers.get(i);

        if (c.getMessageListener() != null)
          c.setCurrentXid(xid);
      }
    }
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();

    // XA sessions omit the acknowledge mode from the description.
    if (!(this instanceof XASession)) {
      if (_transacted)
        buf.append(" (transacted)");
      else
        buf.append(" (").append(ack2string(_ackMode)).append(')');
    }

    if (_msgConsumer == null)
      buf.append(" with ").append(_consumers.size()).append(" consumers, ").append(_producers.size()).append(" producers");
    else
      buf.append(" with message listener");

    if (_closed)
      buf.append(" (closed)");

    return buf.toString();
  }

  /**
   * Maps mode 10 to INDIVIDUAL_ACKNOWLEDGE; TRANSACTION_ACKNOWLEDGE and any other value give
   * "unknown".
   */
  private static String ack2string(int mode) {

    switch (mode) {
      case Session.AUTO_ACKNOWLEDGE:
        return "AUTO_ACKNOWLEDGE";

      case Session.CLIENT_ACKNOWLEDGE:
        return "CLIENT_ACKNOWLEDGE";

      case Session.DUPS_OK_ACKNOWLEDGE:
        return "DUPS_OK_ACKNOWLEDGE";

      case 10:
        return "INDIVIDUAL_ACKNOWLEDGE";

      default:
        return "unknown";
    }
  }
}
