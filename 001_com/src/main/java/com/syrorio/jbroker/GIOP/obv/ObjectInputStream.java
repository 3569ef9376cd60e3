/*
 * Reads Java-serialized objects from a CORBA ORB input stream. The java.io.ObjectInputStream read
 * methods are redirected to the ORB stream's typed reads. readObjectInternal rebuilds a value by
 * allocating it through allocateNewObject, then reading each class level's fields from the root
 * class down. While a level is read, _currentObject, _currentClass and _currentClassDesc name the
 * object and that level, so defaultReadObject and readFields only work when called from inside
 * that window. Nested reads save and restore these fields, and the first failure at any depth is
 * kept and rethrown by each failing enclosing level.
 */
package com.syrorio.jbroker.GIOP.obv;

import com.syrorio.jbroker.GIOP.InputStreamImpl;
import com.syrorio.jbroker.orb.LibJBroker;
import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.JavaVMUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.InvalidObjectException;
import java.io.NotActiveException;
import java.io.NotSerializableException;
import java.io.ObjectInputValidation;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.SendingContext.RunTime;

public class ObjectInputStream extends java.io.ObjectInputStream
{
    /**
     * The ORB stream that every read of this class goes to; wire offsets of the objects read are
     * registered with it as well.
     */
    private InputStreamImpl		_orbIS;
    private final static boolean	_debug = false;
    private final static boolean 	_isJava2 = JavaVMUtil.isPost11();
    /**
     * When set, initNewObject allocates through this method by reflection; while null it calls the
     * native allocateNewObject instead.
     */
    private static Method		_allocateNewObjectMethod;
    /**
     * Nesting depth of readObjectInternal calls; the recorded abort exceptions are cleared only
     * when a failing call finishes at depth 0.
     */
    private int				_recursionDepth = 0;
    /**
     * Object currently being filled in; it and _currentClassDesc must both be non-null for
     * defaultReadObject, readFields and defaultReadObjectDelegate to work.
     */
    private Serializable		_currentObject;
    private Class			_currentClass;
    /**
     * Descriptor of the class level whose fields are read next; readObjectFields moves it from the
     * root class down to the object's own class.
     */
    private ClassDescriptor	_currentClassDesc;
    /**
     * Holds the first IOException or ClassNotFoundException raised at any depth; once either field
     * is set neither is overwritten, so a later failure further out rethrows the original cause.
     */
    private IOException		_abortIOException = null;
    private ClassNotFoundException	_abortClassNotFoundException = null;
    private Object                      _readObjectArglist[] = new Object[]{this};

    static {
	if (_isJava2) {
	}

	// The native methods below need this library, and class initialization loads it before any of
	// them can be called.
	LibJBroker.loadLibrary();
    }
    
    /* prototypes for native methods */

    private static native void setBoolean	(Object target, long offset, boolean val);
    /**
     * Like setBoolean above, each setter stores val into target at the given field offset, which
     * inputClassFields takes from FieldDescriptor.getFieldId.
     */
    private static native void setByte		(Object target, long offset, byte val);
    private static native void setChar		(Object target, long offset, char val);
    private static native void setDouble	(Object target, long offset, double val);
    private static native void setFloat		(Object target, long offset, float val);
    private static native void setInt		(Object target, long offset, int val);
    private static native void setLong		(Object target, long offset, long val);
    private static native void setObject	(Object target, long offset, Object val);
    private static native void setShort		(Object target, long offset, short val);

    /**
     * Native allocation used when _allocateNewObjectMethod is null; initNewObject passes the
     * object's class, the class chosen to initialize it, java.io.ObjectInputStream as streamClass
     * and whether the VM is post-1.3.
     */
    private static native Object allocateNewObject(Class streamClass, Class targetClass, Class allocClass, boolean post13) throws InstantiationException, IllegalAccessException;

    /**
     * Used by defaultReadObjectDelegate to raise a caught IOException from a method that declares
     * no checked exceptions.
     */
    private static native void throwException(Throwable textt);

    /**
     * Create a new object input stream reading from orbIS.
     */
    public ObjectInputStream(InputStreamImpl orbIS)
	throws IOException, StreamCorruptedException
    {
        // The implicit super() is the protected no-argument java.io.ObjectInputStream constructor,
        // which makes the JDK's readObject call readObjectOverride; under a security manager it
        // needs the enableSubclassImplementation permission.
        _orbIS = orbIS;
    }

