/*
 * Constants shared by the CSIv2 classes: an empty byte array used where a token has no bytes,
 * object identifiers each built once from its dotted string, GSSUP status codes, and the SAS
 * message type values that SASServiceContext writes and switches on.
 */
package com.syrorio.jbroker.security.CSIv2;

import com.syrorio.jbroker.util.security.ObjectIdentifier;

public interface Constants {
    /**
     * This array is shared. It stands for absent tokens and the bytes of boolean identity tokens,
     * so no caller may write into it.
     */
    byte[] _bytes0 = new byte[0];

    int CSIv2_SECURITY_POLICY            = 0x4A420001;

    static final String GSS_EXPORTED_NAME_OID = "1.3.6.1.5.6.4";
    static final ObjectIdentifier GSS_EXPORTED_NAME_OBJID = new ObjectIdentifier(GSS_EXPORTED_NAME_OID);

    static final String GSS_SCOPED_USERNAME_OID = "2.23.130.1.2.1";
    static final ObjectIdentifier GSS_SCOPED_USERNAME_OBJID = new ObjectIdentifier(GSS_SCOPED_USERNAME_OID);

    int GSSUP_SUCCESS      = 0;
    int GSSUP_UNSPECIFIED  = 1;
    int GSSUP_NOUSER       = 2;
    int GSSUP_BADPASSWORD  = 3;
    int GSSUP_BADTARGET    = 4;

    static final String GSSUP_MECH_OID = "2.23.130.1.1.1";
    static final ObjectIdentifier GSSUP_MECH_OBJID = new ObjectIdentifier(GSSUP_MECH_OID);

    /**
     * Each SAS service context starts with one of these values; the parser rejects any other.
     */
    short EstablishContext          = 0;
    short CompleteEstablishContext  = 1;
    short ContextError              = 2;
    short MessageInContext          = 3;

}
