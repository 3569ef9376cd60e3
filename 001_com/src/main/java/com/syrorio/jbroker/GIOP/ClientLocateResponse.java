/*
 * Wraps an incoming locate reply as an input stream. The byte-array constructors skip the 12-byte
 * message header and read the reply header at once, taking the version from header bytes 4 and 5.
 * The other constructor reuses a server-side reply's buffer and header and skips past its
 * marshalled header. write throws INTERNAL.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.ORB;

import java.io.IOException;
import java.io.OutputStream;

import org.omg.CORBA.INTERNAL;

public final class ClientLocateResponse extends InputStreamImpl
                                        implements Response
{

    private final LocateReplyHeader _header;

    public ClientLocateResponse(ServerLocateResponse response)
    {
        super(response._orb, response._buffer, response._cursor, response._endian,
              response._major, response._minor);

        _header = response._header;

        advanceCursor(response._headerOffset);
    }

    public ClientLocateResponse(ORB orb, byte[] buffer, boolean endian)
    {
        this (orb, buffer, buffer.length, endian);
    }

    public ClientLocateResponse(ORB orb, byte[] buffer, int length, boolean endian)
    {
        super(orb, buffer, length, endian, buffer[4], buffer[5]);

        // skip the 12 byte message header
        advanceCursor(12);

        _header = LocateReplyHeader.read(this, _major, _minor);

        if(_dump)
        {
            System.out.println("Locate Response: <-");

            // The full message length is set as the size only for the dump.
            _size = MessageHeader.getTotalMessageLength(buffer, endian);

            dump(System.out);
        }
    }

    public LocateReplyHeader header()
    {
        return _header;
    }

    public byte messageType()
    {
        return 4;
    }

    public int requestId()
    {
        return _header.requestId();
    }

    public void write(OutputStream out) throws IOException
    {
        throw new INTERNAL();
    }

}
