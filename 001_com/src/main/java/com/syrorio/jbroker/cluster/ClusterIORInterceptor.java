/*
 * Adds a short tagged component holding a cluster scheme to each newly created IOR when the
 * creation policies carry a cluster policy value. A ClusterPolicy found by its type code is tried
 * first. Otherwise the value comes from a security policy whose transport address info is a
 * cluster value. When the policies array is null, or neither source yields a value, the IOR is
 * left unchanged.
 */
package com.syrorio.jbroker.cluster;

import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.api.cluster.ClusterPolicy;
import com.syrorio.jbroker.api.cluster.ClusterPolicyValue;
import com.syrorio.jbroker.api.security.CSIv2.SecureTransportInfo;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;
import com.syrorio.jbroker.api.transport.TransportPolicyValue;
import com.syrorio.jbroker.interceptor.IORInterceptor;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.PolicyImplBase;

import org.omg.CORBA.Policy;

public class ClusterIORInterceptor implements IORInterceptor {

    private static final boolean _debug = false;

    @Override
    public void interceptCreate( IOR ior,
                                 Object target,
                                 Policy[] policies ) {
        if ( policies != null ) {
            ClusterPolicyValue pol = null;
            // The cast assumes any policy registered under this type code is a ClusterPolicy,
            // which is the type code ClusterPolicyImpl passes to its superclass. A missing policy,
            // or one holding a null value, leaves pol null and triggers the fallback.
            ClusterPolicy cpol = (ClusterPolicy) PolicyImplBase.findPolicy(policies, 1245839363);

            pol = ( cpol == null ? null : cpol.value() );

            // If the app hasn't set this policy, look for a
            // security policy with a cluster transport policy value
            if (pol == null) {
                // Each step of the fallback chain may yield null and stops it there. Transport
                // address info counts only when it is itself a ClusterPolicyValue, so other
                // transport values leave the IOR without the component.
                SecurityPolicy spol = (SecurityPolicy)
                    PolicyImplBase.findPolicy(policies, 1245839361);

                if (spol != null) {
                    SecureTransportInfo sti = spol.getTransportInfo();

                    if (sti != null) {
                        TransportPolicyValue tpv = sti.getAddressInfo();

                        if (tpv instanceof ClusterPolicyValue) {
                            pol = (ClusterPolicyValue) tpv;
                        }
                    }
                }
            }

            // The scheme is cast to short, so only its low 16 bits reach the component.
            if ( pol != null ) {
                ior.getIOPProfile()
                    .addComponent( TaggedComponent.getShortComponent(
                                       ior.getORB(),
                                       1330856705,
                                       (short) pol.getScheme() ) );
            }

        }

    }
}
