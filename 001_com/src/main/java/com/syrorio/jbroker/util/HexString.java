package com.syrorio.jbroker.util;

/**
 * Implements the SHA (Secure Hash Algorithm); the resulting digest is
 * XORed with a fixed key before conversion to a hex string.
 */
final class HexString {
    /**
     * Update the hash value with another byte.
     */
    private void update(int data8b) {
        int index = getWordIndex();
        // Bytes fill each word big-endian: count 0 gives shift 24 and count 3 gives 0.
        int shift = (~_count & 0x03) << 3;

        // The target byte is cleared before the new byte is or-ed in.
        _b[index] = (_b[index] & ~(0xff << shift)) | (data8b & 0xff) << shift;
        // Checked before the increment, so this fires on the 64th byte of a block.
        if ((_count & 0x3f) == (64 - 1)) doBlock();
        ++_count;
    }

    /**
     * Hash the given bytes and return the first 12 bytes of the keyed
     * digest as a dash-separated hex string.
     */
    synchronized String getHexString(byte[] buf) {
        // Synchronized because all hash state lives in instance fields and is reset on every call.
        int data = buf.length;
        int ii = 0;

        // Reset the SHA value.
        _aa = 0x67452301;
        // SHA-1 initial chaining values.
        _bb = 0xefcdab89;
        _cc = 0x98badcfe;
        _dd = 0x10325476;
        _ee = 0xc3d2e1f0;
        _count = 0;
        for (int jj = 0; jj < 80; ++jj)
            _b[jj] = 0;

        while (data > 0 && (_count & 0x03) != 0) {
            update(buf[ii++]);
            --data;
        }

        while (data >= 4) {
            // Four bytes form one big-endian word, e.g. 01 02 03 04 gives 0x01020304.
            _b[getWordIndex()] = (buf[ii++] & 0xff) << 24 |
                    (buf[ii++] & 0xff) << 16 |
                    (buf[ii++] & 0xff) << 8 |
                    (buf[ii++] & 0xff) << 0;
            _count += 4;
            // Each 64 bytes (16 words) complete a block, which is compressed here.
            if ((_count & 0x3f) == 0)
                doBlock();
            data -= 4;
        }

        while (data > 0) {
            update(buf[ii++]);
            --data;
        }

        // Only the first 12 of the 20 digest bytes are used: 24 hex digits in three dash-separated
        // groups of 8.
        return toHexString(digest(), 12, "-");
    }

    /*
     * Convert the byte array argument into a hex string.
     *
     * @param   the byte array to convert to a string.
     * @param   the number of bytes to use in the conversion.
     * @param   the delimiter inserted every 4 bytes, or null.
     * @return  the hex string made out of the byte array.
     */
    private static String toHexString(byte[] data, int length, String delim) {
        StringBuffer buffer = new StringBuffer();

        for (int ii = 0; ii < length; ++ii) {
            if (ii % 4 == 0 && ii != 0 && delim != null)
                buffer.append(delim);
            // Masking keeps negative bytes in 0..255, and the pad keeps two digits, e.g. 10 prints
            // as "0a".
            int ival = data[ii] & 0xff;
            if (ival < 16)
                buffer.append("0");
            buffer.append(Integer.toHexString(ival));
        }
        return buffer.toString();
    }

    /**
     * Extract the word index from the current count.
     */
    private int getWordIndex() {
        // Gives the word 0..15 within the current 64-byte block, e.g. count 37 gives 9.
        return (_count & 0x3f) >>> 2;
    }

    /*
     * Perform the actual hashing on the current 512-bit input block.
     */
    private void doBlock() {
        // assert _b.length == 80
        int t;

        // Expands the 16 block words to 80 with a one-bit left rotate; _b must hold 80 words.
        for (t = 16; t <= 79; t++) {
            int ww = _b[t - 3] ^ _b[t - 8] ^ _b[t - 14] ^ _b[t - 16];
            _b[t] = ww << 1 | ww >>> 31;
        }

        int A = _aa;
        int B = _bb;
        int C = _cc;
        int D = _dd;
        int E = _ee;

        // Four stages of 20 steps, each stage with its own function and constant.
        for (t = 0; t < 20; t++) {
            int TEMP = (A << 5 | A >>> 27) + ((B & C) | (~B & D)) + E + _b[t] + _kt1;
            E = D;
            D = C;
            C = B << 30 | B >>> 2;
            B = A;
            A = TEMP;
        }

        for (t = 20; t < 40; t++) {
            int TEMP = (A << 5 | A >>> 27) + (B ^ C ^ D) + E + _b[t] + _kt2;
            E = D;
            D = C;
            C = B << 30 | B >>> 2;
            B = A;
            A = TEMP;
        }

        for (t = 40; t < 60; t++) {
            int TEMP = (A << 5 | A >>> 27) + ((B & C) | (B & D) | (C & D)) + E + _b[t] + _kt3;
            E = D;
            D = C;
            C = B << 30 | B >>> 2;
            B = A;
            A = TEMP;
        }

        for (t = 60; t < 80; t++) {
            int TEMP = (A << 5 | A >>> 27) + (B ^ C ^ D) + E + _b[t] + _kt4;
            E = D;
            D = C;
            C = B << 30 | B >>> 2;
            B = A;
            A = TEMP;
        }

        // Int overflow supplies the mod 2^32 addition.
        _aa += A;
        _bb += B;
        _cc += C;
        _dd += D;
        _ee += E;
    }

