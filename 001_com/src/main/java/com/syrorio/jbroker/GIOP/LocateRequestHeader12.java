/*
 * GIOP 1.2 LocateRequest header that names the target by a TargetAddress instead of a bare key,
 * copying that address's object key into the inherited field so objectKey still works.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;

public class LocateRequestHeader12 extends LocateRequestHeader {
    private TargetAddress _targetAddr;

    public LocateRequestHeader12(TargetAddress targetAddr) {
	this(RequestId.next(), targetAddr);
    }

    public LocateRequestHeader12(int requestId, TargetAddress targetAddr) {
	super(requestId, targetAddr.getObjectKey());
	_targetAddr = targetAddr;
    }

    public final TargetAddress getTargetAddress() {
	return _targetAddr;
    }

    public final void setTargetAddress(TargetAddress targetAddr) {
	_targetAddr = targetAddr;
	// Keeps objectKey() consistent with the new address, as the constructor does.
	_objectKey = _targetAddr.getObjectKey();
    }

    public static final LocateRequestHeader read(InputStream in) {
	int rid = in.read_long();
	TargetAddress targetAddr = TargetAddress.read(in);

	return new LocateRequestHeader12(rid, targetAddr);
    }

    public final void write(OutputStream out) {
	out.write_long(_requestId);
	// Only the id and the target address are written; the copied key is not written separately.
	_targetAddr.write(out);
    }

}
