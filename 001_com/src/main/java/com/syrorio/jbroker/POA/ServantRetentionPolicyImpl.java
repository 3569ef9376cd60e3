/*
 * Servant retention policy object that stores the value given at construction and returns it
 * unchanged from value().
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.PolicyImplBase;

import org.omg.CORBA.PolicyOperations;
import org.omg.PortableServer.ServantRetentionPolicy;
import org.omg.PortableServer.ServantRetentionPolicyValue;

final class ServantRetentionPolicyImpl extends PolicyImplBase
   implements ServantRetentionPolicy, PolicyOperations
{
   private ServantRetentionPolicyValue _value;
   
   public ServantRetentionPolicyImpl(ServantRetentionPolicyValue value)
   {
      // Fixed policy type code handed to the shared policy base.
      super(21);
      _value = value;
   }
 
   public ServantRetentionPolicyValue value()
   {
      return _value;
   }

}
