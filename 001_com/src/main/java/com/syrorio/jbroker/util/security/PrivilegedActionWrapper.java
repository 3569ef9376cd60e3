package com.syrorio.jbroker.util.security;

/**
 *
 * @see			PrivilegedAction
 */
public interface PrivilegedActionWrapper extends PrivilegedAction {
    
    /**
     * Sets the jbroker system action.
     *
     * @param		action jbroker system action
     */
    public abstract void setAction(PrivilegedAction action);
}
