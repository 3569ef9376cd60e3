/*
 * Privileged action whose result is System.getProperties() itself, so changes made through it
 * affect the whole VM.
 */
package com.syrorio.jbroker.util.security.actions;

import com.syrorio.jbroker.util.security.PrivilegedAction;

/** The live system properties. */
public class GetSystemProperties implements PrivilegedAction {
    public Object _run() {
        return System.getProperties();
    }
}
