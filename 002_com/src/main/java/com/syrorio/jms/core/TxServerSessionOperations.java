/*
 * Extends ServerSessionOperations with a commit taking messages and session acks.
 */
package com.syrorio.jms.core;

import javax.jms.JMSException;

public interface TxServerSessionOperations extends ServerSessionOperations
{
    void commit(final JMQMessage[] p0, final JMQSessionAcks p1) throws JMSException;
}
