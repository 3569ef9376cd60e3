/*
 * Base servant delegate that answers the standard servant calls through the POA Current of the
 * running request, while subclasses store each servant's ORB, Current and class loader.
 * this_object, poa, object_id and is_a all reach the Current through _getPOACurrent, so a subclass
 * must already have an ORB recorded for the servant; default_POA needs that ORB on its first call.
 */
package com.syrorio.jbroker.POA;

import org.omg.CORBA.INITIALIZE;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.CurrentPackage.NoContext;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAPackage.ServantNotActive;
import org.omg.PortableServer.POAPackage.WrongPolicy;
import org.omg.PortableServer.Servant;
import org.omg.PortableServer.portable.Delegate;

public abstract class ServantDelegate implements Delegate {
    /**
     * Filled on first use by default_POA and shared by every servant of this delegate, so the root
     * POA resolved through the first caller's ORB is returned for all later servants.
     */
    protected transient POA _rootPOA = null;
    public abstract void orb(Servant self, ORB orb);

    public final org.omg.CORBA.Object this_object(Servant self) {
        org.omg.CORBA.Object obj=null;

        POA poa = null;

        try {
            poa = poa(self);
        }
        catch (OBJ_ADAPTER e) {
            poa = default_POA(self);
        }

        if (poa == null)
            throw new OBJ_ADAPTER("null POA returned by _default_POA()");

        try {
            obj = poa.servant_to_reference(self);
        }
        catch (ServantNotActive e) {
            throw new OBJ_ADAPTER(e.toString());
        }
        catch (WrongPolicy e) {
            throw new OBJ_ADAPTER(e.toString());
        }

        return obj;
    }

    public final POA poa(Servant self) {
        try {
            return _getPOACurrent(self).get_POA();
        }
        catch (NoContext e) {
            throw new OBJ_ADAPTER("method called outside a POA context");
        }
    }

    public final byte[] object_id(Servant self) {
        try {
            return _getPOACurrent(self).get_object_id();
        }
        catch (NoContext e) {
            throw new OBJ_ADAPTER("method called outside a POA context");
        }
    }

    public final POA default_POA(Servant self) {
        if (_rootPOA == null) {
            // Checked again under the lock so that concurrent first callers resolve the root POA
            // only once.
            synchronized(this) {
                if (_rootPOA == null) {
                    try {
                        _rootPOA = (POA)orb(self).resolve_initial_references("RootPOA");
                    }
                    catch (InvalidName e) {
                        throw new INITIALIZE("Portable Object Adapter is not available");
                    }
                }
            }
        }

        return _rootPOA;
    }

    public final boolean is_a(Servant self, String repId) {
        // Needs a POA context, because both arguments come from the Current; the match is an
        // exact, case-sensitive comparison against each listed repository id.
        String[] ids = self._all_interfaces(poa(self), object_id(self));

        for (int i = 0; i < ids.length; i++) {
            if (repId.equals(ids[i]))
                return true;
        }

        return false;
    }

    public final boolean non_existent(Servant self) 
    { 
      // The servant is always reported as existing
      //
      return false;
    }

    public final org.omg.CORBA.Object get_interface_def(Servant self) {
        throw new NO_IMPLEMENT();
    }

    abstract void remove(Object servant);

    protected abstract Current _getPOACurrent(Servant self);

    public abstract ClassLoader _getClassLoader(Servant self);
    public abstract ClassLoader _setClassLoader(Servant self, ClassLoader loader);
}
