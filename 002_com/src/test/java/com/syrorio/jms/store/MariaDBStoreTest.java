package com.syrorio.jms.store;

import static org.junit.Assert.*;

import com.syrorio.jms.TestServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.UUID;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SQL store of the mySQL dialect on MariaDB, made by dbinit (DBUtil run as bin/dbinit runs
 * it). The database comes from the system properties or environment variables
 * JMQ_MARIADB_URL, JMQ_MARIADB_USER and JMQ_MARIADB_PASSWORD, by default the one .ci/mariadb
 * prepares; the tests are skipped when no MariaDB answers there.
 */
public class MariaDBStoreTest {
    private static final String URL = setting("JMQ_MARIADB_URL", "jdbc:mariadb://127.0.0.1:3306/jmqtest");
    private static final String USER = setting("JMQ_MARIADB_USER", "jmq");
    private static final String PASSWORD = setting("JMQ_MARIADB_PASSWORD", "jmq");

    private File dir;
    private String[] settings;
    private File props;

    @BeforeClass
    public static void mariadbAnswers() {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD)) {
        } catch (Exception e) {
            Assume.assumeNoException("no MariaDB at " + URL, e);
        }
    }

    /** A store of its own in the database: its tables are named after msgsvc.name. */
    @Before
    public void settings() throws IOException {
        dir = Files.createTempDirectory("mariadbstore").toFile();
        settings = new String[] {
            "msgsvc.name=jmq" + UUID.randomUUID().toString().substring(0, 8),
            "msgsvc.store=mySQL",
            "msgsvc.jdbc.driver=org.mariadb.jdbc.Driver",
            "msgsvc.jdbc.url=" + URL,
            "msgsvc.jdbc.user=" + USER,
            "msgsvc.jdbc.password=" + PASSWORD,
            "msgsvc.jdbc.minpoolsize=1",
            "msgsvc.jdbc.maxpoolsize=10"};
        Properties p = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/msgsvc.properties")) {
            p.load(in);
        }
        for (String setting : settings)
            p.setProperty(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        props = new File(dir, "dbinit.properties");
        try (OutputStream out = new FileOutputStream(props)) {
            p.store(out, null);
        }
    }

    /**
     * The server refuses a store dbinit has not created; dbinit -create makes one the server runs
     * on across a restart; -info, -info queue0 and -version describe it; -destroy removes it.
     */
    @Test
    public void dbinitMakesTheStoreTheServerRunsOn() throws Exception {
        try (TestServer server = new TestServer(dir, settings)) {
            fail("server started on a store not created");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("failed to get JMS info"));
        }

        StringBuilder out = new StringBuilder();
        assertEquals(out.toString(), 0, dbinit(out, "-create"));
        assertTrue(out.toString(), out.toString().contains("creating JMS server database"));

        FileStoreTest.restart(dir, settings);

        out.setLength(0);
        assertEquals(out.toString(), 0, dbinit(out, "-info"));
        assertTrue(out.toString(), out.toString().contains("queues:\n queue0\n queue1\n"));
        assertTrue(out.toString(), out.toString().contains("topics:\n topic0\n topic1\n"));
        assertFalse(out.toString(), out.toString().contains("$admin"));

        out.setLength(0);
        assertEquals(out.toString(), 0, dbinit(out, "-info", "queue0"));
        assertTrue(out.toString(), out.toString().contains("information about queue queue0\n"));
        assertTrue(out.toString(), out.toString().contains(" unselected messages: 0\n"));

        out.setLength(0);
        assertEquals(out.toString(), 0, dbinit(out, "-version"));
        assertTrue(out.toString(), out.toString().contains("JMS server database version 5.1"));

        out.setLength(0);
        assertEquals(out.toString(), 0, dbinit(out, "-destroy"));
        out.setLength(0);
        assertEquals(out.toString(), 1, dbinit(out, "-version"));
        assertTrue(out.toString(), out.toString().contains("JMS server database doesn't exist"));
    }

    @Test
    public void createTwiceSaysTheStoreExists() throws Exception {
        StringBuilder out = new StringBuilder();
        assertEquals(out.toString(), 0, dbinit(out, "-create"));
        out.setLength(0);
        assertEquals(out.toString(), 1, dbinit(out, "-create"));
        assertTrue(out.toString(), out.toString().contains("already exists ... use -destroy to remove first"));
        assertEquals(0, dbinit(out, "-destroy"));
    }

    @Test
    public void preparedXAWorkSurvivesRestart() throws Exception {
        StringBuilder out = new StringBuilder();
        assertEquals(out.toString(), 0, dbinit(out, "-create"));
        FileStoreTest.xaRecover(dir, settings);
        assertEquals(0, dbinit(out, "-destroy"));
    }

    /** bin/dbinit -props FILE args; its exit status, its output added to out. */
    private int dbinit(StringBuilder out, String... args) throws Exception {
        return TestServer.run(dir, props, "com.syrorio.jms.server.DBUtil", out, args);
    }

    private static String setting(String name, String otherwise) {
        String value = System.getProperty(name, System.getenv(name));
        return value != null ? value : otherwise;
    }
}
