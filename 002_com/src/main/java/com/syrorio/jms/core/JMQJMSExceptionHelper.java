/*
 * Marshals JMQJMSException over CORBA streams. write puts the repository id string followed by the
 * exception as a value type, and read expects them in that same order, rejecting a different id
 * with MARSHAL. The TypeCode and Any operations are not provided and throw NO_IMPLEMENT.
 */
package com.syrorio.jms.core;

public final class JMQJMSExceptionHelper {
    /**
     * Set on the first read by loadClass and reused on later reads.
     */
    static Class jmqJmsExceptionClass;
    ///////////////////////////////////////////////////
    //                                               //        
    //  Public Methods                               //
    //                                               //
    ///////////////////////////////////////////////////

    public static String id() {
        return "IDL:javax/jms/JMSEx:1.0";
    }

    public static com.syrorio.jms.core.JMQJMSException
    read(org.omg.CORBA.portable.InputStream in) {
        org.omg.CORBA_2_3.portable.InputStream iss = (org.omg.CORBA_2_3.portable.InputStream)in;
        java.lang.String repository = null;
        // The id is read first so that a stream written for a different type fails before the
        // value is decoded.
        repository = in.read_string();
        if (! repository.equals(id()))
            throw new org.omg.CORBA.MARSHAL("repository id mismatch");
        // The class argument tells read_value which Java type to decode into; the result is then
        // cast to JMQJMSException.
        return (com.syrorio.jms.core.JMQJMSException)iss.read_value(jmqJmsExceptionClass==null?(jmqJmsExceptionClass = loadClass("com.syrorio.jms.core.JMQJMSException")):jmqJmsExceptionClass);
    }

    public static void write(org.omg.CORBA.portable.OutputStream out, com.syrorio.jms.core.JMQJMSException value) {
        org.omg.CORBA_2_3.portable.OutputStream oss = (org.omg.CORBA_2_3.portable.OutputStream) out;
        oss.write_string(id());
        oss.write_value(value);
    }
   ///////////////////////////////////////////////////
    //                                               //        
    // Method Not Implemented                        //
    //                                               //
    ///////////////////////////////////////////////////

    public static org.omg.CORBA.TypeCode type() {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    } 

    public static void insert(org.omg.CORBA.Any any,
                              com.syrorio.jms.core.JMQJMSException letter) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }
   
    public static com.syrorio.jms.core.JMQJMSException extract(org.omg.CORBA.Any any) {
        throw new org.omg.CORBA.NO_IMPLEMENT();
    }

    static Class loadClass( String name ) {       
        try {
           return Class.forName( name );
        } catch ( ClassNotFoundException e ) {
           // A missing class is rethrown as NoClassDefFoundError, an Error, so callers need not
           // declare a checked exception.
           throw new NoClassDefFoundError( e.getMessage() );
        }
    }
}
