/*
 * Reads and writes Java serializable values on the ORB's CDR streams. Each value goes through a
 * custom object stream that is created on first use for a given CDR stream and then stored on it.
 * The remaining methods answer metadata questions from ClassDescriptor and ObvUtil. The static
 * loadClass resolves class names for the stream code, using a shared ObjectInputStream and the
 * native library that the static block loads before any native call.
 */
package com.syrorio.jbroker.GIOP.obv;

import com.syrorio.jbroker.GIOP.InputStreamImpl;
import com.syrorio.jbroker.GIOP.OutputStreamImpl;
import com.syrorio.jbroker.orb.LibJBroker;
import com.syrorio.jbroker.util.JavaVMUtil;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.PrivilegedExceptionAction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;

import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.SendingContext.RunTime;

/**
 * This object allows writing of value types.
 * It performs three operations that are used by ObjectInput/OutputStream
 * during io operations - read, write, and extracting the object's repository id.
 */

public class CDRValueHandler implements ValueHandler {

    /**
     * Gates the trace line that readValue prints before each read.
     */
    private static final boolean _debug      = false;
    /**
     * Throwaway ObjectInputStream built once in the static block; loadClass passes it to the
     * reflective or native loader as the stream argument.
     */
    private static       java.io.ObjectInputStream _ois;
    /**
     * When non-null, loadClass invokes this method reflectively on _ois and skips the native and
     * Class.forName paths.
     */
    private static       Method  _loadClass0Method;
    /**
     * Chooses between the one-argument stream constructors, wrapped in AccessController when a
     * security manager is installed, and the two-argument ones.
     */
    private static final boolean _isJava2    = JavaVMUtil.isPost11();

    // When true, classes are loaded through the native loadClass
    // rather than the loadClass0 method of java.io.ObjectInputStream.

    final static boolean _useNativeLibraryJava2 = true;

    static {
	// The native library must be loaded before the native loadClass below can be called.
	LibJBroker.loadLibrary();

	// Initialize the objectInputStream
	try {
	    // Creating the ObjectOutputStream writes a serialization stream header into baos, and the
	    // ObjectInputStream constructor reads that header back, so it would fail on an empty
	    // array. A failure is only printed and leaves _ois null.
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    new java.io.ObjectOutputStream(baos);
	    _ois = new java.io.ObjectInputStream(new ByteArrayInputStream(baos.toByteArray()));

	} catch (Exception e) { e.printStackTrace(); }

	if (_isJava2) {
	    // the native loadClass is used
	}
    }
    private static native Class loadClass( Class clazz, java.io.ObjectInputStream _ois, Class type, String name ) throws ClassNotFoundException;

    /**
     * The object stream is created lazily and stored on the OutputStreamImpl, so every later value
     * written to the same CDR stream shares it. out must be an OutputStreamImpl, or the cast
     * throws ClassCastException.
     */
    public void writeValue(OutputStream out, Serializable value) {

	ObjectOutputStream os;
	OutputStreamImpl impl = (OutputStreamImpl)out;

	os = (ObjectOutputStream)impl.getObjectOutputStream();
	if( os == null ) {
	    try {
		if (_isJava2) {
		    os = (System.getSecurityManager() == null)? new ObjectOutputStream( impl ) : 
			(ObjectOutputStream) AccessController.doPrivileged( 
				 new PrivilegedExceptionAction() {
				     public Object _run() throws Exception {
					 return  new ObjectOutputStream( impl );
				     }
				 }
				 );
		} else {
		    os = new ObjectOutputStream( impl, null );
		}
	    }
	    catch( Exception exc ) {
		// Any construction failure, including one inside doPrivileged, surfaces as a CORBA MARSHAL
		// exception.
		throw new org.omg.CORBA.MARSHAL( "unable to create CDR Object Stream" );
	    }
	    impl.setObjectOutputStream( os );
	}

	try {
	    os.writeObjectInternal( value );
	}
	catch( IOException exc ) {
	    exc.printStackTrace();
	    // IOException is printed and rethrown as MARSHAL, keeping its message.
	    throw new MARSHAL( exc.getMessage() );
	}

	return;
    }

    /**
     * Mirrors writeValue: it creates or reuses the ObjectInputStream stored on the InputStreamImpl
     * and hands clazz and codebase to readObjectInternal. Both IOException and
     * ClassNotFoundException become MARSHAL.
     */
    public Serializable readValue(InputStream in, int offset, Class clazz, String repository_id, RunTime codebase) {
	
	ObjectInputStream ois;
	InputStreamImpl impl = (InputStreamImpl)in;

	ois = (ObjectInputStream)impl.getObjectInputStream();
	if( ois == null ) {
	    try {
		if (_isJava2) {
		    ois = (System.getSecurityManager() == null)? new ObjectInputStream( impl ) : 
			(ObjectInputStream) AccessController.doPrivileged(
				    new PrivilegedExceptionAction() {
					public Object _run() throws Exception {
					    return  new ObjectInputStream( impl );
					}
				    }
				    );
		} else {
		    ois = new ObjectInputStream( impl, null );
		}
	    }
	    catch( Exception exc ) {
		throw new org.omg.CORBA.MARSHAL( "unable to create CDR Object Stream" );
	    }
	    impl.setObjectInputStream( ois );
	}
	if( _debug ) {
	    System.out.println( "Reading " + clazz );
	}
	try {
	    return ois.readObjectInternal( clazz, codebase );
	}
	catch( IOException exc ) {
	    exc.printStackTrace();
	    throw new MARSHAL( exc.getMessage() );
	}
	catch( ClassNotFoundException exc ) {
	    exc.printStackTrace();
	    throw new MARSHAL( exc.getMessage() );
	}
    }

