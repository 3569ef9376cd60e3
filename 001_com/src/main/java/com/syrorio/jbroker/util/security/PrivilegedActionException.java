package com.syrorio.jbroker.util.security;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 *
 * @see			PrivilegedAction
 */
public class PrivilegedActionException extends Exception {
    
    /**
     * Exception thrown by the action.
     *
     * @serial		exception thrown by the acction
     */
    private Exception exception;
    
    /**
     * Creates a new jbroker system exception containing the specified
     * exception.
     *
     * @param		exception exception thrown by an action
     */
    public PrivilegedActionException(Exception exception) {
        super();
        
        // The exception may be null. The printStackTrace methods then fall back to this object's
        // own trace.
        this.exception = exception;
    }
    
    /**
     * Gets the exception thrown by the action.
     *
     * @return		exception thrown by the action
     */
    public Exception getException() {
        return exception;
    }
    
    /**
     * Prints the specified stack to <code>System.err</code>.
     */
    public void printStackTrace() {
        // Goes through the PrintStream overload, so the wrapped exception's trace is printed.
        printStackTrace(System.err);
    }
    
    /**
     * Prints the specified stack to the given PrintStream.
     *
     * @param		stream the given PrintStream
     */
    public void printStackTrace(PrintStream stream) {
        // Locking the stream keeps the prefix and the wrapped trace together when other threads
        // print to it.
        synchronized (stream) {
            if (exception != null) {
                // Prints the wrapped exception's trace under a fixed prefix instead of this
                // wrapper's own trace.
                stream.print("jbroker.security.PrivilegedActionException: ");
                exception.printStackTrace(stream);
            } else {
                super.printStackTrace(stream);
            }
        }
    }
    
    /**
     * Prints the specified stack to the given PrintWriter.
     *
     * @param		writer the given PrintWriter.
     */
    public void printStackTrace(PrintWriter writer) {
        // Same as the PrintStream version, with the lock taken on the writer.
        synchronized (writer) {
            if (exception != null) {
                writer.print("jbroker.security.PrivilegedActionException: ");
                exception.printStackTrace(writer);
            } else {
                super.printStackTrace(writer);
            }
        }
    }
}
