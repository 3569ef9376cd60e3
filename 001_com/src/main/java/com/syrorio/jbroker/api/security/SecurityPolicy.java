package com.syrorio.jbroker.api.security;

import org.omg.CORBA.Policy;

/**
 * The security policy of a POA, created with create_security_policy.
**/
public interface SecurityPolicy extends Policy
{
    /**
     * Returns true if clients may also use unprotected connections.
    **/
    public boolean isProtectionOptional();

    /**
     * Returns the host name the secure endpoint listens on.
    **/
    public String getHostName();

    /**
     * Returns the port the secure endpoint listens on.
    **/
    public int getPort();
}