    public ObjectInputStream(InputStreamImpl orbIS, InputStream in)
	throws IOException, StreamCorruptedException
    {
	// The JDK constructor calls readStreamHeader, which reads nothing here, before _orbIS is
	// assigned; readObject on a stream built this way follows the JDK's own path, not
	// readObjectOverride.
	super(in);
        _orbIS = orbIS;
    }

    /**
     * Return its contained orb input stream.
     */
    public InputStreamImpl getOrbInputStream() {
	return _orbIS;
    }

    /*
     * overrides ObjectInputStream#readObjectOverride.
     */
    protected Object readObjectOverride()
	throws OptionalDataException, ClassNotFoundException, IOException
    {
	// Each top-level readObject yields whatever the ORB stream decodes as an abstract interface.
	return _orbIS.read_abstract_interface();
    }

    /*
     * overrides ObjectInputStream#readUnshared, which would use the JDK's
     * own stream state.
     */
    public Object readUnshared()
	throws IOException, ClassNotFoundException
    {
	// Delegating to readObject makes an unshared read behave exactly like a shared one.
	return readObject();
    }

    /*
     * was sun.io.ObjectInputStreamDelegate#readObjectDelegate, which the JDK no longer calls.
     */
    public Object readObjectDelegate() {
	return _orbIS.read_value();
    }

    /*
     * was sun.io.ObjectInputStreamDelegate#defaultReadObjectDelegate, which the JDK no longer calls.
     *
     */
    public void defaultReadObjectDelegate() {
	// Reads the same fields as defaultReadObject, but any IOException, including
	// NotActiveException, leaves through the native throwException.
	try {
	    if (_currentObject != null && _currentClassDesc != null) {
		FieldDescriptor[] fields = _currentClassDesc.getFields();
		if (fields.length > 0) {
		    if (_isJava2) {
		    }
		    inputClassFields(_currentObject, _currentClass, fields);
		}
	    }
	    else {
		throw new NotActiveException("defaultReadObject");
	    }
	}
	catch(IOException e) {
	    throwException(e);
	}
    }

    /*
     * was sun.io.ObjectInputStreamDelegate#enableResolveObjectDelegate, which the JDK no longer calls.
     *
     */
    public boolean enableResolveObjectDelegate(boolean enable)
    {
	// Always throws, whatever enable is.
	throw new INTERNAL("unexpected call to enableResolveObjectDelegate");
    }

    /*
     * overrides ObjectInputStream#resolveClass.
     */
    protected Class resolveClass(ObjectStreamClass desc)
	throws IOException, ClassNotFoundException
    {
	Class result = null;
	try {
	    result = super.resolveClass(desc);
        }
	catch (ClassNotFoundException e) {
	    // The thread context class loader is tried only when the default lookup throws
	    // ClassNotFoundException; a null result from it becomes ClassNotFoundException below.
	    result = ClassUtil.loadClassFromContextClassLoader(desc.getName());
        }
	if (result == null) {
	    throw new ClassNotFoundException(desc.getName());
        }
        return result;
    }

