/*
 * Wraps an XA error built from a message, an error code or another exception, and keeps that
 * exception as a linked cause that callers can read or replace.
 */
package com.syrorio.jms.api;

import javax.transaction.xa.XAException;

/**
 * The exteNd Messaging Platform implementation of javax.transaction.xa.XAException.
 */
public class JMQXAException extends XAException{
    /**
     * Copies the wrapped exception's message; a null argument throws NullPointerException before
     * anything is stored.
     */
    public JMQXAException(Exception exception){
        super(exception.getMessage());
        _linked = exception;
    }

    public JMQXAException(String message){
        super(message);
    }

    public JMQXAException(int errorCode){
        super(errorCode);
    }

    /**
     * Returns the inherited errorCode field, which only the int constructor sets.
     */
    public int getErrorCode()
    {
        return errorCode;
    }

    public Exception getLinkedException()
    {
        return _linked;
    }

    public void setLinkedException(Exception ex)
    {
        _linked = ex;
    }

    private Exception _linked;
}
