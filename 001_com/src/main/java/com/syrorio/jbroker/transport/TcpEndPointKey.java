package com.syrorio.jbroker.transport;

import com.syrorio.jbroker.orb.ClientEndPoint;
import com.syrorio.jbroker.orb.ORB;

/**
 * Key for looking up TCP end points by host and port. The host is lower-cased, so names that
 * differ only in case share an end point. A null host throws a NullPointerException.
 */
public class TcpEndPointKey implements ClientEndPoint.EndPointKey
{
// -------------------------------------------------------------------------
//    M E M B E R   V A R I A B L E S
// -------------------------------------------------------------------------

   public final String       _host    ;
   public final int          _port    ;
   private final ORB         _orb     ;
   private final int         _hashCode;

// -------------------------------------------------------------------------
//    C O N S T R U C T I O N
// -------------------------------------------------------------------------

   public TcpEndPointKey(ORB orb ,
                         String host,
                         int port)
   {
      // Store member variables
      // -------------------------------------------------------------------
      _orb  = orb;
      _host = host.toLowerCase();
      _port = port;

      // The hash uses only the host. Keys for the same host on different ports share a hash but
      // are still unequal, which keeps equals and hashCode consistent.
      _hashCode  = _host.hashCode();
   }

// -------------------------------------------------------------------------
//       C L I E N T   E N D   P O I N T   I N T E R F A C E   M E T H O D S
// -------------------------------------------------------------------------

   public final ClientEndPoint create()
   {
      // Always makes a plain, non-SSL end point using the lower-cased host.
      return new TcpClientEndPoint(_orb, _host, _port);
   }

// -------------------------------------------------------------------------
//       E N D   P O I N T   K E Y   I N T E R F A C E   M E T H O D S
// -------------------------------------------------------------------------

   public final int hashCode()
   {
      return _hashCode;
   }

   public final boolean equals(Object obj)
   {
      // Object is equal if pointer check or if host names and ports are equal
      // -------------------------------------------------------------------
      boolean equals = (obj == this);

      if ((equals == false) && (obj instanceof TcpEndPointKey))
      {
         // Cast the supplied object to a TcpEndPointKey
         // -------------------------------------------------------------------
         TcpEndPointKey key = (TcpEndPointKey) obj;

         // Host names are stored lower-cased, so a plain comparison suffices
         // -------------------------------------------------------------------
         if (_host.equals(key._host))
            if (_port == key._port)
               equals = true;
      }

      return (equals);
   }
}