    /*
     * traverse the class hierarchy and read in the valuetype elements.
     */
    Serializable readObjectInternal(Class type, RunTime sendingContext)
	throws IOException, ClassNotFoundException
    {
	Serializable result = null;
	// The caller's current object and descriptor are saved so a nested value read from inside a
	// readObject method leaves the enclosing level intact.
	Serializable saveCurrentObject = _currentObject;
	ClassDescriptor saveCurrentClassDesc = _currentClassDesc;
	_recursionDepth++;
	try {
	    // check the special cases where the class is 
	    // 1.) Class or 2.) Array or 3.) ObjectStreamClass.
	    if (checkSpecialCases(type)) {
		// The return value is taken before finally restores the saved _currentObject, so the
		// object set by checkSpecialCases is what is returned.
		return _currentObject;
	    } else {
		_currentClassDesc = ClassDescriptor.lookup(type);
		// The offset is taken before reading so a readResolve replacement can be registered where
		// the original began.
		int offset = _orbIS.getWireOffset();
		_currentObject = readNewObject(type, _currentClassDesc);
		result = _currentObject;
		_currentObject = (Serializable)_currentClassDesc.readResolve((Object)_currentObject);

		// Example: if readResolve turns the read instance A into B, B is registered at A's
		// starting offset, so later indirections to that offset give B.
		if (result != _currentObject) {
		    _orbIS.assignWireOffset(_currentObject, offset);
		    result = _currentObject;
		}
		return result;
	    }
	}
	catch (IOException e) {
	    // Nothing is rethrown inside the catch; the exception is only recorded if it is the first,
	    // and the code after finally throws the recorded one.
	    if (_abortIOException == null &&
		_abortClassNotFoundException == null)
	    {
		_abortIOException = e;
	    }
	}
	catch (ClassNotFoundException e) {
	    if (_abortIOException == null &&
		_abortClassNotFoundException == null)
	    {
		_abortClassNotFoundException = e;
	    }
	}
	finally {
	    _recursionDepth--;
	    _currentObject = saveCurrentObject;
	    _currentClassDesc = saveCurrentClassDesc;
	    // _currentClass is recomputed from the restored descriptor, since readNewObject overwrote
	    // it for the nested object.
	    _currentClass = _currentClassDesc != null ? 
		_currentClassDesc.forClass() : null;
	}
	// Reached only when this level caught an exception, since both successful paths return inside
	// try. Example: an inner level records a ClassNotFoundException and throws it; the outer level
	// catches it, records nothing new and rethrows that same exception. Only at depth 0 is the
	// record cleared.
	IOException postponedAbortIO = _abortIOException;
	if (_recursionDepth == 0) _abortIOException = null;
	if (postponedAbortIO != null) throw postponedAbortIO;

	ClassNotFoundException postponedAbortClassNotFound = 
	    _abortClassNotFoundException;
	if (_recursionDepth == 0) _abortClassNotFoundException = null;
	if (postponedAbortClassNotFound != null) 
	    throw postponedAbortClassNotFound;
	return result;
    }
    
    /*
     * check the special cases where the class is 
     * 1.) Class or 2.) Array or 3.) ObjectStreamClass.
     */
    private boolean checkSpecialCases(Class type)
	throws IOException, ClassNotFoundException, StreamCorruptedException
    {
	// Class is final, so this branch is taken only for java.lang.Class itself.
	if ((classClass == null ? classClass = classForName("java.lang.Class") : classClass).isAssignableFrom(type)) {
	    // a format is as follows:
	    // first an indirection to the already transferred
	    // class is sent. The next value is the CORBA repository id
	    int typeOffset = _orbIS.getWireOffset();
	    // The indirection is read only to move past it; its result is discarded.
	    _orbIS.read_value(); // read indirection
	    String id = (String)_orbIS.read_value(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass); // read class
	    // The id is resolved with the type's loader and the stream's context loader, and the Class
	    // found is registered at the offset where the value began.
	    _currentObject = ObvUtil.getClassFromRepositoryId(
		id,
		type.getClassLoader(),
		_orbIS.getContextClassLoader());
	    _orbIS.assignWireOffset(_currentObject, typeOffset);
	    return true;
	}
	if (type.isArray()) {
	    _currentObject = readArray(type);
	    return true;
	}
	if ((objectStreamClassClass == null ? objectStreamClassClass = classForName("java.io.ObjectStreamClass") : objectStreamClassClass).isAssignableFrom(type)) {
	    // ObjectStreamClass values are refused outright.
	    throw new IOException("reading ObjectStreamClass not supported");
	}
	return false;
    }

    private Serializable readNewObject(Class type, ClassDescriptor classDesc)
	throws IOException, ClassNotFoundException
    {
	// Set before allocation because initNewObject names _currentClass in its error messages.
	_currentClass = classDesc.forClass();
	if (_currentClass == null) {
	    throw new ClassNotFoundException(type.getName());
	}
	if (classDesc.isExternalizable()) {
	    _currentObject = initNewObject(_currentClass, _currentClass);
	    // One octet ahead of the externalized data is consumed before readExternal reads the rest
	    // through this stream.
	    _orbIS.read_octet();
	    ((Externalizable)_currentObject).readExternal(this);
	}
	else {
	    // A Stub is initialized as its own class; any other non-externalizable class uses the
	    // descriptor's first non-serializable parent class.
	    Class initClass = (stubClass == null ? stubClass = classForName("javax.rmi.CORBA.Stub") : stubClass).isAssignableFrom(_currentClass) ? 
				    _currentClass : classDesc.nonSerializableParentClass();
	    _currentObject = initNewObject(_currentClass, initClass);
	    // traverse the class hierarchy and read in the values
	    // of the correct class instance by last setting of the
	    // _currentClass.
	    readObjectFields(classDesc);
	}
	return _currentObject;
    }

