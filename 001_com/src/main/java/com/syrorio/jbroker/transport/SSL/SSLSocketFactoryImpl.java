/*
 * Creates SSL socket wrappers for accepted connections; each call bumps the inherited counter
 * under the lock and returns an SSLSocket tied back to this factory.
 */
package com.syrorio.jbroker.transport.SSL;

import com.syrorio.jbroker.transport.Socket;
import com.syrorio.jbroker.transport.SocketFactoryImpl;

public class SSLSocketFactoryImpl extends SocketFactoryImpl
{
    private static final boolean _debug = false;

    public synchronized Socket getSocket(java.net.Socket socket)
    {
        _count++;
        return new SSLSocket(socket, this);
    }

}
