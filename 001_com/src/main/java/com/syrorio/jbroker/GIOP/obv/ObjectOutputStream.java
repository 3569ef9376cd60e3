/*
 * Adapts Java serialization to an ORB output stream by sending each java.io.ObjectOutputStream
 * call into _orbOS as CDR primitives, values or object references. For a value's state,
 * writeObjectInternal handles Class objects and arrays and rejects ObjectStreamClass. For other
 * objects it looks up a ClassDescriptor and either writes Externalizable data or walks the class
 * chain from the topmost level down. At each level it runs the class's own writeObject through the
 * native ReadWriteObject or writes the declared fields read by native getters. _currentObject and
 * _currentClassDesc name the active object and class level for defaultWriteObject and writeFields,
 * and they are saved and restored around each nested write. The first IOException is held in
 * _abortIOException until the outermost write returns.
 */
package com.syrorio.jbroker.GIOP.obv;

import com.syrorio.jbroker.GIOP.OutputStreamImpl;
import com.syrorio.jbroker.orb.LibJBroker;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.JavaVMUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotActiveException;
import java.io.NotSerializableException;
import java.io.ObjectOutput;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.util.Hashtable;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.INTERNAL;

public class ObjectOutputStream extends java.io.ObjectOutputStream
{
    /*
    * Fields
    */

    private ORB _orb;                               // Orb
    /**
     * Every primitive, array and value write in this class ends up on this stream.
     */
    private OutputStreamImpl _orbOS;                // Underlying OutputStream

    private static final boolean _debug  = false;   // Debug flag
    /**
     * Evaluated once, when the class is initialized.
     */
    private static final boolean _isJava2 = JavaVMUtil.isPost11(); // True if running on Java 2+

    /**
     * Counts nested writeObjectInternal calls. Zero means no write is in progress or the outermost
     * one has returned.
     */
    private int _recursionDepth = 0;                 // Current recursion depth
    /**
     * Null outside a write, which makes defaultWriteObject throw NotActiveException.
     */
    private Object _currentObject;                   // Current object being written
    /**
     * Set per class level by writeObjectFields, so a nested defaultWriteObject or writeFields sees
     * only the fields of that level.
     */
    private ClassDescriptor _currentClassDesc;       // Class descriptor for current object

    /**
     * Holds the first IOException from anywhere in the object graph, so every enclosing
     * writeObjectInternal rethrows it even if user code in between caught it.
     */
    private IOException _abortIOException = null;    // Exception that led to an abort

    private Object [] _writeObjectArglist = { this };

    private static final byte FORMAT_VERSION = 1;    // Format version number

    /**
     * The PutField returned by the most recent putFields. writeFields reads its values on Java 1.4
     * and later.
     */
    private PutFieldImpl _curPut;

    /**
      * Load JBroker DLL
      */

    static
    {
        // Loaded in the static initializer so the native methods declared at the end of this class
        // resolve before any instance exists.
        LibJBroker.loadLibrary();
    }

    /**
      * Construct an ObjectOutputStream
      */

    public ObjectOutputStream (OutputStreamImpl o)
        throws IOException
    {
        // The implicit super() is the protected no-argument JDK constructor, which makes the JDK
        // route writeObject to writeObjectOverride.
        _orbOS = o;
        // The cast requires the stream's ORB to be this broker's ORB class; any other type raises
        // ClassCastException.
        _orb   = (ORB) _orbOS.orb();
    }

    /**
      * Construct an ObjectOutputStream
      */

    public ObjectOutputStream (OutputStreamImpl o, OutputStream out)
        throws IOException
    {
        // The JDK constructor calls writeStreamHeader before _orbOS is assigned. That works only
        // because writeStreamHeader is overridden below to write nothing.
        super (out);

        _orbOS = o;
        _orb   = (ORB) _orbOS.orb();
    }

    /**
      * Return underlying orb OutputStream
      */

    public OutputStreamImpl getOrbOutputStream()
    {
        return _orbOS;
    }

    /**
      * Override ObjectOutputStream.writeObjectOverride
      */

    protected final void writeObjectOverride (Object obj)
      throws IOException
    {
        // Util.writeAbstractObject writes the object as an abstract interface, a reference for a
        // remote object and a value otherwise, instead of using the JDK serialization format.
        Util.writeAbstractObject (_orbOS, obj);
    }

