/*
 * Wraps a java.net.Socket and caches its input and output streams, fetching each one lazily on
 * first request. Streams passed to the four-argument constructor are used instead. When the
 * factory is a SocketFactoryImpl, close first reports to it so its open-socket count drops, then
 * closes the underlying socket.
 */
package com.syrorio.jbroker.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Socket
{
   protected final SocketFactory    _factory;
   protected final java.net.Socket  _socket ;
   /**
    * Null until first requested, or preset by the four-argument constructor, in which case the
    * socket's own stream is never fetched.
    */
   protected InputStream           _is      = null;
   protected OutputStream          _os      = null;

   public Socket(java.net.Socket    socket)
   {
      // With no factory, close reports to no counter.
      this(socket, null);
   }

   public Socket(java.net.Socket    socket,
                 SocketFactory      factory)
   {
      _socket  = socket ;
      _factory = factory;
   }

   public Socket(java.net.Socket    socket ,
                 SocketFactory      factory,
                 InputStream        is     ,
                 OutputStream       os     )
   {
      this(socket, factory);
      
      // Set Member Variables
      // -------------------------------------------------------------------
      _is = is;
      _os = os;
   }
   
   
    final public InputStream getInputStream() throws IOException
    {
        // The unlocked check skips synchronization once the stream is cached. The second check
        // inside the lock stops two threads from both fetching and assigning it.
        if (_is == null)
        {
            // Only allow one thread to instantiate the input stream
            // ----------------------------------------------------------------
            synchronized (this)
            {
                if (_is == null)
                    _is = _socket.getInputStream();
            }
        }

        return _is;
    }

    final public OutputStream getOutputStream() throws IOException
    {
        if (_os == null)
        {
            // Only allow one thread to instantiate the output stream
            // ----------------------------------------------------------------
            synchronized (this)
            {
                if (_os == null)
                    _os = _socket.getOutputStream();
            }
        }

        return _os;
    }
    
    /**
     * Gives callers the raw socket for options such as buffer sizes and TCP_NODELAY.
     */
    final public java.net.Socket getSocket()
    {
       return _socket;
    }
    
    public void close() throws IOException
    {
       // Only SocketFactoryImpl keeps a count, so null or other factories get no notice. The
       // factory is notified before closing, so the count drops even if close throws.
       if (_factory != null && _factory instanceof SocketFactoryImpl)
          ((SocketFactoryImpl)_factory).socketClosed(this);
   
       // Finally, attempt to close the socket
       // -------------------------------------------------------------------
       _socket.close();
    }
}
