package com.syrorio.jbroker.orb;

import org.omg.CORBA.Any;
import org.omg.CORBA.NamedValue;

/**
 * Implementation of NamedValue
 */
public final class NamedValueImpl
   extends NamedValue
{
   private String _name;
   private Any _value;
   private int _flags;

   /**
    * The name may be null, as for a request's result or an unnamed argument.
    */
   NamedValueImpl (String name, Any value, int flags)
   {
      _name = name;
      _value = value;
      _flags = flags;
   }

   public String name ()
   {
      return _name;
   }

   public Any value ()
   {
      return _value;
   }

   public int flags ()
   {
      return _flags;
   }
}
