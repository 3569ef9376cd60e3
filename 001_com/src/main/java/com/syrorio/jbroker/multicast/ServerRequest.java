/*
 * Parses a multicast datagram into a GIOP request: the stream spans the packet's data, the 12-byte
 * message header is skipped, and the request header is read at once.
 */
package com.syrorio.jbroker.multicast;

import com.syrorio.jbroker.GIOP.InputStreamImpl;
import com.syrorio.jbroker.GIOP.RequestHeader;
import com.syrorio.jbroker.orb.ORB;

import java.net.DatagramPacket;

import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

public final class ServerRequest extends InputStreamImpl implements ResponseHandler {
    private final RequestHeader _header;

    public ServerRequest (ORB orb, DatagramPacket pkt) {
	// Byte 6 of the message header holds the flags; the header is 12 bytes long
	super (orb, pkt.getData(), pkt.getLength(), (pkt.getData()[6] & 0x01) != 0);
	advanceCursor (12);
	_header = RequestHeader.read (this);
    }

    /**
     * Both reply factories return null because this request is its own response handler and
     * multicast calls get no reply.
     */
    public final OutputStream createReply() {
	return (null);
    }

    public final OutputStream createExceptionReply() {
	return (null);
    }

    public final RequestHeader header() { return _header; }
}
