package com.syrorio.jbroker.util.security;

/**
 *
 * @see			PrivilegedAction
 */
public interface PrivilegedExceptionAction {
    
    /**
     * Action to execute with jbroker system privileges
     *
     * @return		some result
     *
     * @exception		Exception Checked exception to throw when
     *					get enclosed within PrivilegedActionException
     *					by AccessController.doPrivileged()
     */
    public abstract Object _run() throws Exception;
}
