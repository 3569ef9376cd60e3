/*
 * The queue kind of the XA connection. Each factory method first checks isClosed and throws
 * IllegalStateException, then builds a consumer or session tied to this connection.
 * createQueueSession returns a plain queue session. createXAQueueSession returns one whose XA
 * resource keeps branch work on this connection, and createXASession delegates to it, so generic
 * XA callers also get a queue session.
 */
package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQConnectionFactory;
import com.syrorio.jms.api.JMQQueue;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.XAQueueSession;
import javax.jms.XASession;

/**
 * The JMQ JMS implementation of javax.jms.XAQueueConnection.
 *
 */
final class JMQXAQueueConnection
	extends JMQXAConnection
	implements com.syrorio.jms.api.JMQXAQueueConnection
{
	public JMQXAQueueConnection(JMQConnectionFactory cf, String userName,
		String password) throws JMSException {
		super(cf, userName, password);
	}

	public ConnectionConsumer createConnectionConsumer(Queue queue,
		String selector, ServerSessionPool sessionPool, int cacheSize)
		throws JMSException {
		if (isClosed()) {
			throw new javax.jms.IllegalStateException("connection is closed");
		}
		// The cast means a Queue from another provider fails with ClassCastException.
		return new JMQConnectionConsumer(this, (JMQQueue)queue, selector,
			sessionPool, cacheSize);
	}

	public QueueSession createQueueSession(boolean transacted, int ackMode)
		throws JMSException {
		if (isClosed()) {
			throw new javax.jms.IllegalStateException("connection is closed");
		}
		return new JMQQueueSession(this, transacted, ackMode);
	}

	public XAQueueSession createXAQueueSession() throws JMSException {
		if (isClosed()) {
			throw new javax.jms.IllegalStateException("connection is closed");
		}
		// The XA session builds its JMQXAResource from this connection, and isSameRM matches
		// resources by this connection.
		return new JMQXAQueueSession(this);
	}

	public XASession createXASession() throws JMSException {
		// Delegating keeps the closed check in one place.
		return createXAQueueSession();
	}

	public String toString() {
		StringBuffer	s = new StringBuffer();

		// The superclass text follows this label.
		s.append("Novell exteNd Messaging Platform JMS XA queue connection");
		s.append(super.toString());
		return s.toString();
	}
}
