/*
 * Holds one immutable CSIv2 security policy of type 1245839361: the transport info, the
 * client-auth info and the identity-assertion flag. It also holds a `SecurityPolicyValue` built
 * from them and a CSIv2 tagged component built once at construction. The constructor is
 * package-private; `SecurityCurrentImpl.createSecurityPolicy` creates it, and
 * `SecurityIORInterceptor` reads the component and transport info.
 */
package com.syrorio.jbroker.security.CSIv2;

import com.syrorio.jbroker.api.security.CSIv2.ClientAuthInfo;
import com.syrorio.jbroker.api.security.CSIv2.SecureTransportInfo;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicyValue;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.PolicyImplBase;

public class SecurityPolicyImpl extends PolicyImplBase implements SecurityPolicy, Constants {
    private final ORB _orb;
    private final SecurityPolicyValue _value;
    private final SecurityCurrentImpl _current;
    private final SecureTransportInfo _transportInfo;
    private final ClientAuthInfo _clientAuthInfo;
    private final boolean _identityAssertion;
    private final CSIv2TaggedComponent _csiv2TaggedComponent;

    SecurityPolicyImpl(SecurityCurrentImpl current, SecureTransportInfo transportInfo, ClientAuthInfo clientAuthInfo, boolean identityAssertion) throws SecurityException {
        // The type passed to the superclass is what `PolicyImplBase.findPolicy` matches in the IOR
        // interceptor.
        super(1245839361);
        this._current = current;
        this._transportInfo = transportInfo;
        this._clientAuthInfo = clientAuthInfo;
        this._identityAssertion = identityAssertion;
        this._value = new SecurityPolicyValue(this._transportInfo, this._clientAuthInfo, this._identityAssertion);
        this._orb = this._current.getORB();
        // Built last, after every other field is assigned, because it receives this partially
        // constructed policy.
        this._csiv2TaggedComponent = CSIv2TaggedComponent.create(this._orb, this);
    }

    ORB getORB() {
        return this._orb;
    }

    public SecurityPolicyValue value() {
        return this._value;
    }

    public SecureTransportInfo getTransportInfo() {
        return this._transportInfo;
    }

    public ClientAuthInfo getClientAuthInfo() {
        return this._clientAuthInfo;
    }

    public boolean supportsIdentityAssertion() {
        return this._identityAssertion;
    }

    public CSIv2TaggedComponent getCSIv2TaggedComponent() {
        return this._csiv2TaggedComponent;
    }
}
