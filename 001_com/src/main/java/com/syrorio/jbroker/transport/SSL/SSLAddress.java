/*
 * Describes an SSL endpoint address: a TCP host and port plus two integer option sets, one
 * supported and one required. Both sets go into the SSL tagged component and take part in
 * equality.
 */
package com.syrorio.jbroker.transport.SSL;

import com.syrorio.jbroker.GIOP.SSLTaggedComponent;
import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.transport.TcpAddress;

import java.net.InetAddress;

public class SSLAddress extends TcpAddress
{
    private int _supports;
    private int _requires;

    public SSLAddress(InetAddress host, int port, int supports, int requires)
    {
        super(host, port);
        _supports = supports;
        _requires = requires;
        // The inherited string gains an ssl: prefix, so SSL and plain TCP addresses print
        // differently.
        _toString = "ssl:" + _toString;
    }

    // *** Address overrides ***

    public int addressType()
    {
        return 1;
    }

    public SSLTaggedComponent getComponent()
    {
        return TaggedComponent.getSSLComponent(null, _supports, _requires, getPort());
    }

    public boolean equals(Object obj)
    {
        try
        {
            // Comparing address types first lets a non-SSL Address return false without a cast. An
            // object that is not an Address, or not an SSLAddress, throws ClassCastException,
            // which also yields false.
            if (obj != null && ((Address) obj).addressType() == addressType())
            {
                SSLAddress a = (SSLAddress) obj;
                return (_port == a._port && _supports == a._supports && _requires == a._requires && _inetAddress.equals(a._inetAddress));
            }
            return false;
        }
        catch (ClassCastException e)
        {
            return false;
        }
    }
}
