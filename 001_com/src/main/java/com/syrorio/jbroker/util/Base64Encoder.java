/*
 * Wraps standard java.util.Base64 encoding; decode throws IllegalArgumentException on text that is
 * not valid Base64.
 */
package com.syrorio.jbroker.util;

import java.util.Base64;

public class Base64Encoder {
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }
}
