package com.syrorio.jms.server;

import com.syrorio.jbroker.ORBLite;
import com.syrorio.jbroker.api.security.CertificateManager;
import com.syrorio.jbroker.api.security.CipherSuite;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

/**
 * Sets up the server ORB's SSL side: the broker's certificate and key, the certificates it
 * trusts, the cipher suites and whether clients must show a certificate. The SSL endpoints
 * themselves are opened by the ORB for the objects made secure (the secure broker and its
 * connections).
 */
public final class SSLUtil
{
    private SSLUtil()
    {
    }

    /**
     * @param orb            the server ORB
     * @param certFile       a key store (PKCS#12, or a Java key store) holding the broker's
     *                       private key with its certificate chain, and optionally the
     *                       certificates of the authorities whose client certificates are
     *                       trusted
     * @param password       the password of the key store and of the key; may be null
     * @param cipherSuites   the cipher suites allowed
     * @param needClientCert whether clients must authenticate with a certificate
     * @param verbose        print what is loaded
     * @throws JMSException  if the ORB has no SSL or the file can't be used
     */
    public static void initializeSSL(ORBLite orb,
                                     String certFile,
                                     String password,
                                     CipherSuite[] cipherSuites,
                                     boolean needClientCert,
                                     boolean verbose)
        throws JMSException
    {
        CertificateManager cm;
        try
        {
            cm = (CertificateManager)orb.resolve_initial_references("CertificateManager");
        }
        catch (Exception e)
        {
            JMSSecurityException _e = new JMSSecurityException("SSL is not available in this ORB");
            _e.setLinkedException(e);
            throw _e;
        }

        char[] pw = password == null ? null : password.toCharArray();
        try
        {
            KeyStore ks = KeyStore.getInstance(new File(certFile), pw);

            String keyAlias = null;
            List caCerts = new ArrayList();
            for (Enumeration e = ks.aliases(); e.hasMoreElements(); )
            {
                String alias = (String)e.nextElement();
                if (ks.isKeyEntry(alias))
                {
                    if (keyAlias == null)
                    {
                        keyAlias = alias;
                    }
                }
                else if (ks.isCertificateEntry(alias))
                {
                    caCerts.add(ks.getCertificate(alias));
                }
            }
            if (keyAlias == null)
            {
                throw new JMSSecurityException("no private key in "+certFile);
            }

            Key key = ks.getKey(keyAlias, pw);
            if (!(key instanceof PrivateKey))
            {
                throw new JMSSecurityException("no private key in "+certFile);
            }
            Certificate[] chain = ks.getCertificateChain(keyAlias);
            if (chain == null || chain.length == 0)
            {
                throw new JMSSecurityException("no certificate for the private key in "+certFile);
            }

            // DER certificates, the broker's own first; the key as a plain PKCS#8 key
            byte[][] certs = new byte[chain.length][];
            for (int i = 0; i < chain.length; i++)
            {
                certs[i] = chain[i].getEncoded();
            }

            cm.setCipherSuites(cipherSuites);
            cm.clientAuthRequired(needClientCert);
            cm.setCertificateChain(certs, key.getEncoded(), null);
            for (int i = 0; i < caCerts.size(); i++)
            {
                cm.addCACertificate(((Certificate)caCerts.get(i)).getEncoded());
            }

            if (verbose)
            {
                System.out.println("SSL certificate: "+name(chain[0]));
                for (int i = 0; i < caCerts.size(); i++)
                {
                    System.out.println("SSL trusted certificate: "+name((Certificate)caCerts.get(i)));
                }
                StringBuffer buf = new StringBuffer("SSL cipher suites:");
                for (int i = 0; cipherSuites != null && i < cipherSuites.length; i++)
                {
                    buf.append(" ");
                    buf.append(cipherSuites[i]);
                }
                System.out.println(buf.toString());
                if (needClientCert)
                {
                    System.out.println("SSL client certificates required");
                }
            }
        }
        catch (JMSException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            JMSSecurityException _e = new JMSSecurityException("failed to load SSL certificate from "+
                                                               certFile+": "+e.getMessage());
            _e.setLinkedException(e);
            throw _e;
        }
    }

    private static String name(Certificate cert)
    {
        return cert instanceof X509Certificate ?
            ((X509Certificate)cert).getSubjectX500Principal().getName() :
            cert.getType();
    }
}
