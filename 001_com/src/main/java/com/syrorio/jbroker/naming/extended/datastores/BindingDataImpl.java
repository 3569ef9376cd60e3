/*
 * Holds what one name in a naming context is bound to: either a single object reference or, once a
 * second object is added under the same name, a list that getObject hands out in turn. It also
 * records whether the binding is a context. Custom serialization writes a format tag, a count, one
 * IOR per reference (null references as a shared nil IOR) and the context flag. Reading restores
 * raw IORs only, so setORB must run next to turn them back into object references before getObject
 * is called.
 */
package com.syrorio.jbroker.naming.extended.datastores;

import com.syrorio.jbroker.api.naming.BindingData;
import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.ORB;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import org.omg.CORBA.portable.ObjectImpl;

public class BindingDataImpl implements BindingData, Serializable
{
   transient ORB         _orb;
   /**
    * The only bound reference while _objects is null; after deserialization and before setORB it
    * holds an IOR instead.
    */
   transient Object      _object;
   /**
    * Null until addObject runs; from then on it holds every bound reference, starting with the
    * original _object.
    */
   transient Vector      _objects;
   transient boolean     _isContext;
   /**
    * Next index to hand out; getObject reduces it modulo the list size before use, so it never
    * needs resetting.
    */
   transient int         _cursor = 0;
   /**
    * Written first by writeObject; readObject rejects any stream whose tag differs.
    */
   private static final int   _dataFormat = 1;

   /**
    * Null objects are written as this nil IOR. It is created by the first constructor call, or
    * when first written if no constructor has run.
    */
   private static volatile IOR _nullIOR = null;      // used to store pointer to nil object


   public BindingDataImpl (ORB orb, org.omg.CORBA.Object object, boolean isContext)
   {
      _orb = orb;
      _object = (Object)object;
      _isContext = isContext;

      if (_nullIOR == null)
      {
         // Locks on the class object, looked up lazily through classForName, so that concurrent
         // first constructions create only one nil IOR.
         synchronized (bindingDataImplClass != null ? bindingDataImplClass
                                                    : (bindingDataImplClass
                                                       = classForName (
                                    "com.syrorio.jbroker.naming.extended.datastores.BindingDataImpl")))
         {
            if (_nullIOR == null)
               _nullIOR = new IOR (_orb);
         }
      }
   }


   public org.omg.CORBA.Object getObject()
   {
      if (_objects == null)
         return (org.omg.CORBA.Object)_object;

      // round-robin over the objects bound under this name
      synchronized (_objects)
      {
         // With three objects and _cursor at 3, this yields 0, so the first object is returned and
         // _cursor becomes 1.
         _cursor %= _objects.size();
         return (org.omg.CORBA.Object)_objects.elementAt( _cursor++ );
      }
   }


   public void addObject (org.omg.CORBA.Object object)
   {
      if (_objects == null)
      {
         synchronized (this)
         {
            // Checked again under the lock so only one thread creates the list seeded with the
            // original object.
            if (_objects == null)
            {
               _objects = new Vector();
               _objects.addElement(_object);
            }
         }
      }

      _objects.addElement(object);
   }


   public boolean isContext()
   {
      return _isContext;
   }


   private synchronized void writeObject (ObjectOutputStream out) throws IOException
   {
      out.writeInt (_dataFormat);

      if (_objects == null)
      {
         // A single reference is written with count 1, the shape readObject restores as the
         // non-list form.
         out.writeInt(1);
         writeIOR ((ObjectImpl)_object, out);
      }
      else
      {
         out.writeInt (_objects.size());
         for (int i = 0; i < _objects.size(); i++)
            writeIOR ((ObjectImpl)_objects.elementAt(i), out);
      }

      out.writeBoolean (_isContext);
   }


   private void writeIOR (ObjectImpl object, ObjectOutputStream out) throws IOException
   {
      if (object == null && _nullIOR == null)
         _nullIOR = new IOR (_orb);
      ((object == null) ? _nullIOR : ((Delegate)object._get_delegate()).getIOR()).write (out);
   }


   private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      int dataFormat = in.readInt();

      if (dataFormat != _dataFormat)
         throw new IOException ("bad data format");

      int numberOfObjects = in.readInt();

      // A count of 1 restores the single-object form even if a one-element list was written; any
      // other count builds a list of that size.
      if (numberOfObjects == 1)
      {
         _objects = null;
         // IOR.read gets no ORB here; setORB attaches one later.
         _object = (Object)IOR.read (null, in);
      }
      else
      {
         _object = null;
         _objects = new Vector (numberOfObjects);

         for (int i = 0; i < numberOfObjects; i++)
            _objects.addElement ((Object)IOR.read (null, in));
      }

      _isContext = in.readBoolean();
   }


   /**
    * Must follow deserialization: it casts each stored element back to IOR, binds it to the ORB
    * and replaces it with the resulting object reference.
    */
   void setORB (ORB orb)
   {
      _orb = orb;

      IOR ior;

      if (_objects == null)
      {
         ior = (IOR)_object;
         ior.setORB (_orb);
         _object = _orb.ior_to_object (ior, null);
      }
      else
      {
         for (int i = 0; i < _objects.size(); i++)
         {
            ior = (IOR)_objects.elementAt(i);
            ior.setORB (_orb);
            _objects.setElementAt (_orb.ior_to_object (ior, null), i);
         }
      }
   }

   static Class bindingDataImplClass;

   /**
    * Turns a missing class into NoClassDefFoundError, an unchecked error, so the lock expression
    * in the constructor needs no try block.
    */
   static Class classForName (String className)
   {
      try { return Class.forName (className); }
      catch (ClassNotFoundException ex)
         { throw new NoClassDefFoundError ( ex.getMessage() ); }
   }
}
