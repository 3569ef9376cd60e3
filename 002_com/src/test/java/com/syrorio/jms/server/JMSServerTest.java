/*
 * Integration tests for the jmqserv command line. One test runs -version in a child JVM with no
 * server and checks the printed API and product lines. Another starts a server, checks its start
 * banner, and opens a client with a selector receiver. It then checks that -info, run against the
 * live server, reports the connection and the receiver's selector. Finally -stop must end the
 * server cleanly. The last test checks that a TERM signal sent to the server process also ends it
 * with status 0.
 */
package com.syrorio.jms.server;

import static org.junit.Assert.*;

import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import org.junit.Test;

/** The command line of jmqserv: the banner, -version, -info, -stop, and a stop signal. */
public class JMSServerTest {
    @Test
    public void version() throws Exception {
        StringBuilder out = new StringBuilder();
        // Runs without a server directory; exitValue collects the output and the exit status.
        try (ChildJVM tool = new ChildJVM("com.syrorio.jms.server.JMSServer", "-version")) {
            assertEquals(out.toString(), 0, tool.exitValue(out));
        }
        assertTrue(out.toString(), out.toString().contains(" JMS API: 1.1\n"));
        assertTrue(out.toString(), out.toString().contains(" Product: 5.1"));
        assertTrue(out.toString(), out.toString().contains("Copyright (c) Syrorio. All rights reserved."));
    }

    @Test
    public void bannerInfoAndStop() throws Exception {
        try (TestServer server = new TestServer()) {
            // The dots are escaped so that the banner's version number and trailing "..." are
            // matched literally.
            assertTrue(server.banner, server.banner.matches(".*JMS Server jmqserver version 5\\.1 started on port " + server.port + " \\.\\.\\."));

            // The "client1" client id is what -info must later print for this connection.
            QueueConnection conn = new JMQQueueConnectionFactory("iiop", "localhost", "client1", server.port).createQueueConnection();
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // The receiver exists only so that -info has a selector and destination to list.
            session.createReceiver(session.createQueue("queue1"), "color = 'red'");
            StringBuilder info = new StringBuilder();
            // server.run runs a jmqserv command against the live server and collects its output.
            assertEquals(info.toString(), 0, server.run(info, "-info"));
            assertTrue(info.toString(), info.toString().contains("JMS server 'jmqserver' running on port " + server.port));
            assertTrue(info.toString(), info.toString().contains("connection with id 'client1'"));
            assertTrue(info.toString(), info.toString().contains("  selector string         : color = 'red'\n"
                                                               + "  destination name        : queue1\n"));
            conn.close();

            StringBuilder stop = new StringBuilder();
            assertEquals(stop.toString(), 0, server.run(stop, "-stop"));
            assertTrue(stop.toString(), stop.toString().contains("stopped"));
            StringBuilder rest = new StringBuilder();
            // After -stop, the server's own JVM must exit with 0 and print its shutdown line.
            assertEquals(rest.toString(), 0, server.jvm().exitValue(rest));
            assertTrue(rest.toString(), rest.toString().contains("shutting down ..."));
        }
    }

    @Test
    public void termSignalShutsDown() throws Exception {
        try (TestServer server = new TestServer()) {
            // Sends TERM through the external kill command to the server's process id, so the test
            // needs a Unix-like host.
            Process kill = new ProcessBuilder("kill", "-TERM", Long.toString(server.jvm().process().pid())).start();
            assertEquals(0, kill.waitFor());
            StringBuilder rest = new StringBuilder();
            // the JVM's own end on TERM would be 143
            assertEquals(rest.toString(), 0, server.jvm().exitValue(rest));
        }
    }
}
