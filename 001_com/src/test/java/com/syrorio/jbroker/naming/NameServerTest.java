/*
 * Starts the name server in a child JVM on a free port and waits for its startup lines. An ORBLite
 * client then finds the root context through -ORBInitialPort alone. It binds, resolves and lists
 * names, and checks that NotFound and AlreadyBound are raised. The client ORB is shut down in the
 * finally block; the child JVM is closed by try-with-resources.
 */
package com.syrorio.jbroker.naming;

import static org.junit.Assert.*;

import com.syrorio.jbroker.ChildJVM;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CosNaming.BindingHolder;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.NotFound;

public class NameServerTest {
    @Test
    public void servesNamingByInitialPort() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port. The socket is closed before the child
        // starts so that the name server can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try (ChildJVM server = new ChildJVM("com.syrorio.jbroker.naming.NameServer",
                "-ORBPort", "" + port, "-ORBHost", "127.0.0.1")) {
            // The waits follow the order in which the server prints its lines. The client is
            // created only after the last one, when the server is ready for invocations.
            server.waitFor("Simple Transient Name Server.");
            assertTrue(server.waitFor("Root NamingContext: ").startsWith("Root NamingContext: IOR:"));
            server.waitFor("waiting for invocations ...");

            Properties p = new Properties();
            p.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
            ORB orb = ORB.init(new String[] { "-ORBClientOnly", "true", "-ORBInitialPort", "" + port }, p);
            try {
                NamingContextExt root = NamingContextExtHelper.narrow(
                        orb.resolve_initial_references("NameService"));
                NamingContextExt a = NamingContextExtHelper.narrow(
                        root.bind_new_context(root.to_name("a")));
                // Binds context a inside itself as b, so resolving a/b must give back an object
                // equivalent to a.
                root.bind(root.to_name("a/b"), a);
                assertTrue(root.resolve_str("a/b")._is_equivalent(a));

                BindingListHolder list = new BindingListHolder();
                BindingIteratorHolder it = new BindingIteratorHolder();
                // With how_many 0 the holder gets no bindings and every binding comes through the
                // iterator. The root holds only "a", so next_one yields it and next_n then returns
                // false.
                root.list(0, list, it);
                assertEquals(0, list.value.length);
                BindingHolder b = new BindingHolder();
                assertTrue(it.value.next_one(b));
                assertEquals("a", b.value.binding_name[0].id);
                assertFalse(it.value.next_n(1, list));
                it.value.destroy();

                // Context a holds only b, so a/c raises NotFound; binding a/b a second time raises
                // AlreadyBound.
                try {
                    root.resolve_str("a/c");
                    fail("resolved a missing name");
                } catch (NotFound e) {
                }
                try {
                    root.bind(root.to_name("a/b"), a);
                    fail("bound a/b twice");
                } catch (AlreadyBound e) {
                }
            } finally {
                orb.shutdown(true);
            }
        }
    }
}
