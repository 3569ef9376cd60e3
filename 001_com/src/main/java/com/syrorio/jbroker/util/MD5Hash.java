/*
 * Wraps one MD5 MessageDigest to hash a byte array, several byte arrays or several strings in
 * sequence, and can fold the last four digest bytes into an int. Each method resets the digest
 * after use, so the next call starts fresh. Because all methods share that one digest, calls on
 * one instance must not overlap.
 */
package com.syrorio.jbroker.util;

import java.security.MessageDigest;

public class MD5Hash {
    public MD5Hash() {
	try {
	    this._md = MessageDigest.getInstance("MD5");
	}
        catch(Exception ex) {
            throw new org.omg.CORBA.INTERNAL("unable to get MD5 Message Digest instance");
        }
    }
    public final byte[] computeHash(byte[] array) {
	byte[] _d = this._md.digest(array);
	this._md.reset();
        return _d;
    } 
    /**
     * Arrays are fed in order, so the result equals the hash of their concatenation; e.g.
     * {"ab","c"} and {"a","bc"} give the same digest.
     */
    public final byte[] computeHash(byte[][] arrayOfB) {
	for(int i=0; i < arrayOfB.length; i++)
	    this._md.update(arrayOfB[i]);
        byte[] _d = this._md.digest();
	this._md.reset();
        return _d;
    }
    public final byte[] computeHash(String[] arrayOfS) {
	for(int i=0; i < arrayOfS.length; i++)
	    this._md.update(arrayOfS[i].getBytes());
        byte[] _d = this._md.digest();
        this._md.reset();
        return _d;
    }
    public final int computeHashLSB(byte[][] arrayOfB) {
	byte[] _d = computeHash(arrayOfB);
        return getLSBs(_d);
    }
    public final int computeHashLSB(String[] strings) {
        byte[] _d = computeHash(strings);
        return getLSBs(_d);
    }
    /**
     * Reads the last four digest bytes big-endian, and the masks stop negative bytes from
     * sign-extending; e.g. bytes 0x80 0x00 0x00 0x01 give 0x80000001.
     */
    private final int getLSBs(byte[] _d) {
        int i = _d.length - 4;
	return ((_d[i++] << 24) & 0xFF000000) |
            ((_d[i++] << 16) & 0x00FF0000) |
            ((_d[i++] << 8 ) & 0x0000FF00) |
            (_d[i++] & 0x000000FF);
    }
    public final int computeHashLSB(byte[] array) {
	byte[] _d = this._md.digest(array);
        this._md.reset();
        return getLSBs(_d);
    }
    public final int computeHashLSB(String instring) {
        return computeHashLSB(instring.getBytes());
    }
    /**
     * Prints the int formed from all command-line arguments hashed together as one sequence.
     */
    public static void main(String args[]) {
	MD5Hash hasher = new MD5Hash();
        System.out.println(hasher.computeHashLSB(args));
    }
    private MessageDigest _md;
}
