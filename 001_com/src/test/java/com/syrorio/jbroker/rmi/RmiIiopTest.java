/*
 * @BeforeClass starts one child JVM running Server for the whole class, takes its IOR line and
 * creates a client-only ORBLite. @AfterClass shuts that ORB down and closes the child. The first
 * two tests share these fields, calling the child's registry and its admin object. The tie test
 * starts its own server ORB in this JVM and uses only the shared client ORB.
 */
package com.syrorio.jbroker.rmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jbroker.api.admin.Manageable;
import com.syrorio.jbroker.naming.RegistryImpl;
import com.syrorio.jbroker.naming._RegistryImpl_Tie;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.ORB;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.rmi.PortableRemoteObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RMI-IIOP between two JVMs: the server exports a naming.RegistryImpl on ORBLite and prints its
 * IOR; this JVM calls it, and reads the server ORB's admin properties through corbaloc.
 */
public class RmiIiopTest {
    /**
     * Set once in startServer and read by every test; no test replaces them.
     */
    static ChildJVM _server;
    static String _ior;
    static ORB _orb;

    static ORB liteORB(String... args) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
        return (ORB) org.omg.CORBA.ORB.init(args, p);
    }

    /** The server: prints "IOR:..." of an exported RegistryImpl, then serves. */
    public static class Server {
        public static void main(String[] args) throws Exception {
            // Port 0 lets the system pick a port; the printed IOR carries the one chosen.
            ORB orb = liteORB("-ORBPort", "0", "-ORBHost", "127.0.0.1");
            RegistryImpl registry = new RegistryImpl();
            // The registry is exported before toStub so that a stub exists whose reference can be
            // turned into a string.
            PortableRemoteObject.exportObject(registry);
            System.out.println(orb.object_to_string((org.omg.CORBA.Object) PortableRemoteObject.toStub(registry)));
            orb.run();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        _server = new ChildJVM(Server.class.getName());
        // Server prints the IOR alone on its line, so the line is used without removing a prefix.
        _ior = _server.waitFor("IOR:");
        _orb = liteORB("-ORBClientOnly", "true");
    }

    @AfterClass
    public static void stopServer() {
        _orb.shutdown(true);
        _server.close();
    }

    @Test
    public void callsExportedRemoteObject() throws Exception {
        Registry registry = (Registry) PortableRemoteObject.narrow(_orb.string_to_object(_ior), Registry.class);
        // Binds the registry under its own name, so lookup("self") returns another reference to
        // the same remote object.
        registry.bind("self", registry);
        assertArrayEquals(new String[] {"self"}, registry.list());
        // The looked-up object must be narrowed again before use; listing through it shows it
        // reaches the same registry.
        Registry self = (Registry) PortableRemoteObject.narrow(registry.lookup("self"), Registry.class);
        assertArrayEquals(new String[] {"self"}, self.list());
        try {
            registry.lookup("none");
            fail("lookup of an unbound name returned");
        } catch (NotBoundException e) {
            // The NotBoundException thrown in the server JVM arrives here with a stack trace.
            assertTrue(e.getStackTrace().length > 0);
        }
    }

    @Test
    public void readsAdminPropertiesByCorbaloc() throws Exception {
        // The admin object is served on the same port as the registry, so that port is read from
        // the registry IOR's profile.
        int port = IOR.read(_orb, _ior).getIOPProfile().port();
        Manageable admin = (Manageable) PortableRemoteObject.narrow(
            _orb.string_to_object("corbaloc::127.0.0.1:" + port + "/jBrokerAdmin"), Manageable.class);
        assertEquals("jBrokerAdmin", admin.getName());
        List<String> names = Arrays.asList(admin.propertyNames());
        Class[] types = admin.propertyTypes();
        assertTrue(names.containsAll(Arrays.asList("UpTime", "TotalMemory", "FreeMemory", "JavaVersion")));
        // propertyTypes runs parallel to propertyNames, so the index of a name also gives its
        // type.
        assertEquals(long.class, types[names.indexOf("UpTime")]);
        assertEquals(String.class, types[names.indexOf("JavaVersion")]);
        String[] changing = {"UpTime", "FreeMemory"};
        Object[] first = admin.getProperties(changing);
        // The 50 ms sleep lets UpTime grow between the two reads; second[0] is UpTime because it
        // comes first in changing.
        Thread.sleep(50);
        Object[] second = admin.getProperties(changing);
        assertTrue((Long) second[0] > (Long) first[0]);
        assertEquals(Long.class, second[1].getClass());
    }

    @Test
    public void disconnectedTieIsNoLongerServed() throws Exception {
        // A server ORB in this JVM, separate from the child, so disconnecting here leaves the
        // shared registry untouched.
        ORB server = liteORB("-ORBPort", "0", "-ORBHost", "127.0.0.1");
        try {
            _RegistryImpl_Tie tie = new _RegistryImpl_Tie();
            // The tie gets its target before connect, so the first call already has a registry to
            // reach.
            tie.setTarget(new RegistryImpl());
            server.connect(tie);
            Registry registry = (Registry) PortableRemoteObject.narrow(_orb.string_to_object(server.object_to_string(tie)), Registry.class);
            assertEquals(0, registry.list().length);
            // After disconnect the same reference must fail; the stub reports the failure as a
            // RemoteException.
            server.disconnect(tie);
            try {
                registry.list();
                fail("a disconnected object answered");
            } catch (RemoteException expected) {
            }
        } finally {
            server.shutdown(true);
        }
    }
}
