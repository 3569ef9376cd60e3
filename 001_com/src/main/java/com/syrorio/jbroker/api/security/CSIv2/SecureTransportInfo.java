package com.syrorio.jbroker.api.security.CSIv2;

import com.syrorio.jbroker.api.security.QualityOfProtection;
import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.jbroker.api.transport.TransportPolicyValue;

import java.io.Serializable;

/**
 * The transport part of a CSIv2 security policy: the protection asked of the
 * connections and the addresses the secure endpoints listen on.
 * <p>
 * The address array of the address info is shared, not copied: when the
 * policy is created, a port 0 in it is replaced by the port the endpoint
 * actually listens on. Equality and the hash code follow the current
 * contents, since transport infos are used as keys for the endpoints already
 * opened.
**/
public class SecureTransportInfo implements Serializable
{
    private final QualityOfProtection _qop;
    private final TransportPolicyValue _addressInfo;
    private final boolean _protectionOptional;
    private final boolean _clientAuthRequired;
    private final boolean _tlsEnabled;

    /**
     * @param qop                 The protection asked of the connections
     * @param host                The host to listen on
     * @param port                The port to listen on; 0 picks a free port
     * @param protectionOptional  Whether plain connections are accepted too
     * @param clientAuthRequired  Whether clients must present a certificate
     * @param tlsEnabled          Whether TLS may be negotiated
    **/
    public SecureTransportInfo(QualityOfProtection qop,
                               String host,
                               int port,
                               boolean protectionOptional,
                               boolean clientAuthRequired,
                               boolean tlsEnabled)
    {
        this(qop, new TransportPolicyValue(new TCPAddress(host, port)),
             protectionOptional, clientAuthRequired, tlsEnabled);
    }

    /**
     * Listens on every primary address of the given value. A cluster policy
     * value also puts its alternates and scheme in the object references.
    **/
    public SecureTransportInfo(QualityOfProtection qop,
                               TransportPolicyValue addressInfo,
                               boolean protectionOptional,
                               boolean clientAuthRequired,
                               boolean tlsEnabled)
    {
        _qop = qop;
        _addressInfo = addressInfo;
        _protectionOptional = protectionOptional;
        _clientAuthRequired = clientAuthRequired;
        _tlsEnabled = tlsEnabled;
    }

    public QualityOfProtection getQualityOfProtection()
    {
        return _qop;
    }

    public TransportPolicyValue getAddressInfo()
    {
        return _addressInfo;
    }

    public boolean isProtectionOptional()
    {
        return _protectionOptional;
    }

    public boolean isClientAuthRequired()
    {
        return _clientAuthRequired;
    }

    public boolean isTLSEnabled()
    {
        return _tlsEnabled;
    }

    /**
     * The protection is compared by identity, as QualityOfProtection has no
     * equals of its own; the addresses by the address info's equals.
     */
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (!(obj instanceof SecureTransportInfo))
            return false;

        SecureTransportInfo sti = (SecureTransportInfo)obj;
        return _qop == sti._qop &&
            _protectionOptional == sti._protectionOptional &&
            _clientAuthRequired == sti._clientAuthRequired &&
            _tlsEnabled == sti._tlsEnabled &&
            _addressInfo.equals(sti._addressInfo);
    }

    /**
     * Built from the primary addresses, which equal address infos share, and
     * the flags.
     */
    public int hashCode()
    {
        int hash = (_protectionOptional ? 1 : 0) |
            (_clientAuthRequired ? 2 : 0) |
            (_tlsEnabled ? 4 : 0);
        TCPAddress[] addrs = _addressInfo.getPrimaryAddresses();
        for (int i = 0; i < addrs.length; i++)
            hash = 31 * hash + addrs[i].hashCode();
        return hash;
    }
}
