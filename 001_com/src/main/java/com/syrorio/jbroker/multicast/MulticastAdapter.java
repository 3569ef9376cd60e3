/*
 * Serves CORBA objects over IP multicast. Servants are registered under a key derived from a
 * group, the server endpoint joins the group when a key gets its first servant, and incoming
 * datagram requests are routed back to the servants by that key. Exports and unexports run under
 * the adapter lock and share _groupTable and the lazily opened _sendpoint. Dispatch reads the
 * table without that lock. Each export returns a stub whose IOR holds a single MOP profile with
 * the group's host address, the port, the key and the message flags.
 */
package com.syrorio.jbroker.multicast;

import com.syrorio.jbroker.GIOP.RequestHeader;
import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.GIOP.TaggedComponentList;
import com.syrorio.jbroker.api.multicast.Group;
import com.syrorio.jbroker.api.multicast.MulticastObject;
import com.syrorio.jbroker.api.multicast.MulticastServerException;
import com.syrorio.jbroker.orb.AdapterImplBase;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBProperties;
import com.syrorio.jbroker.orb.ORBThread;
import com.syrorio.jbroker.orb.ObjectKey;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.orb.Profile;
import com.syrorio.jbroker.orb.ServantObject;
import com.syrorio.jbroker.orb.Util;
import com.syrorio.jbroker.transport.DatagramHandler;
import com.syrorio.jbroker.transport.MulticastServerEndPoint;
import com.syrorio.jbroker.transport.TcpAddress;
import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.JavaVMUtil;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.portable.InvokeHandler;

public class MulticastAdapter extends AdapterImplBase {
    private final ORBProperties _orbProps;
    private final int _adapterId, _qosId;
    private final byte _ttl;
    /**
     * Maps a GroupKey to one ServantObject, or to a Vector of them once a second servant is
     * exported to the same group; null on a client-only ORB.
     */
    private final Hashtable _groupTable;
    private final int _port;
    private final DatagramHandler _handler;
    /**
     * Shared by all groups; joinGroup and leaveGroup on it follow whether a key has any servant
     * left.
     */
    private MulticastServerEndPoint _sendpoint = null;
    /**
     * True only if ORBSetContextClassLoader (default true) is set and the VM is newer than 1.1; it
     * decides whether dispatch switches the thread's context class loader.
     */
    private final boolean _setContextLoader;

    private static final boolean _isJava2 = JavaVMUtil.isPost11();
    /**
     * Key layout: ObjectKey.setPrefix fills the bytes before offset 12, four address bytes follow
     * at 12, and the group name starts at 16.
     */
    private static final int MOA_ID_OFFSET = 12;
    private static final int MOA_NAME_OFFSET = MOA_ID_OFFSET + 4;

    private static final boolean _debug = false;


    public MulticastAdapter (ORB orb, Address[] addrs) {
	// The port of the first address, or 0 when none is given, becomes the addr argument that seeds
	// the MOPQualityOfService; the endpoint port is fixed at 2506.
	this (orb, (addrs == null ? 0 : ((TcpAddress) addrs[0]).getPort()),
	      2506,
	      orb.getDatagramHandler());
    }
	

    public MulticastAdapter (ORB orb, int addr, int port, DatagramHandler h) {
	// Defaults the datagram TTL to 1.
	this (orb, addr, port, h, (byte) 1);
    }


    public MulticastAdapter (ORB orb, int addr, int port, DatagramHandler h, byte ttl) {
	super (orb, 5);
	_ttl = ttl;
	_port = port;
	_handler = h;
	// Both ids equal the id passed to the superclass, and createObjectKey writes them into every
	// key prefix.
	_qosId = _adapterId = 5;
	_orbProps = _orb.get_properties();

	// If we're only a client, we can save memory by not creating
	// the hashtable.
	_groupTable = (_orbProps.getBoolean("ORBClientOnly") ?
		       null : new Hashtable(19));
	final MOPQualityOfService qos = new MOPQualityOfService(addr);
	_orb.getQosRegistry().putQos(_qosId, qos);
	// Lets servants ask for the sender of the datagram being dispatched.
	_orb.getLocalInitialReferences().put("MulticastCurrent",
					     new MulticastCurrentImpl(_orb));

	_setContextLoader = (_orbProps.getBoolean
			     ("ORBSetContextClassLoader", true)) & _isJava2;
    }


    /**
     * An object that is not a MulticastObject is wrapped in a Tie found by naming convention, and
     * the Tie is exported in its place.
     */
    public synchronized org.omg.CORBA.Object exportObject
	(Group group, Remote obj, byte msgFlags)
	throws RemoteException {

	if (!(obj instanceof MulticastObject)) {
	    Tie tie = createTie (obj);
	    if (tie == null)
		throw new RemoteException ("unable to allocate " +
					   "Tie for class " + obj.getClass().getName());
	    tie.setTarget (obj);
	    obj = (Remote) tie;
	}

	return (exportObject (group, (MulticastObject) obj, msgFlags));
    }


