/*
 * Holds one naming context's bindings in memory as a table from name component key to
 * BindingDataImpl. It follows the same binding rules as the file-backed version but writes nothing
 * to disk. Bindings are created without an ORB.
 */
package com.syrorio.jbroker.naming.extended.datastores;

import com.syrorio.jbroker.api.naming.BindingData;
import com.syrorio.jbroker.api.naming.NamingContextData;
import com.syrorio.jbroker.naming.BindingKey;

import java.util.Enumeration;
import java.util.Hashtable;

import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;

public class tNamingContextDataImpl implements NamingContextData
{
   private Hashtable _bindings;
   private byte []   _objectId;
   private boolean   _destroyed = false;


   tNamingContextDataImpl (byte [] objectId)
   {
      this(objectId, 19);   // default size, will rehash if majority slots are in use
   }



   tNamingContextDataImpl (byte [] objectId, int initSize)
   {
      _objectId = objectId;
      _bindings = new Hashtable (initSize);
   }



   public BindingData getBindingData (NameComponent nc)
   {
      return (BindingData) _bindings.get (new BindingKey (nc));
   }



   public synchronized void addBinding (NameComponent nc,
                                        org.omg.CORBA.Object object,
                                        boolean isContext,
                                        boolean allowSubContext,
                                        boolean allowRebind)
      throws AlreadyBound, NotFound
   {
      BindingKey key = new BindingKey (nc);
      BindingDataImpl bd = (BindingDataImpl)_bindings.get (key);

      if (bd != null)
      {
         // Rebinding a name as the other kind fails with NotFound; the reason names the kind that
         // was requested.
         if (bd.isContext() != isContext)
            throw new NotFound ( (isContext ? NotFoundReason.not_context
                                            : NotFoundReason.not_object),
                                 new NameComponent [] { nc } );

         // allowSubContext adds the object to the existing binding, which then hands out its
         // objects in turn; otherwise a rebind replaces the binding only if allowRebind is set.
         if (allowSubContext)
         {
            bd.addObject (object);
            return;
         }
         else if (! allowRebind)
            throw new AlreadyBound();
      }

      bd = new BindingDataImpl (null, object, isContext);
      _bindings.put (key, bd);
   }



   /**
    * Not synchronized; it relies on Hashtable's own locking and returns null when the name is
    * unbound.
    */
   public BindingData removeBinding (NameComponent nc)
   {
      BindingKey key = new BindingKey (nc);
      return (BindingData)_bindings.remove (key);
   }



   public Binding [] listBindings()
   {
      Binding bindings [] = null;

      // Locks the table itself so no put or remove runs between sizing the array and enumerating
      // the keys.
      synchronized (_bindings)
      {
         Enumeration k = _bindings.keys();   // the key is an instance of class BindingKey
         bindings = new org.omg.CosNaming.Binding [_bindings.size()];

         for (int i = 0; i < bindings.length; i++)
         {
            BindingKey nc = (BindingKey)k.nextElement();

            BindingData bd = (BindingData) _bindings.get (nc);

            bindings [i] = new org.omg.CosNaming.Binding ( new NameComponent [] { nc._nc },
                  bd.isContext() ? BindingType.ncontext : BindingType.nobject );
         }
      }

      return bindings;
   }



   /**
    * Only marks the instance; its bindings stay in the table while the store drops its reference
    * to it.
    */
   void destroy()
   {
      _destroyed = true;
   }



   public boolean isEmpty()
   {
      return _bindings.size() == 0;
   }



   public byte [] getObjectId()
   {
      return _objectId;
   }
}