    /*
     * instantiates a new object without calling any constructor.
     */
    private Serializable initNewObject(Class instanceClass, Class initClass)
	throws InvalidClassException
    {
	Object result = null;
	try {
	    // Allocation failures of either path, including a NoSuchMethodError from the native call,
	    // become InvalidClassException named after _currentClass.
	    if (_allocateNewObjectMethod != null) {
		try {
		    result = _allocateNewObjectMethod.invoke(null, instanceClass, initClass);
		} catch (InvocationTargetException ivte) {
		    throw new InvalidClassException(
			_currentClass.getName(),
			ivte.getTargetException().getClass().getName());
		}
	    }
	    else {
		result = allocateNewObject((objectInputStreamClass == null ? objectInputStreamClass = classForName("java.io.ObjectInputStream") : objectInputStreamClass), instanceClass, initClass, JavaVMUtil.isPost13());
	    }
	}
	catch (NoSuchMethodError e) {
	    throw new InvalidClassException(
		_currentClass.getName(), e.getMessage());
	}
	catch (IllegalAccessException e) {
	    throw new InvalidClassException(
		_currentClass.getName(), "IllegalAccessException");
	}
	catch (InstantiationException e) {
	    throw new InvalidClassException(
		_currentClass.getName(), "InstantiationException");
	}
	// The new object is registered with the ORB stream before any of its fields are read.
	_orbIS.assignWireOffset(result);
	return (Serializable)result;
    }

    /*
     * recursively traverse the class hierarchy and read in object
     * fields.
     */
    private void readObjectFields(ClassDescriptor classDesc)
	throws IOException, ClassNotFoundException
    {
	// The null descriptor above the root class ends the recursion.
	if (classDesc == null) {
	    return;
	}
	
	// read parent fields first
	readObjectFields(classDesc.getSuperclass());
	
	// A level becomes current only after all its superclasses are read, so for C extends B extends
	// A the stream is consumed in the order A, B, C.
	_currentClassDesc = classDesc;
	
	// Framing is keyed on hasWriteObject, not on whether a readObject method exists, so a class
	// with writeObject but no readObject still has both framing values consumed before
	// defaultReadObject.
	if (classDesc.hasWriteObject()) {
	    // Skip the framing information written before the custom data.
	    _orbIS.read_octet();		// tag
	    _orbIS.read_boolean();
	}
	
	// A level with its own readObject reads its data itself and may call back into
	// defaultReadObject or readFields, which use the _currentClassDesc set above.
	if (classDesc.readObjectMethod != null) {
	    invokeObjectReader(_currentObject, _currentClassDesc.forClass());
	}
	else {
	    defaultReadObject();
	}
    }

    /*
     * invoke the reader to read in the class specific
     * outputs.
     */
    private void invokeObjectReader(Object instance, Class instanceClass)
	throws IOException, ClassNotFoundException
    {
	try {
	    // the native call runs the private readObject, which reflection
	    // may not make accessible on JDK classes.
	    ReadWriteObject.readObject(instance, instanceClass, this);
	    // A Stub read this way is connected to the ORB of the stream it came from.
	    if (instance instanceof Stub) {
		((Stub)instance).connect(_orbIS.orb());
	    }
	}
	catch (InvocationTargetException ite) {
	    /* This is an exception thrown by the readObject method. It is
	    * passed on if it is of a type that can be rethrown here; any
	    * other throwable is ignored.
	    */
	    Throwable targetEx = ite.getTargetException();
	    if (targetEx instanceof ClassNotFoundException)
		throw (ClassNotFoundException)targetEx;
	    if (targetEx instanceof IOException)
		throw (IOException)targetEx;
	    if (targetEx instanceof RuntimeException)
		throw (RuntimeException)targetEx;
	    if (targetEx instanceof Error)
		throw (Error)targetEx;
	}
	catch (IllegalAccessException kl) {
	    // Access failures become InvalidClassException carrying the class name and message.
	    throw new InvalidClassException(instanceClass.getName(), kl.getMessage());
	}
    }

