/*
 * Checks that ORB encodings survive a round trip in memory. An IOR with one IIOP profile goes
 * through its string form and through the PrintIOR dump. Request and reply headers are checked for
 * GIOP 1.0 to 1.2, then a Principal followed by other values, then a locate request answered with
 * a forward. Each test writes with the ORB's own output classes and reads back with the matching
 * input classes, using one client-only ORB set up before any test runs.
 */
package com.syrorio.jbroker.GIOP;

import static org.junit.Assert.*;

import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.PrincipalImpl;
import com.syrorio.jbroker.orb.Profile;
import com.syrorio.jbroker.tools.PrintIOR;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import org.junit.BeforeClass;
import org.junit.Test;

/** GIOP encodings written and read back in one process, without sockets. */
public class GiopCodecTest {
    private static ORB orb;
    /**
     * The object key shared by every profile built here, so tests can compare it after decoding.
     */
    private static final byte[] KEY = {1, 2, 3, 4, 5};

    @BeforeClass
    public static void clientOnlyORB() {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
        props.put("ORBClientOnly", "true");
        orb = (ORB) org.omg.CORBA.ORB.init(new String[0], props);
    }

    private static IOPProfile profile(int minor) {
        TaggedComponentList components = new TaggedComponentList();
        components.add(new CodeSetComponent(CodeSetComponent.ISO_8859_1, new int[] {0x05010001},
            CodeSetComponent.UTF_16, new int[0]));
        IOPProfile profile = new IOPProfile(orb, "127.0.0.1", 4711, KEY, components, false);
        // The minor version is set before createProfileData, so the encoded profile data matches
        // the requested minor.
        profile.minorVersion((byte) minor);
        profile.createProfileData();
        return profile;
    }

    private static IOR ior() {
        return new IOR(orb, "IDL:Test:1.0", new Profile[] {profile(2)});
    }

    @Test
    public void iorAndCodeSetsSurviveTheStringForm() {
        IOR ior = ior();
        // toString gives the stringified IOR and IOR.read parses it back; equality of the two IORs
        // is checked first, then each decoded field.
        IOR back = IOR.read(orb, ior.toString());
        assertEquals(ior, back);
        assertEquals("IDL:Test:1.0", back.repositoryId());
        IOPProfile profile = back.getIOPProfile();
        assertEquals("127.0.0.1", profile.host());
        assertEquals(4711, profile.port());
        assertArrayEquals(KEY, profile.objectKey());
        // The code-set component comes back as raw data and is decoded again here so that both
        // native sets can be checked.
        CodeSetComponent codeSets = new CodeSetComponent(profile.getComponent(TaggedComponent.TAG_CODE_SETS).data());
        assertEquals(CodeSetComponent.ISO_8859_1, codeSets.getNativeCharSet());
        assertEquals(CodeSetComponent.UTF_16, codeSets.getNativeWCharSet());
    }

    @Test
    public void printIORShowsProfileAndComponents() {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        PrintIOR.print(orb, ior().toString(), new PrintStream(text, true));
        String printed = text.toString();
        assertTrue(printed, printed.contains("Type Id  = IDL:Test:1.0"));
        assertTrue(printed, printed.contains("host       = 127.0.0.1"));
        assertTrue(printed, printed.contains("port       = 4711"));
        assertTrue(printed, printed.contains("TAG_CODE_SETS"));
    }

    @Test
    public void requestAndReplyHeadersOfEachVersion() {
        // For each GIOP 1.x minor from 0 to 2, a request header and a reply header go into one
        // stream, each followed by a body value, and are read back in the same order.
        for (int minor = 0; minor <= 2; minor++) {
            OutputStreamImpl out = new OutputStreamImpl(orb, (byte) 1, (byte) minor);
            RequestHeader request = RequestHeader.create("ping", profile(minor), true, null);
            request.write(out);
            out.write_long(42);
            // The reply reuses the request's id, which the reader must find again; USER_EXCEPTION
            // is only a header value here, and no exception body follows.
            ReplyHeader reply = ReplyHeader.create(request.requestId(), ReplyHeader.USER_EXCEPTION, 1, minor, null);
            reply.write(out);
            out.write_double(2.5);

            byte[] bytes = out.getBytes();
            // The reader is given the writer's byte order and version, so the headers and aligned
            // values such as the double are read at the offsets they were written to.
            InputStreamImpl in = new InputStreamImpl(orb, bytes, bytes.length, out.byteOrder(), (byte) 1, (byte) minor);
            RequestHeader readRequest = RequestHeader.read(in, 1, minor);
            assertEquals(request.requestId(), readRequest.requestId());
            assertEquals("ping", readRequest.operation());
            assertTrue(readRequest.responseExpected());
            assertArrayEquals(KEY, readRequest.objectKey());
            assertEquals(42, in.read_long());
            ReplyHeader readReply = ReplyHeader.read(in, 1, minor);
            assertEquals(request.requestId(), readReply.requestId());
            assertEquals(ReplyHeader.USER_EXCEPTION, readReply.replyStatus());
            assertEquals(2.5, in.read_double(), 0);
        }
    }

    @Test
    public void principalAndHighOctetsReadBack() throws Exception {
        PrincipalImpl principal = new PrincipalImpl();
        principal.name(new byte[] {1, 2, 3});
        OutputStreamImpl out = new OutputStreamImpl(orb, (byte) 1, (byte) 2);
        out.write_Principal(principal);
        out.write_long(42);
        // 0xFF is -1 as a Java byte; read() must return it as the unsigned value 255.
        out.write_octet((byte) 0xFF);
        byte[] bytes = out.getBytes();
        InputStreamImpl in = new InputStreamImpl(orb, bytes, bytes.length, out.byteOrder(), (byte) 1, (byte) 2);
        assertArrayEquals(new byte[] {1, 2, 3}, in.read_Principal().name());
        assertEquals(42, in.read_long());
        assertEquals(255, in.read());
    }

    @Test
    public void locateRequestAnsweredWithForward() throws Exception {
        IOR ior = ior();
        ClientLocateRequest request = new ClientLocateRequest(orb, profile(2));
        // The header is marshalled before write puts the whole message onto the byte stream.
        request.marshalHeader();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        request.write(wire);
        byte[] bytes = wire.toByteArray();

        // The server side is rebuilt from the raw bytes, taking the byte order from the message
        // header.
        ServerLocateRequest served = new ServerLocateRequest(orb, bytes, MessageHeader.getEndian(bytes));
        assertArrayEquals(KEY, served.header().objectKey());
        ServerLocateResponse response = (ServerLocateResponse) served.createForwardReply(ior);
        wire.reset();
        response.write(wire);
        bytes = wire.toByteArray();

        ClientLocateResponse answer = new ClientLocateResponse(orb, bytes, MessageHeader.getEndian(bytes));
        assertEquals(request.requestId(), answer.requestId());
        assertEquals(LocateReplyHeader.OBJECT_FORWARD, answer.header().replyStatus());
        // The forwarded IOR is read from the locate reply body and must equal the IOR passed to
        // createForwardReply.
        assertEquals(ior, IOR.read(orb, answer));
    }
}
