/*
 * Starts a TestServer with security enabled in each test and closes it with try-with-resources.
 * The tests check that login succeeds for admin/admin and that a wrong password gets
 * JMSSecurityException, and that the broker refuses a listConnections call whose credentials lack
 * the authenticator's hash. They also check that the admin's JMQSecurityAdmin manages users and
 * groups and reads the default ACL while another user is refused it. The last test checks that
 * -stop run as a non-admin user leaves the server running, while the admin's -stop ends it.
 */
package com.syrorio.jms.security;

import static org.junit.Assert.*;

import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jbroker.GIOP.OutputEncapsulation;
import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQTopicConnection;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import com.syrorio.jms.api.admin.JMQSecurityAdmin;
import com.syrorio.jms.core.MessageBroker;
import com.syrorio.jms.core.MessageBrokerHelper;
import com.syrorio.jms.naming.JMQObjectFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import org.junit.Test;
import org.omg.CORBA.NO_PERMISSION;

/** A server with msgsvc.security.enable=true: realm login, the security admin over RMI-IIOP, -stop. */
public class SecurityTest {
    /**
     * This property is given to every TestServer here, so each test runs against a server that
     * requires login.
     */
    private static final String SECURE = "msgsvc.security.enable=true";

    private static JMQTopicConnection connect(TestServer server, String user, String password) throws Exception {
        // The cast is needed to reach getSecurityAdmin, which the plain TopicConnection interface
        // lacks.
        return (JMQTopicConnection) new JMQTopicConnectionFactory("iiop", "localhost", "", server.port)
            .createTopicConnection(user, password);
    }

    @Test
    public void adminConnectsAndWrongPasswordIsRejected() throws Exception {
        try (TestServer server = new TestServer(SECURE)) {
            JMQQueueConnectionFactory factory = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port);
            QueueConnection conn = factory.createQueueConnection("admin", "admin");
            conn.start();
            conn.close();
            try {
                // The test passes whether createQueueConnection or start throws the
                // JMSSecurityException.
                factory.createQueueConnection("admin", "wrong").start();
                fail("connected with a wrong password");
            } catch (JMSSecurityException expected) {
            }
        }
    }

    @Test
    public void credentialsThatOnlyNameTheAdminAreRefused() throws Exception {
        try (TestServer server = new TestServer(SECURE)) {
            // The broker is reached directly by an iioploc URL with the object key $MessageBroker,
            // without going through a connection factory's login.
            MessageBroker broker = MessageBrokerHelper.narrow(
                JMQObjectFactory.getORB().string_to_object("iioploc://localhost:" + server.port + "/$MessageBroker"));
            // The encapsulation holds the realm name, the user name, a length of 16 and 16 octets
            // that no authenticator produced; listConnections is expected to refuse it with
            // NO_PERMISSION.
            OutputEncapsulation forged = new OutputEncapsulation(JMQObjectFactory.getORB());
            forged.write_string("JMQRealm");
            forged.write_string("admin");
            forged.write_long(16);
            forged.write_octet_array(new byte[16], 0, 16);
            try {
                broker.listConnections(forged.getBytes());
                fail("listed the connections as admin without the authenticator's hash");
            } catch (NO_PERMISSION expected) {
            }
        }
    }

    @Test
    public void adminManagesUsersGroupsAndAclsOthersGetNoSecurityAdmin() throws Exception {
        try (TestServer server = new TestServer(SECURE)) {
            JMQTopicConnection admin = connect(server, "admin", "admin");
            JMQSecurityAdmin security = admin.getSecurityAdmin();
            security.createUser("bob", "bobpw");
            security.createGroup("traders");
            security.addPrincipalToGroup("bob", "traders");
            assertEquals(List.of("bob"), Arrays.asList(security.listGroupMembers("traders")));
            assertTrue(security.isGroup("traders"));
            assertTrue(Arrays.asList(security.listAllUsers()).contains("bob"));

            // The default ACL is expected to hold exactly one entry, granting WORLD consume and
            // produce in that order.
            Acl acl = security.getAcl("DEFAULT_ACL");
            List<AclEntry> entries = Collections.list(acl.entries());
            assertEquals(1, entries.size());
            AclEntry entry = entries.get(0);
            assertEquals("WORLD", entry.getPrincipal().getName());
            assertEquals(List.of(JMQPermission.CONSUME_PERMISSION, JMQPermission.PRODUCE_PERMISSION),
                Collections.list(entry.permissions()));
            admin.close();

            JMQTopicConnection bob = connect(server, "bob", "bobpw");
            try {
                // bob logs in successfully but is not in ADMINISTRATORS, so getSecurityAdmin is
                // expected to throw JMSSecurityException.
                bob.getSecurityAdmin();
                fail("a user outside ADMINISTRATORS got the security admin");
            } catch (JMSSecurityException expected) {
            }
            bob.close();
        }
    }

    @Test
    public void stopByNonAdminLeavesTheServerRunning() throws Exception {
        try (TestServer server = new TestServer(SECURE)) {
            JMQTopicConnection admin = connect(server, "admin", "admin");
            admin.getSecurityAdmin().createUser("bob", "bobpw");
            admin.close();

            // jmqserv -stop authenticates as msgsvc.jdbc.user of its -props file
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(server.props)) {
                props.load(in);
            }
            // The server's own properties are copied with the user and password replaced by bob's,
            // and the result is written in the server's directory for the child JVM to read.
            props.setProperty("msgsvc.jdbc.user", "bob");
            props.setProperty("msgsvc.jdbc.password", "bobpw");
            File bobProps = new File(server.dir, "bob.properties");
            try (OutputStream out = new FileOutputStream(bobProps)) {
                props.store(out, null);
            }
            try (ChildJVM stop = new ChildJVM(server.dir, "com.syrorio.jms.server.JMSServer", "-props", bobProps.getPath(), "-stop")) {
                // The child's exit value is not asserted; only the server's state afterwards is
                // checked.
                stop.exitValue(new StringBuilder());
            }
            // waitFor returning false means the server process is still alive after one second,
            // and the admin connection that follows shows it still serves.
            assertFalse(server.jvm().process().waitFor(1, TimeUnit.SECONDS));
            connect(server, "admin", "admin").close();

            server.run(new StringBuilder(), "-stop");
            // The second -stop, run through server.run, must end the server process within 10
            // seconds.
            assertTrue("the admin's -stop stopped the server", server.jvm().process().waitFor(10, TimeUnit.SECONDS));
        }
    }
}
