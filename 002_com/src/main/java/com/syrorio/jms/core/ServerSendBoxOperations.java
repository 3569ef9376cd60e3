package com.syrorio.jms.core;

/**
 * Accepts messages sent by a client.
 */
public interface ServerSendBoxOperations {

	/**
	 * Send a single message to its destination.
	 *
	 * @param message   The message to be delivered.
	 */
	public void send(com.syrorio.jms.core.JMQMessage message) throws javax.jms.JMSException;

	/**
	 * Send a batch of messages to their destinations.
	 *
	 * @param messages  The messages to be delivered.
	 */
	public void bulkSend(com.syrorio.jms.core.JMQMessage[] messages) throws javax.jms.JMSException;

	/**
	 * Forward messages that came from another broker.
	 *
	 * @param key       The name the messages are forwarded under.
	 *
	 * @param messages  The messages to be delivered.
	 */
	public void forward(String key, com.syrorio.jms.core.JMQMessage[] messages) throws javax.jms.JMSException;
}
