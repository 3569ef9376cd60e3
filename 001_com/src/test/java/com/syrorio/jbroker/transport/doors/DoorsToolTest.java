/*
 * Checks that DoorsTool.deleteUnusedDoors, given a temporary directory, deletes the file 1050 and
 * leaves notes alone. It must also count the deletion and report it on standard output, and find
 * nothing on a second pass. Standard output is swapped for a buffer during the calls and restored
 * in finally.
 */
package com.syrorio.jbroker.transport.doors;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class DoorsToolTest {
    /**
     * DoorsTool's main cleans DoorsServerEndPoint._doorDir, a fixed path, so the test hands its
     * own directory to deleteUnusedDoors.
     */
    @Test
    public void deletesDeadDoorsAndReportsNone() throws Exception {
        File dir = Files.createTempDirectory("doors").toFile();
        // The asserts below require that 1050 is deleted and counted while notes stays.
        new File(dir, "1050").createNewFile();
        new File(dir, "notes").createNewFile();
        DoorsTool tool = new DoorsTool(new String[0]);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes printed lines show up in the buffer at once; the old System.out was kept
        // so it can be restored.
        System.setOut(new PrintStream(out, true));
        try {
            assertEquals(1, tool.deleteUnusedDoors(dir));
            assertFalse(new File(dir, "1050").exists());
            assertTrue(new File(dir, "notes").exists());
            assertTrue(out.toString(), out.toString().contains("1050  ... deleted"));

            // Only notes remains, so nothing is deleted, and the message names the directory path.
            assertEquals(0, tool.deleteUnusedDoors(dir));
            assertTrue(out.toString(), out.toString().contains("no doors found in " + dir.getPath()));
        } finally {
            System.setOut(stdout);
            new File(dir, "notes").delete();
            // The directory can be removed only once it is empty, so notes is deleted first.
            dir.delete();
        }
    }
}
