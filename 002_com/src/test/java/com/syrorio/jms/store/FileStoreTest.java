/*
 * Integration tests proving that messages and settings survive a broker restart on the file store.
 * The static restart and xaRecover routines take any store settings. Each starts a server on a
 * directory, does its work, stops it with jmqserv -stop, then starts a second server on the same
 * directory and checks what came back. restart covers persistent and non-persistent queue
 * messages, a durable subscriber's backlog, and a changed queue property. xaRecover covers a
 * prepared XA branch that must be listed by recover and delivered once committed.
 */
package com.syrorio.jms.store;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueueConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import com.syrorio.jms.api.JMQXAQueueConnectionFactory;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import javax.jms.DeliveryMode;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import org.junit.Test;

/** The file store; the proofs here run on the SQL stores too (MariaDBStoreTest). */
public class FileStoreTest {
    @Test
    public void survivesRestart() throws Exception {
        File dir = Files.createTempDirectory("filestore").toFile();
        // The store directory sits inside the server directory, so both starts read the same
        // files.
        restart(dir, "msgsvc.store=file", "msgsvc.store.dir=" + new File(dir, "store"));
    }

    @Test
    public void preparedXAWorkSurvivesRestart() throws Exception {
        File dir = Files.createTempDirectory("filestore").toFile();
        xaRecover(dir, "msgsvc.store=file", "msgsvc.store.dir=" + new File(dir, "store"));
    }

    /**
     * Persistent queue messages, a durable subscriber's backlog and a queue's changed properties
     * survive jmqserv -stop and a start on the same settings; non-persistent messages don't.
     */
    static void restart(File dir, String... settings) throws Exception {
        // The same directory and settings are passed to both starts; that shared state is what is
        // under test.
        try (TestServer server = new TestServer(dir, settings)) {
            // The "durable1" client id is reused after the restart, so the second run finds the
            // same subscription.
            TopicConnection tc = new JMQTopicConnectionFactory("iiop", "localhost", "durable1", server.port).createTopicConnection();
            TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = ts.createTopic("topic0");
            // Registers the durable subscription and closes it, so both publishes below go to its
            // backlog while it is inactive.
            ts.createDurableSubscriber(topic, "sub1").close();
            TopicPublisher publisher = ts.createPublisher(topic);
            publisher.publish(ts.createTextMessage("t-persistent"));
            // Arguments: delivery mode, priority 4, and a time-to-live of 0 (no expiry).
            publisher.publish(ts.createTextMessage("t-transient"), DeliveryMode.NON_PERSISTENT, 4, 0);
            tc.close();

            QueueConnection qc = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueSender sender = qs.createSender(qs.createQueue("queue0"));
            // The transient message is sent first, so if it survived it would arrive before
            // "q-persistent".
            sender.send(qs.createTextMessage("q-transient"), DeliveryMode.NON_PERSISTENT, 4, 0);
            sender.send(qs.createTextMessage("q-persistent"));
            Properties props = new Properties();
            props.setProperty("destination.maxMessageSize", "1000");
            ((JMQQueueConnection) qc).getDestinationAdmin().setDestinationProperties("queue0", 0, props);
            qc.close();

            // Stopped through jmqserv -stop before try-with-resources closes the server, so the
            // store is shut down by the server itself.
            stop(server);
        }
        try (TestServer server = new TestServer(dir, settings)) {
            QueueConnection qc = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver receiver = qs.createReceiver(qs.createQueue("queue0"));
            qc.start();
            assertEquals("q-persistent", ((TextMessage) receiver.receive(5000)).getText());
            // An empty 200 ms receive shows that the non-persistent message was not kept.
            assertNull(receiver.receive(200));
            assertEquals("1000", ((JMQQueueConnection) qc).getDestinationAdmin()
                .getDestinationProperties("queue0", 0).getProperty("destination.maxMessageSize"));
            qc.close();

            TopicConnection tc = new JMQTopicConnectionFactory("iiop", "localhost", "durable1", server.port).createTopicConnection();
            TopicSession ts = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber subscriber = ts.createDurableSubscriber(ts.createTopic("topic0"), "sub1");
            tc.start();
            assertEquals("t-persistent", ((TextMessage) subscriber.receive(5000)).getText());
            assertNull(subscriber.receive(200));
            tc.close();
        }
    }

    /**
     * A message sent in an XA branch that was prepared before jmqserv -stop is listed by
     * xa_recover after a start on the same settings, and arrives once that branch commits.
     */
    static void xaRecover(File dir, String... settings) throws Exception {
        // Fixed format id, global id and branch qualifier, so the branch listed after the restart
        // can be compared field by field.
        Xid xid = new TestXid();
        try (TestServer server = new TestServer(dir, settings)) {
            XAQueueConnection xc = new JMQXAQueueConnectionFactory("iiop", "localhost", "", server.port).createXAQueueConnection();
            XAQueueSession xs = xc.createXAQueueSession();
            XAResource xr = xs.getXAResource();
            // TMNOFLAGS starts a new branch; the send inside it is part of the transaction, not
            // delivered.
            xr.start(xid, XAResource.TMNOFLAGS);
            QueueSession qs = xs.getQueueSession();
            qs.createSender(qs.createQueue("queue0")).send(qs.createTextMessage("xa"));
            xr.end(xid, XAResource.TMSUCCESS);
            // XA_OK, rather than read-only, because the branch holds a send that must be committed
            // later.
            assertEquals(XAResource.XA_OK, xr.prepare(xid));
            // The connection closes with the branch prepared but not committed, so the message
            // must stay pending across the stop.
            xc.close();
            stop(server);
        }
        try (TestServer server = new TestServer(dir, settings)) {
            XAQueueConnection xc = new JMQXAQueueConnectionFactory("iiop", "localhost", "", server.port).createXAQueueConnection();
            XAResource xr = xc.createXAQueueSession().getXAResource();
            // Both scan flags in one call ask for the whole list of in-doubt branches at once.
            Xid[] recovered = xr.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
            assertEquals(1, recovered.length);
            assertEquals(xid.getFormatId(), recovered[0].getFormatId());
            assertArrayEquals(xid.getGlobalTransactionId(), recovered[0].getGlobalTransactionId());
            assertArrayEquals(xid.getBranchQualifier(), recovered[0].getBranchQualifier());
            // false means a two-phase commit, since the branch was already prepared before the
            // restart.
            xr.commit(recovered[0], false);
            xc.close();

            QueueConnection qc = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
            QueueSession qs = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver receiver = qs.createReceiver(qs.createQueue("queue0"));
            qc.start();
            assertEquals("xa", ((TextMessage) receiver.receive(5000)).getText());
            qc.close();
        }
    }

    /** jmqserv -stop, and the server has ended. */
    static void stop(TestServer server) throws Exception {
        StringBuilder out = new StringBuilder();
        // -stop must itself exit with 0.
        assertEquals(out.toString(), 0, server.run(out, "-stop"));
        // Waits for the server's process to end, so the next start on the same directory begins
        // only after this one is gone.
        assertEquals(0, server.jvm().process().waitFor());
    }

    /**
     * Returns the same values on every call, so the Xid used before the restart matches the one
     * recover reports after it.
     */
    static class TestXid implements Xid {
        public int getFormatId() {
            return 4711;
        }

        public byte[] getGlobalTransactionId() {
            // The global id is the bytes of a fixed ASCII string in the platform charset.
            return "store-test-gtrid".getBytes();
        }

        public byte[] getBranchQualifier() {
            // A new array on each call, so callers cannot change the qualifier another call sees.
            return new byte[] {1, 2, 3};
        }
    }
}
