/*
 * Client side of an IIOP connection over SSL. The target host and SSL port come either from a
 * profile's SSL component or directly from the caller. Each socket slot is opened lazily with SSL
 * parameters from the ORB's certificate manager, and every failure while opening surfaces as
 * COMM_FAILURE. The cipher suite and peer certificate chain are read from the first slot's
 * session; static variants do the same for any wrapped socket.
 */
package com.syrorio.jbroker.transport.SSL;

import com.phaos.SSL.SSLCertificate;
import com.phaos.SSL.SSLParams;
import com.phaos.cert.X509;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.SSLTaggedComponent;
import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.security.SSL.CertificateManager;
import com.syrorio.jbroker.security.SSL.CipherSuiteMap;
import com.syrorio.jbroker.transport.Socket;
import com.syrorio.jbroker.transport.TcpClientEndPoint;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;

public class SSLClientEndPoint extends TcpClientEndPoint implements com.syrorio.jbroker.security.SSL.SSLClientEndPoint
{
    private static final boolean _debug = false;

    public SSLClientEndPoint(ORB orb, IOPProfile profile)
    {
        // The port is taken from the profile's SSL tagged component (tag 20), not from the
        // profile's own port, so the profile must carry that component.
        this(orb, profile.host(), ((SSLTaggedComponent) profile.getComponent(20)).sslPort());
    }

    public SSLClientEndPoint(ORB orb, String host, int port)
    {
        super(orb, host, port, true);
    }

    // *** ClientEndPoint methods ***

    protected final void establishConnection(int index)
    {
        try
        {
            // A fresh SSL parameter set is built on every connection attempt from the certificate
            // manager, which is resolved by name.
            SSLParams s = ((CertificateManager) _orb.resolve_initial_references("CertificateManager"))
                    .createClientSSLSupportFactory();
            _socket[index] = new Socket(new com.phaos.SSL.SSLSocket(_host, _port, s));
            initializeConnection(index);
        }
        catch (UnknownHostException e)
        {
            throw new COMM_FAILURE("unknown host " + _host);
        }
        catch (IOException e)
        {
            String why = e.getMessage();
            // An IOException with a null or empty message falls back to its toString, so the
            // failure text still names the cause.
            if (why == null || why.length() == 0)
            {
                why = e.toString();
            }
            throw new COMM_FAILURE("unable to connect to " + _host + ":" + _port + " (" + why + ")");
        }
        catch (com.syrorio.jbroker.api.security.SecurityException e)
        {
            String msg = e.getMessage();
            Throwable t = e.getThrowable();
            // The underlying cause's message, when there is one, is appended in parentheses after
            // the security message.
            if (t != null)
            {
                msg = msg + " (" + t.getMessage() + ")";
            }
            throw new COMM_FAILURE(msg);
        }
        catch (Exception e)
        {
            // COMM_FAILURE is unchecked, so one raised inside the try lands in this catch. It is
            // rethrown unchanged instead of being rewrapped with only its message.
            if (e instanceof COMM_FAILURE)
            {
                throw (COMM_FAILURE) e;
            }
            throw new COMM_FAILURE(e.getMessage());
        }
    }

    public boolean isConnected()
    {
        // Slots are walked in order, opening any empty one, and the method returns true at the
        // first slot holding a socket. A failed attempt throws COMM_FAILURE out of this method
        // rather than moving on to the next slot.
        for (int i = 0; i < _socket.length; i++)
        {
            if (_socket[i] == null)
            {
                establishConnection(i);
            }
            if (_socket[i] != null)
            {
                return true;
            }
        }
        return false;
    }

    public CipherSuite getCipherSuite() throws IOException
    {
        // Only slot 0 is consulted, so it must already have been opened.
        return getCipherSuite(_socket[0]);
    }

    public byte[][] getCertificateChain() throws IOException
    {
        return getCertificateChain(_socket[0]);
    }

    public static CipherSuite getCipherSuite(Socket sock) throws IOException
    {
        com.phaos.SSL.SSLSocket ssock = (com.phaos.SSL.SSLSocket) sock.getSocket();
        // A wrapper whose underlying socket is null yields null instead of failing.
        if (ssock == null)
        {
            return null;
        }
        return CipherSuiteMap.lookup(ssock.getSessionParams().getCipherSuite());
    }

    public static byte[][] getCertificateChain(Socket sock) throws IOException
    {
        byte[][] certChain = null;
        com.phaos.SSL.SSLSocket ssock = (com.phaos.SSL.SSLSocket) sock.getSocket();
        if (ssock == null)
        {
            return null;
        }
        // The result is null when the peer presented no certificate. Otherwise each X509 in the
        // list is encoded in list order, so a two-certificate chain gives a two-row array.
        SSLCertificate c = ssock.getSessionParams().getPeerCert();
        if (c != null)
        {
            Vector certs = c.getCertificateList();
            certChain = new byte[certs.size()][];
            for (int i = 0; i < certs.size(); i++)
            {
                certChain[i] = ((X509) certs.elementAt(i)).getEncoded();
            }
        }
        return certChain;
    }
}
