/*
 * Integration tests for the jmqutil and jmqconfig admin tools, run in child JVMs against a broker
 * started with security on. The tool helper builds the command line from fixed user, password and
 * port options, runs the tool's main class, and requires exit status 0. Effects are then checked
 * over a client connection using the destination and security admin APIs. The jmqconfig test loads
 * users, groups, ACLs and queues from XML. It then checks the permissions by messaging as a loaded
 * user, saves the configuration, queries the saved file with XPath, and reloads it. The last test
 * passes a config file as a server setting, to be loaded when the server starts.
 */
package com.syrorio.jms.server;

import static org.junit.Assert.*;

import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueueConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.admin.JMQDestinationAdmin;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.jms.JMSSecurityException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.junit.Test;
import org.w3c.dom.Document;

/** jmqutil and jmqconfig, run as bin/jmqutil and bin/jmqconfig run them, against a server with security on. */
public class AdminToolsTest {
    /**
     * Server settings shared by the tests: security enabled, plus the password the tests also pass
     * for the admin user.
     */
    private static final String[] SECURE = { "msgsvc.security.enable=true", "msgsvc.jdbc.password=pw" };

    /** The tool's main class run with these arguments against the server as this user; returns its output. */
    private static String tool(TestServer server, String mainClass, String user, String password, String... args) throws Exception {
        // The first six slots hold the -user, -password and -port pairs; the caller's arguments
        // are appended after them.
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[] { "-user", user, "-password", password, "-port", Integer.toString(server.port) }, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        StringBuilder out = new StringBuilder();
        // exitValue waits for the child and collects its output into out. The output doubles as
        // the failure message, and try-with-resources closes the child JVM either way.
        try (ChildJVM jvm = new ChildJVM(server.dir, mainClass, all)) {
            // Exit status 0 is required even when the tool reports a refusal, as with the
            // non-admin user below; refusals are detected from the output text instead.
            assertEquals(out.toString(), 0, jvm.exitValue(out));
        }
        return out.toString();
    }

    private static JMQQueueConnection connect(TestServer server, String user, String password) throws Exception {
        // Plain iiop with an empty client id. The cast gives access to the destination and
        // security admin APIs.
        return (JMQQueueConnection) new JMQQueueConnectionFactory("iiop", "localhost", "", server.port)
            .createQueueConnection(user, password);
    }

    @Test
    public void jmqutilCreatesAndDeletesAQueue() throws Exception {
        try (TestServer server = new TestServer(SECURE)) {
            String out = tool(server, "com.syrorio.jms.server.JMQUtil", "admin", "pw",
                "-cq", "q1", "-prop", "destination.maxMessageSize", "1000", "-verbose");
            assertTrue(out, out.contains("created queue"));
            JMQQueueConnection admin = connect(server, "admin", "pw");
            JMQDestinationAdmin destinations = admin.getDestinationAdmin();
            // Proves the -prop pair given to -cq was stored on the new queue.
            assertEquals("1000", destinations.getDestinationProperties("q1", 0).getProperty("destination.maxMessageSize"));

            out = tool(server, "com.syrorio.jms.server.JMQUtil", "admin", "pw", "-dq", "q1", "-verbose");
            assertTrue(out, out.contains("deleted queue q1"));
            assertFalse(Arrays.asList(destinations.getDestinations(0)).contains("q1"));

            // bob exists but is not an administrator, so jmqutil must print a refusal and leave q4
            // uncreated.
            admin.getSecurityAdmin().createUser("bob", "bobpw");
            out = tool(server, "com.syrorio.jms.server.JMQUtil", "bob", "bobpw", "-cq", "q4");
            assertTrue(out, out.contains("user not an administrator"));
            assertFalse(Arrays.asList(destinations.getDestinations(0)).contains("q4"));
            admin.close();
        }
    }

