/*
 * Wraps an incoming reply as an input stream, either from raw bytes whose version comes from
 * header bytes 4 and 5, or by reusing a server-side reply's buffer and header and skipping past
 * that header. The raw-byte path skips the 12-byte message header, then reads the reply header;
 * write throws INTERNAL.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.ORB;

import java.io.IOException;
import java.io.OutputStream;

import org.omg.CORBA.INTERNAL;

public final class ClientResponse extends InputStreamImpl
                                  implements Response
{

    private final ReplyHeader _header;

    public ClientResponse(ServerResponse response)
    {
        super(response._orb, response._buffer, response._cursor, response._endian,
              response._major, response._minor);

        _header = response._header;

        advanceCursor(response._headerOffset);
    }

    public ClientResponse(ORB orb, byte[] buffer, boolean endian)
    {
        this (orb, buffer, buffer.length, endian);
    }

    public ClientResponse(ORB orb, byte[] buffer, int length, boolean endian)
    {
        // The length argument is not used here; the stream length is the total message length read
        // from the buffer's own header.
        super(orb, buffer, MessageHeader.getTotalMessageLength(buffer, endian),
              endian, buffer[4], buffer[5]);

        // skip the 12 byte message header
        advanceCursor(12);

        // dump the buffer unless more fragments follow
        if( _dump && (! MessageHeader.moreFragments( buffer )) )
        {
            System.out.println("Response: <-");
            dump(System.out);
        }

        _header = ReplyHeader.read(this, _major, _minor);
    }

    public final ReplyHeader header()
    {
        return _header;
    }

    public final byte messageType()
    {
        return 1;
    }

    public final int requestId()
    {
        return _header.requestId();
    }

    public final void write(OutputStream out) throws IOException
    {
        throw new INTERNAL();
    }

}
