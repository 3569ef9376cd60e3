package com.syrorio.jbroker.api.security;

/**
 * Thrown when a security operation fails. It is a checked exception that
 * travels to RMI-IIOP clients as a value, under the repository id
 * IDL:com/syrorio/jbroker/api/security/SecurityEx:1.0.
**/
public class SecurityException extends Exception
{
    /**
     * The underlying failure, or null when there is none.
     */
    private Throwable _throwable;

    public SecurityException(String msg)
    {
        super(msg);
    }

    public SecurityException(String msg, Throwable t)
    {
        super(msg);
        _throwable = t;
    }

    /**
     * Returns the exception that caused this one, or null.
    **/
    public Throwable getThrowable()
    {
        return _throwable;
    }
}
