/*
 * Extends the standard JMS connection with accessors for the authenticated principal, the factory
 * that created it, security and destination administration objects, and the certificate chain and
 * negotiated cipher suite of an SSL link. Every accessor except getConnectionFactory may throw
 * JMSException.
 */
package com.syrorio.jms.api;

import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jms.api.admin.JMQDestinationAdmin;
import com.syrorio.jms.api.admin.JMQSecurityAdmin;

import java.security.Principal;

import javax.jms.Connection;
import javax.jms.JMSException;

/**
 * Extends the JMS Connection interface by additional methods for security management and runtime configuration purposes.
 */

public interface JMQConnection extends Connection {

    Principal getPrincipal() throws JMSException;
    
    JMQConnectionFactory getConnectionFactory();
    
    JMQSecurityAdmin getSecurityAdmin() throws JMSException;
    
    JMQDestinationAdmin getDestinationAdmin() throws JMSException;
    
    byte[][]        getCertificateChain() throws JMSException;
    CipherSuite     getNegotiatedCipherSuite() throws JMSException;
}
