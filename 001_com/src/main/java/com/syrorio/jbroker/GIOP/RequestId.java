package com.syrorio.jbroker.GIOP;

/**
 * Hands out the GIOP request ids, positive and unique within the process.
 */
public final class RequestId {
    private static int _lastId = 0;

    private RequestId() {}

    public static synchronized int next() {
	if (_lastId == Integer.MAX_VALUE)
	    _lastId = 0;
	return ++_lastId;
    }

}
