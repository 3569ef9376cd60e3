/*
 * Exposes ORB statistics for administration under the name ORBAdmin. Outgoing counts are kept in
 * public fields that this class only reads. Incoming request, locate and multicast counts come
 * from the request handler's counters, connection counts from the socket factories, and object
 * counts from two transient adapters taken from the adapter registry. The constructor caches these
 * collaborators, so they must exist when the ORB builds this object.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.admin.ManageableBase;
import com.syrorio.jbroker.transport.ConnectionHandler;
import com.syrorio.jbroker.transport.SocketFactory;

public
class ORBManageable
   extends ManageableBase
{
   private final TransientRMIAdapter _rmiAdapter;
   private final TransientIDLAdapter _idlAdapter;
   private final RequestHandlerImpl _requestHandler;
   private final ConnectionHandler _connectionHandler;

   /**
    * Public and unsynchronized; the getters below return whatever value these hold when read.
    */
   public long _requestsSent;
   public long _locatesSent;
   public long _mcastRequestsSent;
   public long _outConnections;
   public long _outSSLConnections;

   /**
    * The request handler is reached through _orb, the field set by the superclass from the same
    * ORB, while the adapters and connection handler are read from the parameter.
    */
   ORBManageable (final ORB orb)
   {
      super (orb, "ORBAdmin");
      _requestHandler = (RequestHandlerImpl)_orb.getRequestHandler ();
      _idlAdapter = (TransientIDLAdapter)orb.getAdapterRegistry ().getAdapter (3);
      _rmiAdapter = (TransientRMIAdapter)orb.getAdapterRegistry ().getAdapter (0);
      _connectionHandler = orb.getConnectionHandler ();
   }
      

   public long getRequestsSent ()
   {
      return _requestsSent;
   }

   public long getRequestsReceived ()
   {
      return _requestHandler._numRequests;
   }

   public long getLocatesSent ()
   {
      return _locatesSent;
   }

   public long getLocatesReceived ()
   {
      return _requestHandler._numLocateRequests;
   }

   public long getMulticastRequestsSent ()
   {
      return _mcastRequestsSent;
   }

   public long getMulticastRequestsReceived ()
   {
      return _requestHandler._numMulticastRequests;
   }
   
   /**
    * A missing SSL socket factory counts as 0 connections rather than failing; the plain factory
    * below is handled the same way.
    */
   public long getInComingSSLConnections ()
   {
      SocketFactory socketFactory = _connectionHandler.getSSLSocketFactory ();
      return socketFactory == null ? 0 : socketFactory.getNumberOfSockets ();
   }

   public long getInComingConnections ()
   {
      SocketFactory socketFactory = _connectionHandler.getSocketFactory ();
      return socketFactory == null ? 0 : socketFactory.getNumberOfSockets ();
   }

   public long getOutGoingConnections ()
   {
      return _outConnections;
   }

   public long getOutGoingSSLConnections ()
   {
      return _outSSLConnections;
   }

   public long getThreads ()
   {
      return _connectionHandler.getNumberOfThreads ();
   }

   public long getPlainRMIObjects ()
   {
      return _rmiAdapter.getNumberOfObjects ();
   }
   
   public long getPlainIDLObjects ()
   {
      return _idlAdapter.getNumberOfObjects ();
   }

   public boolean getGatewayMode ()
   {
      return	_orb.gatewayMode ();
   }

   public boolean getHttpTunnelMode ()
   {
      return	_orb.useHttpTunnel ();
   }
}
