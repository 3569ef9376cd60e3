/*
 * Tests XA transactions on queues. Before each test an XA connection is set up to receive from
 * queue0 and send to queue1 under its XAResource, and a plain non-transacted connection is set up
 * to send to queue0; after each test both are closed. Each test puts a message on queue0 and
 * starts a branch with its own TestXid. Inside the branch it receives that message and sends one
 * to queue1, ends the branch, and then either prepares and commits, rolls back, or commits in one
 * phase. take reads the queues on a separate connection to show what each outcome made visible.
 */
package com.syrorio.jms.core;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQXAQueueConnectionFactory;
import java.util.Arrays;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class XATest {
    static TestServer server;
    XAQueueConnection xaConn;
    QueueSession xaSession;
    XAResource xares;
    QueueSender xaSender;
    QueueReceiver xaReceiver;
    QueueConnection plain;
    QueueSession session;
    QueueSender sender;

    /**
     * A fixed format ID and branch qualifier are used, and only the last byte of the global
     * transaction ID varies with n. Tests 1, 2 and 3 therefore each get a distinct branch on the
     * shared server.
     */
    static class TestXid implements Xid {
        final byte[] gtrid;

        TestXid(int n) {
            gtrid = new byte[] {'t', 'x', (byte) n};
        }

        public int getFormatId() {
            return 99;
        }

        public byte[] getGlobalTransactionId() {
            return gtrid;
        }

        public byte[] getBranchQualifier() {
            return new byte[] {1};
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    @Before
    public void connect() throws Exception {
        xaConn = new JMQXAQueueConnectionFactory("iiop", "localhost", "", server.port).createXAQueueConnection();
        XAQueueSession xs = xaConn.createXAQueueSession();
        xares = xs.getXAResource();
        xaSession = xs.getQueueSession();
        xaSender = xaSession.createSender(xaSession.createQueue("queue1"));
        xaReceiver = xaSession.createReceiver(xaSession.createQueue("queue0"));
        // The XA connection is started here, so xaReceiver can receive as soon as a branch is
        // started.
        xaConn.start();
        plain = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
        session = plain.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        sender = session.createSender(session.createQueue("queue0"));
    }

    @After
    public void close() throws Exception {
        xaConn.close();
        plain.close();
    }

    /** Receives from the queue on a connection of its own. */
    String take(String queue) throws Exception {
        QueueConnection conn = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
        try {
            QueueSession s = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver r = s.createReceiver(s.createQueue(queue));
            conn.start();
            // The 300 ms wait bounds each check; null means nothing deliverable was on the queue,
            // which the tests use to show uncommitted sends and consumed messages.
            Message m = r.receive(300);
            return m == null ? null : ((TextMessage) m).getText();
        } finally {
            conn.close();
        }
    }

    @Test
    public void twoPhaseCommitSendsAndConsumes() throws Exception {
        sender.send(session.createTextMessage("in"));
        Xid xid = new TestXid(1);
        xares.start(xid, XAResource.TMNOFLAGS);
        assertEquals("in", ((TextMessage) xaReceiver.receive(5000)).getText());
        xaSender.send(xaSession.createTextMessage("out"));
        xares.end(xid, XAResource.TMSUCCESS);
        // XA_OK rather than a read-only result is expected, because the branch both consumed and
        // sent a message.
        assertEquals(XAResource.XA_OK, xares.prepare(xid));
        boolean listed = false;
        // The two flags together ask for a full recovery scan in one call. The prepared branch is
        // matched by comparing global transaction ID bytes, because the returned Xids need not be
        // the TestXid instance.
        for (Xid x : xares.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN))
            listed |= Arrays.equals(x.getGlobalTransactionId(), xid.getGlobalTransactionId());
        assertTrue("prepared branch not recovered", listed);
        // Before the commit, "out" from the prepared branch must not be visible on queue1.
        assertNull(take("queue1"));
        xares.commit(xid, false);
        assertEquals("out", take("queue1"));
        // The XA receiver is closed first, so any message still on queue0 could only go to take's
        // receiver; null then shows that the commit consumed "in".
        xaReceiver.close();
        assertNull(take("queue0"));
    }

    @Test
    public void rollbackDropsSendsAndRedeliversReceived() throws Exception {
        sender.send(session.createTextMessage("again"));
        Xid xid = new TestXid(2);
        xares.start(xid, XAResource.TMNOFLAGS);
        assertEquals("again", ((TextMessage) xaReceiver.receive(5000)).getText());
        xaSender.send(xaSession.createTextMessage("never"));
        xares.end(xid, XAResource.TMSUCCESS);
        // The branch is rolled back after end without a prepare, so the sent "never" must be
        // discarded and the received "again" must go back to queue0.
        xares.rollback(xid);
        // Closing the XA receiver leaves take's receiver as the only consumer that could get the
        // redelivered message.
        xaReceiver.close();
        assertEquals("again", take("queue0"));
        assertNull(take("queue1"));
    }

    @Test
    public void onePhaseCommit() throws Exception {
        sender.send(session.createTextMessage("in"));
        Xid xid = new TestXid(3);
        xares.start(xid, XAResource.TMNOFLAGS);
        assertEquals("in", ((TextMessage) xaReceiver.receive(5000)).getText());
        xaSender.send(xaSession.createTextMessage("one phase"));
        // No prepare follows; until the commit, queue1 must still show nothing.
        xares.end(xid, XAResource.TMSUCCESS);
        assertNull(take("queue1"));
        // Passing true commits in one phase, which must make "one phase" visible and consume "in".
        xares.commit(xid, true);
        assertEquals("one phase", take("queue1"));
        xaReceiver.close();
        assertNull(take("queue0"));
    }
}
