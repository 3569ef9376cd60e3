package com.syrorio.jbroker.orb;

/**
 * The base class for locality constrained objects, which cannot be
 * marshalled.
 */
abstract public class LocalityConstrainedObject extends org.omg.CORBA.LocalObject
{
   protected String _name;

   /**
    * Create a new locality constrained object.  The toString() method
    * of the object returns the class name as its stringified value.
    */
   public LocalityConstrainedObject ()
   {
      // getClass() gives the runtime subclass, so toString shows the concrete type.
      _name = getClass().getName();
   }

   /**
    * This object refers to a local object, it has no ids.  This method
    * throws a runtime exception.
    */
   public String[] _ids ()
   {
      throw new org.omg.CORBA.BAD_OPERATION ();
   }

   /**
    * This object refers to a local object, it has no delegate.
    */
   public org.omg.CORBA.portable.Delegate _get_delegate ()
   {
      // Any attempt to marshal the object reaches this and fails with MARSHAL.
      throw new org.omg.CORBA.MARSHAL ("object is locality constrained");
   }

   /**
    * <b>Overridden Method</b>
    */
   public boolean equals (java.lang.Object object)
   {
      // Equality is by identity, matched by the identity hash below.
      return this == object;
   }

   /**
    * <b>Overridden Method</b>
    */
   public int hashCode ()
   {
      return System.identityHashCode (this);
   }

   /**
    * <b>Overridden Method</b>
    */
   public java.lang.String toString ()
   {
      return _name + " (hashCode = " + hashCode () + ")";
   }
   
}
