/*
 * Holds and marshals the GIOP 1.0/1.1 reply header. The static create and read(in, major, minor)
 * return a ReplyHeader12 instead when the minor version is 2 or more, so callers get the layout
 * that matches the message version. The status constants name the reply status values. The request
 * id and service context list can be replaced after construction.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;

/**
 * The header of a GIOP Reply message. This class has the GIOP 1.0/1.1
 * layout: service contexts, request id, reply status. ReplyHeader12 has
 * the GIOP 1.2 layout.
 */
public class ReplyHeader {
    public static final int NO_EXCEPTION = 0;
    public static final int USER_EXCEPTION = 1;
    public static final int SYSTEM_EXCEPTION = 2;
    public static final int LOCATION_FORWARD = 3;

    protected int _requestId;
    protected int _replyStatus;
    protected ServiceContextList _serviceContextList;

    public ReplyHeader(int requestId, int replyStatus,
		       ServiceContextList serviceContextList) {
	_requestId = requestId;
	_replyStatus = replyStatus;
	_serviceContextList = serviceContextList;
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

    public final ServiceContextList serviceContextList() {
	return _serviceContextList;
    }

    public final void serviceContextList(ServiceContextList serviceContextList) {
	_serviceContextList = serviceContextList;
    }

    public static ReplyHeader create(int requestId, int replyStatus, int major,
				     int minor, ServiceContextList serviceContextList) {
	// Only minor is checked and major is ignored: version 1.2 gives ReplyHeader12, while 1.0 and
	// 1.1 give this class.
	return minor >= 2 ? new ReplyHeader12(requestId, replyStatus, serviceContextList) :
			new ReplyHeader(requestId, replyStatus, serviceContextList);
    }

    public static ReplyHeader read(InputStream in, int major, int minor) {
	return minor >= 2 ? ReplyHeader12.read(in) :
				    read(in);
    }

    /**
     * Reads the fields in GIOP 1.0/1.1 order: the service contexts first, then the request id and
     * the status, each a CDR long. write emits the same order, so the two must change together.
     */
    public static ReplyHeader read(InputStream in) {
	ServiceContextList serviceContextList = ServiceContextList.read(in);
	int requestId = in.read_long();
	int replyStatus = in.read_long();
	return new ReplyHeader(requestId, replyStatus, serviceContextList);
    }

    public void write(OutputStream out) {
	ServiceContextList.write(_serviceContextList, out);
	out.write_long(_requestId);
	out.write_long(_replyStatus);
    }

}
