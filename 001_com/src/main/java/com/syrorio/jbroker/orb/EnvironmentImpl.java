/*
 * Holds at most one exception; setting one replaces the old one, and clear() resets it to null.
 */
package com.syrorio.jbroker.orb;

import org.omg.CORBA.Environment;

public class EnvironmentImpl extends Environment {
    private Exception _exception;

    public Exception exception() {
        return _exception;
    }

    public void exception(Exception e) {
        _exception = e;
    }

    public void clear() {
        _exception =null;
    }

}
