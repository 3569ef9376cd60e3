/*
 * Tests the activation daemon in two ways. Run as a program, it must exit when it finds no
 * licence. Assembled by hand on an ORB that needs none, it must register, start, list and shut
 * down servers and refuse unusable main classes. startDaemon fills in the daemon's fields, starts
 * its ORB on a thread and keeps the daemon in _daemon and a client ORB in _client. stopDaemon runs
 * after each test and shuts both down, together with any server process launched finds among this
 * JVM's children.
 */
package com.syrorio.jbroker.activation;

import static org.junit.Assert.*;

import com.syrorio.jbroker.BehindCheckORB;
import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jbroker.api.PortableServer.POA;
import com.syrorio.jbroker.api.activation.ActivationException;
import com.syrorio.jbroker.api.activation.ActivationSystem;
import com.syrorio.jbroker.api.activation.ServerDesc;
import com.syrorio.jbroker.api.naming.AccessPolicyUtil;
import com.syrorio.jbroker.api.naming.NameService;
import com.syrorio.jbroker.api.naming.NameServiceFactory;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.security.AuthenticatorImpl;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

import org.junit.After;
import org.junit.Test;
import org.omg.PortableServer.LifespanPolicyValue;

public class ORBDaemonTest {
    /** bin/jorbd: the daemon reads its settings, then its ORB finds no licence. */
    @Test(timeout = 60000)
    public void exitsWithoutLicence() throws Exception {
        File dir = Files.createTempDirectory("jorbd").toFile();
        try (ChildJVM jorbd = new ChildJVM(dir, ORBDaemon.class.getName(), "-ORBPort", "0")) {
            StringBuilder out = new StringBuilder();
            assertEquals(1, jorbd.exitValue(out));
            assertTrue(out.toString(), out.indexOf("No license found") >= 0);
            assertTrue(new File(dir, "db/logs").isDirectory());
        }
    }

    /** A server jorbd starts: it serves until the daemon shuts it down. */
    public static class SmallServer {
        public static void main(String[] args) {
            // The server has no servants of its own; it blocks in run until its ORB is shut down.
            BehindCheckORB.init(args).run();
        }
    }

    public static class NoStaticMain {
        /**
         * This main has the right name and parameters but is not static, which the verify run
         * reports with its own message.
         */
        public void main(String[] args) {
        }
    }

    /**
     * Set only once startDaemon reaches its end; stopDaemon relies on it to tell whether there is
     * anything to stop.
     */
    ORBDaemon _daemon;
    ORB _client;

    /**
     * The daemon as ORBDaemon.becomeMaster builds it once its ORB exists; the ORB is built as
     * jorbd's, on BehindCheckORB instead of the licensed ORB. Returns the activation system, as a
     * client resolves it.
     */
    ActivationSystem startDaemon() throws Exception {
        int port;
        // The chosen port is used twice: the daemon's ORB binds it, and the corbaloc URL at the
        // end names it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ORBDaemon d = new ORBDaemon();
        Properties props = new Properties();
        // The class path copy of jorbd.properties supplies the realm checked below and the
        // resource name of the name server's config.
        props.load(ClassLoader.getSystemResourceAsStream("jorbd.properties"));
        d._dbDir = Files.createTempDirectory("jorbd").toFile();
        d._logDir = new File(d._dbDir, "logs");
        d._logDir.mkdirs();
        d._logDirName = d._logDir.getCanonicalPath();
        d._orb = BehindCheckORB.persistent("" + port, d._dbDir.getPath());
        d._orbProperties = d._orb.get_properties();
        d._port = port;
        // The state object has to exist before the two recover calls, which restore registered
        // servers and the servers recorded as active.
        d._state = d.getActivationState();
        d._state.recoverRegisteredServers();
        d._activeServers = d._state.recoverActiveServer();
        // Names bound in this registry are keys a corbaloc URL can resolve, which is how the
        // client reaches "ActivationSystem" below.
        d._irs = d._orb.getAdapterRegistry().getINSAdapter().getRegistry();
        d._authenticator = new AuthenticatorImpl(d._orb);
        d._irs.bind("$Authenticator", d._orb.getStubForRemote(d._authenticator), false);
        // One activator stub is bound under two names, "$Activator" and "$ActivationMonitor".
        d._activator = d.new ActivatorImpl();
        Stub b = d._orb.getStubForRemote(d._activator);
        d._irs.bind("$Activator", b, false);
        d._irs.bind("$ActivationMonitor", b, false);
        d._eventRegistry = d._orb.getEventRegistry();
        d._locator = new ORBDaemon.LocatorImpl(d);
        d._orb.setLocator(d._locator);
        assertEquals("", props.getProperty("activation.realm"));
        d._systemPOA = (POA) d._orb.resolve_initial_references("RootPOA");
        d._system = (ActivationSystem) d._systemPOA.servant_to_reference(new ORBDaemon.ActivationSystemImpl(d));
        d._irs.bind("ActivationSystem", (org.omg.CORBA.Object) d._system, false);
        Properties ns = new Properties();
        ns.load(ClassLoader.getSystemResourceAsStream(props.getProperty("nameserver.cfg")));
        NameServiceFactory factory = (NameServiceFactory) d._orb.resolve_initial_references("NameServiceFactory");
        NameService service = factory.createNameService(d._systemPOA, "ns1", LifespanPolicyValue.PERSISTENT,
                AccessPolicyUtil.getAccessPolicy(ns), null);
        d._irs.bind("NameService", service.getRootNamingContext(), false);
        // Activating the manager comes after every binding; run blocks, so it gets its own thread.
        d._systemPOA.the_POAManager().activate();
        new Thread(d._orb::run).start();
        _daemon = d;
        _client = BehindCheckORB.liteClient();
        // The URL key is the name bound above; narrow yields the typed proxy each test calls.
        return (ActivationSystem) PortableRemoteObject.narrow(
                _client.string_to_object("corbaloc::127.0.0.1:" + port + "/ActivationSystem"), ActivationSystem.class);
    }

