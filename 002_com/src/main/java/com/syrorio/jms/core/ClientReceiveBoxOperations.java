package com.syrorio.jms.core;

/**
 * Delivers a JMSMessage to a client.
 */
public interface ClientReceiveBoxOperations {

	/**
	 * Send the envelope of messages for one or more consumers.
	 *
	 * @param envelope The envelope of messages.
	 */
	public void receiveEnvelope(com.syrorio.jms.core.EnvelopMember[] envelope) throws javax.jms.JMSException;

	/**
	 * Send a single message to this consumer.
	 *
	 * @param message      The message to be delivered.
	 *
	 * @param consumerNum  The number of the consumer for which the message
	 *                     is being delivered.
	 */
	public void receiveMessage(com.syrorio.jms.core.JMQMessage message, long consumerNum) throws javax.jms.JMSException;
}
