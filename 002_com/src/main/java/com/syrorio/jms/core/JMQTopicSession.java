package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQTopic;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * The JMQ JMS implementation of javax.jms.TopicSession.
 *
 */
public class JMQTopicSession
	extends JMQSession
	implements TopicSession
{
	JMQTopicSession(JMQConnection conn, boolean transacted, int ackMode)
		throws JMSException {
		super(conn, transacted, ackMode);
	}

	public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
		return createSubscriber(topic, null, false);
	}

	public TopicSubscriber createSubscriber(Topic topic, String selector,
		boolean noLocal) throws JMSException {
		if (_closed) {
			throw new javax.jms.IllegalStateException("session is closed");
		}

		checkMessageListener();
		// as for createConsumer: only a transacted session acknowledges
		// topic messages to the server
		return new JMQTopicSubscriber(this, (JMQTopic)topic, selector, noLocal,
			_transacted, "");
	}

	public TopicPublisher createPublisher(Topic topic) throws JMSException {
		if (_closed) {
			throw new javax.jms.IllegalStateException("session is closed");
		}
		return new JMQTopicPublisher(this, (JMQTopic)topic);
	}

	/**
	 * Create a durable subscriber that takes its messages in bulk, for the
	 * broker's cluster listener.
	 *
	 * @param topic the topic subscribed to
	 * @param name the name of the durable subscription
	 */
	public TopicSubscriber createBulkDurableSubscriber(JMQTopic topic, String name)
		throws JMSException {
		if (_closed) {
			throw new javax.jms.IllegalStateException("session is closed");
		}

		checkMessageListener();
		_connection.verifyClientID();
		return new JMQBulkTopicDurableSubscriber(this, topic, name, false, null);
	}

	public String toString() {
		StringBuffer	s = new StringBuffer();

		s.append("Novell exteNd Messaging Platform JMS");

		if (this instanceof JMQXATopicSession) {
			s.append(" XA topic session");
		} else {
			s.append(" topic session");
		}

		s.append(super.toString());

		return s.toString();
	}
}
