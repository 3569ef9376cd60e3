/*
 * Durable topic subscriber that hands incoming batches to the message listener and acknowledges
 * each batch in a single call. Acknowledging one message at a time is switched off, and
 * synchronous receive is refused, so delivery happens only through the listener.
 */
package com.syrorio.jms.core;

import com.syrorio.jms.api.JMQTopic;

import javax.jms.JMSException;
import javax.jms.Message;

public class JMQBulkTopicDurableSubscriber extends JMQTopicDurableSubscriber {

    private final static boolean _debug = false;

    JMQBulkTopicDurableSubscriber(final JMQTopicSession session, final JMQTopic topic,
            final String subscriberName, final boolean noLocal, final String selector)
            throws JMSException {

        // The super constructor takes the arguments in the order selector, noLocal, subscriber
        // name. It runs before the transaction check below.
        super(session, topic, selector, noLocal, subscriberName);

        if (session.getTransacted())
            throw new JMSException("bulk consumer illegal for tx session");

        // Turned off because receiveMessages sends its own bulk acknowledgment.
        _ackToServer = false;
    } // JMQBulkTopicDurableSubscriber()

    /**
     * Each message goes to the listener, and its number is recorded only if onMessage returns. A
     * message whose listener throws keeps the array's default 0 slot. For example, 3 messages
     * where the second fails give {n1, 0, n3}. The whole array is then acknowledged in one call,
     * and any failure is passed to the connection rather than thrown.
     */
    public synchronized void receiveMessages(final JMQMessage[] msgs) {

        long[] msgNums = new long[msgs.length];

        for (int i = 0; i < msgs.length; i++) {

            try {
                _msgListener.onMessage(msgs[i]);
                msgNums[i] = msgs[i].getMessageNumber();
            }
            catch (Throwable t) {
                _conn.onException(t);
            }
        } // for
        try {
            _receiveBox.bulkAcknowledge(_consumerNum, msgNums);
        }
        catch (Throwable t) {
            _conn.onException(t);
        }
    } // receiveMessages()

    public Message receive(final long timeout) throws JMSException {
        throw new JMSException("illegal operation");
    } // receive()

    void acknowledge(final JMQMessage msg) throws JMSException {
        throw new JMSException("illegal operation");
    } // acknowledge()

} // end of class JMQBulkTopicDurableSubscriber
