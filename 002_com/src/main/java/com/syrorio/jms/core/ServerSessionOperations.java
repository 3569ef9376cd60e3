package com.syrorio.jms.core;

/**
 * The server side of a client session: registers and controls its
 * consumers and browsers.
 */
public interface ServerSessionOperations {

	/**
	 * Register a consumer.
	 *
	 * @param destination   The name of the destination to consume from.
	 *
	 * @param durableName   The name of a durable subscription, or an empty
	 *                      string.
	 *
	 * @param selector      The consumer's JMS selector.
	 *
	 * @param noLocal       Whether messages published on the same connection
	 *                      are withheld.
	 *
	 * @param transacted    Whether the consumer's session is transacted.
	 *
	 * @return  the number of the new consumer.
	 */
	public long registerConsumer(String destination, String durableName, String selector, boolean noLocal, boolean transacted) throws javax.jms.JMSException;

	/**
	 * Deregister a consumer.
	 */
	public void deregisterConsumer(long consumerNum) throws javax.jms.JMSException;

	/**
	 * Set whether the consumer pulls its messages or has them pushed.
	 */
	public void setConsumerMode(long consumerNum, com.syrorio.jms.core.Mode mode) throws javax.jms.JMSException;

	/**
	 * Get an iterator over the messages of a queue.
	 *
	 * @param destination   The name of the queue.
	 *
	 * @param selector      The JMS selector the messages must match.
	 */
	public com.syrorio.jms.core.MessageIterator getIterator(String destination, String selector) throws javax.jms.JMSException;

	/**
	 * Remove a durable subscription.
	 */
	public void unsubscribe(String durableName) throws javax.jms.JMSException;

	/**
	 * Start delivering messages to a consumer.
	 */
	public void startConsumer(long consumerNum) throws javax.jms.JMSException;
}
