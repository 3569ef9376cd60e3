/*
 * Holds a string array in its public value field and makes it Streamable by delegating reading,
 * writing and the type code to ObjectIdListHelper, which encodes a length followed by each string.
 */
package com.syrorio.jbroker.api.bootstrap.InitialReferencesPackage;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class ObjectIdListHolder
	implements Streamable
{
	public String[] value;

	public ObjectIdListHolder()
	{
	}

	public ObjectIdListHolder(String[] obj)
	{
		value = obj;
	}

	/**
	 * Read from the stream
	 */
   public void _read(InputStream in)
	{
		value = ObjectIdListHelper.read(in);
	}

	/**
	 * Write on the stream
	 */
	public void _write(OutputStream out)
	{
		ObjectIdListHelper.write(out, value);
	}

	public TypeCode _type()
	{
		return ObjectIdListHelper.type();
	}


}
