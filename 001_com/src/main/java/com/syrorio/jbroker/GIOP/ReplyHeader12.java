package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;

/**
 * GIOP 1.2 reply header: request id, reply status and service contexts.
 * The reply body follows on an 8 byte boundary.
 */
class ReplyHeader12 extends ReplyHeader {
    public static final int LOCATION_FORWARD_PERM = 4;
    public static final int NEEDS_ADDRESSING_MODE = 5;

    ReplyHeader12(int requestId, int replyStatus,
		  ServiceContextList serviceContextList) {
	super(requestId, replyStatus, serviceContextList);
    }

    public static final ReplyHeader read(InputStream in) {
	int rid = in.read_long();
	int status = in.read_long();
	ServiceContextList serviceContextList = ServiceContextList.read(in);
	// the body, if any, starts on an 8 byte boundary
	if (!in.atEnd())
	    in.align(8);

	return new ReplyHeader12(rid, status, serviceContextList);
    }

    public final void write(OutputStream out) {
	out.write_long(_requestId);
	out.write_long(_replyStatus);
	ServiceContextList.write(_serviceContextList, out);
	out.align(8);
    }
}
