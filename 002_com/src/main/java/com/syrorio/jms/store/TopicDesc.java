/*
 * Fans a published message out to the consumers registered on this topic and handles cleanup when
 * the topic is destroyed. handleMessage builds one DeliveryDesc per consumer whose no-local rule
 * and selector accept the message. When the caller gives no list, it stores the message if any
 * durable delivery needs it and then hands each delivery to its consumer. When the caller supplies
 * a list, handleMessage only fills that list and leaves storing and forwarding to the caller.
 * destroy removes durable subscribers from their caches.
 */
package com.syrorio.jms.store;

import com.syrorio.jms.core.JMQJMSException;
import com.syrorio.jms.core.JMQMessage;

import java.util.Properties;

import javax.jms.JMSException;

/**
 * Topic destination.
 */
public final class TopicDesc extends DestinationDesc {

    public TopicDesc(String name, long num, Properties props) throws JMSException {
	this(name, num, false, props);
    }

    public TopicDesc(String name, long num, boolean temporary, Properties props) throws JMSException {
	super(name, 1, num, temporary, props);
    }

    long msgSize() { return 0; }

    /**
     *  Forward message to all registered consumers.
     */
    public void handleMessage(MessageDesc msgDesc, DeliveryList specifiedList,
			      boolean validate, MessageStore store)
    throws JMSException {
	// A caller-supplied list means the caller collects deliveries and forwards them itself, so
	// storing, forwarding and selectorAck are all skipped below.
	boolean providedTMsgList = (specifiedList != null);
	int numTMsgs = _consumers.size();

	if (numTMsgs == 0)
	    return;

	// Construct a list of messages for each consumer
	int	num;
	boolean storeTMsg = false;
	boolean storeDestInfo = !isTemporary() && msgDesc.isPersistent();
	JMQMessage msg = msgDesc.getMessage();
	ConsumerDesc consumer;
	DeliveryDesc deliveryDesc;

	synchronized(this) {
	    if (validate) validateMessage(msg);

	    // The consumer count is read again under the lock, because consumers may have been added
	    // or removed since the unlocked check above.
	    if ((numTMsgs = _consumers.size()) > 0) {
		num = numTMsgs;
		consumer = (ConsumerDesc)_consumers.next();

		while (num-- > 0) {
		    boolean validated = true;
		    // A no-local consumer on the sender's own connection is treated like a selector miss,
		    // so it is acked rather than delivered.
		    if (consumer.isNoLocal() &&
			msgDesc.getConnection() == consumer.getConnection())
			validated = false;

		    if (validated && consumer.selectorMatches(msgDesc)) {
			deliveryDesc = new DeliveryDesc(consumer, msgDesc);
			// Only a durable consumer receiving a persistent message on a non-temporary topic
			// makes the delivery persistent and forces the message into the store.
			if (consumer.isDurable() && storeDestInfo) {
			    deliveryDesc.setPersistent();
			    storeTMsg = true;
	                }
			if (specifiedList == null)
			    specifiedList = new DeliveryList(_consumers.size());

			specifiedList.addElement(deliveryDesc);
		    } else if (!providedTMsgList) {
			// Consumer is not interested in this message.
			consumer.selectorAck(msgDesc);
		    }
		    consumer = (ConsumerDesc)_consumers.next();
		}
	    }
	}
	// Iterate through lists and forward messages to consumers.
	if (!providedTMsgList && specifiedList != null) {
	    // The message is stored before any consumer gets it, and a StoreException is rethrown as a
	    // JMSException before anything is forwarded.
	    if ((storeTMsg && store != null)) {
		try {
		    store.insertTopicMsg((TopicMessageDesc)msgDesc);
		}
		catch (StoreException f) {
		    throw new JMQJMSException(f);
		}
	    }
	    for (num = 0, numTMsgs = specifiedList.size(); num < numTMsgs; num++) {
		deliveryDesc = specifiedList.elementAt(num);
		deliveryDesc.getConsumerDesc().addMessage(deliveryDesc, store);
	    }
	}
    }

    /**
     * Clean up topic
     */
    public synchronized void destroy() throws JMSException {
	// The walk calls next() until the first consumer comes round again, so it depends on
	// _consumers cycling back to its start.
	if (!_consumers.isEmpty()) {
	    // Loop through all consumer descs and remove the durable ones from store.
	    ConsumerDesc consumer = (ConsumerDesc)_consumers.next();
	    ConsumerDesc firstConsumer = consumer;
	    do {
		if (consumer.isDurable()) {
		    consumer.getDurableSubscriberCache().removeDurableSubscriber(consumer);
		}
		consumer = (ConsumerDesc)_consumers.next();
	    } while (consumer != firstConsumer);
	}
    }
}
