package com.syrorio.jms.server;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import org.junit.Test;

public class QueueTest {
    @Test
    public void sendAndReceiveInOrder() throws Exception {
        try (TestServer server = new TestServer()) {
            QueueConnection conn = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
            QueueSession session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("queue0");
            QueueSender sender = session.createSender(queue);
            sender.send(session.createTextMessage("one"));
            sender.send(session.createTextMessage("two"));
            QueueReceiver receiver = session.createReceiver(queue);
            conn.start();
            assertEquals("one", ((TextMessage) receiver.receive(5000)).getText());
            assertEquals("two", ((TextMessage) receiver.receive(5000)).getText());
            conn.close();
        }
    }
}
