package com.syrorio.jbroker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A main class run in a second JVM with this JVM's class path and flags, for
 * tests that need a peer in another process.
 */
public class ChildJVM implements AutoCloseable {
    private final Process _process;
    private final BufferedReader _out;

    public ChildJVM(String mainClass, String... args) throws IOException {
        this(null, mainClass, args);
    }

    /** The main class run in the given working directory (this one's if null). */
    public ChildJVM(File dir, String mainClass, String... args) throws IOException {
        this(dir, command(mainClass, args));
    }

    /** A command, such as a launcher of bin/, run in the given working directory (this one's if null). */
    public ChildJVM(File dir, List<String> command) throws IOException {
        _process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        _out = new BufferedReader(new InputStreamReader(_process.getInputStream()));
    }

    private static List<String> command(String mainClass, String... args) {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        return cmd;
    }

    /** Reads the output up to the first line that contains text, and returns that line. */
    public String waitFor(String text) throws IOException {
        StringBuilder seen = new StringBuilder();
        for (String line; (line = _out.readLine()) != null; seen.append(line).append('\n'))
            if (line.contains(text))
                return line;
        throw new IOException("no line with \"" + text + "\" in:\n" + seen);
    }

    /** The rest of the output, once the process has ended, and its exit status. */
    public int exitValue(StringBuilder rest) throws Exception {
        for (String line; (line = _out.readLine()) != null; )
            rest.append(line).append('\n');
        return _process.waitFor();
    }

    public Process process() {
        return _process;
    }

    public void close() {
        _process.destroyForcibly();
    }
}
