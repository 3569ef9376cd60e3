/*
 * Provides liteORB, which DIITest also uses. Checks that a name server in a child JVM can be
 * reached through its printed IOR. The test also builds corbaloc and iioploc URLs from the port in
 * that IOR and checks that they reach the same server, as does the InitialReferencesService lookup
 * by host and port.
 */
package com.syrorio.jbroker.orb;

import static org.junit.Assert.*;

import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;

import java.util.Properties;

import org.junit.Test;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

public class ORBLiteTest {
    /** An ORBLite in this JVM. */
    static ORB liteORB(String... args) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
        return (ORB) org.omg.CORBA.ORB.init(args, p);
    }

    @Test
    public void invokesServantByIorCorbalocAndIioploc() throws Exception {
        try (ChildJVM server = new ChildJVM("com.syrorio.jbroker.naming.NameServer",
                "-ORBPort", "0", "-ORBHost", "127.0.0.1")) {
            // Drops "Root NamingContext: ", which is 20 characters, to leave the IOR.
            String ior = server.waitFor("Root NamingContext: ").substring(20);
            ORB orb = liteORB("-ORBClientOnly", "true");
            try {
                // The server was started with port 0, so the port it really listens on is read
                // from the IIOP profile of its IOR.
                int port = IOR.read(orb, ior).getIOPProfile().port();
                NamingContextExt root = NamingContextExtHelper.narrow(orb.string_to_object(ior));
                NameComponent[] name = { new NameComponent("x", "") };
                // Binding x gives each URL-based reference something to resolve, showing that it
                // reaches the same context.
                root.bind_new_context(name);

                String[] urls = { "corbaloc::127.0.0.1:" + port + "/NameService",
                        "iioploc://127.0.0.1:" + port + "/NameService" };
                for (String url : urls) {
                    NamingContextExt byUrl = NamingContextExtHelper.narrow(orb.string_to_object(url));
                    assertTrue(url, byUrl._is_equivalent(root));
                    assertEquals(url, "x", byUrl.to_string(name));
                    assertNotNull(url, byUrl.resolve(name));
                }
                InitialReferencesService registry = (InitialReferencesService)
                        orb.resolve_initial_references("InitialReferencesService");
                // The registry is asked for the initial references of the server at that host and
                // port; its NameService entry must match the root.
                assertTrue(registry.getInitialReferences("iioploc://127.0.0.1", port).get("NameService")._is_equivalent(root));
            } finally {
                orb.shutdown(true);
            }
        }
    }
}
