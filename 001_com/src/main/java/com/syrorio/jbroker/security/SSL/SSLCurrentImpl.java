package com.syrorio.jbroker.security.SSL;

import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jbroker.orb.ClientEndPoint;
import com.syrorio.jbroker.orb.Delegate;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.security.CurrentImpl;
import com.syrorio.jbroker.transport.SSL.SSLSocket;
import com.syrorio.jbroker.transport.Socket;

import org.omg.CORBA.portable.ObjectImpl;

public class SSLCurrentImpl extends CurrentImpl {
    private static final boolean _debug = false;

    public SSLCurrentImpl(ORB orb, Object capability) {
        super(orb, capability);
    }

    /**
     * Returns the negotiated <code>CipherSuite</code> for the specified server object.
     * This differs from the operation on this interface which retrieves the negotiated
     * <code>CipherSuite</code> for the current security context.  The object's IOR is
     * located first; if its client end point is not an SSL end point or is not connected,
     * <code>null</code> is returned.
     *
     * @param intendedServer An object reference corresponding to a server object.
     * @return The negotiated cipher suite, or <code>null</code> if none is available.
     */
    public CipherSuite getNegotiatedCipherSuite(ObjectImpl intendedServer) throws com.syrorio.jbroker.api.security.SecurityException {
        Delegate deleg = _orb.getDelegate(intendedServer);
        deleg.getLocatedIOR();
        ClientEndPoint ep = deleg.getClientEndPoint();
        if (ep == null || !(ep instanceof SSLClientEndPoint)) return null;
        SSLClientEndPoint sep = (SSLClientEndPoint) ep;
        try {
	        // only a connected end point has a negotiated cipher suite
	        if (ep.isConnected()) {
	        	return sep.getCipherSuite();
	        } else {
                return null;
	        }
        } catch (Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            else throw new com.syrorio.jbroker.api.security.SecurityException(e.getMessage(), e);
        }
    }

    /**
     * Returns the negotiated <code>CipherSuite</code> for the current security context.
     *
     * @return The cipher suite which was negotiated for the current security context.
     *   If the current socket is not an SSL socket, then the return value is null.
     */
    public CipherSuite getNegotiatedCipherSuite() throws com.syrorio.jbroker.api.security.SecurityException {
        Socket sockWrapper = getSocketWrapper();
        SSLSocket sslSock =
                (sockWrapper != null && sockWrapper instanceof SSLSocket) ?
                        (SSLSocket) getSocketWrapper() : null;
        return (sslSock == null ? null : sslSock.getNegotiatedCipherSuite());
    }

    public byte[][] getCertificateChain(ObjectImpl obj)
            throws com.syrorio.jbroker.api.security.SecurityException {

        Delegate deleg = _orb.getDelegate(obj);
        deleg.getLocatedIOR();
        ClientEndPoint ep = deleg.getClientEndPoint();
        if (ep == null || !(ep instanceof SSLClientEndPoint)) return null;
        SSLClientEndPoint sep = (SSLClientEndPoint) ep;
        try {
	        // only a connected end point has a peer certificate chain
	        if (ep.isConnected()) return sep.getCertificateChain();
            else return null;
        } catch (Exception e) {
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            else throw new com.syrorio.jbroker.api.security.SecurityException(e.getMessage(), e);
        }
    }

    /**
     * Returns the negotiated certificate chain for the current security context's connection.
     * If there is no SSL socket wrapper, then the return value is <code>null</code>.
     *
     * @return A certificate chain for the current security context's SSL connection.
     */
    public byte[][] getCertificateChain() throws com.syrorio.jbroker.api.security.SecurityException {
        Socket s = getSocketWrapper();
        SSLSocket sock = (s instanceof SSLSocket) ? (SSLSocket) s : null;
        return (sock == null ? null : sock.getCertificateChain());
    }

    public byte[] getDistinguishedName() throws com.syrorio.jbroker.api.security.SecurityException {
        Socket s = getSocketWrapper();
        SSLSocket sock = (s instanceof SSLSocket) ? (SSLSocket) s : null;
        return (sock == null ? null : sock.getDistinguishedName());
    }

}
