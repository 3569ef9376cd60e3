/*
 * @BeforeClass runs the JDK keytool to make keys and certificates in a temporary directory. It
 * writes the server certificate, server key and client certificate as files for the Server child
 * JVM, and keeps the CA certificate and the client certificate and key as bytes for the tests. It
 * then waits for the two IOR lines. Each test makes its own client ORB, sets up its
 * CertificateManager and calls through peer or refused. @AfterClass closes the child and deletes
 * the directory.
 */
package com.syrorio.jbroker.security.SSL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.POA.TransientPOAAdapter;
import com.syrorio.jbroker.api.security.CertificateEventHandler;
import com.syrorio.jbroker.api.security.CertificateManager;
import com.syrorio.jbroker.api.security.QualityOfProtection;
import com.syrorio.jbroker.api.security.SecurityCurrent;
import com.syrorio.jbroker.api.security.CSIv2.SecureTransportInfo;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicyValue;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.security.CSIv2.CSIv2TaggedComponent;
import com.syrorio.jbroker.security.CSIv2.TLSTaggedComponent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.Any;
import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.Policy;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

/**
 * IIOP over SSL between two JVMs on ORBLite. keytool makes a CA, a server certificate signed by
 * it, and a self-signed client certificate. The server JVM shows its certificate without the CA's,
 * trusts the client certificate, and serves a "peer" object from a POA whose CSIv2 policy asks for
 * confidentiality and one from a POA that also requires client certificates. This JVM is the
 * client, with a new ORB for each test.
 */
public class SSLTest {
    /**
     * Password of the PKCS12 keystore and of every key in it.
     */
    static final String PW = "changeit";
    static File _dir;
    /**
     * Kept as bytes so that tests can trust the CA, set the client chain and compare the server
     * certificate.
     */
    static byte[] _caCert, _serverCert, _clientCert, _clientKey;
    static ChildJVM _server;
    /**
     * IORs of the "peer" objects on the conf and auth POAs, with the "CONF " or "AUTH " prefix
     * removed.
     */
    static String _confIor, _authIor;

    static ORB liteORB(String... args) {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
        return (ORB) org.omg.CORBA.ORB.init(args, p);
    }

    /**
     * Parses a DER certificate and returns its subject name string, such as "CN=Test Client".
     */
    static String subject(byte[] der) throws Exception {
        return ((X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(der))).getSubjectX500Principal().getName();
    }

    /** The "peer" servant: replies with the cipher suite and client certificate the server sees. */
    public static class Peer extends Servant implements InvokeHandler {
        public String[] _all_interfaces(POA poa, byte[] oid) {
            return new String[] {"IDL:Peer:1.0"};
        }

