/*
 * Sends JMS messages for one session, either to the destination fixed at construction or to one
 * given per call. Each send overload fills in delivery mode, priority and time-to-live from the
 * producer's settings or from the caller, and all of them funnel into sendMessage. sendMessage
 * validates the arguments, picks up the current XA transaction id when the session is an XA
 * session, and converts the message to a native JMQMessage. It then either enlists the message in
 * that transaction or hands it to the session's message sender. The constructor registers the
 * producer with its session and close deregisters it; after close, every setter, every getter
 * except getDestination, and every send throws IllegalStateException.
 */
package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQDestination;
import com.syrorio.jms.api.JMQQueue;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Topic;

/**
 * Message producer.
 * @internal
 */
public class JMQMessageProducer implements MessageProducer
{
	/**
	 * Defaults used by send(Message) and send(Destination, Message): no expiry (0), persistent
	 * delivery and the default priority; they change only through the validating setters below.
	 */
	protected long	_timeToLive		= 0l;
	protected int	_deliveryMode	= DeliveryMode.PERSISTENT;
	protected int	_priority		= Message.DEFAULT_PRIORITY;
	protected boolean	_disableMessageID	= false;
	protected boolean	_disableTimeStamp	= false;
	/**
	 * Set once by close and never cleared; checked at the start of every setter, every getter
	 * except getDestination, and sendMessage.
	 */
	protected boolean	_closed				= false;
	/**
	 * Destination id looked up once at construction, or -1 when the producer has no destination;
	 * sendMessage rejects -1.
	 */
	protected final	long				_destId;
	protected final	boolean				_transacted;
	protected final	JMQSession			_session;
	protected final	JMQDestination		_destination;
	protected final	JMQConnection		_connection;
	protected final	ServerSendBox		_sendBox;
	protected final	RemoteConnection	_remoteConn;
	protected final JMQSession.MessageSender _msgSender;
	private static final boolean _debug = false;

	/**
	 * Create a new message producer.
	 *
	 * @param	session			owning session
	 * @param	destination		destination for producer
	 */
	protected JMQMessageProducer(JMQSession session, JMQDestination destination)
		throws JMSException
	{
		// The connection-level collaborators are captured once here, so the producer stays bound
		// to this session's connection and message sender for its whole life.
		_session = session;
		_destination = destination;
		_connection = session.getConnection();
		_remoteConn = _connection.getRemoteConnection();
		_sendBox = _connection.getServerSendBox();
		_transacted = session.getTransacted();
		_msgSender = session.getMessageSender();

		// note the destination name and lookup & cache the ID
		String name = (destination==null) ? null : destination.getName();

		// lookup destination
		if (name != null)
			_destId = _connection.getDestinationId(name);
		else	// un-identified producer
			_destId = -1L;

		// add to session list of producers
		session.addProducer(this);
	}	// constructor()

	/**
	 * Return destination for message producer.
	 *
	 * @return	destination		destination
	 */
	public Destination getDestination()
		throws JMSException
	{
	    // No closed check here, unlike the other getters; returns null for a producer created
	    // without a destination.
	    Destination result = _destination;

		return result;
	}	// getDestination()

	public void setDisableMessageID(boolean v)
		throws JMSException
	{
		if (_closed)
			throw new javax.jms.IllegalStateException("producer is closed");

		_disableMessageID = v;
	}	// setDisableMessageID()

	public boolean getDisableMessageID()
		throws JMSException
	{
	    boolean result = false;

		if (_closed)
			throw new javax.jms.IllegalStateException("producer is closed");

		result = _disableMessageID;

		return result;
	}	// getDisableMessageID()

	public void setDisableMessageTimestamp(boolean v)
		throws JMSException
	{
		if (_closed)
			throw new javax.jms.IllegalStateException("producer is closed");

		_disableTimeStamp = v;
	}	// setDisableMessageTimestamp()

	public boolean getDisableMessageTimestamp()
		throws JMSException
	{
	    boolean result = false;

		if (_closed)
			throw new javax.jms.IllegalStateException("producer is closed");

		result = _disableTimeStamp;

		return result;
	}	// getDisableMessageTimestamp()

