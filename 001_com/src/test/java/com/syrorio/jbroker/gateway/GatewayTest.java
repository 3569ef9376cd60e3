/*
 * Covers the gateway three ways. The gateway server program must exit without a licence. A
 * hand-built gateway must let clients reach a name server by either way of finding it.
 * GatewayFactoryImpl must hand registered gateways out in turn. The second test sets up a jorbd
 * ORB, a gateway ORB taking its default initial references from it, and a name server in a child
 * JVM. useNaming then checks, per client, that the naming context's reference carries the
 * gateway's port and that calls through it work.
 */
package com.syrorio.jbroker.gateway;

import static org.junit.Assert.*;

import com.syrorio.jbroker.BehindCheckORB;
import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.orb.ORB;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;

import org.junit.Test;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;

public class GatewayTest {
    /** bin/gateway: the gateway server's ORB finds no licence. */
    @Test(timeout = 60000)
    public void serverExitsWithoutLicence() throws Exception {
        try (ChildJVM gateway = new ChildJVM(GatewayServer.class.getName(), "-ORBPort", "0")) {
            StringBuilder out = new StringBuilder();
            assertEquals(1, gateway.exitValue(out));
            assertTrue(out.toString(), out.indexOf("No license found") >= 0);
        }
    }

    /** Binds, then resolves, a name in the server's naming context through the client's ORB. */
    static void useNaming(ORB client, String ior, int gatewayPort) throws Exception {
        try {
            NamingContextExt root = NamingContextExtHelper.narrow(client.string_to_object(ior));
            // Reached through the gateway, the naming context's reference carries the gateway's
            // port rather than the name server's.
            assertEquals(gatewayPort, client.object_to_ior(root).getIOPProfile().port());
            // Binding the context to itself under "self" and resolving it back makes one call with
            // a reference argument and one returning a reference.
            root.rebind(root.to_name("self"), root);
            assertTrue(root.resolve_str("self")._is_equivalent(root));
        } finally {
            // The client ORB is shut down here in every case, so each useNaming call needs a newly
            // built client.
            client.shutdown(true);
        }
    }

    /**
     * A gateway server as GatewayServer.start builds it, registered with the gateway factory of a
     * jorbd ORB; clients reach a name server through it, by ORBGatewayURL or by asking the factory.
     */
    @Test(timeout = 60000)
    public void clientReachesServerThroughGateway() throws Exception {
        int jorbdPort;
        try (ServerSocket s = new ServerSocket(0)) {
            jorbdPort = s.getLocalPort();
        }
        ORB jorbd = BehindCheckORB.persistent("" + jorbdPort, Files.createTempDirectory("jorbd").toString());
        ORB gatewayORB = BehindCheckORB.init(new String[] { "-ORBPort", "0", "-ORBHost", "127.0.0.1",
                "-ORBDefaultInitRef", "iiopboot://127.0.0.1:" + jorbdPort });
        try (ChildJVM server = new ChildJVM("com.syrorio.jbroker.naming.NameServer",
                "-ORBPort", "0", "-ORBHost", "127.0.0.1")) {
            // The factory is resolved through the gateway ORB's initial references, which
            // -ORBDefaultInitRef points at the jorbd ORB.
            Stub gateway = gatewayORB.getStubForRemote(new GatewayImpl());
            ((InitialReferencesService) gatewayORB.resolve_initial_references("InitialReferencesService"))
                    .bind("Gateway", gateway, false);
            ((GatewayFactory) gatewayORB.resolve_initial_references("$GatewayFactory")).registerGateway((Gateway) gateway);
            int gatewayPort = gatewayORB.object_to_ior(gateway).getIOPProfile().port();
            // "Root NamingContext: " is twenty characters, leaving the IOR string.
            String ior = server.waitFor("Root NamingContext: ").substring(20);

            // The first client is given the gateway's URL directly; the second is only told to use
            // a gateway, with initial references from the jorbd ORB that holds the factory.
            useNaming(BehindCheckORB.liteClient("-ORBGatewayURL", "iiop://127.0.0.1:" + gatewayPort),
                    ior, gatewayPort);
            useNaming(BehindCheckORB.liteClient("-ORBUseGateway", "true",
                    "-ORBDefaultInitRef", "iiopboot://127.0.0.1:" + jorbdPort), ior, gatewayPort);
        } finally {
            // try-with-resources closes the name server child before these two ORBs are shut down.
            gatewayORB.shutdown(true);
            jorbd.shutdown(true);
        }
    }

    static class FakeGateway implements Gateway {
        boolean _alive = true;

        public boolean isAlive() throws RemoteException {
            // Throwing RemoteException is how this fake shows the factory that it has gone away.
            if (!_alive)
                throw new RemoteException("gone");
            return true;
        }
    }

    /** Gateways are handed out in turn; dead ones are dropped and count no more against the limit. */
    @Test
    public void factorySpreadsLiveGateways() throws Exception {
        // The limit is 2; an empty factory hands out null.
        GatewayFactoryImpl factory = new GatewayFactoryImpl(null, 2);
        assertNull(factory.getGateway());
        FakeGateway a = new FakeGateway(), b = new FakeGateway(), c = new FakeGateway();
        factory.registerGateway(a);
        factory.registerGateway(b);
        try {
            factory.registerGateway(c);
            fail("a third gateway over a limit of 2");
        } catch (RemoteException e) {
        }
        // Turns alternate over the registered gateways: a, b, then a again.
        assertSame(a, factory.getGateway());
        assertSame(b, factory.getGateway());
        assertSame(a, factory.getGateway());
        a._alive = false;
        // a now fails isAlive, so it no longer counts and c fits under the limit; turns then run
        // b, c, b, with a never handed out.
        factory.registerGateway(c);
        assertSame(b, factory.getGateway());
        assertSame(c, factory.getGateway());
        assertSame(b, factory.getGateway());
    }
}
