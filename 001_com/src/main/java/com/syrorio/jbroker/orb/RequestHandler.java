/*
 * Turns an incoming byte message or datagram into a reply stream for its ORB.
 */
package com.syrorio.jbroker.orb;

import java.net.DatagramPacket;

public interface RequestHandler
{
    ORB getORB();

    OutputStream handleRequest (byte[] bytes);

    OutputStream handleRequest(DatagramPacket packet);
}
