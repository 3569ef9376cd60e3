package com.syrorio.jbroker.transport.doors;

/**
 * This is a holder class used to return byte buffer from door_call
 */
public final class DoorCallResult {
    /**
     * Holds the array as given, without copying; getSize() is the count of valid bytes, which may
     * be less than the array length.
     */
    private byte[] _result;
    private int _resultSize;

    public DoorCallResult(byte[] result, int size) {
        _result = result;
        _resultSize = size;
    }

    public int getSize() {
        return _resultSize;
    }

    public byte[] getBytes() {
        return _result;
    }
}
