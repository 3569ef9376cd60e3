// Stand-in for the com.phaos SSL toolkit, working over JSSE and java.security.
package com.phaos.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Vector;

/**
 * The little DER the key classes need: one tag-length-value, and the INTEGERs of a SEQUENCE.
 */
final class Der
{
    static byte[] tlv(int tag, byte[] value)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = value.length;
        if (len < 128)
        {
            out.write(len);
        }
        else
        {
            int n = len > 0xFFFF ? (len > 0xFFFFFF ? 4 : 3) : (len > 0xFF ? 2 : 1);
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--)
            {
                out.write(len >>> (8 * i));
            }
        }
        out.write(value, 0, len);
        return out.toByteArray();
    }

    /**
     * Reads a SEQUENCE that holds only INTEGERs, such as a PKCS#1 or OpenSSL DSA private key.
     */
    static BigInteger[] integers(byte[] der) throws IOException
    {
        int[] pos = { 0 };
        if (tag(der, pos) != 0x30)
        {
            throw new IOException("not a DER sequence");
        }
        int end = length(der, pos);
        end += pos[0];
        if (end != der.length)
        {
            throw new IOException("bad DER sequence length");
        }
        Vector values = new Vector();
        while (pos[0] < end)
        {
            if (tag(der, pos) != 0x02)
            {
                throw new IOException("not a DER integer");
            }
            int len = length(der, pos);
            if (len == 0 || pos[0] + len > end)
            {
                throw new IOException("bad DER integer length");
            }
            byte[] value = new byte[len];
            System.arraycopy(der, pos[0], value, 0, len);
            pos[0] += len;
            values.addElement(new BigInteger(value));
        }
        BigInteger[] result = new BigInteger[values.size()];
        values.copyInto(result);
        return result;
    }

    private static int tag(byte[] der, int[] pos) throws IOException
    {
        if (pos[0] >= der.length)
        {
            throw new IOException("DER data too short");
        }
        return der[pos[0]++] & 0xFF;
    }

    private static int length(byte[] der, int[] pos) throws IOException
    {
        int b = tag(der, pos);
        if (b < 128)
        {
            return b;
        }
        int n = b & 0x7F;
        if (n == 0 || n > 3)
        {
            throw new IOException("unsupported DER length");
        }
        int len = 0;
        for (int i = 0; i < n; i++)
        {
            len = (len << 8) | tag(der, pos);
        }
        return len;
    }
}
