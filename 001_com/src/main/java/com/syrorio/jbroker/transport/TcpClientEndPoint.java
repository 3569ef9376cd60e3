package com.syrorio.jbroker.transport;

import com.syrorio.jbroker.GIOP.GiopUtil;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.MessageDefragmenter;
import com.syrorio.jbroker.GIOP.Request;
import com.syrorio.jbroker.GIOP.Response;
import com.syrorio.jbroker.orb.ClientEndPoint;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.ArrayList;
import com.syrorio.jbroker.util.JavaVMUtil;
import com.syrorio.jbroker.util.Scavenger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.util.LinkedList;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.SystemException;

/**
 * Client side of a TCP link to one host and port, spread over ORBSocketMax sockets chosen in turn.
 * Each socket has at most one reader thread. Other callers waiting for a reply on that socket are
 * parked as Waiters until the reader hands them their response or the reader role. A failure on
 * any socket closes all sockets and aborts every waiter.
 */
public class TcpClientEndPoint implements ClientEndPoint, Scavenger.Scavengable
{
// -------------------------------------------------------------------------
// Member variables
// -------------------------------------------------------------------------

   protected Socket[]                   _socket          ;
   protected ORB                        _orb             ;
   protected String                     _host            ;
   protected int                        _port            ;
   /**
    * Picks the socket for each call. Example: with 3 sockets, successive calls go to 0, 1, 2, 0,
    * and so on.
    */
   protected volatile int               _idx             ;
   protected boolean                    _isSSL           ;
   protected OutputStream[]             _os              ;
   protected InputStream[]              _is              ;
   protected MessageDefragmenter[]      _defragmenter    ; // Reassembles fragmented messages
   Thread[]                             _readerThread    ;
   ArrayList                            _waiters = new ArrayList();
   /**
    * One write lock per socket. They are distinct Integer objects, so writes to different sockets
    * do not block each other.
    */
   Object[]                             _osLock          ;
   protected boolean                    _scavenge   = true;
   private   RequestWriter              _writer          ;
   private   boolean                    _scavenging      ; // True if we have registered with the scavenger
   protected int                        _sendBufSize = -1;
   protected int                        _recvBufSize = -1;
   protected boolean                    _tcpNoDelay      ;
   protected boolean                    _orbDebug        ;

   /**
    * Shared by all sockets. _defaultTimeOut is passed to the scavenger when registering, while the
    * idle test in hasTimedOut uses _defaultTimeOutMs, which is 300000 ms, or five minutes.
    */
   protected long                       _lastUsed        ;
   protected int                        _defaultTimeOut  = 60;     // Seconds
   protected long                       _defaultTimeOutMs= 300000; // Milliseconds

   /**
    * A socket is CONNECTION_INUSE from the write until its reader is released. hasTimedOut will
    * not allow a scavenge while any socket is in use.
    */
   protected int[]                      _state           ;

   // State values for simple concurrency control.
   private   static final int           CONNECTION_NONE  = 0;
   private   static final int           CONNECTION_INUSE = 1;
   private   static final int           CONNECTION_IDLE  = 2;

   private final static boolean         _debug = false;


   private static final class WriterData
   {
      private final int     index;
      private final Request request;
      
      public WriterData(Request req, int i)
      {
         request = req;
         index   = i;
      }
   }
   
   /**
    * A single daemon thread that writes queued requests in FIFO order, so callers do not block on
    * the socket write. Write failures are dropped here, because sendRequest has already aborted
    * the waiters. pull blocks instead of returning null, so the thread does not exit.
    */
   private static final class RequestWriter extends Thread
   {
      private final LinkedList         _list     = new LinkedList();
      private final TcpClientEndPoint  _endpoint;

      public RequestWriter(TcpClientEndPoint endpoint)
      {
         setDaemon(true);
         setName("JBroker Request Writer");
         
         _endpoint = endpoint;
         
         start();
      }
      
      public void run()
      {
         WriterData data;
         
         while ((data = pull()) != null)
         {
            try
            {
               _endpoint.sendRequest(data.request, data.index);
            }
            catch(Exception e)
            {
            }
         }
         
      }
      