        /**
         * Ignores the operation name and arguments, so any operation gets the reply "<suite>
         * <subject>", or "<suite> none" when no client chain exists. An exception's text is sent
         * back instead, so a server-side failure shows up in the test's assertions.
         */
        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            String peer;
            try {
                SecurityCurrent sc = (SecurityCurrent) _orb().resolve_initial_references("SecurityCurrent");
                byte[][] chain = sc.getCertificateChain();
                peer = sc.getNegotiatedCipherSuite() + " " + (chain == null ? "none" : subject(chain[0]));
            } catch (Exception e) {
                peer = e.toString();
            }
            OutputStream out = rh.createReply();
            out.write_string(peer);
            return out;
        }
    }

    /** The server: prints "CONF IOR:..." and "AUTH IOR:...", then serves. */
    public static class Server {
        public static void main(String[] args) throws Exception {
            // The directory that startServer filled with server.cer, server.key and client.cer.
            File dir = new File(args[0]);
            ORB orb = liteORB("-ORBPort", "0", "-ORBHost", "127.0.0.1");
            CertificateManager cm = (CertificateManager) orb.resolve_initial_references("CertificateManager");
            // The server's chain holds only its own certificate, so a client must trust the CA
            // itself or accept the chain through a handler.
            cm.setCertificateChain(new byte[][] {Files.readAllBytes(new File(dir, "server.cer").toPath())},
                Files.readAllBytes(new File(dir, "server.key").toPath()));
            // The self-signed client certificate is added as a CA certificate, which is how the
            // server comes to trust it.
            cm.addCACertificate(Files.readAllBytes(new File(dir, "client.cer").toPath()));

            new TransientPOAAdapter(orb, orb.getAddresses(), new Vector());
            com.syrorio.jbroker.api.PortableServer.POA root =
                (com.syrorio.jbroker.api.PortableServer.POA) orb.resolve_initial_references("RootPOA");
            root.the_POAManager().activate();
            // The conf POA is made first and the auth POA second, matching the order in which
            // startServer waits for the CONF and AUTH lines.
            for (boolean auth : new boolean[] {false, true}) {
                Any a = orb.create_any();
                a.insert_Value(new SecurityPolicyValue(new SecureTransportInfo(QualityOfProtection.CONFIDENTIALITY,
                    "127.0.0.1", 0, false, auth, true), null, false));
                POA poa = root.create_POA(auth ? "auth" : "conf", root.the_POAManager(),
                    new Policy[] {orb.create_policy(0x4A420001, a)});
                // The printed "CONF " and "AUTH " prefixes are five characters, which startServer
                // removes.
                System.out.println((auth ? "AUTH " : "CONF ")
                    + orb.object_to_string(poa.id_to_reference(poa.activate_object(new Peer()))));
            }
            orb.run();
        }
    }

    /**
     * Runs the JDK's keytool on the shared PKCS12 keystore; its merged output becomes the
     * assertion message if it exits non-zero.
     */
    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
            "-keystore", new File(_dir, "ks.p12").getPath(), "-storepass", PW, "-storetype", "PKCS12"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    /**
     * Makes a 2048-bit RSA key pair valid for two days; ext carries extra keytool options.
     */
    static void genkeypair(String alias, String dname, String... ext) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-genkeypair", "-alias", alias, "-dname", dname,
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "2"));
        args.addAll(Arrays.asList(ext));
        keytool(args.toArray(new String[0]));
    }

    @BeforeClass
    public static void startServer() throws Exception {
        _dir = Files.createTempDirectory("orbssl").toFile();
        // The bc:c extension marks the CA key's certificate as a certificate authority, so it can
        // sign the server certificate.
        genkeypair("ca", "CN=Test CA", "-ext", "bc:c");
        genkeypair("server", "CN=localhost");
        genkeypair("client", "CN=Test Client");
        // The server's request is signed by the CA, so server.cer is issued by the CA while the
        // client certificate stays self-signed.
        keytool("-certreq", "-alias", "server", "-file", new File(_dir, "server.csr").getPath());
        keytool("-gencert", "-alias", "ca", "-infile", new File(_dir, "server.csr").getPath(),
            "-outfile", new File(_dir, "server.cer").getPath());
        KeyStore ks = KeyStore.getInstance(new File(_dir, "ks.p12"), PW.toCharArray());
        _caCert = ks.getCertificate("ca").getEncoded();
        _serverCert = Files.readAllBytes(new File(_dir, "server.cer").toPath());
        _clientCert = ks.getCertificate("client").getEncoded();
        _clientKey = ks.getKey("client", PW.toCharArray()).getEncoded();
        // The server key and client certificate are written as files because the child JVM reads
        // them from the directory.
        Files.write(new File(_dir, "server.key").toPath(), ks.getKey("server", PW.toCharArray()).getEncoded());
        Files.write(new File(_dir, "client.cer").toPath(), _clientCert);

        _server = new ChildJVM(Server.class.getName(), _dir.getPath());
        // Waits in the order Server prints, CONF first.
        _confIor = _server.waitFor("CONF IOR:").substring(5);
        _authIor = _server.waitFor("AUTH IOR:").substring(5);
    }

    @AfterClass
    public static void stopServer() {
        _server.close();
        // The directory holds only files, so deleting them empties it for the final delete.
        for (File f : _dir.listFiles())
            f.delete();
        _dir.delete();
    }

    /**
     * Sends a "peer" request that expects a response and reads the reply string.
     */
    static String peer(ORB orb, String ior) throws Exception {
        ObjectImpl o = (ObjectImpl) orb.string_to_object(ior);
        return o._invoke(o._request("peer", true)).read_string();
    }

    /**
     * Only COMM_FAILURE counts as refusal; any other exception propagates and fails the test.
     */
    static void refused(ORB orb, String ior) throws Exception {
        try {
            peer(orb, ior);
            fail("called over a connection that should be refused");
        } catch (COMM_FAILURE e) {
        }
    }

    static CertificateManager certificateManager(ORB orb) throws Exception {
        return (CertificateManager) orb.resolve_initial_references("CertificateManager");
    }

    /**
     * The reference names no plain port, only the SSL address in its CSIv2 component; a client
     * trusting the CA reaches it over TLS, and both ends see the same suite.
     */
    @Test
    public void confidentialObjectCalledOverTLS() throws Exception {
        ORB orb = liteORB("-ORBClientOnly", "true");
        try {
            ObjectImpl o = (ObjectImpl) orb.string_to_object(_confIor);
            IOPProfile profile = orb.object_to_ior(o).getIOPProfile();
            assertEquals(0, profile.port());
            TLSTaggedComponent tls = ((CSIv2TaggedComponent) profile.getComponent(33)).getMechanismList()[0].getTLSTaggedComponent();
            assertEquals(6, tls.requires());  // integrity and confidentiality
            // A non-zero port in the TLS component is where the client has to connect, since the
            // profile's own port is 0.
            assertTrue(tls.addresses()[0].getPort() != 0);

            // Trusting the CA before the first call lets the server's CA-signed certificate
            // verify.
            certificateManager(orb).addCACertificate(_caCert);
            String[] peer = peer(orb, _confIor).split(" ");
            SecurityCurrent sc = (SecurityCurrent) orb.resolve_initial_references("SecurityCurrent");
            // String.valueOf turns a null suite into "null", so the check fails with that value as
            // its message.
            String suite = String.valueOf(sc.getNegotiatedCipherSuite(o));
            assertTrue(suite, suite.startsWith("TLS_"));
            assertEquals(suite, peer[0]);
            // "none" because this client ORB sets no certificate chain of its own.
            assertEquals("none", peer[1]);
            byte[][] chain = sc.getCertificateChain(o);
            // One certificate, because the server sends only its own and not the CA's.
            assertEquals(1, chain.length);
            assertArrayEquals(_serverCert, chain[0]);
        } finally {
            orb.shutdown(true);
        }
    }

    /**
     * Without the CA the server's certificate is refused; a certificate event handler is asked
     * about the unknown issuer and lets it through.
     */
    @Test
    public void untrustedServerRefusedUnlessHandlerAccepts() throws Exception {
        ORB orb = liteORB("-ORBClientOnly", "true");
        try {
            // This new ORB trusts no CA, so the first call is refused.
            refused(orb, _confIor);
            final List<Integer> reasons = new ArrayList<>();
            final List<byte[]> certs = new ArrayList<>();
            // The handler records each reason and leaf certificate and accepts the chain by
            // returning true.
            certificateManager(orb).addClientCertificateEventHandler(new CertificateEventHandler() {
                public boolean handleCertificateEvent(byte[][] certChain, int reason) {
                    reasons.add(reason);
                    certs.add(certChain[0]);
                    return true;
                }
            });
            assertTrue(peer(orb, _confIor).startsWith("TLS_"));
            // Exactly one event, with reason BAD_CHAIN, is raised before the call goes through.
            assertEquals(Arrays.asList(CertificateEventHandler.BAD_CHAIN), reasons);
            assertArrayEquals(_serverCert, certs.get(0));
        } finally {
            orb.shutdown(true);
        }
    }

    /** The server that requires client certificates refuses a client without one. */
    @Test
    public void clientCertificateRequired() throws Exception {
        ORB orb = liteORB("-ORBClientOnly", "true");
        try {
            CertificateManager cm = certificateManager(orb);
            cm.addCACertificate(_caCert);
            // With the CA trusted but no client chain, the auth POA's connection is refused.
            refused(orb, _authIor);
            // Sets the client chain on the same ORB; the next call must succeed and the server
            // must see this certificate.
            cm.setCertificateChain(new byte[][] {_clientCert}, _clientKey, null);
            // Splitting at the first space only keeps the subject whole, since "CN=Test Client"
            // contains a space.
            assertEquals("CN=Test Client", peer(orb, _authIor).split(" ", 2)[1]);
        } finally {
            orb.shutdown(true);
        }
    }
}
