/*
 * Relays GIOP messages that HttpTunnelHandler POSTs over HTTP, so a client can reach a CORBA
 * server through this servlet. init creates one ORB in a static field, shared by every instance,
 * and doPost and doGet both use it. doPost reads the whole body and takes the target host and port
 * from the CORBA-host and CORBA-port headers. It forwards the message through that ORB's client
 * endpoints and writes the GIOP reply back as the HTTP body. doGet renders an HTML status page
 * from the same ORB's management statistics and configuration properties.
 */
package com.syrorio.jbroker.transport.proxy;

import com.syrorio.jbroker.GIOP.ClientLocateRequest;
import com.syrorio.jbroker.GIOP.ClientLocateResponse;
import com.syrorio.jbroker.GIOP.ClientRequest;
import com.syrorio.jbroker.GIOP.ClientResponse;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.MessageHeader;
import com.syrorio.jbroker.GIOP.RequestId;
import com.syrorio.jbroker.GIOP.ServerLocateRequest;
import com.syrorio.jbroker.GIOP.ServerLocateResponse;
import com.syrorio.jbroker.GIOP.ServerRequest;
import com.syrorio.jbroker.GIOP.ServerResponse;
import com.syrorio.jbroker.api.admin.Manageable;
import com.syrorio.jbroker.api.admin.ManageableException;
import com.syrorio.jbroker.orb.ClientEndPoint;
import com.syrorio.jbroker.orb.ORB;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//@@begin imports

//@@end

/**
 * HTTP tunnel servlet to interwork with {@link HttpTunnelHandler}.
 */
public final class HttpTunnelServlet extends HttpServlet {

//@@begin static section

//@@end

//@@begin members

    private static ORB _orb;

    private static final boolean _debug = false;
//@@end

//@@begin methods

    /**
     * Creates the shared ORB on first use.
     *
     * @throws ServletException never thrown here.
     */
    public void init() throws ServletException {
        // The null check is repeated inside the lock, so a thread that waited finds the ORB
        // already set and does not create a second one.
        if (_orb == null) {
            synchronized (this) {
                if (_orb == null) {
                    // These entries name the ORB and RMI-IIOP delegate classes, so ORB.init builds
                    // this broker's ORB; the cast on the init line relies on the ORBClass entry.
                    // The null argument array means no command-line options.
                    Properties properties = new Properties();
                    properties.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORB");
                    properties.put("org.omg.CORBA.ORBSingletonClass", "com.syrorio.jbroker.orb.SingletonORB");
                    properties.put("javax.rmi.CORBA.StubClass", "com.syrorio.jbroker.rmi.StubDelegate");
                    properties.put("javax.rmi.CORBA.UtilClass", "com.syrorio.jbroker.rmi.UtilDelegate");
                    properties.put("javax.rmi.CORBA.PortableRemoteObjectClass", "com.syrorio.jbroker.rmi.PortableRemoteObjectDelegate");
                    _orb = (ORB)org.omg.CORBA.ORB.init((String [])null, properties);
                }
            }
        }
    }