    private Tie createTie (Remote obj) {
	Tie tie = null;
	// Get ClassLoader from the impl, not the Tie (in case it was
	// passed in as a remote)
	final ClassLoader loader = obj.getClass().getClassLoader();
	// For example, class a.Foo gives a.FooMOATie, loaded through the implementation's loader; any
	// load or instantiation failure yields null, which the caller turns into a RemoteException.
	final String tieName = obj.getClass().getName() + "MOATie";
	try {
	    Class tieClass = ClassUtil.forName (tieName, loader);
	    tie = (Tie) tieClass.newInstance();
	} catch (Exception ex) { }
	return (tie);
    }


    public synchronized org.omg.CORBA.Object exportObject
	(Group group, MulticastObject obj, byte msgFlags) {

	// A client-only ORB has no group table and no datagram handler to serve a group.
	if (_groupTable == null)
	    throw new OBJ_ADAPTER ("a client-only ORB cannot join a multicast group");

	// The endpoint is opened lazily on the first export. If opening fails, the error is reported
	// and the next export tries again.
	if (_sendpoint == null) {
	    try { 
		_sendpoint = new MulticastServerEndPoint(_port, _handler); 
	    }
	    catch (Exception e) {
		throw new OBJ_ADAPTER ("unable to open multicast endpoint: " + e);
	    }
	}

	// Attaches the servant to this ORB before it can be dispatched to.
	obj._orb (_orb);
	final byte[] objKey = createObjectKey (group);
	final GroupKey key = new GroupKey (objKey);

	Object o = _groupTable.get (key);
	// A second servant on the same key turns the single entry into a Vector holding both; later
	// servants are appended.
	if (o != null) {
	    Vector v;
	    if (!(o instanceof Vector)) {
		v = new Vector();
		v.addElement (o);
		_groupTable.put (key, v);
	    }
	    else
		v = (Vector) o;

	    v.addElement (new ServantObject (obj));

	} else {
	    _groupTable.put (key, new ServantObject (obj));

	    // Need to join the group when obj is first added.
	    try {
		_sendpoint.joinGroup (group.getInetAddress());

	    } catch (IOException ioe) {
		// Undoes the registration, so a failed join leaves the table as it was.
		_groupTable.remove (key);
		throw new OBJ_ADAPTER (ioe.getMessage());
	    }
	}
	return (createObjectReference (obj, group, objKey, _port, msgFlags));
    }


    /**
     * Builds the key carried both by the IOR and by incoming requests. For example, a group named
     * "news" gives a 20-byte key: prefix, address bytes at 12..15, and "news" at 16..19. The same
     * name and address give the same key, which is how dispatch finds the servants.
     */
    byte[] createObjectKey (Group group) {
	final byte[] grouparr = group.getName().getBytes();
	final byte[] key = new byte[MOA_NAME_OFFSET + grouparr.length];

	ObjectKey.setPrefix (key, _qosId, _adapterId, 0);

	final byte[] s = group.getInetAddress().getAddress();
	// Copies the first four bytes of the group's address.
	System.arraycopy (s, 0, key, MOA_ID_OFFSET, 4);
	System.arraycopy (grouparr, 0, key, MOA_NAME_OFFSET, grouparr.length);
	return (key);
    }


    /**
     * The TTL of the datagrams the MOP delegates of this ORB send.
     */
    final byte ttl() {
	return _ttl;
    }


    /**
     * Builds a client-side reference without registering a servant, so no codebase component is
     * added and the stub is loaded through the interface's class loader.
     */
    public org.omg.CORBA.Object getObjref (Group group, Class c, byte msgFlags)
	throws MulticastServerException {
	if (!c.isInterface())
	    throw new MulticastServerException (c.getName() + " is not an interface");
	return createObjectReference (null, group, createObjectKey (group), _port,
				      Util.getObjectRepositoryId (c), msgFlags, c.getClassLoader());
    }


    // Used when you know the Group and objkey...
    org.omg.CORBA.Object createObjectReference
	(MulticastObject obj, Group group,
	 byte[] objKey, int port, byte msgFlags) {
	// The repository id is the servant's first interface.
	String repId = obj._all_interfaces()[0];
	final ClassLoader loader = obj.getClass().getClassLoader();
	return (createObjectReference (obj, group, objKey, port, repId, msgFlags, loader));
    }

    // Builds the object key from the Group itself...
    org.omg.CORBA.Object createObjectReference
	(MulticastObject obj, Group group, int port, byte msgFlags) {
	return (createObjectReference (obj, group, createObjectKey(group), port, msgFlags));
    }


    org.omg.CORBA.Object createObjectReference
	(MulticastObject obj, Group group,
	 byte[] objKey, int port, String repId, byte msgFlags, ClassLoader loader) {

	final org.omg.CORBA.Object objref;

	// Carry the msgFlags in a tagged component of the profile
	final TaggedComponentList comps = new TaggedComponentList();
	comps.add (new TaggedComponent (1330856704, new byte[] { msgFlags }));

	if (obj != null) {
	    // A codebase component is added only for a real servant whose class reports a codebase.
	    final String s = javax.rmi.CORBA.Util.getCodebase (obj.getClass());
	    if (s != null)
		comps.add (TaggedComponent.getCodeBaseComponent (_orb, s));
	}

	final Profile prof = new MOPProfile (_orb, group.getHostAddress(),
					     port, objKey, comps);
	final Profile[] profs = { prof };
	IOR ior = new IOR (_orb, repId, profs);
	// The delegate is created from the key and given the IOR before the stub is built around it.
	Delegate del = _orb.getDelegateFactory().create (objKey);
	del.setIOR (ior);
	objref = _orb.createStub (repId, del, loader, null);

	return (objref);
    }


