/*
 * Builds CSIv2 structures through the SecurityCurrentImpl of a client-only ORBLite shared by the
 * class. Each is encoded into an OutputEncapsulation and decoded with TaggedComponent.read or
 * ServiceContext.read. The tests check that re-encoding gives the same bytes and that the decoded
 * fields match what was built. The mechanism list is built for a client-auth policy with SAS
 * required and not required. The service context is built as establish-context, context-error and
 * success messages.
 */
package com.syrorio.jbroker.security.CSIv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.jbroker.GIOP.InputEncapsulation;
import com.syrorio.jbroker.GIOP.OutputEncapsulation;
import com.syrorio.jbroker.GIOP.ServiceContext;
import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.api.security.CSIv2.ClientAuthInfo;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CSIv2 mechanism list component and the SAS service context written to bytes, read back
 * the way IORs and requests are read, and written again.
 */
public class CSIv2CodecTest {
    /** DER of the GSSUP mechanism OID 2.23.130.1.1.1 */
    static final byte[] GSSUP_OID = {0x06, 0x06, 0x67, (byte) 0x81, 0x02, 0x01, 0x01, 0x01};
    /**
     * Set once in startORB and used by the helpers and both tests.
     */
    static ORB _orb;
    static SecurityCurrentImpl _current;

    @BeforeClass
    public static void startORB() throws Exception {
        Properties p = new Properties();
        p.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
        _orb = (ORB) org.omg.CORBA.ORB.init(new String[] {"-ORBClientOnly", "true"}, p);
        // Cast to the implementation class for createSecurityPolicy, createIdentityToken and
        // createInitialContextToken.
        _current = (SecurityCurrentImpl) _orb.resolve_initial_references("SecurityCurrent");
    }

    @AfterClass
    public static void stopORB() {
        _orb.shutdown(true);
    }

    /**
     * Each call encodes into a fresh encapsulation, so the same helper yields the original bytes
     * and the re-encoded bytes for comparison.
     */
    static byte[] bytes(TaggedComponent tc) {
        OutputStream out = new OutputEncapsulation(_orb);
        tc.write(out);
        return out.getBytes();
    }

    static byte[] bytes(ServiceContext sc) {
        OutputStream out = new OutputEncapsulation(_orb);
        sc.write(out);
        return out.getBytes();
    }

    @Test
    public void mechanismListComponentRoundTrip() throws Exception {
        // Runs for both values of the flag; the decoded mechanism must echo it in requiresSAS and
        // in requires, 64 when required and 0 otherwise.
        for (boolean required : new boolean[] {true, false}) {
            CSIv2TaggedComponent tc = ((SecurityPolicyImpl) _current.createSecurityPolicy(null,
                new ClientAuthInfo("R", required), true)).getCSIv2TaggedComponent();
            byte[] b = bytes(tc);
            CSIv2TaggedComponent read = (CSIv2TaggedComponent) TaggedComponent.read(new InputEncapsulation(_orb, b));
            // Byte equality after reading and writing again shows the reader keeps everything the
            // writer emitted.
            assertArrayEquals(b, bytes(read));

            assertFalse(read.stateful());
            assertEquals(1, read.getMechanismList().length);
            CompoundSecurityMech mech = read.getMechanismList()[0];
            assertEquals("R", mech.getRealm());
            assertNull(mech.getTLSTaggedComponent());
            assertEquals(34, mech.getTaggedComponent().id());
            assertTrue(mech.supportsClientAuth());
            assertEquals(required, mech.requiresSAS());
            assertEquals(required ? 64 : 0, mech.requires());
            assertTrue(mech.supportsIdentityAssertion());
            assertEquals(15, mech.getSAS_ContextSec().identityTokenTypes());
            assertArrayEquals(GSSUP_OID, mech.getAS_ContextSec().mechanismOID());
            assertArrayEquals(GSSUP_OID, mech.getSAS_ContextSec().getNamingMechanisms()[0]);
        }
    }

    @Test
    public void sasServiceContextRoundTrip() throws Exception {
        // An identity token for bob and an initial context token for alice with her password, both
        // in realm "R".
        SASServiceContext est = SASServiceContext.createEstablishContext(_orb,
            _current.createIdentityToken("bob", "R"), _current.createInitialContextToken("alice", "secret", "R"));
        byte[] b = bytes(est);
        SASServiceContext read = (SASServiceContext) ServiceContext.read(new InputEncapsulation(_orb, b));
        assertArrayEquals(b, bytes(read));
        assertEquals(0, read._msgType);
        assertEquals(0L, read._contextId);
        assertEquals(2, read._identityToken.getType());
        assertEquals("bob", read._identityToken.getUser());
        assertEquals("R", read._identityToken.getRealm());
        assertEquals(0x60, read._initialCtxToken[0]);
        // Parsing the raw token gives back user, password and realm, shown as user/password@realm.
        InitialContextTokenImpl ict = new InitialContextTokenImpl(_orb, read._initialCtxToken);
        assertEquals("alice/secret@R", ict.toString());

        read = (SASServiceContext) ServiceContext.read(new InputEncapsulation(_orb,
            bytes(SASServiceContext.createContextError(_orb, 5, 1, 1, 3))));
        assertEquals(2, read._msgType);
        assertEquals(5L, read._contextId);
        assertEquals(3, read._errorCode);

        // SUCCESS is a shared constant; decoding it must give message type 1 and a context that is
        // not stateful.
        read = (SASServiceContext) ServiceContext.read(new InputEncapsulation(_orb, bytes(SASServiceContext.SUCCESS)));
        assertEquals(1, read._msgType);
        assertFalse(read._stateful);
    }
}
