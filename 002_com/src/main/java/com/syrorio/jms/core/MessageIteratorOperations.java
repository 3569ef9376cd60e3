package com.syrorio.jms.core;

/**
 * Operations of a remote iterator over the messages of a queue.
 */
public interface MessageIteratorOperations {
    /**
     * Returns the next messages, at most maxMsgs of them and at most maxBytes in all; an empty
     * array once there are no more. The stub and skeleton name these two start and count.
     */
    public JMQMessage[] getMessages(int maxMsgs, int maxBytes) throws javax.jms.JMSException;
    public void close() throws javax.jms.JMSException;
}
