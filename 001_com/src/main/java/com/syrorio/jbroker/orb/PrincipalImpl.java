/*
 * Holds a principal's name as a byte array, stored and returned without copying.
 */
package com.syrorio.jbroker.orb;

import org.omg.CORBA.Principal;

public class PrincipalImpl extends Principal
{
    private byte[] _bytes;

    public void name(byte[] bytes)
    {
        _bytes = bytes;
    }

    public byte[] name()
    {
        return _bytes;
    }
}
