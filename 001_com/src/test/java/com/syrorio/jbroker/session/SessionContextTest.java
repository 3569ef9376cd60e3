/*
 * Runs a server ORB and a client ORB in one JVM and checks that the session id and context set on
 * the client's currents reach the servant on the server. The Currents servant resolves the server
 * ORB's SessionCurrent and ContextCurrent once, at construction, and reads them during each call.
 * The test publishes it through the root POA, sets the client's values, invokes it and compares
 * the reply.
 */
package com.syrorio.jbroker.session;

import static org.junit.Assert.*;

import com.syrorio.jbroker.BehindCheckORB;
import com.syrorio.jbroker.api.context.ContextCurrent;
import com.syrorio.jbroker.api.session.SessionCurrent;
import com.syrorio.jbroker.orb.ORB;


import org.junit.Test;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

public class SessionContextTest {
    /** Answers "currents" with the session id and context its ORB's currents hold for the call. */
    static class Currents extends Servant implements InvokeHandler {
        /**
         * Resolved from the ORB passed in, which must be the server's, so the values read are the
         * ones received with the call.
         */
        final SessionCurrent _session;
        final ContextCurrent _context;

        Currents(ORB orb) throws Exception {
            _session = (SessionCurrent) orb.resolve_initial_references("SessionCurrent");
            _context = (ContextCurrent) orb.resolve_initial_references("ContextCurrent");
        }

        public String[] _all_interfaces(POA poa, byte[] id) {
            return new String[] { "IDL:test/Currents:1.0" };
        }

        /**
         * Every operation gets the same reply: the session id and context joined by "/", e.g.
         * "s1/c1".
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            // read before the reply is made: making it runs the post-reply interceptors
            String currents = new String(_session.getSessionId()) + "/" + new String(_context.getContext());
            OutputStream out = rh.createReply();
            out.write_string(currents);
            return out;
        }
    }

    @Test(timeout = 60000)
    public void servantSeesClientSessionAndContext() throws Exception {
        ORB server = BehindCheckORB.init(new String[] { "-ORBPort", "0", "-ORBHost", "127.0.0.1" });
        // A second ORB, separate from the server's, so the values reach the servant only through
        // the call.
        ORB client = BehindCheckORB.liteClient();
        try {
            POA root = POAHelper.narrow(server.resolve_initial_references("RootPOA"));
            root.the_POAManager().activate();
            // The reference is turned into a string and back, so the client gets its own stub for
            // the server object.
            ObjectImpl obj = (ObjectImpl) client.string_to_object(
                    server.object_to_string(root.servant_to_reference(new Currents(server))));
            ((SessionCurrent) client.resolve_initial_references("SessionCurrent")).setSessionId("s1".getBytes());
            ((ContextCurrent) client.resolve_initial_references("ContextCurrent")).setContext("c1".getBytes());
            // The currents were set on the client before this call, which is the one that carries
            // them.
            InputStream in = obj._invoke(obj._request("currents", true));
            assertEquals("s1/c1", in.read_string());
            // Releases the reply stream once the string has been read.
            obj._releaseReply(in);
        } finally {
            // Both ORBs are shut down even when an assertion fails, the client first.
            client.shutdown(true);
            server.shutdown(true);
        }
    }
}
