/*
 * Callback handed a byte array of message data together with a wrapped Socket.
 */
package com.syrorio.jbroker.transport;

public interface RequestHandler
{
   public void handleRequest(byte[]   data ,
                             Socket  socket);
}
