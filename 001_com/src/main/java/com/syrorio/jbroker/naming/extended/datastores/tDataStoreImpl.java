/*
 * Keeps naming contexts in memory only, keyed by the number formed from the last four bytes of the
 * object id, so they last only as long as the process. The root context is held in a field and is
 * not saved anywhere.
 */
package com.syrorio.jbroker.naming.extended.datastores;

import com.syrorio.jbroker.api.naming.DataStore;
import com.syrorio.jbroker.api.naming.NamingContext;
import com.syrorio.jbroker.api.naming.NamingContextData;

import java.util.Hashtable;

import org.omg.CosNaming.NamingContextPackage.NotEmpty;

public class tDataStoreImpl implements DataStore
{
   private NamingContext   _root = null;
   private Hashtable       _contexts = new Hashtable();

   private static final int OID_SIZE = 4;



   public NamingContextData getContext (byte [] objectId)
   {
      // Returns null for an id that was never created or has been destroyed.
      Object context = _contexts.get (new Long (Util.getOid (objectId, OID_SIZE)));

      return (NamingContextData)context;
   }



   public void createContext (byte [] objectId, NamingContext context)
   {
      Long contextKey = new Long (Util.getOid (objectId, OID_SIZE));
      tNamingContextDataImpl ncdi = new tNamingContextDataImpl (objectId);

      // Creating a context under an existing key replaces the old one along with its bindings.
      _contexts.put (contextKey, ncdi);
   }



   public void destroyContext (byte [] objectId) throws NotEmpty
   {
      Long contextKey = new Long (Util.getOid (objectId, OID_SIZE));
      tNamingContextDataImpl context = (tNamingContextDataImpl)_contexts.get (contextKey);

      if (context == null)
         return;    // The context has already been removed

      synchronized (context)
      {
         if (context.isEmpty())
         {
            context.destroy();

            _contexts.remove (contextKey);
         }
         else
            throw new NotEmpty();
      }
   }



   public NamingContext getRootContext()
   {
      return _root;
   }



   public void setRootContext (NamingContext root)
   {
      _root = root;
   }
}
