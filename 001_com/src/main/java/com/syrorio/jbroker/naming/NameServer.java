/*
 * Starts a transient name service: it initializes the ORB with this broker's classes, creates and
 * connects a root naming context, registers it as "NameService" with the initial references
 * service, prints its stringified reference, then blocks serving requests.
 */
package com.syrorio.jbroker.naming;

import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.orb.ORB;

import java.util.Properties;

import org.omg.CORBA.portable.ObjectImpl;

public class NameServer {

    private ORB _orb;

    private ObjectImpl _rootNC;

    /* start naming context services. */
    public void start(String[] argv) throws Exception {

        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
        // ORB.init() reads the singleton class from the system properties only.
        System.setProperty("org.omg.CORBA.ORBSingletonClass", "com.syrorio.jbroker.orb.SingletonORB");

        _orb = (ORB) org.omg.CORBA.ORB.init(argv, p);
        _rootNC = new NamingContextImpl(_orb);
        _orb.connect(_rootNC);

        System.out.println("Simple Transient Name Server.");

        /*
         * bind root NC in InitialReferenceService
         */
        ((InitialReferencesService) _orb.resolve_initial_references("InitialReferencesService"))
                .bind("NameService", _rootNC, false);

        // The printed string is the root context's stringified object reference, which can be
        // handed to clients directly.
        System.out.println("Root NamingContext: " + _orb.object_to_string(_rootNC));

        /*
         * and now relax ...
         */
        System.out.println("waiting for invocations ...");

        // run() blocks this thread until the ORB shuts down, so start does not return while
        // serving.
        _orb.run();
    }

    /**
     * Starts the name server.
     */
    public static void main(String[] args) {

        try {
            // Any startup failure is printed and main returns.
            new NameServer().start(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
