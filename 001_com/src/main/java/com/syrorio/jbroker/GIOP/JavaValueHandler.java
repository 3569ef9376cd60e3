/*
 * ValueHandler that carries a value as plain Java serialization: the serialized bytes go onto the
 * CORBA stream as a long length followed by that many octets, and reading reverses these steps.
 * Only writeValue and readValue work; every other method throws NO_IMPLEMENT.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.ORB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.SendingContext.RunTime;

public class JavaValueHandler implements ValueHandler {

    public JavaValueHandler() {
	super();
    }


    public void writeValue(OutputStream out, Serializable value) {
	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	byte[] bout_bytes = null;
	try {
	    // The stream's ORB must be the jbroker ORB so that remote objects inside the value can be
	    // replaced by their stubs.
	    JavaObjectOutputStream oos = new JavaObjectOutputStream(bout, (com.syrorio.jbroker.orb.ORB)out.orb());
	    oos.writeObject(value);
	    oos.close();
	} catch (Exception ex) {
	    // Any serialization failure is printed and then rethrown as MARSHAL.
	    ex.printStackTrace();
	    throw new MARSHAL("error while writing value object");
	}

	bout_bytes = bout.toByteArray();
	out.write_long(bout_bytes.length);
	out.write_octet_array(bout_bytes, 0, bout_bytes.length);
    }

    public Serializable readValue(InputStream in, int offset, Class clz,
				    String repid, RunTime run) {
	// offset, clz, repid and run are not consulted; the length prefix alone decides how many bytes
	// are read, and a negative length raises MARSHAL.
	int vallen = in.read_long();
	if (vallen < 0)
	    throw new MARSHAL("invalid value length");
	byte[] valbytes = new byte[vallen];
	in.read_octet_array(valbytes, 0, vallen);

	ByteArrayInputStream bin = new ByteArrayInputStream(valbytes);
	JavaObjectInputStream ois;
	try {
	    ois = new JavaObjectInputStream(bin);
	    Serializable value = (Serializable)ois.readObject();
	    ois.close();
	    return value;
	} catch (Exception ex) {
	    ex.printStackTrace();
	    throw new MARSHAL("error while reading value object");
	}
    }

    public String getRMIRepositoryID(Class clz) {
	throw new NO_IMPLEMENT();
    }

    public boolean isCustomMarshaled(Class clz) {
	throw new NO_IMPLEMENT();
    }

    public RunTime getRunTimeCodeBase() {
	throw new NO_IMPLEMENT();
    }

    public Serializable writeReplace(Serializable value) {
	throw new NO_IMPLEMENT();
    }
}
