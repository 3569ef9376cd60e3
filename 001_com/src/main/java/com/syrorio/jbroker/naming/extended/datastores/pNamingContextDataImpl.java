/*
 * Keeps one naming context's bindings, a table from name component key to BindingDataImpl, and
 * mirrors the table to a file named by the context's numeric id. The constructor loads that file
 * or writes an empty one. addBinding and removeBinding rewrite the whole file after every change,
 * so a successful call leaves file and table matching. A context loaded without an ORB gets one
 * later through setORB, which passes it to every binding so their stored IORs become object
 * references.
 */
package com.syrorio.jbroker.naming.extended.datastores;

import com.syrorio.jbroker.api.naming.BindingData;
import com.syrorio.jbroker.api.naming.NamingContextData;
import com.syrorio.jbroker.naming.BindingKey;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.FileUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.omg.CORBA.PERSIST_STORE;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;

public class pNamingContextDataImpl implements NamingContextData, Serializable
{
   private ORB             _orb;
   private Hashtable       _bindings;
   private byte []         _objectId;
   private File            _file;
   private static final boolean _debug = false;


   pNamingContextDataImpl (ORB orb, byte [] objectId, long oid, File directory)
   {
      _orb = orb;
      _objectId = objectId;
      // The file name is the decimal form of oid: oid 42 gives a file named 42 in the service
      // directory.
      _file = new File (directory, Long.toString (oid));

      try
      {
         if (_file.exists())
         {
            _bindings = (Hashtable)FileUtil.readObject (_file);
            // loadContextData has no ORB yet; its caller's setORB attaches the bindings
            if (_orb != null)
               setORBInBindings();
         }
         else
         {
            _bindings = new Hashtable (19); // default size, will rehash if majority slots are in use
            writeBindings();
         }
      }
      catch (Exception e)
      {
         // Any read or write failure becomes the CORBA PERSIST_STORE system exception.
         throw new PERSIST_STORE();
      }
   }



   /**
    * Returns null when no file exists, so looking up an unknown id creates nothing on disk, unlike
    * the constructor.
    */
   static pNamingContextDataImpl loadContextData (byte [] objectId, long oid, File directory)
   {
      return (new File (directory, Long.toString (oid))).exists() ?
             new pNamingContextDataImpl (null, objectId, oid, directory) :
             null;
   }



   /**
    * Requires _orb to be set; each binding converts its deserialized IORs with it.
    */
   void setORBInBindings()
   {
      for (Enumeration keys = _bindings.keys(); keys.hasMoreElements();)
      {
         BindingDataImpl bdi = (BindingDataImpl)_bindings.get (keys.nextElement ());

         bdi.setORB (_orb);
      }
   }



   void setORB (ORB orb)
   {
      _orb = orb;
      setORBInBindings();
   }



   public BindingData getBindingData (NameComponent nc)
   {
      BindingData bd = (BindingData) _bindings.get (new BindingKey (nc));

      return bd;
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
         // A name bound as an object cannot be reused for a context, or the reverse; the reason
         // names the kind that was requested.
         if (bd.isContext() != isContext)
            throw new NotFound ( (isContext ? NotFoundReason.not_context
                                            : NotFoundReason.not_object),
                                 new NameComponent [] { nc } );

         // With allowSubContext the new object joins the existing binding's list, which getObject
         // then serves in turn, instead of replacing it.
         if (allowSubContext)
         {
            bd.addObject (object);
            writeBindings();
            return;
         }
         else if (! allowRebind)
            throw new AlreadyBound();
      }

      // Reached for a new name or a permitted rebind, which replaces the old binding outright.
      bd = new BindingDataImpl (_orb, object, isContext);
      _bindings.put (key, bd);

      writeBindings();
   }



   /**
    * Serializes the entire table each time, so the cost grows with the number of bindings in the
    * context.
    */
   private void writeBindings()
   {
      try
         { FileUtil.writeObject (_file, _bindings); }
      catch (Exception e)
         { throw new PERSIST_STORE(); }
   }



   public synchronized BindingData removeBinding (NameComponent nc)
   {
      BindingKey key = new BindingKey (nc);
      BindingData bd = (BindingData)_bindings.remove (key);

      // The file is rewritten even when the name was not bound, in which case null is returned.
      writeBindings();

      return bd;
   }



   public Binding [] listBindings()
   {
      Binding bindings [] = null;

      // Holding the table's monitor blocks Hashtable's own synchronized put and remove, so the
      // size and the key enumeration stay consistent during the loop.
      synchronized (_bindings)
      {
         Enumeration k = _bindings.keys();   // the key is an instance of class BindingKey
         bindings = new org.omg.CosNaming.Binding [_bindings.size()];

         for (int i = 0; i < bindings.length; i++)
         {
            BindingKey nc = (BindingKey)k.nextElement();

            BindingData bd = (BindingData) _bindings.get (nc);

            // Each binding is reported with a one-component name, in table order.
            bindings [i] = new org.omg.CosNaming.Binding ( new NameComponent [] { nc._nc },
                  bd.isContext() ? BindingType.ncontext : BindingType.nobject );
         }
      }

      return bindings;
   }



   /**
    * Only removes the file; the store drops the cached instance.
    */
   synchronized void destroy()
   {
      _file.delete();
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
