package com.syrorio.jms.store;

import com.syrorio.jms.core.JMQJMSException;

/**
 * Source of the numbers assigned to consumers, messages, transactions
 * and destinations.
 */

public interface Counters
{
    /**
     * Returns the next consumer number.
     *
     * @exception JMQJMSException If unable to get next consumer number
     */
    public long getNextConsumerNumber()
        throws JMQJMSException;

    /**
     * Returns the next message number.
     *
     * @exception JMQJMSException If unable to get next message number
     */
    public long getNextMessageNumber()
        throws JMQJMSException;

    /**
     * Returns the next transaction number.
     *
     * @exception JMQJMSException If unable to get next transaction number
     */
    public long getNextTransactionNumber()
        throws JMQJMSException;

    /**
     * Returns the next destination number.
     *
     * @exception JMQJMSException If unable to get next destintation number
     */
    public long getNextDestinationNumber()
        throws JMQJMSException;
}
