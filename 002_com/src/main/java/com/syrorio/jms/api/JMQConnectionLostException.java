/*
 * JMSException subclass that adds no state; its two constructors pass the reason, and optionally
 * an error code, to JMSException.
 */
package com.syrorio.jms.api;

import javax.jms.JMSException;

public class JMQConnectionLostException extends JMSException {

    public JMQConnectionLostException(final String reason)  {
        super(reason);
    }
    
    public JMQConnectionLostException(final String reason, final String errorCode)  {
        super(reason, errorCode);
    }
}
