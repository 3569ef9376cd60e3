/*
 * Writes an InvalidDestinationException through JMSExceptionHelper into a CORBA output stream and
 * reads it back from that stream's input view. It then checks that the subclass, the message and
 * the error code all come through.
 */
package javax.jms;

import static org.junit.Assert.*;

import java.util.Properties;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.OutputStream;

/** A JMSException reply's body: the exception travels by value with its error code. */
public class JMSExceptionHelperTest {
    @Test
    public void errorCodeAndMessageSurvive() {
        Properties props = new Properties();
        // The ORB only serves here to create the marshalling stream.
        props.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
        props.put("ORBClientOnly", "true");
        ORB orb = ORB.init(new String[0], props);
        OutputStream out = orb.create_output_stream();
        JMSExceptionHelper.write(out, new InvalidDestinationException("no destination \"q\"", "JMQ-42"));
        JMSException back = JMSExceptionHelper.read(out.create_input_stream());
        assertEquals(InvalidDestinationException.class, back.getClass());
        assertEquals("no destination \"q\"", back.getMessage());
        assertEquals("JMQ-42", back.getErrorCode());
    }
}
