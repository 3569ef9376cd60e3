package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.orb.ORB;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class contains static utility methods for the GIOP packages.
 *
 */
public final class GiopUtil
{

    private GiopUtil() {}

    private final static boolean _debug = false;

    /**
     * Read the requested number of bytes from the stream. Will not return
     * until the bytes are read.
     * @exception IOException if the read does not return the requested
     *                        bytes.
     */
    public final static void read(byte[] buffer, int offset, int length, InputStream in) throws IOException
    {
         int read = 0;
         int totalRead = 0;
         while(totalRead != length)
         {
             read = in.read(buffer, offset + totalRead, length - totalRead);
             if(read == -1) throw new IOException();
             totalRead += read;
         }
     }

    /**
     * Reads a GIOP generic message/response/acknowledgement from this
     * message stream. The responses can have multiple fragments.
     * @return                  GIOP generic response,using fragments if needed.
     *                          null if the message is neither a reply nor
     *                          a locate reply
     * @exception               IOException exception reading the stream
     */
    public final static Response readResponse(ORB orb,
                                              InputStream in,
                                              MessageDefragmenter defragmenter)
        throws IOException
    {
        Response response = null;
        byte[] buffer = getGIOPMessage(in, defragmenter);

        boolean endian = MessageHeader.getEndian(buffer);
        byte message_type = buffer[7];

        if (message_type == 1)
        {
            response = new ClientResponse(orb, buffer, endian);
        }
        else if(message_type == 4)
        {
            response = new ClientLocateResponse(orb, buffer, endian);
        }

        return response;
    }

    public final static Response createResponse(ORB orb, byte[] buffer)
    {
        Response response = null;

        boolean endian = MessageHeader.getEndian(buffer);
        byte message_type = buffer[7];

        int headers_size = MessageHeader.getTotalMessageLength(buffer, endian);

        if (message_type == 1)
        {
            response = new ClientResponse(orb, buffer, headers_size, endian);
        }
        else if(message_type == 4)
        {
            response = new ClientLocateResponse(orb, buffer, headers_size, endian);
        }

        return response;
    }

    /**
     * Reads a GIOP generic message/response/acknowledgement from this
     * message stream. The responses cannot have multiple fragments.
     */
    public final static byte[] getGIOPMessage(InputStream in) throws IOException
    {
        return getGIOPMessage(new byte[Constants.GIOP_BUFFER_SIZE], in);
    }

    /**
     * Reads a GIOP generic message/response/acknowledgement from this
     * message stream. The responses can have multiple fragments.
     */
    public final static byte[] getGIOPMessage(InputStream in, MessageDefragmenter defragmenter) throws IOException
    {
        return getGIOPMessage(new byte[Constants.GIOP_BUFFER_SIZE],
                          in, defragmenter);
    }

    /**
     * Read the next GIOP message from the stream and return it. If
     * the buffer is not large enough, it will be extended to fit the next
     * message.
     */
    public final static byte[] getGIOPMessage(byte[] buffer, InputStream in) throws IOException
    {
        boolean endian;
        int messageLength;

        //read the 12 byte message header
        read(buffer, 0, 12, in);

        //grab the buffer info from the header
        endian      = MessageHeader.getEndian(buffer);
        messageLength = MessageHeader.getMessageLength(buffer, endian) +
            12;
        if (messageLength < 12)
        {
            throw new IOException();
        }
        //read the response header and body
        return readBody(buffer, messageLength, in);
    }

    /**
     * Read the message body following the 12 byte header, extending the
     * buffer as the bytes arrive until it holds the whole message.
     */
    private static byte[] readBody(byte[] buffer, int messageLength, InputStream in) throws IOException
    {
        int offset = 12;
        while (offset < messageLength)
        {
            if (offset == buffer.length)
            {
                int newLength = (int) Math.min((long) buffer.length * 2, (long) messageLength);
                byte[] temp = new byte[newLength];
                System.arraycopy(buffer, 0, temp, 0, offset);
                buffer = temp;
            }
            int chunk = Math.min(messageLength, buffer.length) - offset;
            read(buffer, offset, chunk, in);
            offset += chunk;
        }
        return buffer;
    }

