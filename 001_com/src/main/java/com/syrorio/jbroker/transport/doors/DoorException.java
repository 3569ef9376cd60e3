/*
 * IOException subtype carrying a message for failed native door operations.
 */
package com.syrorio.jbroker.transport.doors;

import java.io.IOException;

/**
 * exception mirroring door_xxx errors
 */
public class DoorException extends IOException {
    public DoorException(String message) {
        super(message);
    }
}
