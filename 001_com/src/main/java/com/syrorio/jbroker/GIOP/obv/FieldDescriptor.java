/*
 * Describes one serializable field by name and Java type, encoding the type as a one-letter JVM
 * descriptor code. Reference and array fields also get an interned signature string and a
 * marshalling method from ClassDescriptor. Descriptors sort with primitive fields first and then
 * by name, and typeEquals compares them by code and signature. Those built from a reflected Field
 * can compute a native field id with computeFieldId.
 */
package com.syrorio.jbroker.GIOP.obv;

import java.lang.reflect.Field;

/**
 * FieldDescriptor class maintains information about field's name and its type.
 */

public class FieldDescriptor implements com.syrorio.jbroker.util.Comparable {

    static final int ANY      = 1;
    static final int VALUE     = 2;
    static final int REMOTE    = 3;
    static final int ABSTRACT  = 4;
    static final int CORBAOBJECT  = 5;

    private String name;
    /**
     * Set only for non-primitive types and left 0 for primitives.
     */
    private int    _marshalMethod;    
    private char   type;
    private Field  field;
    /**
     * Interned signature for reference and array types, and null for primitives.
     */
    private String typeString;
    private Class  clazz;
    /**
     * Stays 0 until computeFieldId runs on a Field-backed descriptor.
     */
    private long   fieldId;

    /**
     * Maps the class to a descriptor letter, for example long to 'J' and boolean to 'Z', with '['
     * for arrays and 'L' for other references.
     */
    public FieldDescriptor( String name, Class clazz ) {
	this.name = name;
	this.clazz = clazz;
	if( clazz.isPrimitive() ) {
	    if( clazz == Integer.TYPE ) {
		type = 'I';
	    }
	    else if( clazz == Byte.TYPE ) {
		type = 'B';
	    }
	    else if( clazz == Long.TYPE ) {
		type = 'J';
	    }
	    else if( clazz == Float.TYPE ) {
		type = 'F';
	    }
	    else if( clazz == Double.TYPE ) {
		type = 'D';
	    }
	    else if( clazz == Short.TYPE ) {
		type = 'S';
	    }
	    else if( clazz == Character.TYPE ) {
		type = 'C';
	    }
	    else if( clazz == Boolean.TYPE ) {
		type = 'Z';
	    }
	}
	else if( clazz.isArray() ) {
	    type = '[';
	    // Interning lets typeEquals match signatures by reference before falling back to a name
	    // comparison.
	    typeString = ClassDescriptor.getSignature( clazz ).intern();
	}
	else {
	    type = 'L';
	    typeString = ClassDescriptor.getSignature( clazz ).intern();
	}
	if( ! clazz.isPrimitive() ) {
	    _marshalMethod = ClassDescriptor.getMarshallingMethod( clazz );
	}
    }

    /**
     * Keeping f is what allows computeFieldId to produce a non-zero id.
     */
    FieldDescriptor( Field f ) {
	this( f.getName(), f.getType() );
	field = f;
    }

    /**
     * Returns the name.
     *
     * @return name
     */
    public String getName() {
	return name;
    }

    /**
     * Returns the type.
     *
     * @return type
     */
    public Class getType() {
	if( clazz != null ) {
	    return clazz;
	}
	// The fallback runs only when clazz is null and rebuilds it from the code; object and array
	// codes both collapse to Object.
	switch( type ) {
	case 'L' :
	case '[' : {
	    clazz = (objectClass == null) ? (objectClass = classForName("java.lang.Object")) : objectClass;
	    break;
	}
	case 'I' : {
	    clazz = java.lang.Integer.TYPE;
	    break;
	}
	case 'B' : {
	    clazz = java.lang.Byte.TYPE;
	    break;
	}
	case 'J' : {
	    clazz = java.lang.Long.TYPE;
	    break;
	}
	case 'F' : {
	    clazz = java.lang.Float.TYPE;
	    break;
	}
	case 'D' : {
	    clazz = java.lang.Double.TYPE;
	    break;
	}
	case 'S' : {
	    clazz = java.lang.Short.TYPE;
	    break;
	}
	case 'C' : {
	    clazz = java.lang.Character.TYPE;
	    break;
	}
	case 'Z' : {
	    clazz = java.lang.Boolean.TYPE;
	    break;
	}
	default : break;
	}
	return clazz;
    }