    @Test
    public void jmqconfigLoadsUsersGroupsAclsAndQueuesAndSavesThem() throws Exception {
        try (TestServer server = new TestServer(SECURE)) {
            File in = new File(server.dir, "users.xml");
            // alice reaches tradeAcl only through the traders group, while bob is named directly
            // in both ACLs. q2 is guarded by tradeAcl and q3 by bobAcl, so alice has no rights on
            // q3.
            Files.writeString(in.toPath(),
                "<jbrokerMQ>\n"
                + " <users>\n"
                + "  <user><name>alice</name><password>secret</password></user>\n"
                + "  <user><name>bob</name><password>bobpw</password></user>\n"
                + " </users>\n"
                + " <groups><group><name>traders</name><members><member>alice</member></members></group></groups>\n"
                + " <acls>\n"
                + "  <acl><name>tradeAcl</name><principals>\n"
                + "   <principal><name>traders</name><permission>CONSUME</permission><permission>PRODUCE</permission></principal>\n"
                + "   <principal><name>bob</name><permission>CONSUME</permission></principal>\n"
                + "  </principals></acl>\n"
                + "  <acl><name>bobAcl</name><principals>\n"
                + "   <principal><name>bob</name><permission>PRODUCE</permission></principal>\n"
                + "  </principals></acl>\n"
                + " </acls>\n"
                + " <queues>\n"
                + "  <queue><name>q2</name><property><name>destination.acl</name><value>tradeAcl</value></property></queue>\n"
                + "  <queue><name>q3</name><property><name>destination.acl</name><value>bobAcl</value></property></queue>\n"
                + " </queues>\n"
                + "</jbrokerMQ>\n");
            String out = tool(server, "com.syrorio.jms.server.JMQConfig", "admin", "pw", "-load", in.getPath(), "-verbose");
            assertTrue(out, out.contains("loaded"));

            QueueConnection alice = connect(server, "alice", "secret");
            QueueSession session = alice.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue q2 = session.createQueue("q2");
            Queue q3 = session.createQueue("q3");
            session.createSender(q2).send(session.createTextMessage("hello"));
            // The connection must be started before the receive can deliver.
            alice.start();
            assertEquals("hello", ((TextMessage) session.createReceiver(q2).receive(5000)).getText());
            try {
                // PRODUCE is checked when the message is sent.
                session.createSender(q3).send(session.createTextMessage("denied"));
                fail("alice sent to a queue whose ACL leaves her out");
            } catch (JMSSecurityException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("does not have PRODUCE permission"));
            }
            try {
                // CONSUME is checked as soon as the receiver is created, before any receive.
                session.createReceiver(q3);
                fail("alice received from a queue whose ACL leaves her out");
            } catch (JMSSecurityException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("does not have CONSUME permission"));
            }
            alice.close();

            File saved = new File(server.dir, "out.xml");
            tool(server, "com.syrorio.jms.server.JMQConfig", "admin", "pw", "-save", saved.getPath());
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(saved);
            XPath x = XPathFactory.newInstance().newXPath();
            // count() yields an XPath number, which comes back as a Double, hence 1.0.
            assertEquals(1.0, x.evaluate("count(/jbrokerMQ/users/user[name='alice'])", doc, XPathConstants.NUMBER));
            assertEquals("alice", x.evaluate("/jbrokerMQ/groups/group[name='traders']/members/member", doc));
            // Collects every permission node in document order, checking both grants and their
            // order in the saved file.
            assertEquals("CONSUME,PRODUCE", String.join(",", values(x, doc,
                "/jbrokerMQ/acls/acl[name='tradeAcl']/principals/principal[name='traders']/permission")));
            // The string form of evaluate returns only the first matching node's text; bob has one
            // permission in tradeAcl.
            assertEquals("CONSUME", x.evaluate("/jbrokerMQ/acls/acl[name='tradeAcl']/principals/principal[name='bob']/permission", doc));
            assertEquals("tradeAcl", x.evaluate("/jbrokerMQ/queues/queue[name='q2']/property[name='destination.acl']/value", doc));

            // loading the saved file back keeps the users' passwords
            out = tool(server, "com.syrorio.jms.server.JMQConfig", "admin", "pw", "-load", saved.getPath(), "-verbose");
            assertTrue(out, out.contains("loaded"));
            // Connecting as alice with her original password shows the reload restored it rather
            // than resetting it.
            connect(server, "alice", "secret").close();
        }
    }

    @Test
    public void jmqservConfigLoadsTheFileAtStart() throws Exception {
        // The config file lives outside the server directory and is deleted in finally even if the
        // test fails.
        File cfg = Files.createTempFile("jmqconfig", ".xml").toFile();
        Files.writeString(cfg.toPath(), "<jbrokerMQ><users><user><name>carol</name><password>cpw</password></user></users>"
            + "<queues><queue><name>q9</name></queue></queues></jbrokerMQ>");
        // jmqserv -config FILE sets msgsvc.config.file
        try (TestServer server = new TestServer("msgsvc.security.enable=true", "msgsvc.jdbc.password=pw", "msgsvc.config.file=" + cfg.getPath())) {
            // A successful login as carol proves the file's users were loaded at start; q9 below
            // shows its queues were too.
            connect(server, "carol", "cpw").close();
            JMQQueueConnection admin = connect(server, "admin", "pw");
            assertTrue(Arrays.asList(admin.getDestinationAdmin().getDestinations(0)).contains("q9"));
            admin.close();
        } finally {
            cfg.delete();
        }
    }

    /**
     * Evaluates the path as a node set and copies each node's text content, in document order,
     * into an array of the same length.
     */
    private static String[] values(XPath x, Document doc, String path) throws Exception {
        org.w3c.dom.NodeList nodes = (org.w3c.dom.NodeList) x.evaluate(path, doc, XPathConstants.NODESET);
        String[] values = new String[nodes.getLength()];
        for (int i = 0; i < values.length; i++)
            values[i] = nodes.item(i).getTextContent();
        return values;
    }
}
