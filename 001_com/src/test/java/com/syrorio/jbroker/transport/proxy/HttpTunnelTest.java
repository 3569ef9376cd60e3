/*
 * Sets up an HTTP tunnel: an ORBLite is stored by reflection into HttpTunnelServlet's static _orb
 * field, and Jetty serves that servlet at /tunnel on a free loopback port. A naming server runs in
 * a child JVM. A client-only ORB given the tunnel URL binds and resolves through it. The test then
 * checks the tunnel ORB's request counter, both directly and on the page the servlet returns for a
 * plain GET. The finally block stops Jetty, clears the shared ORB and shuts that ORB down.
 */
package com.syrorio.jbroker.transport.proxy;

import static org.junit.Assert.*;

import com.syrorio.jbroker.BehindCheckORB;
import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jbroker.orb.ORB;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

public class HttpTunnelTest {
    @Test(timeout = 60000)
    public void clientReachesServerThroughTunnelServlet() throws Exception {
        ORB tunnelORB = tunnelORB();
        Server jetty = startTunnel(tunnelORB);
        // Jetty was bound to port 0, so the real port is read back from its URI.
        String url = "http://127.0.0.1:" + jetty.getURI().getPort() + "/tunnel";
        try (ChildJVM server = new ChildJVM("com.syrorio.jbroker.naming.NameServer",
                "-ORBPort", "0", "-ORBHost", "127.0.0.1")) {
            // "Root NamingContext: " is 20 characters long; the rest of the line is the root
            // context's IOR.
            String ior = server.waitFor("Root NamingContext: ").substring(20);
            // a client of the licensed ORB's kind, client-only as in an applet
            ORB client = BehindCheckORB.init(new String[] { "-ORBClientOnly", "true", "-ORBHttpTunnelURL", url });
            try {
                NamingContextExt root = NamingContextExtHelper.narrow(client.string_to_object(ior));
                // The root context is bound to itself as "self" and then resolved, and the result
                // must be equivalent to root.
                root.bind(root.to_name("self"), root);
                assertTrue(root.resolve_str("self")._is_equivalent(root));
            } finally {
                client.shutdown(true);
            }
            // A lower bound rather than an exact count of the requests the tunnel ORB sent.
            assertTrue(tunnelORB.getORBManageable().getRequestsSent() >= 3);
            String page;
            // A plain GET on the tunnel URL returns a status page, decoded as ISO-8859-1.
            try (InputStream in = new URL(url).openStream()) {
                page = new String(in.readAllBytes(), "ISO-8859-1");
            }
            // The page must show the same RequestsSent figure as the ORB, inside exactly this
            // table markup.
            assertTrue(page, page.contains("<i>RequestsSent</i></td>\n     <td width=80><center>"
                    + tunnelORB.getORBManageable().getRequestsSent() + "</center>"));
        } finally {
            jetty.stop();
            shareORB(null);
            tunnelORB.shutdown(true);
        }
    }

    /** The servlet's shared ORB, which its init() would create as the licensed ORB: an ORBLite on loopback. */
    public static ORB tunnelORB() {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
        return (ORB) org.omg.CORBA.ORB.init(new String[] { "-ORBPort", "0", "-ORBHost", "127.0.0.1" }, p);
    }

    /** Jetty on a free loopback port with the tunnel servlet at /tunnel, sharing orb. */
    public static Server startTunnel(ORB orb) throws Exception {
        shareORB(orb);
        // Port 0 lets the system choose a free port.
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpTunnelServlet()), "/tunnel");
        jetty.setHandler(context);
        jetty.start();
        return jetty;
    }

    /** Sets the tunnel servlet's shared ORB; null clears it. */
    public static void shareORB(ORB orb) throws Exception {
        Field shared = HttpTunnelServlet.class.getDeclaredField("_orb");
        shared.setAccessible(true);
        // set(null, ...) works because the field is static, so one ORB serves every instance of
        // the servlet.
        shared.set(null, orb);
    }
}
