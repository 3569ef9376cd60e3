/*
 * Wraps a received LocateRequest message buffer as an input stream and parses its locate request
 * header in the constructor. It then builds the matching LocateReply streams, which keep the
 * request's id, byte order and GIOP version. The object is only read from, so write throws
 * INTERNAL.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;

import java.io.IOException;

import org.omg.CORBA.INTERNAL;

public final class ServerLocateRequest extends InputStreamImpl
                                       implements Request
{

    private final LocateRequestHeader _header;

    public ServerLocateRequest(ORB orb, byte[] buffer, boolean endian)
    {
        // buffer[4] and buffer[5] are the major and minor version octets of the message header.
        super(orb, buffer, buffer.length, endian, buffer[4], buffer[5]);

        if (_dump)
        {
            System.out.println("Locate Request: <-");

            // The size is set to the total length from the header's size field only when dumping,
            // so the dump covers header plus body; otherwise it stays at buffer.length.
            _size = MessageHeader.getTotalMessageLength(buffer, endian);

            dump(System.out);
        }

        // skip the 12 byte message header
        advanceCursor(12);

        // The cursor must already be past the 12-byte message header here, and the version read
        // from the buffer picks the header layout.
        _header = LocateRequestHeader.read(this, _major, _minor);
    }

    /**
     * Creates the locate reply: OBJECT_HERE when there is no IOR,
     * otherwise OBJECT_FORWARD followed by the IOR.
     */
    public OutputStream createForwardReply(IOR ior)
    {
        ServerLocateResponse response =
            new ServerLocateResponse(_orb, _header.requestId(),
                                     ior == null ? LocateReplyHeader.OBJECT_HERE :
                                                   LocateReplyHeader.OBJECT_FORWARD,
                                     _endian, _major, _minor);

        // The reply header has to be in the stream before the IOR body is appended; marshalHeader
        // throws INTERNAL if called a second time.
        response.marshalHeader();

        if (ior != null)
        {
            ior.write(response);
        }

        return response;
    }

    public OutputStream createUnknownObjectReply()
    {
        ServerLocateResponse response =
            new ServerLocateResponse(_orb, _header.requestId(),
                                     LocateReplyHeader.UNKNOWN_OBJECT,
                                     _endian, _major, _minor);

        response.marshalHeader();

        return response;
    }

    public LocateRequestHeader header()
    {
        return _header;
    }

    public byte messageType()
    {
        // 3 is the GIOP LocateRequest message type.
        return 3;
    }

    public int requestId()
    {
        return _header.requestId();
    }

    public boolean responseExpected()
    {
        // A locate request always gets a reply.
        return true;
    }

    public void write(java.io.OutputStream out) throws IOException
    {
        throw new INTERNAL();
    }

}
