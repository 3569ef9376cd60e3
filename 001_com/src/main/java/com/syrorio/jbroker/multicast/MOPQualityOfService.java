package com.syrorio.jbroker.multicast;

import com.syrorio.jbroker.orb.QualityOfService;

import java.io.IOException;
import java.net.MulticastSocket;

/**
 * QoS of multicast object references. Their delegate sends each request
 * as one datagram to the group address and port of the reference's MOP
 * profile.
 */
public class MOPQualityOfService extends QualityOfService {
    private final int _addr;
    private MulticastSocket _socket;

    static Class mopDelegateImplClass;

    /**
     * @param addr The port of the ORB's first TCP address, as the
     *             MulticastAdapter passes it (0 if the ORB has none)
     */
    public MOPQualityOfService (int addr) {
	super (mopDelegateImplClass == null
	       ? (mopDelegateImplClass = classForName ("com.syrorio.jbroker.multicast.MOPDelegateImpl"))
	       : mopDelegateImplClass);
	_addr = addr;
    }

    public final int addr() {
	return _addr;
    }

    /**
     * The socket the MOP delegates of this ORB send from, opened on the first
     * request on UDP port addr (any port if 0), so a servant's
     * MulticastCurrent names the host and port of the sending ORB.
     */
    final synchronized MulticastSocket socket() throws IOException {
	if (_socket == null)
	    _socket = new MulticastSocket (_addr);
	return _socket;
    }

    /**
     * Every ORB registers this QoS when it starts, so a missing delegate
     * class must not stop the ORB: it gives null, and only creating a
     * multicast object reference then fails.
     */
    static Class classForName (String name) {
	try {
	    return Class.forName (name);
	} catch (ClassNotFoundException e) {
	    return null;
	}
    }
}
