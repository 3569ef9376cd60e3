package com.syrorio.jbroker.rmi;

import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.DummyDelegate;
import com.syrorio.jbroker.orb.IOR;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;

import org.omg.CORBA.ORB;

/**
 * Stub behaviour with identity equality. _ior carries a deserialized reference from readObject
 * until connect uses it.
 */
public class StubDelegate implements javax.rmi.CORBA.StubDelegate {

    private transient IOR _ior = null;

    private static final boolean _debug = false;

    public StubDelegate() {}

    /**
        * Returns a hash code value for the object.
        *
        * @param stub      The Stub for which the operation was invoked.
        *
        * @return <code>int</code>  hash
        *
    **/
    public int hashCode(final Stub stub) {
        // Identity hash, consistent with equals comparing references.
        return System.identityHashCode(stub);
    }

    /**
        * Compares this object to the specifed object.
        * The result is true if and only if the argument is
        * the same instance as the stub.
        *
        * @param stub    The Stub for which the operation was invoked.
        * @param object  The object to compare the stub to.
        *
        * @return <code>boolean</code>
    **/
    public boolean equals(final Stub stub, final Object object) {
        return (stub == object);
    }

    /**
        * Returns the stub class name followed by the stringified object reference.
        *
        * @param stub      The Stub for which the operation was invoked.
        *
        * @return <code>String</code>
    **/
    public String toString(final Stub stub) {
        // Needs the stub's delegate. On a stub with no delegate, _orb throws.
        return stub.getClass().getName() + ":"
            + stub._orb().object_to_string(stub);
    }


    /**
        * Domain specific connect operation
        *
        * @param stub      The Stub to connect.
        * @param orb       The ORB with which to associate the Stub.
        *
    **/
    public void connect(final Stub stub, final ORB orb)
        throws RemoteException {
            synchronized (stub) {
                Delegate delegate=null;
                try {
                    // Three cases. With a DummyDelegate the ORB installs a real one. With any
                    // other delegate the stub is already connected and nothing happens. With no
                    // delegate, the exception means the stub came from readObject, so a client
                    // delegate is built from the saved IOR.
                    if ( stub._get_delegate() instanceof DummyDelegate ) { 
                        ( (com.syrorio.jbroker.orb.ORB) orb ).getDelegate(stub);
                    } else {
                        return;
                    }
                } catch ( Exception invex) {
                    // Install the client delegate.
                    com.syrorio.jbroker.orb.ORB lorb = ( (com.syrorio.jbroker.orb.ORB) orb );
                    if (_ior == null) {
                        throw new RemoteException("stub cannot be connected", invex);
                    }
                    _ior.setORB(lorb);
                    delegate = lorb.getDelegate( (IOR) _ior);
                    // Cleared once used, so a later connect cannot build from the same IOR again.
                    _ior = null;
                    stub._set_delegate(delegate);
                    ((com.syrorio.jbroker.orb.Delegate)delegate).setObjref(stub);
                }
            }
    }

    /**
        * Serializes the specified instance of javax.rmi.CORBA.Stub
        * to the specified ObjectOutputStream.
        *
        * @param self  The Stub to be serialized.
        * @param os    The ObjectOutputStream to write to.
        *
        * @exception IOException if any I/O related problems occur.
    **/
    public void writeObject(final Stub self, final ObjectOutputStream os)
        throws IOException {

        // Only the IOR is written. The stub must already have a jBroker delegate.
        IOR ior = ((com.syrorio.jbroker.orb.Delegate)self._get_delegate())
            .getIOR();
        ior.write(os);
    }

    /**
        * Deserializes an instance of javax.rmi.CORBA.Stub
        * from the specified ObjectInputStream.
        *
        * @param self  The Stub to be deserialized.
        * @param is    The ObjectInputStream to read from.
        *
        * @exception IOException if any I/O related problems occur.
        * @exception ClassNotFoundException if the class of a serialized
        * object could not be found.
    **/
    public void readObject(final Stub self, final ObjectInputStream is)
        throws IOException, ClassNotFoundException {

        // No ORB is known during deserialization, so the IOR is read without one and bound to an
        // ORB later in connect.
        _ior = IOR.read(null, is);
    }
}