      /**
       * The connection is opened on the caller's thread, so a failed connect reaches the caller as
       * a COMM_FAILURE before anything is queued.
       */
      private synchronized void push(WriterData data)
      {
         // Ensure that we have a valid connection to write to
         // ----------------------------------------------------------------
         _endpoint.ensureConnection(data.index);
         
         // Save this data to the internal data list
         // ----------------------------------------------------------------
         _list.add(data);
         
         notify();
      }
      
      /**
       * Waits on this writer's monitor, woken by the notify in push. Interrupts are ignored.
       */
      private synchronized WriterData pull()
      {
         while (_list.size() == 0)
         {
            // No data to write at the moment, wait until some shows up
            // ----------------------------------------------------------------
            try
            {
               wait();
            }
            catch(InterruptedException e)
            {
            }
         }
         
         return (WriterData)_list.removeFirst();
      }
   }

   protected TcpClientEndPoint()
   {
   }

   public TcpClientEndPoint(ORB orb, IOPProfile profile)
   {
      this(orb, profile.host(), profile.port());
   }

   public TcpClientEndPoint(ORB orb, String host, int port)
   {
      this(orb, host, port, false);
   }

   /**
    * The properties are read only here, so later changes do not affect this end point.
    * ORBSocketMax defaults to 1.
    */
   public TcpClientEndPoint(ORB orb, String host, int port, boolean isSSL)
   {
      // Set basic member variables
      // -------------------------------------------------------------------
      _orb            = orb ;
      _host           = host;
      _port           = port;
      _isSSL          = isSSL;

      // Create the appropriate number of sockets
      // -------------------------------------------------------------------
      int socketMax = _orb.get_properties().getInt("ORBSocketMax", 1);

      // Create the member variables for socket usage
      // -------------------------------------------------------------------
      _socket       = new Socket        [socketMax];
      _os           = new OutputStream  [socketMax];
      _is           = new InputStream   [socketMax];

      _osLock       = new Object        [socketMax];

      // Necessary for the locking
      // -------------------------------------------------------------------
      for (int i = 0 ; i < _osLock.length ; i++)
         _osLock[i] = new Integer(i);

      _state        = new int           [socketMax];

      // Set each element in the state to none
      // -------------------------------------------------------------------
      for (int i = 0 ; i < _state.length ; i++)
         _state[i] = CONNECTION_NONE;

      // These arrays are sized from _socket, so every per-socket array has the same length and the
      // same index.
      _readerThread = new Thread        [_socket.length];
      _defragmenter = new MessageDefragmenter[_socket.length];

      // ORBRequestWriter is off by default. When it is on, one RequestWriter thread serves this
      // end point.
      boolean requestWriter = _orb.get_properties().getBoolean("ORBRequestWriter", false);

      // The request writer facility only works at JDK post 1.1
      // -------------------------------------------------------------------
      if (requestWriter && JavaVMUtil.isPost11() == false) 
      {
         System.err.println("ORBRequestWriter not supported on JDK 1.1");
         requestWriter = false;
      }
      
      // If we need to start a request writer thread, do that now
      // -------------------------------------------------------------------
      if (requestWriter)      
         _writer = new RequestWriter(this);
      
      // On JDK 1.1 both buffer sizes stay at -1, which leaves the system defaults.
      if (JavaVMUtil.isPost11())
      {
         _sendBufSize = _orb.get_properties().getInt("ORBSendBufferSize", -1);
         _recvBufSize = _orb.get_properties().getInt("ORBReceiveBufferSize", -1);
      }
   
      // ORB Debugging is obtained from the properties file
      // -------------------------------------------------------------------
      _orbDebug     = _orb.get_properties().getBoolean("ORBDebug", false);
   
      _tcpNoDelay   = orb.get_properties().getBoolean("ORBTcpNoDelay", false);
   }

// -------------------------------------------------------------------------
//       C L I E N T   E N D P O I N T   I N T E R F A C E   M E T H O D S
// -------------------------------------------------------------------------

   public boolean switchesThread()
   {
      return true;
   }

   /**
    * This only shows that a socket object exists, not that it still works.
    */
   public boolean isConnected()
   {
      // Connected if any of the sockets is open
      // ----------------------------------------------------------------------
      for (int i = 0 ; i < _socket.length ; i++)
         if (_socket[i] != null)
            return (true);

      return (false);
   }

// -------------------------------------------------------------------------
//       I N T E R N A L   C L I E N T   E N D P O I N T   M E T H O D S
// -------------------------------------------------------------------------

