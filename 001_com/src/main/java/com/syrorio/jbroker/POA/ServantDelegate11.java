/*
 * Servant delegate that keeps each servant's ORB, POA Current and class loader in Hashtables keyed
 * by the servant, relying on Hashtable's per-call locking. An ORB must be set with orb(self, orb)
 * before the Current or the root POA can be resolved, and remove drops all three entries for a
 * servant.
 */
package com.syrorio.jbroker.POA;

import java.util.Hashtable;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.Servant;

public final class ServantDelegate11 extends ServantDelegate {
    private transient Hashtable _orbs = new Hashtable();
    private transient Hashtable _poaCurrents = new Hashtable();

    public ORB orb(Servant self) {
        ORB orb = (ORB)_orbs.get(self);

        if (orb == null)
            throw new BAD_OPERATION("no ORB set in the servant");

        return orb;
    }

    public void orb(Servant self, ORB orb) {
        ORB old = (ORB)_orbs.get(self);

        // Setting the same ORB again is allowed; only a different ORB is rejected.
        if (old != null && old != orb)
            throw new BAD_OPERATION("ORB already set in the servant");

        _orbs.put(self, orb);
    }

    protected Current _getPOACurrent(Servant self) {
        Current curr = (Current)_poaCurrents.get(self);

        if (curr == null) {
            try {
                curr = (Current)orb(self).resolve_initial_references("POACurrent");
            }
            catch (InvalidName e) {
                throw new INITIALIZE("Portable Object Adapter is not available");
            }

            _poaCurrents.put(self, curr);
        }

        return curr;
    }

    void remove(Object servant) {
        _orbs.remove(servant);
        _poaCurrents.remove(servant);
        _loaders.remove(servant);
    }

    private transient Hashtable _loaders = new Hashtable();

    public ClassLoader _getClassLoader(Servant self) {
        // The first query for a servant records this class's own loader as its default.
        if (!_loaders.containsKey(self))
            _loaders.put(self, getClass().getClassLoader()); 

        Object obj = _loaders.get(self);

        // NULL is a marker object compared by identity, so a loader explicitly set to null comes
        // back as null instead of falling back to the default.
        if (obj == NULL)
            return null;
        else
            return (ClassLoader)obj;
    }

    public ClassLoader _setClassLoader(Servant self, ClassLoader loader) {
        ClassLoader old = _getClassLoader(self);
 
        // Hashtable can't hold null, so a null loader is stored as NULL
        if (loader == null)
            _loaders.put(self, NULL);
        else
            _loaders.put(self, loader);

        return old;
    }

    private final Object NULL = new Integer(0);
}