    public void defaultReadObject()
	throws IOException, InvalidClassException
    {
	// Outside a readObject call there is no current object or descriptor, hence
	// NotActiveException; an empty field list reads nothing.
	if (_currentObject != null && _currentClassDesc != null)
	{
	    FieldDescriptor[] fields = _currentClassDesc.getFields();
	    if (fields.length > 0) {
		if (_isJava2) {
		}
		// Only the current level's fields are read, in descriptor order, and stored through the
		// native setters at each field's offset.
		inputClassFields(_currentObject, _currentClass, fields);
	    }
	}
	else
	{
	    throw new NotActiveException("defaultReadObject");
	}
    }
    
    /*
     * Input the class fields in a streamer rather than reflection
     * manner.
     * 
     */
    private void inputClassFields12(Object instance, Class type, FieldDescriptor[] fields)
	throws IOException, InvalidClassException, IllegalAccessException
    {
	// Reflective counterpart of inputClassFields: same type codes and stream reads, but values are
	// stored through java.lang.reflect.Field setters.
	for (int i = 0; i < fields.length; i++) {
	    Field field = fields[i].getField();
	    if (field != null) {
		switch(fields[i].getTypeCode()) {
		case 'Z': // boolean
		    field.setBoolean(instance, _orbIS.read_boolean());
		    break;
		case 'B': // byte
		    field.setByte(instance, _orbIS.read_octet());
		    break;
		case 'C': // char
		    field.setChar(instance, _orbIS.read_wchar());
		    break;
		case 'S': // short
		    field.setShort(instance, _orbIS.read_short());
		    break;
		case 'I': // int
		    // A CORBA long is 32 bits, so Java int maps to read_long and Java long to
		    // read_longlong.
		    field.setInt(instance, _orbIS.read_long());
		    break;
		case 'J': // long
		    field.setLong(instance, _orbIS.read_longlong());
		    break;
		case 'F': // float
		    field.setFloat(instance, _orbIS.read_float());
		    break;
		case 'D': // double
		    field.setDouble(instance, _orbIS.read_double());
		    break;
		case 'L': // any object (including String)
		    // Object fields are read by the field's marshalling kind; arrays are always read as
		    // values of the declared field type.
		    field.set(instance, readObjectField(fields[i].getMarshalledAs(), fields[i].getType()));
		    break;
		case '[': // array
		    field.set(instance, _orbIS.read_value(fields[i].getType()));
		    break;
		default:
		    throw new InvalidClassException(type.getName());
		}
	    }
	}
    }

    Object readObjectField(int marshalledAs, Class fieldType)
    {
	// Kind 1 reads an any, 2 a value of fieldType, 3 and 5 an object reference, 4 an abstract
	// interface; any other kind throws INTERNAL.
	switch(marshalledAs) {
	case 1:
	    return Util.readAny(_orbIS);
	case 2:
	    return _orbIS.read_value(fieldType);
	case 3:
	case 5:
	    return _orbIS.read_Object(fieldType);
	case 4:
	    return _orbIS.read_abstract_interface(fieldType);
	}
	throw new INTERNAL();
    }
    
