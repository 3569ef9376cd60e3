/*
 * A receiver that consumes from one queue with an optional selector. The constructor builds the
 * consumer state in JMQMessageConsumer, checks the broker rule for transacted sessions and only
 * then registers. getQueue and toString read the inherited destination, selector and closed state.
 */
package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQQueue;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

/**
 * The JMQ JMS implementation of javax.jms.QueueReceiver.
 *
 */
class JMQQueueReceiver
	extends JMQMessageConsumer
	implements QueueReceiver
{
	JMQQueueReceiver(JMQSession s, JMQQueue queue, String selector)
		throws JMSException {
		// Every queue receiver passes the same three boolean flags to JMQMessageConsumer.
		super(s, queue, selector, false, true, false);

		// A queue with a null broker name passes this check, as does any queue in a non-transacted
		// session.
		if (s.isTransacted()) {
			// a transacted receiver may only use a queue of the
			//  local broker
			if (queue.getBrokerName() != null &&
				!queue.getBrokerName().equals(_conn.getBrokerName())) {
				throw new InvalidDestinationException(
					"transacted queue receiver must connect to local broker");
			}
		}
		// Registration comes last, so a receiver rejected by the broker check is never registered.
		registerConsumer();
	}

	public Queue getQueue() throws JMSException {
		if (_closed) {
			throw new javax.jms.IllegalStateException("receiver is closed");
		}
		return (Queue)_destination;
	}

	public String toString() {
		StringBuffer	buf = new StringBuffer();

		buf.append("Novell exteNd Messaging Platform JMS queue receiver");
		buf.append(" for ");
		buf.append(_destination.getName());
		// A null or empty selector adds nothing to the text.
		if (_selector != null && _selector.length() > 0) {
			buf.append(" with selector '");
			buf.append(_selector);
			buf.append("'");
		}
		// A closed receiver shows a marker in place of its message queue's state.
		if (_closed) {
			buf.append(" (closed)");
		} else {
			buf.append(_messageQ.toString());
		}
		return buf.toString();
	}
}
