/*
 * Reads the broker's settings through its CORBA object, found by an iioploc URL naming
 * $MessageBroker on the test server's port. It checks that the list gives the port and JDBC user
 * but has no entry for the JDBC password.
 */
package com.syrorio.jms.core;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.naming.JMQObjectFactory;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

public class MessageBrokerTest {
    @Test
    public void brokerPropertiesLeaveOutThePassword() throws Exception {
        try (TestServer server = new TestServer()) {
            MessageBroker broker = MessageBrokerHelper.narrow(
                JMQObjectFactory.getORB().string_to_object("iioploc://localhost:" + server.port + "/$MessageBroker"));
            Map<String, String> props = new HashMap<>();
            // If a name appeared twice, the later value would overwrite the earlier one in the
            // map.
            for (Property p : broker.getProperties())
                props.put(p.name, p.value);
            assertEquals(Integer.toString(server.port), props.get("msgsvc.port"));
            assertEquals("admin", props.get("msgsvc.jdbc.user"));
            assertFalse(props.containsKey("msgsvc.jdbc.password"));
        }
    }
}
