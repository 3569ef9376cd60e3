/*
 * Checks fail-over between two servers that serve the same persistent object, each naming both
 * addresses in its reference. Each Server runs in its own child JVM, prints its reference and
 * serves an Echo named by its own port, so every reply tells which server answered. The test reads
 * the first server's reference and checks its addresses and fail-over component. It then stops
 * whichever server answered and expects the other to answer the next call on the same reference.
 */
package com.syrorio.jbroker.cluster;

import static org.junit.Assert.*;

import com.syrorio.jbroker.BehindCheckORB;
import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.POA.POATest;
import com.syrorio.jbroker.api.cluster.ClusterPolicyValue;
import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.transport.TcpAddress;

import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class ClusterTest {
    /**
     * args: own port, other port, db directory. Serves object "x" of a persistent POA whose
     * references name this server first and the other as alternate, failing over.
     */
    public static class Server {
        public static void main(String[] args) {
            BehindCheckORB.exitOnFailure(Server::serve, args);
        }

        static void serve(String[] args) throws Exception {
            ORB orb = BehindCheckORB.persistent(args[0], args[2]);
            POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
            Any value = orb.create_any();
            // The server's own address is the primary and the other server's is the only
            // alternate; FO_SCHEME is the scheme the test later reads back from the reference.
            value.insert_Value(new ClusterPolicyValue(new TCPAddress("127.0.0.1", Integer.parseInt(args[0])),
                    new TCPAddress[] { new TCPAddress("127.0.0.1", Integer.parseInt(args[1])) },
                    ClusterPolicyValue.FO_SCHEME));
            // Both servers use the same POA name and object id "x", which the call after fail-over
            // relies on to find the object at the alternate address.
            POA cluster = root.create_POA("cluster", root.the_POAManager(), new Policy[] {
                    root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT),
                    root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID),
                    orb.create_policy(1245839363, value) });
            cluster.activate_object_with_id("x".getBytes(), new POATest.Echo(args[0]));
            // The manager is activated before the reference is printed, so the object can be
            // called as soon as the test reads the line.
            root.the_POAManager().activate();
            System.out.println("object " + orb.object_to_string(cluster.id_to_reference("x".getBytes())));
            orb.run();
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test(timeout = 60000)
    public void clientFailsOverToAlternate() throws Exception {
        int p1 = freePort(), p2 = freePort();
        ORB client = BehindCheckORB.liteClient();
        try (ChildJVM s1 = new ChildJVM(Server.class.getName(), "" + p1, "" + p2, Files.createTempDirectory("c1").toString());
                ChildJVM s2 = new ChildJVM(Server.class.getName(), "" + p2, "" + p1, Files.createTempDirectory("c2").toString())) {
            // "object " is seven characters, leaving the "IOR:..." string; waiting on s2 as well
            // means the alternate is up before any call.
            String ior = s1.waitFor("object IOR:").substring(7);
            s2.waitFor("object IOR:");
            IOPProfile profile = IOR.read(client, ior).getIOPProfile();
            Address[] addrs = profile.getAllAddresses();
            assertEquals(2, addrs.length);
            // Addresses keep the order the policy gave them: s1's own port p1 first, then p2.
            assertEquals(p1, ((TcpAddress) addrs[0]).getPort());
            assertEquals(p2, ((TcpAddress) addrs[1]).getPort());
            assertEquals(ClusterPolicyValue.FO_SCHEME, profile.getComponent(1330856705).getShortValue(client));

            org.omg.CORBA.Object obj = client.string_to_object(ior);
            String first = POATest.echo(obj, "a");
            // Whichever server answered first is closed and awaited; with p1 = 40001, a first
            // reply "40001:a" stops s1, so the second must be p2 followed by ":b".
            ChildJVM gone = first.equals(p1 + ":a") ? s1 : s2;
            gone.close();
            gone.process().waitFor();
            String second = POATest.echo(obj, "b");
            assertEquals((first.equals(p1 + ":a") ? p2 : p1) + ":b", second);
        } finally {
            client.shutdown(true);
        }
    }
}
