package com.syrorio.jbroker.transport;

import java.net.MulticastSocket;

/**
 * Daemon thread that feeds the multicast socket to its handler for the life of the process. It
 * starts itself from the constructor, so the handler must be usable by then.
 */
class ListenerThread extends Thread
{
// -------------------------------------------------------------------------
// Member variables
// -------------------------------------------------------------------------

   private final MulticastSocket  _socket ;
   private final DatagramHandler  _handler;
   private final static boolean   _debug = false;

// -------------------------------------------------------------------------
// Construction
// -------------------------------------------------------------------------

   public ListenerThread(MulticastSocket  socket,
                         DatagramHandler  handler)
   {
      // Set Member Variables
      // -------------------------------------------------------------------
      _socket  = socket ;
      _handler = handler;

      // Start a Listening Thread
      // -------------------------------------------------------------------
      setDaemon(true);
      setName("JBroker MOP Listener");
      start();
   }

// -------------------------------------------------------------------------
// Runnable Interface Implementation
// -------------------------------------------------------------------------

   public void run()
   {
      // The outer loop restarts the inner one after any Throwable, so a failing handler never
      // stops the listener. The errors are discarded without being reported.
      while (true)
      {
         try
         {
            // Loop forever, allowing any exception to occur, but eating it
            // on the way through (so that the listener will always be 
            // listening for incoming datagrams).
            // ----------------------------------------------------------------
            for (;;)
               _handler.handleDatagram(_socket);
         }
         catch (Throwable t)
         {
         }
      }
   }
}