    /**
     * Writes an HTML status page with the ORB statistics and configuration.
     *
     * @param request HttpServletRequest the incoming request.
     * @param response HttpServletResponse the page is written here.
     * @throws IOException when the page cannot be written.
     * @throws ServletException never thrown here.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        PrintWriter out = response.getWriter();
        out.println("<!doctype html public \"-//w3c//dtd html 4.0 transitional//en\">");
        out.println("<html>");
        out.println(" <head>");
        out.println("  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">");
        out.println("  <title>jBroker ORB HTTP Tunnel</title>");
        out.println(" </head>");
        out.println(" <body text=\"#000000\" bgcolor=\"#FFFFFF\" link=\"#0000EE\" vlink=\"#551A8B\" alink=\"#FF0000\">");
        out.println("");
        out.println("  <center><h1><font color=\"#000066\">jBroker ORB HTTP Tunnel</font></h1></center>");
        out.println();
        out.println("  <h2><font color=\"#000066\">Statistics</font></h2>");
        out.println();
        out.println("  <blockquote>");
        out.println("   <p>The table below shows some statistics for the jBroker ORB managing");
        out.println("   the HTTP tunnel functionality.</p>");
        out.println("   <table border=1 cellspacing=0 cellpadding=3>");
        out.println("    <tr>");
        out.println("     <td width=200 bgcolor=\"#CCCCFF\"><b>Property</b></td>");
        out.println("     <td width=80 bgcolor=\"#CCCCFF\"><b>Value</b></td>");
        out.println("    </tr>");
        // Property names and values come back as parallel arrays and are read at the same index.
        // If the Manageable layer throws, the statistics rows are left out and the rest of the
        // page is still written.
        try {
            Manageable orbManageable = _orb.getORBManageable();
            String[] propNames = orbManageable.propertyNames();
            Object[] propValues = orbManageable.getProperties(propNames);
            for (int i = 0 ; i < propNames.length; i++) {
                out.println("    <tr>");
                out.println("     <td width=200><i>" + propNames[i] + "</i></td>");
                out.println("     <td width=80><center>"+propValues[i]+"</center></td>");
                out.println("    </tr>");
            }
        } catch (ManageableException ignore) {
        }
        out.println("    </tr>");
        out.println("   </table>");
        out.println("  </blockquote>");
        out.println();
        out.println("  <h2><font color=\"#000066\">Configuration</font></h2>");
        out.println();
        out.println("  <blockquote>");
        out.println("   <p>The table below shows the configuration properties of the jBroker ORB managing");
        out.println("   the HTTP tunnel functionality.</p>");
        out.println("   <table border=1 cellspacing=0 cellpadding=3>");
        out.println("    <tr>");
        out.println("     <td width=200 bgcolor=\"#CCCCFF\"><b>Property</b></td>");
        out.println("     <td width=80 bgcolor=\"#CCCCFF\"><b>Value</b></td>");
        out.println("   </tr>");

        // Rows follow the key order of the Properties table, which is not sorted.
        Properties props = _orb.get_properties().getProperties();
        for (Enumeration e = props.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            out.println("   <tr>");
            out.println("     <td width=300><i>" + key + "</i></td>");
            out.println("     <td width=300><code>" + props.get(key) + "</code></td>");
            out.println("    </tr>");
        }

        out.println("   </table>");
        out.println("  </blockquote>");
        out.println();
        out.println("  <div align=right>");
        out.println("  <hr WIDTH=\"100%\">");
        out.println("   <font size=-1>");
        out.println("    Copyright &copy; 1998-2002,");
        out.println("    <a href=\"http://www.vendor.example\" target=\"blank_\">Example Vendor, Inc</a>.");
        out.println("    All rights reserved.");
        out.println("   </font>");
        out.println("  </div>");
        out.println();
        out.println(" </body>");
        out.println("</html>");

        // Flushing pushes the buffered page to the client before the method returns.
        out.flush();
    }

    /**
     * Relays a tunnelled GIOP request or locate request to the server named
     * in the request headers and writes the reply back as the HTTP response.
     *
     * @param request HttpServletRequest carrying the GIOP message as its body.
     * @param response HttpServletResponse receiving the GIOP reply.
     * @throws IOException when reading or writing fails.
     * @throws ServletException when the message body cannot be read.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // getContentLength gives -1 when the length is unknown, so only bodies with a declared
        // length are accepted, because the byte array must be sized up front.
        int length = request.getContentLength();
        if (length < 0) { throw new ServletException("illegal content length"); }
        byte[] message = new byte[length];
        InputStream in = request.getInputStream();
        // A single read may return fewer bytes than asked, so the loop advances off and tot by
        // each count until the declared length is reached. For example, a 100-byte body could
        // arrive as 60 and then 40 bytes. A -1 before that point means the stream ended early.
        for (int tot = 0, off = 0, count; tot != length; tot += count, off += count) {
            count = in.read(message, off, length - tot);
            if (count == -1) { throw new ServletException("unable to read message fully"); }
        }
        String host = request.getHeader(HttpTunnelHandler.CORBA_HOST);
        // Both headers are set by HttpTunnelHandler.invoke; a missing or non-numeric port header
        // makes parseInt throw NumberFormatException.
        int port = Integer.parseInt(request.getHeader(HttpTunnelHandler.CORBA_PORT));
        response.setContentType(HttpTunnelHandler.CONTENT_TYPE);
        // Bit 0 of the flags byte at index 6 selects little-endian byte order, the same test
        // HttpTunnelHandler.readResponse applies to replies.
        byte msgType = MessageHeader.messageType(message);
        boolean littleEndian = (message[6] & 0x01) != 0;
        switch ((int)msgType) {
        case 0: // Request
            // The client's request ID is saved and replaced by the next ID from RequestId, so the
            // forwarded request carries an ID from this ORB's own sequence. The saved ID is
            // written back into the reply so the caller sees the ID it sent.
            ClientRequest cr = new ClientRequest(new ServerRequest(_orb, message, littleEndian));
            int originReqId = cr.requestId();
            cr.modifyRequestIdInBuffer(RequestId.next()); // new request ID in new request
            // The target profile combines the host and port from the headers with the object key
            // from the request header; the endpoint factory then supplies the endpoint for that
            // target.
            IOPProfile prof = new IOPProfile(_orb, host, port, cr.header().objectKey(), null, false);
            ClientEndPoint cep = _orb.getClientEndPointFactory().getEndPoint(prof);
            ClientResponse crep = (ClientResponse)cep.invoke(cr);
            // For a request that expects no reply, no body is written. This matches
            // HttpTunnelHandler, which reads a reply only when responseExpected is true.
            if (cr.header().responseExpected()){
                ServerResponse response2 = new ServerResponse(crep); // has new request id
                response2.modifyRequestIdInBuffer(originReqId);      // restore original reqid
                // get_offset is taken as the length of the marshalled reply and is set as the HTTP
                // content length before the bytes are written.
                response.setContentLength(response2.get_offset());
                response2.write(response.getOutputStream());
            }
            // The counter is bumped only after the forward and reply finish; an exception thrown
            // earlier leaves it unchanged.
            ++(_orb.getORBManageable()._requestsSent);
            break;
        case 3: // LocateRequest
            // A new ClientLocateRequest is built from the object key and the GIOP major and minor
            // version of the incoming message. Its header is marshalled before it is sent. The
            // reply gets the original locate request ID back and is always written to the
            // response.
            ServerLocateRequest slr = new ServerLocateRequest(_orb, message, littleEndian);
            byte[] objKey = slr.header().objectKey();
            int originLocReqId = slr.requestId();
            ClientLocateRequest clr = new ClientLocateRequest(_orb, objKey, slr.getMajor(), slr.getMinor());
            clr.marshalHeader();
            prof = new IOPProfile(_orb, host, port, objKey, null, false);
            cep = _orb.getClientEndPointFactory().getEndPoint(prof);
            ClientLocateResponse clrep = (ClientLocateResponse)cep.invoke(clr);
            ServerLocateResponse slrep = new ServerLocateResponse(clrep);
            slrep.modifyRequestIdInBuffer(originLocReqId);
            response.setContentLength(slrep.get_offset());
            slrep.write(response.getOutputStream());
            ++(_orb.getORBManageable()._locatesSent);
            break;
        // Any other message type writes nothing, so the HTTP response has no GIOP body.
        default:
            break;
        }
    }

//@@end

}
