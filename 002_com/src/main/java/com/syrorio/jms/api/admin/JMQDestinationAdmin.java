package com.syrorio.jms.api.admin;

import com.syrorio.jms.api.JMQDestination;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.jms.JMSException;

/**
 * JMQDestinationAdmin controls all methods available for Destination manipulation,
 * meaning creating, view, modifying properties and destroying Destinations.
 */
public interface JMQDestinationAdmin extends Remote {
    /**
     * The Acl bound to the Destination at creation time.
     */
    public static final String ACL_NAME = "destination.acl";

    /**
     * Maximum message size allowed to a Destination.
     */
    public static final String MAX_MSG_SIZE = "destination.maxMessageSize";

    /**
     * Maximum number of consumers allowed to a Topic Destination.
     */
    public static final String MAX_CONSUMER_NUM = "destination.maxConsumerNum";

    /**
     * Boolean value defining if durable Subscribers are allowed to a Topic.
     */
    public static final String DURABLE_CONSUMERS_ALLOWED = "destination.durableAllowed";

    /**
     * Maximum number of messages not consumed to Destination.
     */
    public static final String MAX_UNCONSUMED_MSGNUM =
        "destination.maxUnconsumedMsgNum";

    /**
     * Maximum size of unconsumed messages at current Destination.
     */
    public static final String MAX_UNCONSUMED_MSGBYTES =
        "destination.maxUnconsumedMsgBytes";

    /**
     * Defines if a Destination is blocked to Producers, if so user cannot
     * send messages to current destination.
     */
    public static final String SEND_ENABLED = "destination.enableSend";

    /**
     * Defines if a Destination is blocked to Consumers.
     */
    public static final String RECEIVE_ENABLED = "destination.enableReceive";

    /**
     * Defines the maximum lifetime of a message in the message service.
     */
    public static final String MESSAGE_EXPIRATION =
        "destination.messageExpiration";

    /**
     * Method to create new Destination for administration use.
     */
    public JMQDestination createDestination(String name, int destType,
                                            Properties props)
        throws RemoteException, JMSException;

    /**
     * Method to destroy Destination for administration use.
     */
    public void deleteDestination(String name, int destType)
        throws RemoteException, JMSException;

    /**
     * Method used to list properties of the specified Destination.
     */
    public Properties getDestinationProperties(String name, int destType)
        throws RemoteException, JMSException;

    /**
     * Method used to modify values at a Destinations properties.
     */
    public void setDestinationProperties(String name, int destType,
                                         Properties props)
        throws RemoteException, JMSException;

    /**
     * List all available Destinations available.
     */
    public String[] getDestinations(int destType)
        throws RemoteException, JMSException;

    /**
     * Method used to view durable subscribers available at Topic. See
     * {@link com.syrorio.jms.api.admin.JMQSubscriberInfo JMQSubscriberInfo}.
     */
    public JMQSubscriberInfo[] getDurableSubscribers(String destName)
        throws RemoteException, JMSException;

}
