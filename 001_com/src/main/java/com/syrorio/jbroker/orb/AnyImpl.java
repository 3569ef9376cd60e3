/*
 * Holds one CORBA Any value described by a TypeCode. Primitive kinds are packed into the long
 * _valueL, with float and double as raw bits and boolean as 1 or 0. Strings, type codes, object
 * references, fixed and value types sit as Java objects in _valueObj. Struct, union, array,
 * sequence, exception and nested any values are kept as a marshaled OutputStream. read_value and
 * write_value convert between a stream and this form, and insert_Streamable, insert_any and
 * create_input_stream are marshal round trips built on them. Each extract_ method checks the exact
 * kind before returning the stored field.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.GIOP.OutputStreamImpl;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.TypeCodePackage.BadKind;

public final class AnyImpl extends org.omg.CORBA.Any {
    //
    //  Private Data
    //

    private ORB _orb;
    /**
     * Decides which of the two value fields is meaningful and how it is marshaled; it starts as
     * tk_null.
     */
    private TypeCode _typeCode;
    /**
     * Object-held value; for constructed kinds it is an OutputStream holding the value already
     * marshaled, which write_value and extract_any read back.
     */
    private Object _valueObj;
    /**
     * Primitive value, sign-extended from its Java type: a short of -1 is stored as -1L and cast
     * back to the same 16 bits on output.
     */
    private long _valueL;
    
    
    //
    //  Constructor
    //

    AnyImpl( ORB orb ) {
        _orb = orb;
	// Starting at tk_null lets type(), equal and write_value run on a fresh Any, which then
	// marshals nothing.
	_typeCode = _orb.get_primitive_tc( TCKind.tk_null );
    }


    //
    //  Org.omg.CORBA.Any Methods
    //

    public TypeCode type() {
	return _typeCode;
    }

    public void type( TypeCode tc ) {
        // Both value fields are cleared so data left from the old type is never reinterpreted
        // under the new one; the Any then holds zero or null for tc.
        _valueObj = null;
        _valueL = 0L;
	_typeCode = tc;
    }
    
    /**
     * Type codes are compared first, then the values by kind; the other Any is cast to AnyImpl
     * because its fields are read directly.
     */
    public boolean equal( org.omg.CORBA.Any a ) {
        if( this == a )
            return true;
        if( a == null )
            return false;
        if( !_typeCode.equal( a.type() ) )
            return false;

        AnyImpl ai = (AnyImpl)a;
        boolean answer = false;
        
        switch( _typeCode.kind().value() ) {
        case  TCKind._tk_null:
        case  TCKind._tk_void:
        case  TCKind._tk_native:
            answer = true;
            break;
        case  TCKind._tk_short:
        case  TCKind._tk_long:
        case  TCKind._tk_ushort:
        case  TCKind._tk_ulong:
        case  TCKind._tk_float:
        case  TCKind._tk_double:
        case  TCKind._tk_boolean:
        case  TCKind._tk_char:
        case  TCKind._tk_octet:
        case  TCKind._tk_longlong:
        case  TCKind._tk_ulonglong:
        case  TCKind._tk_enum:
        case  TCKind._tk_wchar:
            // Primitive values compare by stored bits, so two NaN doubles compare equal while 0.0
            // and -0.0 do not.
            answer = ( _valueL == ai._valueL );
            break;

        case  TCKind._tk_any:
        case  TCKind._tk_struct:
        case  TCKind._tk_union:
        case  TCKind._tk_array:
        case  TCKind._tk_sequence:
        case  TCKind._tk_except:
            // Constructed values compare their marshaled buffers through OutputStream.equal.
            answer = ( ( (OutputStream)_valueObj ).equal( (OutputStream)ai._valueObj ) );
            break;

        case  TCKind._tk_TypeCode:
            answer = ( ( (TypeCode)_valueObj ).equal( (TypeCode)ai._valueObj ) );
            break;

        case  TCKind._tk_Principal:
            answer = ( ( (org.omg.CORBA.Principal)_valueObj ).equals( (org.omg.CORBA.Principal)ai._valueObj ) );
            break;

        case  TCKind._tk_objref:
            answer = ( ( (org.omg.CORBA.Object)_valueObj )._is_equivalent( (org.omg.CORBA.Object)ai._valueObj ) );
            break;
            
        case  TCKind._tk_alias:
            answer = ( true );
            break;
            
        case  TCKind._tk_string:
        case  TCKind._tk_wstring:
	    answer = ( ( (String)_valueObj ).equals( (String)ai._valueObj ) );
	    break;
	    
        case  TCKind._tk_fixed:
	    // BigDecimal.equals includes scale, so 1.0 and 1.00 are not equal here.
	    answer = ( ( (java.math.BigDecimal)_valueObj ).equals( (java.math.BigDecimal)ai._valueObj ) );
	    break;
	    
        case  TCKind._tk_longdouble:
            throw( new org.omg.CORBA.NO_IMPLEMENT() );
	}

	return answer;
    }
    
    
    /**
     * Adopts type as the Any's type code, then reads a value of that kind from is into the
     * matching field.
     */
    public void read_value( org.omg.CORBA.portable.InputStream is, TypeCode type ) throws MARSHAL {
	_typeCode = type;

	switch ( _typeCode.kind().value() ) {
	    // primitive types
	case TCKind._tk_null:
	case TCKind._tk_void:
	    break;

	case TCKind._tk_short:
	case TCKind._tk_ushort:
	    // Unsigned shorts go through the signed read: 65535 on the wire becomes -1 here and is
	    // written back as the same 16 bits.
	    _valueL = is.read_short();
	    break;

	case TCKind._tk_long:
	case TCKind._tk_ulong:
	case TCKind._tk_enum:
	    _valueL = is.read_long();
	    break;

	case TCKind._tk_float:
	    _valueL = Float.floatToIntBits( is.read_float() );
	    break;

	case TCKind._tk_double:
	    _valueL = Double.doubleToLongBits( is.read_double() );
	    break;

	case TCKind._tk_boolean:
	    _valueL = is.read_boolean() ? 1 : 0;
	    break;

	case TCKind._tk_char:
	    _valueL = is.read_char();
	    break;

	case TCKind._tk_octet:
	    // Octets are sign-extended too, so a byte of 0xFF is stored as -1.
	    _valueL = is.read_octet();
	    break;
	    
	case TCKind._tk_longlong:
	case TCKind._tk_ulonglong:
	    _valueL = is.read_longlong();
	    break;

	case TCKind._tk_wchar:
	    _valueL = is.read_wchar();
	    break;
	    

	    // constructed types are kept in marshaled form
	case TCKind._tk_any:
	case TCKind._tk_struct:
	case TCKind._tk_union:
	case TCKind._tk_array:
	case TCKind._tk_sequence:
	case TCKind._tk_except:
	    // A fresh buffer receives a copy of the value walked by its type code, so later writes and
	    // extracts read from that copy rather than from is.
	    _valueObj = create_output_stream();
	    com.syrorio.jbroker.orb.typecodes.Util.copy_value( _orb, _typeCode, is,
						     (org.omg.CORBA.portable.OutputStream)_valueObj );
	    break;
	    
	    // "extract" concrete types
	case TCKind._tk_TypeCode:
	    _valueObj = is.read_TypeCode();
	    break;
	case TCKind._tk_Principal:
	    _valueObj = is.read_Principal();
	    break;
	case TCKind._tk_objref:
	    _valueObj = is.read_Object();
	    break;

	case TCKind._tk_string:
	    _valueObj = is.read_string();
	    break;
	case TCKind._tk_wstring:
	    _valueObj = is.read_wstring();
	    break;
	case TCKind._tk_fixed:
	    java.math.BigDecimal bd = is.read_fixed();
	    try {
		// The number from read_fixed has its point moved left by the type code's scale, e.g. 12345
		// with scale 2 becomes 123.45. The type code must be a FixedTypeCode, and BadKind is
		// rethrown as INTERNAL.
		_valueObj = bd.movePointLeft( ( (com.syrorio.jbroker.orb.typecodes.FixedTypeCode)_typeCode ).fixed_scale() );
	    } catch( BadKind _prev ) {
		throw( new org.omg.CORBA.INTERNAL( _prev.toString() ) );
	    }
	    break;
	    
	    
	case TCKind._tk_value:
	case TCKind._tk_value_box:
	    // Value types need a CORBA_2_3 input stream; any other stream fails the cast.
	    _valueObj = ( (org.omg.CORBA_2_3.portable.InputStream)is ).read_value();
	    break;

	case TCKind._tk_abstract_interface:
	    _valueObj = ( (org.omg.CORBA_2_3.portable.InputStream)is ).read_abstract_interface();
	    break;
	    
	case TCKind._tk_longdouble:
	    throw( new org.omg.CORBA.NO_IMPLEMENT() );
	    
	case TCKind._tk_alias:
	    try {
		// The recursive call replaces _typeCode with the content type, so after reading an alias
		// the Any reports the unaliased type.
		read_value( is, _typeCode.content_type() );
	    } catch( BadKind _prev ) {
		throw( new org.omg.CORBA.INTERNAL( _prev.toString() ) );
	    }
	    break;
	}
    }
	
    /**
     * Mirror of read_value: marshals the stored field according to the current type code's kind.
     */
    public void write_value( org.omg.CORBA.portable.OutputStream os ) throws MARSHAL {

	switch( _typeCode.kind().value() ) {
	    // primitive types
        case TCKind._tk_null:
        case TCKind._tk_void:
	    break;
	    
        case TCKind._tk_short:
	case TCKind._tk_ushort:
	    os.write_short( (short)_valueL );
	    break;
	    
        case TCKind._tk_long:
	case TCKind._tk_ulong:
	case TCKind._tk_enum:
	    os.write_long( (int)_valueL );
	    break;
	    
        case TCKind._tk_float:
	    os.write_float( Float.intBitsToFloat( (int)_valueL ) );
	    break;
	    
        case TCKind._tk_double:
	    os.write_double( Double.longBitsToDouble( _valueL ) );
	    break;
	    
        case TCKind._tk_boolean:
	    os.write_boolean( (boolean)( _valueL == 1 ) );
	    break;
	    
        case TCKind._tk_char:
	    os.write_char( (char)_valueL );
	    break;
	    
        case TCKind._tk_octet:
	    os.write_octet( (byte)_valueL );
	    break;
	    
	case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
	    os.write_longlong( _valueL );
	    break;

        case TCKind._tk_wchar:
	    os.write_wchar( (char)_valueL );
	    break;
	    

	    // constructed types are kept in marshaled form
        case TCKind._tk_any:
        case TCKind._tk_struct:
        case TCKind._tk_union:
        case TCKind._tk_array:
	case TCKind._tk_sequence:
        case TCKind._tk_except:
	    com.syrorio.jbroker.orb.typecodes.Util.copy_value( _orb, _typeCode, 
							    ((org.omg.CORBA.portable.OutputStream)_valueObj).create_input_stream(), os );
	    break;

	    // "extract" concrete types
        case TCKind._tk_TypeCode:
	    os.write_TypeCode( (TypeCode)_valueObj );
	    break;
	case TCKind._tk_Principal:
	    os.write_Principal( (org.omg.CORBA.Principal)_valueObj );
	    break;
	case TCKind._tk_objref:
	    os.write_Object( (org.omg.CORBA.Object)_valueObj );
	    break;
        case TCKind._tk_string:
	    os.write_string( (String)_valueObj );
	    break;
	case TCKind._tk_wstring:
	    os.write_wstring( (String)_valueObj );
	    break;
        case TCKind._tk_fixed:
	    os.write_fixed( (java.math.BigDecimal)_valueObj );
	    break;

        case TCKind._tk_value:
        case TCKind._tk_value_box:
	    ((org.omg.CORBA_2_3.portable.OutputStream)os).write_value( (java.io.Serializable)_valueObj );
	    break;
	case TCKind._tk_abstract_interface:
	    ((org.omg.CORBA_2_3.portable.OutputStream)os).write_abstract_interface( _valueObj );
	    break;
        case TCKind._tk_longdouble:
	case TCKind._tk_alias:
	    // Long double and alias kinds raise NO_IMPLEMENT; aliases read through read_value have
	    // already been unwrapped to their content type.
	    throw( new org.omg.CORBA.NO_IMPLEMENT() );
	}
    }

    
    public org.omg.CORBA.portable.OutputStream create_output_stream() {
	// Every call allocates a new buffer bound to this ORB, sized by DEFAULT_ANY_BUFFER_SIZE.
	return new OutputStreamImpl( _orb, Constants.DEFAULT_ANY_BUFFER_SIZE );
    }

    public org.omg.CORBA.portable.InputStream create_input_stream() {
	// Marshals the current value into a new buffer and returns a stream over it; for tk_null
	// nothing is written.
	org.omg.CORBA.portable.OutputStream os = create_output_stream();
	write_value( os );
	return os.create_input_stream();
    }

    public void insert_Streamable( org.omg.CORBA.portable.Streamable s ) {
	// Round trip: the Streamable writes itself and read_value parses the bytes by s._type(). The
	// Any thus keeps its own copy, and constructed types end up in marshaled form.
	org.omg.CORBA.portable.OutputStream os = create_output_stream();
	s._write( os );
	read_value( os.create_input_stream(), s._type() );
    }


    /** Extract a primitive or concrete type value */
    public short extract_short() throws org.omg.CORBA.BAD_OPERATION {
        // Each extract_ method requires the exact kind, so extract_short on a ushort Any, for
        // instance, throws BAD_OPERATION.
        if( _typeCode.kind() != TCKind.tk_short )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        return (short)_valueL;
    }
    
    public void insert_short( short value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_short );
        _valueL = value;
    }

    public int extract_long() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_long )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        return (int)_valueL;
    }

    public void insert_long( int value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_long );
        _valueL = value;
    }

    public long extract_longlong() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_longlong )
            throw( new org.omg.CORBA.BAD_OPERATION() );

        return _valueL;
    }

    public void insert_longlong( long value ) throws org.omg.CORBA.BAD_OPERATION {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_longlong );
        _valueL = value;
    }
    

    public short extract_ushort() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_ushort )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        // The unsigned value comes back in a signed short, so wire value 65535 is returned as -1.
        return (short)_valueL;
    }

    public void insert_ushort( short value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_ushort );
        _valueL = value;
    }

    public int extract_ulong() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_ulong )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        // Likewise ulong comes back signed: 4294967295 on the wire is returned as -1.
        return (int)_valueL;
    }

    public void insert_ulong( int value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_ulong );
        _valueL = value;
    }

    public long extract_ulonglong() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_ulonglong )
            throw( new org.omg.CORBA.BAD_OPERATION() );

        return _valueL;
    }

    public void insert_ulonglong( long value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_ulonglong );
        _valueL = value;
    }

    public float extract_float() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_float )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        // The float's bits live in the low 32 bits of _valueL; the int cast drops the
        // sign-extended upper half.
        return Float.intBitsToFloat( (int)_valueL );
    }

    public void insert_float( float value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_float );
        // floatToIntBits maps every NaN to one bit pattern, so NaNs compare equal in equal().
        _valueL = Float.floatToIntBits( value );
    }
    
    public double extract_double() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_double )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        return Double.longBitsToDouble( _valueL );
    }

    public void insert_double( double value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_double );
        _valueL = Double.doubleToLongBits( value );
    }
    
    public boolean extract_boolean() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_boolean )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        // Only a stored 1 counts as true, matching the 1 or 0 written by insert_boolean and
        // read_value.
        return _valueL == 1;
    }

    public void insert_boolean( boolean value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_boolean );
        _valueL = value ? 1 : 0;
    }
    
    public char extract_char() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_char )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        return (char)_valueL;
    }
    
    public void insert_char( char value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_char );
        _valueL = value;
    }
    
    public byte extract_octet() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_octet )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        return (byte)_valueL;
    }
    
    public void insert_octet( byte value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_octet );
        _valueL = value;
    }
    
    
    public char extract_wchar() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_wchar )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        return (char)_valueL;
    }
    
    public void insert_wchar( char value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_wchar );
        _valueL = value;
    }

    
    // the embedded Any is kept in marshaled form and read back on extraction
    public org.omg.CORBA.Any extract_any() throws org.omg.CORBA.BAD_OPERATION
    {
        if( _typeCode.kind() != TCKind.tk_any )
            throw( new org.omg.CORBA.BAD_OPERATION() );

	// Each call unmarshals a new Any from the stored buffer.
	return (Any)( ((org.omg.CORBA.portable.OutputStream)_valueObj).create_input_stream().read_any() );
    }

    public void insert_any( org.omg.CORBA.Any value ) {
	// The Any is marshaled and read back as tk_any, which stores it through the constructed-kind
	// branch of read_value. Later changes to value are therefore not seen here.
	org.omg.CORBA.portable.OutputStream os = create_output_stream();
        os.write_any( value );
	read_value( os.create_input_stream(), _orb.get_primitive_tc( TCKind.tk_any ) );
    }
    
    

    public String extract_string() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_string )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        return (String)_valueObj;
    }

    public void insert_string( String value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_string );
        _valueObj = value;
    }

    public String extract_wstring() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_wstring )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        return (String)_valueObj;
    }

    public void insert_wstring( String value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_wstring );
        _valueObj = value;
    }

    public org.omg.CORBA.Object extract_Object() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_objref )
            throw( new org.omg.CORBA.BAD_OPERATION() );

	return (org.omg.CORBA.Object)_valueObj;
    }

    public void insert_Object( org.omg.CORBA.Object value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_objref );
        _valueObj = value;
    }

    public void insert_Object( org.omg.CORBA.Object value, org.omg.CORBA.TypeCode type ) {
        // Keeps the caller's object reference type code, but a non-objref kind is rejected with
        // BAD_PARAM before any field changes.
        if( type.kind() != TCKind.tk_objref )
            throw( new org.omg.CORBA.BAD_PARAM( "not an objref typecode" ) );

        _typeCode = type;
        _valueObj = value;
    }
    
    public TypeCode extract_TypeCode() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_TypeCode )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        return (TypeCode)_valueObj;
    }

    public void insert_TypeCode( TypeCode value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_TypeCode );
        _valueObj = value;
    }

    public org.omg.CORBA.Principal extract_Principal() throws org.omg.CORBA.BAD_OPERATION {
        if( _typeCode.kind() != TCKind.tk_Principal )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        return (org.omg.CORBA.Principal)_valueObj;
    }

    public void insert_Principal( org.omg.CORBA.Principal value ) {
        _typeCode = _orb.get_primitive_tc( TCKind.tk_Principal );
        _valueObj = value;
    }

    public void insert_fixed( java.math.BigDecimal value, org.omg.CORBA.TypeCode type ) {
        if( type.kind() != TCKind.tk_fixed )
            throw( new org.omg.CORBA.BAD_PARAM( "not a fixed type typecode" ) );

        _typeCode = type;
        // Re-parsing the string form keeps both digits and scale, so 12.50 is stored as 12.50 with
        // scale 2. The value is not checked against the type code's digits or scale.
        _valueObj = new java.math.BigDecimal( value.toString() );
    }
    
    public void insert_fixed( java.math.BigDecimal value ) {
	// The implied type code has 31 digits and the value's own scale, so 3.14 gets scale 2.
	insert_fixed( value, new com.syrorio.jbroker.orb.typecodes.FixedTypeCode( (short)31, (short)value.scale() ) );
    }
    
    public java.math.BigDecimal extract_fixed() {
        if( _typeCode.kind() != TCKind.tk_fixed )
            throw( new org.omg.CORBA.BAD_OPERATION() );
        
        return (java.math.BigDecimal)_valueObj;
    }

    public java.io.Serializable extract_Value() {
	switch( _typeCode.kind().value() ) {
	case TCKind._tk_value:
	case TCKind._tk_value_box:
	case TCKind._tk_abstract_interface:
	    return (java.io.Serializable)_valueObj;
	default:
	    throw( new org.omg.CORBA.BAD_OPERATION() );
	}
    }
    
    public void insert_Value( java.io.Serializable value ) {
	_valueObj = value;
	// A null value has no class to derive from, so it gets the plain tk_value type code; otherwise
	// the type code comes from the value's runtime class.
	_typeCode = ( value == null ) 
	    ? _orb.get_primitive_tc( TCKind.tk_value )
	    : com.syrorio.jbroker.orb.typecodes.TypeCode.getTypeCodeForClass( value.getClass(), _orb );
    }

    public void insert_Value( java.io.Serializable value, org.omg.CORBA.TypeCode type ) {
	// No kind check is made here, so the caller must pass a type code that describes value.
	_typeCode = type;
	_valueObj = value;
    }

    //-------  Overridden Object Methods

    /** Returns true if o is an Any equal to the receiver. */
    public boolean equals( Object o ) {
	// Any other object, including null, is unequal.
	return ( o instanceof org.omg.CORBA.Any ) ? equal( (org.omg.CORBA.Any)o ) : false;
    }

    public int hashCode() {
	// Primitives hash by their stored bits cut to int, all other kinds by the held object, and
	// no value at all hashes to 0.
	switch( _typeCode.kind().value() ) {
	case TCKind._tk_short:
	case TCKind._tk_long:
	case TCKind._tk_ushort:
	case TCKind._tk_ulong:
	case TCKind._tk_float:
	case TCKind._tk_double:
	case TCKind._tk_boolean:
	case TCKind._tk_char:
	case TCKind._tk_octet:
	case TCKind._tk_longlong:
	case TCKind._tk_ulonglong:
	case TCKind._tk_enum:
	case TCKind._tk_wchar:
	    // Longer values keep only their low 32 bits, so longlong 4294967296 and 0 hash alike.
	    return (int)_valueL;
	}
	return ( _valueObj != null ) ? _valueObj.hashCode() : 0;
    }

}
