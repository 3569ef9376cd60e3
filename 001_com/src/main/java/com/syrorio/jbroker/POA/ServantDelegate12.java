/*
 * Same per-servant bookkeeping as the Hashtable variant but on HashMaps, with the delegate's own
 * monitor guarding each map access. Because HashMap accepts null values, a null class loader is
 * stored directly and, once set, is returned as null instead of the default.
 */
package com.syrorio.jbroker.POA;

import java.util.HashMap;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.Servant;

public final class ServantDelegate12 extends ServantDelegate {
    private transient HashMap _orbs = new HashMap();
    private transient HashMap _poaCurrents = new HashMap();

    private static final boolean _debug = false;

    public synchronized ORB orb(Servant self) {
        ORB orb = (ORB)_orbs.get(self);

        if (orb == null)
            throw new BAD_OPERATION("no ORB set in the servant");

        return orb;
    }

    public synchronized void orb(Servant self, ORB orb) {
        ORB old = (ORB)_orbs.get(self);

        if (old != null && old != orb)
            throw new BAD_OPERATION("ORB already set in the servant");

        _orbs.put(self, orb);
    }

    protected Current _getPOACurrent(Servant self) {
        Current curr;
        synchronized (this) {
            curr = (Current)_poaCurrents.get(self);
        }

        // The ORB lookup and resolution run outside the monitor; concurrent first calls for one
        // servant may each resolve a Current, and the last put is the one kept.
        if (curr == null) {
            try {
                curr = (Current)orb(self).resolve_initial_references("POACurrent");
            }
            catch (InvalidName e) {
                throw new INITIALIZE("Portable Object Adapter is not available");
            }

            synchronized (this) {
                _poaCurrents.put(self, curr);
            }
        }

        return curr;
    }

    synchronized void remove(Object servant) {
        _orbs.remove(servant);
        _poaCurrents.remove(servant);
        _loaders.remove(servant);
    }

    private transient HashMap _loaders = new HashMap();

    public synchronized ClassLoader _getClassLoader(Servant self) {
        if (!_loaders.containsKey(self))
            _loaders.put(self, getClass().getClassLoader()); 

        return (ClassLoader)_loaders.get(self);
    }

    public synchronized ClassLoader _setClassLoader(Servant self, ClassLoader loader) {
        // Calling _getClassLoader first means a servant with no loader yet reports this class's
        // loader as the previous value.
        ClassLoader old = _getClassLoader(self);
        _loaders.put(self, loader);
        return old;
    }
}
