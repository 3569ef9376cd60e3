/*
 * Serves requests in-process, with no network hop. The outgoing request is rebuilt as a
 * ServerRequest and dispatched straight to the adapter on the calling thread. The server reply is
 * then rewrapped as a ClientResponse. Failures come back as reply messages instead of propagating.
 */
package com.syrorio.jbroker.transport;

import com.syrorio.jbroker.GIOP.ClientRequest;
import com.syrorio.jbroker.GIOP.ClientResponse;
import com.syrorio.jbroker.GIOP.ServerRequest;
import com.syrorio.jbroker.GIOP.ServerResponse;
import com.syrorio.jbroker.orb.Adapter;
import com.syrorio.jbroker.orb.ClientEndPoint;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.LocateException;
import com.syrorio.jbroker.orb.OutputStream;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;

public class LocalEndPoint implements ClientEndPoint
{
   Adapter _adapter;

   public LocalEndPoint(Adapter  adapter)
   {
      _adapter = adapter;
   }

   /**
    * False because dispatch runs on the caller's own thread, unlike the TCP end point.
    */
   public boolean switchesThread()
   {
      return false;
   }

   /**
    * There is no link that could drop, so this always reports connected.
    */
   public boolean isConnected()
   {
      return true;
   }

   public InputStream invoke(OutputStream  orequest)
   {
      ServerRequest    request  = new ServerRequest((ClientRequest) orequest);
      ServerResponse   response = null;

      try
      {
         response = (ServerResponse) _adapter.dispatch(request);
      }
      catch (LocateException le)
      {
         // A LocateException becomes a location-forward reply carrying the exception's IOR.
         response = (ServerResponse) request.createLocationForwardReply(le.getIOR());
      }
      catch (SystemException se)
      {
         response = (ServerResponse) request.createSystemExceptionReply(se);
      }
      catch (Throwable t)
      {
         // Any other throwable reaches the client as a CORBA UNKNOWN system exception.
         response = (ServerResponse) request.createSystemExceptionReply(new UNKNOWN());
      }

      // If no reply object was produced, null is returned instead of a wrapped response.
      return response != null ? new ClientResponse(response) : null;
   }
}