    /**
      * The JDK's writeUnshared and useProtocolVersion would use its own stream state, which a
      * stream built with the no-argument constructor does not have. Objects go out as values,
      * with no other protocol.
      */

    public void writeUnshared (Object obj)
      throws IOException
    {
        writeObject (obj);
    }

    public void useProtocolVersion (int version)
    {
    }

    /**
      * Enable replace object delegate functionality. NOT USED
      */

    public boolean enableReplaceObjectDelegate (boolean enable)
    {
        // INTERNAL is an unchecked CORBA system exception, so the method needs no throws clause.
        throw new INTERNAL ("unexpected call to enableReplaceObjectDelegate");
    }

    /**
      * Write default fields for this object.
      */

    public void defaultWriteObjectDelegate()
    {
        try {

            // Same check and field output as defaultWriteObject, but this method declares no
            // checked exceptions. Any IOException is therefore handed to the native
            // throwException.
            if ((_currentObject == null) || 
                (_currentClassDesc == null))
            {
                throw new NotActiveException ("defaultWriteObject");

            } else {

                FieldDescriptor [] fDescr = _currentClassDesc.getFields();

                // A class level with no serializable fields writes nothing.
                if (fDescr.length > 0) {

                    if (_isJava2)
                    {
                    }

                    outputClassFields (_currentObject, _currentClassDesc.forClass(), fDescr);
                }
            }

        } catch (IOException ex) {

            throwException (ex);
        }
    }

    /**
      * Write object
      */

    public void writeObjectDelegate (Object obj)
    {
        Object orbObj = null;

        try{

            // Any failure during replacement reaches the caller as an unchecked Error that carries
            // only the message.
            orbObj = replaceObject (obj);

        } catch (Exception e) {

            throw new java.lang.Error (e.getMessage());
        }

        // The cast requires the object, or the stub that replaced it, to be Serializable;
        // otherwise ClassCastException.
        _orbOS.write_value ((java.io.Serializable) orbObj);
    }

    /**
      * Replace a remote object with its stub so the returned object can be
      * used by the ORB value handler when it is called to write a value.
      */

    protected Object replaceObject (Object rmiObj) throws IOException
    {
        Object orbObj = rmiObj;

        if (rmiObj instanceof Remote) 
        {
            // toStub throws NoSuchObjectException, an IOException, when no stub can be found for
            // the remote object.
            orbObj = PortableRemoteObject.toStub((Remote) rmiObj);

            // The cast assumes toStub returned a javax.rmi.CORBA.Stub. The value getDelegate
            // returns is ignored.
            _orb.getDelegate((Stub) orbObj);
        }

        return orbObj;
    }

    /**
      * Write object
      */

    void writeObjectInternal (Object obj)
        throws IOException
    {
        // The caller's object and class level are saved here and put back in the finally block.
        // Without this, a custom writeObject that writes a nested object would have its later
        // defaultWriteObject act on the nested object.
        Object prevObject = _currentObject;
        ClassDescriptor prevClassDesc = _currentClassDesc;
        IOException ex = null;

        _recursionDepth++;

        try {

            // A null obj throws NullPointerException at obj.getClass() inside checkSpecialCases.
            // That is a RuntimeException, so it passes through the finally block unrecorded.
            if (! (checkSpecialCases (obj)))
            {
                // Look up the ClassDescriptor for the object

                _currentClassDesc = ClassDescriptor.lookup (obj.getClass());

                // Write the object

                writeNewObject (obj);
            }

        } catch (IOException e) {

            // Only the first failure is kept. Outer levels catching the same rethrown exception
            // leave it unchanged.
            if (_abortIOException == null)
            {
                _abortIOException = e;
            }

        } finally {

            _recursionDepth--;
            _currentObject = prevObject;
            _currentClassDesc = prevClassDesc;
        }

        // Abort has been triggered due to I/O problems. Only reset the
        // status at the end of the object graph

        ex = _abortIOException;

        // Example: a failure at depth 3 is stored, then rethrown at depths 3, 2 and 1. It is
        // cleared only when depth 1 finishes and the depth returns to 0, so the next top-level
        // write starts clean.
        if (_recursionDepth == 0)
        {
            _abortIOException = null;
        }

        // This throws even when no exception reached this level directly, for instance when a
        // class's writeObject swallowed a nested IOException.
        if (ex != null)
        {
            throw ex;
        }
    }

