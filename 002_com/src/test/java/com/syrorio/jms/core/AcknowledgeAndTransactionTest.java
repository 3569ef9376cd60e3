/*
 * Tests acknowledgement modes and transactions on queue1 against one broker started once for the
 * whole class. Before each test connect() opens and starts a fresh connection, and close() ends it
 * afterwards. send() puts messages on queue1 through its own short-lived auto-acknowledge session,
 * and assertQueueEmpty() looks at queue1 from a second connection. Because every test shares
 * queue1, a message one test leaves behind would be received by the next test.
 */
package com.syrorio.jms.core;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQSession;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AcknowledgeAndTransactionTest {
    /**
     * Started in start() and closed in stop(), so all tests in the class talk to the same broker
     * and port.
     */
    static TestServer server;
    QueueConnection conn;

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
        conn = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
        // Started here so that receivers created later on this connection get messages; on a
        // stopped connection receive() would only wait until its timeout.
        conn.start();
    }

    @After
    public void close() throws Exception {
        conn.close();
    }

    void send(String... texts) throws Exception {
        QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender sender = session.createSender(session.createQueue("queue1"));
        for (String text : texts)
            sender.send(session.createTextMessage(text));
        session.close();
    }

    /**
     * Checks for null first so that a receive that timed out fails with "no message" rather than a
     * NullPointerException on the cast.
     */
    static String text(Message m) throws Exception {
        assertNotNull("no message", m);
        return ((TextMessage) m).getText();
    }

    /** Asserts that queue1 is empty, seen from a new connection. */
    void assertQueueEmpty() throws Exception {
        // Uses a connection separate from conn and closes it in finally, so it is closed even when
        // the assertion fails; a message that turns up later than 300 ms would not be seen.
        QueueConnection other = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
        try {
            QueueSession session = other.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            QueueReceiver receiver = session.createReceiver(session.createQueue("queue1"));
            other.start();
            assertNull(receiver.receive(300));
        } finally {
            other.close();
        }
    }

    @Test
    public void clientAcknowledgeRecoverRedelivers() throws Exception {
        send("a", "b");
        QueueSession session = conn.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
        QueueReceiver receiver = session.createReceiver(session.createQueue("queue1"));
        Message a = receiver.receive(5000);
        assertEquals("a", text(a));
        assertFalse(a.getJMSRedelivered());
        assertEquals(1, a.getIntProperty("JMSXDeliveryCount"));
        assertEquals("b", text(receiver.receive(5000)));
        // Neither message has been acknowledged, so recover sends both again from the start: a
        // comes back with the redelivered flag set and a delivery count of 2 instead of 1.
        session.recover();
        a = receiver.receive(5000);
        assertEquals("a", text(a));
        assertTrue(a.getJMSRedelivered());
        assertEquals(2, a.getIntProperty("JMSXDeliveryCount"));
        Message b = receiver.receive(5000);
        assertEquals("b", text(b));
        // In CLIENT_ACKNOWLEDGE, acknowledging b acknowledges every message the session has
        // delivered so far, a included, which is why the queue is empty afterwards.
        b.acknowledge();
        session.close();
        assertQueueEmpty();
    }

    @Test
    public void unacknowledgedMessagesGoBackWhenSessionCloses() throws Exception {
        send("c");
        QueueSession session = conn.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
        assertEquals("c", text(session.createReceiver(session.createQueue("queue1")).receive(5000)));
        // Closing the session without acknowledging c puts it back, so the next session receives
        // it again.
        session.close();
        session = conn.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
        Message c = session.createReceiver(session.createQueue("queue1")).receive(5000);
        assertEquals("c", text(c));
        c.acknowledge();
        session.close();
        assertQueueEmpty();
    }

    @Test
    public void individualAcknowledgeAcknowledgesOnlyThatMessage() throws Exception {
        send("d", "e");
        // With INDIVIDUAL_ACKNOWLEDGE, acknowledging e covers only e; after recover only d comes
        // back, and the null receive shows e is not delivered again.
        QueueSession session = conn.createQueueSession(false, JMQSession.INDIVIDUAL_ACKNOWLEDGE);
        QueueReceiver receiver = session.createReceiver(session.createQueue("queue1"));
        assertEquals("d", text(receiver.receive(5000)));
        Message e = receiver.receive(5000);
        assertEquals("e", text(e));
        e.acknowledge();
        session.recover();
        Message d = receiver.receive(5000);
        assertEquals("d", text(d));
        assertNull(receiver.receive(300));
        d.acknowledge();
        session.close();
    }

    @Test
    public void transactedSendIsDeliveredOnlyOnCommit() throws Exception {
        QueueSession tx = conn.createQueueSession(true, Session.SESSION_TRANSACTED);
        QueueSender sender = tx.createSender(tx.createQueue("queue1"));
        sender.send(tx.createTextMessage("dropped"));
        // The rollback discards "dropped"; "kept" is sent in the next transaction and stays
        // invisible to other sessions until the commit.
        tx.rollback();
        sender.send(tx.createTextMessage("kept"));
        QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver receiver = session.createReceiver(session.createQueue("queue1"));
        assertNull(receiver.receive(300));
        tx.commit();
        assertEquals("kept", text(receiver.receive(5000)));
        assertNull(receiver.receive(300));
    }

    @Test
    public void transactedReceiveRollbackRedeliversCommitConsumes() throws Exception {
        send("f");
        QueueSession tx = conn.createQueueSession(true, Session.SESSION_TRANSACTED);
        QueueReceiver receiver = tx.createReceiver(tx.createQueue("queue1"));
        assertEquals("f", text(receiver.receive(5000)));
        // The rollback returns f to the queue and it is delivered again with JMSRedelivered set;
        // only the commit consumes it.
        tx.rollback();
        Message f = receiver.receive(5000);
        assertEquals("f", text(f));
        assertTrue(f.getJMSRedelivered());
        tx.commit();
        tx.close();
        assertQueueEmpty();
    }
}
