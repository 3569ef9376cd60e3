/*
 * Builds receivers and senders for queues within this session. It refuses both once the session is
 * closed and otherwise relies on JMQSession for transaction and acknowledge state.
 */
package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQQueue;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

/**
 * The JMQ JMS implementation of javax.jms.QueueSession.
 *
 */
class JMQQueueSession
	extends JMQSession
	implements QueueSession
{
	JMQQueueSession(JMQConnection conn, boolean transacted, int ackMode)
		throws JMSException {
		super(conn, transacted, ackMode);
	}

	public QueueReceiver createReceiver(Queue queue) throws JMSException {
		// A null selector means the receiver takes every message on the queue.
		return createReceiver(queue, null);
	}

	public QueueReceiver createReceiver(Queue queue, String selector)
		throws JMSException {
		if (_closed) {
			throw new javax.jms.IllegalStateException("session is closed");
		}

		// The inherited listener check runs before the receiver exists, so if it throws, no
		// receiver is built or registered.
		checkMessageListener();
		return new JMQQueueReceiver(this, (JMQQueue)queue, selector);
	}

	public QueueSender createSender(Queue queue) throws JMSException {
		if (_closed) {
			throw new javax.jms.IllegalStateException("session is closed");
		}
		// Senders skip the listener check that receivers go through.
		return new JMQQueueSender(this, (JMQQueue)queue);
	}

	public String toString() {
		StringBuffer	s = new StringBuffer();

		s.append("Novell exteNd Messaging Platform JMS");

		// The XA subclass shares this toString and is told apart here only by its runtime type.
		if (this instanceof JMQXAQueueSession) {
			s.append(" XA queue session");
		} else {
			s.append(" queue session");
		}

		s.append(super.toString());

		return s.toString();
	}
}
