/*
 * A server listening point that reports its address and can be shut down.
 */
package com.syrorio.jbroker.orb;

public interface ServerEndPoint
{
    Address getAddress();
    void shutdown();
}