    /**
     * Returns the type code of the field.
     *
     * @return type
     */
    public char getTypeCode() {
	return type;
    }

    /**
     * Returns the type of the field in the form of Java language Type String.
     *
     * @return type string
     */
    public String getTypeString() {
	return typeString;
    }

    /**
     * Whether the field type is a Java primitive
     */
    public boolean isPrimitive() {
	// True for every code except '[' and 'L'.
	return ( ( ( type != '[' ) && ( type != 'L' ) ) );
    }

    /**
     * Compares this descriptor to another one in order to build a canonical ordering.
     *
     * @param y something to compare to
     *
     * @return comparison result
     */
    public int compareTo( Object y) {
	// A null typeString marks a primitive, so primitive fields sort before reference fields, and
	// within each group fields sort by name. For example, int z comes before String a. A
	// non-FieldDescriptor argument throws ClassCastException.
	FieldDescriptor desc = (FieldDescriptor)y;
	boolean what1 = typeString == null;
	boolean what2 = desc.typeString == null;
	if (what1 != what2) {
	    return what1 ? -1 : 1;
	}
	return name.compareTo( ( (FieldDescriptor)y).name );
    }

    /**
     * Returns the string for this descriptor.
     *
     * @return string for this descriptor
     */
    public String toString() {
	// Primitives print their code letter, for example "J count" for a long field named count.
	if( typeString != null ) {
	    return new StringBuffer().append( typeString ).append( " " ).append( name ).toString();
	}
	else {
	    return new StringBuffer().append( type ).append( " " ).append( name ).toString();
	}
    }

    long getFieldId() {
        return fieldId;
    }

    /**
     * Returns early for descriptors without a Field. Primitives pass their code letter as the
     * signature, for example "I" for an int field x, and references pass typeString to the native
     * lookup.
     */
    void computeFieldId( Class declaringClass ) {
        if( field == null ) {
            return;
        }

        String type_sig = typeString;

        if( clazz.isPrimitive() ) {
            switch( type ) {
            case 'I' : {
                type_sig = "I";
                break;
            }
            case 'B' : {
                type_sig = "B";
                break;
            }
            case 'J' : {
                type_sig = "J";
                break;
            }
            case 'F' : {
                type_sig = "F";
                break;
            }
            case 'D' : {
                type_sig = "D";
                break;
            }
            case 'S' : {
                type_sig = "S";
                break;
            }
            case 'C' : {
                type_sig = "C";
                break;
            }
            case 'Z' : {
                type_sig = "Z";
                break;
            }
            }
        }

        fieldId = getFieldId( declaringClass,
                              name,
                              type_sig );
    }

    private static native long getFieldId( Class clazz,
                                           String name,
                                           String type );

    /**
     * Differing codes or a null argument give false. The same interned reference, including both
     * null for primitives with the same code, gives true. Otherwise the class names are compared
     * with '/' as the separator.
     */
    boolean typeEquals( FieldDescriptor desc ) {
	if( ( desc == null ) ||
	    ( type != desc.type ) ) {
	    return false;
	}

	if( typeString == desc.typeString ) {
	    return true;
	}
	else {
            return ClassDescriptor.compareClassNames( typeString,
						      desc.typeString,
						      '/' );
	}
    }

    Field getField() {
	return field;
    }

    void setField( Field f ) {
	field = f;
    }

    int getMarshalledAs() {
	return _marshalMethod;
    }

	/**
	 * Lazily cached Object class used by getType's fallback.
	 */
	static Class objectClass;

	static Class classForName(String className) {
	    try { 
		return Class.forName(className);
	    } catch (ClassNotFoundException e) { 
		throw new NoClassDefFoundError(e.getMessage());
	    }
	}
}
