package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ObjectKey;
import com.syrorio.jbroker.orb.Operations;

import java.io.IOException;
import java.io.OutputStream;

import org.omg.CORBA.INTERNAL;

public final class ClientRequest extends OutputStreamImpl
                                  implements Request
{

    final      RequestHeader _header;
    final      boolean _isObjRefOperation;
    boolean    _headerMarshalled = false;
    int        _headerOffset;

    public ClientRequest(ORB orb, String operation, IOPProfile profile,
        boolean responseExpected, ServiceContextList serviceContextList)
    {
        this(orb, operation, new byte[ Constants.GIOP_BUFFER_SIZE], profile,
            responseExpected, serviceContextList);
    }

    public ClientRequest(ORB orb, String operation, byte[] buffer,
        IOPProfile profile, boolean responseExpected,
        ServiceContextList serviceContextList)
    {
        super (orb, Constants.DEFAULT_ENDIAN, buffer, 0,
            MessageHeader.getMajor(profile.majorVersion()),
            MessageHeader.getMinor(profile.minorVersion()));

        MessageHeader.write(this, (byte)0, _major, _minor);

        _header = RequestHeader.create(operation, profile, responseExpected,
            serviceContextList);

        _isObjRefOperation = Operations.isObjRefOperation(operation);
    }

    public ClientRequest(ServerRequest request)
    {
        // reuses the already marshalled buffer of the server request
        super(request._orb, request._endian,
              request._buffer,
              MessageHeader.getTotalMessageLength(request._buffer, request._endian),
              request._major,
              request._minor );

        _header = request.header();

        _isObjRefOperation = Operations.isObjRefOperation(_header.operation());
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

        ((RequestHeader12)_header).setTargetAddress(address);

        _headerMarshalled = false;

        marshalHeader();

        write_octet_array(oldBuffer,
                         oldHeaderOffset,
                         oldCursor - oldHeaderOffset);
    }

    public void remarshal()
    {
        int oldCursor = _cursor;
        int oldHeaderOffset = _headerOffset;

        byte[] oldBuffer = _buffer;

        _buffer = new byte[oldBuffer.length];
        _cursor = 0;

        // copy the 12 byte message header
        write_octet_array(oldBuffer, 0, 12);

        _headerMarshalled = false;

        marshalHeader();

        write_octet_array(oldBuffer,
                         oldHeaderOffset,
                         oldCursor - oldHeaderOffset);
    }

    public final boolean isObjRefOperation()
    {
        return _isObjRefOperation;
    }

    public final RequestHeader header()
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

    public final void write(OutputStream out) throws IOException
    {
        //update the message size
        write_long(_cursor - 12, 8);

        // dump the buffer
        if ( _dump )
        {
            System.out.println("Request: ->");
            dump(System.out);
        }

        super.write(out);
    }

    public final byte messageType()
    {
        return 0;
    }

    public final int requestId()
    {
        return _header.requestId();
    }

    public final boolean responseExpected()
    {
        return _header.responseExpected();
    }

    public final void modifyHeaderInBuffer( int requestId, int fullKeyLength,
        int shortKeyLength, int newMessageLength)
    {
        int headerPosition = modifyRequestIdInBuffer (requestId);
        // advance the stream to the start of the length field
        headerPosition += 8; // advance to the length field
        // replace the object key length field
        write_long( fullKeyLength, headerPosition );
        // now position of the length; need advance pass the
        // object key length field
        int keyLengthFieldPosition = headerPosition;
        headerPosition += 10; // now pointing into
                                      // the object key
        ObjectKey.setShort( _buffer, headerPosition, shortKeyLength);
        headerPosition = keyLengthFieldPosition + 4;
        headerPosition += fullKeyLength; // advance pass object key
        write_string( _header.operation(), headerPosition );
        headerPosition = align( headerPosition, 4 );
        headerPosition += 4;
        headerPosition += _header.operation().length() + 1;
        headerPosition = align( headerPosition, 4);
        // set the new length field
        write_long( newMessageLength - headerPosition - 4, headerPosition );
    }

    public final int modifyRequestIdInBuffer( int requestId )
    {
        int position = 12;
        // advance past the service context length
        position += 4;
        // now check the length and advance as we go along
        ServiceContextList serviceContextList = _header.serviceContextList();
        if ( serviceContextList != null )
        {
            for ( int i = 0; i < serviceContextList.size(); i++ )
            {
                position += 8; // advance past the context_id and len fields
                position += serviceContextList.getContext(i).data().length;
                // now need to align
                position = align( position, 4 );
            }

        }
        // ok, now we can set the request id to our new value
        // the position points us at the place to put it
        write_long( requestId, position );
        _header.requestId(requestId ); // put it in the header as well
        return position; // return the position where we put the request id.
    }

}
