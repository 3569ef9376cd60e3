package com.syrorio.jbroker.transport.proxy;

import com.syrorio.jbroker.GIOP.ClientLocateResponse;
import com.syrorio.jbroker.GIOP.ClientResponse;
import com.syrorio.jbroker.GIOP.GiopUtil;
import com.syrorio.jbroker.GIOP.Request;
import com.syrorio.jbroker.GIOP.Response;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.INITIALIZE;

//@@begin imports










//@@end

/**
 * Provides handling of HTTP protocol with client to server communications.
 * This implementation interworks with {@link HttpClientEndPoint}
 * and {@link HttpTunnelServlet}.
 */
public class HttpTunnelHandler {

//@@begin static section



    private static final boolean _debug = false;

    /** CORBA host header. */
    public static final String CORBA_HOST = "CORBA-host";

    /** CORBA port header. */
    public static final String CORBA_PORT = "CORBA-port";

    /** CORBA content-type value. */
    public static final String CONTENT_TYPE = "application/octet-stream";

//@@end

//@@begin members

    private final ORB _orb;
    private final URL _url;

//@@end

//@@begin constructors

    /**
     * Creates a HTTP Tunnel handler and verify the URL supplied.
     *
     * @param  orb ORB a local ORB to use.
     * @param  url String the HTTP URL of the tunnel servlet.
     * @throws INITIALIZE when the URL is malformed or its protocol is not supported.
     */
    public HttpTunnelHandler(ORB orb, String url) {
//@@begin constructor
        _orb = orb;
        try {
            _url = new URL(url);
            String proto = _url.getProtocol();
            if (!"http".equalsIgnoreCase(proto) && !"https".equalsIgnoreCase(proto)) {
                throw new INITIALIZE("protocol "+proto+" not supported");
            }
        } catch (java.net.MalformedURLException exc) {
            throw new INITIALIZE(exc.getMessage());
        }
//@@end
    }

//@@end

//@@begin private methods

//@@end

//@@begin public methods

//@@end

//@@begin methods

//@@end

//@@begin invoke methods

    /**
     * This is the method invoked by the endpoint when it has
     * a Request message that needs to be sent to the target ORB.
     *
     * @param request OutputStream buffer containing the request.
     * @param host String name or IP address of the host.
     * @param  port int port number.
     * @return InputStream receiving a reply message.
     * @throws COMM_FAILURE when it is unable to send or reply cannot be processed.
     */
    public InputStream invoke(OutputStream request, String host, int port) {
        Request req = (Request) request;
        Response res = null;
        HttpURLConnection cxn = null;
        try {
            cxn = (HttpURLConnection) _url.openConnection();
            cxn.setDoOutput(true);        // since we have a message body
            cxn.setUseCaches(false);
            cxn.setRequestMethod("POST"); // since we POST the whole message body
            cxn.setRequestProperty("Content-type", CONTENT_TYPE);
            cxn.setRequestProperty(CORBA_HOST, host); // host and port of the target server
            cxn.setRequestProperty(CORBA_PORT, Integer.toString(port));
            req.write(cxn.getOutputStream()); // the body is the request stream
            int rc = cxn.getResponseCode();   // check the HTTP response
            if (rc != HttpURLConnection.HTTP_OK) {
                throw new COMM_FAILURE("Error from HTTP: "+rc+"; "+cxn.getResponseMessage());
            } else if (req.responseExpected()) {
                res = readResponse(cxn.getInputStream());
            }
        } catch (Throwable ex) {
            throw new COMM_FAILURE("Error from HTTP: "+ex.getMessage());
        } finally {
            try { if (cxn != null) cxn.disconnect(); } catch (Throwable whocares) {}
        }
        return (InputStream) res;
    }

//@@end

//@@begin helper methods

    final Response readResponse(java.io.InputStream in) {
        try {
            byte[] msgHeader = GiopUtil.getGIOPMessage(in);
            boolean littleEndian = ((msgHeader[6] & 0x01) != 0);
            switch ((int)msgHeader[7]) {
            case 1: // Reply
                return new ClientResponse(_orb, msgHeader, littleEndian);
            case 4: // LocateReply
                return new ClientLocateResponse(_orb, msgHeader, littleEndian);
            default:
                throw new Exception();
            }
        } catch (Exception ignore) {
            throw new COMM_FAILURE("connection broken");
        }
    }

//@@end

}
