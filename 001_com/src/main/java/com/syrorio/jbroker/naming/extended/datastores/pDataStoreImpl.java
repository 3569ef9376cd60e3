/*
 * Persistent store for naming contexts: each context's bindings live in a file under names/<server
 * alias>/<service name>, and the root context's stringified reference sits in a file called root
 * in that same directory. The constructor builds and checks this directory tree and loads the root
 * if present. Context data objects are cached in a table keyed by the number taken from the last
 * eight bytes of the object id. getContext fills the cache from disk on a miss, and destroyContext
 * removes both the file and the cache entry. Inside the activator it also registers as a listener,
 * and unregisterServer deletes that server's whole names directory.
 */
package com.syrorio.jbroker.naming.extended.datastores;

import com.syrorio.jbroker.activation.ActivationListener;
import com.syrorio.jbroker.api.activation.ServerDesc;
import com.syrorio.jbroker.api.naming.DataStore;
import com.syrorio.jbroker.api.naming.NamingContext;
import com.syrorio.jbroker.api.naming.NamingContextData;
import com.syrorio.jbroker.api.naming.NamingContextHelper;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBProperties;
import com.syrorio.jbroker.util.FileUtil;

import java.io.File;
import java.util.Hashtable;

import org.omg.CORBA.INITIALIZE;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;

public class pDataStoreImpl implements DataStore, ActivationListener
{
   static final String     NAMES_DIRECTORY = "names";
   private final ORB       _orb;
   private final String    _serviceName;
   private final File      _serviceDir;
   private final File      _namesDir;
   private final Hashtable _contexts;
   private NamingContext   _root;
   private ORBProperties   _orbProps;
   /**
    * Static, so only the first instance created inside the activator registers as a listener.
    */
   private static boolean  _listenerSet = false;


   /**
    * Number of trailing object-id bytes that form the context key and file name.
    */
   static final int OID_SIZE = 8;


   public pDataStoreImpl (ORB orb, String serviceName)
   {
      _orb = orb;
      _serviceName = serviceName;
      _orbProps = _orb.get_properties();
      String alias = _orbProps.get("ORBServerAlias");

      // Only servers with an alias get a store, since the alias names their subdirectory.
      if (alias == null)
      {
         throw new INITIALIZE ("not a persistent server");
      }

      String directory = _orbProps.get ("ORBNamesDirectory");
      String dbDir = _orbProps.get ("ORBDBDirectory");

      // ORBNamesDirectory wins when set; otherwise the store uses a names subdirectory of
      // ORBDBDirectory.
      if (directory == null && dbDir == null)
         throw new INITIALIZE ("directory to store names not specified");
      else
         _namesDir = (directory == null) ? new File (dbDir, NAMES_DIRECTORY) : new File (directory);

      if (! _namesDir.exists()) 
         _namesDir.mkdir();

      // Rechecked after mkdir, which reports failure only through its return value; the same
      // pattern guards each level below.
      if (! _namesDir.exists())
         throw new INITIALIZE ("unable to create names db directory");

      File serverDir = new File (_namesDir, alias);
      if (! serverDir.exists()) serverDir.mkdir();
      if (! serverDir.exists())
         throw new INITIALIZE ("unable to create server names db directory");

      _serviceDir = new File (serverDir, _serviceName);
      if (! _serviceDir.exists()) _serviceDir.mkdir();
      if (! _serviceDir.exists())
         throw new INITIALIZE ("unable to create name service directory");

      _contexts = new Hashtable();
      File rootPath = new File (_serviceDir, "root");

      if (rootPath.exists())
      {
         Object root;

         try
         {
            root = FileUtil.readObject (rootPath);
            // The root file holds a stringified object reference, which is turned back into a
            // NamingContext; any failure here aborts construction.
            _root = NamingContextHelper.narrow (_orb.string_to_object ((String)root));
         }
         catch (Exception e)
         {
            throw new INITIALIZE ("unable to read root context");
         }
      }

      if (_orbProps.getBoolean ("ORBInsideActivator", false) && ! _listenerSet)
      {
         _orb.getEventRegistry().registerListener (1, this);
         _listenerSet = true;
      }
   }



   public NamingContextData getContext (byte [] objectId)
   {
      long          oid = Util.getOid (objectId, OID_SIZE);
      Object        context = _contexts.get(new Long (oid));

      // Double-checked: the unlocked lookup serves cached contexts, and the lookup under the lock
      // keeps two callers from loading the same file twice.
      if (context == null)
         synchronized (this)
         {
            context = _contexts.get (new Long (oid));

            if (context == null)
            {
               // Returns null when no file exists for this id; then nothing is cached and null
               // goes back to the caller.
               context = pNamingContextDataImpl.loadContextData (objectId, oid, _serviceDir);

               // A loaded context is built without an ORB, so setORB attaches one to it and its
               // bindings before the context is cached.
               if (context != null)
               {
                  ((pNamingContextDataImpl)context).setORB (_orb);
                  _contexts.put (new Long (oid), context);
               }
            }
         }

      return (NamingContextData)context;
   }



   public void createContext (byte [] objectId, NamingContext nc)
   {
      long oid = Util.getOid (objectId, OID_SIZE);
      // Construction writes an empty bindings file when none exists yet, so the context survives a
      // restart; an existing file for the same id is loaded instead.
      pNamingContextDataImpl context = new pNamingContextDataImpl (_orb, objectId, oid, _serviceDir);
      Long contextKey = new Long (oid);

      _contexts.put ( contextKey, context );
   }



   public void destroyContext (byte [] objectId) throws NotEmpty
   {
      // getContext loads from disk on a miss, so a context not yet cached can still be destroyed.
      pNamingContextDataImpl context = (pNamingContextDataImpl)getContext (objectId);

      if (context == null)
         return;    // The context has already been removed

      // Locks the context so the emptiness check and the deletion cannot interleave with its
      // synchronized addBinding and removeBinding.
      synchronized (context)
      {
         if (context.isEmpty())
         {
            context.destroy();
            _contexts.remove (new Long ( Util.getOid (objectId, OID_SIZE)));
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

      Object rootObj;

      try
      {
         // Stored in string form so a later constructor can rebuild it with string_to_object.
         rootObj = _orb.object_to_string(_root);

         FileUtil.writeObject(new File (_serviceDir, "root"), rootObj);
      }
      catch (Exception e)
      {
         throw new INITIALIZE ("unable to write root context");
      }
   }



   /**
    * Registration needs no action; the constructor creates directories as needed.
    */
   public void registerServer (ServerDesc server, int mode) {}



   public void unregisterServer (ServerDesc server, int mode)
   {
      // Deletes the directory tree holding every name service stored under that server's alias.
      FileUtil.deleteDirectory(new File (_namesDir, server.getAlias()));
   }
}
