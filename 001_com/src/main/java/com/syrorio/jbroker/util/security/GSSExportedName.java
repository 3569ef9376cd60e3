package com.syrorio.jbroker.util.security;

import java.io.IOException;

/**
 * The exported name formatter.
 *
 * <br>0x0401 - two-byte token ID
 * <br>two-octet length of mech-oid field
 * <br>mech-oid field
 * <br>four-octet length of name field
 * <br>name field
 *
 * @see			GSSTokenFormat
 */
public class GSSExportedName {
    
    /**
     * Debugging flag.
     */
    private static final boolean _debug = false;
    
    /**
     * Creates an exported name using the specified mechanism OID and
     * and the given name.
     *
     * <p>The structure of an exported name object is as follows:</p>
     * <br>2: two-octet length of mech-oid (L)
     * <br>L: mech-oid in DER
     * <br>4: four-octet length of token name (t)
     * <br>t: token name
     *
     * <p>This routine assumes that the mech-oid length is less than 65536.</p>
     *
     * @param		mechOID the mechanism OID
     * @param		name the token name
     * @return		a byte array containing the exported name
     * @exception	IOException thrown if the given OID cannot be DER encoded
     */
    public static final byte[] create(ObjectIdentifier mechOID, byte[] name) throws IOException {
        byte[] mechOIDData = mechOID.getDER();
        
        // Layout is 2-byte token ID, 2-byte OID length, OID DER, 4-byte name length, then the
        // name. An 11-byte OID with a 5-byte name gives 4+11+4+5 = 24 bytes.
        byte[] exportBytes = new byte[4 + mechOIDData.length + 4 + name.length];
        
        int index = 0;
        
        // First byte is 0x04 and second byte is 0x01.
        exportBytes[index++] = (byte) 0x04;
        exportBytes[index++] = (byte) 0x01;
        
        // Next two bytes are the length of the mech-oid (max 65535).
        exportBytes[index++] = (byte) ((mechOIDData.length >> 8) & 0xff);
        // Big-endian, so 11 is written as 0x00 0x0B. Only the low 16 bits are written, so the OID
        // DER must be under 65536 bytes.
        exportBytes[index++] = (byte) (mechOIDData.length & 0xff);
        
        System.arraycopy(mechOIDData, 0, exportBytes, index, mechOIDData.length);
        
        index += mechOIDData.length;
        
        int nameLength = name.length;
        
        // Four-byte big-endian length, so 300 is written as 0x00 0x00 0x01 0x2C.
        exportBytes[index++] = (byte) ((nameLength >> 24) & 0xff);
        exportBytes[index++] = (byte) ((nameLength >> 16) & 0xff);
        exportBytes[index++] = (byte) ((nameLength >> 8) & 0xff);
        exportBytes[index++] = (byte) ((nameLength) & 0xff);
        
        System.arraycopy(name, 0, exportBytes, index, nameLength);
        
        return exportBytes;
    }
    
    /**
     * Extracts the token name from the given exported name and verifies
     * that the given OID matches the extracted OID.
     *
     * @param		mechOID the mechanism OID
     * @param		name the exported name
     * @return		a byte array containing the token name
     * @exception	IOException thrown if the exported name does not start
     *					with 0x0401, if the extracted OID does not match
     *					the given OID, or if the lengths are invalid
     */
    public static final byte[] extract(ObjectIdentifier mechOID, byte[] name) throws IOException {
        // Check that the first two bytes are 0x04 and 0x01.
        if (name[0] != 0x04 || name[1] != 0x01) {
            throw new IOException("invalid exported name: 0x0401 not found");
        }
        
        // Now followed by the length of mech OID (2 bytes; max 65535).
        int mechOIDLen = ((name[2] & 0xff) << 8) + (name[3] & 0xff);
        
        // Ensures the OID and the 4-byte name length lie inside the array before either is read.
        // Bytes 0 to 3 are read earlier, so inputs under four bytes end in
        // ArrayIndexOutOfBoundsException.
        if (name.length < 4 + mechOIDLen + 4) {
            throw new IOException("invalid exported name: invalid length");
        }
        
        // Now verify that the two oids match.
        byte[] mechOIDData = new byte[mechOIDLen];
        
        System.arraycopy(name, 4, mechOIDData, 0, mechOIDLen);
        
        // OIDs are compared by decoded value, not by raw bytes.
        ObjectIdentifier actualMechOID = ObjectIdentifier.getOID(mechOIDData);
        
        if (!actualMechOID.equals(mechOID)) {
            throw new IOException(
                "oid mismatch: expected = " +
                    mechOID +
                    "; received = " +
                    actualMechOID);
        }
        
        // Finally, the rest of the bytes are the token name. First
        // four bytes are the length of the token name.
        int index = 4 + mechOIDLen;
        
        // Big-endian four-byte name length that mirrors create().
        int len =
            ((name[index] & 0xff) << 24) +
            ((name[index + 1] & 0xff) << 16) +
            ((name[index + 2] & 0xff) << 8) +
            (name[index + 3] & 0xff);
        index += 4;
        
        // The total must match exactly, so trailing bytes are rejected as well as missing ones.
        if (name.length != 4 + mechOIDLen + 4 + len) {
            throw new IOException("invalid exported name: invalid oid length");
        }
        
        // After the exact-length check, name.length - index equals len.
        byte[] result = new byte[name.length - index];
        
        System.arraycopy(name, index, result, 0, name.length - index);
        
        return result;
    }
}