    /*
     * Input the class fields in an accessor rather than reflection
     * manner.
     * 
     */
    private void inputClassFields(Object instance, Class type, FieldDescriptor[] fields)
	throws IOException, InvalidClassException
    {
	for (int i = 0; i < fields.length; i++) {
	    FieldDescriptor field = fields[i];
	    if (field.getField() != null) {
		long fieldID = field.getFieldId();
		switch(fields[i].getTypeCode()) {
		case 'Z': // boolean
		    setBoolean(instance, fieldID, _orbIS.read_boolean());
		    break;
		case 'B': // byte
		    setByte(instance, fieldID, _orbIS.read_octet());
		    break;
		case 'C': // char
		    setChar(instance, fieldID, _orbIS.read_wchar());
		    break;
		case 'S': // short
		    setShort(instance, fieldID, _orbIS.read_short());
		    break;
		case 'I': // int
		    setInt(instance, fieldID, _orbIS.read_long());
		    break;
		case 'J': // long
		    setLong(instance, fieldID, _orbIS.read_longlong());
		    break;
		case 'F': // float
		    setFloat(instance, fieldID, _orbIS.read_float());
		    break;
		case 'D': // double
		    setDouble(instance, fieldID, _orbIS.read_double());
		    break;
		case 'L': // any object (including String)
		    setObject(instance, fieldID, readObjectField(fields[i].getMarshalledAs(), fields[i].getType()));
		    break;
		case '[': // array
		    setObject(instance, fieldID, _orbIS.read_value(field.getType()));
		    break;
		default:
		    // An unknown type code aborts the read with InvalidClassException named after type.
		    throw new InvalidClassException(type.getName());
		}
	    }
	}
    }
    
    
    /*
     * Read in an array.
     */
    private Serializable readArray(Class arrayType)
	throws IOException
    {
	ClassDescriptor classDesc = null;
	Serializable result = null;

	classDesc = ClassDescriptor.lookup(arrayType);
	if (classDesc == null) {
	    // An array type with no descriptor cannot be read.
	    throw new NotSerializableException(arrayType.getName());
	}
	// The length comes first as a CORBA long; a negative value means a corrupt stream, while 0
	// yields an empty array.
	int length = _orbIS.read_long();
	if (length < 0) {
	    throw new StreamCorruptedException("invalid array length " + length);
	}
	// The second character of the descriptor name selects the element type: with
	// Class.getName-style names, int[] is "[I" giving 'I', String[] is "[Ljava.lang.String;"
	// giving 'L', and int[][] is "[[I" giving '[', read as an array of objects.
	switch(classDesc.getName().charAt(1)) {
	case 'Z': // boolean
	    result = readBooleanArray(length);
	    break;
	case 'B': // byte
	    result = readByteArray(length);
	    break;
	case 'C': // char
	    result = readCharArray(length);
	    break;
	case 'S': // short
	    result = readShortArray(length);
	    break;
	case 'I': // int
	    result = readIntArray(length);
	    break;
	case 'J': // long
	    result = readLongArray(length);
	    break;
	case 'F': // float
	    result = readFloatArray(length);
	    break;
	case 'D': // double
	    result = readDoubleArray(length);
	    break;
	case 'L': // object
	case '[': // array
	    result = readObjectArray(classDesc, length);
	    break;
	default:
	    throw new StreamCorruptedException("unknown Array type");
	}
	return result;
    }

    private Serializable readBooleanArray(int length)
    {
	boolean[] array = new boolean[length];
	// Each primitive array is registered before its contents are read, then filled by one bulk
	// read of length elements.
	_orbIS.assignWireOffset(array);
	_orbIS.read_boolean_array(array, 0, length);
	return array;
    }

    private Serializable readByteArray(int length)
    {
	byte[] array = new byte[length];
	_orbIS.assignWireOffset(array);
	_orbIS.read_octet_array(array, 0, length);
	return array;
    }

    private Serializable readCharArray(int length)
    {
	char[] array = new char[length];
	_orbIS.assignWireOffset(array);
	_orbIS.read_wchar_array(array, 0, length);
	return array;
    }

    private Serializable readShortArray(int length)
    {
	short[] array = new short[length];
	_orbIS.assignWireOffset(array);
	_orbIS.read_short_array(array, 0, length);
	return array;
    }

    private Serializable readIntArray(int length)
    {
	int[] array = new int[length];
	_orbIS.assignWireOffset(array);
	_orbIS.read_long_array(array, 0, length);
	return array;
    }

    private Serializable readLongArray(int length)
    {
	long[] array = new long[length];
	_orbIS.assignWireOffset(array);
	_orbIS.read_longlong_array(array, 0, length);
	return array;
    }

    private Serializable readFloatArray(int length)
    {
	float[] array = new float[length];
	_orbIS.assignWireOffset(array);
	_orbIS.read_float_array(array, 0, length);
	return array;
    }

    private Serializable readDoubleArray(int length)
    {
	double[] array = new double[length];
	_orbIS.assignWireOffset(array);
	_orbIS.read_double_array(array, 0, length);
	return array;
    }

    private Serializable readObjectArray(ClassDescriptor classDesc, int length)
    {
	Class componentType = classDesc.forClass().getComponentType();
	Object[] array = (Object[])
	    java.lang.reflect.Array.newInstance(componentType, length);
	// Registered before its elements are read; the marshalling kind depends only on the component
	// type, so it is computed once for every element.
	_orbIS.assignWireOffset(array);

	int marshalledAs = ClassDescriptor.getMarshallingMethod(componentType);

	for (int i = 0; i != length; i++) {
	    array[i] = readObjectField(marshalledAs, componentType);
	}
	return array;
    }

    public int available() throws IOException
    {
	// Always 0: the ORB stream's remaining length is not reported.
	return 0;
    }

    public void close() throws IOException {
    }

