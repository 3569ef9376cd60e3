package org.omg.CORBA;

/**
 * Stands in for the OMG CORBA API class, which the glassfish-corba-omgapi
 * jar lacks. Thrown by set_policy_overrides; indices gives the positions of
 * the offending policies in the list passed in.
 */
public final class InvalidPolicies extends UserException
{
    public short[] indices = null;

    public InvalidPolicies ()
    {
        super ();
    }

    public InvalidPolicies (short[] _indices)
    {
        super ();
        indices = _indices;
    }

    public InvalidPolicies (String reason, short[] _indices)
    {
        super (reason);
        indices = _indices;
    }
}
