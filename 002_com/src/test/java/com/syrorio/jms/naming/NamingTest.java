package com.syrorio.jms.naming;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import java.util.Hashtable;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** JNDI against the server's naming service: queue:/topic: URLs, the initial context factory, references. */
public class NamingTest {
    private static TestServer server;
    private static String queueURL, topicURL;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer("msgsvc.factory.queue=myQCF:client1");
        queueURL = "queue://localhost:" + server.port + "/";
        topicURL = "topic://localhost:" + server.port + "/";
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    private static Hashtable urlEnv() {
        // The raw Hashtable suits the InitialContext constructor. With this prefix, JNDI looks for
        // a URL context factory named prefix.scheme.schemeURLContextFactory, for example under
        // com.syrorio.jms.naming.queue for queue URLs.
        Hashtable env = new Hashtable();
        env.put(Context.URL_PKG_PREFIXES, "com.syrorio.jms.naming");
        return env;
    }

    private static Context urlContext() throws Exception {
        return new InitialContext(urlEnv());
    }

    private static void sendAndReceive(QueueConnectionFactory factory, Queue queue, String text) throws Exception {
        // The message is sent before the connection starts, so it stays queued and is received
        // after start. Its arrival proves that the factory and the queue refer to the same server.
        QueueConnection conn = factory.createQueueConnection();
        try {
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createSender(queue).send(session.createTextMessage(text));
            conn.start();
            assertEquals(text, ((TextMessage) session.createReceiver(queue).receive(5000)).getText());
        } finally {
            conn.close();
        }
    }

    @Test
    public void queueURLsGiveAFactoryAndQueueThatCarryAMessage() throws Exception {
        Context ctx = urlContext();
        sendAndReceive((QueueConnectionFactory) ctx.lookup(queueURL + "connectionFactory"),
                       (Queue) ctx.lookup(queueURL + "queue0"), "by url");
    }

    @Test
    public void topicURLsGiveAFactoryAndTopicThatCarryAMessage() throws Exception {
        Context ctx = urlContext();
        TopicConnectionFactory factory = (TopicConnectionFactory) ctx.lookup(topicURL + "connectionFactory");
        Topic topic = (Topic) ctx.lookup(topicURL + "topic0");
        assertEquals("topic0", topic.getTopicName());
        TopicConnection conn = factory.createTopicConnection();
        try {
            TopicSession session = conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // The subscriber is created before publishing, because a non-durable subscriber only
            // gets messages published while it exists.
            TopicSubscriber subscriber = session.createSubscriber(topic);
            conn.start();
            session.createPublisher(topic).publish(session.createTextMessage("news"));
            assertEquals("news", ((TextMessage) subscriber.receive(5000)).getText());
        } finally {
            conn.close();
        }
    }

    @Test
    public void configuredFactoryIsFoundUnderItsNameWithItsClientId() throws Exception {
        // myQCF comes from the server's msgsvc.factory.queue setting, and the connections it
        // creates must carry that setting's client ID.
        QueueConnectionFactory factory = (QueueConnectionFactory) urlContext().lookup(queueURL + "myQCF");
        QueueConnection conn = factory.createQueueConnection();
        try {
            assertEquals("client1", conn.getClientID());
        } finally {
            conn.close();
        }
    }

    @Test
    public void initialContextFactoryResolvesQueueURLs() throws Exception {
        Hashtable env = new Hashtable();
        // No URL package prefix is given here, so this initial context factory alone must resolve
        // queue URLs.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.syrorio.jms.naming.queue.queueURLInitialContextFactory");
        Context ctx = new InitialContext(env);
        sendAndReceive((QueueConnectionFactory) ctx.lookup(queueURL + "connectionFactory"),
                       (Queue) ctx.lookup(queueURL + "queue1"), "initial");
    }

    @Test
    public void urlWithoutHostUsesORBDefaultInitRef() throws Exception {
        String old = System.setProperty("ORBDefaultInitRef", "iioploc://localhost:" + server.port);
        try {
            assertEquals("queue1", ((Queue) urlContext().lookup("queue://queue1")).getQueueName());
        } finally {
            if (old == null)
                System.clearProperty("ORBDefaultInitRef");
            else
                System.setProperty("ORBDefaultInitRef", old);
        }
    }

    @Test
    public void referencesTurnBackIntoAFactoryAndQueueOfTheSameServer() throws Exception {
        // as a JNDI provider holding the references does: through the factory they name, with its context
        Hashtable env = urlEnv();
        Context ctx = new InitialContext(env);
        // a factory made by hand has no failover servers, so its reference has no cluster address
        Reference ref = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).getReference();
        // The name argument is null; env carries the URL prefix into the factory the reference
        // names.
        Object factory = NamingManager.getObjectInstance(ref, null, ctx, env);
        Queue queue = (Queue) ctx.lookup(queueURL + "queue0");
        // The queue's own reference is turned back into a Queue, which must keep the name queue0
        // and, through sendAndReceive, reach the same server as the rebuilt factory.
        Queue back = (Queue) NamingManager.getObjectInstance(((Referenceable) queue).getReference(), null, ctx, env);
        assertEquals("queue0", back.getQueueName());
        sendAndReceive((QueueConnectionFactory) factory, back, "by reference");
    }

    @Test
    public void missingNamesAreNotFound() throws Exception {
        Context ctx = urlContext();
        // a topic URL does not name a queue
        for (String url : new String[] { queueURL + "nosuch", topicURL + "queue0" }) {
            try {
                // Both lookups must fail: nosuch does not exist on the server, and queue0 is
                // looked up under a topic URL.
                ctx.lookup(url);
                fail(url + " found");
            } catch (NamingException e) {
                // the server's NotFound, passed on by the ORB
                assertTrue(e.getMessage(), e.getMessage().contains("NotFound"));
            }
        }
    }
}
