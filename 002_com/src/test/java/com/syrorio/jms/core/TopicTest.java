/*
 * Exercises publish/subscribe against one TestServer that is started before the class and closed
 * after it. Each test opens its own TopicConnections through connect and closes them in finally
 * blocks. The tests cover fan-out to local and remote subscribers and the noLocal filter, and
 * durable subscriptions that keep messages while closed until they are unsubscribed. They also
 * check that a client ID held by a started connection is refused, that a durable subscriber needs
 * a client ID, and that the bulk durable subscriber delivers through a message listener.
 */
package com.syrorio.jms.core;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQTopic;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TopicTest {
    /**
     * Shared by every test in the class; connect reads its port, so it must be set by start before
     * any test runs.
     */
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
     * Each call builds a new factory over IIOP to localhost at the server's port with the given
     * client ID, so every connection it returns is separate from the others.
     */
    static TopicConnection connect(String clientId) throws JMSException {
        return new JMQTopicConnectionFactory("iiop", "localhost", clientId, server.port).createTopicConnection();
    }

    @Test
    public void publishToTwoSubscribersNoLocalSkipsOwn() throws Exception {
        TopicConnection mine = connect("");
        // A second connection is needed so that "foreign" comes from a different connection than
        // the noLocal subscriber and is not filtered out.
        TopicConnection other = connect("");
        try {
            TopicSession session = mine.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = session.createTopic("topic0");
            TopicSubscriber all = session.createSubscriber(topic);
            // With noLocal set to true, this subscriber should get only messages published over
            // other connections; "own" is published on this same connection and must be skipped.
            TopicSubscriber noLocal = session.createSubscriber(topic, null, true);
            TopicSession otherSession = other.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            TopicSubscriber remote = otherSession.createSubscriber(otherSession.createTopic("topic0"));
            // The subscribers exist before anything is published, so both messages are routed to
            // them; under JMS, delivery to receive waits until the connection is started.
            mine.start();
            other.start();
            TopicPublisher own = session.createPublisher(topic);
            own.publish(session.createTextMessage("own"));
            otherSession.createPublisher(topic).publish(otherSession.createTextMessage("foreign"));
            // "own" is published before "foreign", so each receiver that sees both expects them in
            // that order.
            assertEquals("own", ((TextMessage) all.receive(5000)).getText());
            assertEquals("foreign", ((TextMessage) all.receive(5000)).getText());
            assertEquals("own", ((TextMessage) remote.receive(5000)).getText());
            assertEquals("foreign", ((TextMessage) remote.receive(5000)).getText());
            assertEquals("foreign", ((TextMessage) noLocal.receive(5000)).getText());
            // The short 300 ms wait returning null shows that nothing follows "foreign", so "own"
            // was skipped rather than delayed.
            assertNull(noLocal.receive(300));
        } finally {
            mine.close();
            other.close();
        }
    }

    @Test
    public void durableSubscriptionKeepsMessagesUntilUnsubscribed() throws Exception {
        TopicConnection conn = connect("durable1");
        try {
            TopicSession session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = session.createTopic("topic1");
            // Creating and closing the subscriber registers the durable subscription "sub" under
            // client ID "durable1", so "a" and "b", published while no subscriber is open, must be
            // kept for it.
            session.createDurableSubscriber(topic, "sub").close();
            TopicPublisher publisher = session.createPublisher(topic);
            publisher.publish(session.createTextMessage("a"));
            publisher.publish(session.createTextMessage("b"));
            // The connection is started before the subscriber is reopened, so the backlog can be
            // received.
            conn.start();
            TopicSubscriber sub = session.createDurableSubscriber(topic, "sub");
            assertEquals("a", ((TextMessage) sub.receive(5000)).getText());
            assertEquals("b", ((TextMessage) sub.receive(5000)).getText());
            sub.close();
            // Unsubscribing after close removes the subscription, so "c" is kept for nobody and
            // the new "sub" created next starts empty, which receive(300) returning null confirms.
            session.unsubscribe("sub");
            publisher.publish(session.createTextMessage("c"));
            sub = session.createDurableSubscriber(topic, "sub");
            assertNull(sub.receive(300));
            sub.close();
            session.unsubscribe("sub");
            try {
                // The subscription no longer exists, so a second unsubscribe is expected to throw
                // InvalidDestinationException.
                session.unsubscribe("sub");
                fail("unsubscribed twice");
            } catch (InvalidDestinationException expected) {
            }
        } finally {
            conn.close();
        }
    }

    @Test
    public void clientIdInUseIsRefused() throws Exception {
        TopicConnection first = connect("taken");
        try {
            // The client ID is claimed on start, which is why the second connection is expected to
            // fail at start while the first is still open.
            first.start();
            TopicConnection second = connect("taken");
            try {
                second.start();
                fail("second connection took client ID 'taken'");
            } catch (InvalidClientIDException expected) {
            } finally {
                // The refused connection is still closed so it holds no resources on the server.
                second.close();
            }
        } finally {
            first.close();
        }
        // Once first is closed the ID is free again, so a new connection with "taken" must start
        // without an exception.
        TopicConnection again = connect("taken");
        again.start();
        again.close();
    }

    @Test
    public void durableSubscriberNeedsClientId() throws Exception {
        // With a null client ID, creating a durable subscriber is expected to throw
        // InvalidClientIDException.
        TopicConnection conn = connect(null);
        try {
            TopicSession session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createDurableSubscriber(session.createTopic("topic0"), "sub");
            fail("durable subscriber without a client ID");
        } catch (InvalidClientIDException expected) {
        } finally {
            conn.close();
        }
        conn = connect(null);
        try {
            // The ID is set before any session is created; after that the durable subscriber is
            // allowed, and unsubscribe removes it again.
            conn.setClientID("late");
            TopicSession session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createDurableSubscriber(session.createTopic("topic0"), "sub").close();
            session.unsubscribe("sub");
        } finally {
            conn.close();
        }
    }

    @Test
    public void bulkDurableSubscriberTakesTheSubscriptionName() throws Exception {
        TopicConnection conn = connect("bulk");
        try {
            // The cast is needed because createBulkDurableSubscriber is not part of the
            // TopicSession interface.
            JMQTopicSession session = (JMQTopicSession) conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = session.createTopic("topic1");
            TopicSubscriber sub = session.createBulkDurableSubscriber((JMQTopic) topic, "bulksub");
            LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<>();
            // The listener adds each delivered message to a blocking queue, so the test thread can
            // wait for it with a time limit.
            sub.setMessageListener(got::add);
            conn.start();
            session.createPublisher(topic).publish(session.createTextMessage("bulk"));
            // If nothing arrives within 5 seconds, poll returns null and getText on it throws,
            // which fails the test.
            assertEquals("bulk", ((TextMessage) got.poll(5, TimeUnit.SECONDS)).getText());
            sub.close();
            session.unsubscribe("bulksub");
        } finally {
            conn.close();
        }
    }
}