   protected void initializeConnection(int socketIndex) throws IOException
   {
      // Try to get the input/output streams for this socket
      // ----------------------------------------------------------------------
      _is[socketIndex] = _socket[socketIndex].getInputStream ();
      _os[socketIndex] = _socket[socketIndex].getOutputStream();

      // Register this connection for cleanup by the ORB, but only do so
      // once (it's possible that several connections from the same client
      // end point are created.  We only want to register once).
      // ----------------------------------------------------------------------
      synchronized (this)
      {
         // Registers with the scavenger at most once per end point, even with several sockets or
         // after reconnecting.
         if (_scavenging == false)
         {
            _scavenging = true;

            addToSvavenger();
         }
      }

      // Each new connection gets its own defragmenter bound to the new socket.
      _defragmenter[socketIndex] = new MessageDefragmenter(_orb, _socket[socketIndex]);

      // ----------------------------------------------------------------------
      // Increment the ORB's counter of outgoing plain or SSL connections
      // ----------------------------------------------------------------------
      if (_isSSL == false)
         _orb.getORBManageable()._outConnections++;
      else
         _orb.getORBManageable()._outSSLConnections++;
   }

   /**
    * Closes every socket, not just a failed one, and resets every state to NONE. Close errors are
    * ignored so the remaining sockets still close. Reader threads are not cleared here.
    */
   protected void closeConnection()
   {
      // Loop through and close each open socket
      // ----------------------------------------------------------------------
      for (int i = 0 ; i < _socket.length ; i++)
      {
         // Only sockets that exist lower the ORB's outgoing-connection counter.
         if (_socket[i] != null)
         {
            if (_isSSL == false)
               _orb.getORBManageable()._outConnections--;
            else
               _orb.getORBManageable()._outSSLConnections--;
   
            try
            {
               _socket[i].close();
            }
            
            catch (Throwable t)
            {
            }
   
            // Null out the socket and the input/output streams
            // ----------------------------------------------------------------------
            _socket[i] = null;
            _is    [i] = null;
            _os    [i] = null;
   
            if (_defragmenter[i] != null)
               _defragmenter[i].flush();
         }
         
         // Set the state for each socket to none
         // -------------------------------------------------------------------
         _state[i] = CONNECTION_NONE;
      }
   }

   /**
    * Options are applied after the connect. An unknown host, or any IOException, including one
    * from the buffer or no-delay settings, becomes a COMM_FAILURE that names the host and port.
    */
   protected void establishConnection(int socketIndex)
   {
      try
      {
         _socket[socketIndex] = new Socket(new java.net.Socket(_host, _port));
         
         // -1 means the system default is kept. The OS may adjust the requested size, and ORBDebug
         // reports the actual size.
         if(_sendBufSize != -1) {
           _socket[socketIndex].getSocket().setSendBufferSize(_sendBufSize);
      
           if(_orbDebug)
              if(_socket[socketIndex].getSocket().getSendBufferSize() != _sendBufSize)
                 System.out.println("warn: actual socket send buffer size is " + _socket[socketIndex].getSocket().getSendBufferSize());
         }
      
         if(_recvBufSize != -1) {
           _socket[socketIndex].getSocket().setReceiveBufferSize(_recvBufSize);
      
           if(_orbDebug)
              if(_socket[socketIndex].getSocket().getReceiveBufferSize() != _recvBufSize)
                 System.out.println("warn: actual socket receive buffer size is " + _socket[socketIndex].getSocket().getReceiveBufferSize());
         }
      
         if(_tcpNoDelay)
           _socket[socketIndex].getSocket().setTcpNoDelay(true);
            
         initializeConnection(socketIndex);

      }
      
      catch (UnknownHostException uhe)
      {
         throw new COMM_FAILURE("unknown host " + _host);
      }

      catch (IOException ioe)
      {
         // Some IOExceptions carry no message, so toString is used instead.
         String ioeMessage = ioe.getMessage();
         
         if ((ioeMessage == null) || (ioeMessage.length() == 0))
            ioeMessage = ioe.toString();
         
         throw new COMM_FAILURE("unable to connect to " + _host + ":" + _port + " (" + ioeMessage + ")");
      }

   }

