/*
 * Contract for handling a connection wrapped in this package's Socket, reporting a thread count,
 * and reading or replacing plain and SSL socket factories.
 */
package com.syrorio.jbroker.transport;

public interface ConnectionHandler
{
   public void           handleConnection(Socket socket);
   public int            getNumberOfThreads();
   public SocketFactory  getSocketFactory();
   public SocketFactory  getSSLSocketFactory();
   public void           setSocketFactory(SocketFactory socketFactory);
   public void           setSSLSocketFactory(SocketFactory sslSocketFactory);
}
