/*
 * Starts a server JVM once for the class, then checks from this JVM that BASIC and DIGEST logins
 * through the remote Authenticator accept only alice/secret, that a realm added as an object works
 * without realm files, and what the servant's SecurityCurrent reports about the principal, the
 * peer and the CSIv2 caller. startServer writes the realm file, launches Server in a ChildJVM,
 * reads the two IORs and the port from its output and builds the client ORB from them. Every test
 * uses those static fields, so startServer must run first and stopServer last. Each call to Who
 * returns one space-separated line, which the tests split or cut by position.
 */
package com.syrorio.jbroker.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jbroker.POA.TransientPOAAdapter;
import com.syrorio.jbroker.api.security.AuthenticatedPrincipal;
import com.syrorio.jbroker.api.security.AuthenticationScheme;
import com.syrorio.jbroker.api.security.Authenticator;
import com.syrorio.jbroker.api.security.Realm;
import com.syrorio.jbroker.api.security.SecurityException;
import com.syrorio.jbroker.api.security.CSIv2.ClientAuthInfo;
import com.syrorio.jbroker.api.security.CSIv2.IdentityToken;
import com.syrorio.jbroker.api.security.CSIv2.InitialContextToken;
import com.syrorio.jbroker.api.security.CSIv2.SecurityContext;
import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicyValue;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.transport.TcpClientEndPoint;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * Logins and caller identities between two JVMs on ORBLite. The server JVM reads realm R (user
 * alice, password secret) from a realm file under its ORBDBDirectory, binds $Authenticator, and
 * serves a "who" object from a POA that requires the old security policy's realm R and one from a
 * POA whose CSIv2 policy requires a GSSUP login to R. The POA adapter is made by the test, as
 * ORBLite has none of its own. This JVM is the client.
 */
public class SecurityTest {
    /**
     * The child JVM running Server; stopServer closes it.
     */
    static ChildJVM _server;
    /**
     * Read from the server's output in startServer: _oldIor reaches the POA with the realm
     * security policy, and _csiIor the POA with the CSIv2 policy.
     */
    static String _oldIor, _csiIor;
    /**
     * Client ORB shared by all tests; its default initial reference points at the server's port.
     */
    static ORB _orb;

    /**
     * Setting org.omg.CORBA.ORBClass makes ORB.init build an ORBLite, which the cast to the
     * jBroker ORB type relies on; args carry the -ORB options.
     */
    static ORB liteORB(Properties p, String... args) {
        p.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
        return (ORB) org.omg.CORBA.ORB.init(args, p);
    }

