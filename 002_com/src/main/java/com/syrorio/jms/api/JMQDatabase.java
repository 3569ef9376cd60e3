package com.syrorio.jms.api;

import javax.jms.JMSException;

/**
 * Message server database interface: creates, destroys, dumps and reports
 * the version of the message store the message server properties name.
 */
public abstract class JMQDatabase {

    public JMQDatabase() {
    }

    /**
     * Creates the message store; fails if it already exists.
     */
    public abstract void create() throws JMSException;

    /**
     * Destroys the message store; fails if it doesn't exist.
     */
    public abstract void destroy() throws JMSException;

    /**
     * Dumps the contents of the message store; fails if it doesn't exist.
     */
    public abstract void dump() throws JMSException;

    /**
     * Returns the version of the message store; fails if it doesn't exist
     * or reports no version.
     */
    public abstract String version() throws JMSException;
}
