package com.syrorio.jbroker.util.security;

/**
 *
 * @see			PrivilegedAction
 * @see			PrivilegedExceptionAction
 */
public interface PrivilegedExceptionActionWrapper extends PrivilegedExceptionAction {
    
    /**
     * Sets the jbroker system action.
     *
     * @param		action jbroker system action
     */
    
    public abstract void setAction(PrivilegedExceptionAction action);
}
