package com.syrorio.jbroker.rmi;

import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.DummyDelegate;
import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.JavaVMUtil;

import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ExportException;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteStub;
import java.rmi.server.UnicastRemoteObject;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Delegate behind javax.rmi.PortableRemoteObject. Each servant goes over IIOP when a tie class can
 * be loaded for it, and over JRMP through UnicastRemoteObject otherwise.
 */
public class PortableRemoteObjectDelegate implements javax.rmi.CORBA.PortableRemoteObjectDelegate {

    private static final boolean _debug = false;

    private static final boolean _isJava2 = JavaVMUtil.isPost11();

    /**
     * Connects a server implementation object to the ORB or registers it with the RMI object table.
     *
     * @param obj
     *            a RemoteServer object to register
     * @exception RemoteException
     */
    public void exportObject(Remote obj) throws RemoteException {
	// A registered tie means the object is already exported over IIOP. Checking first makes a
	// second export an error, not a second registration.
	Tie tie = Util.getTie(obj);

	// If `obj` is already exported, throw an exception.
	if (tie != null) {
	    throw new ExportException(obj.getClass().getName() + " already exported");
	}

	// See if there is a tie class corresponding to the class of `obj`.
	tie = createTie(obj);

	// If there is no tie class, do an export via java.rmi.server.UnicastRemoteObject
	if (tie != null) {
	    Util.registerTarget(tie, obj);
	} else {
	    // Reached only when no ancestor up to the first Remote-implementing class has a loadable
	    // tie.
	    UnicastRemoteObject.exportObject(obj);
	}
    }

    /**
     * Returns a Tie for the Remote object specified in the `obj` arg.  If there is
     * no tie class corresponding to the servant, null is returned.
     *
     * @param obj
     *            a Remote RMI object
     * @return instance of the tie class for the object class or null if no tie class found
     */
    private static Tie createTie(Remote obj) {
	Tie tie = null;

	// Scan through class ancestors looking for a tie class ...
	Class cls = obj.getClass();
	Class tieClass = null;

	// Walks from the runtime class upward. At each level it tries the plain tie name and then the
	// org.omg.stub-prefixed one. For a.b.Impl that is a.b._Impl_Tie, then possibly
	// org.omg.stub.a.b._Impl_Tie. It stops at the first class that directly implements a Remote
	// interface, so classes above it are never searched.
	do {
	    // Scan the ancestors (most to least specific) looking for a tie class.
	    String classname = getTieName(cls);

	    tieClass = loadTieClass(cls, classname);

	    if (tieClass == null) {
		classname = getPrefixedTieName(classname);

		// Look again with org.omg.stub prefix
		if (classname != null) {
		    tieClass = loadTieClass(cls, classname);
		}
	    }

	    if (tieClass != null) {
		break;
	    }

	    // Stop at the first class that directly implements a Remote interface;
	    // otherwise continue with the superclass.
	    if (!implementsRemote(cls)) {
		cls = cls.getSuperclass();

		// getSuperclass is null only past java.lang.Object.
		if (cls == null) {
		    break;
		}
	    } else {
		break;
	    }
	} while (true);

	// Create an instance of the tie
	try {
	    if (tieClass != null) {
		// Any instantiation failure, such as no public no-arg constructor or a class that is not a
		// Tie, counts as "no tie class", so exportObject falls back to JRMP.
		tie = (Tie) tieClass.newInstance();
	}
	} catch (Exception e) {
	    tie = null;
	}

	return tie;
    }

    /**
     * Utility method to check whether the class provided by `cls` directly implements an interface
     * assignable to java.rmi.Remote.
     *
     * @param cls
     *            A class to check.
     * @return true if cls implements an interface that is assignable to
     *         java.rmi.Remote;  false otherwise.
     */
    private static boolean implementsRemote(Class cls) {
	boolean implsRemote = false;
	Class[] interfaces = cls.getInterfaces();

	for (int i = 0; i < interfaces.length; i++) {
	    // Counts interfaces that extend Remote, but only those this class declares itself, not
	    // inherited ones.
	    implsRemote |= Remote.class.isAssignableFrom(interfaces[i]);
	}

	return implsRemote;
    }

