/*
 * Tests the message bean against a server started for each test. A Java subclass of JMQMessageBean
 * must get a queue message through onMessage, and its blocking run must return after close. The
 * native bean, native listener and native exception listener run in a second JVM, and the test
 * checks the lines that JVM prints. Every wait is bounded, so a lost delivery ends as a failed
 * assertion rather than a hung test.
 */
package com.syrorio.jms.api;

import static org.junit.Assert.*;

import com.syrorio.jbroker.ChildJVM;
import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.jni.NativeExceptionListener;
import com.syrorio.jms.api.jni.NativeJMQMessageBean;
import com.syrorio.jms.api.jni.NativeMessageListener;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import org.junit.Test;

public class MessageBeanTest {
    /**
     * Collects what arrives in a blocking queue that the test polls; a message that is not text is
     * recorded as the exception's text, so it shows up as a mismatch instead of vanishing.
     */
    static class Bean extends JMQMessageBean {
        final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<>();

        Bean(QueueConnection conn, Queue queue) throws Exception {
            super(conn, queue);
        }

        public void onMessage(Message message) {
            try {
                got.add(((TextMessage) message).getText());
            } catch (Exception e) {
                got.add(e.toString());
            }
        }
    }

    @Test
    public void subclassReceivesWhatIsSentAndRunReturnsOnClose() throws Exception {
        try (TestServer server = new TestServer()) {
            QueueConnection conn = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("queue0");
            Bean bean = new Bean(conn, queue);
            // run blocks while it delivers messages, so it gets its own thread and the test can
            // send and assert meanwhile.
            Thread runner = new Thread(bean::run);
            runner.start();
            session.createSender(queue).send(session.createTextMessage("to the bean"));
            // poll gives null after five seconds with nothing received, and the comparison then
            // fails.
            assertEquals("to the bean", bean.got.poll(5, TimeUnit.SECONDS));
            // Closing the bean must make run return; the bounded join leaves a stuck runner alive,
            // and assertFalse catches it.
            bean.close();
            runner.join(5000);
            assertFalse(runner.isAlive());
            conn.close();
        }
    }

    /**
     * The C host's part (libjbrokermq, src/main/native/jbrokermq.c): a native bean on queue0, a
     * native listener on topic0 and a native exception listener, in a second JVM whose output
     * shows what the C side printed. A text given after the port is sent to queue0 (.ci/launchers).
     */
    public static class NativeHost {
        public static void main(String[] args) throws Exception {
            int port = Integer.parseInt(args[0]);
            QueueConnection conn = new JMQQueueConnectionFactory("iiop", "localhost", "", port).createQueueConnection();
            conn.setExceptionListener(new NativeExceptionListener());
            NativeJMQMessageBean bean = new NativeJMQMessageBean(conn,
                conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createQueue("queue0"));
            TopicConnection topics = new JMQTopicConnectionFactory("iiop", "localhost", "", port).createTopicConnection();
            TopicSession session = topics.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createSubscriber(session.createTopic("topic0")).setMessageListener(new NativeMessageListener());
            topics.start();
            // Printed only after the topic subscriber has its listener and the topic connection is
            // started, so the test does not publish before the host can receive.
            System.out.println("ready");
            if (args.length > 1) {
                QueueSession queues = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                // Sent on a session of its own, so the native bean gets it once run starts.
                queues.createSender(queues.createQueue("queue0")).send(queues.createTextMessage(args[1]));
            }
            // Blocks the main thread, which keeps this JVM up to deliver queue0 messages to the
            // native bean.
            bean.run();
        }
    }

    @Test
    public void nativeBeanListenerAndExceptionListenerReachTheC() throws Exception {
        // The server is not a resource of the try, because it has to be closed in the finally
        // before the host's exception listener is checked.
        TestServer server = new TestServer();
        try (ChildJVM host = new ChildJVM(NativeHost.class.getName(), Integer.toString(server.port))) {
            // a host that never prints what is waited for is ended, so that waitFor fails
            CompletableFuture.delayedExecutor(20, TimeUnit.SECONDS).execute(host::close);
            try {
                host.waitFor("ready");
                QueueConnection conn = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
                QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                session.createSender(session.createQueue("queue0")).send(session.createTextMessage("to C"));
                // waitFor returns the printed line that holds the text, so the whole line is
                // compared, including the message the C side echoed.
                assertEquals("onMessage: to C", host.waitFor("onMessage"));
                TopicConnection topics = new JMQTopicConnectionFactory("iiop", "localhost", "", server.port).createTopicConnection();
                TopicSession ts = topics.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
                ts.createPublisher(ts.createTopic("topic0")).publish(ts.createTextMessage("published to C"));
                assertEquals("onMessage: published to C", host.waitFor("onMessage"));
                conn.close();
                topics.close();
            } finally {
                // Stopping the server breaks the host's connection, which is what gets the native
                // exception listener called.
                server.close();
            }
            // The C side prints the exception after the prefix, so only the prefix is checked.
            assertTrue(host.waitFor("onException").startsWith("onException: "));
        }
    }
}
