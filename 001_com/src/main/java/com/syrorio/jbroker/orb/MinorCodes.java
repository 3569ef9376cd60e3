package com.syrorio.jbroker.orb;

/**
 * The minor codes used to identify SystemExceptions thrown by the
 * ORB.  Each of the minor codes defined here are returned as the minor
 * code value in a SystemException.
 */
public class MinorCodes
   extends com.syrorio.jbroker.util.MinorCodes
{
   /**
    * Bad scheme name
    */
   static final int BAD_SCHEME_NAME        = getOmgMinorCode (7);

   /**
    * Bad address
    */
   static final int BAD_ADDRESS            = getOmgMinorCode (8);

   /**
    * Bad scheme specific part
    */
   static final int BAD_SCHEME_PART        = getOmgMinorCode (9);

   /**
    * Non-specific error
    */
   static final int NON_SPECIFIC           = getOmgMinorCode (10);

}
