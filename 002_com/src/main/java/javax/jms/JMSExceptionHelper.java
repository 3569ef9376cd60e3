/*
 * Marshals JMSException over CORBA streams as a repository id string followed by the exception
 * written as a value type, so read and write must stay symmetric. The TypeCode and Any operations
 * are not supported and throw NO_IMPLEMENT.
 */
package javax.jms;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

public final class JMSExceptionHelper {
    public static final boolean _debug = false;
    
    public JMSExceptionHelper() {
    }

    public static String id() {
        return "IDL:javax/jms/JMSEx:1.0";
    }

    public static JMSException read(InputStream istream) {
        org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream)istream;
        // A stream whose leading string differs from id() is rejected with MARSHAL before any
        // value is read.
        if (!in.read_string().equals(id()))
            throw new MARSHAL("repository id mismatch");
        // Looks up the JMSException Class once and caches it in the static field.
        return (JMSException)in.read_value(((class$javax$jms$JMSException == null) ? (class$javax$jms$JMSException = loadClass("javax.jms.JMSException")) : class$javax$jms$JMSException));
    }

    public static void write(OutputStream ostream, JMSException value) {
        org.omg.CORBA_2_3.portable.OutputStream out = (org.omg.CORBA_2_3.portable.OutputStream)ostream;
        out.write_string(id());
        out.write_value(value);
    }

    public static TypeCode type() {
        throw new NO_IMPLEMENT();
    }

    public static void insert(Any any, JMSException value) {
        throw new NO_IMPLEMENT();
    }

    public static JMSException extract(Any any) {
        throw new NO_IMPLEMENT();
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns a missing class into an Error, so callers need not handle a checked exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class class$javax$jms$JMSException; // cache of Class objects
}