    public String getRMIRepositoryID(Class clazz) {
	return ObvUtil.getRepositoryId( clazz );
    }

    /**
     * True when the class defines writeObject or is Externalizable, for example an Externalizable
     * class without writeObject.
     */
    public boolean isCustomMarshaled(Class clazz) {
	ClassDescriptor desc = ClassDescriptor.lookup( clazz );

	if( desc.hasWriteObject() ||
	    desc.isExternalizable() ) {
	    return true;
	}
	else {
	    return false;
	}
    }

    public RunTime getRunTimeCodeBase() {
	// Always throws, so callers cannot obtain a code base from this handler.
	throw new NO_IMPLEMENT();
    }

    public Serializable writeReplace(Serializable value) {
	// Looks up the descriptor of the runtime class, so a null value fails at getClass.
	ClassDescriptor desc = ClassDescriptor.lookup( value.getClass() );
	return desc.writeReplace( value );
    }

    /**
     * Replacement for Class.forName.  This method uses the loadClass0 method of
     * java.io.ObjectInputStream if it is available, otherwise the native loadClass
     * on pre-1.4 VMs when cl is given, and Class.forName in all other cases.
     * 
     * @param cl The class whose loader may be used to load the code.
     * @param className A String containing the class to be found.
     * @return Class that was loaded.
     * @throws ClassNotFoundException If we were not able to load the class.
     */
    public static Class loadClass( Class cl, String className ) throws ClassNotFoundException {
	// If a target exception occurs, it is unwrapped so callers see the original
	// ClassNotFoundException; any other cause is converted to one, keeping its message.
	if( _loadClass0Method != null ) {
	    try {
		return (Class)_loadClass0Method.invoke( _ois, 
							new Object[] {    ( cl != null ) ? cl : null,    className } ); 
	    }
	    catch( InvocationTargetException exc ) {
		Throwable cause = exc.getTargetException();
		if (cause instanceof ClassNotFoundException){
		    throw (ClassNotFoundException) cause;
		}
		else {
		    throw new ClassNotFoundException(cause.getMessage());
		}
	    }
	    catch( IllegalAccessException exc ) {
		throw new ClassNotFoundException(exc.getMessage());
	    }
	}
	else {
	    // The native loader is used only when a class is given on a VM that is not after 1.3;
	    // objectInputStreamClass is filled on first use.
	    if( cl != null &&
		! JavaVMUtil.isPost13() ) {
		return loadClass( ((objectInputStreamClass == null) ? (objectInputStreamClass = classForName("java.io.ObjectInputStream")) : objectInputStreamClass), _ois, cl, className );
	    }
	    else {
		return Class.forName( className );
	    }
	}
    }

	/**
	 * Lazily cached Class objects, shared with LoadClass0Action.
	 */
	static Class objectInputStreamClass;
	static Class classClass;
	static Class stringClass;

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, since only core class names are
	 * passed here.
	 */
	static Class classForName(String className) {
	    try { 
		return Class.forName(className);
	    } catch (ClassNotFoundException e) { 
		throw new NoClassDefFoundError(e.getMessage());
	    }
	}

    // Makes java.io.ObjectInputStream's loadClass0 method accessible and returns it, or null.
    static class LoadClass0Action implements PrivilegedAction {

			    public Object run() {
				Method method = null;
				try { 
				    // A missing loadClass0(Class, String) makes getDeclaredMethod throw, which
				    // lands in the catch and returns null.
				    method = ((CDRValueHandler.objectInputStreamClass == null) ? (CDRValueHandler.objectInputStreamClass = CDRValueHandler.classForName("java.io.ObjectInputStream")) : CDRValueHandler.objectInputStreamClass).getDeclaredMethod("loadClass0",
											    							new Class[] {(CDRValueHandler.classClass == null) ? (CDRValueHandler.classClass = CDRValueHandler.classForName("java.lang.Class")) : CDRValueHandler.classClass, 
																							     (CDRValueHandler.stringClass == null) ? (CDRValueHandler.stringClass = CDRValueHandler.classForName("java.lang.String")) : CDRValueHandler.stringClass});
				    // Lets Method.invoke reach a method declared on another class even if it is
				    // not public.
				    method.setAccessible(true);
				} catch (Exception e) {
				    e.printStackTrace();
				} 
				return method;
			    }
    }
}
