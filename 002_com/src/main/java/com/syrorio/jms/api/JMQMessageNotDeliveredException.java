/*
 * JMSException that also carries a JMS message. The message is fixed at construction and returned
 * unchanged by getJMSMessage, while the reason and optional error code go to JMSException. No
 * check keeps the message from being null.
 */
package com.syrorio.jms.api;

import javax.jms.JMSException;
import javax.jms.Message;

public class JMQMessageNotDeliveredException extends JMSException {

    private final Message _message;
    
    public JMQMessageNotDeliveredException(final String reason, Message message)  {
        super(reason);
        _message = message;
    }
    
    public JMQMessageNotDeliveredException(final String reason, final String errorCode, Message message)  {
        super(reason, errorCode);
        _message = message;
    }

    public Message getJMSMessage() {
        return _message;
    }    
}
