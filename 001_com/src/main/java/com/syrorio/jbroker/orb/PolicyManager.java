/*
 * Keeps policy overrides for either the whole ORB or one thread, acting as a CORBA PolicyManager.
 * The ORB-level instance registers itself as "ORBPolicyManager" and creates the nested
 * PolicyCurrent, which registers itself as "PolicyCurrent". Each PolicyCurrent call finds or
 * creates the calling thread's own manager and forwards to it. Overrides live in one array that
 * set_policy_overrides either replaces or merges into, and reads and writes of that array are
 * synchronized on the manager that owns it.
 */
package com.syrorio.jbroker.orb;

import org.omg.CORBA.InvalidPolicies;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SetOverrideType;

public class PolicyManager extends LocalityConstrainedObject
                           implements org.omg.CORBA.PolicyManager
{
    private final ORB       _orb;
    private final boolean
                            _isORBPM;  //  is ORB's pm or thread's pm
    /**
     * Starts as a shared empty array, so on a manager with no overrides every lookup loop runs
     * zero times and returns null or an empty array.
     */
    private Policy[]        _policies = _emptyPolicies;
    private static Policy[] _emptyPolicies = new Policy[0];

    /**
     * Only this constructor registers anything; the per-thread constructor below leaves the ORB's
     * initial references untouched.
     */
    public PolicyManager(ORB orb)
    {
        _orb = orb;
        _isORBPM = true;
        _name = "ORB Policy Manager";
        _orb.getLocalInitialReferences().put("ORBPolicyManager", this);
        new PolicyCurrent(_orb, null);  //  create the PolicyCurrent
    }

    public PolicyManager(ORB orb, Thread th)
    {
        _orb = orb;
        _isORBPM = false;
        _name = "Thread Policy for " + th;
    }

     public boolean isORBPolicyManager()
     {
         return _isORBPM;
     }
    /**
     * With null or empty types the whole current array is returned. Otherwise the result has one
     * slot per requested type, in request order, holding null where no override of that type
     * exists; for example, types {7, 9} with only type 9 set gives {null, policy9}.
     */
    public synchronized Policy[] get_policy_overrides(int[] types)
    {
        Policy[] policies = _policies;
        if(types != null && types.length != 0)
        {
            policies = new Policy[types.length];
            for(int i = 0; i < policies.length; i++)
                policies[i] = get_policy_override(types[i]);
        }
        return policies;
    }

    public synchronized Policy get_policy_override(int type)
    {
        Policy item = null;
        for(int i = 0; i < _policies.length; i++)
            if(_policies[i].policy_type() == type)
            {                
                item = _policies[i];
                break;
            }
        return item;
    }   

    /**
     * Scans the whole array rather than stopping at the first match, so it returns the last
     * matching index, or -1 if there is none.
     */
    public int hasPolicyType(Policy[] policies, int pt)
    {

        int index = -1;
        for(int i = 0; i < policies.length; i++)
            if(policies[i].policy_type() == pt)
                index = i;
        return index;
    }

    /**
     * Rejects input holding two policies of the same type with InvalidPolicies carrying both
     * indexes as shorts, before any state changes. SET_OVERRIDE replaces the whole set, while
     * ADD_OVERRIDE overwrites existing types in place and appends the rest.
     */
    public synchronized void set_policy_overrides(Policy[] policies,
                                                  SetOverrideType setAdd)
        throws InvalidPolicies
    {
        //
        // Check for duplicates
        //
        for(int i = 0; i < policies.length - 1; i++)
            for(int j = i + 1; j < policies.length; j++)
                if(policies[i].policy_type() == policies[j].policy_type())
                    throw new InvalidPolicies(new short[]{(short)i, (short)j});

        // Cloning keeps the caller's array intact, since the add branch nulls out the entries it
        // has already merged.
        Policy[] newPolicies = (Policy[])policies.clone();

        //
        // Set the new policies
        //
        if(setAdd == SetOverrideType.SET_OVERRIDE)
            _policies = newPolicies;

        //
        // Add the new policies
        //
        else if(setAdd == SetOverrideType.ADD_OVERRIDE)
        {
            //
            // Add all old polices and all new polices with a new type.
            //
            int count = _policies.length;
            int index;
            // Example: current {A(type 1), B(type 2)} and input {C(type 2), D(type 3)}. C replaces
            // B at index 1 and is nulled, D has a new type, so count goes from 2 to 3.
            for(int i = 0; i < newPolicies.length; i++)
            {
                index = hasPolicyType(_policies, newPolicies[i].policy_type());
                if(index == -1)
                    count++;
                else
                {
                    _policies[index] = newPolicies[i];
                    newPolicies[i] = null;
                }
            }

            Policy[] policyList = new Policy[count];
            for(int i = 0; i < _policies.length; i++)
                policyList[i] = _policies[i];

            // New-type policies are appended after the old ones in input order, giving {A, C, D}
            // in the example.
            index = _policies.length;
            for(int i = 0; i < newPolicies.length; i++)
                if(newPolicies[i] != null)
                    policyList[index++] = newPolicies[i];

            _policies = policyList;
        } 
    }

    public static class PolicyCurrent
        extends LocalityConstrainedObject
        implements org.omg.CORBA.PolicyCurrent
    {
        private final ORB _orb;
        /**
         * Passed through to the ORB's thread-local lookup; the ORB-level manager creates its
         * PolicyCurrent with null here.
         */
        private final Object _capability;

        public PolicyCurrent(ORB orb, Object capability)
        {
            _orb = orb;
            _capability = capability;
            _orb.getLocalInitialReferences().put("PolicyCurrent", this);
        }

        public Policy[] get_policy_overrides(int[] types)
        {
            return getPolicyManager().get_policy_overrides(types);
        }

        public void set_policy_overrides(Policy[] policies,
                                         SetOverrideType setAdd)
            throws InvalidPolicies
        {
            getPolicyManager().set_policy_overrides(policies, setAdd);
        }

        /**
         * Slot 8 of the calling thread's thread-local object holds that thread's manager. The
         * first call on a thread creates and stores it, so later calls from the same thread reuse
         * the same overrides.
         */
        private synchronized PolicyManager getPolicyManager()
        {
            Thread currentThread = Thread.currentThread();
            ThreadLocal tl = _orb.getThreadLocal(currentThread, _capability);
            PolicyManager pm = (PolicyManager)tl.getObject(8);
            if(pm == null)
            {
                pm = new PolicyManager(_orb, currentThread);
                tl.setObject(8, pm);
            }
            return pm;
        }

    }
}
