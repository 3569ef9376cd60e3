package com.syrorio.jms.tunnel;

import static org.junit.Assert.*;

import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.transport.proxy.HttpTunnelTest;
import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.eclipse.jetty.server.Server;
import org.junit.Test;

/**
 * A JMS client whose ORB has ORBHttpTunnelURL reaches the server through the ORB's tunnel servlet
 * in Jetty; the servlet's shared ORB is an ORBLite set before init(), as the full ORB it would
 * create stops at the licence check.
 */
public class TunnelTest {
    /** The tunnelled client, in a JVM of its own: sends to queue0, receives and prints the text. */
    public static class Client {
        public static void main(String[] args) throws Exception {
            System.setProperty("ORBHttpTunnelURL", args[0]);
            QueueConnection conn = new JMQQueueConnectionFactory("iiop", "localhost", "", Integer.parseInt(args[1]))
                .createQueueConnection("admin", "admin");
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("queue0");
            conn.start();
            session.createSender(queue).send(session.createTextMessage("through the tunnel"));
            System.out.println("received " + ((TextMessage) session.createReceiver(queue).receive(5000)).getText());
            conn.close();
            System.exit(0);
        }
    }

    @Test
    public void sendAndReceiveThroughTheTunnelServlet() throws Exception {
        ORB tunnelORB = HttpTunnelTest.tunnelORB();
        Server jetty = HttpTunnelTest.startTunnel(tunnelORB);
        try (TestServer server = new TestServer();
             ChildJVM client = new ChildJVM(Client.class.getName(),
                 "http://127.0.0.1:" + jetty.getURI().getPort() + "/tunnel", Integer.toString(server.port))) {
            // a client that hangs is ended, so that exitValue returns
            CompletableFuture.delayedExecutor(30, TimeUnit.SECONDS).execute(client::close);
            StringBuilder out = new StringBuilder();
            int status = client.exitValue(out);
            assertEquals(out.toString(), 0, status);
            assertTrue(out.toString(), out.toString().contains("received through the tunnel"));
            assertTrue(tunnelORB.getORBManageable().getRequestsSent() > 0);
        } finally {
            jetty.stop();
            HttpTunnelTest.shareORB(null);
            tunnelORB.shutdown(true);
        }
    }
}
