/*
 * Java deserialization stream whose class lookup falls back to the thread context class loader
 * when the default lookup fails.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.util.ClassUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

public class JavaObjectInputStream extends ObjectInputStream {
    public JavaObjectInputStream(InputStream stream) 
		throws IOException, StreamCorruptedException {
	super(stream);
    }

    protected Class resolveClass(ObjectStreamClass desc) 
		throws IOException, ClassNotFoundException {
	Class refClass = null;
	try {
	    refClass = super.resolveClass(desc);
	} catch (ClassNotFoundException cnf) {
	    // A failed default lookup is retried by name through the context loader; a null result
	    // there still ends in ClassNotFoundException.
	    refClass = ClassUtil.loadClassFromContextClassLoader(desc.getName());
	}
	if (refClass == null) throw new ClassNotFoundException(desc.getName());
	return refClass;
    }
}
