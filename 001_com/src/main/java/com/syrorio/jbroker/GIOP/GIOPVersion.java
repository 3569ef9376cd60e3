/*
 * Value type for a GIOP major.minor version, compared through _value, which packs major into the
 * high byte and minor into the low byte. getVersion returns the shared constants for 1.0, 1.1 and
 * 1.2 and a new instance otherwise; equals compares values, so instances from either path match.
 */
package com.syrorio.jbroker.GIOP;

public final class GIOPVersion
{

    protected final byte _major;
    protected final byte _minor;
    protected final int  _value;

    public final static int GIOP_1_0_VALUE = 0x0100;
    public final static int GIOP_1_1_VALUE = 0x0101;
    public final static int GIOP_1_2_VALUE = 0x0102;

    public final static GIOPVersion GIOP_1_0 = new GIOPVersion(1, 0);
    public final static GIOPVersion GIOP_1_1 = new GIOPVersion(1, 1);
    public final static GIOPVersion GIOP_1_2 = new GIOPVersion(1, 2);

    private GIOPVersion(int major, int minor)
    {
        this((byte)major, (byte)minor);
    }

    public GIOPVersion(byte major, byte minor)
    {
        _major = major;
        _minor = minor;
        // Example: 1.2 gives (1 << 8) | 2 = 0x0102, equal to GIOP_1_2_VALUE, and gt then finds 1.2
        // above 1.1 because 0x0102 > 0x0101.
        _value = (_major << 8) | _minor;
    }

    public static GIOPVersion getVersion(byte major, byte minor)
    {
        GIOPVersion version = null;

        int value = (major << 8) | minor;

        switch(value)
            {
            case GIOP_1_0_VALUE:
                version = GIOP_1_0;
                break;

            case GIOP_1_1_VALUE:
                version = GIOP_1_1;
                break;

            case GIOP_1_2_VALUE:
                version = GIOP_1_2;
                break;

            default:
                version = new GIOPVersion( major, minor );
                break;
            }

        return version;
    }

    public boolean equals(Object obj)
    {
        boolean equals = false;
        if (obj == null)
        {
            return equals;
        }
        // An argument that is not a GIOPVersion ends in the caught ClassCastException and yields
        // false.
        try
        {
            GIOPVersion version = (GIOPVersion)obj;
            equals = (_value == version._value);
        }
        catch(ClassCastException cce)
        {
            equals = false;
        }

        return equals;
    }

    public boolean gt(GIOPVersion version)
    {
        return this._value > version._value;
    }

    public byte getMajor()
    {
        return _major;
    }

    public byte getMinor()
    {
        return _minor;
    }

    public int asInt()
    {
        return _value;
    }

    public String toString()
    {
        // Prints major and minor as decimal numbers, such as 1.2.
        return new StringBuffer().append(_major)
            .append(".").append(_minor).toString();
    }
}
