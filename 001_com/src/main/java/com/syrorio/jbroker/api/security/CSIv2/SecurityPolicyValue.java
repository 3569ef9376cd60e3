package com.syrorio.jbroker.api.security.CSIv2;

import java.io.Serializable;

/**
 * The value of a CSIv2 security policy. Inserted in an Any, it is passed to
 * ORB.create_policy with the policy type 0x4A420001.
**/
public class SecurityPolicyValue implements Serializable
{
    private final SecureTransportInfo _transportInfo;
    private final ClientAuthInfo _clientAuthInfo;
    private final boolean _identityAssertion;

    /**
     * @param transportInfo      The secure transport, or null for none
     * @param clientAuthInfo     The client authentication, or null for none
     * @param identityAssertion  Whether asserted identities are accepted
    **/
    public SecurityPolicyValue(SecureTransportInfo transportInfo,
                               ClientAuthInfo clientAuthInfo,
                               boolean identityAssertion)
    {
        _transportInfo = transportInfo;
        _clientAuthInfo = clientAuthInfo;
        _identityAssertion = identityAssertion;
    }

    public SecureTransportInfo getSecureTransportInfo()
    {
        return _transportInfo;
    }

    public ClientAuthInfo getClientAuthInfo()
    {
        return _clientAuthInfo;
    }

    public boolean supportsIdentityAssertion()
    {
        return _identityAssertion;
    }
}
