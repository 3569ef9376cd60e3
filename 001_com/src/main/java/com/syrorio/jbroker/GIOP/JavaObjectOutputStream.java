/*
 * Java serialization stream that writes each java.rmi.Remote object as its stub instead of the
 * object itself.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.ORB;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.Remote;

import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.portable.ObjectImpl;

public class JavaObjectOutputStream extends ObjectOutputStream {
    private final com.syrorio.jbroker.orb.ORB _orb;

    public JavaObjectOutputStream(OutputStream stream, com.syrorio.jbroker.orb.ORB orb) 
	   throws IOException {
	super(stream);
	// Without this call the stream never invokes replaceObject, so remote objects would be
	// serialized directly.
	enableReplaceObject(true);
	_orb = orb;
    }

    protected Object replaceObject(Object obj) 
	   throws IOException {
	// remote objects are written as their stubs
	if (obj instanceof Remote) {
	    obj = PortableRemoteObject.toStub((Remote)obj);
	    // The stub must be an ObjectImpl; it is handed to the ORB's getDelegate before being
	    // returned for writing.
	    _orb.getDelegate((ObjectImpl)obj);
	}
	return obj;
    }
}
