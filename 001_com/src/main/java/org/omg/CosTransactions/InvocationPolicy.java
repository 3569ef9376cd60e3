package org.omg.CosTransactions;

import org.omg.CORBA.Policy;

/**
 * Joins the CORBA object, IDL entity and Policy roles with InvocationPolicyOperations.
 */
public interface InvocationPolicy extends org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity, InvocationPolicyOperations, Policy
{
} // interface InvocationPolicy
