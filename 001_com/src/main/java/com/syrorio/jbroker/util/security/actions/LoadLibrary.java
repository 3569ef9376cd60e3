/*
 * Privileged action that keeps a library name from construction and hands it to System.loadLibrary
 * when run, which throws UnsatisfiedLinkError if the library cannot be loaded.
 */
package com.syrorio.jbroker.util.security.actions;

import com.syrorio.jbroker.util.security.PrivilegedAction;

/** Loads the named native library. */
public class LoadLibrary implements PrivilegedAction {
    public LoadLibrary(String name) {
        _name = name;
    }

    public Object _run() {
        System.loadLibrary(_name);
        return null;
    }

    private final String _name;
}
