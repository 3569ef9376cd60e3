/*
 * Holds the request id and object key of a GIOP LocateRequest; before 1.2 the key is written after
 * the id as a long length and its octets, while 1.2 and later use the TargetAddress subclass.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;

import org.omg.CORBA.MARSHAL;

public class LocateRequestHeader {
    protected int _requestId;
    protected byte[] _objectKey;

    public LocateRequestHeader(byte[] objectKey) {
	// Takes a fresh id from RequestId.next.
	this(RequestId.next(), objectKey);
    }

    public LocateRequestHeader(int requestId, byte[] objectKey) {
	_requestId = requestId;
	_objectKey = objectKey;
    }

    public final int requestId() {
	return _requestId;
    }

    public final byte[] objectKey() {
	return _objectKey;
    }

    /**
     * Minor 2 or higher wraps the key in a key-only TargetAddress for the 1.2 form; major is not
     * checked.
     */
    public static LocateRequestHeader create(byte[] objectKey, int major, int minor) {
	return minor >= 2 ? new LocateRequestHeader12(new TargetAddress(objectKey)) :
			    new LocateRequestHeader(objectKey);
    }

    public static LocateRequestHeader read(InputStream in, int major, int minor) {
	return minor >= 2 ? LocateRequestHeader12.read(in) :
				read(in);
    }

    public static LocateRequestHeader read(InputStream in) {
	int requestId = in.read_long();
	int keyLength = in.read_long();
	// A negative length raises MARSHAL before any array is allocated.
	if (keyLength < 0)
	    throw new MARSHAL("invalid object key length");
	byte[] objectKey = new byte[keyLength];
	in.read_octet_array(objectKey, 0, objectKey.length);

	return new LocateRequestHeader(requestId, objectKey);
    }

    public void write(OutputStream out) {
	out.write_long(_requestId);
	out.write_long(_objectKey.length);
	out.write_octet_array(_objectKey, 0, _objectKey.length);
    }

}
