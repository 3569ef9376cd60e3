package javax.rmi.CORBA;

import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.DummyDelegate;
import com.syrorio.jbroker.orb.IOR;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;

import org.omg.CORBA.ORB;
import org.omg.CORBA_2_3.portable.ObjectImpl;

/** Object stub. */
public abstract class Stub extends ObjectImpl implements Serializable {
    private transient IOR _ior = null;

    protected Stub() {
	// empty
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	// The IOR is read without an ORB; connect attaches one before building a delegate from it.
	_ior = IOR.read(null, in);
    }
    
    /**
     * Only the delegate's IOR is written, and the cast requires a jbroker Delegate to be
     * installed.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
	((Delegate) _get_delegate()).getIOR().write(out);
    }

    /**
     * Connects this stub to the given ORB. If obtaining a delegate for the stub fails,
     * a delegate is created from the IOR read during deserialization instead.
     * 
     * @param orb the ORB instance under which the object is intended to be registered 
     */
    public synchronized void connect(ORB orb) throws RemoteException {
	Delegate delegate = null;
	
	try {
	    if(_get_delegate() instanceof DummyDelegate) {
		delegate = ((com.syrorio.jbroker.orb.ORB) orb).getDelegate(this);
		_set_delegate(delegate);
	    }
	}
	catch(Exception ex) {
	    com.syrorio.jbroker.orb.ORB orb0 = (com.syrorio.jbroker.orb.ORB) orb;
	    // _ior is set only by readObject, so this path needs a deserialized stub.
	    _ior.setORB(orb0);
	    delegate = orb0.getDelegate(_ior);
	    _ior = null;
	    _set_delegate(delegate);
	    delegate.setObjref(this);
	}
    }
	
}