    /**
     * Utility method that returns a java.lang.Class instance of the tie class named by the
     * tieName argument.  Method uses the ClassLoader of the given class and falls back to the
     * Util class loader. null is returned if the tie class cannot be found.
     *
     * @param cls
     *            The class whose tie is desired.
     * @param tieName
     *            The name of the tie class to find.
     * @return a <code>java.lang.Class</code> value
     */
    private static final Class loadTieClass(Class cls, String tieName) {
	Class tie = null;

	// Load the tie class using the same classloader as the servant
	try {
	    // Any exception from the servant's loader triggers the codebase lookup. If both fail, null
	    // is returned instead of throwing.
	    tie = ClassUtil.forName(tieName, cls.getClassLoader());
	} catch (Exception e) {
	    // Fall back to the Util classloader
	    try {
		tie = Util.loadClass(tieName, Util.getCodebase(cls), null);
	    } catch (Exception e2) {}
	}

	return tie;
    }

    /**
     * Utility method that returns the name of the tie class corresponding to the class
     * specified by the cls argument
     *
     * @param cls
     *            The class whose tie is desired.
     * @return the tie name
     */
    private static final String getTieName(Class cls) {
	String cname = cls.getName();
	String tieName = null;
	int lastDot = cname.lastIndexOf('.');

	if (lastDot == -1) {
	    // Default package: Impl becomes _Impl_Tie.
	    tieName = '_' + cname;
	} else {
	    // a.b.Impl becomes a.b._Impl_Tie.
	    tieName = cname.substring(0, lastDot) + "._" + cname.substring(lastDot + 1);
	}

	return tieName + "_Tie";
    }

    private static final String getPrefixedTieName(String tieName) {
	// Null means no prefixed lookup is attempted.
	return com.syrorio.jbroker.orb.Util.requiresPackagePrefix(tieName) ? "org.omg.stub." + tieName : null;
    }

    /*------------------------------------------------------------------------- BEGIN INTERNAL METHODS --*/

    /**
     * Internal method to obtain the stub for a given RMI server. If the `orb` arg is not null,
     * the ORB is asked to install its delegate on the tie's object.
     *
     * @param target a RMI server object
     *
     * @param orb ORB object
     *
     * @return the stub
     */
    static Remote toStub(Remote target, ORB orb) throws NoSuchObjectException {
	Stub stub = null;
	Delegate delegate = null;

	// A CORBA stub is returned as its own stub.
	if (target instanceof javax.rmi.CORBA.Stub) {
	    return target;
	}

	// See if the Tie has been exported. If so, get the Stub
	Tie tie = Util.getTie(target);

	if (tie != null) {
	    ObjectImpl ojb = null;

	    try {
		ojb = (ObjectImpl) tie.thisObject();
	    } catch (RuntimeException err) {
		throw new NoSuchObjectException("unable to load Stub for " + target.getClass().getName());
	    }

	    // Locking the tie's object keeps concurrent toStub calls from installing two different
	    // delegates on it.
	    synchronized (ojb) {
		if (ojb instanceof javax.rmi.CORBA.Stub) {
		    stub = (Stub) ojb;

		    try {
			// ObjectImpl._get_delegate throws when no delegate is set; any exception here means
			// the stub-tie has none yet.
			ojb._get_delegate(); // ignore the return; interested only in exception.
		    } catch (Exception err) {
			// No delegate yet; install a dummy delegate for the tie
			delegate = new DummyDelegate(tie);
			ojb._set_delegate(delegate);
		    }
		} else {
		    boolean loadStub = false;

		    // ojb is not a stub 
		    try {
			delegate = (Delegate) ojb._get_delegate();
			// Reuses the stub already cached in the delegate. A missing delegate, a null objref or
			// a wrong type all lead to loading a stub class instead.
			stub = (Stub) delegate.getObjref();
			loadStub = (stub == null);
		    } catch (Exception e) {
			// No usable delegate or stub; load/instantiate the stub class
			loadStub = true;
		    }

		    if (loadStub) {
			try {
			    // The stub class is named by the first repository id of the tie's object and
			    // looked up in the tie's loader, then in the context loader. Any Throwable leaves
			    // stub null and ends in NoSuchObjectException.
			    stub = (Stub) com.syrorio.jbroker.orb.Util.loadStubClass(ojb._ids()[0], tie.getClass().getClassLoader(), ClassUtil.getContextClassLoader()).newInstance();
			} catch (Throwable err) {
			    stub = null;
			}

			if (stub != null) {
			    // Keeps a delegate already obtained when only getObjref failed. The tie's object
			    // and the stub share one delegate.
			    if (delegate == null) {
				delegate = new DummyDelegate(stub, tie);
			    }

			    ojb._set_delegate(delegate);
			    stub._set_delegate(delegate);
			} else {
			    throw new NoSuchObjectException("unable to load Stub for " + target.getClass().getName());
			}
		    }
		}
	    }

	    // Runs outside the lock. It requires the jBroker ORB class, or the cast throws
	    // ClassCastException.
	    if (orb != null) {
		// An ORB is provided; let it install its delegate
		com.syrorio.jbroker.orb.ORB ob = null;
		ob = (com.syrorio.jbroker.orb.ORB) orb;
		ob.getDelegate(ojb);
	    }

	    return (Remote) stub;
	}

	// The Tie has not been exported.  See if the Remote object has
	// a stub exported via RMI, and if so return it.
	Remote rmiStub = null;

	// RemoteObject.toStub exists only on Java 2. Earlier VMs find no stub here.
	if (_isJava2) {
	    rmiStub = RemoteObject.toStub(target);
	}
	if (rmiStub != null) {
	    return rmiStub;
	}

	// There's nothing to do
	throw new NoSuchObjectException("object of type " + target.getClass().getName() + " not exported");
    }

