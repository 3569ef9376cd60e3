/*
 * Installs a recording transaction service in each of two ORBs and makes one echo call from client
 * to server, through a POA created with policy type 56 and the value 1. Each Recorder writes its
 * own name into every request or reply it sends and stores every string it reads. After the call,
 * the server's list therefore holds what the client sent, and the client's list holds what the
 * server sent back.
 */
package com.syrorio.jbroker.transaction;

import static org.junit.Assert.*;

import com.syrorio.jbroker.BehindCheckORB;
import com.syrorio.jbroker.POA.POATest;
import com.syrorio.jbroker.api.transaction.TSIdentification;
import com.syrorio.jbroker.api.transaction.ThreadContext;
import com.syrorio.jbroker.api.transaction.TransactionService;
import com.syrorio.jbroker.orb.ORB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

public class TransactionTest {
    /** A transaction service that sends its name as context and records what it receives. */
    static class Recorder implements TransactionService {
        final String _name;
        /**
         * Filled by receivedRequest and receivedReply in arrival order; one call adds exactly one
         * entry on each side.
         */
        final List<String> _received = new ArrayList<>();

        Recorder(String name) {
            _name = name;
        }

        public void initialize(org.omg.CORBA.ORB orb, ThreadContext thrCon, Properties props) {
        }

        /**
         * Writes "client request" or "server reply", depending on _name; the peer's
         * receivedRequest or receivedReply reads it back as one string.
         */
        public void sendingRequest(int id, OutputStream out) {
            out.write_string(_name + " request");
        }

        /**
         * Reads the string the server's sendingReply wrote; the exception argument is ignored.
         */
        public void receivedReply(int id, InputStream in, Exception exception) {
            _received.add(in.read_string());
        }

        public void receivedRequest(int id, InputStream in) {
            _received.add(in.read_string());
        }

        public void sendingReply(int id, OutputStream out) {
            out.write_string(_name + " reply");
        }
    }

    static ORB orbWith(Recorder service) throws Exception {
        ORB orb = BehindCheckORB.init(new String[] { "-ORBPort", "0", "-ORBHost", "127.0.0.1" });
        ((TSIdentification) orb.resolve_initial_references("TSIdentification")).identifyTransactionService(service);
        return orb;
    }

    @Test(timeout = 60000)
    public void callUnderOTSPolicyCarriesContextBothWays() throws Exception {
        Recorder serverTx = new Recorder("server"), clientTx = new Recorder("client");
        ORB server = orbWith(serverTx);
        ORB client = orbWith(clientTx);
        try {
            POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
            Any requires = server.create_any();
            requires.insert_short((short) 1);
            // The short 1 in the Any is the policy's value. Only objects activated in the POA
            // named tx are created under it.
            POA tx = root.create_POA("tx", root.the_POAManager(), new Policy[] { server.create_policy(56, requires) });
            root.the_POAManager().activate();
            String ior = server.object_to_string(tx.id_to_reference(tx.activate_object(new POATest.Echo("tx"))));

            // Echo("tx") answers "a" with "tx:a"; the lists are checked only after the call
            // returns.
            assertEquals("tx:a", POATest.echo(client.string_to_object(ior), "a"));
            // One entry on each side shows that each hook ran once for the call and that the
            // strings crossed in the right direction.
            assertEquals(Arrays.asList("client request"), serverTx._received);
            assertEquals(Arrays.asList("server reply"), clientTx._received);
        } finally {
            client.shutdown(true);
            server.shutdown(true);
        }
    }
}
