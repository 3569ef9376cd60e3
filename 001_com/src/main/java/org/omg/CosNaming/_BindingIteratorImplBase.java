package org.omg.CosNaming;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Stands in for the old-style CosNaming skeleton, which the
 * glassfish-corba-omgapi jar lacks. A servant extending it is an ObjectImpl
 * and an InvokeHandler, so the ORB's connect dispatches requests to it
 * through _invoke.
 */
public abstract class _BindingIteratorImplBase
	extends ObjectImpl
	implements BindingIterator, InvokeHandler
{

	// Constructor
	public _BindingIteratorImplBase()
	{
	}

	/**
	 * Maps operation names to the case numbers used in _invoke; the numbers must stay in step with
	 * the switch cases.
	 */
	private static final Map _mtable = new HashMap();
	static
	{
		_mtable.put ("next_one", new Integer (0));
		_mtable.put ("next_n", new Integer (1));
		_mtable.put ("destroy", new Integer (2));
	}

	private static final String[] __ids =
	{
		"IDL:omg.org/CosNaming/BindingIterator:1.0"
	};

	public OutputStream _invoke (String method, InputStream _input, ResponseHandler _rh)
	{
		OutputStream output = null;
		// An operation name not in the table is rejected with BAD_OPERATION before any argument is
		// read.
		Integer methodNo = (Integer)_mtable.get (method);
		if (methodNo == null)
			throw new BAD_OPERATION();

		switch (methodNo.intValue ())
		{
			case 0: // next_one
			{
				// The boolean result comes first, then the out binding.
				BindingHolder b = new BindingHolder ();
				boolean rslt = next_one (b);
				output = _rh.createReply();
				output.write_boolean (rslt);
				BindingHelper.write (output, b.value);
				break;
			}
			case 1: // next_n
			{
				int how_many = _input.read_ulong ();
				BindingListHolder bl = new BindingListHolder ();
				boolean rslt = next_n (how_many, bl);
				output = _rh.createReply();
				output.write_boolean (rslt);
				BindingListHelper.write (output, bl.value);
				break;
			}
			case 2: // destroy
			{
				destroy ();
				output = _rh.createReply();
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
