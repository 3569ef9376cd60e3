/*
 * Keeps registered gateways in a Vector and hands them out round-robin, dropping any whose isAlive
 * probe throws. Both methods are synchronized, so they share the list and cursor safely between
 * callers.
 */
package com.syrorio.jbroker.gateway;

import com.syrorio.jbroker.orb.ORB;

import java.rmi.RemoteException;
import java.util.Vector;

public class GatewayFactoryImpl implements GatewayFactory {
    int _maxGateways;
    int _cursor = 0;
    ORB _orb;
    Vector _gateways = new Vector();
    final static boolean _debug = false;
    
    GatewayFactoryImpl (ORB orb, int maxGateways) {
	_orb = orb;
	// A negative limit means no limit.
	_maxGateways = maxGateways < 0 ? Integer.MAX_VALUE : maxGateways;
    }
    public synchronized Gateway getGateway () throws RemoteException {
	Gateway gateway = null;

	if (_gateways.size() != 0) {
	    // The modulo wraps the cursor and keeps it in range after removals.
	    _cursor %= _gateways.size();
	    gateway = (Gateway) _gateways.elementAt (_cursor);
	    try {
		gateway.isAlive();
	    } catch (Exception e) {
		// Only an exception drops a gateway; the retry reuses the same cursor, which now points at
		// the next entry.
		_gateways.removeElementAt (_cursor);
		return getGateway();
	    }
	    _cursor++;
	}
	return gateway;
    }
    public synchronized void registerGateway (Gateway gateway) throws RemoteException {
	// only gateways that still answer count against the limit
	int activeCount = 0;
	for (int i = 0 ; i < _gateways.size() ; i++) {
	    Gateway g = (Gateway) _gateways.elementAt (i);
	    try {
		if (g.isAlive())
		    activeCount++;
	    } catch (Exception e) {}
	}
	if (activeCount < _maxGateways) {
	    _gateways.addElement (gateway);
	} else {
	    throw new RemoteException ("license exception: too many gateways");
	}
    }
}
