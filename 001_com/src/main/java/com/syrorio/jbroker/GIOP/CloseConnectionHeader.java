/*
 * Supplies a GIOP message header whose type is fixed at 5, CloseConnection.
 */
package com.syrorio.jbroker.GIOP;

public final class CloseConnectionHeader extends MessageHeader
{

    public CloseConnectionHeader()
    {
        super((byte)5);
    }

}
