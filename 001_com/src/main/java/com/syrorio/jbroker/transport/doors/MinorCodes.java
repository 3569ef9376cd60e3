/*
 * Minor codes for the doors transport, each derived from a small index and the base 3968 through
 * the inherited getMinorCode.
 */
package com.syrorio.jbroker.transport.doors;

/**
 * List of minor codes for Doors transport
 */

public final class MinorCodes extends com.syrorio.jbroker.util.MinorCodes {

    private MinorCodes() {
    }

    private static final int getMinorCode(int n) {
        return getMinorCode(n, 3968);
    }

    // COMM_FAILURE
    static final int UNABLE_TO_CONTACT = getMinorCode(1);
    static final int DOOR_CALL_ERROR = getMinorCode(2);

    // UNKNOWN
    static final int NO_RESPONSE = getMinorCode(1);
};
