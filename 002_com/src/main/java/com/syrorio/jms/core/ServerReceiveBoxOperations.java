package com.syrorio.jms.core;

/**
 * Hands messages to a client that pulls them, and takes the client's
 * acknowledgements.
 */
public interface ServerReceiveBoxOperations {

	/**
	 * Receive the next message for a consumer.
	 *
	 * @param consumerNum  The number of the consumer.
	 *
	 * @param timeout      How long to wait for a message, in milliseconds.
	 *
	 * @return  the message, or null if none arrived in time.
	 */
	public com.syrorio.jms.core.JMQMessage receive(long consumerNum, long timeout) throws javax.jms.JMSException;

	/**
	 * Receive a batch of messages for a consumer.
	 *
	 * @param consumerNum  The number of the consumer.
	 *
	 * @param maxMessages  The most messages to return.
	 *
	 * @param maxSize      The most bytes to return.
	 *
	 * @param timeout      How long to wait for a message, in milliseconds.
	 *
	 * @param byteSize     Set to the number of bytes returned.
	 */
	public com.syrorio.jms.core.JMQMessage[] bulkReceive(long consumerNum, int maxMessages, int maxSize, long timeout, org.omg.CORBA.IntHolder byteSize) throws javax.jms.JMSException;

	/**
	 * Acknowledge a message for a consumer.
	 */
	public void acknowledge(long consumerNum, long messageNum) throws javax.jms.JMSException;

	/**
	 * Acknowledge several messages for a consumer.
	 */
	public void bulkAcknowledge(long consumerNum, long[] messageNums) throws javax.jms.JMSException;

	/**
	 * Acknowledge the messages of all the consumers of a session.
	 */
	public void bulkAcknowledgeSession(com.syrorio.jms.core.JMQSessionAcks acks) throws javax.jms.JMSException;
}
