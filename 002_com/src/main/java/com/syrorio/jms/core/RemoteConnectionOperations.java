/*
 * Declares the connection-level operations of a RemoteConnection on top of the inherited
 * heartbeat, send, receive, transaction, destination, XA and session operations. The calls
 * initialize, start, stop, close and disable, as well as getSecurityAdmin and getInfo, may throw
 * JMSException. getClientId and getMessageClient declare no checked exception.
 */
package com.syrorio.jms.core;

/**
 * Connection operations beyond those of the interfaces a RemoteConnection
 * also offers.
 */
public interface RemoteConnectionOperations extends com.syrorio.jms.core.HeartBeatOperations,
                                                    com.syrorio.jms.core.ServerSendBoxOperations,
                                                    com.syrorio.jms.core.TxServerSessionOperations,
                                                    com.syrorio.jms.core.DestinationFactoryOperations,
                                                    com.syrorio.jms.core.RemoteXAResourceOperations,
                                                    com.syrorio.jms.core.ServerReceiveBoxOperations,
                                                    com.syrorio.jms.core.ServerSessionOperations {
    public void initialize() throws javax.jms.JMSException;
    public void start() throws javax.jms.JMSException;
    public void stop() throws javax.jms.JMSException;
    public void close() throws javax.jms.JMSException;
    public void disable() throws javax.jms.JMSException;
    public java.lang.String getClientId();
    public com.syrorio.jms.core.MessageClient getMessageClient();
    /**
     * This returns a plain object reference, which callers must narrow themselves.
     */
    public org.omg.CORBA.Object getSecurityAdmin() throws javax.jms.JMSException;
    public com.syrorio.jms.core.ConsumerInfo[] getInfo() throws javax.jms.JMSException;
}
