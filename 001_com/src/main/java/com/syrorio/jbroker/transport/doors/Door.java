/*
 * Wraps a native door descriptor held as an int, which only the factories can produce: createDoor
 * registers a DoorServer callback and getDoor opens a door already published at a file path.
 * publishDoor(File) creates the file if it is absent, then hands its path to the native publish
 * call. call sends a byte array through the descriptor and returns the reply bytes.
 */
package com.syrorio.jbroker.transport.doors;

import com.syrorio.jbroker.orb.LibJBroker;
import com.syrorio.jbroker.util.FileUtil;

import java.io.File;

/**
 * door interface between Solaris and the JVM
 */
public class Door {
    /**
     * Descriptor given to doorCall on every call; fixed at construction.
     */
    private final int _did;

    static {
        // Runs at class initialization, before any native method below can be used.
        LibJBroker.loadLibrary();
    }

    public static final int DOOR_UNREF = 1;
    public static final int DOOR_PRIVATE = 2;

    public static Door createDoor(DoorServer server, int threads, int attributes)
            throws DoorException {
        return new Door(doorCreate(server, threads, attributes));
    }

    public static Door getDoor(File file) throws DoorException {
        return new Door(openDoor(file.getPath()));
    }

    public void publishDoor(File file) throws DoorException {
        if (!file.exists()) {
            FileUtil.createFile(file);
        }
        publishDoor(file.getPath());
    }

    private Door(int did) {
        _did = did;
    }

    public native void revoke() throws DoorException;

    public byte[] call(byte[] data, int size) throws DoorException {
        // The whole array length goes as the data size, and size is passed through unchanged.
        return doorCall(_did, data, data.length, size);
    }

    private static native int doorCreate(DoorServer server, int threads,
            int attributes)
            throws DoorException;

    private static native int openDoor(String name) throws DoorException;

    private static native byte[] doorCall(int did, byte[] data, int dataSize,
            int size) throws DoorException;

    public native void publishDoor(String name) throws DoorException;

    public static native boolean isValid(String name);
}
