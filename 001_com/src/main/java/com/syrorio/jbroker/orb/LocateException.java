/*
 * A SystemException built with a null message, minor code zero and null completion status,
 * carrying an IOR.
 */
package com.syrorio.jbroker.orb;

import org.omg.CORBA.SystemException;

/**
 * System exception that carries an IOR.
 */
public class LocateException
   extends SystemException
{
   private IOR _ior;
   
   public LocateException (IOR ior)
   {
      super (null, 0, null);
      _ior = ior;
   }

   public IOR getIOR ()
   {
      return _ior;
   }
   
}
