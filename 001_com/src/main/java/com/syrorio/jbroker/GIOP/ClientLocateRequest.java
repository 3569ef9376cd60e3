/*
 * Builds an outgoing locate request in its own buffer. The constructor writes the 12-byte message
 * header with type 3, marshalHeader appends the locate request header once, and write patches the
 * size field before sending. setTargetAddress starts a new buffer from the copied 12-byte header
 * and re-marshals the header with the new target; the header must be a LocateRequestHeader12 or
 * the cast fails.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.ORB;

import java.io.IOException;
import java.io.OutputStream;

import org.omg.CORBA.INTERNAL;

public final class ClientLocateRequest extends OutputStreamImpl
                                       implements Request
{

    final      LocateRequestHeader _header;
    boolean                        _headerMarshalled = false;
    /**
     * Cursor position just past the marshalled header, where the body begins.
     */
    int                            _headerOffset;

    public ClientLocateRequest(ORB orb, IOPProfile profile)
    {
        this(orb, profile.objectKey(), profile.majorVersion(), profile.minorVersion());
    }

    public ClientLocateRequest(ORB orb, byte[] objectKey, byte major, byte minor)
    {
        super(orb, MessageHeader.getMajor(major), MessageHeader.getMinor(minor));
        _header = LocateRequestHeader.create(objectKey, _major, _minor);
        MessageHeader.write(this, (byte)3, _major, _minor);
    }

    public void setTargetAddress(TargetAddress address)
    {
       int oldCursor = _cursor;
       int oldHeaderOffset = _headerOffset;

       byte[] oldBuffer = _buffer;

       _buffer = new byte[oldBuffer.length];
       _cursor = 0;

       // copy the 12 byte message header
       write_octet_array(oldBuffer, 0, 12);

       ((LocateRequestHeader12)_header).setTargetAddress(address);

       _headerMarshalled = false;

       marshalHeader();
    }

    public LocateRequestHeader header()
    {
        return _header;
    }

    public byte messageType()
    {
        return 3;
    }

    public int requestId()
    {
        return _header.requestId();
    }

    public boolean responseExpected()
    {
        return true;
    }

    public final void marshalHeader()
    {
        // A second call would append another header, so it is rejected with INTERNAL.
        if (_headerMarshalled)
        {
            throw new INTERNAL();
        }

        _header.write(this);

        _headerOffset = _cursor;

        _headerMarshalled = true;
    }

    public final void write(OutputStream out) throws IOException
    {
        //update the message size
        write_long(_cursor - 12, 8);

        // dump the buffer
        if ( _dump )
        {
            System.out.println("Locate Request: ->");
            dump(System.out);
        }

        super.write(out);
    }

}
