package com.syrorio.jbroker.security;

/**
 * Security core minor codes
 *
 */
public final class MinorCodes extends com.syrorio.jbroker.util.MinorCodes {
    /**
     * Private constructor keeps objects from being created
     */
    private MinorCodes() {
    }
    /**
     * Every code here passes the same 0x100 to getMinorCode, so n only tells codes apart within
     * this class.
     */
    private static final int getCode(int n) {
        return getMinorCode(n, 0x100);
    }
    /**
     * The client has not been authenticated against the given realm
     */
    public static final int NOT_AUTHENTICATED_AGAINST_REALM = getCode(1);
    /**
     * The client's connection is not protected with the desired
     * cipher
     */
    public static final int NOT_PROTECTED_WITH_EXPECTED_CIPHER = getCode(2);
}
