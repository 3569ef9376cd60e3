/*
 * Base for local Policy objects that only record their type. copy returns the same instance and
 * destroy does nothing, so copies share one object unless a subclass overrides them.
 */
package com.syrorio.jbroker.orb;

import org.omg.CORBA.Policy;

public abstract class PolicyImplBase extends LocalityConstrainedObject implements Policy
{
    protected final int _policyType;

    protected PolicyImplBase(int type)
    {
        _policyType = type;
    }

    public int policy_type()
    {
        return _policyType;
    }

    public Policy copy()
    {
        return this;
    }

    public void destroy()
    {
    }

    public static Policy findPolicy(Policy[] policies, int type)
    {
        // Returns the first policy of the given type, or null if there is none; policies must be
        // non-null.
        Policy match = null;
        for (int i=0; i<policies.length; i++)
        {
            if (policies[i].policy_type() == type)
            {
                match = policies[i];
                break;
            }
        }
        return match;
    }
}
