package com.syrorio.jbroker.api.bootstrap.InitialReferencesPackage;

import java.util.ArrayList;
import java.util.List;

import org.omg.CORBA.Any;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Utility class for Typecode based marshaling operations
 */
public final class ObjectIdListHelper
{
	private static volatile TypeCode _type;

	private static final ORB _orb()
	{
		// The no-argument ORB.init() returns the singleton ORB, which is used here only to build
		// type codes.
		return ORB.init();
	}


	/**
	 * Read from the stream
	 */
	public static String[] read(InputStream in)
	{
		String[] object = null;
		// read value from the stream using the primitive type streams
		int lenSeq = in.read_long();
		// A negative count cannot be a valid sequence length, so it is rejected as MARSHAL before
		// any element is read.
		if (lenSeq < 0)
			throw new MARSHAL("invalid sequence length: " + lenSeq);
		// grow with the elements actually read rather than pre-sizing
		// from the encoded length
		List elements = new ArrayList();
		for (int i_seq = 0; i_seq < lenSeq; i_seq++)
			elements.add(in.read_string());
		object = (String[])elements.toArray(new java.lang.String[elements.size()]);
		return object;
	}

	/**
	 * Write on the stream
	 */
	public static void write(OutputStream out, String[] object)
	{
	   // A null array fails here with NullPointerException.
	   int lenSeq = object.length;
		out.write_long(lenSeq);
		for (int i_seq = 0; i_seq < lenSeq; i_seq++)
			out.write_string(object[i_seq]);
	}


	/**
	 * Return the type code
	 */
	public static TypeCode type()
	{
		// The TypeCode is built once, under a lock on the TypeCode class object, and then reused.
		if (_type == null)
		{
			synchronized ((typeCodeClass == null)
					? (typeCodeClass = classForName("org.omg.CORBA.TypeCode"))
					: typeCodeClass)
			{
				if (_type == null)
				{
					TypeCode _anonstring = _orb().get_primitive_tc(TCKind.tk_string);
					// A bound of 0 makes the sequence unbounded.
					TypeCode _sequenceType = _orb().create_sequence_tc(0, _anonstring);
					// The alias uses this helper's repository id, so the type code and id() always
					// agree.
					_type = _orb().create_alias_tc(id (), "ObjectIdList", _sequenceType);
				}
			}
		}
		return _type;
	}

	/**
	 * Insert into the Any
	 */
	public static void insert (Any any, String[] object)
	{
		// The value is marshaled into a scratch stream, then read back into the Any under this
		// type code.
		OutputStream out = any.create_output_stream();
		any.type(type());
		write(out, object);
		any.read_value(out.create_input_stream(), type());
	}

	/**
	 * Extract from the Any
	 */
	public static String[] extract(Any any)
	{
		return read(any.create_input_stream());
	}

	/**
	 * Get TypeCode id string for this helper
	 */
	public static String id()
	{
		return "IDL:com/syrorio/jbroker/api/bootstrap/InitialReferences/ObjectIdList:1.0";
	}

	static Class typeCodeClass;

	static Class classForName (String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}

}
