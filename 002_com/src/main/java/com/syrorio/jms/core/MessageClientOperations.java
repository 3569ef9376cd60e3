/*
 * Client callback operations: receive-box and heartbeat operations plus client id lookup and
 * exception notification.
 */
package com.syrorio.jms.core;

public interface MessageClientOperations extends com.syrorio.jms.core.ClientReceiveBoxOperations, 
                                                 com.syrorio.jms.core.HeartBeatOperations {
    public java.lang.String getClientId() throws javax.jms.JMSException;
    public void onException(javax.jms.JMSException exception);
}
