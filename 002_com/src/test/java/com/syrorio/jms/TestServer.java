package com.syrorio.jms;

import com.syrorio.jbroker.ChildJVM;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

/**
 * A JMS server started by bin/jmqserv -props FILE (the launcher's class path and
 * flags), in a directory of its own, with the shipped settings (memory store, user
 * admin/admin) on a free loopback port; settings "key=value" override them.
 */
public class TestServer implements AutoCloseable {
    public final int port;
    public final File dir;
    public final File props;
    /** The line the server printed when it started. */
    public final String banner;
    private final ChildJVM _jvm;

    public TestServer(String... settings) throws IOException {
        this(Files.createTempDirectory("jmqserv").toFile(), settings);
    }

    /** A server in the given directory, e.g. the one an earlier server of a restart test used. */
    public TestServer(File dir, String... settings) throws IOException {
        this.dir = dir;
        Properties p = new Properties();
        try (InputStream in = TestServer.class.getResourceAsStream("/msgsvc.properties")) {
            p.load(in);
        }
        p.setProperty("msgsvc.port", Integer.toString(freePort()));
        for (String setting : settings)
            p.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        port = Integer.parseInt(p.getProperty("msgsvc.port"));
        props = new File(dir, "msgsvc.properties");
        try (OutputStream out = new FileOutputStream(props)) {
            p.store(out, null);
        }
        _jvm = new ChildJVM(dir, Arrays.asList(new File("../bin/jmqserv").getCanonicalPath(), "-props", props.getPath()));
        banner = _jvm.waitFor("started on port " + port);
    }

    private static final java.util.Set<Integer> _usedPorts = new java.util.HashSet<>();

    /**
     * A free port that no earlier server of this JVM had: a client ORB keeps its connection to a
     * stopped server, and its first request to a new server on that port would fail.
     */
    public static synchronized int freePort() throws IOException {
        while (true) {
            try (ServerSocket s = new ServerSocket(0)) {
                if (_usedPorts.add(s.getLocalPort()))
                    return s.getLocalPort();
            }
        }
    }

    /** JMSServer run with these arguments and this server's settings; returns its exit status and output. */
    public int run(StringBuilder output, String... args) throws Exception {
        return run(dir, props, "com.syrorio.jms.server.JMSServer", output, args);
    }

    /** mainClass run in dir with -props FILE and these arguments; returns its exit status and output. */
    public static int run(File dir, File props, String mainClass, StringBuilder output, String... args) throws Exception {
        String[] all = new String[args.length + 2];
        all[0] = "-props";
        all[1] = props.getPath();
        System.arraycopy(args, 0, all, 2, args.length);
        try (ChildJVM tool = new ChildJVM(dir, mainClass, all)) {
            return tool.exitValue(output);
        }
    }

    public ChildJVM jvm() {
        return _jvm;
    }

    public void close() {
        _jvm.close();
    }
}
