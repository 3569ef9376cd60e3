/*
 * Adds CSIv2 security data to newly created object references. When a create call's policies
 * include the security policy (type 1245839361), its CSIv2 tagged component is added to the IOP
 * profile.
 */
package com.syrorio.jbroker.security.CSIv2;

import com.syrorio.jbroker.api.security.CSIv2.SecureTransportInfo;
import com.syrorio.jbroker.interceptor.IORInterceptor;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.PolicyImplBase;

import org.omg.CORBA.Policy;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;

public class SecurityIORInterceptor implements IORInterceptor, Constants {
    private static final boolean _debug = false;

    public void interceptCreate(IOR ior, Object srvr, Policy[] policies) {
        if (policies != null) {
            SecurityPolicyImpl securityPolicy = (SecurityPolicyImpl) PolicyImplBase.findPolicy(policies, 1245839361);
            if (securityPolicy != null) {
                ior.getIOPProfile().addComponent(securityPolicy.getCSIv2TaggedComponent());
                LifespanPolicy lifespanPolicy = (LifespanPolicy) PolicyImplBase.findPolicy(policies, 17);
                // True only when a policy of type 17 exists and is `TRANSIENT`. In that case, a
                // transport that does not make protection optional has the profile's port set to
                // 0. A missing transport info or a non-transient lifespan leaves the port
                // unchanged.
                if ((lifespanPolicy != null && lifespanPolicy.value() == LifespanPolicyValue.TRANSIENT ? 1 : 0) != 0) {
                    SecureTransportInfo transportInfo = securityPolicy.getTransportInfo();
                    if (transportInfo != null && !transportInfo.isProtectionOptional()) {
                        ior.getIOPProfile().port(0);
                    }
                }
            }
        }
    }
}
