/*
 * Integration tests for TLS connections to brokers that have SSL and security on. Each test makes
 * a fresh PKCS12 key store with keytool and starts a server on it. It first shows that a
 * connection is refused while the factory trusts nothing (or, in the second test, has no client
 * certificate), and then succeeds once the factory is given the needed certificates. The class
 * comment explains why the refusal must come before trust. Success is proved by a send and receive
 * on queue0, plus checks on the negotiated suite and the server's certificate.
 */
package com.syrorio.jms.ssl;

import static org.junit.Assert.*;

import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.Test;

/**
 * Secure servers with msgsvc.ssl.enable=true, each with a self-signed certificate of its own made
 * by keytool. The client ORB is this JVM's and keeps what a factory hands its certificate
 * manager, so each test refuses before it trusts.
 */
public class SSLTest {
    /**
     * The same password protects the key store file and its private key, and is handed to the
     * server as msgsvc.ssl.password.
     */
    private static final String PW = "changeit";

    /** A new key store holding a self-signed certificate and its key under alias. */
    private static KeyStore keyStore(File file, String alias, String dname) throws Exception {
        // Uses the keytool of the JDK running the tests. It makes a 2048-bit RSA key and a
        // self-signed certificate valid for two days, with stderr merged into stdout.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keystore", file.getPath(), "-storepass", PW, "-storetype", "PKCS12", "-alias", alias,
            "-dname", dname, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2")
            .redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        // It also serves as the failure message.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return KeyStore.getInstance(file, PW.toCharArray());
    }

    /**
     * The cipher-suite setting names the same suite set that factory() gives the client, so both
     * sides can agree on a suite.
     */
    private static TestServer server(File ks, boolean clientCert) throws Exception {
        return new TestServer("msgsvc.security.enable=true", "msgsvc.ssl.enable=true",
            "msgsvc.ssl.certificate=" + ks.getPath(), "msgsvc.ssl.password=" + PW,
            "msgsvc.ssl.client.certificate=" + clientCert,
            "msgsvc.ssl.cipher.suites=CIPHER_SUITES_RSA_NONEXPORT_WITH_ALL");
    }

    private static JMQQueueConnectionFactory factory(TestServer server) {
        // "iiops" selects the TLS transport, as opposed to the plain "iiop" used elsewhere.
        JMQQueueConnectionFactory f = new JMQQueueConnectionFactory("iiops", "localhost", "", server.port);
        f.setCipherSuites(CipherSuite.CIPHER_SUITES_RSA_NONEXPORT_WITH_ALL);
        return f;
    }

    private static void refused(JMQQueueConnectionFactory factory) {
        try {
            // Both creation and start are inside the try, so a failure at either counts as the
            // expected refusal.
            factory.createQueueConnection("admin", "admin").start();
            fail("connected over SSL without the certificates");
        } catch (JMSException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("unable to connect"));
        }
    }

    private static String sendAndReceive(QueueConnection conn) throws Exception {
        QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("queue0");
        // Starting before the send lets the receiver, created afterwards, get the message at once.
        conn.start();
        session.createSender(queue).send(session.createTextMessage("over TLS"));
        return ((TextMessage) session.createReceiver(queue).receive(5000)).getText();
    }

    @Test
    public void sendAndReceiveOverTLSOnlyWhenTheCertificateIsTrusted() throws Exception {
        File ks = new File(Files.createTempDirectory("jmsssl").toFile(), "broker.p12");
        // The DER encoding of the broker's certificate, used both as the trusted CA and to compare
        // with the chain the server presents.
        byte[] cert = keyStore(ks, "broker", "CN=localhost, OU=broker").getCertificate("broker").getEncoded();
        try (TestServer server = server(ks, false)) {
            // Uses a separate factory with no CA certificate, so the unknown self-signed
            // certificate must be rejected.
            refused(factory(server));

            JMQQueueConnectionFactory factory = factory(server);
            // The self-signed certificate is its own issuer, so trusting it as a CA lets the
            // handshake verify the server.
            factory.addCACertificate(new byte[][] {cert});
            QueueConnection conn = factory.createQueueConnection("admin", "admin");
            assertEquals("over TLS", sendAndReceive(conn));
            String suite = String.valueOf(((JMQConnection) conn).getNegotiatedCipherSuite());
            assertTrue(suite, suite.startsWith("TLS_"));
            // The first entry of the chain is the server's own certificate, byte for byte the one
            // keytool made.
            assertArrayEquals(cert, ((JMQConnection) conn).getCertificateChain()[0]);
            conn.close();
        }
    }

    /**
     * msgsvc.ssl.client.certificate=true: the broker's key store also holds the client's
     * certificate as a trusted entry; a client without a certificate is refused.
     */
    @Test
    public void clientCertificateRequired() throws Exception {
        File dir = Files.createTempDirectory("jmsssl").toFile();
        File ks = new File(dir, "broker.p12");
        KeyStore broker = keyStore(ks, "broker", "CN=localhost, OU=client certificates");
        KeyStore client = keyStore(new File(dir, "client.p12"), "client", "CN=Test Client");
        // The client's certificate is added as a trusted entry, and the store is written back to
        // the same file before the server starts and reads it.
        broker.setCertificateEntry("client", client.getCertificate("client"));
        try (OutputStream out = new FileOutputStream(ks)) {
            broker.store(out, PW.toCharArray());
        }
        try (TestServer server = server(ks, true)) {
            JMQQueueConnectionFactory factory = factory(server);
            // The client already trusts the broker, so the refusal below can only come from the
            // missing client certificate.
            factory.addCACertificate(new byte[][] {broker.getCertificate("broker").getEncoded()});
            refused(factory);

            // Supplies the client certificate with its encoded private key, so the client can
            // answer the server's certificate request.
            factory.setCertificateChain(new byte[][] {client.getCertificate("client").getEncoded()},
                client.getKey("client", PW.toCharArray()).getEncoded());
            QueueConnection conn = factory.createQueueConnection("admin", "admin");
            assertEquals("over TLS", sendAndReceive(conn));
            conn.close();
        }
    }
}