    @After
    public void stopDaemon() {
        if (_daemon != null) {
            _client.shutdown(true);
            _daemon._orb.shutdown(true);
            // The client is shut down first, then the daemon's ORB; a launched server still alive
            // is then killed so it does not outlive the test.
            launched().ifPresent(ProcessHandle::destroyForcibly);
        }
    }

    /** The server JVM ServerLauncher runs (verify runs have ended by then). */
    static Optional<ProcessHandle> launched() {
        // Only processes started by this JVM are searched, and only one carrying the
        // activation-context property counts; an unreadable command line becomes empty and never
        // matches.
        return ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("-DORBActivationContext=")).findFirst();
    }

    static ServerDesc desc(String main, String alias) throws ActivationException {
        return new ServerDesc(main, alias, null, new String[] { "-ORBHost", "127.0.0.1" },
                ManagementFactory.getRuntimeMXBean().getInputArguments().toArray(new String[0]), null);
    }

    @Test(timeout = 60000)
    public void startsListsAndStopsRegisteredServer() throws Exception {
        ActivationSystem system = startDaemon();
        system.registerServer(desc(SmallServer.class.getName(), "small"));
        assertEquals(Arrays.asList("small"), Arrays.asList(system.getRegisteredServers()));
        system.startServer("small");
        // startServer may return before the server is listed as active, so the list is polled
        // every 100 ms, bounded by the test's 60 second timeout.
        while (system.getActiveServers().length == 0)
            Thread.sleep(100);
        assertEquals(Arrays.asList("small"), Arrays.asList(system.getActiveServers()));
        // get throws if no launched child is found, failing the test here.
        ProcessHandle server = launched().get();
        system.shutdownServer("small");
        // Waiting up to 20 seconds for the process to exit ensures shutdown really ended it before
        // the active list is checked.
        server.onExit().get(20, TimeUnit.SECONDS);
        assertEquals(0, system.getActiveServers().length);
    }

    /** ServerLauncher's verify run turns its exit status into the reason registerServer fails. */
    @Test(timeout = 60000)
    public void refusesServerWithoutUsableMain() throws Exception {
        ActivationSystem system = startDaemon();
        // Each row pairs a main class with the exact message registerServer must give: a class
        // that does not exist, one with no main, and one whose main is not static.
        String[][] cases = {
                { "no.such.Server", "specified main class not found on the class path" },
                { "java.lang.Object", "main method not found on the specified class" },
                { NoStaticMain.class.getName(), "main method not public, static, with void return type" } };
        for (String[] c : cases) {
            try {
                system.registerServer(desc(c[0], "bad"));
                fail(c[0] + " registered");
            } catch (ActivationException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
        // Reusing the alias "bad" in every case works only if failed registrations leave nothing
        // registered, which this confirms.
        assertEquals(0, system.getRegisteredServers().length);
    }
}
