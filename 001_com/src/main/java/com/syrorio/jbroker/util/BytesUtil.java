package com.syrorio.jbroker.util;

import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * This class provides the utility functions to manipulate a byte array.
 */
public class BytesUtil
{
    private static char[] _hexChars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static void dump(OutputStream out, byte[] buf) 
    {
        dump(new PrintWriter(out), buf, 0, buf.length);
    }
    
    
    public static void dump(OutputStream out, byte[] buf, int len) 
    {
        dump(new PrintWriter(out), buf, 0, len);
    }


    public static void dump(OutputStream out, byte[] buf, int off, int len) 
    {
        dump(new PrintWriter(out), buf, off, len);
    }

    
    public static void dump(PrintWriter out, byte[] buf) 
    {
        dump(out, buf, 0, buf.length);
    }

    
    public static void dump(PrintWriter out, byte[] buf, int len) 
    {
        dump(out, buf, 0, len);
    }

    
    /**
     * Write a byte array out to a PrintWriter using a hex/character dump format. 
     */
    public static void dump(PrintWriter out, byte[] buf, int off, int len) 
    {
        // The row label is padded to the digit count of len; len 300 gives width 3.
        int maxArraySize = new Integer(len).toString().length();

        for (int i = 0, k = 0; i < len; i++) 
        {
            if (i%16 == 0) 
            {
                // Labels count rows (0, 1, 2...), not byte offsets.
                String prefix = "" + (k++);
                prefix = StringUtil.pad(prefix, maxArraySize, ' ', false);
                out.print(prefix + " : ");
            }

            // off shifts only where bytes are read. Row labels and grouping always start from
            // zero.
            byte b = buf[i+off];

            //
            // Get the ms and ls nibbles.
            //
            int ms = b & 0x000000F0;
            // Masking after the byte is sign-extended to int still yields 0..240 and 0..15, so
            // negative bytes give indexes 0..15. Byte -1 prints as FF.
            int ls = b & 0x0000000F;

            //
            // Shift the nibbles down to values 0-15 and print them as hex digits.
            //
            ms = (ms & 0x000000F0) >>> 4;
            ls = (ls & 0x0000000F) >>> 0;

            out.print(_hexChars[ms]);
            out.print(_hexChars[ls]);

            // A space after every fourth byte splits the 16 hex pairs into four groups.
            if (((i != 0) && ((i+1)%4 == 0))) out.print(' ');

            // Check if we've read 16 bytes; if so then print charmap
            if (i != 0 && (i+1)%16 == 0) 
            {
                out.print(' ');
                printChars(buf, i-15+off, 16, out);
                out.println();
            }
        }

        int remainder = len % 16;
        if (remainder != 0) 
        {
            // Each missing byte is padded with two spaces, plus the group space, so the character
            // column lines up. len 20 leaves 4 bytes in the last row and pads 12 slots.
            for (int k = remainder; k < 16; k++) 
            {
                out.print("  ");
                if (k != 0 && (k+1)%4 == 0) 
                {
                    out.print(' ');
                }
            }

            out.print(' ');
            printChars(buf, len - remainder + off, remainder, out);
            out.println();
        }

        out.flush();
    }


    /**
     * Write an array of bytes to a PrintWriter out; 
     * this is used in printing out the printable characters part of a hex/character dump.
     */
    static void printChars(byte buf[], int i, int len, PrintWriter out) 
    {
        for (int j = i, stop = i + len; j < stop; j++) 
        {
            boolean canShow = true;
            // The cast sign-extends, so bytes 0x80-0xFF are classified as chars U+FF80-U+FFFF. The
            // printed char below uses the unsigned value.
            switch (Character.getType((char)buf[j])) 
            {
            case Character.UPPERCASE_LETTER:        // Lu
            case Character.LOWERCASE_LETTER:        // Ll
            case Character.ENCLOSING_MARK:          // Me
            case Character.DECIMAL_DIGIT_NUMBER:    // Nd
            case Character.MATH_SYMBOL:             // Sm
            case Character.OTHER_PUNCTUATION:       // Po
            case Character.CURRENCY_SYMBOL:         // Sc
            case Character.MODIFIER_LETTER:         // Lm
            case Character.SPACE_SEPARATOR:         // Zs
            case Character.CONNECTOR_PUNCTUATION:   // Pc
            case Character.DASH_PUNCTUATION:        // Pd
            case Character.START_PUNCTUATION:       // Ps
            case Character.END_PUNCTUATION:         // Pe
            case Character.LETTER_NUMBER:           // Nl
            case Character.OTHER_SYMBOL:            // So
            case Character.MODIFIER_SYMBOL:         // Sk
                // Any printable char should be shown...
                break;

            default:
                canShow = false;
                break;
            }

            if (canShow) 
            {
                int uc = buf[j] & 0x000000FF;
                out.print((char)uc);
            } else {
                out.print('.');
            }
        }  // for
    } // printChars


    public static boolean equal(byte[] bytes1, byte[] bytes2)
    {
        boolean result = false;
        // Arrays are equal only with the same length and identical bytes in order. Two empty
        // arrays are equal.
        if (bytes1.length == bytes2.length)  
        {
            for (int i = 0;  i < bytes1.length; i++)  
            {
                if (bytes1[i] != bytes2[i])  
                    return false;
            }
            result = true;
        }
        return result;
    }
    
    public static final byte[] toHexBytes(byte[] bytes) 
    {
        int k = 0, l = 0;
        // Each input byte gives two ASCII uppercase hex digits; {0x1F, -1} gives the bytes of
        // "1FFF".
        byte[] hex = new byte[bytes.length*2];

        for(k = 0; k < bytes.length; k++) 
        {
            byte b = bytes[k];
            hex[l++] = (byte)_hexChars[(b >> 4) & 0xF];
            hex[l++] = (byte)_hexChars[b & 0xF];
        }
        return hex;
    }
    
    
    public static int hashCode(byte[] value)
    {
        // Sums up to the first 10 bytes as signed values, so later bytes never affect the hash.
        // {1, 2, -3} hashes to 0.
        int len = Math.min(value.length, 10);  // Only hash upto 10 bytes.
        int h = 0;
        for (int i = 0; i < len; i++) 
        {
            h += value[i];
        }
        return h;
    }
}
