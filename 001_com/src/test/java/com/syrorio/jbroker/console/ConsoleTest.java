/*
 * Runs the monitor console against a name server that is started once in a child JVM for the whole
 * class. The console is exercised three ways. As a command-line program, it lists properties or
 * reports a bad port. Built in this JVM, its cell titles are read. Shown on screen, two captures
 * must show it drew something and that the graphs changed. Configurations are written to temporary
 * files in the key=value form the console reads, one property line per cell.
 */
package com.syrorio.jbroker.console;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.syrorio.jbroker.ChildJVM;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import javax.swing.JComponent;
import javax.swing.border.TitledBorder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The monitor console against an ORBLite name server's admin service. */
public class ConsoleTest {
    private static final String MONITOR = "com.syrorio.jbroker.console.JBrokerMonitor";
    private static ChildJVM server;
    private static String port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 yields a free port, and the name server started on it is waited for until it
        // prints its ready line.
        try (ServerSocket s = new ServerSocket(0)) {
            port = "" + s.getLocalPort();
        }
        server = new ChildJVM("com.syrorio.jbroker.naming.NameServer", "-ORBPort", port, "-ORBHost", "127.0.0.1");
        server.waitFor("waiting for invocations");
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void listsPropertiesAndReportsBadPort() throws Exception {
        StringBuilder out = new StringBuilder();
        try (ChildJVM monitor = new ChildJVM(MONITOR, "-host", "127.0.0.1", "-port", port)) {
            // Given only host and port, the monitor prints its properties and exits by itself with
            // status 0; its output is collected into out.
            assertEquals(0, monitor.exitValue(out));
        }
        assertTrue(out.toString(), out.indexOf("UpTime") >= 0 && out.indexOf("FreeMemory") >= 0);

        // The builder is reused, so it is cleared first; for the bad port only the message is
        // checked, not the exit status.
        out.setLength(0);
        try (ChildJVM monitor = new ChildJVM(MONITOR, "-host", "127.0.0.1", "-port", "abc")) {
            monitor.exitValue(out);
        }
        assertTrue(out.toString(), out.indexOf("port number format exception") >= 0);
    }

    @Test
    public void cellTitlesSplitPropertyNamesIntoWords() throws Exception {
        File config = File.createTempFile("console", ".cfg");
        try (FileWriter w = new FileWriter(config)) {
            w.write("host=127.0.0.1\nport=" + port + "\ntab=ORB\nproduct=ORB\n"
                + "property=PlainIDLObjects;delta=NO\nproperty=InComingSSLConnections;delta=NO\n");
        }
        java.util.Set<String> titles = new java.util.TreeSet<>();
        // The console is built in this JVM from the config file; component 0 of its tabbed pane is
        // the single tab the config defines.
        Container tab = (Container) new Console(config.getPath()).getTabbedPane().getComponentAt(0);
        for (Component cell : tab.getComponents())
            if (((JComponent) cell).getBorder() instanceof TitledBorder)
                titles.add(((TitledBorder) ((JComponent) cell).getBorder()).getTitle());
        // The TreeSet sorts the titles so component order does not matter;
        // "InComingSSLConnections" becomes "In Coming SSL Connections", a run of capitals staying
        // one word before the next capitalized word.
        assertEquals("[In Coming SSL Connections, Plain IDL Objects]", titles.toString());
    }

    /** Needs a display (CI runs Xvfb). */
    @Test
    public void graphsMoveAndMissingConfigIsReported() throws Exception {
        // Without DISPLAY the test is skipped rather than failed.
        assumeTrue(System.getenv("DISPLAY") != null);
        File config = File.createTempFile("console", ".cfg");
        try (FileWriter w = new FileWriter(config)) {
            w.write("host=127.0.0.1\nport=" + port + "\ntab=ORB\nproduct=\n"
                + "property=UpTime;delta=NO\nproperty=FreeMemoryPercent;delta=NO\n");
        }
        // With a refresh of 1, the graphs should redraw between the captures, taken about 3 and
        // 5.5 seconds after start and covering the whole screen.
        try (ChildJVM monitor = new ChildJVM(MONITOR, "-config", config.getPath(), "-refresh", "1")) {
            Thread.sleep(3000);
            Robot robot = new Robot();
            Rectangle screen = new Rectangle(java.awt.Toolkit.getDefaultToolkit().getScreenSize());
            BufferedImage first = robot.createScreenCapture(screen);
            Thread.sleep(2500);
            BufferedImage second = robot.createScreenCapture(screen);
            assertTrue("no window drawn", distinctColours(first) > 5);
            assertTrue("the graphs did not move", differ(first, second));
        }

        try (ChildJVM monitor = new ChildJVM(MONITOR, "-config", new File(config.getParent(), "missing.cfg").getPath())) {
            // The reported line must also name the missing file.
            assertTrue(monitor.waitFor("Unable to open the file").contains("missing.cfg"));
        }
    }

    private static int distinctColours(BufferedImage image) {
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        // Only every seventh pixel in each direction is sampled; a 1920 by 1080 screen gives 275
        // by 155 samples.
        for (int x = 0; x < image.getWidth(); x += 7)
            for (int y = 0; y < image.getHeight(); y += 7)
                colours.add(image.getRGB(x, y));
        return colours.size();
    }

    private static boolean differ(BufferedImage a, BufferedImage b) {
        // Both captures are of the same screen size, and the scan stops at the first differing
        // pixel.
        for (int x = 0; x < a.getWidth(); x++)
            for (int y = 0; y < a.getHeight(); y++)
                if (a.getRGB(x, y) != b.getRGB(x, y))
                    return true;
        return false;
    }
}
