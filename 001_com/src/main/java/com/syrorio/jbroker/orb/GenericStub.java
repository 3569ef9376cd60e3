/*
 * Serves as a stub without generated code, taking its repository IDs from the constructor; _ids
 * returns that same array, not a copy.
 */
package com.syrorio.jbroker.orb;

import java.rmi.Remote;

import javax.rmi.CORBA.Stub;

/**
 * A convenience class for creating Generic (implementation-less) clients.
 *
 */
public  class GenericStub extends Stub implements Remote {
    private String[] __ids;

    public GenericStub(org.omg.CORBA.portable.Delegate delegate, String[] ids) {
        super();
        _set_delegate(delegate);
        __ids = ids;
    }

    /**
     * No delegate is attached here; one must be set before the stub makes remote calls.
     */
    public GenericStub(String id) {
        super();
        __ids = new String[1];
        __ids[0] = id;
    }

    public String[] _ids() {
        return __ids;
    }
}
