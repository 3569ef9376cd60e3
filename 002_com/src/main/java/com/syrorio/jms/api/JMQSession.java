package com.syrorio.jms.api;

import javax.jms.JMSException;
import javax.jms.Session;

/**
 * Extension of the JMS Session interface that can also create
 * XML, SOAP and file messages.
 */         
public interface JMQSession extends Session {
    /**
     * Acknowledge mode in which messages are acknowledged individually.
     */
    public static final int INDIVIDUAL_ACKNOWLEDGE    = 10;

    /**
     * Create an XML message.
     * A JMQXMLMessage is used to send a message containing XML data.
     *
     * @return an XML message
     *
     * @throws JMSException if a JMS error occurs
     *
     */
    public JMQXMLMessage createXMLMessage() throws JMSException;        

    /**
     * Create a SOAP message.
     * A JMQSOAPMessage is used to send a message containing a SOAP message.
     *
     * @return a SOAP message
     *
     * @throws JMSException if a JMS error occurs
     *
     */         
    public JMQSOAPMessage createSOAPMessage() throws JMSException;

    /**
     * Create a File Message.
     *
     * @return a file message
     *
     * @throws JMSException if a JMS error occurs
     *
     */         
    public JMQFileMessage createFileMessage() throws JMSException;

}