    public int read() throws IOException {
	// Masking maps the signed octet to 0..255, e.g. -1 becomes 255, so this never returns -1 as an
	// end-of-stream marker.
	return _orbIS.read_octet() & 0xFF;
    }

    public int read(byte[] b, int off, int len)
	throws IOException
    {
	_orbIS.read_octet_array(b, off, len);
	// Always reports len bytes read; there is no short read and no -1 at end of data.
	return len;
    }

    public boolean readBoolean() throws IOException {
	return _orbIS.read_boolean();
    }


    public byte readByte() throws IOException {
	return _orbIS.read_octet();
    }

    public char readChar() throws IOException {
	return _orbIS.read_wchar();
    }
    
    public double readDouble() throws IOException {
	return _orbIS.read_double();
    }
    
    public GetField readFields()
	throws IOException, ClassNotFoundException, NotActiveException
    {
	// All fields of the current class level are read from the stream here, not when the getters
	// are called.
	return new GetFieldImpl(this);
    }
    
    public float readFloat() throws IOException {
	return _orbIS.read_float();
    }
    
    public void readFully(byte[] b) throws IOException {
	readFully(b, 0, b.length);
    }
    
    public void readFully(byte[] b, int off, int len) throws IOException {
	try {
	    // Any failure, checked or not, is rethrown as IOException carrying only the message.
	    _orbIS.read_octet_array(b, off, len);
	}
	catch(Exception ex) {
	    throw new IOException(ex.getMessage());
	}
    }

    public int readInt() throws IOException {
	return _orbIS.read_long();
    }

    public String readLine() throws IOException {
	// Unsupported operations throw Error rather than IOException, so callers that catch
	// IOException do not catch them.
	throw new Error("method readLine not supported");
    }

    public long readLong() throws IOException {
	return _orbIS.read_longlong();
    }

    public short readShort() throws IOException {
	return _orbIS.read_short();
    }

    /**
     * The JDK constructor taking an InputStream calls this before _orbIS is set; reading nothing
     * keeps it from touching either stream.
     */
    protected void readStreamHeader()
	throws IOException, StreamCorruptedException
    {
	// nothing is to be done here
    }

    public int readUnsignedByte() throws IOException {
	return _orbIS.read_octet() & 0xff;
    }

    public int readUnsignedShort() throws IOException {
	// read_ushort returns a Java short; the mask restores the unsigned value, e.g. a short of -1
	// becomes 65535.
	return _orbIS.read_ushort() & 0xffff;
    }

    public void registerValidation(ObjectInputValidation obj, int prio)
	throws NotActiveException, InvalidObjectException
    {
	throw new Error("method registerValidation not supported");
    }

    public String readUTF() throws IOException {
	// Reads a CORBA wide string, not the modified UTF-8 that java.io.DataInput.readUTF defines.
	return _orbIS.read_wstring();
    }

    public int skipBytes(int _int) throws IOException {
	throw new Error("method skipBytes not supported");
    }
    
