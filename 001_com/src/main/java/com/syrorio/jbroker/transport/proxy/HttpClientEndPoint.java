package com.syrorio.jbroker.transport.proxy;

import com.syrorio.jbroker.orb.ClientEndPoint;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;

//@@begin imports

//@@end

/**
 * Provides client side endpoint support.
 * This implementation interworks with {@link HttpTunnelHandler}
 * and {@link HttpTunnelServlet}.
 */
public class HttpClientEndPoint implements ClientEndPoint {

//@@begin static section

//@@end

//@@begin members

    private final ORB _orb;
    private final int _port;
    private final String _host;
    private final HttpTunnelHandler _handler;

//@@end

//@@begin constructors

    /**
    * Creates the HTTP client endpoint for the given destination, using the
    * HTTP tunnel handler of the ORB.
    *
    * @param orb ORB a local ORB to use.
    * @param host String the host name of the destination host.
    * @param port int the port number of the destination host.
    */
    public HttpClientEndPoint(ORB orb, String host, int port) {
//@@begin constructor
        _orb = orb;
        _host = host;
        _port = port;
        _handler = _orb.getHttpTunnelHandler();
//@@end
    }

//@@end

//@@begin private methods

//@@end

//@@begin public methods

//@@end

//@@begin methods

//@@end

//@@begin ClientEndPoint methods

    public boolean switchesThread() 
    {
        return true;
    }


    /**
     * Always reports connected, as each invocation opens its own HTTP connection.
     *
     * @return boolean always true.
     */
    public boolean isConnected() 
    {
        return true;
    }


    /**
     * Sends the request through the HTTP tunnel.
     *
     * @param request OutputStream the request message.
     * @return InputStream the reply message, or null if no response is expected.
     */
    public InputStream invoke(OutputStream request)
    {
        return _handler.invoke(request, _host, _port);
    }


//@@end

}
