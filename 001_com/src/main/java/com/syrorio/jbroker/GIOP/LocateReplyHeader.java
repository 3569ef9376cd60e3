/*
 * Holds the request id and status of a GIOP LocateReply and reads or writes them as two longs, id
 * first.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;

public class LocateReplyHeader {
    /**
     * These status codes are valid for every version; LocateReplyHeader12 adds codes 3 to 5.
     */
    public static final int UNKNOWN_OBJECT = 0;
    public static final int OBJECT_HERE = 1;
    public static final int OBJECT_FORWARD = 2;

    protected int _requestId;
    protected int _replyStatus;

    public LocateReplyHeader(int requestId, int replyStatus) {
	_requestId = requestId;
	_replyStatus = replyStatus;
    }

    public final void requestId(int requestId) {
	_requestId = requestId;
    }

    public final int requestId() {
	return _requestId;
    }

    public final int replyStatus() {
	return _replyStatus;
    }

    public final void replyStatus(int replyStatus) {
	_replyStatus = replyStatus;
    }

    /**
     * Only the minor number is checked: minor 2 or higher picks LocateReplyHeader12, while 1.0 and
     * 1.1 get this class; major is ignored.
     */
    public static LocateReplyHeader create(int requestId, int replyStatus, int
					    major, int minor) {
	return minor >= 2 ? new LocateReplyHeader12(requestId, replyStatus) :
			new LocateReplyHeader(requestId, replyStatus);
    }

    /**
     * Makes the same choice as create; both layouts are identical, so the two paths differ only in
     * the class returned.
     */
    public static LocateReplyHeader read(InputStream in, int major, int minor) {
	return minor >= 2 ? LocateReplyHeader12.read(in) :
				    read(in);
    }

    public static LocateReplyHeader read(InputStream in) {
	int requestId = in.read_long();
	int replyStatus = in.read_long();
	return new LocateReplyHeader(requestId, replyStatus);
    }

    public void write(OutputStream out) {
	out.write_long(_requestId);
	out.write_long(_replyStatus);
    }

}
