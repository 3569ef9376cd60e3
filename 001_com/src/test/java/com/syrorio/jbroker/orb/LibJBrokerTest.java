/*
 * Runs LibJBroker's main twice. The first run goes through ChildJVM and expects the native library
 * version line and exit code 0. The second uses a hand-built java command without any
 * -Djava.library.path flag, and expects exit code 1 and the load-failure message without the
 * version line.
 */
package com.syrorio.jbroker.orb;

import static org.junit.Assert.*;

import com.syrorio.jbroker.ChildJVM;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LibJBrokerTest {
    @Test
    public void printsVersionAndExitsWithoutLibrary() throws Exception {
        try (ChildJVM lib = new ChildJVM("com.syrorio.jbroker.orb.LibJBroker")) {
            // An empty pattern matches the first line the child prints.
            assertTrue(lib.waitFor("").endsWith(" native library version 5.1"));
            assertEquals(0, lib.exitValue(new StringBuilder()));
        }

        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // Copies this JVM's launch flags except the library path, so the child differs from the
        // first run only in where it may look for the native library.
        for (String flag : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (!flag.startsWith("-Djava.library.path="))
                cmd.add(flag);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add("com.syrorio.jbroker.orb.LibJBroker");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Standard error is merged into standard output, and the output is read to the end before
        // waitFor, so the child cannot block on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(out, out.contains("<< Unable to load the ORB native library. Please check your environment. >>"));
        assertFalse(out, out.contains("version 5.1"));
    }
}
