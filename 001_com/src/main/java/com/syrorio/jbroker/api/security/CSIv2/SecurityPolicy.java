package com.syrorio.jbroker.api.security.CSIv2;

import org.omg.CORBA.Policy;

/**
 * A CSIv2 security policy (policy type 0x4A420001), created by
 * ORB.create_policy or SecurityCurrent.createSecurityPolicy.
**/
public interface SecurityPolicy extends Policy
{
    /**
     * Returns the value the policy was created from.
    **/
    public SecurityPolicyValue value();

    /**
     * Returns the secure transport, or null.
    **/
    public SecureTransportInfo getTransportInfo();

    /**
     * Returns the client authentication, or null.
    **/
    public ClientAuthInfo getClientAuthInfo();

    /**
     * Returns true if asserted identities are accepted.
    **/
    public boolean supportsIdentityAssertion();
}
