/*
 * Starts two brokers once for the whole class, then checks that what is done on one of them shows
 * up on the other: a new queue, a new user, a message on a cluster topic, and a consumer on A of a
 * queue on B, in both push and pull mode. The cluster spreads changes asynchronously, so most
 * checks poll with their own deadline, below each test's JUnit timeout. The servers are shared by
 * all tests, so each test works on its own names.
 */
package com.syrorio.jms.cluster;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueue;
import com.syrorio.jms.api.JMQQueueConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQTopicConnectionFactory;
import java.util.Arrays;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSSecurityException;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Brokers A and B list each other in msgsvc.cluster.members (security on, topic0 the only
 * cluster topic): admin operations and cluster topic messages go from A to B through A's $admin,
 * and a consumer of queue0@B on A is served from B.
 */
public class ClusterTest {
    /**
     * Both are set in start and closed in stop; every test uses the same pair.
     */
    private static TestServer a, b;
    /**
     * When B finished starting; the remote queue test allows A twelve seconds from this moment to
     * connect to B.
     */
    private static long bStarted;

    static int freePort() throws Exception {
        return TestServer.freePort();
    }

    @BeforeClass
    public static void start() throws Exception {
        // Both ports are taken before either server starts, because each member list has to name
        // both brokers.
        int pa = freePort(), pb = freePort();
        String members = "msgsvc.cluster.members=127.0.0.1:" + pa + ",127.0.0.1:" + pb;
        a = new TestServer("msgsvc.name=A", "msgsvc.port=" + pa, members, "msgsvc.cluster.topics=topic0",
            "msgsvc.security.enable=true", "msgsvc.verbose=true");
        b = new TestServer("msgsvc.name=B", "msgsvc.port=" + pb, members, "msgsvc.cluster.topics=topic0",
            "msgsvc.security.enable=true", "msgsvc.verbose=true");
        // Taken after B's constructor returns, which happens only once B has printed its started
        // line.
        bStarted = System.currentTimeMillis();
        // B, started last, subscribes to A's $admin as it starts
        a.jvm().waitFor("to '$admin'");
    }

    @AfterClass
    public static void stop() {
        b.close();
        a.close();
    }

    /**
     * Security is on for both brokers, so connections log in as the shipped admin user.
     */
    private static JMQQueueConnection admin(TestServer server) throws Exception {
        return (JMQQueueConnection) new JMQQueueConnectionFactory("iiop", "localhost", "", server.port)
            .createQueueConnection("admin", "admin");
    }

    @Test(timeout = 20000)
    public void queueCreatedOnAAppearsOnB() throws Exception {
        JMQQueueConnection onA = admin(a), onB = admin(b);
        // The type argument 0 given here is also the one used to list B's destinations.
        onA.getDestinationAdmin().createDestination("orders", 0, null);
        long deadline = System.currentTimeMillis() + 10000;
        // Checks B's list every 200 ms for up to ten seconds, failing with a message before the
        // test timeout would end it.
        while (!Arrays.asList(onB.getDestinationAdmin().getDestinations(0)).contains("orders")) {
            assertTrue("queue 'orders' did not appear on B", System.currentTimeMillis() < deadline);
            Thread.sleep(200);
        }
        onA.close();
        onB.close();
    }