	public void setDeliveryMode(int mode)
		throws JMSException
	{
		if (_closed)
			throw new javax.jms.IllegalStateException("producer is closed");

		// check delivery mode
		switch (mode)
		{
		// Only the two JMS modes are accepted; any other value throws and leaves the previous mode
		// in place.
		case DeliveryMode.PERSISTENT: case DeliveryMode.NON_PERSISTENT:
			_deliveryMode = mode;
			break;

		default:
			throw new JMSException("invalid message delivery mode");
		}	// validate mode
	}	// setDeliveryMode()

	public int getDeliveryMode()
		throws JMSException
	{
	    int result = -1;

		if (_closed)
			throw new javax.jms.IllegalStateException("producer is closed");

		result = _deliveryMode;

		return result;
	}	// getDeliveryMode()

	/**
	 * Accepts 0 through 9 inclusive; for example, 10 or -1 throws JMSException without changing
	 * the stored priority.
	 */
	public void setPriority(int priority)
		throws JMSException
	{
		if (_closed)
			throw new javax.jms.IllegalStateException("producer is closed");

		// check priority
		if (priority < 0 || priority > 9)
			throw new JMSException("invalid message priority");

		_priority = priority;
	}	// setPriority()

	public int getPriority()
		throws JMSException
	{
	    int result = -1;

		if (_closed)
			throw new javax.jms.IllegalStateException("producer is closed");

		result = _priority;

		return result;
	}	// getPriority()

	/**
	 * Zero is allowed and is the default; only negative values are rejected.
	 */
	public void setTimeToLive(long timeToLive)
		throws JMSException
	{
		if (_closed)
			throw new javax.jms.IllegalStateException("producer is closed");

		// check TTL
		if (timeToLive < 0)
			throw new JMSException("invalid message TTL");

		_timeToLive = timeToLive;
	}	// setTimeToLive()

	public long getTimeToLive()
		throws JMSException
	{
	    long result = 0;

		if (_closed)
			throw new javax.jms.IllegalStateException("producer is closed");

		result = _timeToLive;

		return result;
	}	// getTimeToLive()

	/**
	 * Repeated calls return early, so the session removal runs once; _closed is set only after
	 * removeProducer returns, so if that call throws, the producer stays open.
	 */
	public void close()
		throws JMSException
	{
		if (_closed)
			return;

		// remove from session list of producers
		_session.removeProducer(this);

		_closed = true;
	}	// close()

	public void send(Message message)
		throws JMSException
	{
		send(message, _deliveryMode, _priority, _timeToLive);
	}	// send()

	/**
	 * isTopic is recomputed from _destination on each call; a null destination gives 0, and the
	 * cached _destId of -1 then makes sendMessage throw InvalidDestinationException.
	 */
	public void send(Message message,
		int deliveryMode, int priority, long timeToLive)
			throws JMSException
	{
		// 1 for topics, 0 otherwise
		int isTopic = (_destination instanceof Topic) ? 1 : 0;

		// based on user-provided delivery mode (correct all fields)
		sendMessage(message, _destination, _destId, isTopic,
			deliveryMode, priority, timeToLive);
	}	// send()

	/**
	 * The given destination must be a JMQDestination for the cast to succeed; its id is looked up
	 * through the connection on every call rather than cached.
	 */
	public void send(Destination destination, Message message)
		throws JMSException
	{
		int isTopic = (destination instanceof Topic) ? 1 : 0;
		JMQDestination mqDest = (JMQDestination)destination;

		// based on user-provided destination (correct some fields)
		sendMessage(message, mqDest, _connection.getDestinationId(mqDest),
			isTopic, _deliveryMode, _priority, _timeToLive);
	}	// send()

	public void send(Destination destination, Message message,
		int deliveryMode, int priority, long timeToLive)
			throws JMSException
	{
		int isTopic = (destination instanceof Topic) ? 1 : 0;
		JMQDestination mqDest = (JMQDestination)destination;

		// based on user-provided delivery mode (correct all fields)
		sendMessage(message, mqDest, _connection.getDestinationId(mqDest),
			isTopic, deliveryMode, priority, timeToLive);
	}	// send()

