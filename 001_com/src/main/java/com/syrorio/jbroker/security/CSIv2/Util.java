/*
 * Holds static helpers for CSIv2 encoding: UTF-8 string conversion, CDR octet sequences prefixed
 * with a long length, and DER bytes of an object identifier. The UTF-8 helpers rethrow encoding
 * errors as checked exceptions.
 */
package com.syrorio.jbroker.security.CSIv2;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.security.ObjectIdentifier;

import java.io.ByteArrayOutputStream;

import org.omg.CORBA.MARSHAL;

class Util implements Constants {
    private static final boolean _debug = false;

    static String getUTF8String(byte[] utf8) throws Exception {
        return new String(utf8, "UTF8");
    }

    static byte[] getUTF8Bytes(String s) throws Exception {
        return s.getBytes("UTF8");
    }

    static byte[] readBytes(InputStream is) {
        int size = is.read_long();
        if (size < 0) {
            throw new MARSHAL("invalid octet sequence length: " + size);
        }
        // The buffer is capped at 8192 bytes, so a large declared length does not allocate its
        // full size up front; output grows only as data is read. A size of 0 returns an empty
        // array. A size of 20000 reads 8192, 8192, then 3616.
        byte[] chunk = new byte[Math.min(size, 8192)];
        if (size == chunk.length) {
            is.read_octet_array(chunk, 0, size);
            return chunk;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
        int remaining = size;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            is.read_octet_array(chunk, 0, n);
            bos.write(chunk, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    /**
     * Writes the same length-prefixed layout that `readBytes` expects.
     */
    static void writeBytes(byte[] b, OutputStream os) {
        os.write_long(b.length);
        os.write_octet_array(b, 0, b.length);
    }

    /**
     * Returns null if DER encoding fails, after printing the stack trace.
     */
    static byte[] getDER(ObjectIdentifier oid) {
        byte[] der = null;
        try {
            der = oid.getDER();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return der;
    }
}
