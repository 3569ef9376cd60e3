package com.syrorio.jbroker.security;

import com.syrorio.jbroker.api.security.AuthenticatedPrincipal;
import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jbroker.api.security.SecurityException;
import com.syrorio.jbroker.orb.LocalityConstrainedObject;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBThread;
import com.syrorio.jbroker.orb.ThreadLocalStack;
import com.syrorio.jbroker.transport.Socket;
import com.syrorio.jbroker.util.security.AccessController;

import java.net.InetAddress;
import java.security.Principal;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The CurrentImpl implements the SecurityCurrent object
 * for the JBroker ORB.
 *
 * @see com.syrorio.jbroker.api.security.SecurityCurrent
 */
public class CurrentImpl extends LocalityConstrainedObject
    implements SecurityCurrent {
    /**
     * The ORB that this object is bound to
     */
    protected final ORB _orb;
    /**
     * The handy dandy capabillity object that allows this object to get
     * at thread locals that are protected.
     */
    private final Object _capability;
    /**
     * The authenticated principal set on the ORB, used when the
     * thread has none.
     */
    private AuthenticatedPrincipal _orbAuthPrincipal;

    /**
     * One shared instance; its stack trace records class initialization, not the call that throws
     * it.
     */
    private static final SecurityException _noSSL =
	new SecurityException("IIOP/SSL is not available");
    /**
     * Cached class of the approved authenticated principal implementation
     */
    static Class authenticatedPrincipalClass;
    /**
     * Creates the security current object with the given handle into the
     * ORB's instance information
     */
    public CurrentImpl(final ORB orb, final Object capability) {
	_orb = orb;
	_capability = capability;
    }
    /**
     * Sets the ORB's receiver thread's principal to the given
     * authenticated principal. This will only be set if the current
     * ORB receiver thread's principal is unset.
     *
     * @param   p               The authenticated principal to set
     */
    public synchronized void setORBPrincipal(AuthenticatedPrincipal p)
	throws SecurityException {
	// Class check runs before the permission check; a null p fails in getClass with
	// NullPointerException.
	verifyClass(p);
	AccessController.checkPermission(
	    "com.syrorio.jbroker.SecurityServicePermission", "setPrincipal", "orb");
	// Setting the same instance again is a no-op; identity, not equals, decides, so a different
	// but equal principal fails until unset.
	if (_orbAuthPrincipal != null) {
	    if (p == _orbAuthPrincipal) {
		// Already set to the same principal
	    } else {
		throw new SecurityException("orb pincipal already set");
	    }
	} else {
	    _orbAuthPrincipal = p;
	}
    }
    /**
     * Returns the ORBs current context thread receiver.
     *
     * @return  The current receiver thread's context
     */
    public synchronized Principal getORBPrincipal() {
	return (_orbAuthPrincipal != null)
	    ? _orbAuthPrincipal.getPrincipal()
	    : null;
    }
    /**
     * Unsets the ORB's receiver thread's active context. The given
     * object must match the ORB's current receiver thread's
     * context
     *
     * @param   p               The principal to unset
     */
    public synchronized void unsetORBPrincipal(AuthenticatedPrincipal p)
	throws SecurityException {
	verifyClass(p);
	AccessController.checkPermission(
	    "com.syrorio.jbroker.SecurityServicePermission", "unsetPrincipal", "orb");
	// Only the very instance that was set can unset it.
	if (_orbAuthPrincipal == p) {
	    _orbAuthPrincipal = null;
	} else {
	    throw new SecurityException(
		"given principal does not match the set ORB principal");
	}
    }
    /**
     * Sets the current thread's principal to the given principal.
     *
     * @param   p               The object to set
     */
    public void stackThreadPrincipal(AuthenticatedPrincipal p)
	throws SecurityException {
	verifyClass(p);
	// The two-argument overload checks the class again and does the permission check.
	stackThreadPrincipal(p, Thread.currentThread());
    }
    /**
     * Pushes the given principal onto the given thread's principal stack.
     *
     * @param   p               The context to set
     * @param   thread          The thread to set
     */
    public synchronized void stackThreadPrincipal(AuthenticatedPrincipal p,
						  Thread thread)
	throws SecurityException {
	verifyClass(p);
	AccessController.checkPermission(
	    "com.syrorio.jbroker.SecurityServicePermission", "setPrincipal", "thread");
	// Slot 4 of the thread local holds the principal stack; it is created on the first push for a
	// thread.
	com.syrorio.jbroker.orb.ThreadLocal tl = _orb.getThreadLocal(thread, _capability);
	ThreadLocalStack stack =
	    (ThreadLocalStack)tl.getObject(4);
	if (stack == null) {
	    stack = new ThreadLocalStack();
	    tl.setObject(4, stack);
	}
	// Pushes nest, so each needs a matching unstack in reverse order.
	stack.push(p);
    }
    /**
     * Utility method that returns the current principal stack for the
     * given thread. It will return null if there is no such stack.
     *
     * @param   thread          The thread to look up
     */
    private ThreadLocalStack getPrincipalStack(Thread thread) {
	return (ThreadLocalStack)
	    (_orb.getThreadLocal(thread, _capability).
		getObject(4));
    }
    /**
     * Returns the currently running thread's principal context.
     *
     * @return  The active principal context for the current thread
     */
    public Principal getThreadPrincipal() {
	return getThreadPrincipal(Thread.currentThread());
    }
    /**
     * Returns a thread's principal context.
     *
     * @return  The principal context for the thread
     */
    public synchronized Principal getThreadPrincipal(Thread t) {
	Principal rc = null;
	AuthenticatedPrincipal p = getThreadAuthPrincipal(t);
	if (p != null) {
	    rc = p.getPrincipal();
	}
	return rc;
    }
    /**
     * Returns the given thread's user context.
     *
     * @param   t               The thread to query
     * @return                  The thread's user context
     */
    private synchronized AuthenticatedPrincipal getThreadAuthPrincipal(Thread t) {
	return (AuthenticatedPrincipal)peek(getPrincipalStack(t), AuthenticatedPrincipal.class);
    }
    /**
     * Returns the topmost entry of the given type on a slot 4 stack, or null. The principals
     * pushed here and the CSIv2 security contexts share that stack, so the top entry may be of the
     * other kind.
     *
     * @param   stack           The stack, or null
     * @param   type            The type of entry to look for
     */
    protected static Object peek(ThreadLocalStack stack, Class type) {
	for (int i = (stack != null) ? stack.size() - 1 : -1; i >= 0; i--) {
	    if (type.isInstance(stack.elementAt(i))) {
		return stack.elementAt(i);
	    }
	}
	return null;
    }
    /**
     * Unstacks the thread context if the active context matches the one
     * that was passed in.
     *
     * @param   p               The context to unstack
     */
    public void unstackThreadPrincipal(AuthenticatedPrincipal p)
	throws SecurityException {
	verifyClass(p);
	unstackThreadPrincipal(p, Thread.currentThread());
    }
    /**
     * Pops the given thread's principal if it matches the given one.
     *
     * @param   p               The context to unstack
     * @param   thread          The thread to unstack from
     */
    public synchronized void unstackThreadPrincipal(AuthenticatedPrincipal p,
						    Thread thread)
	throws SecurityException {
	verifyClass(p);
	AccessController.checkPermission(
	    "com.syrorio.jbroker.SecurityServicePermission", "unsetPrincipal", "thread");
	ThreadLocalStack stack = getPrincipalStack(thread);
	// The top must be this exact instance, so principals must be unstacked in reverse push order.
	if ((stack == null) || (stack.peek() == null)) {
	    throw new SecurityException("principal stack underflow");
	} else if (stack.peek() != p) {
	    throw new SecurityException(
		"given principal is not the current thread principal");
	} else {
	    stack.pop();
	}
    }
    /**
     * Returns the currently running thread's principal context. If the
     * thread has no principal, then the receiver's principal is returned.
     *
     * @return                  The thread's user context
     */
    public Principal getPrincipal() {
	return getPrincipal(Thread.currentThread());
    }
    /**
     * Returns a thread's principal context. If the thread has no principal,
     * then the receiver's principal is returned.
     *
     * @param   t               The thread to query
     * @return                  The thread's user context
     */
    public synchronized Principal getPrincipal(Thread t) {
	// A thread principal takes precedence; the ORB principal is only the fallback.
	Principal rc = getThreadPrincipal(t);
	if (rc == null) {
	    rc = getORBPrincipal();
	}
	return rc;
    }
    /**
     * Verifies the publicly supplied object against the approved class that
     * can be used to implement AuthenticatedPrincipal
     *
     * @param   p               The object to verify
     */
    private final void verifyClass(AuthenticatedPrincipal p)
	throws SecurityException {
	// The class is loaded once and cached in a static; an exact class match is required.
	Class cls = authenticatedPrincipalClass != null
	    ? authenticatedPrincipalClass
	    : (authenticatedPrincipalClass =
		loadClass("com.syrorio.jbroker.security.AuthenticatedPrincipalImpl"));
	if (p.getClass() != cls) {
	    throw new SecurityException("bad authenticated principal");
	}
    }
    /**
     * Returns the authenticated principal object for the current thread.
     * This method is restricted to the ORB and permitted classes since
     * it gives out low level handles on the principal.
     *
     * @param   key             The capability key for the caller's stack
     * @return                  The authenticated principal for the thread
     */
    public synchronized AuthenticatedPrincipal getAuthenticatedPrincipal(Object key) {
	return getAuthenticatedPrincipal(Thread.currentThread(), key);
    }
    /**
     * Returns the authenticated principal object for the given thread. This
     * method is restricted to the ORB and permitted classes since
     * it gives out low level handles on the principal.
     *
     * @param   t               The thread to look up the principal for
     * @param   key             The capability key for the caller's stack
     * @return                  The authenticated principal for the thread
     */
    public synchronized AuthenticatedPrincipal getAuthenticatedPrincipal(Thread t,
							       Object key) {

	AuthenticatedPrincipal p = null;
	// The key is compared by identity with the capability; any other key gets null rather than an
	// exception.
	if (key == _capability) {
	    p = getThreadAuthPrincipal(t);
	    if (p == null) {
		p = _orbAuthPrincipal;
	    }
	}
	return p;
    }
    /**
     * Returns the socket wrapper object for the current thread.
     *
     * @return                  The thread's socket wrapper
     */
    protected Socket getSocketWrapper() {
	Socket s = null;
	// Only ORB threads carry a socket wrapper; on other threads the address getters return null
	// and the port getters -1.
	if (Thread.currentThread() instanceof ORBThread) {
	    ORBThread t = (ORBThread)Thread.currentThread();
	    // Slot 0 of the thread local holds the socket wrapper, or the packet of a multicast
	    // request, which has no socket.
	    Object o = t.getThreadLocal(null).getObject(0);
	    s = (o instanceof Socket) ? (Socket)o : null;
	}
	return s;
    }
    /**
     * Returns the socket object of the current thread's
     * socket wrapper.
     *
     * @return                  The thread's socket
     */
    protected java.net.Socket getSocket() {
	Socket s = getSocketWrapper();
	return s == null
	    ? null
	    : s.getSocket();
    }
    /**
     * Returns the client inet address of the current socket for the
     * thread.
     *
     * @return  The address of the client
     */
    public InetAddress getInetAddress() {
	// Attempt to retrieve the address directly. If there is no
	// socket, then we have to give up and return null.
	java.net.Socket s = getSocket();
	if (s != null) {
	    return s.getInetAddress();
	} else {
	    return null;
	}
    }
    /**
     * Returns the local inet address of the current socket for the
     * thread.
     *
     * @return  The local address of the server
     */
    public InetAddress getLocalAddress() {
	// Attempt to retrieve the address directly. If there is no
	// socket, then we have to give up and return null.
	java.net.Socket s = getSocket();
	if (s != null) {
	    return s.getLocalAddress();
	} else {
	    return null;
	}
    }
    /**
     * Returns the client port of the current socket for the
     * thread.
     *
     * @return  The client port of the socket
     */
    public int getPort() {
	// Attempt to retrieve the port directly. If there is no
	// socket, then we have to give up and return -1.
	java.net.Socket s = getSocket();
	if (s != null) {
	    return s.getPort();
	} else {
	    return -1;
	}
    }
    /**
     * Returns the local port of the current socket for the
     * thread.
     *
     * @return  The local port of the socket
     */
    public int getLocalPort() {
	// Attempt to retrieve the port directly. If there is no
	// socket, then we have to give up and return -1.
	java.net.Socket s = getSocket();
	if (s != null) {
	    return s.getLocalPort();
	} else {
	    return -1;
	}
    }
    /**
     * SSL is not available in this implementation; always throws.
     */
    public CipherSuite getNegotiatedCipherSuite()
	throws SecurityException {
	// SSL queries always throw, with or without a target object.
	throw _noSSL;
    }
    public CipherSuite getNegotiatedCipherSuite(ObjectImpl o)
	throws SecurityException {
	throw _noSSL;
    }


    public byte[][] getCertificateChain()
	throws SecurityException {
	throw _noSSL;
    }


    public byte[][] getCertificateChain(ObjectImpl o)
	throws SecurityException {
	throw _noSSL;
    }

    /**
     * Loads the named class, turning a ClassNotFoundException into a
     * NoClassDefFoundError.
     *
     * @param   name    The class to load
     * @return  The loaded class
     */
    static Class loadClass(String name) {
	try {
	    return Class.forName(name);
	} catch (ClassNotFoundException e) {
	    // Turned into an error so callers such as verifyClass need not declare the checked
	    // exception.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