	protected void sendMessage(Message message, JMQDestination destination,
		long destId, int isTopic, int deliveryMode, int priority,
		long timeToLive)
			throws JMSException
	{
		if (_closed) {
			throw new javax.jms.IllegalStateException("producer is closed");
        }
        if (timeToLive < 0) {
			throw new JMSException("illegal expiration: " + timeToLive);
        }
        if (deliveryMode != DeliveryMode.PERSISTENT && deliveryMode != DeliveryMode.NON_PERSISTENT) {
			throw new JMSException("illegal delivery mode: " + deliveryMode);
        }
        if (destId == -1L) {
			throw new InvalidDestinationException(
			    "un-identified producer must specify destination");
        }

		byte txId[] = null;
		// txId is set only when the session is an XA session whose resource has a current Xid;
		// otherwise it stays null and the message is sent directly.
		if (_session instanceof JMQXASession) {
		    // XA session: use the current transaction id, if any
		    JMQXAResource res = (JMQXAResource) ((JMQXASession)_session).getXAResource();
		    if (res.getCurrentXid() != null) {
		        txId = res.getCurrentXid().toByteArray();
		    }
		}

		// transacted sends to a queue must use a local queue
		if (txId != null && destination.getType() == 0) {
		    // The code casts type 0 destinations to JMQQueue. A queue with no broker name passes;
		    // one naming a different broker than the connection's is rejected, so a queue on
		    // broker B used through a connection to broker A throws InvalidDestinationException.
		    final JMQQueue queue = (JMQQueue) destination;
		    if (queue.getBrokerName() != null) {
		        if (!queue.getBrokerName().equals(_connection.getBrokerName())) {
			        throw new InvalidDestinationException(
			            "XA producer must use local queue '" + _connection.getBrokerName()
			            + "' not '" + queue.getBrokerName() + "'");
		        }
		    }
		}

		// convert to a native message (foreign message types are copied)
		JMQMessage nativeMessage = JMQMessageHelper.toNative(message);
		// A fresh message ID is drawn from the connection unless IDs are disabled, in which case
		// null is passed; the disable-timestamp flag and txId pass through unchanged.
		nativeMessage.setSendFields(destination, destId, isTopic, deliveryMode,
			priority, timeToLive, (_disableMessageID) ? null : _connection.getNextMessageID(),
			_disableTimeStamp, txId);

		// When toNative copied a foreign message, the header values set on the copy are written
		// back to the caller's object. The timestamp is copied back only when timestamps are
		// enabled, and JMSXProducerTXID only for transacted sends.
		if (nativeMessage != message) {
			// user message needs updated w/ destination, et al (as per JMS)
			message.setJMSDestination(nativeMessage.getJMSDestination());
			message.setJMSDeliveryMode(nativeMessage.getJMSDeliveryMode());
			if (!_disableTimeStamp) {
        		message.setJMSTimestamp(nativeMessage.getJMSTimestamp());
            }
			message.setJMSExpiration(nativeMessage.getJMSExpiration());
			message.setJMSPriority(nativeMessage.getJMSPriority());
			message.setJMSMessageID(nativeMessage.getJMSMessageID());
            if (txId != null) {
                message.setStringProperty("JMSXProducerTXID",
                    nativeMessage.getStringProperty("JMSXProducerTXID"));
            }
		}

		if (txId != null) {
            // transacted message: queue it up on the XA transaction
    	    final JMQXAResource res = (JMQXAResource) ((JMQXASession)_session).getXAResource();
            // Transacted messages are held on the XA resource's connection under the current Xid
            // instead of being sent now.
            res.getConnection().putTxMsg(res.getCurrentXid(), nativeMessage);
		} else {
			// send it
			_msgSender.send(nativeMessage);
		}
	}	// sendMessage()

}	// class JMQMessageProducer