    /**
      * Check for special cases (arrays etc). Returns true if obj already
      * written.
      */

    private boolean checkSpecialCases (Object obj)
        throws IOException
    {
        // A Class object goes out as two values, a null value and then its repository id string,
        // and no ClassDescriptor lookup is done.
        if (obj instanceof java.lang.Class)
        {
            // The reader will get the repository id and find the objects class locally

            _orbOS.write_value (null);
            _orbOS.write_value (ObvUtil.getRepositoryId ((java.lang.Class) obj));
            return true;
        }

        // Arrays bypass the ClassDescriptor field walk entirely and go straight to writeArray.
        if (obj.getClass().isArray())
        {
            writeArray (obj);
            return true;                  
        }

        if (obj instanceof ObjectStreamClass)
        {
            throw new IOException ("writing ObjectStreamClass not supported");
        }

        return false;
    }

    /**
      * Write a new object - for internal use by writeObjectInternal only.
      */

    private void writeNewObject (Object obj)
        throws IOException
    {
        // Set before the null check so that writeObjectFields and invokeObjectWriter see the
        // object.
        _currentObject = obj;

        // A null descriptor from ClassDescriptor.lookup means the class cannot be serialized.
        if (_currentClassDesc == null)
        {
            throw new NotSerializableException (obj.getClass().getName());
        }

        if (_currentClassDesc.isExternalizable())
        {
            // writeExternal gets this stream, so its primitive writes reach _orbOS through the
            // overrides below, right after the single octet 1.
            _orbOS.write_octet ((byte) 1);
            ((Externalizable) _currentObject).writeExternal (this);

        } else {

            writeObjectFields (_currentClassDesc);
        }
    }

    /**
      * Write object fields.
      */

    private void writeObjectFields (ClassDescriptor c)
        throws IOException
    {
        // Recursion ends when getSuperclass returns null. For a chain A <- B <- C the levels go
        // out in the order A, B, C, each complete before the next starts.
        if (c == null) return;

        // Write super-class fields first

        writeObjectFields (c.getSuperclass());

        // Each level must become current before its writeObject or default fields run, because
        // defaultWriteObject and PutFieldImpl.write read the fields from _currentClassDesc.
        _currentClassDesc = c;

        if (_currentClassDesc.hasWriteObject())
        {
            // A level with its own writeObject is preceded by an octet 1 and a boolean false, in
            // that order, before the method's own output.
            _orbOS.write_octet ((byte) 1);

            _orbOS.write_boolean (false);

            // Invoke the object writer

            invokeObjectWriter (_currentObject, _currentClassDesc.forClass());

        } else {

            // Levels without a writeObject method write their descriptor fields directly.
            defaultWriteObject();
        }
    }

    /**
     * Turns reflective failures into the exceptions the caller expects. The target's IOException,
     * RuntimeException or Error is rethrown as is. Any other checked exception becomes an Error.
     * An access failure becomes InvalidClassException naming the class.
     */
    private void invokeObjectWriter (Object obj, Class cls)
        throws IOException
    {
        try {

            // The native ReadWriteObject call runs the private writeObject, which reflection may
            // not make accessible on JDK classes.
            ReadWriteObject.writeObject (obj, cls, this);

        } catch (InvocationTargetException ivex){

            Throwable ex = ivex.getTargetException();

            if (ex instanceof IOException) throw (IOException) ex;
            if (ex instanceof RuntimeException) throw (RuntimeException) ex;
            if (ex instanceof Error) throw (Error) ex;

            throw new Error ("invokeObjectWriter interal error");

        } catch (IllegalAccessException acex) {

            throw new InvalidClassException (cls.getName(), acex.getMessage());
        }
    }

    /**
      * Write default fields for this object.
      */

