/*
 * Builds and parses GSS tokens laid out as a 0x60 tag, a DER length, the mechanism OID in DER,
 * then the caller's data. create sizes the array exactly with getDERLengthSize and then fills the
 * length bytes with writeDERLength, so those two helpers must agree on how many bytes a length
 * takes. extract relies on verifyTokenHeader, which skips the tag and length, checks the OID and
 * returns the offset where the data begins.
 */
package com.syrorio.jbroker.util.security;

import java.io.IOException;

/**
 *
 * @see			GSSExportedName
 */
public class GSSTokenFormat {
    
    /**
     * Write the specified data to a new byte array using the GSS
     * token format.
     *
     * @param		mechOID OID of the mechanism
     * @param		data data to format
     * @return		the formatted data
     */
    public static byte[] create(ObjectIdentifier mechOID, byte[] data) throws IOException {
        byte[] mechOIDData = mechOID.getDER();
        // Tag byte plus length field plus OID plus data; for example, an 11-byte OID and 100 bytes
        // of data give a body of 111, which is under 128, so the array is 1 + 1 + 111 = 113 bytes.
        byte[] result = new byte[1 + getDERLengthSize(mechOIDData.length + data.length) + mechOIDData.length + data.length];
        
        int index = 0;
        
        // Token tag
        result[index++] = 0x60;
        
        // Lengths
        index = writeDERLength(result, index, mechOIDData.length + data.length);
        
        // OIDs
        System.arraycopy(mechOIDData, 0, result, index, mechOIDData.length);
        
        index += mechOIDData.length;
        
        // Data
        System.arraycopy(data, 0, result, index, data.length);
        
        return result;
    }
    
    /**
     * Extract the selected data from the specified GSS token
     * data.
     *
     * @param		mechOID OID of the mechanism
     * @param		tokenData GSS formatted data
     * @return		the data from the GSS formatted data
     */
    public static byte[] extract(ObjectIdentifier mechOID, byte[] tokenData) {
        byte[] result = null;
        
        try {
            // Any failure here, such as a bad header or an index past the end of a short array, is
            // caught below, so extract returns null after printing the trace.
            int index = verifyTokenHeader(mechOID, tokenData);
            
            result = new byte[tokenData.length - index];
            
            // Data
            System.arraycopy(tokenData, index, result, 0, tokenData.length - index);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        
        return result;
    }
    
    private static int verifyTokenHeader(ObjectIdentifier mechOID, byte[] tokenData) throws IOException {
        int index = 0;
        int len;
        
        byte[] data;
        
        if (tokenData[index++] != 0x60) {
            throw new IOException("Defective Token: no 0x60 found");
        }
        
        // Ignored length.
        len = getDERLengthSize(readDERLength(tokenData, index));
        // The declared length is decoded only to learn how many bytes it takes and is never
        // checked against the array; for 0x81 0x90 it decodes to 144, whose size is 2, so index
        // moves from 1 to 3.
        index += len;
        
        if (tokenData[index] != 0x06) {
            throw new IOException("Defective Token: no 0x06 found");
        }
        
        data = new byte[tokenData.length - index];
        
        System.arraycopy(tokenData, index, data, 0, tokenData.length - index);
        
        if (!ObjectIdentifier.getOID(data).equals(mechOID)) {
            throw new IOException("Defective token: oid mismatch");
        }
        
        // The data starts right after the OID; the expected OID's encoding has the same length as
        // the received one, since the two compared equal.
        index += mechOID.getDER().length;
        
        return index;
    }
    
    /**
     * Counts the whole DER length field, including its first byte; 200 needs 0x81 followed by one
     * byte, so the result is 2.
     */
    private static int getDERLengthSize(int len) {
        if (len < 128) {
            return 1;
        } else if (len < 256) {
            return 2;
        } else if (len < 65536) {
            return 3;
        } else if (len < (1 << 24)) {
            return 4;
        } else {
            return 5;
        }
    }
    
    /**
     * A byte with the top bit set gives the count of big-endian bytes that follow; 0x82 0x01 0x2C
     * reads as 300.
     */
    private static int readDERLength(byte[] data, int index) {
        int result = 0;
        byte b = data[index++];
        
        if ((b & 0x80) == 0x80) {
            int len = b & 0x7f;
            
            while (len != 0) {
                result = (result << 8) + (data[index++] & 0xff);
                len--;
            }
        } else {
            result = b;
        }
        
        return result;
    }
    
    private static int writeDERLength(byte[] data, int index, int len) {
        if (len < 128) {
            data[index++] = (byte) len;
        } else {
            // 0x80 plus the number of bytes that follow; for 300 the size is 3, so this writes
            // 0x82, then 0x01 and 0x2C.
            data[index++] = (byte) (0x80 + getDERLengthSize(len) - 1);
            
            if (len >= (1 << 24)) {
                data[index++] = (byte) (len >> 24);
            }
            
            if (len >= 65536) {
                data[index++] = (byte) ((len >> 16) & 0xff);
            }
            
            if (len >= 256) {
                data[index++] = (byte) ((len >> 8) & 0xff);
            }
            
            data[index++] = (byte) (len & 0xff);
        }
        
        return index;
    }
}
