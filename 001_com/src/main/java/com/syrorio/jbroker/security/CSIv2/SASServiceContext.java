/*
 * Builds and parses the SAS service context, whose data is an encapsulation that begins with a
 * message type. Each factory writes one message into an OutputEncapsulation and passes the bytes
 * to the constructor. The constructor parses them back, so sent and received instances both take
 * their fields from their own data. EstablishContext carries a context id, an authorization token
 * that is skipped, an identity token and a GSS initial context token. The other three messages
 * carry a context id plus status or flag fields.
 */
package com.syrorio.jbroker.security.CSIv2;

import com.syrorio.jbroker.GIOP.InputEncapsulation;
import com.syrorio.jbroker.GIOP.OutputEncapsulation;
import com.syrorio.jbroker.GIOP.ServiceContext;
import com.syrorio.jbroker.api.security.CSIv2.IdentityToken;
import com.syrorio.jbroker.api.security.CSIv2.InitialContextToken;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;

import java.io.ByteArrayOutputStream;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_PERMISSION;

/**
 *   A container for the CSIv2 SAS service context messages
 *   (EstablishContext, CompleteEstablishContext, ContextError and
 *   MessageInContext), which transfer IdentityToken and
 *   InitialContextToken objects. Unknown message types are rejected.
 */
public class SASServiceContext
    extends ServiceContext
    implements Constants
{
    /**
     * Only the fields of the parsed message type are set; all others keep their default values.
     */
    short _msgType;
    boolean _stateful;
    long _contextId;
    IdentityTokenImpl _identityToken;
    byte[] _initialCtxToken, _finalCtxToken;

    int _majorStatus, _minorStatus, _errorCode;
    boolean _discardCtx;

    private static final boolean _debug = false;

    public SASServiceContext(byte[] data)
    {
        // 15 is the SecurityAttributeService context id
        super(15, data);

        // The data is parsed without an ORB because the constructor receives only bytes.
        InputStream in = new InputEncapsulation(null, data);

        // The factories write the type with write_short and it is read back with read_ushort; both
        // give the same result for the four small values.
        _msgType = in.read_ushort();

        switch (_msgType)
        {
        case EstablishContext:
            _contextId = in.read_longlong();
            // Authorization elements are read only to move past them; their contents are
            // discarded.
            skipAuthorizationToken( in );
            _identityToken = IdentityTokenImpl.read( in );
            _initialCtxToken = readGSSToken( in );
            break;

        case CompleteEstablishContext:
            _contextId = in.read_longlong();
            _stateful = in.read_boolean();
            _finalCtxToken = readGSSToken( in );
            break;

        case ContextError:
            _contextId = in.read_longlong();
            _majorStatus = in.read_long();
            _minorStatus = in.read_long();
            // The error code sits in its own nested encapsulation, matching the startEncapsulation
            // and endEncapsulation pair in createContextError.
            boolean readEnc = in.startEncapsulation();
            _errorCode = in.read_long();
            in.endEncapsulation(readEnc);
            break;

        case MessageInContext:
            _contextId = in.read_longlong();
            _discardCtx = in.read_boolean();
        break;

        default:
          throw new NO_PERMISSION("bad SAS message type = " + _msgType);
        }
    }

    static SASServiceContext createEstablishContext(ORB orb,
            IdentityToken identToken,
            InitialContextToken ctxToken)
    {
        OutputStream out = new OutputEncapsulation(orb);

        out.write_short(EstablishContext);
        // Context id 0 and an authorization element count of 0 are written, and
        // skipAuthorizationToken reads this back as an empty list.
        out.write_ulonglong(0); // contextId
        out.write_long(0); // length of authorizationToken

        // The message layout always has an identity token field, so a missing token is sent as the
        // type-0 ABSENT token.
        if (identToken == null) identToken = IdentityTokenImpl.ABSENT;

        ((IdentityTokenImpl)identToken).write(out);

        // A missing initial context token is sent as length 0, which readGSSToken turns back into
        // the shared empty array.
        writeGSSToken(out, ctxToken != null ? ctxToken.getBytes() : Constants._bytes0);

      return
	new SASServiceContext(out.getBytes());
    }

    /**
     * This shared reply has context id 0 and an empty final token. It is built once when the class
     * loads, with no ORB.
     */
    static SASServiceContext SUCCESS = createCompleteEstablishContext(null, 0);

    static SASServiceContext createCompleteEstablishContext(ORB orb, long contextId) {
	return createCompleteEstablishContext(orb, contextId, Constants._bytes0);
    }

    static SASServiceContext createCompleteEstablishContext(ORB orb, long contextId, byte[] ctxToken)
    {
        OutputStream out = new OutputEncapsulation(orb);

        out.write_short( CompleteEstablishContext );
        out.write_ulonglong(contextId);
        // The stateful flag is always written as false.
        out.write_boolean(false);

        writeGSSToken(out, ctxToken);

      return new SASServiceContext(out.getBytes());
    }

    static SASServiceContext createContextError(ORB orb, long contextId,
        int majorStatus, int minorStatus, int errorCode)
    {
        OutputStream out = new OutputEncapsulation(orb);

        out.write_short( ContextError );
        out.write_ulonglong(contextId);

        out.write_long( majorStatus );
        out.write_long( minorStatus );

        // startEncapsulation returns a marker that must be passed back to endEncapsulation to
        // close the nested encapsulation.
        int writeEnc = out.startEncapsulation();
        out.write_long( errorCode );
        out.endEncapsulation(writeEnc);

      return new SASServiceContext(out.getBytes());
    }

    private static void writeGSSToken(OutputStream out, byte[] ctxToken)
    {
        out.write_long( ctxToken.length );
        out.write_octet_array( ctxToken, 0, ctxToken.length );
    }

    private static byte[] readGSSToken(InputStream in)
    {
        int length = in.read_long();

        // A zero length returns the shared empty array instead of allocating a new one.
        if (length == 0)

            return Constants._bytes0;

        else {
            return readOctets(in, length);
        }
    }

    /**
     * Reads length bytes in chunks of at most 4096 and rejects negative lengths with MARSHAL; for
     * example, 5000 is read as 4096 and then 904.
     */
    private static byte[] readOctets(InputStream in, int length)
    {
        if (length < 0)
            throw new MARSHAL("invalid octet sequence length = " + length);

        ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 4096));
        byte[] chunk = new byte[Math.min(length, 4096)];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            in.read_octet_array(chunk, 0, n);
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    private void skipAuthorizationToken(InputStream in)
    {
        // A zero or negative count reads nothing. Each element is a ulong type followed by a
        // length-prefixed octet sequence.
        int eltCount = in.read_long();

        for (int i=0; i<eltCount; i++) {
            in.read_ulong();
            readOctets(in, in.read_long());
        }
    }
}
