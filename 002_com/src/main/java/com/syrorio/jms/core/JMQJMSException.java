/*
 * A JMSException that can carry a linked cause.
 */
package com.syrorio.jms.core;

import javax.jms.JMSException;

public class JMQJMSException
    extends JMSException {

    public JMQJMSException(Throwable e) {
        // Falls back to the cause's toString when its message is null or empty.
        super(((e.getMessage() != null) &&
                (e.getMessage().length() != 0)) ?
                e.getMessage() : e.toString());
        // Only Exception causes can be linked; other throwables are printed instead, and only when
        // the JMQDebug system property is set to any value.
        if (e instanceof Exception)
            setLinkedException((Exception) e);
        else if (System.getProperty("JMQDebug") != null)
            e.printStackTrace();
    }


    public JMQJMSException(String msg, Throwable e) {
        super(msg);
        if (e instanceof Exception)
            setLinkedException((Exception) e);
        else if (System.getProperty("JMQDebug") != null)
            e.printStackTrace();
    }

    public JMQJMSException(String reason) {
        super(reason);
    }

    public JMQJMSException(String reason, String errorCode) {
        super(reason, errorCode);
    }

}
