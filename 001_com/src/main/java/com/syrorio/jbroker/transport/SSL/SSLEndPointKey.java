/*
 * Key for a pooled SSL client endpoint, made of host and port. The host is lowercased so names
 * differing only in case match, and create builds the endpoint the key stands for.
 */
package com.syrorio.jbroker.transport.SSL;

import com.syrorio.jbroker.orb.ClientEndPoint;
import com.syrorio.jbroker.orb.ORB;

public class SSLEndPointKey implements ClientEndPoint.EndPointKey
{
    private final ORB _orb;
    private final int _hashCode;

    public final String _host;
    public final int _port;

    public SSLEndPointKey(ORB orb, String host, int port)
    {
        _orb = orb;
        _host = host.toLowerCase();
        _port = port;
        // The hash uses only the host, which is consistent with equals because equal keys share a
        // host. Keys for different ports of one host share a bucket.
        _hashCode = _host.hashCode();
    }

    // *** EndPointKey method ***

    public final ClientEndPoint create()
    {
        return new SSLClientEndPoint(_orb, _host, _port);
    }

    // *** overrides Object ***

    public final int hashCode()
    {
        return _hashCode;
    }

    public final boolean equals(Object obj)
    {
        boolean equal = this == obj;
        if (!equal)
        {
            if (obj instanceof SSLEndPointKey)
            {
                SSLEndPointKey k = (SSLEndPointKey) obj;
                if (_host.equals(k._host) && _port == k._port)
                {
                    equal = true;
                }
            }
        }
        return equal;
    }
}
