package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.Options;
import com.syrorio.jbroker.transport.LocalEndPoint;
import com.syrorio.jbroker.transport.SSL.SSLAddress;
import com.syrorio.jbroker.transport.SSL.SSLClientEndPoint;
import com.syrorio.jbroker.transport.SSL.SSLEndPointKey;
import com.syrorio.jbroker.transport.TcpAddress;
import com.syrorio.jbroker.transport.TcpClientEndPoint;
import com.syrorio.jbroker.transport.TcpEndPointKey;
import com.syrorio.jbroker.transport.doors.DoorsEndPointKey;
import com.syrorio.jbroker.transport.proxy.HttpClientEndPoint;
import com.syrorio.jbroker.util.InetUtil;

import java.net.InetAddress;
import java.util.Hashtable;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.INTERNAL;

/**
 * This class creates and manages references to ClientEndPoints.
 */
public class ClientEndPointFactory {
   private final ORB _orb;
   /**
    * Shared endpoints keyed by adapter, MultiEndPointKey, DoorsEndPointKey, TcpEndPointKey or
    * SSLEndPointKey. Every lookup-then-insert runs under the factory lock, so concurrent callers
    * for the same key get a single endpoint.
    */
   private final Hashtable _endPoints = new Hashtable();  
   private final boolean _tryUsingDoors;
   private final boolean _enableNoProtection;

   private static final boolean _debug = false;

   /**
    * Local interface addresses, read once when the class loads. canUseLocalTransport compares
    * resolved hosts against this list.
    */
   static InetAddress [] _addresses = InetUtil.getLocalIPs();

   /**
    * Construct a new ClientEndPoint Factory
    */
   public ClientEndPointFactory(ORB orb)
   {
       _orb = orb;

       // Doors are tried only when the ORBUseDoors property is set and the platform also reports
       // doors as available.
       _tryUsingDoors = _orb.get_properties().getBoolean("ORBUseDoors") &&
                        Options.doorsAvailable();
                                  

       _enableNoProtection = _orb.get_properties().getBoolean("ORBEnableNoProtection");
   }

   /** Returns true if "No Protection" is enabled. */
   public boolean noProtectionEnabled()
   {
       return _enableNoProtection;
   }

   /**
    * Returns the ClientEndPoint associated with the IOPProfile.
    * @param ior IOR The IOR for this object reference.
    */
   public ClientEndPoint getEndPoint(IOR ior)
   {
       return getEndPoint(ior, false);
   }

   /**
    * Returns the ClientEndPoint associated with the IOPProfile.
    * @param ior IOR The IOR for this object reference.
    * @param plainTcp set to true if the endpoint must be plain TCP
    */
   public ClientEndPoint getEndPoint(IOR ior, boolean plainTcp)
   {
       return getEndPoint(ior.getIOPProfile(), plainTcp);
   }

   /**
    * Returns the ClientEndPoint associated with the IOPProfile.
    * @param profile IOPProfile The profile for this object reference.
    */
   public ClientEndPoint getEndPoint(IOPProfile profile)
   {
       return getEndPoint(profile, false);
   }

   /**
    * Returns the ClientEndPoint associated with the IOPProfile.
    * @param profile IOPProfile The profile for this object reference.
    * @param plainTcp set to true if the endpoint must be plain TCP
    */
   public ClientEndPoint getEndPoint(IOPProfile profile, boolean plainTcp)
   {
       ClientEndPoint endPoint = null; 

       Adapter adapter = 
          _orb.getAdapterRegistry().getAdapter(profile.objectKey());

       // Objects served by an adapter in this ORB get a LocalEndPoint, cached per adapter, instead
       // of a network transport.
       if (adapter != null && adapter.isLocal(profile))
       {
           synchronized ( this )
           {
               endPoint = (ClientEndPoint)_endPoints.get(adapter);
               if (endPoint == null)
               {
                   endPoint = new LocalEndPoint(adapter);
                   _endPoints.put(adapter, endPoint);
               }
           }
       }
       else
       {
           Address[] addresses = profile.getAllAddresses();

           // try to combine all addresses into a single endpoint

           if(plainTcp == false && addresses.length > 1)   
           {
               int nbrTcp = 0;
               int nbrSsl = 0;
            
               for(int i = 0 ; i < addresses.length ; i++)
               {
                   switch(addresses[i].addressType())
                   {
                   case 0: // TCP
                      nbrTcp++;
                      break;

                   case 1: // SSL
                      nbrSsl++;
                      break;
                   }
               }
            
               // A combined endpoint is built only if one address type repeats, e.g. two TCP
               // addresses. One TCP plus one SSL address falls through to the per-address loop.
               if(nbrTcp > 1 || nbrSsl > 1)
               {
                  // more than one TCP or SSL address can be combined into
                  // a single end point 

                  MultiEndPointKey endPointKey = new MultiEndPointKey(_orb,
                                                                      profile);         

                  synchronized( this )
                  {
                     endPoint = (ClientEndPoint)_endPoints.get( endPointKey );
                     if (endPoint == null) 
                     {
                        endPoint = endPointKey.create();
                        _endPoints.put(endPointKey, endPoint);
                     }
                  }

                  return endPoint;
               }           
           }

           // if we get here, no address can be combined with another
           // before we use it to communicate with the remote object.

           for ( int i = 0 ; i < addresses.length ; i++ )
           {
               // Addresses are tried in profile order and the first endpoint wins. A null result,
               // such as a TCP address with port 0, moves on to the next address.
               endPoint = getEndPoint(profile, addresses[i], plainTcp);
               if(endPoint != null)
               {
                   return endPoint;
               }
           }

           // Reached when every address was skipped, which includes an empty address list.
           throw new COMM_FAILURE( "unable to determine transport to use",
                                    0, CompletionStatus.COMPLETED_NO );
       }
       
       return endPoint;
   }  

