package com.syrorio.jbroker;

import com.syrorio.jbroker.POA.POAAdapter;
import com.syrorio.jbroker.cluster.ClusterPolicyImpl;
import com.syrorio.jbroker.gateway.GatewayAdapter;
import com.syrorio.jbroker.naming.extended.NamingFactoryService;
import com.syrorio.jbroker.transaction.TSIdentificationService;
import com.syrorio.jbroker.transport.TransportPolicyImpl;

import java.net.ServerSocket;
import java.util.Properties;

/**
 * An ORBLite that also builds what com.syrorio.jbroker.ORB builds once its licence check has
 * passed (ORB.initializeORB): the policy factories, the extended naming factory, the POA, gateway
 * adapters and the transaction service identification. The licence check stays in ORB; tests of
 * the jobs behind it run on this ORB, as ORBClass.
 */
public class BehindCheckORB extends ORBLite {
    protected void initializeORB(ServerSocket socket) {
        super.initializeORB(socket);
        registerPolicyFactory(TransportPolicyImpl.createPolicyFactory(this));
        registerPolicyFactory(ClusterPolicyImpl.createPolicyFactory(this));
        new NamingFactoryService(this);
        new POAAdapter(this, _addresses);
        new GatewayAdapter(this, _addresses);
        new TSIdentificationService(this);
    }

    /** An ORB of this class in this JVM, from -ORB arguments and "key=value" settings. */
    public static com.syrorio.jbroker.orb.ORB init(String[] args, String... settings) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", BehindCheckORB.class.getName());
        for (String s : settings)
            p.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        return (com.syrorio.jbroker.orb.ORB) org.omg.CORBA.ORB.init(args, p);
    }

    /**
     * A server ORB on 127.0.0.1:port that keeps the names and ids of its persistent POAs, and the
     * data of its name services, under db and serves them itself, as jorbd's ORB does: alias
     * jorbd, inside the activator, initial references on its own port.
     */
    public static com.syrorio.jbroker.orb.ORB persistent(String port, String db) {
        return init(new String[] { "-ORBPort", port, "-ORBHost", "127.0.0.1" }, "ORBServerAlias=jorbd",
                "ORBInsideActivator=true", "ORBDBDirectory=" + db, "ORBDefaultInitRef=iiopboot://127.0.0.1:" + port);
    }

    /** A client-only ORBLite, the plain client of these jobs, with more -ORB arguments. */
    public static com.syrorio.jbroker.orb.ORB liteClient(String... args) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", ORBLite.class.getName());
        String[] all = java.util.Arrays.copyOf(new String[] { "-ORBClientOnly", "true" }, 2 + args.length);
        System.arraycopy(args, 0, all, 2, args.length);
        return (com.syrorio.jbroker.orb.ORB) org.omg.CORBA.ORB.init(all, p);
    }

    public interface Main {
        void main(String[] args) throws Exception;
    }

    /** Runs a server main, ending the JVM with status 1 if it fails (the ORB's threads would keep it). */
    public static void exitOnFailure(Main main, String[] args) {
        try {
            main.main(args);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }
}
