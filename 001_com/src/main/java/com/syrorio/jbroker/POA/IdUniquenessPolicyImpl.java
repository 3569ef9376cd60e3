/*
 * Wraps an IdUniquenessPolicyValue as an IdUniquenessPolicy. The constructor gives PolicyImplBase
 * the fixed code 18 and stores the value, which value() returns unchanged.
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.PolicyImplBase;

import org.omg.CORBA.PolicyOperations;
import org.omg.PortableServer.IdUniquenessPolicy;
import org.omg.PortableServer.IdUniquenessPolicyValue;

final class IdUniquenessPolicyImpl
  extends PolicyImplBase
  implements IdUniquenessPolicy, PolicyOperations 
{
  private IdUniquenessPolicyValue _value;

  public IdUniquenessPolicyImpl( IdUniquenessPolicyValue value )
  {
	  super(18);
	  _value = value;
  }

  public IdUniquenessPolicyValue value()
  {
	  return _value;
  }
}
