/*
 * Tests delivery through server sessions and the report of a lost connection. Pool creates size
 * sessions on the given connection, each with a listener that adds "name:text" to a shared
 * blocking queue, and hands them out round-robin; the connection consumer takes a ServerSession
 * from the pool, loads it with messages and calls start(), which here runs the session on the
 * caller's thread. The second test shuts the broker down under a started connection and waits for
 * the exception listener.
 */
package com.syrorio.jms.core;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQConnectionLostException;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.Test;

public class ConnectionConsumerTest {
    /** A pool that hands out its sessions in turn; start() runs the session in the caller's thread. */
    static class Pool implements ServerSessionPool {
        final List<ServerSession> sessions = new ArrayList<>();
        /**
         * Advanced once per call and taken modulo the list size, so with two sessions the calls
         * return s0, s1, s0, s1.
         */
        int next;

        Pool(QueueConnection conn, int size, final LinkedBlockingQueue<String> got) throws JMSException {
            for (int i = 0; i < size; i++) {
                final String name = "s" + i;
                final Session session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                // The listener is set on the session itself; session.run() hands it the messages
                // the connection consumer loaded into that session.
                session.setMessageListener(m -> {
                    try {
                        got.add(name + ":" + ((TextMessage) m).getText());
                    } catch (JMSException e) {
                        throw new RuntimeException(e);
                    }
                });
                sessions.add(new ServerSession() {
                    public Session getSession() {
                        return session;
                    }

                    public void start() {
                        session.run();
                    }
                });
            }
        }

        /**
         * Synchronized so that concurrent callers each move next on by exactly one.
         */
        public synchronized ServerSession getServerSession() {
            return sessions.get(next++ % sessions.size());
        }
    }

    @Test
    public void connectionConsumerDeliversThroughPoolSessions() throws Exception {
        try (TestServer server = new TestServer()) {
            JMQQueueConnectionFactory factory = new JMQQueueConnectionFactory("iiop", "localhost", "cc", server.port);
            QueueConnection conn = factory.createQueueConnection();
            try {
                LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();
                QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                Queue queue = session.createQueue("queue0");
                // A maxMessages of 1 loads at most one message into each server session.
                ConnectionConsumer cc = conn.createConnectionConsumer(queue, null, new Pool(conn, 2, got), 1);
                conn.start();
                QueueSender sender = session.createSender(queue);
                for (int i = 0; i < 4; i++)
                    sender.send(session.createTextMessage("m" + i));
                Set<String> sessions = new HashSet<>();
                for (int i = 0; i < 4; i++) {
                    String s = got.poll(5, TimeUnit.SECONDS);
                    assertNotNull("message " + i + " not delivered", s);
                    // Messages must arrive in send order, m0 to m3, and together they must have
                    // passed through both pool sessions.
                    assertTrue(s, s.endsWith(":m" + i));
                    sessions.add(s.substring(0, s.indexOf(':')));
                }
                assertEquals(2, sessions.size());
                cc.close();
                sender.send(session.createTextMessage("after close"));
                // After close() the connection consumer must not deliver again, so "after close"
                // produces nothing within 300 ms.
                assertNull(got.poll(300, TimeUnit.MILLISECONDS));
            } finally {
                conn.close();
            }
        }
    }

    @Test
    public void exceptionListenerHearsOfServerDeath() throws Exception {
        LinkedBlockingQueue<JMSException> heard = new LinkedBlockingQueue<>();
        // This test has its own broker rather than a shared one, because it shuts the broker down
        // partway through.
        TestServer server = new TestServer();
        QueueConnection conn;
        try {
            conn = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
            conn.setExceptionListener(heard::add);
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createReceiver(session.createQueue("queue0"));
            // When the broker goes away the connection has a receiver and is started.
            conn.start();
        } finally {
            // Closing in finally shuts the broker down whether or not the setup succeeded.
            server.close();
        }
        // Waits up to 10 seconds; a null here fails with the message "null".
        JMSException e = heard.poll(10, TimeUnit.SECONDS);
        assertTrue(String.valueOf(e), e instanceof JMQConnectionLostException);
        try {
            // The broker is gone, so close() may throw; that exception is ignored.
            conn.close();
        } catch (JMSException serverGone) {
        }
    }
}
