/*
 * Checks that a persistent name service keeps its root reference and bindings across a restart of
 * its server process. The nested Server is run in a child JVM twice in turn, with the same port
 * and database directory. The first run binds names through an ORBLite client. The second run
 * compares the printed IOR with the first and resolves the names with a fresh client.
 */
package com.syrorio.jbroker.naming.extended;

import static org.junit.Assert.*;

import com.syrorio.jbroker.BehindCheckORB;
import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jbroker.api.naming.AccessPolicyUtil;
import com.syrorio.jbroker.api.naming.NameService;
import com.syrorio.jbroker.api.naming.NameServiceFactory;
import com.syrorio.jbroker.orb.ORB;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class NameServiceTest {
    /** args: port, db directory. A persistent name service as jorbd creates it, on the root POA. */
    public static class Server {
        public static void main(String[] args) {
            BehindCheckORB.exitOnFailure(Server::serve, args);
        }

        static void serve(String[] args) throws Exception {
            // args[0] is the port and args[1] the database directory, as the test passes them to
            // the child.
            ORB orb = BehindCheckORB.persistent(args[0], args[1]);
            Properties ns = new Properties();
            // The properties file from the system class path is only used here to derive the
            // access policy handed to the factory.
            ns.load(ClassLoader.getSystemResourceAsStream("nameserver.properties"));
            POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            NameServiceFactory factory = (NameServiceFactory) orb.resolve_initial_references("NameServiceFactory");
            NameService service = factory.createNameService(root, "ns1", LifespanPolicyValue.PERSISTENT,
                    AccessPolicyUtil.getAccessPolicy(ns), null);
            // The POA manager is activated before the IOR line is printed, because the test starts
            // calling as soon as it reads that line.
            root.the_POAManager().activate();
            // The test waits for "root IOR:" and drops the first five characters ("root ") to get
            // the IOR itself.
            System.out.println("root " + orb.object_to_string(service.getRootNamingContext()));
            orb.run();
        }
    }

    /**
     * The 60-second timeout bounds two server starts and the calls made against them.
     */
    @Test(timeout = 60000)
    public void keepsBindingsAcrossRestart() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The same directory is passed to both runs; it is what carries the bindings from the
        // first server process to the second.
        String db = Files.createTempDirectory("names").toString();
        String ior;
        ORB client = BehindCheckORB.liteClient();
        try (ChildJVM server = new ChildJVM(Server.class.getName(), "" + port, db)) {
            ior = server.waitFor("root IOR:").substring(5);
            NamingContextExt root = NamingContextExtHelper.narrow(client.string_to_object(ior));
            root.bind_new_context(root.to_name("a"));
            // Binds the root inside a as b, so a/b must resolve to the root after the restart.
            root.bind(root.to_name("a/b"), root);
        } finally {
            client.shutdown(true);
        }
        // The first client ORB was shut down in its finally block, so a new one is made for the
        // second run.
        client = BehindCheckORB.liteClient();
        try (ChildJVM server = new ChildJVM(Server.class.getName(), "" + port, db)) {
            // Equal IOR strings show that the persistent root reference survives the restart;
            // reusing the same port is part of that.
            assertEquals(ior, server.waitFor("root IOR:").substring(5));
            NamingContextExt root = NamingContextExtHelper.narrow(client.string_to_object(ior));
            assertTrue(root.resolve_str("a/b")._is_equivalent(root));
        } finally {
            client.shutdown(true);
        }
    }
}
