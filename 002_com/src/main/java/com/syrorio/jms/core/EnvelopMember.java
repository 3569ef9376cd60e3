/*
 * Holds the messages bound for one consumer, named by consumerNum; receiveEnvelope takes an array
 * of these.
 */
package com.syrorio.jms.core;

/**
 * A batch of messages for one consumer.
 */
public final class EnvelopMember
		implements org.omg.CORBA.portable.IDLEntity
{

	public long consumerNum;

	public com.syrorio.jms.core.JMQMessage[] messages;

	public EnvelopMember() {
	}

	public EnvelopMember(long consumerNum, com.syrorio.jms.core.JMQMessage[] messages) {
		this.consumerNum = consumerNum;
		this.messages = messages;
	}
}
