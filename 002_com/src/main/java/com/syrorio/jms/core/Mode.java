package com.syrorio.jms.core;

/**
 * How a consumer gets its messages: CLIENT_PULL has the client ask the
 * server for them, SERVER_PUSH has the server deliver them to the client.
 */
public final class Mode
	implements org.omg.CORBA.portable.IDLEntity {

    private int __value;

    /**
     * These ints go on the wire and index the names in ModeHelper's enum TypeCode.
     */
    public static final int _CLIENT_PULL = 0;
    public static final int _SERVER_PUSH = 1;
    public static final Mode CLIENT_PULL = new Mode(_CLIENT_PULL);
    public static final Mode SERVER_PUSH = new Mode(_SERVER_PUSH);

    public int value () {
        return __value;
    }

    /**
     * The constructor is private, so the two constants are the only instances and can be
     * compared with ==.
     */
    private Mode (int value) {
        __value = value;
    }

    /**
     * Maps a wire value back to the shared instance; any other value throws BAD_PARAM.
     */
    public static Mode from_int (int value) {
        switch (value) {
        case _CLIENT_PULL: return CLIENT_PULL;
        case _SERVER_PUSH: return SERVER_PUSH;
        default:
            throw new org.omg.CORBA.BAD_PARAM ("enum out of range");
        }
    }
}
