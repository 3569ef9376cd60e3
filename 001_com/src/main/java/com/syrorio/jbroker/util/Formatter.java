/*
 * A PrintWriter whose output is indented through startBlock and endBlock. Each line gets the
 * indent string once per open block before its first character. The depth counter lives in the
 * inner writer that inserts the indent.
 */
package com.syrorio.jbroker.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * A PrintWriter that indents each line by the indent string once per open block.
 */
public class Formatter extends PrintWriter {
    public Formatter(String indent, PrintStream out) {
        this(new IndentWriter(indent, out));
    }

    /**
     * Keeps the same IndentWriter that PrintWriter writes to, so the block methods can change its
     * depth.
     */
    private Formatter(IndentWriter writer) {
        super(writer);
        _writer = writer;
    }

    public void startBlock() {
        _writer._depth++;
    }

    public void endBlock() {
        if (_writer._depth > 0)
            _writer._depth--;
    }

    private final IndentWriter _writer;

    private static class IndentWriter extends Writer {
        IndentWriter(String indent, PrintStream out) {
            _indent = indent;
            _out = new OutputStreamWriter(out);
        }

        public void write(char[] buf, int off, int len) throws IOException {
            for (int i = off; i < off + len; i++) {
                char c = buf[i];
                // With depth 2 and an indent of two spaces, a and b on separate lines each get
                // four spaces, while an empty line between them gets none.
                if (_lineStart && c != '\n' && c != '\r')
                    for (int d = 0; d < _depth; d++)
                        _out.write(_indent);
                _lineStart = (c == '\n');
                _out.write(c);
            }
        }

        public void flush() throws IOException {
            _out.flush();
        }

        public void close() throws IOException {
            _out.close();
        }

        private final String _indent;
        private final Writer _out;
        private boolean _lineStart = true;
        int _depth;
    }
}
