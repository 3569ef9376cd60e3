/*
 * Wraps an IdAssignmentPolicyValue as an IdAssignmentPolicy. The constructor gives PolicyImplBase
 * the fixed code 19 and stores the value, which value() returns unchanged.
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.PolicyImplBase;

import org.omg.CORBA.PolicyOperations;
import org.omg.PortableServer.IdAssignmentPolicy;
import org.omg.PortableServer.IdAssignmentPolicyValue;

final class IdAssignmentPolicyImpl
  extends PolicyImplBase
  implements IdAssignmentPolicy, PolicyOperations
{
  private IdAssignmentPolicyValue _value;

  public IdAssignmentPolicyImpl( IdAssignmentPolicyValue value )
  {
	  super(19);
	  _value = value;
  }

  public IdAssignmentPolicyValue value()
  {
	  return _value;
  }
}
