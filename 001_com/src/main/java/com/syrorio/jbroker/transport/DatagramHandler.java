/*
 * Called in a loop by ListenerThread to process traffic arriving on a multicast socket.
 */
package com.syrorio.jbroker.transport;

import java.net.MulticastSocket;

public interface DatagramHandler
{
   public void handleDatagram(MulticastSocket socket);
}
