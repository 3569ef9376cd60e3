/*
 * Sets up the transient object adapter. The constructor creates the root POA, publishes it and a
 * POA current object as local initial references, and builds the interceptor chains it registers
 * as a quality-of-service entry. getPOA resolves registered transient POAs by id, and run
 * activates the root POA's manager. The incarnation checks accept only keys whose server id is
 * zero or equals this adapter's incarnation.
 */
package com.syrorio.jbroker.POA;

import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.ServerRequest;
import com.syrorio.jbroker.context.ContextInterceptor;
import com.syrorio.jbroker.interceptor.PostReplyInterceptor;
import com.syrorio.jbroker.interceptor.PostRequestInterceptor;
import com.syrorio.jbroker.interceptor.PreReplyInterceptor;
import com.syrorio.jbroker.interceptor.PreRequestInterceptor;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.GIOPQualityOfService;
import com.syrorio.jbroker.orb.LocateException;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ObjectKey;
import com.syrorio.jbroker.security.CSIv2.CSIv2SecurityInterceptor;
import com.syrorio.jbroker.security.SecurityInterceptor;
import com.syrorio.jbroker.session.SessionInterceptor;
import com.syrorio.jbroker.transaction.TransactionInterceptor;

import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.InvalidPolicy;

public final class TransientPOAAdapter extends POAAdapterBase
{
   // Initial number of Transient POA allowed in registry.
   private static final int INITIAL_TRANSIENT_POAS = 32;

   /**
    * Set once in the constructor; rootPOA and run both rely on it.
    */
   protected POAImpl _rootPOA;

   private static final boolean _debug = false;

   public TransientPOAAdapter(ORB orb, Address[] addr, Vector interceptorLst)
   {
      super(orb, addr, 
            (int)System.currentTimeMillis(), 1, 
            2, interceptorLst);

      Hashtable localRefs = _orb.getLocalInitialReferences();
     
      // Create the RootPOA and register it with ORB
     
      try {
         // The root POA gets the fixed root policies and its own newly created POA manager.
         _rootPOA = TransientPOA.create_POA("RootPOA", 
                                             new POAManagerImpl(_orb), 
                                             null, 
                                             POAPolicies.ROOT_POA_POLICIES, 
                                             _orb);
      } catch (InvalidPolicy ip) {
         // this should never happen since we're using known valid policies
         ip.printStackTrace();
      }

      localRefs.put("RootPOA", _rootPOA);
      localRefs.put("POACurrent", new CurrentImpl(_orb));

      SessionInterceptor sessIntc = new SessionInterceptor(_orb, null);
      ContextInterceptor ctxIntc = new ContextInterceptor(_orb, null);
      SecurityInterceptor secIntc = new SecurityInterceptor(_orb, null);
      TransactionInterceptor txIntc = new TransactionInterceptor(_orb, null);
      CSIv2SecurityInterceptor csiIntc = new CSIv2SecurityInterceptor(_orb, null);
      // The reply-side arrays are kept in fields so ServantObjectImpl.preInvoke can hand them to
      // each server request, and the QoS entry below reuses the same arrays.
      _preRep = new PreReplyInterceptor[] { csiIntc, sessIntc, ctxIntc, secIntc, txIntc };
      _postRep = new PostReplyInterceptor[] { ctxIntc, txIntc };
      GIOPQualityOfService qos = new GIOPQualityOfService
         (
          null,
          new PreRequestInterceptor[] { csiIntc, sessIntc, ctxIntc, secIntc, txIntc },
          new PostRequestInterceptor[] { csiIntc, ctxIntc, txIntc },
          _preRep,
          _postRep
          );
      

      // Stored under key 2, the same literal passed to the base constructor above.
      _orb.getQosRegistry().putQos(2, qos);
      _orb.registerPolicyFactory(_rootPOA);
   }

   final POAImpl getPOA(int poaId)
   {
      // Resolves the id TransientPOA received when it registered itself through addPOA.
      return (POAImpl)_poaTable.lookup(poaId);
   }

   POA rootPOA()
   {
      return _rootPOA;
   }

   public void run(boolean block)
   {
      try{
         // Every failure, including an already active manager, is swallowed, so run can be called
         // repeatedly.
         _rootPOA.the_POAManager().activate();
      } catch(Exception adapterActivatorEx){
         // don't care what happened. POAManager failed to activate
         // or it is already activated
      }
   }

   /**
    * A key with a nonzero server id fails with OBJECT_NOT_EXIST; a zero server id returns normally
    * and the caller carries on.
    */
   protected void handleIncarnationMismatch(ServerRequest sRequest, byte[] oKey)
                                            throws LocateException
   {
      // only expect incarnation mismatch from persistent servers;
      // a key carrying a server id is rejected
      if (ObjectKey.getServerId(oKey) != 0)
         throw new OBJECT_NOT_EXIST();
   }

   protected boolean incarnationMatches(IOPProfile iop)
   {
      int serverId = ObjectKey.getServerId(iop.objectKey());
      // Example: server id 0 passes for any incarnation; with _incarnation 7, a key id of 7
      // matches and 8 does not.
      return (serverId == 0) || (serverId == _incarnation);
   }
}
