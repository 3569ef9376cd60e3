package com.syrorio.jms.util;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * This class provides a combined print stream implementation that
 * allows a single print stream to be used for setting up error
 * output, debugging output or other diagnostics that need to write
 * both to the standard output, standard error and also off to a log
 * file.
 * 
 * The approach here is simply to run two print streams in parallel.
 */

public final class DupPrintStream extends PrintStream {
    private final PrintStream _ps1;
    private final PrintStream _ps2;

    /**
     * Writing here reaches only the file, not the stream passed as ps1.
     */
    public PrintStream getFilePrintStream() {
        return _ps2;
    }

    /**
     * The base stream and _ps2 both wrap fos; the overridden methods send output only through _ps1
     * and _ps2.
     */
    public DupPrintStream(PrintStream ps1, FileOutputStream fos) {
        super(fos, true);

        _ps1 = ps1;
        _ps2 = new PrintStream(fos, true); // autoflush == true
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // redefined PrintStream methods start here ...
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void flush() {
        _ps1.flush();
        _ps2.flush();
    }

    /**
     * Closes the stream passed as ps1 too, so passing System.out closes standard output.
     */
    public void close() {
        _ps1.close();
        _ps2.close();
    }

    /**
     * Both calls run before combining, so each stream is flushed and checked even when the first
     * reports an error.
     */
    public boolean checkError() {
        boolean isError1, isError2;

        isError1 = _ps1.checkError();
        isError2 = _ps2.checkError();
        return isError1 || isError2;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // redefined write methods start here ...
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void write(int b) {
        // Every output method forwards to ps1 first and then to the file stream, so the console
        // sees each piece before the file.
        _ps1.write(b);
        _ps2.write(b);
    }

    public void write(byte buf[], int off, int len) {
        _ps1.write(buf, off, len);
        _ps2.write(buf, off, len);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // redefined print methods start here ...
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void print(boolean b) {
        _ps1.print(b);
        _ps2.print(b);
    }

    public void print(char c) {
        _ps1.print(c);
        _ps2.print(c);
    }

    public void print(int i) {
        _ps1.print(i);
        _ps2.print(i);
    }

    public void print(long l) {
        _ps1.print(l);
        _ps2.print(l);
    }

    public void print(float f) {
        _ps1.print(f);
        _ps2.print(f);
    }

    public void print(double d) {
        _ps1.print(d);
        _ps2.print(d);
    }

    public void print(char s[]) {
        _ps1.print(s);
        _ps2.print(s);
    }

    public void print(String s) {
        _ps1.print(s);
        _ps2.print(s);
    }

    public void print(Object obj) {
        _ps1.print(obj);
        _ps2.print(obj);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // redefined println methods start here ...
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void println() {
        // Each stream writes its own line separator.
        _ps1.println();
        _ps2.println();
    }

    public void println(boolean x) {
        _ps1.println(x);
        _ps2.println(x);
    }

    public void println(char x) {
        _ps1.println(x);
        _ps2.println(x);
    }

    public void println(int x) {
        _ps1.println(x);
        _ps2.println(x);
    }

    public void println(long x) {
        _ps1.println(x);
        _ps2.println(x);
    }

    public void println(float x) {
        _ps1.println(x);
        _ps2.println(x);
    }

    public void println(double x) {
        _ps1.println(x);
        _ps2.println(x);
    }

    public void println(char x[]) {
        _ps1.println(x);
        _ps2.println(x);
    }

    public void println(String x) {
        _ps1.println(x);
        _ps2.println(x);
    }

    public void println(Object x) {
        _ps1.println(x);
        _ps2.println(x);
    }
}
