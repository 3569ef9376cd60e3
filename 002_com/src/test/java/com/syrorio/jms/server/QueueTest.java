/*
 * Integration tests for point-to-point delivery against one server started once for the whole
 * class. The tests send two messages to queue0 and receive them in order, either by client pull
 * (selected through a system property at connect time) or by server push to a listener. In the
 * push case a new connection then checks that nothing is redelivered and that timed receives on
 * the empty queue end on time. A last test sends to a queue that does not exist and expects a
 * named error. Both ordering tests share queue0 and drain it, so each leaves it empty for the
 * other.
 */
package com.syrorio.jms.server;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.jms.InvalidDestinationException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueueTest {
    /**
     * One server shared by every test in the class; it is created before the first test and closed
     * after the last.
     */
    private static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    private static QueueConnection connect() throws Exception {
        // Uses an empty client id, which is enough for queues.
        return new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
    }

    /**
     * Sends "one" and then "two" through a new sender, which fixes the order the tests expect to
     * receive them.
     */
    private static void sendTwo(QueueSession session, Queue queue) throws Exception {
        QueueSender sender = session.createSender(queue);
        sender.send(session.createTextMessage("one"));
        sender.send(session.createTextMessage("two"));
    }

    /**
     * The timeout fails the test instead of letting it hang if a pull never returns.
     */
    @Test(timeout = 10000)
    public void sendAndReceiveInOrderClientPull() throws Exception {
        // The property is set only around connect(), so only this connection sees it. The finally
        // clears it even if connect fails, so later connections in the same JVM fall back to push.
        System.setProperty("JMQClientPull", "true");
        QueueConnection conn;
        try {
            conn = connect();
        } finally {
            System.clearProperty("JMQClientPull");
        }
        QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("queue0");
        sendTwo(session, queue);
        // The receiver is created after both sends, so the messages are already queued when the
        // connection starts.
        QueueReceiver receiver = session.createReceiver(queue);
        conn.start();
        assertEquals("one", ((TextMessage) receiver.receive(5000)).getText());
        assertEquals("two", ((TextMessage) receiver.receive(5000)).getText());
        // the server's wait for a third ends with the time given
        assertNull(receiver.receive(300));
        conn.close();
    }

    @Test
    public void sendAndReceiveInOrderServerPush() throws Exception {
        QueueConnection conn = connect();
        QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("queue0");
        sendTwo(session, queue);
        LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<>();
        // The listener hands each pushed message to a blocking queue, so the test thread can wait
        // on it with poll.
        session.createReceiver(queue).setMessageListener(got::add);
        conn.start();
        assertEquals("one", ((TextMessage) got.poll(5, TimeUnit.SECONDS)).getText());
        assertEquals("two", ((TextMessage) got.poll(5, TimeUnit.SECONDS)).getText());
        conn.close();
        // both were acknowledged when onMessage returned, before the close went on: none comes
        // again (a close that overtook the last acknowledgement left that message on the queue)
        QueueConnection again = connect();
        QueueSession session2 = again.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver receiver = session2.createReceiver(queue);
        again.start();
        // and a receive on the empty queue ends with its time, not with twice that
        for (int i = 0; i < 3; i++) {
            long start = System.currentTimeMillis();
            assertNull(receiver.receive(500));
            // The 900 ms bound is below twice the 500 ms wait, so a receive that waited two
            // periods fails the check.
            assertTrue(System.currentTimeMillis() - start < 900);
        }
        again.close();
    }

    @Test
    public void sendToMissingQueueFails() throws Exception {
        QueueConnection conn = connect();
        QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        try {
            session.createSender(session.createQueue("nosuch")).send(session.createTextMessage("lost"));
            fail("sent to a queue that does not exist");
        } catch (InvalidDestinationException e) {
            // The exact text, quotes included, is part of the contract checked here.
            assertEquals("no destination \"nosuch\"", e.getMessage());
        } finally {
            conn.close();
        }
    }
}