    /**
     * Read the next GIOP message from the stream and return it. If
     * the buffer is not large enough, it will be extended to fit the next
     * message.
     * @param       buffer byte array to hold the GIOP message
     * @param       in InputStream to read the GIOP message from
     * @param       defragmenter collects fragments until a message is complete
     * return byte[]
     */
    public final static byte[] getGIOPMessage(byte[] buffer, InputStream in,
                                              MessageDefragmenter defragmenter)
        throws IOException
    {
        byte[] response = null;
        do
        {
            // get a giop message and hand it to the defragmenter
            response = defragmenter.addFragment( getGIOPMessage( buffer, in ) );
        }
        // until we get a message
        while ( response == null );
        return response;
    }

    /**
     * Read the request Id from a giop message buffer
     * @param       orb ORB Instance.
     * @param       buffer byte array containing the giop message
     * return int containing the request id
     */
    public final static int getRequestId(ORB orb , byte[] buffer)
    {
        int request_id = 0;

        boolean endian = MessageHeader.getEndian(buffer);
        byte message_type = buffer[7];

        switch (message_type)
        {
            case 0:

                request_id = new ServerRequest(orb, buffer, endian).requestId();
                break;

            case 1:

                request_id  = new ClientResponse(orb, buffer, endian).requestId();
                break;

            case 3:

                request_id = new ServerLocateRequest(orb, buffer, endian).requestId();
                break;

            case 4:

                request_id  = new ClientLocateResponse(orb, buffer, endian).requestId();
                break;

            case 7:

               // the request id follows the message header
               request_id = GiopUtil.readInt(buffer, endian, 12);
               break;

        }

        return request_id;
    }

    public static final void writeInt(byte[] data, boolean endian, int offset, int value)
    {
        if(endian)
        {
            data[offset++] = (byte)(value & 0xFF);
            data[offset++] = (byte)((value >>> 8) & 0xFF);
            data[offset++] = (byte)((value >>> 16) & 0xFF);
            data[offset++] = (byte)((value >>> 24) & 0xFF);
        }
        else
        {
            data[offset++] = (byte)((value >>> 24) & 0xFF);
            data[offset++] = (byte)((value >>> 16) & 0xFF);
            data[offset++] = (byte)((value >>> 8) & 0xFF);
            data[offset++] = (byte)(value & 0xFF);
        }
    }

    public static final int readInt(byte[] data, boolean endian, int offset)
    {
        int temp = 0;
        if(endian)
        {
            temp |= (data[offset++] & 0xFF);
            temp |= (data[offset++] << 8  & 0xFF00);
            temp |= (data[offset++] << 16 & 0xFF0000);
            temp |= (data[offset++] << 24 & 0xFF000000);
        }
        else
        {
            temp |= (data[offset++] << 24 & 0xFF000000);
            temp |= (data[offset++] << 16 & 0xFF0000);
            temp |= (data[offset++] << 8  & 0xFF00);
            temp |= (data[offset++]       & 0xFF);
        }

        return temp;
    }

    public final static byte[] toHexBytes(byte[] bytes)
    {
        int pos = 0;
        byte[] chars = new byte[bytes.length * 2];

        for(int i = 0; i < bytes.length; i++)
        {
            chars[pos++] = hexChar[(bytes[i] >> 4) & 0xF];
            chars[pos++] = hexChar[bytes[i] & 0xF];
        }
        return chars;
    }

    private final static byte[] hexChar =
    {
        (byte) '0', (byte) '1', (byte) '2', (byte) '3',
        (byte) '4', (byte) '5', (byte) '6', (byte) '7',
        (byte) '8', (byte) '9', (byte) 'A', (byte) 'B',
        (byte) 'C', (byte) 'D', (byte) 'E', (byte) 'F',
    };
}
