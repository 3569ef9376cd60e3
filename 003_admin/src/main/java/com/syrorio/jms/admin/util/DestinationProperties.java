package com.syrorio.jms.admin.util;

import java.util.Properties;

/**
 * Collection of utility methods for creating destinations.
 */

public class DestinationProperties
{
    /**
     * Builds the properties for a destination.
     *
     * @param durableAllowed whether or not durable subscriptions should be
     *        allowed for this destination
     * @param maxConsumerNum the maximum number of consumers allowed for the
     *        newly created destination
     * @param maxMessageSize the maximum size for a message
     * @param maxUnconsumedMsgNum the maximum number of messages stored in a
     *        a destination
     * @param maxUnconsumedMsgBytes the maximum total memory consumed in a
     *        destination by messages
     */
    public static Properties getProperties(String acl, boolean durableAllowed,
        String maxConsumerNum, String maxMessageSize,
        String maxUnconsumedMsgNum, String maxUnconsumedMsgBytes, boolean enableSend, boolean enableReceive,
        String messageExpiration)
    {
		Properties destProperties = new Properties();
		// The text "none" leaves the acl key out entirely. A null acl throws NullPointerException
		// here.
		if (!acl.equals("none"))
		{
	    	destProperties.put("destination.acl", acl);
	    }
	    // Booleans are stored as the text "true" or "false". The limit arguments are passed
	    // through unchecked. Properties rejects null values, so each string argument must be
	    // non-null.
	    destProperties.put("destination.durableAllowed", new Boolean(durableAllowed).toString());
	    destProperties.put("destination.maxConsumerNum", maxConsumerNum);
	    destProperties.put("destination.maxMessageSize", maxMessageSize);
	    destProperties.put("destination.maxUnconsumedMsgBytes", maxUnconsumedMsgBytes);
	    destProperties.put("destination.maxUnconsumedMsgNum", maxUnconsumedMsgNum);
		destProperties.put("destination.enableSend", new Boolean(enableSend).toString());
		destProperties.put("destination.enableReceive", new Boolean(enableReceive).toString());
		destProperties.put("destination.messageExpiration", messageExpiration);
		return (destProperties);
    }
}
