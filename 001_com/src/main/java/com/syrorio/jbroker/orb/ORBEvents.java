package com.syrorio.jbroker.orb;

/**
 *
 * This interface has constants for various events happening in the
 * ORB.
 */
public interface ORBEvents
{
   /**
    * Each event needs its own code; a new event must use an unused value.
    */
   int ACTIVATION_EVENT        = 1;
   int CLASSLOADER_EVENT       = 2;
   int POLICY_EVENT            = 3;
}