   /**
    * Returns the cached endpoint for one address, creating it on first use. Returns null only for
    * a TCP address with port 0.
    */
   public ClientEndPoint getEndPoint(IOPProfile profile, 
                                     Address address,
                                     boolean plainTcp)
   {
       ClientEndPoint endPoint = null;

       switch(address.addressType())
       {
       case 0: // TCP
          {
             TcpAddress tcpAddress = (TcpAddress)address;

             int port = tcpAddress.getPort();
             String host = tcpAddress.getHost();

             // Port 0 gives nothing to connect to at this address. Null tells the caller to try
             // the next one.
             if(port == 0)
             {
                // skip

                return null;
             }

             // use local transport (UNIX Doors) if possible

             ClientEndPoint.EndPointKey key;
               
             if(_tryUsingDoors  && 
                canUseLocalTransport(host))
             {
                // The doors key uses only the port, since the host is already known to be local.
                key = new DoorsEndPointKey(_orb, port);

                synchronized( this )
                {
                   endPoint = (ClientEndPoint)_endPoints.get( key );

                   if (endPoint == null)
                   {
                      endPoint = key.create();
                      
                      // A null from create() means doors could not be set up. Nothing is cached,
                      // so the next call tries doors again, and this call falls back to TCP.
                      if(endPoint != null)
                      {
                         // doors are supported

                         _endPoints.put(key, endPoint);
                      }
                   }
                }

                if(endPoint != null)
                {
                   return endPoint;
                }
             }

             key = new TcpEndPointKey( _orb, tcpAddress.getHost(),
                                       tcpAddress.getPort());  

             synchronized( this )
             {
                endPoint = (ClientEndPoint)_endPoints.get( key );
                if (endPoint == null) 
                {
                   // The tunnel choice is fixed when the endpoint is first created. The cache key
                   // holds only host and port, so a cached endpoint keeps that choice.
                   endPoint =
                             _orb.useHttpTunnel() ? 
                                new HttpClientEndPoint( _orb,host,port ) :
                                new TcpClientEndPoint( _orb,host,port );

                   _endPoints.put(key, endPoint);
                }
             }

             return endPoint;
          }

       case 1: // SSL
          {
             SSLAddress sslAddress = (SSLAddress)address;

             // For plain TCP with a non-foreign key, the profile's first address is used instead.
             // It must be a TcpAddress or the cast throws ClassCastException.
             if(plainTcp == true && ObjectKey.isForeign(profile.objectKey()) == false)
             {
                // we have a request for plain TCP, but the address requested
                // specifies an SSL address.  Use the first address of the
                // profile as a TCP address instead.
             
                return getEndPoint(profile, (TcpAddress)profile.getAllAddresses()[0], true);
             
             }

             // Checked before the cache, so no SSL endpoint is created or reused without SSL
             // support.
             if(Options.sslAvailable() == false)
             {
                throw new INITIALIZE("IIOP/SSL not available");
             }

             SSLEndPointKey key 
                 = new SSLEndPointKey(_orb,
                                      sslAddress.getHost(),
                                      sslAddress.getPort());
             synchronized( this )
             {
                endPoint = (ClientEndPoint)_endPoints.get( key );
                if (endPoint == null) 
                {
                   endPoint = new SSLClientEndPoint( _orb, sslAddress.getHost(),
                                                    sslAddress.getPort() );
                   _endPoints.put(key, endPoint);            
                }   
             }
             return endPoint;
          } 

       default:
          // Only types 0 (TCP) and 1 (SSL) are handled here.
          throw new INTERNAL("unknown address type");
       }
   }

   /**
    * Remove a ClientEndPoint from the list of active end points.
    *
    * @param key The key of the endpoint to remove.
    */
   public synchronized void removeClientEndPoint(Object key)
   {
        // Matches by key equality, so the key must equal the one the endpoint was cached under.
        _endPoints.remove(key);
   }

   /**
    * Adds a ClientEndPoint to the list of active end points.
    *
    * @param key The key of the endpoint to add.
    */
   public synchronized void addClientEndPoint(Object key, ClientEndPoint endPoint)
   {
        _endPoints.put(key, endPoint);
   }

   /**
    * Check to see if the given host name/IP address can be
    * reached via UNIX doors.
    */
   boolean canUseLocalTransport(String host)
   {
      // The loopback name and loopback address skip the name lookup.
      if(host.equals("127.0.0.1") ||
         host.equals("localhost"))
      {
         return true;
      }

      // Any failure to resolve or compare the host means doors are not used.
      try
      {
         // check whether the host resolves to one of the local addresses
         InetAddress addr = InetUtil.getInetAddress(host);

         for(int i = 0 ; i < _addresses.length ; i++)
         {
            if(addr.equals(_addresses[i]) == true)
            {
               return true;
            }
         }
      }
      catch(Throwable t)
      {
      }

      return false;
   }
}