   /**
    * Writes under the socket's own lock and connects first if needed. A failure aborts all
    * waiters, which closes every socket, and the next attempt reconnects. At most 4 attempts are
    * made: n reaches 1, 2 and 3 without throwing, and the fourth failure (n = 4) throws.
    */
   private final void sendRequest(Request request, int socketIndex)
   {
      int n = 0;  // tries

      while(true) {
         try
         {
            synchronized(_osLock[socketIndex])
            {
               // Ensure that the connection is established
               // ----------------------------------------------------------
               if(_socket[socketIndex] == null)
                  establishConnection(socketIndex);

               // Marked in use before writing, so the scavenger will not close the socket in the
               // middle of a request.
               _state[socketIndex] = CONNECTION_INUSE;

               request.write(_os[socketIndex]);

               // ----------------------------------------------------------
               // Keep track of when we last successfully wrote a message
               // ----------------------------------------------------------
               _lastUsed = System.currentTimeMillis();

               break;
            }
         }
         catch (Exception e)
         {
            COMM_FAILURE ce;
            
            // Determine whether this is a COMM_FAILURE
            // ----------------------------------------------------------------
            if (e instanceof COMM_FAILURE)
               ce = (COMM_FAILURE) e;
            
            else
            {
               String eMessage = e.getMessage();

               if ((eMessage == null) || (eMessage.length() == 0))
                  eMessage = e.toString();
               
               // Raise a COMM_FAILURE
               // -------------------------------------------------------------
               ce = new COMM_FAILURE("unable to connect to " + _host + ":" + _port + " (" + eMessage + ")");
            }
            
            // Tell all waiters about the COMM_FAILURE
            // -------------------------------------------------------------------
            abortAllWaiters(ce, socketIndex);

            // After 4 tries, throw a COMM_FAILURE
            // -------------------------------------------------------------------
            if (++n > 3)
               throw ce;
         }         
      }
   }