    public void defaultWriteObject() throws IOException
    {
        // Called from a class's writeObject, or by writeObjectFields for levels that have none.
        // Only the current level's fields are written, never those of its superclasses or
        // subclasses.
        if ((_currentObject == null) || 
            (_currentClassDesc == null))
        {
            throw new NotActiveException ("defaultWriteObject");

        } else {

            FieldDescriptor [] fDescr = _currentClassDesc.getFields();

            if (fDescr.length > 0) {

                if (_isJava2)
                {
                }

                outputClassFields (_currentObject, _currentClassDesc.forClass(), fDescr);
            }
        }
    }

    /**
      * Write object fields
      */

    private void outputClassFields12 (Object obj, Class cls, FieldDescriptor [] fields)
        throws IOException, InvalidClassException, IllegalAccessException
    {
        // Writes the same type-code mapping as outputClassFields, but reads each value through
        // java.lang.reflect.Field.
        for (int i = 0; i < fields.length; i++)
        {
            Field reflectField = fields[i].getField();

            if (reflectField == null)
            {
                throw new InvalidClassException (cls.getName(),
                                                 "Nonexistent field " +
                                                  fields[i].getName());
            }

            // Java types map to CDR as follows: int to long (32-bit), long to longlong, char to
            // wchar, byte to octet. An unknown type code rejects the whole class.
            switch (fields[i].getTypeCode())
            {
                case 'Z':

                    _orbOS.write_boolean (reflectField.getBoolean (obj));
                    break;

                case 'B':

                    _orbOS.write_octet (reflectField.getByte (obj));
                    break;

                case 'C':

                    _orbOS.write_wchar (reflectField.getChar (obj));
                    break;

                case 'D':

                    _orbOS.write_double (reflectField.getDouble (obj));
                    break;

                case 'F':

                    _orbOS.write_float (reflectField.getFloat (obj));
                    break;

                case 'I':

                    _orbOS.write_long (reflectField.getInt (obj));
                    break;

                case 'J':

                    _orbOS.write_longlong (reflectField.getLong (obj));
                    break;

                case 'L':

                    // Reference fields use the marshalling style recorded in the descriptor, which
                    // writeObjectField interprets.
                    writeObjectField (fields[i].getMarshalledAs(), reflectField.get (obj));
                    break;

                case 'S':

                    _orbOS.write_short (reflectField.getShort (obj));
                    break;

                case '[':

                    // Array-typed fields go out as values. The cast requires the array object to
                    // be Serializable, which holds for every Java array.
                    _orbOS.write_value ((Serializable) reflectField.get (obj));
                    break;

                default:

                    throw new InvalidClassException (cls.getName());
            }
        }
    }

    /**
      * Write object field using the given marshalling style
      */

    void writeObjectField (int style, Object obj)
    {
        // Style codes are 1 for any, 2 for value, 3 for remote object, 4 for abstract interface
        // and 5 for CORBA object reference. Any other code, 0 included, throws INTERNAL.
        switch (style)
        {
            case 1:

                Util.writeAny (_orbOS, obj);
                break;

            case 2:

                // A non-Serializable object here raises ClassCastException.
                _orbOS.write_value ((java.io.Serializable) obj);
                break;

            case 3:

                Util.writeRemoteObject (_orbOS, obj);
                break;

            case 4:

                Util.writeAbstractObject (_orbOS, obj);
                break;

            case 5:

                _orbOS.write_Object ((org.omg.CORBA.Object) obj);
                break;

            default:

                throw new INTERNAL();
        }
    }

    /**
      * Write object fields
      */

    private void outputClassFields (Object obj, Class cls, FieldDescriptor [] fields)
        throws IOException, InvalidClassException
    {
        // The reflective Field is fetched only to confirm that the field exists. Values are read
        // by the native getters, keyed by the descriptor's field id.
        for (int i = 0; i < fields.length; i++)
        {
            FieldDescriptor fd = fields[i];

            Field reflectField = fd.getField();

            if (reflectField == null)
            {
                throw new InvalidClassException (cls.getName(),
                                                 "Nonexistent field " +
                                                  fd.getName());
            }

            // The id the native getters use to locate this field in obj.
            long jfid = fd.getFieldId();

            switch (fd.getTypeCode())
            {
                case 'Z':

                    _orbOS.write_boolean (getBoolean (obj, jfid));
                    break;

                case 'B':

                    _orbOS.write_octet (getByte (obj, jfid));
                    break;

                case 'C':

                    _orbOS.write_wchar (getChar (obj, jfid));
                    break;

                case 'D':

                    _orbOS.write_double (getDouble (obj, jfid));
                    break;

                case 'F':

                    _orbOS.write_float (getFloat (obj, jfid));
                    break;

                case 'I':

                    _orbOS.write_long (getInt (obj, jfid));
                    break;

                case 'J':

                    _orbOS.write_longlong (getLong (obj, jfid));
                    break;

                case 'L':

                    writeObjectField (fields[i].getMarshalledAs(), getObject (obj, jfid));
                    break;

                case 'S':

                    _orbOS.write_short (getShort (obj, jfid));
                    break;

                case '[':

                    // The field value is cast to Serializable and written as a value, the same as
                    // an array field in outputClassFields12.
                    Object array = getObject (obj, jfid);
                    _orbOS.write_value ((Serializable) array);
                    break;

                default:

                    throw new InvalidClassException (cls.getName());
            }
        }
    }

