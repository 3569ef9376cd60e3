package com.syrorio.jms.core;

/**
 * This interface is implemented by the broker to provide access to
 * configured destinations.  This includes both topics and queues.
 */
public interface DestinationFactoryOperations {

	/**
	 * Get the unique identifier for this destination.
	 *
	 * @param  destination   The name of the destination to lookup.
	 *
	 * @return   the long representing the unique ID of this destination.
	 *
	 * @throws javax.jms.JMSException   An error occurred accessing this
	 *                                  destination.
	 */
	public long getDestinationNum(String destination) throws javax.jms.JMSException;

	/**
	 * Get the properties that describe a destination.
	 *
	 * @param destination   the name of the destination for which the
	 *                      properties are being requested.
	 *
	 * @return  An array of additional properties (beyond standard JMS
	 *          properties) for this destination.
	 *
	 * @throws javax.jms.JMSException   An error occurred accessing the
	 *                                  destination.
	 */
	public com.syrorio.jms.core.Property[] getDestinationProps(String destination) throws javax.jms.JMSException;

	/**
	 * Set the properties that describe a destination.
	 *
	 * @param destination   the name of the destination for which the
	 *                      properties are being set.
	 *
	 * @param properties    An array of application-defined properties
	 *                      (beyond standard JMS properties) to be
	 *                      associated with the destination.
	 *
	 * @throws javax.jms.JMSException   An error occurred accessing the
	 *                                  destination.
	 */
	public void setDestinationProps(String destination, com.syrorio.jms.core.Property[] properties) throws javax.jms.JMSException;

	/**
	 * Get a list of all the defined topics.
	 */
	public String[] getTopics() throws javax.jms.JMSException;

	/**
	 * Get a list of all the defined queues.
	 */
	public String[] getQueues() throws javax.jms.JMSException;

	/**
	 * Create a destination.
	 *
	 * @param name         The full name of the destination to be created.
	 *
	 * @param properties   An array of additional properties (beyond standard
	 *                     JMS properties) to be associated with this
	 *                     destination.
	 *
	 * @return             The newly created destination object reference.
	 *
	 * @throws javax.jms.JMSException   If the destination could not
	 *                                  be created.
	 */
	public org.omg.CORBA.Object createDestination(String name, com.syrorio.jms.core.Property[] properties) throws javax.jms.JMSException;

	/**
	 * Delete a destination.
	 *
	 * @param name   The destination to be deleted.
	 *
	 * @throws javax.jms.JMSException   If the destination could not
	 *                                  be deleted.
	 */
	public void deleteDestination(String name) throws javax.jms.JMSException;

	/**
	 * Create a temporary topic/queue.
	 *
	 * @return  Returns the full name of the destination.
	 */
	public String createTempDestination() throws javax.jms.JMSException;

	/**
	 * Delete a temporary topic/queue.
	 *
	 * @param name  The name of the temporary topic/queue.
	 *
	 * @throws javax.jms.JMSException   An internal error occurred deleting
	 *                                  the temporary topic/queue.
	 */
	public void deleteTempDestination(String name) throws javax.jms.JMSException;

	/**
	 * Get a list of all the active durable subscribers.
	 *
	 * @return  An array of durable subscribers.
	 *
	 * @throws javax.jms.JMSException    The topic name was invalid.
	 */
	public com.syrorio.jms.core.SubscriberInfo[] getDurableSubscribers(String name) throws javax.jms.JMSException;
}
