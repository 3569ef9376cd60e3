package com.syrorio.jms.core;

/**
 * <p>Contains details about a consumer.
 */
public final class ConsumerInfo
		implements org.omg.CORBA.portable.IDLEntity
{

	/**
	 * The consumer's unique ID.
	 */
	public long number;

	/**
	 * The name of the consumer.
	 */
	public String name;

	/**
	 * The consumer's JMS selector.
	 */
	public String selector;

	/**
	 * The name of the consumer's destination.
	 */
	public String destination;

	/**
	 * Flag that indicates whether this consumer is part of a transaction.
	 */
	public boolean isTransacted;

	/**
	 * The current number of messages for this consumer.
	 */
	public long numberMsgs;

	/**
	 * The current number of acks for this consumer.
	 */
	public long numberAcks;

	/**
	 * Default constructor.
	 */
	public ConsumerInfo() {
	}

	/**
	 * Constructor that takes a consumer's <code>number</code>, <code>name</code>,
	 * <code>selector</code>, <code>destination</code>, and <code>isTransacted</code>
	 * state, <code>numberMsgs</code> and <code>numberAcks</code>.
	 */
	public ConsumerInfo(long number, String name, String selector, String destination, boolean isTransacted, long numberMsgs, long numberAcks) {
		// Argument order matches the marshalled order in ConsumerInfoHelper: number, name,
		// selector, destination, isTransacted, numberMsgs, numberAcks. Values are stored as given.
		this.number = number;
		this.name = name;
		this.selector = selector;
		this.destination = destination;
		this.isTransacted = isTransacted;
		this.numberMsgs = numberMsgs;
		this.numberAcks = numberAcks;
	}
}
