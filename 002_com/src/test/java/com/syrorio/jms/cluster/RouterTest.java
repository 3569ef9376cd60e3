package com.syrorio.jms.cluster;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueue;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import java.io.File;
import java.nio.file.Files;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.Test;

/**
 * Broker A with msgsvc.router.targets naming C: messages A gets for C's queues, and for queues of
 * brokers beyond C, go through A's $router to C.
 */
public class RouterTest {

    private static void send(TestServer server, String queue, String... texts) throws Exception {
        QueueConnection conn = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
        QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueSender sender = session.createSender(JMQQueue.getQueue(queue));
        for (String text : texts)
            sender.send(session.createTextMessage(text));
        conn.close();
    }

    /** Receives the given texts in order from the queue of the server, then checks nothing more comes. */
    private static void receive(TestServer server, String queue, String... texts) throws Exception {
        receive("localhost", server, queue, texts);
    }

    private static void receive(String host, TestServer server, String queue, String... texts) throws Exception {
        QueueConnection conn = new JMQQueueConnectionFactory("iiop", host, "", server.port).createQueueConnection();
        QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        QueueReceiver receiver = session.createReceiver(session.createQueue(queue));
        conn.start();
        for (String text : texts) {
            TextMessage m = (TextMessage) receiver.receive(15000);
            assertNotNull("no '" + text + "' on " + queue, m);
            assertEquals(text, m.getText());
        }
        assertNull(receiver.receive(1000));
        conn.close();
    }

    /** A router whose first round has made its subscription on $router: what A gets from now on is kept for C. */
    private static TestServer router(String... settings) throws Exception {
        TestServer a = new TestServer(settings);
        a.jvm().waitFor("to '$router'");
        return a;
    }

    @Test(timeout = 90000)
    public void messagesForCArriveOnCExactlyOnceAlsoAcrossARestartOfC() throws Exception {
        int pa = ClusterTest.freePort(), pc = ClusterTest.freePort();
        File dir = Files.createTempDirectory("jmqserv").toFile();
        String[] c = { "msgsvc.name=C", "msgsvc.port=" + pc, "msgsvc.store=file",
            "msgsvc.store.dir=" + new File(dir, "store").getPath() };
        TestServer target = new TestServer(dir, c);
        try (TestServer a = router("msgsvc.name=A", "msgsvc.port=" + pa, "msgsvc.router.targets=127.0.0.1:" + pc,
                 "msgsvc.verbose=true")) {
            send(a, "queue0@C", "one", "two");
            receive(target, "queue0", "one", "two");

            target.close();
            target.jvm().process().waitFor();
            // A fails to forward these and keeps them until C is back
            send(a, "queue0@C", "three", "four");
            Thread.sleep(6000);
            target = new TestServer(dir, c);
            // this JVM's ORB still holds its connection to the C that was killed
            receive("127.0.0.1", target, "queue0", "three", "four");
        } finally {
            target.close();
        }
    }

    @Test(timeout = 90000)
    public void queueMessagesGoThroughClusterOrRouterToTheirBrokerOrLandOnTheErrorQueue() throws Exception {
        int pa = ClusterTest.freePort(), pb = ClusterTest.freePort(), pc = ClusterTest.freePort(), pd = ClusterTest.freePort();
        String ab = "msgsvc.cluster.members=127.0.0.1:" + pa + ",127.0.0.1:" + pb;
        String cd = "msgsvc.cluster.members=127.0.0.1:" + pc + ",127.0.0.1:" + pd;
        try (TestServer d = new TestServer("msgsvc.name=D", "msgsvc.port=" + pd, cd);
             TestServer c = new TestServer("msgsvc.name=C", "msgsvc.port=" + pc, cd, "msgsvc.error.queue=errors");
             TestServer b = new TestServer("msgsvc.name=B", "msgsvc.port=" + pb, ab);
             TestServer a = router("msgsvc.name=A", "msgsvc.port=" + pa, ab, "msgsvc.router.targets=127.0.0.1:" + pc,
                 "msgsvc.verbose=true")) {
            // B is in A's cluster, D in C's; no broker E is known anywhere
            send(a, "queue0@B", "for B");
            send(a, "queue0@D", "for D");
            send(a, "queue0@E", "for E");
            receive(b, "queue0", "for B");
            receive(d, "queue0", "for D");
            receive(c, "errors", "for E");
        }
    }
}
