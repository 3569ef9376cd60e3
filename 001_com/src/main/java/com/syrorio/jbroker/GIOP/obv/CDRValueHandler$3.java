package com.syrorio.jbroker.GIOP.obv;

import java.lang.reflect.Method;
import java.security.PrivilegedAction;

class CDRValueHandler$3 implements PrivilegedAction {

			    public Object run() {
				Method method = null;
				try { 
				    method = ((CDRValueHandler.objectInputStreamClass == null) ? (CDRValueHandler.objectInputStreamClass = CDRValueHandler.classForName("java.io.ObjectInputStream")) : CDRValueHandler.objectInputStreamClass).getDeclaredMethod("loadClass0",
											    							new Class[] {(CDRValueHandler.classClass == null) ? (CDRValueHandler.classClass = CDRValueHandler.classForName("java.lang.Class")) : CDRValueHandler.classClass, 
																							     (CDRValueHandler.stringClass == null) ? (CDRValueHandler.stringClass = CDRValueHandler.classForName("java.lang.String")) : CDRValueHandler.stringClass});
				    method.setAccessible(true);
				} catch (Exception e) {
				    e.printStackTrace();
				} 
				return method;
			    }
}
