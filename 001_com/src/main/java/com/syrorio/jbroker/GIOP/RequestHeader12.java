package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;

/**
 * GIOP 1.2 request header: request id, response flags, 3 reserved octets,
 * target address, operation and service contexts. The request body
 * follows on an 8 byte boundary.
 */
public class RequestHeader12 extends RequestHeader {
    private TargetAddress _targetAddr;

    public RequestHeader12(int requestId, boolean responseExpected, TargetAddress targetAddr,
			   String operation, ServiceContextList serviceContextList) {
	super(requestId, responseExpected, targetAddr.getObjectKey(), operation,
	      serviceContextList);
	_targetAddr = targetAddr;
    }

    public final TargetAddress getTargetAddress() {
	return _targetAddr;
    }

    public final void setTargetAddress(TargetAddress targetAddr) {
	_targetAddr = targetAddr;
	_objectKey = _targetAddr.getObjectKey();
    }

    public static final RequestHeader read(InputStream in) {
	int rid = in.read_long();
	// response flags: 0 no response, 1 with server, 3 with target
	boolean responseExpected = (in.read_octet() & 1) != 0;
	// reserved
	in.advanceCursor(3);
	TargetAddress targetAddr = TargetAddress.read(in);
	String operation = in.read_string();
	ServiceContextList serviceContextList = ServiceContextList.read(in);
	// the body, if any, starts on an 8 byte boundary
	if (!in.atEnd())
	    in.align(8);

	return new RequestHeader12(rid, responseExpected, targetAddr, operation,
				   serviceContextList);
    }

    public final void write(OutputStream out) {
	out.write_long(_requestId);
	out.write_octet(_responseExpected ? (byte)3 : (byte)0);
	// reserved
	out.write_octet((byte)0);
	out.write_octet((byte)0);
	out.write_octet((byte)0);
	_targetAddr.write(out);
	out.write_string(_operation);
	ServiceContextList.write(_serviceContextList, out);
	out.align(8);
    }

}