    @Test(timeout = 20000)
    public void userCreatedOnALogsInToB() throws Exception {
        JMQQueueConnection onA = admin(a);
        onA.getSecurityAdmin().createUser("bob", "bobpw");
        onA.close();
        JMQQueueConnectionFactory factory = new JMQQueueConnectionFactory("iiop", "localhost", "", b.port);
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                // A JMSSecurityException here means B has not yet learned of bob, so the login is
                // retried every 200 ms until the deadline.
                QueueConnection bob = factory.createQueueConnection("bob", "bobpw");
                bob.start();
                bob.close();
                break;
            } catch (JMSSecurityException notYet) {
                assertTrue("bob could not log in to B", System.currentTimeMillis() < deadline);
                Thread.sleep(200);
            }
        }
    }

    @Test(timeout = 20000)
    public void clusterTopicMessageOnAReachesSubscriberOnB() throws Exception {
        TopicConnection onB = new JMQTopicConnectionFactory("iiop", "localhost", "", b.port).createTopicConnection("admin", "admin");
        TopicSession sb = onB.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // topic0 is the only cluster topic, so this subscriber should get A's message.
        TopicSubscriber clustered = sb.createSubscriber(sb.createTopic("topic0"));
        // topic1 is local to each broker, so what is published to it on A must never reach B.
        TopicSubscriber local = sb.createSubscriber(sb.createTopic("topic1"));
        onB.start();

        TopicConnection onA = new JMQTopicConnectionFactory("iiop", "localhost", "", a.port).createTopicConnection("admin", "admin");
        TopicSession sa = onA.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        sa.createPublisher(sa.createTopic("topic1")).publish(sa.createTextMessage("not a cluster topic"));
        sa.createPublisher(sa.createTopic("topic0")).publish(sa.createTextMessage("news"));

        assertEquals("news", ((TextMessage) clustered.receive(10000)).getText());
        // Waiting one second with nothing arriving shows that the non-cluster publish stayed on A.
        assertNull(local.receive(1000));
        onA.close();
        onB.close();
    }

    /**
     * The JMQClientPull property is set only while the connection is created and is cleared in the
     * finally, so the other connections of this JVM stay in push mode.
     */
    private static QueueConnection connect(TestServer server, boolean pull) throws Exception {
        if (pull)
            System.setProperty("JMQClientPull", "true");
        try {
            return new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection("admin", "admin");
        } finally {
            System.clearProperty("JMQClientPull");
        }
    }

    /**
     * Opens a push connection, sends each text in order to the named queue and closes it.
     */
    private static void send(TestServer server, String queue, String... texts) throws Exception {
        QueueConnection conn = connect(server, false);
        QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender sender = session.createSender(session.createQueue(queue));
        for (String text : texts)
            sender.send(session.createTextMessage(text));
        conn.close();
    }

    @Test(timeout = 30000)
    public void consumerOfQueue0AtBOnAGetsMessagesSentToB() throws Exception {
        // A learns B's name when it connects to B, which it does at once when B subscribes to its
        // $admin, not at its next periodic round
        QueueConnection push = connect(a, false);
        QueueSession session = push.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver receiver;
        // A rejects queue0@B with InvalidDestinationException until it knows B's name, so creating
        // the receiver is retried every 200 ms.
        while (true) {
            try {
                receiver = session.createReceiver(JMQQueue.getQueue("queue0@B"));
                break;
            } catch (InvalidDestinationException notYet) {
                assertTrue("A did not connect to B: " + notYet.getMessage(), System.currentTimeMillis() < bStarted + 12000);
                Thread.sleep(200);
            }
        }
        // Started before the send so that B's messages are pushed to the receiver; they arrive in
        // the order sent.
        push.start();
        send(b, "queue0", "one", "two");
        assertEquals("one", ((TextMessage) receiver.receive(5000)).getText());
        assertEquals("two", ((TextMessage) receiver.receive(5000)).getText());
        push.close();

        // In pull mode nothing is pushed; each receive on A is passed on to B.
        QueueConnection pull = connect(a, true);
        session = pull.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        receiver = session.createReceiver(JMQQueue.getQueue("queue0@B"));
        pull.start();
        send(b, "queue0", "three");
        assertEquals("three", ((TextMessage) receiver.receive(5000)).getText());
        pull.close();

        // the messages were acknowledged on B
        QueueConnection onB = connect(b, false);
        session = onB.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver left = session.createReceiver(session.createQueue("queue0"));
        onB.start();
        // Null after one second means that none of the three messages is still on queue0.
        assertNull(left.receive(1000));
        onB.close();
    }
}
