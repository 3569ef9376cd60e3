/*
 * Round-trips each message kind through queue0 on one broker shared by the class. Before each test
 * connect() opens a started connection with one session holding both a sender and a receiver on
 * queue0, so roundTrip() sends a message and takes it back on the same session; close() ends the
 * connection after each test. Besides the standard JMS bodies, the tests cast the session to
 * JMQSession to build XML, SOAP and file messages, and they check properties, headers, priority,
 * expiry and a delay property.
 */
package com.syrorio.jms.core;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQFileMessage;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import com.syrorio.jms.api.JMQSOAPMessage;
import com.syrorio.jms.api.JMQSession;
import com.syrorio.jms.api.JMQXMLMessage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessageTypesTest {
    static TestServer server;
    /**
     * Set again by connect() before every test and shared by that test's helper calls.
     */
    QueueConnection conn;
    QueueSession session;
    QueueSender sender;
    QueueReceiver receiver;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestServer();
    }

    @AfterClass
    public static void stop() {
        server.close();
    }

    @Before
    public void connect() throws Exception {
        conn = new JMQQueueConnectionFactory("iiop", "localhost", "", server.port).createQueueConnection();
        session = conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        Queue queue = session.createQueue("queue0");
        sender = session.createSender(queue);
        receiver = session.createReceiver(queue);
        conn.start();
    }

    @After
    public void close() throws Exception {
        conn.close();
    }

    /**
     * Assumes queue0 holds nothing else, since it returns whatever message comes first within 5
     * seconds.
     */
    Message roundTrip(Message m) throws Exception {
        sender.send(m);
        Message got = receiver.receive(5000);
        assertNotNull("no message", got);
        return got;
    }

    @Test
    public void standardBodiesRoundTrip() throws Exception {
        assertEquals("text", ((TextMessage) roundTrip(session.createTextMessage("text"))).getText());

        BytesMessage bytes = session.createBytesMessage();
        bytes.writeInt(7);
        bytes.writeUTF("b");
        bytes.writeBytes(new byte[] {1, 2, 3});
        BytesMessage b = (BytesMessage) roundTrip(bytes);
        assertEquals(7, b.readInt());
        assertEquals("b", b.readUTF());
        byte[] three = new byte[4];
        // The buffer has room for four bytes, but readBytes returns 3, the count it actually read,
        // which shows exactly three bytes were left after the int and the UTF string.
        assertEquals(3, b.readBytes(three));

        MapMessage map = session.createMapMessage();
        map.setString("s", "v");
        // 1L << 40 is 1099511627776, outside the int range, so the value only survives if all 64
        // bits are kept.
        map.setLong("l", 1L << 40);
        map.setBytes("y", new byte[] {9});
        MapMessage m = (MapMessage) roundTrip(map);
        assertEquals("v", m.getString("s"));
        assertEquals(1L << 40, m.getLong("l"));
        assertArrayEquals(new byte[] {9}, m.getBytes("y"));

        StreamMessage stream = session.createStreamMessage();
        stream.writeBoolean(true);
        stream.writeDouble(2.5);
        stream.writeString("s");
        StreamMessage s = (StreamMessage) roundTrip(stream);
        assertTrue(s.readBoolean());
        assertEquals(2.5, s.readDouble(), 0);
        assertEquals("s", s.readString());

        // ArrayList is Serializable, which an object message body requires; the check compares the
        // lists element by element.
        ArrayList<String> list = new ArrayList<>(Arrays.asList("a", "b"));
        assertEquals(list, ((ObjectMessage) roundTrip(session.createObjectMessage(list))).getObject());
    }

    @Test
    public void xmlMessageRoundTrips() throws Exception {
        JMQXMLMessage xml = ((JMQSession) session).createXMLMessage();
        xml.setText("<order id=\"4\"><item>pen</item></order>");
        JMQXMLMessage got = (JMQXMLMessage) roundTrip(xml);
        assertEquals("4", got.getDocument().getDocumentElement().getAttribute("id"));
        assertEquals("pen", got.getDocument().getElementsByTagName("item").item(0).getTextContent());

        JMQXMLMessage fromDocument = ((JMQSession) session).createXMLMessage();
        // Builds the second message from a DOM document rather than from text, so both ways of
        // setting the body are tested.
        fromDocument.setDocument(got.getDocument());
        assertEquals("order", ((JMQXMLMessage) roundTrip(fromDocument)).getDocument().getDocumentElement().getTagName());
    }

    @Test
    public void soapMessageRoundTrips() throws Exception {
        SOAPMessage soap = MessageFactory.newInstance().createMessage();
        soap.getSOAPBody().addChildElement("ping", "p", "urn:test").addTextNode("hello");
        JMQSOAPMessage msg = ((JMQSession) session).createSOAPMessage();
        msg.setMessage(soap);
        SOAPMessage got = ((JMQSOAPMessage) roundTrip(msg)).getMessage();
        // The element is looked up by namespace and local name, so the urn:test namespace must
        // survive the trip as well as the text.
        assertEquals("hello", got.getSOAPBody().getElementsByTagNameNS("urn:test", "ping").item(0).getTextContent());
    }

    @Test
    public void fileMessageRoundTrips() throws Exception {
        File dir = Files.createTempDirectory("jmsfile").toFile();
        File file = new File(dir, "in.dat");
        Files.write(file.toPath(), new byte[] {5, 6, 7, 8});
        JMQFileMessage msg = ((JMQSession) session).createFileMessage();
        msg.setFile(file);
        JMQFileMessage got = (JMQFileMessage) roundTrip(msg);
        File out = new File(dir, "out.dat");
        // save() writes the received bytes into a new file, which is then compared byte for byte
        // with the original.
        got.save(out);
        assertArrayEquals(new byte[] {5, 6, 7, 8}, Files.readAllBytes(out.toPath()));
        // getName() returns the canonical path of the file that was sent, not that of the file
        // just saved.
        assertEquals(file.getCanonicalPath(), got.getName());
    }

    @Test
    public void propertiesAndHeadersTravel() throws Exception {
        TextMessage m = session.createTextMessage("p");
        m.setIntProperty("i", 42);
        m.setStringProperty("s", "str");
        m.setBooleanProperty("b", true);
        m.setDoubleProperty("d", 1.5);
        m.setJMSType("kind");
        m.setJMSCorrelationID("corr");
        // Sent with priority 7 and a time to live of 60000 ms, both checked after receipt.
        sender.send(m, DeliveryMode.NON_PERSISTENT, 7, 60000);
        // a non-persistent message waits in the sender's buffer until the next persistent one
        sender.send(session.createTextMessage("flush"));
        // m was sent first, so it is received first and "flush" second.
        Message got = receiver.receive(5000);
        assertEquals("flush", ((TextMessage) receiver.receive(5000)).getText());
        assertEquals(42, got.getIntProperty("i"));
        // An int property can also be read as a string, so 42 comes back as "42".
        assertEquals("42", got.getStringProperty("i"));
        assertEquals("str", got.getStringProperty("s"));
        assertTrue(got.getBooleanProperty("b"));
        assertEquals(1.5, got.getDoubleProperty("d"), 0);
        assertEquals("kind", got.getJMSType());
        assertEquals("corr", got.getJMSCorrelationID());
        assertEquals(7, got.getJMSPriority());
        assertEquals(DeliveryMode.NON_PERSISTENT, got.getJMSDeliveryMode());
        // send() assigned the message ID to m, and the receiver must see that same ID.
        assertEquals(m.getJMSMessageID(), got.getJMSMessageID());
        // A message stamped at time T with a 60000 ms time to live must expire no earlier than T +
        // 60000.
        assertTrue(got.getJMSExpiration() >= m.getJMSTimestamp() + 60000);
    }

    @Test
    public void higherPriorityFirstAndExpiredDropped() throws Exception {
        // Closing the receiver makes all three messages wait on the queue, so order on receipt
        // depends on priority rather than arrival.
        receiver.close();
        // A 100 ms time to live has run out after the 300 ms sleep below, so "expires" must never
        // be delivered.
        sender.send(session.createTextMessage("expires"), DeliveryMode.PERSISTENT, 4, 100);
        sender.send(session.createTextMessage("low"), DeliveryMode.PERSISTENT, 1, 0);
        sender.send(session.createTextMessage("high"), DeliveryMode.PERSISTENT, 9, 0);
        Thread.sleep(300);
        receiver = session.createReceiver(session.createQueue("queue0"));
        // "high" has priority 9 and comes before "low" with priority 1, though it was sent later.
        assertEquals("high", ((TextMessage) receiver.receive(5000)).getText());
        assertEquals("low", ((TextMessage) receiver.receive(5000)).getText());
        assertNull(receiver.receive(300));
    }

    @Test
    public void delayedMessageArrivesNoSooner() throws Exception {
        TextMessage m = session.createTextMessage("later");
        // The test expects this message to be held back for at least the 700 set here.
        m.setLongProperty("JMS_jbmq_Delay", 700);
        long sent = System.currentTimeMillis();
        sender.send(m);
        sender.send(session.createTextMessage("now"));
        // "now" was sent after "later" but must be received before it.
        assertEquals("now", ((TextMessage) receiver.receive(5000)).getText());
        assertEquals("later", ((TextMessage) receiver.receive(5000)).getText());
        // Measured from before the send, so this shows "later" arrived no sooner than 700 ms after
        // it was sent.
        assertTrue(System.currentTimeMillis() - sent >= 700);
    }
}
