package com.syrorio.jbroker.transport;

import com.syrorio.jbroker.api.transport.TransportPolicy;
import com.syrorio.jbroker.api.transport.TransportPolicyValue;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.PolicyFactory;
import com.syrorio.jbroker.orb.PolicyImplBase;

import org.omg.CORBA.Any;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyError;

/**
 * TransportPolicy provides a mechanism for creating end points of communication that are to be
 * used by CORBA servers wishing to make remote objects available on a particular host and port.
 */
public class TransportPolicyImpl extends PolicyImplBase implements TransportPolicy
{
    private final ORB _orb;
    private final TransportPolicyValue _policyValue;

    public TransportPolicyImpl(ORB orb, TransportPolicyValue policyValue)
    {
        // Policy type code; create_policy accepts only this same value.
        super(1245839362);
        _orb = orb;
        _policyValue = policyValue;
    }

    public TransportPolicyValue value()
    {
        return _policyValue;
    }

    public static final PolicyFactory createPolicyFactory(final ORB orb)
    {
        return new PolicyFactory()
        {
            public Policy create_policy(int type, Any val) throws PolicyError
            {
                TransportPolicyImpl policy = null;
                // Any other type returns null instead of raising PolicyError. The Any must hold a
                // TransportPolicyValue or the cast fails.
                if (type == 1245839362)
                {
                    policy = new TransportPolicyImpl(orb, (TransportPolicyValue)val.extract_Value());
                }
                return policy;
            }
        };
    }

}
