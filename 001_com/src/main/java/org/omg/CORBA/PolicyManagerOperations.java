package org.omg.CORBA;

/**
 * Stands in for the OMG CORBA API interface, which the glassfish-corba-omgapi
 * jar lacks.
 */
public interface PolicyManagerOperations
{
    /**
     * Returns the overrides of the given types; an empty list returns all.
     */
    Policy[] get_policy_overrides (int[] ts);

    void set_policy_overrides (Policy[] policies, SetOverrideType set_add)
        throws InvalidPolicies;
}
