/*
 * Looks up java.io.ObjectInputStream's declared method allocateNewObject(Class, Class) by
 * reflection, makes it accessible and returns it from run, for use as a privileged action. The two
 * Class objects come from static caches in this package's ObjectInputStream, filled on first use.
 * Any failure is printed and run returns null.
 */
package com.syrorio.jbroker.GIOP.obv;

import java.lang.reflect.Method;
import java.security.PrivilegedAction;

class AllocateNewObjectAction implements PrivilegedAction {
    public Object run() {
	Method m = null;
	try {
            m = (ObjectInputStream.objectInputStreamClass == null ? ObjectInputStream.objectInputStreamClass = ObjectInputStream.classForName("java.io.ObjectInputStream") : ObjectInputStream.objectInputStreamClass).getDeclaredMethod(
		"allocateNewObject",
		new Class[]{
		    ObjectInputStream.classClass == null ? ObjectInputStream.classClass = ObjectInputStream.classForName("java.lang.Class") : ObjectInputStream.classClass,
		    ObjectInputStream.classClass == null ? ObjectInputStream.classClass = ObjectInputStream.classForName("java.lang.Class") : ObjectInputStream.classClass
		});
	    m.setAccessible(true);
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	return m;
    }
}
