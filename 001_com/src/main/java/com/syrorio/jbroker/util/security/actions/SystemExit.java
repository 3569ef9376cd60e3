/*
 * Privileged action that keeps an exit status from construction and passes it to System.exit when
 * run; the null return is reached only if exit throws.
 */
package com.syrorio.jbroker.util.security.actions;

import com.syrorio.jbroker.util.security.PrivilegedAction;

/** Ends the VM with the given status. */
public class SystemExit implements PrivilegedAction {
    public SystemExit(int status) {
        _status = status;
    }

    public Object _run() {
        System.exit(_status);
        return null;
    }

    private final int _status;
}
