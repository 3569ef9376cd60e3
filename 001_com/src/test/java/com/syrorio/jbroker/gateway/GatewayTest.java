package com.syrorio.jbroker.gateway;

import static org.junit.Assert.*;

import com.syrorio.jbroker.BehindCheckORB;
import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.orb.ORB;

import java.rmi.RemoteException;
import java.util.Properties;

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

    @Test(timeout = 60000)
    public void clientReachesServerThroughGateway() throws Exception {
        // the gateway as GatewayServer builds it, without a factory to register with
        ORB gatewayORB = BehindCheckORB.init(new String[] { "-ORBPort", "0", "-ORBHost", "127.0.0.1" });
        try (ChildJVM server = new ChildJVM("com.syrorio.jbroker.naming.NameServer",
                "-ORBPort", "0", "-ORBHost", "127.0.0.1")) {
            Stub gateway = gatewayORB.getStubForRemote(new GatewayImpl());
            ((InitialReferencesService) gatewayORB.resolve_initial_references("InitialReferencesService"))
                    .bind("Gateway", gateway, false);
            int gatewayPort = gatewayORB.object_to_ior(gateway).getIOPProfile().port();
            String ior = server.waitFor("Root NamingContext: ").substring(20);

            Properties p = new Properties();
            p.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
            ORB client = (ORB) org.omg.CORBA.ORB.init(new String[] { "-ORBClientOnly", "true",
                    "-ORBGatewayURL", "iiop://127.0.0.1:" + gatewayPort }, p);
            try {
                NamingContextExt root = NamingContextExtHelper.narrow(client.string_to_object(ior));
                assertEquals(gatewayPort, client.object_to_ior(root).getIOPProfile().port());
                root.bind(root.to_name("self"), root);
                assertTrue(root.resolve_str("self")._is_equivalent(root));
            } finally {
                client.shutdown(true);
            }
        } finally {
            gatewayORB.shutdown(true);
        }
    }

    static class FakeGateway implements Gateway {
        boolean _alive = true;

        public boolean isAlive() throws RemoteException {
            if (!_alive)
                throw new RemoteException("gone");
            return true;
        }
    }

    /** Gateways are handed out in turn; dead ones are dropped and count no more against the limit. */
    @Test
    public void factorySpreadsLiveGateways() throws Exception {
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
        assertSame(a, factory.getGateway());
        assertSame(b, factory.getGateway());
        assertSame(a, factory.getGateway());
        a._alive = false;
        factory.registerGateway(c);
        assertSame(b, factory.getGateway());
        assertSame(c, factory.getGateway());
        assertSame(b, factory.getGateway());
    }
}
