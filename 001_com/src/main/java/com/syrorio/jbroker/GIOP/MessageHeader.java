package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.OutputStream;

/**
 * The 12 byte GIOP message header: the magic "GIOP", the version
 * (major, minor), the flags (bit 0 byte order, bit 1 more fragments),
 * the message type and the size of the message following the header.
 */
public class MessageHeader {
    protected final byte _messageType;

    public MessageHeader(byte messageType) {
	_messageType = messageType;
    }

    public static boolean getEndian(byte[] message) {
	return (message[6] & 1) != 0;
    }

    public static int getMessageLength(byte[] message, boolean endian) {
	return GiopUtil.readInt(message, endian, 8);
    }

    public static int getTotalMessageLength(byte[] message, boolean endian) {
	return 12 + getMessageLength(message, endian);
    }

    public static int getTotalMessageLength(byte[] message) {
	return getTotalMessageLength(message, getEndian(message));
    }

    public static boolean moreFragments(byte[] message) {
	return (message[6] & 2) != 0;
    }

    public static void noMoreFragments(byte[] message) {
	message[6] &= ~2;
    }

    public static byte messageType(byte[] message) {
	return message[7];
    }

    // the highest GIOP version spoken is 1.2
    public static byte getMajor(byte major) {
	return major > 1 ? (byte)1 : major;
    }

    public static byte getMinor(byte minor) {
	return minor > 2 ? (byte)2 : minor;
    }

    /**
     * Writes the message header; the message size is left as zero for
     * the caller to fill in at offset 8 once the message is complete.
     */
    public static void write(OutputStream out, byte messageType, byte major, byte minor) {
	out.write_octet((byte)'G');
	out.write_octet((byte)'I');
	out.write_octet((byte)'O');
	out.write_octet((byte)'P');
	out.write_octet(major);
	out.write_octet(minor);
	out.write_boolean(out.byteOrder());
	out.write_octet(messageType);
	out.write_long(0);
    }

}
