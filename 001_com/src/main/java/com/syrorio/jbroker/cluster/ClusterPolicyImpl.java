/*
 * Implements the cluster policy as a fixed pair of ORB and ClusterPolicyValue, registered under
 * the same type code that ClusterIORInterceptor searches for. Instances come from the constructor
 * or from the PolicyFactory built by createPolicyFactory. That factory turns a CORBA Any holding a
 * value type into a policy bound to the ORB it was created with.
 */
package com.syrorio.jbroker.cluster;

import com.syrorio.jbroker.api.cluster.ClusterPolicy;
import com.syrorio.jbroker.api.cluster.ClusterPolicyValue;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.PolicyFactory;
import com.syrorio.jbroker.orb.PolicyImplBase;

import org.omg.CORBA.Any;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;

public class ClusterPolicyImpl extends PolicyImplBase
    implements ClusterPolicy
{
    // ----------------------------------------------------------------------
    // Instance variables
    // ----------------------------------------------------------------------

    private final ORB _orb;
    private final ClusterPolicyValue _policyValue;

    // ----------------------------------------------------------------------
    // Constructor(s)
    // ----------------------------------------------------------------------

    public ClusterPolicyImpl( ORB orb,
                              ClusterPolicyValue policyValue ) {
        super( 1245839363 );

        _orb = orb;
        _policyValue = policyValue;
    }

    // ----------------------------------------------------------------------
    // Specific methods for this policy
    // ----------------------------------------------------------------------

    // From ClusterPolicy
    public ClusterPolicyValue value() {
        // Returns the value exactly as passed to the constructor, which may be null; the
        // interceptor treats a null value the same as a missing policy.
        return _policyValue;
    }


    // ----------------------------------------------------------------------
    // Static methods
    // ----------------------------------------------------------------------

    public static final
        PolicyFactory createPolicyFactory( final ORB orb ) {
        // The anonymous factory captures orb, so every policy it creates shares that ORB. The Any
        // must hold a ClusterPolicyValue as a value type, or the cast throws ClassCastException.
        return new PolicyFactory() {
                public Policy create_policy( int type,
                                             Any any )
                    throws PolicyError {
                    ClusterPolicyImpl res = null;
                    if ( type == 1245839363 ) {
                        res = new ClusterPolicyImpl(
                            orb,
                            (ClusterPolicyValue) any.extract_Value() );
                    }
                    // Any type other than the cluster type code yields null here rather than a
                    // PolicyError.
                    return res;
                }
            };
    }


}
