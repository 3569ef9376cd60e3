/*
 * Builds an outgoing GIOP LocateReply in its own buffer. The first constructor writes the 12-byte
 * message header with a zero size. marshalHeader then appends the locate reply header once, and
 * body data such as an IOR follows. write patches the size at offset 8 before sending. The second
 * constructor wraps the buffer of a received locate reply with its cursor at the message end, and
 * modifyRequestIdInBuffer can patch its id before write.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.orb.ORB;

import java.io.IOException;
import java.io.OutputStream;

import org.omg.CORBA.INTERNAL;

public final class ServerLocateResponse extends OutputStreamImpl
                                        implements Response
{

    final      LocateReplyHeader _header;
    /**
     * Guards marshalHeader so the reply header is written at most once.
     */
    boolean                      _headerMarshalled = false;
    /**
     * Cursor position just after the reply header, where the body begins.
     */
    int                          _headerOffset;

    public ServerLocateResponse(ORB orb, int requestId, int status,
                                boolean endian, byte major, byte minor)
    {
        super(orb, endian, new byte[Constants.GIOP_BUFFER_SIZE], 0, major, minor);

        _header = LocateReplyHeader.create(requestId, status, major, minor);

        // the message size is filled in by write()
        MessageHeader.write(this, (byte)4, major, minor);
    }

    public ServerLocateResponse(ClientLocateResponse response)
    {
        // reuses the buffer of the received locate reply
        super(response._orb, response._endian,
              response._buffer,
              MessageHeader.getTotalMessageLength(response._buffer, response._endian),
              response._major,
              response._minor);

        // The header object is taken from the received reply, not parsed again from the buffer.
        _header = response.header();
    }

    public LocateReplyHeader header()
    {
        return _header;
    }

    public final void marshalHeader()
    {
        if (_headerMarshalled)
        {
            throw new INTERNAL();
        }

        _header.write(this);

        _headerOffset = _cursor;

        _headerMarshalled = true;
    }

    public byte messageType()
    {
        // 4 is the GIOP LocateReply message type.
        return 4;
    }

    public int requestId()
    {
        return _header.requestId();
    }

    public final void modifyRequestIdInBuffer(int requestId)
    {
        // the request id follows the 12 byte message header
        write_long(requestId, 12);

        // The header object is updated too, so requestId() agrees with the bytes in the buffer.
        _header.requestId(requestId);
    }

    public final void write(OutputStream out) throws IOException
    {
        //update the message size
        write_long(_cursor - 12, 8);

        // dump the buffer
        if ( _dump )
        {
            System.out.println("Locate Response: ->");
            dump(System.out);
        }

        // Sends the buffer after its size field is patched. The size is the cursor less the 12
        // header bytes, so a cursor at 40 gives 28.
        super.write(out);
    }

}
