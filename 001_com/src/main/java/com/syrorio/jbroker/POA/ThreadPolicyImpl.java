/*
 * Thread policy object that keeps the value given at construction and returns it unchanged from
 * value().
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.orb.PolicyImplBase;

import org.omg.CORBA.PolicyOperations;
import org.omg.PortableServer.ThreadPolicy;
import org.omg.PortableServer.ThreadPolicyValue;

final class ThreadPolicyImpl extends PolicyImplBase 
   implements ThreadPolicy, PolicyOperations 
{
   private ThreadPolicyValue _value;
   
   public ThreadPolicyImpl(ThreadPolicyValue value)
   {
      // Fixed policy type code for the shared policy base.
      super(16);
      _value = value;
   }

   public ThreadPolicyValue value()
   {
      return _value;
   }
   
}