    /**
      * Write component type for an array
      */

    private void writeArray(Object obj) 
    throws IOException 
    {
        // A null descriptor means the array type cannot be serialized.
        ClassDescriptor cd = ClassDescriptor.lookup(obj.getClass());

        if (cd == null) 
        {
            throw (new NotSerializableException
                   (obj.getClass().getName()));
        }

        // The switch relies on the descriptor name being a JVM array descriptor. For int[] the
        // name "[I" gives 'I'. For String[] ("[Ljava.lang.String;") or int[][] ("[[I") the second
        // character is 'L' or '[', so the elements go out as objects.
        switch (cd.getName().charAt(1)) 
        {
            case '[':
            case 'L':

                // Nested arrays are Object[] at runtime, so multi-dimensional arrays share the
                // object-array path.
                writeObjectArray ((Object[]) obj);
                break;

            case 'Z':

                writeBooleanArray ((boolean[]) obj);
                break;

            case 'B':

                writeByteArray ((byte[]) obj);
                break;

            case 'C':

                writeCharArray ((char[]) obj);
                break;
   
            case 'S':

                writeShortArray ((short[]) obj);
                break;

            case 'I':

                writeIntArray ((int[]) obj);
                break;

            case 'J':

                writeLongArray ((long[]) obj);
                break;

            case 'F':

                writeFloatArray ((float[]) obj);
                break;

            case 'D':

                writeDoubleArray ((double[]) obj);
                break;

            default:
                throw new InvalidClassException(cd.getName());
        }
    }

    /**
     * Each primitive array is written as its length in a CDR long, then the elements. For example,
     * byte[]{1,2,3} gives a long 3 and then the octets 1, 2, 3; an empty array writes only 0.
     */
    private void writeByteArray (byte [] array)
    {
        int len = array.length;
        _orbOS.write_long (len);
        _orbOS.write_octet_array (array, 0, len);
    }

    private void writeCharArray (char [] array)
    {
        int len = array.length;
        _orbOS.write_long (len);
        _orbOS.write_wchar_array (array, 0, len);
    }

    private void writeDoubleArray (double [] array)
    {
        int len = array.length;
        _orbOS.write_long (len);
        _orbOS.write_double_array (array, 0, len);
    }

    private void writeFloatArray (float [] array)
    {
        int len = array.length;
        _orbOS.write_long (len);
        _orbOS.write_float_array (array, 0, len);
    }

    private void writeIntArray (int [] array)
    {
        int len = array.length;
        _orbOS.write_long (len);
        _orbOS.write_long_array (array, 0, len);
    }

    private void writeLongArray (long [] array)
    {
        int len = array.length;
        _orbOS.write_long (len);
        _orbOS.write_longlong_array (array, 0, len);
    }

    private void writeShortArray (short [] array)
    {
        int len = array.length;
        _orbOS.write_long (len);
        _orbOS.write_short_array (array, 0, len);
    }

    private void writeBooleanArray (boolean [] array)
    {
        int len = array.length;
        _orbOS.write_long (len);
        _orbOS.write_boolean_array (array, 0, len);
    }

    /**
      * Output object array
      */

