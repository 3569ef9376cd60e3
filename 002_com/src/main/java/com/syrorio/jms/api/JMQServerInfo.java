package com.syrorio.jms.api;

import java.io.Serializable;

/**
 * Holds information about a specific message service server.
 * This is used to supply JMS connection factory objects with
 * information about other servers that they can connect to.
 */
public final class JMQServerInfo implements Serializable {
    /**
     * Both fields are final and the class is final, so a value never changes after construction.
     */
    private final String _host;
    private final int _port;

    /**
     * Creates an object from a given host and port pair.
     * @param host host name of the machine where the server exists
     * @param port port number where the server resides
     */
    public JMQServerInfo(String host, int port) {
        _host = host;
        _port = port;
    }

    /**
     * Returns the host name associated with this server information object.
     * @return host name where the server may be contacted
     */
    public String getHost() {
        return _host;
    }

    /**
     * Returns the port number associated with this server information object.
     * @return port number where the server is contacted from the machine
     * designated by the host name.
     */
    public int getPort() {
        return _port;
    }

    /**
     * Gives a string representation of this object.
     * The format of the string representation is "host:port".
     * @return the host name followed by a colon and the port number.
     */
    public String toString() {
        // Example: host "mq1" and port 7001 give "mq1:7001"; a null host gives "null:7001".
        return _host + ":" + _port;
    }
}
