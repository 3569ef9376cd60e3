/*
 * Integration tests of server-side selector filtering for queue receivers, queue browsers and
 * durable topic subscribers, against one server shared by the class. sendFour publishes four
 * messages of which only "a" matches SELECTOR, and drain collects whatever a consumer gets until a
 * 500 ms wait is empty. Each test compares the drained or browsed texts with the expected subset.
 * Where the selector filters, the other messages must still be on the queue for a plain receiver.
 * Bad selectors must be refused with InvalidSelectorException when the receiver is created.
 */
package com.syrorio.jms.server;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import javax.jms.InvalidSelectorException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Message selectors as the server applies them to receivers, durable subscribers and browsers. */
public class SelectorServerTest {
    /**
     * "c" has weight exactly 2.5 and fails the strict >, and "d" has no properties, so the
     * comparison is UNKNOWN. Only "a" matches.
     */
    private static final String SELECTOR = "color = 'red' AND weight > 2.5";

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
        return new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
    }

    /** Sends "a" (red, 3.0: matches), "b" (blue, 3.0), "c" (red, 2.5), "d" (no properties). */
    private static void sendFour(Session session, MessageProducer producer) throws Exception {
        // A null colour skips both property sets, so "d" has neither property.
        String[][] all = { { "a", "red", "3.0" }, { "b", "blue", "3.0" }, { "c", "red", "2.5" }, { "d", null, null } };
        for (String[] m : all) {
            TextMessage msg = session.createTextMessage(m[0]);
            if (m[1] != null) {
                msg.setStringProperty("color", m[1]);
                msg.setDoubleProperty("weight", Double.parseDouble(m[2]));
            }
            producer.send(msg);
        }
    }

    private static List<String> drain(MessageConsumer consumer) throws Exception {
        List<String> texts = new ArrayList<>();
        // Ends at the first receive that gets nothing within 500 ms, so every call spends at least
        // that long at its end.
        for (Message m; (m = consumer.receive(500)) != null; )
            texts.add(((TextMessage) m).getText());
        return texts;
    }

    @Test
    public void receiverTakesOnlyMatchingMessages() throws Exception {
        QueueConnection conn = connect();
        QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("queue0");
        sendFour(session, session.createSender(queue));
        conn.start();
        // Created after start so that it pulls from a queue already holding all four messages.
        MessageConsumer selective = session.createReceiver(queue, SELECTOR);
        assertEquals(List.of("a"), drain(selective));
        // The selective receiver is closed so that the plain receiver is the only consumer left on
        // the queue.
        selective.close();
        // The three that did not match stayed on the queue, in send order.
        assertEquals(List.of("b", "c", "d"), drain(session.createReceiver(queue)));
        conn.close();
    }

    @Test
    public void browserShowsOnlyMatchingMessages() throws Exception {
        QueueConnection conn = connect();
        QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        // queue1 keeps this test's messages apart from queue0, which the receiver test also uses
        // on the shared server.
        Queue queue = session.createQueue("queue1");
        sendFour(session, session.createSender(queue));
        QueueBrowser browser = session.createBrowser(queue, SELECTOR);
        List<String> texts = new ArrayList<>();
        for (Enumeration<?> e = browser.getEnumeration(); e.hasMoreElements(); )
            texts.add(((TextMessage) e.nextElement()).getText());
        browser.close();
        assertEquals(List.of("a"), texts);
        conn.start();
        // Browsing removed nothing: all four are still there, matching ones included.
        assertEquals(List.of("a", "b", "c", "d"), drain(session.createReceiver(queue)));
        conn.close();
    }

    @Test
    public void durableSubscriberKeepsOnlyMatchingMessages() throws Exception {
        // The "selector" client id on the factory names the connection that owns the durable
        // subscription.
        TopicConnection conn = new JMQTopicConnectionFactory("iiop", "localhost", "selector", server.port).createTopicConnection();
        TopicSession session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        Topic topic = session.createTopic("topic0");
        // Opening and closing the subscription first registers it with its selector, so messages
        // published while it is inactive are kept for it.
        session.createDurableSubscriber(topic, "sub", SELECTOR, false).close();
        sendFour(session, session.createPublisher(topic));
        conn.start();
        // Reopening with the same name and selector picks up what was kept, which is only "a".
        MessageConsumer durable = session.createDurableSubscriber(topic, "sub", SELECTOR, false);
        assertEquals(List.of("a"), drain(durable));
        durable.close();
        // Removes the subscription after its backlog has been checked.
        session.unsubscribe("sub");
        conn.close();
    }

    @Test
    public void invalidSelectorsAreRefused() throws Exception {
        QueueConnection conn = connect();
        QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("queue0");
        for (String selector : new String[] { "color = ", "a LIKE 5" }) {
            try {
                session.createReceiver(queue, selector);
                fail("accepted " + selector);
            } catch (InvalidSelectorException e) {
                // The server prefixes its parse error with "bad selector - ".
                assertTrue(e.getMessage(), e.getMessage().startsWith("bad selector - "));
            }
        }
        conn.close();
    }
}
