package com.syrorio.jbroker.transport.doors;

/**
 * interface class between the door side and the endpoint calling into it
 */

public interface DoorServer {
    /**
     * Implementations may return null when there is no reply, as DoorsServerEndPoint does.
     */
    public DoorCallResult invoke(byte[] data, int bufferSize);

    public void unreferenced();

    public void setContextClassLoader();
}