    private void writeObjectArray (Object [] array) throws IOException 
    {
        // Every element uses the single style chosen for the array's declared component type, not
        // for each element's runtime class.
        int len = array.length;

        // Write array element count

        _orbOS.write_long (len);

        // Write array elements

        int vmArgs = ClassDescriptor.getMarshallingMethod (array.getClass().getComponentType());

        for (int i = 0; i < len; i++)
        {
            writeObjectField (vmArgs, array[i]); 
        }
    }

    /**
     * Class annotations have no place in this stream format, so any call fails.
     */
    protected void annotateClass(java.lang.Class cl) throws java.io.IOException 
    {
        throw new java.io.IOException ("not supported");
    }

    /**
     * close, drain and flush have nothing to do, since every write has already gone to _orbOS.
     */
    public void close() throws java.io.IOException 
    {
    }

    protected void drain() throws java.io.IOException 
    {
    }

    public void flush() throws java.io.IOException 
    {
    }

    public java.io.ObjectOutputStream.PutField putFields() throws java.io.IOException 
    {
        // Each call starts a fresh empty table, discarding any values put earlier.
        _curPut = new PutFieldImpl();
        return _curPut;
    }

    public void writeFields() throws java.io.IOException 
    {
        // Before Java 1.4 the JDK's own writeFields is used, and the table filled through _curPut
        // is not consulted.
        if (JavaVMUtil.isPost13())
        {
            _curPut.write(this);

        } else {

            super.writeFields();
        }
    }

    static final class PutFieldImpl extends java.io.ObjectOutputStream.PutField 
    {
        /**
         * Maps a field name to its boxed value. Hashtable rejects null keys, so a null name throws
         * NullPointerException.
         */
        private Hashtable _fields = new Hashtable();

        public void put(String name, boolean val) 
        {
            _fields.put(name, new Boolean(val));
        }

        public void put(String name, char val) 
        {
            _fields.put(name, new Character(val));
        }

        public void put(String name, byte val) 
        {
            _fields.put(name, new Byte(val));
        }

        public void put(String name, short val) 
        {
            _fields.put(name, new Short(val));
        }

        public void put(String name, int val) 
        {
            _fields.put(name, new Integer(val));
        }

        public void put(String name, long val) 
        {
            _fields.put(name, new Long(val));
        }

        public void put(String name, float val) 
        {
            _fields.put(name, new Float(val));
        }

        public void put(String name, double val) 
        {
            _fields.put(name, new Double(val));
        }

        public void put(String name, Object val) 
        {
            // Hashtable holds no null values, and a name never put is written as null, so a null
            // value removes the name. A second put under the same name replaces the first.
            if (val == null)
                _fields.remove(name);
            else
                _fields.put(name, val);
        }

        public void write(ObjectOutput out) throws IOException 
        {
            // The cast requires out to be this class, and the fields come from whichever class
            // level is current when write runs.
            ObjectOutputStream oos = (ObjectOutputStream) out;
            FieldDescriptor[] fields = oos._currentClassDesc.getFields();

            // Fields follow the descriptor's order, not the order of the put calls. A name that
            // was put but is not a descriptor field is ignored. Example: with fields count (int)
            // and name (Object) and only put("count", 5), the output is long 5 and then a null
            // name in the field's marshalling style.
            for (int i = 0; i < fields.length; i++) 
            {
                Object val = _fields.get(fields[i].getName());
                oos.writeField(fields[i], val);
            }
        }
    }

