/*
 * Callback handed one message descriptor at a time; it may fail with a JMSException.
 */
package com.syrorio.jms.store;

public interface JMQMessageListener
{

    void onMessage(MessageDesc entry)
        throws javax.jms.JMSException;

}
