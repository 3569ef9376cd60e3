/*
 * Gives a servant the sender address and port of the datagram being handled on the current thread,
 * read from slot 0 of the ORB's thread-local storage.
 */
package com.syrorio.jbroker.multicast;

import com.syrorio.jbroker.api.multicast.MulticastCurrent;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.ORB;

import java.net.DatagramPacket;
import java.net.InetAddress;

public class MulticastCurrentImpl extends LocalityConstrainedObject implements MulticastCurrent {
    private final ORB _orb;

    public MulticastCurrentImpl (ORB orb) {
	_orb = orb;
    }

    /**
     * Returns null when no packet is stored or reading the slot fails, for example when it holds
     * something other than a DatagramPacket.
     */
    public InetAddress getAddress() {
	final com.syrorio.jbroker.orb.ThreadLocal threadLocal = _orb.getThreadLocal (null);
	try {
	    final DatagramPacket pkt = (DatagramPacket) threadLocal.getObject (0);
	    if (pkt == null)
		return (null);
	    return (pkt.getAddress());
	}
	catch (Exception ex) { return (null); }
    }

    /**
     * Uses the same lookup as getAddress, with 0 standing for no packet.
     */
    public int getPort() {
	final com.syrorio.jbroker.orb.ThreadLocal threadLocal = _orb.getThreadLocal (null);
	try {
	    final DatagramPacket pkt = (DatagramPacket) threadLocal.getObject (0);
	    if (pkt == null)
		return (0);
	    return (pkt.getPort());
	}
	catch (Exception ex) { return (0); }
    }
}
