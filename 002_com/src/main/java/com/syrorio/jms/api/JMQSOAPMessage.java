package com.syrorio.jms.api;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.xml.soap.SOAPMessage;

/**
 * A JMS message that carries a SOAP message.
 * <p>
 * JMQSOAPMessage has set and get methods for the message that it contains.
 *
 * @see SOAPMessage
 */
public interface JMQSOAPMessage extends Message {

    /**
     * Places a SOAPMessage object into the message body.
     * @param msg a SOAPMessage to be placed in the message body
     */
    public void setMessage(SOAPMessage msg) throws JMSException;


    /**
     * Returns the SOAP message that has been placed in the message body.
     * @return a SOAPMessage that is a part of this JMS message
     */
    public SOAPMessage getMessage() throws JMSException;
}
