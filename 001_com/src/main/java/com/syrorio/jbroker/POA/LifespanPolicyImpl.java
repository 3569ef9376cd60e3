/*
 * Wraps a LifespanPolicyValue as a LifespanPolicy. The constructor gives PolicyImplBase the fixed
 * code 17 and stores the value, which value() returns unchanged.
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.PolicyImplBase;

import org.omg.CORBA.PolicyOperations;
import org.omg.PortableServer.LifespanPolicy;
import org.omg.PortableServer.LifespanPolicyValue;

final class LifespanPolicyImpl
  extends PolicyImplBase
  implements LifespanPolicy, PolicyOperations 
{
  private LifespanPolicyValue _value;

  public LifespanPolicyImpl( LifespanPolicyValue value )
  {
	  super(17);
	  _value = value;
  }

  public LifespanPolicyValue value()
  {
	  return _value;
  }

}
