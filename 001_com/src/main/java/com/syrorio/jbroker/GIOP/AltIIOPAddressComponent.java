/*
 * Builds and parses a tagged component carrying one alternate host and port. The host/port
 * constructors encode both into an encapsulation and hand the bytes to the byte-array constructor,
 * which decodes them back, so every instance fills its fields the same way, from bytes.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.jbroker.orb.ORB;

public class AltIIOPAddressComponent extends TaggedComponent
{
    private final String  _host;
    private final int     _port;
    private final TCPAddress _address;


    public AltIIOPAddressComponent(ORB orb, TCPAddress address)
    {
        this(orb, address.getHost(), address.getPort());
    }

    public AltIIOPAddressComponent(ORB orb, String host, int port)
    {
        this(createData(orb, host, port));
    }

    private static byte[] createData(ORB orb, String host, int port)
    {
        OutputStreamImpl o = new OutputEncapsulation(orb);

        // host
        o.write_string(host);

        // port
        o.write_ushort((short) port);

        // return the encoded bytes
        return o.getBytes();
    }

    /**
     * tags.TAG_ALTERNATE_IIOP_ADDRESS
     */
    public AltIIOPAddressComponent(byte[] bytes)
    {
        this(3, bytes);
    }

    /**
     * @exception MARSHAL
     */
    public AltIIOPAddressComponent(int tag, byte[] bytes)
    {
        super(tag, bytes);

        InputStreamImpl inputStream = new InputEncapsulation(null, bytes);

        _host = inputStream.read_string();
        // Masking undoes sign extension: port 40000 is written as the short -25536 and read back
        // as -25536 & 0xFFFF = 40000, giving the range 0 to 65535.
        _port = inputStream.read_ushort() & 0xFFFF;
        _address = new TCPAddress(_host, _port);
    }

    public String getHost()
    {
        return _host;
    }

    public int getPort()
    {
        return _port;
    }

    public TCPAddress getTCPAddress()
    {
        return _address;
    }
}
