package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.GIOP.ClientLocateRequest;
import com.syrorio.jbroker.GIOP.ClientLocateResponse;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.interceptor.LocateInterceptor;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;

/**
 * Sends a GIOP LocateRequest for each IIOP profile in turn. Returns the first IOR the server
 * confirms or forwards to.
 */
public class DefaultLocateObject implements LocateInterceptor
{
   private ORB _orb;
   private Object _capability;
   static final boolean _debug = false;

   public DefaultLocateObject(ORB orb, Object capability)
   {
      _orb = orb;
      _capability = capability;
   }

   public IOR interceptLocate(IOR ior)
   {
      IOR located = null;
      // Keeps the reason for the last failed profile. The final error message appends it after
      // every listed address.
      String suffix = "";

      // profiles are looked up under tag 0 (IIOP)
      int profilecount = ior.getProfileCount(0);

      for(int p = 0; p < profilecount; p++)
      {
         try
         {
            IOPProfile profile = 
               (IOPProfile)ior.getProfile(0, p);

            // If the object is local, just return a "proxy" to the object.

            Adapter adapter = 
               _orb.getAdapterRegistry().getAdapter(profile.objectKey());

            if (adapter != null && adapter.isLocal(profile))
            {
               return ior;
            }

            // Uninitialized port means object adapter + object id
            // do not identify unique object, so don't query separately.

            if(profile.port() == 0)
            {
               return ior;
            }

            ClientLocateRequest lreq = new ClientLocateRequest(_orb, profile);
            lreq.marshalHeader();
            // The retry count starts at 0. invoke returns null once more than
            // Constants.MAX_LOCATES addressing retries have been made.
            located = invoke(lreq, ior, profile, p, 0);

            _orb.checkMinorVersion(located);
            
            // Reference comparison: only a forwarded IOR differs from the input.
            if(ior != located && _orb.gatewayMode())
            {
                // only unwrap IOR if it has been repackaged

                located = _orb.getGatewayWrapper().processReadIOR(located);
            }            
         }
         catch(Exception e)
         {
            // continue to the next profile, if any
            
            String msg = e.getMessage();
            if(msg == null || msg.length() == 0)
            {
                suffix = " (" + e.toString() + ")";
            }
            else
            {
                suffix = " (" + msg + ")";
            }
         }

         // A profile that threw leaves located null, so the next profile is tried.
         if(located != null)
         {
            return located;
         }
      }

      String msg = "unable to locate object at ";

      for(int p = 0; p < profilecount; p++)
        {
            IOPProfile profile = (IOPProfile)ior.
                                    getProfile(0, p);
            msg += (p != 0 ? "; " : "") 
                     + profile.host() + ":" + profile.port() + suffix;
        }

      throw new COMM_FAILURE(msg);
   }

   private IOR invoke(ClientLocateRequest lreq, IOR ior, IOPProfile profile, 
                      int profileNbr, int nbrRetries)
   {
      IOR ret = null;

      if(nbrRetries > Constants.MAX_LOCATES)
      {
         return null;
      }
      
      // Locate requests always go over a plain TCP endpoint, never SSL.
      ClientLocateResponse lres = (ClientLocateResponse)
         _orb.getClientEndPointFactory().getEndPoint(profile, true).invoke(lreq);

      switch(lres.header().replyStatus())
      {
      case 0: // unknown object
         throw new OBJECT_NOT_EXIST();

      case 1: // object here
         ret = ior;
         break;

      // Temporary and permanent forwards are handled alike; the permanent flag is not kept.
      case 2: // object forward
      case 3: // object forward (permanent)
         ret = IOR.read(_orb, lres);
         break;

      case 4: // system exception
         throw new NO_IMPLEMENT();

      // The server names the addressing form it needs. The request is resent with that target
      // address, counting one retry.
      case 5: // needs addressing mode
         /*
          * Read the addressing disposition requested by the server
          * and retry with the matching target address
          */
         int addressMode = lres.read_short();

         int profileIndex = ior.getProfileIndex(0, profileNbr);
     
         lreq.setTargetAddress(ior.getTargetAddress(addressMode, profileIndex));
         return invoke(lreq, ior, profile, profileNbr, nbrRetries+1);
      }

      // Any other reply status yields null.
      return ret;
   }
}