    void writeField(FieldDescriptor fd, Object val) throws IOException 
    {
        // A missing value becomes false or zero of the field's type. A value boxed as a different
        // type fails its cast: put("x", 5) for a long field stores an Integer and throws
        // ClassCastException at the Long cast.
        switch (fd.getTypeCode()) 
        {
            case 'Z':

                if (val == null) 
                {
                    _orbOS.write_boolean (false);
                } else {
                    _orbOS.write_boolean (((Boolean) val).booleanValue());
                }
                break;

            case 'B':

                if (val==null) 
                {
                    _orbOS.write_octet ((byte) 0);
                } else {
                    _orbOS.write_octet (((Byte) val).byteValue());
                }
                break;

            case 'C':

                if (val==null) 
                {
                    _orbOS.write_wchar ((char) 0);
                } else {
                    _orbOS.write_wchar (((Character) val).charValue());
                }
                break;

            case 'S':

                if (val==null) 
                {
                    _orbOS.write_short ((short) 0);
                } else {
                    _orbOS.write_short (((Short) val).shortValue());
                }
                break;

            case 'I':

                if (val == null) 
                {
                    _orbOS.write_long (0);
                } else {
                    _orbOS.write_long (((Integer) val).intValue());
                }
                break;

            case 'F':

                if (val == null) 
                {
                    _orbOS.write_float ((float) 0.0);
                } else {
                    _orbOS.write_float (((Float) val).floatValue());
                }
                break;

            case 'J':

                if (val == null) 
                {
                    _orbOS.write_longlong (0L);
                } else {
                    _orbOS.write_longlong (((Long) val).longValue());
                }
                break;

            case 'D':

                if (val == null) 
                {
                    _orbOS.write_double (0.0);
                } else {
                    _orbOS.write_double (((Double) val).doubleValue());
                }
                break;

            case 'L':

                writeObjectField (fd.getMarshalledAs(), val);
                break;

            case '[':

                _orbOS.write_value ((java.io.Serializable) val);
                break;

            default:
                // An unknown type code rejects the current class by name.
                throw new InvalidClassException(_currentClassDesc.getName());
        }
    }

    public void reset() throws java.io.IOException 
    {
    }

    public void write(byte[] buf) throws java.io.IOException 
    {
        // Raw bytes go out as octets with no length prefix, so the reader must know the count.
        _orbOS.write_octet_array (buf, 0, buf.length);
    }

    public void write(byte[] buf, int off, int len) throws java.io.IOException 
    {
        _orbOS.write_octet_array (buf, off, len);
    }

    public void write(int val) throws java.io.IOException 
    {
        // Only the low 8 bits of val are written.
        _orbOS.write_octet ((byte) val);
    }

    public void writeBoolean(boolean val) throws java.io.IOException 
    {
        _orbOS.write_boolean (val);
    }

    public void writeByte(int val) throws java.io.IOException 
    {
        _orbOS.write_octet ((byte) val);
    }

    public void writeBytes(String str) throws java.io.IOException 
    {
        // String.getBytes uses the platform default charset, and no length is written ahead of the
        // bytes.
        byte [] data = str.getBytes();
        _orbOS.write_octet_array (data, 0, data.length);
    }

    public void writeChar(int val) throws java.io.IOException 
    {
        _orbOS.write_wchar ((char) val);
    }

    public void writeChars(String str) throws java.io.IOException 
    {
        // Written as wide characters with no count ahead of them.
        char [] data = str.toCharArray();
        _orbOS.write_wchar_array (data, 0, data.length);
    }

    public void writeDouble(double val) throws java.io.IOException 
    {
        _orbOS.write_double (val);
    }

    public void writeFloat(float val) throws java.io.IOException 
    {
        _orbOS.write_float (val);
    }

    public void writeInt(int val) throws java.io.IOException 
    {
        // A Java int fits the 32-bit CDR long, not CDR longlong.
        _orbOS.write_long (val);
    }

    public void writeLong(long val) throws java.io.IOException 
    {
        _orbOS.write_longlong (val);
    }

    public void writeShort(int val) throws java.io.IOException 
    {
        // The int argument is narrowed to 16 bits before writing.
        _orbOS.write_short ((short) val);
    }

    /**
     * Writes nothing, which also keeps the super(out) constructor from touching _orbOS before it
     * is set.
     */
    public void writeStreamHeader() throws java.io.IOException 
    {
    }

    public void writeUTF(String str) throws java.io.IOException 
    {
        // Sent as a CDR wstring, not in the modified UTF-8 that the JDK format uses.
        _orbOS.write_wstring (str);
    }

    /*
     * Native method declarations
     */

    private static native void throwException (Throwable ex);
    /**
     * Each getter reads the field identified by a FieldDescriptor field id from obj, without a
     * java.lang.reflect access check.
     */
    private static native boolean getBoolean (Object obj, long id);
    private static native byte getByte (Object obj, long id);
    private static native char getChar (Object obj, long id);
    private static native short getShort (Object obj, long id);
    private static native int getInt (Object obj, long id);
    private static native float getFloat (Object obj, long id);
    private static native long getLong (Object obj, long id);
    private static native double getDouble (Object obj, long id);
    private static native Object getObject (Object obj, long id);
}
