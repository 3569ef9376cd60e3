/*
 * Wraps raw sockets and reports how many of its sockets it counts.
 */
package com.syrorio.jbroker.transport;

public interface SocketFactory
{
   public Socket getSocket(java.net.Socket sock);
   public int    getNumberOfSockets();
}
