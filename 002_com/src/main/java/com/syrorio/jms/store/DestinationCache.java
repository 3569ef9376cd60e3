package com.syrorio.jms.store;

import com.syrorio.jms.core.JMQMessage;

import javax.jms.JMSException;

/**
 * Provide access to existing destinations.
 */
public interface DestinationCache
{
    /**
     * Returns the number of cached destinations.
     */
    public int size();

    /**
     * Gets the cached destination number for a destination name.
     */
    public long getDestinationNum(String name, int type)
        throws JMSException;

    /**
    * Gets the destination descriptor for the given destination
    * name and type (topic or queue)
    */
    public DestinationDesc getDestinationDesc(String name, int type)
        throws JMSException;

    /**
     * Gets destination descriptor for the given destination number.
     */
    public DestinationDesc getDestinationDesc(long number, boolean classOnly)
        throws JMSException;

    /**
     * Adds a destination description to the cache.
     */
    public void addDestination(DestinationDesc dd);

    /**
     * Removes a destination description from the cache.
     */
    public void removeDestination(DestinationDesc dd);

    /**
     * Returns whether the message is foreign to this server.
     */
    public boolean isForeign(JMQMessage message)
        throws JMSException;
}
