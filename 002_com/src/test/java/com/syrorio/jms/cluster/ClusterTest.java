package com.syrorio.jms.cluster;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import com.syrorio.jms.api.JMQQueueConnection;
import com.syrorio.jms.api.JMQQueueConnectionFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;

public class ClusterTest {
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @Test
    public void trial() throws Exception {
        int pa = freePort(), pb = freePort();
        String members = "msgsvc.cluster.members=127.0.0.1:" + pa + ",127.0.0.1:" + pb;
        try (TestServer a = new TestServer("msgsvc.name=A", "msgsvc.port=" + pa, members, "msgsvc.verbose=true", "msgsvc.debug=true");
             TestServer b = new TestServer("msgsvc.name=B", "msgsvc.port=" + pb, members, "msgsvc.verbose=true", "msgsvc.debug=true")) {
            JMQQueueConnection ca = (JMQQueueConnection) new JMQQueueConnectionFactory("iiop", "localhost", "", pa).createQueueConnection("admin", "admin");
            JMQQueueConnection cb = (JMQQueueConnection) new JMQQueueConnectionFactory("iiop", "localhost", "", pb).createQueueConnection("admin", "admin");
            ca.getDestinationAdmin().createDestination("qa", 0, null);
            for (int i = 0; i < 35; i++) {
                Thread.sleep(1000);
                System.out.println(i + ": " + Arrays.asList(cb.getDestinationAdmin().getDestinations(0)));
                if (Arrays.asList(cb.getDestinationAdmin().getDestinations(0)).contains("qa")) break;
            }
            StringBuilder out = new StringBuilder(); a.run(out, "-info"); System.out.println("A INFO " + out);
            out = new StringBuilder(); b.run(out, "-info"); System.out.println("B INFO " + out);
            System.out.println("A dir " + a.dir + " B dir " + b.dir);
            for (File f : a.dir.listFiles()) System.out.println(f + "\n" + (f.isFile() ? new String(Files.readAllBytes(f.toPath())) : ""));
            for (File f : b.dir.listFiles()) System.out.println(f + "\n" + (f.isFile() ? new String(Files.readAllBytes(f.toPath())) : ""));
        }
    }
}
