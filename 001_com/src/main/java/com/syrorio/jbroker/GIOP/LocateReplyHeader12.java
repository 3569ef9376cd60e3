/*
 * GIOP 1.2 form of the LocateReply header, adding the permanent-forward, system-exception and
 * needs-addressing-mode status codes; its wire layout stays request id then status.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;

public class LocateReplyHeader12 extends LocateReplyHeader {
    public static final int OBJECT_FORWARD_PERM = 3;
    public static final int LOC_SYSTEM_EXCEPTION = 4;
    public static final int LOC_NEEDS_ADDRESSING_MODE = 5;

    public LocateReplyHeader12(int requestId, int replyStatus) {
	super(requestId, replyStatus);
    }

    /**
     * Reads the same two longs as the base reader and differs only in returning this subclass.
     */
    public static final LocateReplyHeader read(InputStream in) {
	int rid = in.read_long();
	int status = in.read_long();

	return new LocateReplyHeader12(rid, status);
    }

    public final void write(OutputStream out) {
	out.write_long(_requestId);
	out.write_long(_replyStatus);
    }
}
