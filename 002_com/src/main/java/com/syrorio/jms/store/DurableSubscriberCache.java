/*
 * Callback for dropping a durable subscriber's consumer record.
 */
package com.syrorio.jms.store;

public interface DurableSubscriberCache
{

    void removeDurableSubscriber(ConsumerDesc sub)
        throws javax.jms.JMSException;

}
