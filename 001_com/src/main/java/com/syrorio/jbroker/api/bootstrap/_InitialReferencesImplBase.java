/*
 * Server-side dispatcher for InitialReferences. The ORB calls _invoke with an operation name, a
 * static table maps that name to a case number, and the matching case unmarshals any arguments,
 * calls the subclass's get or list, and writes the result into a reply stream from the response
 * handler. Subclasses supply get and list.
 */
package com.syrorio.jbroker.api.bootstrap;

import com.syrorio.jbroker.api.bootstrap.InitialReferencesPackage.ObjectIdListHelper;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

public abstract class _InitialReferencesImplBase
	extends ObjectImpl
	implements InitialReferences, InvokeHandler
{

	// Constructor
	public _InitialReferencesImplBase() 
	{
	}

	/**
	 * Keys must match the operation names the stub sends; the numbers select the switch cases in
	 * _invoke.
	 */
	private static final Map _mtable = new HashMap();
	static
	{
		_mtable.put ("get", new Integer (0));
		_mtable.put ("list", new Integer (1));
	}

	private static final String[] __ids = 
	{
		"IDL:com/syrorio/jbroker/api/bootstrap/InitialReferences:1.0"
	};

	public OutputStream _invoke (String method, InputStream _input, ResponseHandler _rh)
	{
		OutputStream output = null;
		Integer methodNo = (Integer)_mtable.get (method);
		// An unmapped name throws before any input is read or any reply is created.
		if (methodNo == null)
			throw new BAD_OPERATION();

		switch (methodNo.intValue ())
		{
			case 0: // get
			{
				String id = _input.read_string();
				org.omg.CORBA.Object objref = get (id);
				output = _rh.createReply();
				output.write_Object(objref);
				break;
			}
			case 1: // list
			{
				String [] rslt = list();
				output = _rh.createReply();
				ObjectIdListHelper.write (output, rslt);
				break;
			}
		}
		return output;
	}

	public String[] _ids ()
	{
		return __ids;
	}

}
