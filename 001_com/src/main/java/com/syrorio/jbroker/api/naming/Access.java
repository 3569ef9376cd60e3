package com.syrorio.jbroker.api.naming;

/**
 * Access control for naming service.  ALL allows executing
 * all operations.  NONE allows executing none of the operations.  REALM
 * allow executing operations if principal is in the same domain.
 *
 */
public final class Access
	implements org.omg.CORBA.portable.IDLEntity {
    //--------------------------------------------------------------------
    // private members
    //--------------------------------------------------------------------

    private int __value;

    //--------------------------------------------------------------------
    // constants of enum Access
    //--------------------------------------------------------------------

    public static final int _ALL  = 0;
    /**
     * These ints go on the wire and index the names in AccessHelper's enum TypeCode. They must
     * stay 0, 1 and 2 in that order.
     */
    public static final int _NONE  = 1;
    public static final int _REALM  = 2;
    public static final Access ALL = new Access(_ALL);
    public static final Access NONE = new Access(_NONE);
    public static final Access REALM = new Access(_REALM);

    //--------------------------------------------------------------------
    // value, constructor and conversion
    //--------------------------------------------------------------------

    public int value () {
        return __value;
    }

    /**
     * The constructor is private, so the three constants are the only instances and can be
     * compared with ==.
     */
    private Access (int value) {
        __value = value;
    }

    /**
     * Maps a wire value back to the shared instance; any value outside 0..2 throws BAD_PARAM.
     */
    public static Access from_int (int value) {
        switch (value) {
        case _ALL: return ALL;
        case _NONE: return NONE;
        case _REALM: return REALM;
        default:
            throw new org.omg.CORBA.BAD_PARAM ("enum out of range");
        }
    }
}
