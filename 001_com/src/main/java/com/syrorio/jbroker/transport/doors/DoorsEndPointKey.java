/*
 * Cache key for door client endpoints. Equality and hash depend only on the port, so two keys for
 * different ORBs with the same port are equal.
 */
package com.syrorio.jbroker.transport.doors;

import com.syrorio.jbroker.orb.ClientEndPoint;
import com.syrorio.jbroker.orb.ORB;

/**
 * DoorsEndPointKey
 */
public class DoorsEndPointKey implements ClientEndPoint.EndPointKey {
    ORB _orb;
    int _hashCode;
    public int _port;

    public DoorsEndPointKey(ORB orb, int port) {
        _orb = orb;
        _port = port;
        _hashCode = (new Integer(_port)).hashCode();
    }

    public final ClientEndPoint create() {
        DoorsClientEndPoint endPoint = null;
        try {
            // Any failure, such as an unpublished door, is swallowed, and create then returns
            // null.
            endPoint = new DoorsClientEndPoint(_orb, _port);
        } catch (Exception e) {
        }
        return endPoint;
    }

    public final int hashCode() {
        return _hashCode;
    }

    public final boolean equals(Object obj) {
        boolean rc = false;

        if (obj instanceof DoorsEndPointKey) {
            DoorsEndPointKey key = (DoorsEndPointKey) obj;
            if (_port == key._port)
                rc = true;
        }

        return rc;
    }
}
