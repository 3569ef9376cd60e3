/*
 * Wraps an ImplicitActivationPolicyValue as an ImplicitActivationPolicy. The constructor gives
 * PolicyImplBase the fixed code 20 and stores the value, which value() later returns without
 * change.
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.PolicyImplBase;

import org.omg.CORBA.PolicyOperations;
import org.omg.PortableServer.ImplicitActivationPolicy;
import org.omg.PortableServer.ImplicitActivationPolicyValue;

final class ImplicitActivationPolicyImpl
  extends PolicyImplBase
  implements ImplicitActivationPolicy, PolicyOperations
{
  private ImplicitActivationPolicyValue _value;

  public ImplicitActivationPolicyImpl( ImplicitActivationPolicyValue value )
  {
	  super(20);
	  _value = value;
  }

  public ImplicitActivationPolicyValue value()
  {
	  return _value;
  }

}
