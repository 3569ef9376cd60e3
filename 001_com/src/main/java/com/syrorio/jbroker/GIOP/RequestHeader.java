/*
 * Holds and marshals the GIOP 1.0/1.1 request header. create draws a fresh id from RequestId and
 * picks the layout from the profile's version, while read(in, major, minor) picks it from the
 * message's version. Both choose RequestHeader12 for minor 2 or higher. read and write here must
 * keep the same field order.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;

import org.omg.CORBA.MARSHAL;

/**
 * The header of a GIOP Request message. This class has the GIOP 1.0/1.1
 * layout: service contexts, request id, response expected, object key,
 * operation and an empty requesting principal. {@link RequestHeader12}
 * has the GIOP 1.2 layout.
 */
public class RequestHeader {
    protected int _requestId;
    protected final boolean _responseExpected;
    protected byte[] _objectKey;
    protected final String _operation;
    protected ServiceContextList _serviceContextList;

    public RequestHeader(int requestId, boolean responseExpected, byte[] objectKey,
			 String operation, ServiceContextList serviceContextList) {
	_requestId = requestId;
	_responseExpected = responseExpected;
	_objectKey = objectKey;
	_operation = operation;
	_serviceContextList = serviceContextList;
    }

    public final int requestId() {
	return _requestId;
    }

    public final void requestId(int requestId) {
	_requestId = requestId;
    }

    public final boolean responseExpected() {
	return _responseExpected;
    }

    public final byte[] objectKey() {
	return _objectKey;
    }

    public final String operation() {
	return _operation;
    }

    public final ServiceContextList serviceContextList() {
	return _serviceContextList;
    }

    public final void serviceContextList(ServiceContextList serviceContextList) {
	_serviceContextList = serviceContextList;
    }

    /**
     * Creates the list lazily, so a header built with a null list can still take contexts.
     */
    public final void addServiceContext(ServiceContext context) {
	if (_serviceContextList == null)
	    _serviceContextList = new ServiceContextList();
	_serviceContextList.add(context);
    }

    public static RequestHeader create(String operation, IOPProfile profile,
				       boolean responseExpected,
				       ServiceContextList serviceContextList) {
	int requestId = RequestId.next();
	// MessageHeader.getMinor caps the profile's minor version at 2, so a profile claiming 1.5
	// still gets the 1.2 layout carrying the profile's target address. Versions below 1.2 send
	// only the raw object key.
	return MessageHeader.getMinor(profile.minorVersion()) >= 2 ?
		new RequestHeader12(requestId, responseExpected, profile.getTargetAddress(),
				    operation, serviceContextList) :
		new RequestHeader(requestId, responseExpected, profile.objectKey(),
				  operation, serviceContextList);
    }

    /**
     * Only minor decides the layout; major is not consulted.
     */
    public static RequestHeader read(InputStream in, int major, int minor) {
	return minor >= 2 ? RequestHeader12.read(in) :
				read(in);
    }

    public static RequestHeader read(InputStream in) {
	ServiceContextList serviceContextList = ServiceContextList.read(in);
	int requestId = in.read_long();
	boolean responseExpected = in.read_boolean();
	int keyLength = in.read_long();
	// A negative length would make the array allocation throw NegativeArraySizeException; checking
	// first reports it as a CORBA MARSHAL error instead.
	if (keyLength < 0)
	    throw new MARSHAL("invalid object key length");
	byte[] objectKey = new byte[keyLength];
	in.read_octet_array(objectKey, 0, objectKey.length);
	// The operation name is followed by the requesting principal, a length-prefixed octet
	// sequence. Reading its length and advancing the cursor by that amount skips its bytes.
	String operation = in.read_string();
	// skip the requesting principal
	in.advanceCursor(in.read_long());

	return new RequestHeader(requestId, responseExpected, objectKey,
				 operation, serviceContextList);
    }

    public void write(OutputStream out) {
	ServiceContextList.write(_serviceContextList, out);
	out.write_long(_requestId);
	out.write_boolean(_responseExpected);
	// The key is written as a CDR octet sequence, its length as a long and then the bytes,
	// matching what read expects.
	out.write_long(_objectKey.length);
	out.write_octet_array(_objectKey, 0, _objectKey.length);
	out.write_string(_operation);
	// empty requesting principal
	out.write_long(0);
    }

}