    /*----------------------------------------------------------------------- BEGIN PUBLIC INTERFACE ---*/

    /**
     * Returns a stub to a remote object to make it available to clients.
     *
     * @param target
     *            a RMI server object
     * @return a Stub that remote clients can connect to
     * @exception NoSuchObjectException
     *                the object does not exist
     */
    public Remote toStub(Remote target) throws NoSuchObjectException {
	// The `orb` is null, so no ORB delegate is requested.
	return toStub(target, null);
    }

    /**
     * Deregisters a server object from the runtime.
     *
     * @param obj
     *            a RemoteServer object to unregister
     * @exception NoSuchObjectException
     *                The object is not exported.
     */
    public void unexportObject(Remote obj) throws NoSuchObjectException {
	// See if there is a Tie
	Tie tie = null;

	// A registered tie is checked first. createTie then tells an IIOP-capable object that was
	// never exported (an error) apart from one exported over JRMP.
	if ((tie = Util.getTie(obj)) != null) {
	    // The object has a registered tie; unexport it via javax.rmi.CORBA.Util
	    Util.unexportObject(obj);
	    return;
	} else if ((tie = createTie(obj)) != null) {
	    // A tie class exists but no tie is registered.
	} else {
	    // No tie class; the object was exported via
	    // java.rmi.server.UnicastRemoteObject (only unexported on Java 2).
	    if (_isJava2) {
		// force=true unexports even with calls in progress. Before Java 2 nothing is unexported.
		UnicastRemoteObject.unexportObject(obj, true);
	    }

	    return;
	}

	// A tie class exists but the object was never exported.
	throw new NoSuchObjectException("object is not exported");
    }

    public Object narrow(Object obj, Class type) throws ClassCastException {
	// Already of the requested type: returned as is, with no remote call.
	if (type.isAssignableFrom(obj.getClass())) {
	    return obj;
	}

	try {
	    if (obj instanceof ObjectImpl) {
		ObjectImpl stub = (ObjectImpl) obj;
		com.syrorio.jbroker.orb.ORB orb = (com.syrorio.jbroker.orb.ORB) stub._orb();
		String ior = repositoryId(type);

		// The new stub shares the existing delegate, so it refers to the same remote object. Any
		// exception, including one from _is_a, ends in ClassCastException.
		if (stub._is_a(ior)) {
		    stub = orb.createStub(ior, (Delegate) stub._get_delegate(), type.getClassLoader(), null);

		    if (type.isAssignableFrom(stub.getClass())) {
			return stub;
		    }
		}
	    }
	} catch (Exception ex) {}

	throw new ClassCastException();
    }

    /**
     * Builds the RMI Repository Id for a Remote interface type.
     *
     * @param type
     *            a <code>Class</code> value
     * @return a <code>String</code> value
     * @exception ClassCastException
     *                if the type is not a Remote type
     */
    private static String repositoryId(Class type) throws ClassCastException {
	if (!Remote.class.isAssignableFrom(type)) {
	    throw new ClassCastException();
	}

	// The id is the interface name plus a fixed hash field.
	return "RMI:" + type.getName() + ":0000000000000000";
    }