    /**
     * Snapshot of one class level's fields, read when constructed and kept boxed by field name;
     * any name without an entry reports as defaulted.
     */
    public final static class GetFieldImpl
	    extends java.io.ObjectInputStream.GetField
    {
	final private Hashtable _fields = new Hashtable();
	
	GetFieldImpl(ObjectInputStream ois)
	    throws IOException, ClassNotFoundException
	{
	    // Reads in the current descriptor's field order, so it must be built while that descriptor
	    // is current and before any other read of this level's data.
	    FieldDescriptor[] fields = ois._currentClassDesc.getFields();
	    for (int i = 0; i < fields.length; i++) {
		switch(fields[i].getTypeCode()) {
		case 'Z': // boolean
		    boolean boolField = ois._orbIS.read_boolean();
		    _fields.put(fields[i].getName(), new Boolean(boolField));
		    break;
		case 'B': // byte
		    byte byteField = ois._orbIS.read_octet();
		    _fields.put(fields[i].getName(), new Byte(byteField));
		    break;
		case 'C': // char
		    char charField = ois._orbIS.read_wchar();
		    _fields.put(fields[i].getName(), new Character(charField));
		    break;
		case 'S': // short
		    short shortField = ois._orbIS.read_short();
		    _fields.put(fields[i].getName(), new Short(shortField));
		    break;
		case 'I': // int
		    int intField = ois._orbIS.read_long();
		    _fields.put(fields[i].getName(), new Integer(intField));
		    break;
		case 'J': // long
		    long longField = ois._orbIS.read_longlong();
		    _fields.put(fields[i].getName(), new Long(longField));
		    break;
		case 'F': // float
		    float floatField = ois._orbIS.read_float();
		    _fields.put(fields[i].getName(), new Float(floatField));
		    break;
		case 'D': // double
		    double doubleField = ois._orbIS.read_double();
		    _fields.put(fields[i].getName(), new Double(doubleField));
		    break;
		case 'L': // any object (including String)
		    Object objectField = ois.readObjectField(fields[i].getMarshalledAs(), fields[i].getType());
		    // a Hashtable takes no null: a null field reads back as defaulted.
		    if (objectField != null)
			_fields.put(fields[i].getName(), objectField);
		    break;
		case '[': // array
		    // Arrays are read as plain values, without the declared field type that
		    // defaultReadObject passes.
		    Serializable array = ois._orbIS.read_value();
		    if (array != null)
			_fields.put(fields[i].getName(), array);
		    break;
		default:
		    throw new InvalidClassException(ois._currentClassDesc.getName());
		}
	    }
	}

	/*
	 * overrides GetField#getObjectStreamClass.
	 */
	public ObjectStreamClass getObjectStreamClass()
	{
	    throw new NO_IMPLEMENT();
	}
	
	/*
	 * overrides GetField#defaulted.
	 */
	public boolean defaulted(String name)
	    throws IOException, IllegalArgumentException
	{
	    // Also true for a name the class does not have, so an unknown name gives back the default
	    // instead of raising IllegalArgumentException.
	    return _fields.get(name) == null;
	}
	
	/*
	 * overrides GetField#get.
	 */
	public boolean get(String name, boolean defvalue)
	    throws IOException, IllegalArgumentException
	{
	    // Asking with the wrong type, e.g. get(name, 0) for a boolean field, fails with
	    // ClassCastException on the stored Boolean.
	    return defaulted(name) ? defvalue : ((Boolean)_fields.get(name)).booleanValue();
	}
	
	/*
	 * overrides GetField#get.
	 */
	public char get(String name, char defvalue)
	    throws IOException, IllegalArgumentException
	{
	    return defaulted(name) ? defvalue : ((Character)_fields.get(name)).charValue();
	}
	
	/*
	 * overrides GetField#get.
	 */
	public byte get(String name, byte defvalue)
	    throws IOException, IllegalArgumentException
	{
	    return defaulted(name) ? defvalue : ((Byte)_fields.get(name)).byteValue();
	}
	
	/*
	 * overrides GetField#get.
	 */
	public short get(String name, short defvalue)
	    throws IOException, IllegalArgumentException
	{
	    return defaulted(name) ? defvalue : ((Short)_fields.get(name)).shortValue();
	}
	
	/*
	 * overrides GetField#get.
	 */
	public int get(String name, int defvalue)
	    throws IOException, IllegalArgumentException
	{
	    return defaulted(name) ? defvalue : ((Integer)_fields.get(name)).intValue();
	}
	
	/*
	 * overrides GetField#get.
	 */
	public long get(String name, long defvalue)
	    throws IOException, IllegalArgumentException
	{
	    return defaulted(name) ? defvalue : ((Long)_fields.get(name)).longValue();
	}
	
	/*
	 * overrides GetField#get.
	 */
	public float get(String name, float defvalue)
	    throws IOException, IllegalArgumentException
	{
	    return defaulted(name) ? defvalue : ((Float)_fields.get(name)).floatValue();
	}

	/*
	 * overrides GetField#get.
	 */
	public double get(String name, double defvalue)
	    throws IOException, IllegalArgumentException
	{
	    return defaulted(name) ? defvalue : ((Double)_fields.get(name)).doubleValue();
	}
	
	/*
	 * overrides GetField#get.
	 */
	public Object get(String name, Object defvalue)
	    throws IOException, IllegalArgumentException
	{
	    return defaulted(name) ? defvalue : _fields.get(name);
	}
    }

    /**
     * Turns a missing class into the unchecked NoClassDefFoundError so the cached lookups can sit
     * inside expressions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * These caches are filled on first use by the x == null ? x = classForName(...) : x
     * expressions here and in AllocateNewObjectAction; threads racing on a null field each store
     * the class found by their own lookup.
     */
    static Class objectInputStreamClass;

    static Class stringClass;

    static Class objectStreamClassClass;

    static Class classClass;

    static Class stubClass;

}
