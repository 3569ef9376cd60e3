package com.syrorio.jbroker.api.security;

import java.net.InetAddress;
import java.security.Principal;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The security current, resolved as the initial reference "SecurityCurrent".
 * It holds the authenticated principals of the ORB and of each thread, and
 * tells about the connection the current request came in on. Where the ORB
 * has no IIOP/SSL, the cipher suite and certificate chain getters throw a
 * SecurityException.
**/
public interface SecurityCurrent extends org.omg.CORBA.Current
{
    /**
     * Sets the principal used by threads that have none of their own. It can
     * only be set once, until it is unset.
    **/
    public void setORBPrincipal(AuthenticatedPrincipal p)
        throws SecurityException;

    /**
     * Unsets the ORB principal; p must be the principal that was set.
    **/
    public void unsetORBPrincipal(AuthenticatedPrincipal p)
        throws SecurityException;

    /**
     * Returns the ORB principal, or null.
    **/
    public Principal getORBPrincipal();

    /**
     * Pushes a principal on the current thread's principal stack.
    **/
    public void stackThreadPrincipal(AuthenticatedPrincipal p)
        throws SecurityException;

    /**
     * Pushes a principal on the given thread's principal stack.
    **/
    public void stackThreadPrincipal(AuthenticatedPrincipal p, Thread thread)
        throws SecurityException;

    /**
     * Pops the current thread's principal; p must be on top of the stack.
    **/
    public void unstackThreadPrincipal(AuthenticatedPrincipal p)
        throws SecurityException;

    /**
     * Pops the given thread's principal; p must be on top of the stack.
    **/
    public void unstackThreadPrincipal(AuthenticatedPrincipal p, Thread thread)
        throws SecurityException;

    /**
     * Returns the current thread's principal, or null.
    **/
    public Principal getThreadPrincipal();

    /**
     * Returns the given thread's principal, or null.
    **/
    public Principal getThreadPrincipal(Thread t);

    /**
     * Returns the current thread's principal or, if it has none, the ORB
     * principal.
    **/
    public Principal getPrincipal();

    /**
     * Returns the given thread's principal or, if it has none, the ORB
     * principal.
    **/
    public Principal getPrincipal(Thread t);

    /**
     * Returns the address of the client of the current request, or null.
    **/
    public InetAddress getInetAddress();

    /**
     * Returns the local address of the current request's connection, or null.
    **/
    public InetAddress getLocalAddress();

    /**
     * Returns the port of the client of the current request, or -1.
    **/
    public int getPort();

    /**
     * Returns the local port of the current request's connection, or -1.
    **/
    public int getLocalPort();

    /**
     * Returns the cipher suite negotiated on the current request's connection,
     * or null if it is not an SSL connection.
    **/
    public CipherSuite getNegotiatedCipherSuite()
        throws SecurityException;

    /**
     * Returns the cipher suite negotiated on the connection to the given
     * server object, or null if that connection is not an SSL connection or
     * not open.
    **/
    public CipherSuite getNegotiatedCipherSuite(ObjectImpl o)
        throws SecurityException;

    /**
     * Returns the client's certificate chain on the current request's
     * connection, or null if there is none.
    **/
    public byte[][] getCertificateChain()
        throws SecurityException;

    /**
     * Returns the certificate chain of the given server object on the
     * connection to it, or null if that connection is not an SSL connection
     * or not open.
    **/
    public byte[][] getCertificateChain(ObjectImpl o)
        throws SecurityException;
}
