/*
 * Operations a message broker offers: naming, cluster and router info, properties, a secure broker
 * reference, opening and listing connections, and shutdown. The connection, listing and shutdown
 * operations each take a byte-array token. getClusterInfo and getRouterInfo declare no
 * JMSException.
 */
package com.syrorio.jms.core;

public interface MessageBrokerOperations {
    public java.lang.String getName() throws javax.jms.JMSException;
    public com.syrorio.jms.core.ClusterInfo getClusterInfo();
    public com.syrorio.jms.core.RouterInfo getRouterInfo();
    public com.syrorio.jms.core.Property[] getProperties() throws javax.jms.JMSException;
    public org.omg.CORBA.Object getSecureBroker() throws javax.jms.JMSException;
    /**
     * The caller passes its own MessageClient callback together with brand, mode, queue name and
     * token, and receives a remote connection in return.
     */
    public com.syrorio.jms.core.RemoteConnection getConnection(int brand, 
                                                            com.syrorio.jms.core.MessageClient connection, 
                                                            com.syrorio.jms.core.Mode mode, 
                                                            java.lang.String queueName, 
                                                            byte[] token) throws javax.jms.JMSException;
    public com.syrorio.jms.core.RemoteConnection[] listConnections(byte[] token) throws javax.jms.JMSException;
    public void shutdown(byte[] token) throws javax.jms.JMSException;
}
