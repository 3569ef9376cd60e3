package com.syrorio.jbroker.util.security;

/**
 * Action run through AccessController.doPrivileged. Its result is returned to the caller
 * unchanged.
 */
public interface PrivilegedAction {
    /**
     * Action to execute with jbroker system privileges.
     *
     * @return		some result
     *
     */
    
    public abstract Object _run();
}
