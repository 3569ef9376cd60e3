/*
 * Message descriptor for topic messages that adds nothing to MessageDesc. It is built either from
 * a live message and its connection or from fields read back from the store.
 */
package com.syrorio.jms.store;

import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.core.RemoteConnection;

/**
 * Message descriptor used with Topics.
 */
public final class TopicMessageDesc extends MessageDesc {

    public TopicMessageDesc(long number, JMQMessage message, RemoteConnection connection, MessageCache msgCache) {
	super(number, message, connection, msgCache);
    }

    /**
     * Takes the same fields, in the same order, that Util.createTMsgsAndAcks writes for each
     * stored topic message.
     */
    public TopicMessageDesc(long number, int priority, long timestamp, long expiry, 
		     long delay, boolean persistent, long destinationId, 
		     byte[] messageBytes, MessageCache msgCache) {

	super(number, priority, timestamp, expiry, delay, persistent,
	      destinationId, messageBytes, msgCache);
    }
}