    /**
     * Final processing after all words are read from the message stream.
     */
    private byte[] digest() {
        // 20 bytes: the five chaining values in big-endian order, then xor-ed with the key.
        byte[] msgDigest = new byte[20];
        // Taken before padding changes _count. The shift is done in int before widening, so the
        // length is exact only below 2^28 bytes.
        long bitlen = _count << 3;

        // Append 1000...with minimum of 1 bit (128) and 8 bits total
        update(0x80);

        // Fill zeros until message length is 56 mod 64 bytes
        while ((this._count & 0x3f) != (512 / 8 - 8))
            update(0x00);

        // Fill last two words with buffer bit length _in bits_
        _b[14] = (int) (bitlen >>> 32);
        // Padding stops 56 bytes into a block, leaving words 14 and 15 for the length. If the 0x80
        // lands past byte 55, the zeros run on into a new block. & ~0 keeps all 32 low bits.
        _b[15] = (int) (bitlen & ~0);

        // Process last block.
        _count += 8;

        // The length words were written directly rather than through update, so the last block is
        // compressed here.
        doBlock();

        // Split result into byte array
        msgDigest[0] = (byte) (this._aa >>> 24);
        msgDigest[1] = (byte) (this._aa >>> 16);
        msgDigest[2] = (byte) (this._aa >>> 8);
        msgDigest[3] = (byte) (this._aa >>> 0);
        msgDigest[4] = (byte) (this._bb >>> 24);
        msgDigest[5] = (byte) (this._bb >>> 16);
        msgDigest[6] = (byte) (this._bb >>> 8);
        msgDigest[7] = (byte) (this._bb >>> 0);
        msgDigest[8] = (byte) (this._cc >>> 24);
        msgDigest[9] = (byte) (this._cc >>> 16);
        msgDigest[10] = (byte) (this._cc >>> 8);
        msgDigest[11] = (byte) (this._cc >>> 0);
        msgDigest[12] = (byte) (this._dd >>> 24);
        msgDigest[13] = (byte) (this._dd >>> 16);
        msgDigest[14] = (byte) (this._dd >>> 8);
        msgDigest[15] = (byte) (this._dd >>> 0);
        msgDigest[16] = (byte) (this._ee >>> 24);
        msgDigest[17] = (byte) (this._ee >>> 16);
        msgDigest[18] = (byte) (this._ee >>> 8);
        msgDigest[19] = (byte) (this._ee >>> 0);

        // XOR the digest with a fixed 4-byte key
        int key = 447899155;
        // Key bytes are taken low-order first, and digest byte jj is xor-ed with brkey[jj % 4].
        byte[] brkey = {(byte) (key & 0xff), (byte) ((key >>> 8) & 0xff),
                (byte) ((key >>> 16) & 0xff), (byte) ((key >>> 24) & 0xff)};
        for (int jj = 0; jj < msgDigest.length; ++jj)
            msgDigest[jj] = (byte) ((msgDigest[jj] ^ brkey[jj % 4]) & 0xff);

        return msgDigest;
    }

    ////////////////////////////////////
    // Private Member Data
    ////////////////////////////////////
    /* Intermediate Hash Value (aa) (Named A Below) */
    private int _aa;
    /* Intermediate Hash Value (bb) (Named B Below) */
    private int _bb;
    /* Intermediate Hash Value (cc) (Named C Below) */
    private int _cc;
    /* Intermediate Hash Value (dd) (Named D Below) */
    private int _dd;
    /* Intermediate Hash Value (ee) (Named E Below) */
    private int _ee;
    /**
     * Holds 16 block words plus 64 expanded words.
     */
    private final int[] _b = new int[80];

    // SHA round constants
    private static final int _kt1 = 0x5a827999;
    private static final int _kt2 = 0x6ed9eba1;
    private static final int _kt3 = 0x8f1bbcdc;
    private static final int _kt4 = 0xca62c1d6;

    private int _count = 0;

    private static final int _countmax = 64;
    private static final int _countmask = _countmax - 1;
}
