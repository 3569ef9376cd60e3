/*
 * A producer bound to a queue. Each send resolves the target queue to a destination id through the
 * connection and passes it, with the delivery settings, to the inherited sendMessage.
 */
package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQQueue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

/**
 * The JMQ JMS implementation of javax.jms.QueueSender.
 *
 */
class JMQQueueSender
	extends JMQMessageProducer
	implements QueueSender
{
	JMQQueueSender(JMQQueueSession s, JMQQueue queue) throws JMSException {
		super(s, queue);
	}

	public Queue getQueue() throws JMSException {
		if (_closed) {
			throw new javax.jms.IllegalStateException("sender is closed");
		}
		return (Queue)_destination;
	}

	public void send(Queue queue, Message msg) throws JMSException {
		// The producer's current default delivery mode, priority and time to live fill in the
		// missing arguments.
		send(queue, msg, _deliveryMode, _priority, _timeToLive);
	}

	public void send(Queue q, Message msg, int deliveryMode, int priority,
		long lifetime) throws JMSException {
		JMQQueue	queue = (JMQQueue)q;
		// The id is looked up on every send, so any JMQQueue can be the target, not only the
		// sender's own queue.
		long destId = _connection.getDestinationId(queue);
		// The fourth argument is always 0 for queue sends.
		sendMessage(msg, queue, destId, 0, deliveryMode, priority, lifetime);
	}

	public String toString() {
		StringBuffer	buf = new StringBuffer();

		buf.append("Novell exteNd Messaging Platform JMS queue sender");
		// A sender made without a destination prints only the label.
		if (_destination != null) {
			buf.append(" for");
			buf.append(_destination.getName());
		}
		return buf.toString();
	}
}