    public void connect(Remote target, Remote source) throws RemoteException {
	if ((target == null) || (source == null)) {
	    throw new NullPointerException("invalid arguments");
	}

	// Get ORB class for source object ...
	com.syrorio.jbroker.orb.ORB orb = null;

	// Determine the protocol of the source obj
	try {
	    // orb stays null when source is exported over JRMP. A SystemException from a stub or tie
	    // without an ORB becomes RemoteException.
	    if (source instanceof org.omg.CORBA.portable.ObjectImpl) {
		orb = (com.syrorio.jbroker.orb.ORB) ((org.omg.CORBA.portable.ObjectImpl) source)._orb();
	    } else {
		// See if the Tie has been exported. 
		// If so, get the ORB.  If the object is exported via RMI, then
		// the `orb` will remain null.
		Tie tie1 = Util.getTie(source);

		if (tie1 != null) {
		orb = (com.syrorio.jbroker.orb.ORB) tie1.orb();
	    } else if (createTie(source) != null) {
		    // a tie class exists for the obj, but no tie is registered
		throw new RemoteException("`source` not exported");
		}
	    }
	} catch (SystemException e) {
	    throw new RemoteException("`source` not connected");
	}

	// Determine if the protocol of the target obj is IIOP
	boolean isCORBA = false;

	if (target instanceof javax.rmi.CORBA.Stub) {
	    isCORBA = true;
	} else if (target instanceof RemoteStub) {
	    isCORBA = false;
	} else {
	    // See if the Tie has been exported. If so, it's IIOP.
	    // If the object is exported via RMI, then
	    // `isCORBA` boolean will remain false.
	    Tie tie1 = Util.getTie(target);

	    if (tie1 != null) {
		isCORBA = true;
	    } else if (createTie(target) != null) {
		throw new RemoteException("'target' servant not exported");
	    }
	}

	// If the target is not IIOP, the source must be IIOP and it's an error
	if (!isCORBA) {
	    // Both ends must use the same protocol. Both JRMP is a no-op, and a mix is rejected.
	    if (orb != null) {
		// target uses RMI to connect, source uses IIOP
		throw new RemoteException("protocol mismatch - 'source' object uses IIOP, 'target' uses JRMP");
	    }

	    // no connect - target is an RMI object, source is RMI
	    return;
	}

	// At this point, the target is IIOP
	if (orb == null) {
	    // target uses IIOP to connect, source uses RMI
	    throw new RemoteException("protocol mismatch - 'target' object uses IIOP, 'source' uses JRMP");
	}

	// At this point, we know the targets/stubs are IIOP, so connect to the ORB
	try {
	    if (target instanceof Tie) {
		connectTie(target, (Tie) target, orb);
	    } else if (target instanceof Stub) {
		((Stub) target).connect(orb);
	    } else {
		connectTie(target, Util.getTie(target), orb);
	    }
	} catch (Exception ex) {
	    // Any failure while connecting is reported as RemoteException.
	    throw new RemoteException("CORBA BAD_OPERATION 0 No");
	}
    }

    private void connectTie(Remote target, Tie tie, com.syrorio.jbroker.orb.ORB orb) throws RemoteException {
	com.syrorio.jbroker.orb.ORB tieORB = null;

	// if threw exception, it's not on an ORB; leave orb null ...
	try {
	    tieORB = (com.syrorio.jbroker.orb.ORB) tie.orb();
	} catch (SystemException e) {}

	// Already on this ORB is a no-op, and on another ORB is an error. Otherwise the tie is
	// connected, and the delegate that connect installed on it is also set on the stub so both use
	// it.
	if (tieORB != orb) {
	    if (tieORB != null) {
		throw new RemoteException("'target' already connected");
	    }

	    // Tie isn't connected to an ORB yet; connect it.
	    orb.connect((ObjectImpl) tie);

	    // Move the delegate installed on the tie by the connect to the stub.
	    Delegate delegate = (Delegate)((org.omg.CORBA.portable.ObjectImpl) (tie))._get_delegate();
	    ((Stub)toStub(target))._set_delegate(delegate);
	}
    }
}
