/*
 * Tests queue browsing, request and reply through requestors, and the consumer rule for temporary
 * queues, against one broker started for the class. Each test opens its own connections through
 * connect() and closes them in finally. In the requestor tests a second connection plays the
 * service: its listener answers each request by sending "re: " plus the text to whatever
 * destination the request's JMSReplyTo names. The client's requestor sends "ping" and waits up to
 * 5000 ms for that answer.
 */
package com.syrorio.jms.core;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQQueueRequestor;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import com.syrorio.jms.api.JMQTopicRequestor;
import java.util.Enumeration;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserAndTemporaryTest {
    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    /**
     * Returns an unstarted connection; each test starts it only once its receivers exist.
     */
    static QueueConnection connect() throws JMSException {
        return new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
    }

    @Test
    public void browserSeesQueuedMessagesWithoutConsumingThem() throws Exception {
        QueueConnection conn = connect();
        try {
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("queue1");
            QueueSender sender = session.createSender(queue);
            for (String text : new String[] {"x", "y", "z"})
                sender.send(session.createTextMessage(text));
            // The browser lists x, y and z in send order without removing them, so the receiver
            // below still gets all three in the same order.
            QueueBrowser browser = session.createBrowser(queue);
            StringBuilder seen = new StringBuilder();
            for (Enumeration<?> e = browser.getEnumeration(); e.hasMoreElements(); )
                seen.append(((TextMessage) e.nextElement()).getText());
            browser.close();
            assertEquals("xyz", seen.toString());
            QueueReceiver receiver = session.createReceiver(queue);
            conn.start();
            assertEquals("x", ((TextMessage) receiver.receive(5000)).getText());
            assertEquals("y", ((TextMessage) receiver.receive(5000)).getText());
            assertEquals("z", ((TextMessage) receiver.receive(5000)).getText());
        } finally {
            conn.close();
        }
    }

    @Test
    public void queueRequestorGetsReplyOnTemporaryQueue() throws Exception {
        QueueConnection client = connect();
        QueueConnection service = connect();
        try {
            final QueueSession serviceSession = service.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // A null destination makes an unidentified sender, so each reply names its destination
            // in the send call.
            final QueueSender replier = serviceSession.createSender(null);
            // The listener cannot throw a checked JMSException, so a failure is rethrown as
            // RuntimeException.
            serviceSession.createReceiver(serviceSession.createQueue("queue0")).setMessageListener(m -> {
                try {
                    replier.send((Queue) m.getJMSReplyTo(), serviceSession.createTextMessage("re: " + ((TextMessage) m).getText()));
                } catch (JMSException e) {
                    throw new RuntimeException(e);
                }
            });
            service.start();
            QueueSession session = client.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // The client connection must be started, or the requestor's receive for the reply
            // would only time out.
            client.start();
            JMQQueueRequestor requestor = new JMQQueueRequestor(session, session.createQueue("queue0"));
            Message reply = requestor.request(session.createTextMessage("ping"), 5000);
            assertEquals("re: ping", ((TextMessage) reply).getText());
            requestor.close();
        } finally {
            client.close();
            service.close();
        }
    }

    @Test
    public void onlyTheCreatingConnectionConsumesATemporaryQueue() throws Exception {
        QueueConnection owner = connect();
        QueueConnection other = connect();
        try {
            QueueSession session = owner.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // The temporary queue belongs to the owner connection.
            TemporaryQueue temp = session.createTemporaryQueue();
            QueueSession otherSession = other.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            // Any connection may send to a temporary queue; only consuming is limited to its
            // creator.
            otherSession.createSender(temp).send(otherSession.createTextMessage("for owner"));
            try {
                // Creating a receiver from a connection that did not create the queue must throw
                // JMSException; if it returns, fail() ends the test.
                otherSession.createReceiver(temp);
                fail("another connection consumes a temporary queue");
            } catch (JMSException expected) {
            }
            QueueReceiver receiver = session.createReceiver(temp);
            owner.start();
            assertEquals("for owner", ((TextMessage) receiver.receive(5000)).getText());
            // The receiver is closed before delete(), because a temporary queue cannot be deleted
            // while it still has a consumer.
            receiver.close();
            temp.delete();
        } finally {
            owner.close();
            other.close();
        }
    }

    @Test
    public void topicRequestorGetsReplyOnTemporaryTopic() throws Exception {
        JMQTopicConnectionFactory factory = new JMQTopicConnectionFactory("iiop", "localhost", "", server.port);
        TopicConnection client = factory.createTopicConnection();
        TopicConnection service = factory.createTopicConnection();
        try {
            final TopicSession serviceSession = service.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            final javax.jms.TopicPublisher replier = serviceSession.createPublisher(null);
            // The subscriber exists before the client publishes, since a non-durable subscriber
            // gets only messages published after it was created.
            serviceSession.createSubscriber(serviceSession.createTopic("topic1")).setMessageListener(m -> {
                try {
                    replier.publish((javax.jms.Topic) m.getJMSReplyTo(), serviceSession.createTextMessage("re: " + ((TextMessage) m).getText()));
                } catch (JMSException e) {
                    throw new RuntimeException(e);
                }
            });
            service.start();
            TopicSession session = client.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            client.start();
            JMQTopicRequestor requestor = new JMQTopicRequestor(session, session.createTopic("topic1"));
            Message reply = requestor.request(session.createTextMessage("ping"), 5000);
            assertEquals("re: ping", ((TextMessage) reply).getText());
            requestor.close();
        } finally {
            client.close();
            service.close();
        }
    }
}
