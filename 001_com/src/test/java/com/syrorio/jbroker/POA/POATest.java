/*
 * Checks two behaviours of portable object adapters. The first is that a reference from a
 * persistent POA keeps working across a server restart. The second is that servant activators
 * etherealize servants only when asked, children before parents. Echo is the servant both tests
 * use. echo calls it through a plain ObjectImpl request, so no generated stubs are needed. The
 * restart test runs Server twice in a child JVM on the same port and database directory, then
 * compares the persistent reference each run prints.
 */
package com.syrorio.jbroker.POA;

import static org.junit.Assert.*;

import com.syrorio.jbroker.BehindCheckORB;
import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jbroker.orb.ORB;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.RequestProcessingPolicyValue;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.ServantActivator;

public class POATest {
    /** A servant answering "echo" with its name and the argument. */
    public static class Echo extends Servant implements InvokeHandler {
        final String _name;

        public Echo(String name) {
            _name = name;
        }

        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { "IDL:test/Echo:1.0" };
        }

        /**
         * Every operation name gets the same answer: one string is read and the reply carries the
         * servant's name, a colon and that string. For example, "a" sent to the servant named
         * "transient" returns "transient:a".
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            String s = in.read_string();
            OutputStream out = rh.createReply();
            out.write_string(_name + ":" + s);
            return out;
        }
    }

    /** Calls "echo" on an object through a generic stub. */
    public static String echo(org.omg.CORBA.Object o, String s) throws Exception {
        ObjectImpl obj = (ObjectImpl) o;
        InputStream in = null;
        try {
            OutputStream out = obj._request("echo", true);
            out.write_string(s);
            in = obj._invoke(out);
            return in.read_string();
        } finally {
            // in is still null if _invoke throws before a reply exists; whichever stream was
            // obtained is passed back here on both paths.
            obj._releaseReply(in);
        }
    }

    /** args: port, db directory. */
    public static class Server {
        public static void main(String[] args) {
            BehindCheckORB.exitOnFailure(Server::serve, args);
        }

        static void serve(String[] args) throws Exception {
            // Port and database directory both come from the command line, so a second run with
            // the same two values reopens the same persistent state.
            ORB orb = BehindCheckORB.persistent(args[0], args[1]);
            POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            // No policies means the default transient lifespan and system-assigned ids, so
            // activate_object returns a fresh id that id_to_reference turns into a reference.
            POA tpoa = root.create_POA("transient", root.the_POAManager(), new Policy[0]);
            // Persistent lifespan together with user-assigned ids is what lets the reference for
            // id "x" stay identical from one process to the next.
            POA ppoa = root.create_POA("persistent", root.the_POAManager(), new Policy[] {
                    root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT),
                    root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID) });
            byte[] tid = tpoa.activate_object(new Echo("transient"));
            ppoa.activate_object_with_id("x".getBytes(), new Echo("persistent"));
            System.out.println("transient " + orb.object_to_string(tpoa.id_to_reference(tid)));
            System.out.println("persistent " + orb.object_to_string(ppoa.id_to_reference("x".getBytes())));
            orb.run();
        }
    }

    @Test(timeout = 60000)
    public void servesTransientAndPersistentObjects() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // child server can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String db = Files.createTempDirectory("poa").toString();
        String persistent;
        ORB client = BehindCheckORB.liteClient();
        try (ChildJVM server = new ChildJVM(Server.class.getName(), "" + port, db)) {
            // "transient " is ten characters and "persistent " eleven, so each substring leaves
            // just the "IOR:..." string that string_to_object accepts.
            String transientIor = server.waitFor("transient IOR:").substring(10);
            persistent = server.waitFor("persistent IOR:").substring(11);
            assertEquals("transient:a", echo(client.string_to_object(transientIor), "a"));
            assertEquals("persistent:b", echo(client.string_to_object(persistent), "b"));
        } finally {
            client.shutdown(true);
        }
        client = BehindCheckORB.liteClient();
        try (ChildJVM server = new ChildJVM(Server.class.getName(), "" + port, db)) {
            // The second process, on the same port and directory, must print exactly the first
            // run's persistent string, and that old reference must reach its new servant.
            assertEquals(persistent, server.waitFor("persistent IOR:").substring(11));
            assertEquals("persistent:c", echo(client.string_to_object(persistent), "c"));
        } finally {
            client.shutdown(true);
        }
    }

    /** A servant activator that records the name of each Echo it etherealizes. */
    static class Recorder extends LocalObject implements ServantActivator {
        final List<String> _gone;

        Recorder(List<String> gone) {
            _gone = gone;
        }

        /**
         * Every object in this test is activated explicitly, so no request should need
         * incarnation; one that did would get OBJECT_NOT_EXIST.
         */
        public Servant incarnate(byte[] oid, POA adapter) {
            throw new org.omg.CORBA.OBJECT_NOT_EXIST();
        }

        public void etherealize(byte[] oid, POA adapter, Servant servant, boolean cleanup, boolean remaining) {
            // All three activators share one list, so it shows the order across POAs; the cast
            // holds because only Echo servants are activated here.
            _gone.add(((Echo) servant)._name);
        }
    }

    @Test(timeout = 60000)
    public void etherealizesOnlyWhenAskedAndChildrenFirst() throws Exception {
        ORB orb = BehindCheckORB.init(new String[] { "-ORBPort", "0", "-ORBHost", "127.0.0.1" });
        try {
            List<String> gone = new ArrayList<>();
            POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            Policy[] managed = { root.create_request_processing_policy(RequestProcessingPolicyValue.USE_SERVANT_MANAGER) };
            // A null manager makes create_POA build a new POAManager, so parent and other get
            // separate managers while child shares parent's.
            POA parent = root.create_POA("parent", null, managed);
            POA child = parent.create_POA("child", parent.the_POAManager(), managed);
            POA other = root.create_POA("other", null, managed);
            for (POA poa : new POA[] { parent, child, other }) {
                poa.set_servant_manager(new Recorder(gone));
                poa.activate_object(new Echo(poa.the_name()));
            }
            other.the_POAManager().deactivate(false, true);
            assertEquals(List.of(), gone);
            // Destroying parent with etherealization also destroys child, whose servant goes
            // first, giving child then parent; other's servant is untouched.
            parent.destroy(true, true);
            assertEquals(List.of("child", "parent"), gone);
        } finally {
            orb.shutdown(true);
        }
    }
}