   /**
    * Picks a socket, takes the reader role or registers a Waiter, sends the request, then reads as
    * the reader or waits. Registering before sending means a reply that arrives quickly still
    * finds its Waiter. Oneway requests return null. Every failure reaches the caller as a
    * COMM_FAILURE, and a failing reader gives up its role.
    */
   public com.syrorio.jbroker.orb.InputStream invoke(com.syrorio.jbroker.orb.OutputStream orequest)
   {
      boolean became_reader            = false;
      Response response                = null;
      Waiter   waiter                  = null;
      Thread   thisThread              = Thread.currentThread();      
      Request  request                 = (Request) orequest;

      // Get the appropriate socketIndex from the current index % socket count
      // ----------------------------------------------------------------------
      int socketIndex = (_idx++ & Integer.MAX_VALUE) % _socket.length;

      try
      {
         // Done under the monitor so only one thread per socket reads; the others are queued
         // before the request is sent.
         if (request.responseExpected())
         {
            synchronized (this)
            {
               // Specify that this is a reader if no other readers exist
               // -------------------------------------------------------
               if (_readerThread[socketIndex] == null)
               {
                  _readerThread[socketIndex] = thisThread;
                  
                  became_reader = true;
               }
               
               else
               {
                  // Create a waiter
                  // ----------------------------------------------------------------
                  waiter = new Waiter(thisThread, request.requestId(), socketIndex);
   
                  // Add this thread to the list of waiters
                  // ----------------------------------------------------------------
                  _waiters.addElement(waiter);
               }
            }   
         }

         // If we should use a request writer, send it the key
         // ----------------------------------------------------------------------
         if (_writer != null)
         {
            // Push the request writer work onto the writer
            // ----------------------------------------------------------------
            _writer.push(new WriterData(request, socketIndex));
         }

         else
         {
			// Send request on the appropriate socket
         	sendRequest(request, socketIndex);
         }

         // Set the socket to IDLE only if no thread is reading it, because a reader may still be
         // waiting for earlier replies.
         if (request.responseExpected() == false)
         {
            // Determine whether we should unset our reading state
            // --------------------------------------------------------------------
            synchronized(this)
            {
               // If no other thread became a reader, set this socket to IDLE
               // ----------------------------------------------------------------
               if (_readerThread[socketIndex] == null)
                  _state[socketIndex] = CONNECTION_IDLE;
            }
            
            return null;
         }

         // Loop until the response for this request has arrived
         // ----------------------------------------------------------------
         while (response == null)
         {
            // The reader takes every reply on its socket. Replies for other requests go to their
            // Waiters, and it keeps reading until its own reply arrives.
            if (became_reader)
            {
               // Read the next response from this socket
               // ----------------------------------------------------------------
               Response readResponse = readResponse(socketIndex);
               
               // Update the time this socket was last used
               // -------------------------------------------------------------------
               _lastUsed = System.currentTimeMillis();
               
               if (readResponse.requestId() == request.requestId())
               {
                  // This response is the right one, so return it
                  // ----------------------------------------------------------------
                  response = readResponse;

                  // Select another reader (one on the same queue as the one just finished reading)
                  // --------------------------------------------------------------------
                  synchronized (this)
                  {
                     // The reader role passes to the oldest waiter on the same socket, so pending
                     // replies always have a reader.
                     Waiter selectedReader = chooseNewReader(socketIndex);
                     
                     // Now specify which thread will now be the reader for this socket
                     // -------------------------------------------------------------------
                     _readerThread[socketIndex] = (selectedReader != null ? selectedReader.becomeReader() : null);

                     // If no other thread became a reader for this socket, set this socket to idle
                     // ----------------------------------------------------------------
                     if (_readerThread[socketIndex] == null)
                        _state[socketIndex] = CONNECTION_IDLE;
                  }

                  // Break out of this while loop
                  // -------------------------------------------------------------------
                  break; 
               }
               else
               {
                  // getWaiter also removes the waiter it returns from the list. A reply whose
                  // waiter is gone is dropped.
                  synchronized(this)
                  {
                     // Hand the response to the waiter it belongs to
                     // ----------------------------------------------------------------
                     Waiter owner = getWaiter(readResponse.requestId());
                     if (owner != null)
                        owner.setResponse(readResponse);
                  }
               }
            }
            else
            {
               // Wait to be signalled
               // ----------------------------------------------------------------
               int n = waiter.waitForEvent();

               // Specifies what to do based on the signal
               // (1 = become the reader, 2 = response received)
               // -------------------------------------------------------------------
               if (n == 1)
                  became_reader = true;
               
               else if (n == 2)
                  response = waiter.getResponse();
               
               else
                  throw waiter.getException();
            }
         }
         
      }
      catch (Exception e)
      {
         // Giving up the reader role lets a later caller read this socket.
         synchronized (this)
         {
            // Set the reader to null if this was the reader
            // -------------------------------------------------------------------
            if (_readerThread[socketIndex] == thisThread)
               _readerThread[socketIndex] = null;
         }
         
         if (e instanceof COMM_FAILURE)
            throw (COMM_FAILURE) e;
         else
            throw new COMM_FAILURE(e.getMessage());
      }
      catch (Error e)
      {
         synchronized (this)
         {
            // Set the reader to null if this was the reader
            // -------------------------------------------------------------------
            if (_readerThread[socketIndex] == thisThread)
               _readerThread[socketIndex] = null;
         }
         
         throw new COMM_FAILURE(e.getMessage());
      }

      return (com.syrorio.jbroker.orb.InputStream)response;
   }

   /**
    * A null reply or any read error counts as a broken connection. Waiters on every socket are
    * aborted and all sockets are closed before the exception reaches the reader.
    */
   final Response readResponse(int socketIndex)
   {
      Response response = null;

      try
      {
         response = GiopUtil.readResponse(_orb, _is[socketIndex], _defragmenter[socketIndex]);

         if(response == null)
            throw new Exception();
      }
      catch(Exception e)
      {
         // Create a COMM_FAILURE and abort all waiters using that exception
         // ------------------------------------------------------------------
         COMM_FAILURE ce = new COMM_FAILURE("connection broken");
         abortAllWaiters(ce, socketIndex);

         throw ce;
      }

      return response;
   }