    /** The "who" servant: replies with what the server's SecurityCurrent knows of the caller. */
    public static class Who extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] oid) {
            return new String[] {"IDL:Who:1.0"};
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            String who;
            try {
                SecurityCurrent sc = (SecurityCurrent) _orb().resolve_initial_references("SecurityCurrent");
                SecurityContext caller = sc.getCaller();
                IdentityToken id = (caller == null) ? null : caller.getIdentityToken("R");
                who = sc.getThreadPrincipal() + " " + (id == null ? null : id.getUser()) + " "
                    + sc.getInetAddress().getHostAddress() + " " + sc.getPort() + " " + sc.getCertificateChain();
            } catch (Exception e) {
                who = e.toString();
            }
            OutputStream out = rh.createReply();
            out.write_string(who);
            return out;
        }
    }

    /** The server: prints "OLD IOR:...", "CSI IOR:..." and "PORT n", then serves. */
    public static class Server {
        public static void main(String[] args) throws Exception {
            Properties p = new Properties();
            // args[0] is the temporary directory startServer made, which holds the realm file for
            // R.
            p.put("ORBDBDirectory", args[0]);
            // Port 0 takes any free port; the one chosen is printed on the PORT line below.
            ORB orb = liteORB(p, "-ORBPort", "0", "-ORBHost", "127.0.0.1");
            final AuthenticatorImpl auth = new AuthenticatorImpl(orb);
            // The stub of this Authenticator is bound under $Authenticator in the INS registry,
            // where the client looks it up through its initial references.
            orb.getAdapterRegistry().getINSAdapter().getRegistry().bind("$Authenticator", orb.getStubForRemote(auth), false);

            // CSIv2 logins are checked against the same realm
            SecurityCurrent sc = (SecurityCurrent) orb.resolve_initial_references("SecurityCurrent");
            sc.setAuthenticator(new com.syrorio.jbroker.api.security.CSIv2.Authenticator() {
                // Identity assertion is always refused, so only a token with a user name and
                // password can pass.
                public boolean assertIdentity(IdentityToken identToken) {
                    return false;
                }

                // Returns 0 when realm t.getRealm() exists and accepts the password by a BASIC
                // check, and 3 otherwise. An unknown realm also gives 3. The wrong-password case
                // in csiv2LoginNamesCaller expects the message "SAS Context Error Code = 3".
                public int authenticate(InitialContextToken t) {
                    Realm realm = auth.getRealmRegistry().getRealm(t.getRealm());
                    return realm != null && realm.authenticateBasic(t.getUserName(), t.getPassword().getBytes()) ? 0 : 3;
                }
            });

            // The adapter is given the ORB's own addresses and is not kept in a variable.
            new TransientPOAAdapter(orb, orb.getAddresses(), new Vector());
            com.syrorio.jbroker.api.PortableServer.POA root =
                (com.syrorio.jbroker.api.PortableServer.POA) orb.resolve_initial_references("RootPOA");
            root.the_POAManager().activate();
            // Calls to objects of this POA need a thread principal of realm R; without one the
            // client gets NO_PERMISSION with minor NOT_AUTHENTICATED_AGAINST_REALM.
            POA oldPOA = root.create_POA("old", root.the_POAManager(), new Policy[] {root.create_security_policy("R")});
            Any a = orb.create_any();
            // The value requires client authentication to realm R; the csi POA below is created
            // with it, so calls to its object need a login to R.
            a.insert_Value(new SecurityPolicyValue(null, new ClientAuthInfo("R", true), false));
            POA csiPOA = root.create_POA("csi", root.the_POAManager(), new Policy[] {orb.create_policy(0x4A420001, a)});
            org.omg.CORBA.Object old = oldPOA.id_to_reference(oldPOA.activate_object(new Who()));
            // startServer waits for these three lines in this order.
            System.out.println("OLD " + orb.object_to_string(old));
            System.out.println("CSI " + orb.object_to_string(csiPOA.id_to_reference(csiPOA.activate_object(new Who()))));
            // The port is read from the old object's IOP profile and becomes the client's
            // ORBDefaultInitRef.
            System.out.println("PORT " + orb.object_to_ior(old).getIOPProfile().port());
            orb.run();
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // A fresh temporary directory serves as ORBDBDirectory, with the realm file at realms/R.
        File db = Files.createTempDirectory("orbsec").toFile();
        new File(db, "realms").mkdir();
        // the stored hash: MD5 of realm name, user name and password, in hex
        byte[] hash = MessageDigest.getInstance("MD5").digest("Ralicesecret".getBytes());
        try (FileWriter w = new FileWriter(new File(db, "realms/R"))) {
            // BigInteger(1, hash) reads the 16 bytes as a positive number, and %032x pads it to 32
            // hex digits, so a digest starting with zero bytes still gives the full-length string.
            w.write("realm.class=com.syrorio.jbroker.security.realms.BasicRealm\nrealm.name=R\n"
                + "user.alice=" + String.format("%032x", new BigInteger(1, hash)) + "\n");
        }
        // Server.main runs in a separate JVM, with the directory path as its only argument.
        _server = new ChildJVM(Server.class.getName(), db.getPath());
        // A line such as "OLD IOR:0123..." loses its first four characters, "OLD ", which leaves
        // the IOR string; the CSI line is cut the same way.
        _oldIor = _server.waitFor("OLD IOR:").substring(4);
        _csiIor = _server.waitFor("CSI IOR:").substring(4);
        // "PORT 40123".substring(5) gives "40123".
        String port = _server.waitFor("PORT ").substring(5);
        Properties p = new Properties();
        // With this default init ref, the client ORB's initial references are looked up at the
        // server's port, which is how login finds the Authenticator.
        p.put("ORBDefaultInitRef", "iioploc://127.0.0.1:" + port);
        _orb = liteORB(p, "-ORBClientOnly", "true");
    }

    @AfterClass
    public static void stopServer() {
        _orb.shutdown(true);
        _server.close();
    }

    /**
     * Checks user and password against realm R under the given scheme; a refused login throws
     * SecurityException.
     */
    static AuthenticatedPrincipal login(AuthenticationScheme scheme, String user, String password) throws Exception {
        Authenticator auth = (Authenticator) _orb.resolve_initial_references("Authenticator");
        return auth.authenticate(scheme, "R", user, password.getBytes());
    }

    /**
     * Invokes "who" with a response expected and returns the single string the servant writes.
     */
    static String who(String ior) throws Exception {
        ObjectImpl o = (ObjectImpl) _orb.string_to_object(ior);
        return o._invoke(o._request("who", true)).read_string();
    }

    /** The local port of this ORB's connection to the object, from its client end point. */
    static int localPort(ObjectImpl o) throws Exception {
        // The client end point keeps its sockets in a private array field, read here by
        // reflection; element 0 is taken as the connection to the server.
        Field f = TcpClientEndPoint.class.getDeclaredField("_socket");
        f.setAccessible(true);
        // getDelegate(o) gives the delegate bound to this reference, so the end point is the one
        // the call just used.
        Object ep = _orb.getDelegate(o).getClientEndPoint();
        return ((com.syrorio.jbroker.transport.Socket[]) f.get(ep))[0].getSocket().getLocalPort();
    }

    @Test
    public void basicAndDigestLoginsThroughAuthenticator() throws Exception {
        // Both schemes must give the same principal name, formed as user@realm.
        assertEquals("alice@R", login(AuthenticationScheme.BASIC, "alice", "secret").getPrincipal().getName());
        assertEquals("alice@R", login(AuthenticationScheme.DIGEST, "alice", "secret").getPrincipal().getName());
        String[][] bad = {{"alice", "wrong"}, {"bob", "secret"}};
        // Each scheme is tried with each bad pair, four calls in all. A wrong password and an
        // unknown user must both fail with the same message.
        for (AuthenticationScheme scheme : new AuthenticationScheme[] {AuthenticationScheme.BASIC, AuthenticationScheme.DIGEST})
            for (String[] b : bad) {
                try {
                    login(scheme, b[0], b[1]);
                    fail(b[0] + "/" + b[1] + " logged in");
                } catch (SecurityException e) {
                    assertEquals("authentication failed", e.getMessage());
                }
            }
    }

    /**
     * Without ORBDBDirectory there are no realm files, but a realm added as an object (as the JMS
     * server adds its own) is logged in to.
     */
    @Test
    public void realmObjectWithoutDBDirectory() throws Exception {
        // This AuthenticatorImpl is built on the client's _orb, which has no ORBDBDirectory, so
        // only realms added by addRealm exist in it.
        AuthenticatorImpl auth = new AuthenticatorImpl(_orb);
        auth.getRealmRegistry().addRealm("M", new Realm() {
            public boolean authenticateBasic(String userId, byte[] password) {
                return userId.equals("carol") && new String(password).equals("pw");
            }

            public boolean authenticateDigest(String userId, byte[] digest, byte[] nonce) {
                return false;
            }

            public void initialize(Properties props, org.omg.CORBA.ORB orb) {
            }
        });
        assertEquals("carol@M", auth.authenticateBasic("M", "carol", "pw".getBytes()).getPrincipal().getName());
        try {
            // R exists only as a file in the server's directory, so this local authenticator has
            // no realm R.
            auth.authenticateBasic("R", "alice", "secret".getBytes());
            fail("logged in to a realm without a realm file");
        } catch (SecurityException e) {
            assertEquals("R: no such realm", e.getMessage());
        }
    }

    @Test
    public void servantSeesStackedPrincipalAndPeer() throws Exception {
        try {
            who(_oldIor);
            fail("called without a principal of realm R");
        } catch (NO_PERMISSION e) {
            assertEquals(MinorCodes.NOT_AUTHENTICATED_AGAINST_REALM, e.minor);
        }
        com.syrorio.jbroker.api.security.SecurityCurrent sc =
            (com.syrorio.jbroker.api.security.SecurityCurrent) _orb.resolve_initial_references("SecurityCurrent");
        AuthenticatedPrincipal p = login(AuthenticationScheme.DIGEST, "alice", "secret");
        // The stacked principal goes with calls from this thread until unstacked. The finally
        // block removes it even when an assertion fails, so later tests do not run with it.
        sc.stackThreadPrincipal(p);
        try {
            ObjectImpl o = (ObjectImpl) _orb.string_to_object(_oldIor);
            // By position, field 0 is the principal, 2 the peer host, 3 the peer port and 4 the
            // certificate chain; field 1 is not checked here.
            String[] who = o._invoke(o._request("who", true)).read_string().split(" ");
            assertEquals("alice@R", who[0]);
            assertEquals("127.0.0.1", who[2]);
            // The port the server reports must equal the local port of this client's socket, which
            // shows the servant sees its real peer.
            assertEquals(localPort(o), Integer.parseInt(who[3]));
            assertEquals("null", who[4]);  // no certificates on a plain connection
        } finally {
            sc.unstackThreadPrincipal(p);
        }
        // Once the only stacked principal is removed, none remains.
        assertNull(sc.getPrincipal());
    }

    /**
     * GSSUP logins to a CSIv2 target; the thread also carries an old-style principal, and both
     * reach the servant through the slot they share there.
     */
    @Test
    public void csiv2LoginNamesCaller() throws Exception {
        SecurityCurrent sc = (SecurityCurrent) _orb.resolve_initial_references("SecurityCurrent");
        try {
            who(_csiIor);
            fail("called without a security context");
        } catch (NO_PERMISSION e) {
            assertEquals("no security context", e.getMessage());
        }
        // a context without a login to R: the client sends it, the server refuses the call
        SecurityContext other = sc.newContext();
        // Realm X has no entry in the server's realm registry, so the server's authenticate
        // returns 3.
        other.setInitialContextToken(sc.createInitialContextToken("alice", "secret", "X"));
        sc.stackThreadContext(other);
        try {
            who(_csiIor);
            fail("called without a login to R");
        } catch (NO_PERMISSION e) {
            // COMPLETED_NO shows the call was refused before the servant ran.
            assertEquals(CompletionStatus.COMPLETED_NO, e.completed);
        } finally {
            sc.unstackThreadContext(other);
        }
        // The old-style principal stays stacked for the whole loop and is unstacked in the outer
        // finally.
        AuthenticatedPrincipal p = login(AuthenticationScheme.BASIC, "alice", "secret");
        sc.stackThreadPrincipal(p);
        try {
            // Each pass stacks a new context. The asserts in try and catch make the call succeed
            // only for secret and fail only for wrong.
            for (String password : new String[] {"secret", "wrong"}) {
                SecurityContext ctx = sc.newContext();
                ctx.setInitialContextToken(sc.createInitialContextToken("alice", password, "R"));
                sc.stackThreadContext(ctx);
                try {
                    // "alice@R alice" is 13 characters: the thread principal (7), a space and the
                    // CSIv2 identity user (5). This shows that both reach the servant.
                    assertEquals("alice@R alice", who(_csiIor).substring(0, 13));
                    assertEquals("secret", password);
                } catch (NO_PERMISSION e) {
                    assertEquals("wrong", password);
                    assertEquals("SAS Context Error Code = 3", e.getMessage());
                } finally {
                    sc.unstackThreadContext(ctx);
                }
            }
        } finally {
            sc.unstackThreadPrincipal(p);
        }
    }
}
