package com.syrorio.jbroker.transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Hashtable;

/**
 * Owns one multicast socket on a fixed port and counts joins per group. Several users can join the
 * same group, and the socket leaves it only when the last one leaves.
 */
public class MulticastServerEndPoint
{
// -------------------------------------------------------------------------
// Member Variables
// -------------------------------------------------------------------------

   // Socket Variables:
   // -------------------------------------------------------------------------
   private final int             _port   ;
   private final MulticastSocket _socket ;
   private final DatagramHandler _handler;

   // Multicast Group Bookkeeping Variables:
   // -------------------------------------------------------------------------
   private final Hashtable       _groups;

// -------------------------------------------------------------------------
// Construction
// -------------------------------------------------------------------------

   public MulticastServerEndPoint(int             port, 
                                  DatagramHandler handler) throws IOException
   {
      // Maps each joined InetAddress to its number of outstanding joins. If opening the socket
      // throws, no listener thread is started.
      _groups = new Hashtable(11);

      // Store member variables
      // -------------------------------------------------------------------
      _port    = port   ;
      _handler = handler;

      // Open a MulticastSocket
      // -------------------------------------------------------------------
      _socket  = new MulticastSocket(_port);

      // Start a Listening Thread
      // -------------------------------------------------------------------
      new ListenerThread(_socket, _handler);
   }

// -------------------------------------------------------------------------
// Server EndPoint Interface Implementation
// -------------------------------------------------------------------------

   public synchronized void joinGroup(InetAddress  address) throws IOException
   {
      // Look for the supplied address in the group table
      // -------------------------------------------------------------------
      Integer i = (Integer) _groups.get(address);

      // If this address was not a part of an existing group, join
      // -------------------------------------------------------------------
      if (i == null)
         _socket.joinGroup(address);

      // Finally, update the stored group information
      // -------------------------------------------------------------------
      _groups.put(address, new Integer((i == null ? 1 : i.intValue() + 1)));
   }

   /**
    * Leaving an address that was never joined does nothing. Each call lowers the count by one, and
    * the socket leaves the group only when the count reaches zero. Example: two joins and then one
    * leave keep the membership with a count of 1.
    */
   public synchronized void leaveGroup(InetAddress  address) throws IOException
   {
      // Look for the supplied address in the group table
      // -------------------------------------------------------------------
      Integer i = (Integer) _groups.get(address);

      if (i != null)
      {
         // If this is the last member of the multicast group, then leave
         // --------------------------------------------------------------------
         if (i.intValue() == 1)
         {
            // If leaveGroup throws, the entry stays in the table, so the count still reflects the
            // membership.
            _socket.leaveGroup(address);
            _groups.remove(address);
         }
         else
            _groups.put(address, new Integer(i.intValue() - 1));
      }
   }
}
