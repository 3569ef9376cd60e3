/*
 * A topic subscriber built on the shared message consumer. The constructor hands the topic,
 * selector, noLocal flag, acknowledge-to-server flag and subscription name to the consumer base,
 * then calls registerConsumer. The accessors throw IllegalStateException once the subscriber is
 * closed, and toString labels it durable or not by whether the name is empty.
 */
package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQTopic;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * The JMQ JMS implementation of javax.jms.TopicSubscriber.
 *
 */
class JMQTopicSubscriber
	extends JMQMessageConsumer
	implements TopicSubscriber
{
	/**
	 * @param name the name of a durable subscription, "" for a subscriber
	 *             that isn't durable
	 */
	JMQTopicSubscriber(JMQSession s, JMQTopic topic, String selector,
		boolean noLocal, boolean ackToServer, String name)
		throws JMSException {
		super(s, topic, selector, noLocal, ackToServer, name, false);

		// This runs after super, so registration sees every field the base constructor set.
		registerConsumer();
	}

	public Topic getTopic() throws JMSException {
		if (_closed) {
			throw new javax.jms.IllegalStateException("subscriber is closed");
		}
		return (Topic)_destination;
	}

	public boolean getNoLocal() throws JMSException {
		if (_closed) {
			throw new javax.jms.IllegalStateException("subscriber is closed");
		}
		return _noLocal;
	}

	public String toString() {
		StringBuffer	buf = new StringBuffer();

		buf.append("Novell exteNd Messaging Platform JMS");
		// A non-empty name marks a durable subscriber. createSubscriber passes "", so a plain
		// subscriber prints as "topic subscriber".
		if (_consumerName != null && _consumerName.length() > 0) {
			buf.append(" durable topic subscriber '");
			buf.append(_consumerName);
			buf.append("'");
		} else {
			buf.append(" topic subscriber");
		}
		// A closed subscriber prints no destination, selector or queue state.
		if (_closed) {
			buf.append(" (closed)");
		} else {
			buf.append(" for ");
			buf.append(_destination.getName());
			if (_selector != null && _selector.length() > 0) {
				buf.append(" with selector '");
				buf.append(_selector);
				buf.append("'");
			}
			if (_noLocal) {
				buf.append(" (no local)");
			}
			buf.append(_messageQ.toString());
		}
		return buf.toString();
	}
}
