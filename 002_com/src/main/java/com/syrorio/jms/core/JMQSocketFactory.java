package com.syrorio.jms.core;

import com.syrorio.jbroker.orb.ORBThread;
import com.syrorio.jbroker.transport.Socket;
import com.syrorio.jbroker.transport.SocketFactory;
import com.syrorio.jms.api.JMQConnectionLostException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.SystemException;

/**
 * Hands out sockets that share one map from each raw java.net.Socket to the JMS connections
 * carried over it, so closing a socket can reach every connection that used it.
 */
public final class JMQSocketFactory implements SocketFactory
{
    /*
     * Map of all java.net.Socket <-> JMQConnections instances
     */
    private final Hashtable _socket2Cons = new Hashtable();

    /*
    ** Debug flag for communications related output.
    */
    private static final boolean _debug = false;

    /**
     * Each wrapper gets this factory's map, so close() on any socket sees the connections
     * registered by every thread.
     */
    public Socket getSocket(java.net.Socket socket)
    {
        return new JMQSocket(socket, _socket2Cons);
    }

    private Socket getSocket()
    {
        Socket socket = null;
        // Only an ORBThread carries the thread local data holding the current socket;
        // for any other thread no socket is returned.
        if ((Thread.currentThread() instanceof ORBThread))
        {
            socket = (Socket) ((ORBThread) Thread.currentThread()).getThreadLocal(null).getObject(0);
        }

        return socket;
    }

    /*
     * add the connection to JMQ Connection list
     */
    void registerConnection(JMQConnection connection)
    {
        // Must run on an ORBThread whose thread local holds the current socket. The entry is keyed
        // by the raw java.net.Socket, the same key JMQSocket.close removes.
        java.net.Socket socket = getSocket().getSocket();
        synchronized (_socket2Cons)
        {
        Vector connections = (Vector) _socket2Cons.get(socket);

        // The first connection on a socket creates its list and later ones are appended, so one
        // socket can carry several connections.
        if (connections == null)
        {
            connections = new Vector();
            _socket2Cons.put(socket, connections);
        }

        connections.addElement(connection);
        }
    }

    void unregisterConnection(JMQConnection connection)
    {
        // 1 socket may carry multiple connections, so every socket's list is searched
        synchronized (_socket2Cons)
        {
            for (Enumeration conSets = _socket2Cons.elements(); conSets.hasMoreElements(); )
            {
                Vector socketSet = (Vector) conSets.nextElement();

                // A list emptied this way stays in the map, so getNumberOfSockets still counts its
                // socket until that socket closes.
                socketSet.removeElement(connection);
            }
        }
    }

    public int getNumberOfSockets()
    {
        return _socket2Cons.size();
    }

    static class JMQSocket extends Socket
    {

        private final Hashtable _socket2Cons;

        JMQSocket(java.net.Socket socket, Hashtable socketToConnections)
        {
            super(socket);
            _socket2Cons = socketToConnections;
        }

        /**
         * Closes the socket and reports a lost connection to every connection
         * on this socket that no longer answers.
         */
        public void close()
                throws IOException
        {
            Vector connectionSet;

            // The entry is removed under the map lock, so a second close gets null and notifies no
            // connection twice.
            synchronized (_socket2Cons)
            {
                // retrieve the connections which is contained in this socket
                connectionSet = (Vector) _socket2Cons.remove(_socket);
            }

            // Close the socket before checking the connections
            super.close();

            // Failures while notifying are swallowed, so close() only throws what super.close()
            // throws.
            try
            {
                if (connectionSet != null)
                {
                    Enumeration elements = connectionSet.elements();

                    while (elements.hasMoreElements())
                    {
                        // get the connection by simply cast the object handle
                        JMQConnection connection =
                                (JMQConnection) elements.nextElement();

                        try
                        {
                        // skip connections in state 2 or 3
                        if (connection.getState() == 2 ||
                                connection.getState() == 3)
                            continue;

                        // Only a CORBA SystemException from the ping marks a connection lost. Any
                        // other throwable skips only this connection.
                        try
                        {
                            // ping to check. If there is no reply, we get exception. So return value is nothing
                            // more than what we can see visually
                            connection.getRemoteConnection().isAlive();
                        }
                        catch (SystemException e)
                        {
                            // Every lost connection receives the same shared _sockClose instance.
                            connection.onException(_sockClose);
                        }
                        }
                        catch (Throwable t)
                        {
                            // a failure on one connection does not stop the others
                        }
                    }
                }
            }
            // this exception, even if it happens, is OK
            catch (Throwable t)
            {
            }
        }
    }

    /**
     * Exception reported to connections whose socket was lost.
     */
    public static JMQConnectionLostException _sockClose =
            new JMQConnectionLostException("lost connection to JMS server");
}