   /**
    * Fails the waiters on every socket, not just socketIndex, because closeConnection closes all
    * of them. Waiters receive their exception before the connection closes.
    */
   final void abortAllWaiters(SystemException e, int socketIndex)
   {
      synchronized(this)
      {
         int count = _waiters.size();
         
         // Loop through and abort every waiter
         // -------------------------------------------------------------
         for (int i = 0 ; i < count ; i++)
            ((Waiter) _waiters.elementAt(i)).setException(e);

         // Remove all elements from the list
         // -------------------------------------------------------------
         _waiters.removeAllElements();

         // Close the connection (all other sockets are closed as well)
         // -------------------------------------------------------------
         closeConnection();
      }
   }

   /**
    * Removes and returns the oldest waiter queued for this socket, or null if there is none. The
    * caller holds the monitor.
    */
   final Waiter chooseNewReader(int index)
   {
      int    size           = _waiters.size();
      
      // Iterate through the waiters looking for one for the same index
      // --------------------------------------------------------------------------
      for (int i = 0 ; i < size ; i++)
      {
         Waiter selectedWaiter = (Waiter) _waiters.elementAt(i);
         
         if (selectedWaiter.getIndex() == index)
         {
            // Remove this Waiter from the list
            // ----------------------------------------------------------------------
            _waiters.removeElementAt(i);
            
            return selectedWaiter;
         }
      }
      
      return null;
   }

   /**
    * The caller holds the monitor. The matching waiter is removed from the list; null if none
    * matches.
    */
   final Waiter getWaiter(int requestId)
   {
      Waiter waiter = null;
      int    n      = _waiters.size();

      // Loop through and get waiters until the correct waiter is found
      // -------------------------------------------------------------
      for (int i = 0 ; i < n ; i++)
      {
         waiter = (Waiter) _waiters.elementAt(i);

         if (waiter.requestId() == requestId)
         {
            _waiters.removeElementAt(i);
            break;
         }
         waiter = null;
      }

      return waiter;
   }

// -------------------------------------------------------------------------
//                  S C A V E N G E R   I N T E R F A C E   M E T H O D S
// -------------------------------------------------------------------------

   protected void addToSvavenger()
   {
      // Add this end point to the scavenger
      // -------------------------------------------------------------------
      _orb.getScavenger().add(this, _defaultTimeOut);
   }

   /**
    * Called by the scavenger. Closes all sockets once none is in use and the end point has been
    * idle longer than _defaultTimeOutMs. Returns true when it closed them.
    */
   public boolean scavenge()
   {
      synchronized(_osLock) // Prevent any waiting threads    
      {
         // Specify that it is OK to close this connection
         if (hasTimedOut())
         {
            closeConnection();
            
            // Set each state to none
            // -------------------------------------------------------------------
            for (int i = 0 ; i < _state.length ; i++)
               _state[i] = CONNECTION_NONE;
            
            return true;
         }
            
         return false;
      }
   }

   /**
    * Passing false stops this end point from ever timing out.
    */
   public void setScavenge(boolean doScavenge)
   {
       _scavenge = doScavenge;
   }

   /**
    * Example: with the last use at time t and a 300000 ms timeout, this is true after t + 300000
    * if no socket is INUSE and scavenging is on. _lastUsed starts at 0, so an end point that was
    * never used counts as idle.
    */
   public boolean hasTimedOut()
   {
      // Determine whether any of the sockets are being used
      // -------------------------------------------------------------------
      boolean inUse = false;

      // Loop through and determine if any connections are in use
      // -------------------------------------------------------------------
      for (int i = 0 ; i < _state.length ; i++)
      {
         if (_state[i] == CONNECTION_INUSE)
         {
            inUse = true;
            break;
         }
      }
      
      // Timed out when not in use and idle for longer than the timeout
      // -------------------------------------------------------------------
      return (_scavenge && (inUse == false) && ((_lastUsed + _defaultTimeOutMs) < System.currentTimeMillis()));
   }
   
// -------------------------------------------------------------------------
//       P R I V A T E   M E T H O D S
// -------------------------------------------------------------------------
   
   private final void ensureConnection(int index)
   {
      // Select the appropriate socket
      // ----------------------------------------------------------------------
      if (_socket[index] == null)
         establishConnection(index);

   }
}
