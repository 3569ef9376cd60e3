/*
 * A message header whose only distinguishing value is type byte 2.
 */
package com.syrorio.jbroker.GIOP;

public final class CancelRequestHeader extends MessageHeader
{
    public CancelRequestHeader()
    {
        super((byte)2);
    }
}