    /**
     * Matches entries by the target of their Tie, removing every match from a Vector; the group is
     * left only when no servant remains under the key.
     */
    public synchronized void unexportObject
	(Group group, Remote obj) {
	boolean removeGroup = false;
	final GroupKey key = new GroupKey (createObjectKey (group));
	Object o = _groupTable.get (key);
	if (o != null) {
	    if (o instanceof Vector) {
		final Vector v = (Vector) o;
		for (int i=0; i < v.size(); i++) {
		    final ServantObject so = (ServantObject) v.elementAt (i);
		    final Tie tie = (Tie) so.servant;
		    if (tie.getTarget() == obj)
			v.removeElementAt (i--);
		}
		// An emptied Vector means the last servant is gone.
		removeGroup = (v.size() == 0);
	    } else {
		final ServantObject so = (ServantObject) o;
		final Tie tie = (Tie) so.servant;
		if (tie.getTarget() == obj)
		    removeGroup = true;
	    }
	}

	if (removeGroup) {
	    // The table entry is removed before leaveGroup, so it is gone even if leaving fails and
	    // the error is ignored.
	    try { 
		// Remove the identifier from the table
		_groupTable.remove (key);
		_sendpoint.leaveGroup (group.getInetAddress());
	    }
	    catch (Exception e) { }
	}
    }


    /**
     * Works like the Remote variant, but compares the MulticastObject itself with each servant.
     */
    public synchronized void unexportObject
	(Group group, MulticastObject obj) {
	boolean removeGroup = false;
	final GroupKey key = new GroupKey (createObjectKey (group));
	Object o = _groupTable.get (key);
	if (o != null) {
	    if (o instanceof Vector) {
		final Vector v = (Vector) o;
		for (int i=0; i < v.size(); i++)
		    if (obj == ((ServantObject) v.elementAt (i)).servant)
			v.removeElementAt (i--);
		removeGroup = (v.size() == 0);
	    } else {
		final ServantObject so = (ServantObject) o;
		if (obj == so.servant)
		    removeGroup = true;
	    }
	}

	if (removeGroup) {
	    try { 
		_groupTable.remove (key);
		_sendpoint.leaveGroup (group.getInetAddress());
	    }
	    catch (Exception e) { }
	}
    }


    /**
     * Routes a request by its object key, and unknown keys are dropped; the result is null in
     * every case, since no reply is sent.
     */
    public OutputStream dispatch (InputStream in) {
	// The stream passed in is the ServerRequest built from the datagram.
	final ServerRequest req = (ServerRequest) in;

	final RequestHeader header = req.header();
	final byte[] objKey = header.objectKey();
	final String op = header.operation();
	final GroupKey key = new GroupKey (objKey);
	final Object o = _groupTable.get (key);

	return (o == null ? null : dispatchToServant (o, op, req));
    }


    public void dispatchToServant
	(ServantObject so, String op, ServerRequest req) {

	// The request is passed both as the argument stream and as the response handler.
	final InvokeHandler servant = (InvokeHandler) so.servant;
	final ClassLoader servantLoader;
	
	// Without context loader switching, invoke directly.
	if (!_setContextLoader) {
	    servant._invoke (op, req, req);
	    return;
	}

	final Thread t = Thread.currentThread();
	servantLoader = so.getClassLoader();
	final ClassLoader loader = t.getContextClassLoader();

	try {
	    // The loader is switched only when it differs, and the finally block restores the caller's
	    // loader even if the servant throws.
	    if (servantLoader != loader)
		ORBThread.setORBContextClassLoader (servantLoader);

	    servant._invoke (op, req, req);
	}
	finally {
	    if (servantLoader != loader)
		ORBThread.setORBContextClassLoader (loader);
	}
    }
    
    public OutputStream dispatchToServant
	(Object o, String op, ServerRequest req) {
	
	// An exception from a lone servant propagates to the caller. In a Vector, each failure is
	// swallowed so the remaining servants still run. Each servant reads the arguments from
	// where the first one starts.
	final int args = req.get_offset();
	if (o instanceof ServantObject)
	    dispatchToServant ((ServantObject) o, op, req);
	else /* it's a Vector of ServantObjects */
	    for (Enumeration e = ((Vector)o).elements(); e.hasMoreElements(); )
		try {
		    req.set_offset (args);
		    dispatchToServant ((ServantObject) e.nextElement(), op, req);
		}
		// A failing servant does not stop delivery to the others
		catch (Throwable t) { }

	// Multicast requests get no reply stream.
	return (null);
    }
}
