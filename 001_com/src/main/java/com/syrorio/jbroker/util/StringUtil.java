package com.syrorio.jbroker.util;

import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * some useful string methods
 */
public class StringUtil
{
    /**
     * Get string tokens from the <str> string with delimiters set to <delims>.
     * @param str string to tokenize
     * @param delims delimeters
     */
    public static String[] tokens(String str, String delims)
    {
        // A null str yields null, while an empty str yields an empty array.
        String[] tokens = null;
        if (str != null) {
	        StringTokenizer st;
	        if (delims == null)
	            st = new StringTokenizer(str);
	        else
	            st = new StringTokenizer(str, delims);
	        // The count is taken before any token is consumed, so the array fits exactly.
	        tokens = new String[st.countTokens()];
	        for(int i = 0; st.hasMoreTokens(); i++) tokens[i] = st.nextToken();
        }
        return tokens;
    }

    /**
     * Get string tokens from the <str> string with delimiters set to whitespace.
     * @param str string to tokenize
     */
    public static String[] tokens(String str)
    {
        return tokens(str, null);
    }

    /**
     * flatten a string array back into a string
     */
    public static String flatten(String[] args)
    {
        String result = "";
        if (args != null) {
            for(int i = 0; i < args.length; i++) {
                result += args[i];
                // One space between elements and none trailing. A null or empty array gives "".
                if (i != args.length - 1) result += " ";
            }
        }
        return result;
    }

    /**
     * Pad a string.
     * @param str string to pad with <charVal>
     * @param length total length of the string
     * @param charVal character to pad the string with
     * @param toRight pad to the right, otherwise pad to the left
     */
    public static String pad(String str, int length, char charVal, boolean toRight)
    {
        // str must not be null. Strings already at or over length come back unchanged, never
        // truncated. Example: pad("7", 3, '0', false) gives "007".
        int strLen = str.length();
        if (strLen < length) {
            StringBuffer tempBuf = new StringBuffer(str);
            int numToAdd = length - strLen;
            int c = 0;
            while(c < numToAdd) {
                if (toRight) tempBuf.append(charVal);
				else tempBuf.insert(0, charVal);
                c++;
            }
            str = new String(tempBuf);
        }
        return str;
    }

    /**
     * print a string with padding
     */
    public static void print(String str, int length, PrintWriter pw)
    {
        pw.print(str);
        // Pads with spaces up to length; longer strings are printed whole.
        int min = str.length();
        while(min < length) {pw.print(" "); min++;}
    }

    public static boolean equal(String s1, String s2)
    {
        // Two nulls are equal; null and non-null are not.
        if ((s1 == null) != (s2 == null)) return false;
        if (s1 == null) return true;
        return s1.equals(s2);
    }
}
