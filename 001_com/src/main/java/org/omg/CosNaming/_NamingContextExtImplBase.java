/*
 * Server-side dispatch for the NamingContextExt operations: a concrete subclass supplies the
 * operations, and _invoke turns each request into a call on them. The operation name is looked up
 * in a static table to get a case number. That case unmarshals the arguments in IDL order, calls
 * the abstract operation, and only then asks the ResponseHandler for a normal reply and marshals
 * the result. Declared user exceptions are caught per case and written into an exception reply by
 * their helpers; any other exception leaves _invoke uncaught. _ids reports the repository ids the
 * servant declares.
 */
package org.omg.CosNaming;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CosNaming.NamingContextExtPackage.AddressHelper;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddressHelper;
import org.omg.CosNaming.NamingContextExtPackage.StringNameHelper;
import org.omg.CosNaming.NamingContextExtPackage.URLStringHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.AlreadyBoundHelper;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.CannotProceedHelper;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.InvalidNameHelper;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotEmptyHelper;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundHelper;

/**
 * Stands in for the old-style CosNaming skeleton, which the
 * glassfish-corba-omgapi jar lacks. A servant extending it is an ObjectImpl
 * and an InvokeHandler, so the ORB's connect dispatches requests to it
 * through _invoke, which unmarshals the arguments, calls the operation and
 * marshals the result or the user exception.
 */
public abstract class _NamingContextExtImplBase
	extends ObjectImpl
	implements NamingContextExt, InvokeHandler
{

	// Constructor
	public _NamingContextExtImplBase()
	{
	}

	/**
	 * Maps operation names to the case numbers used in _invoke; the numbers must stay in step with
	 * the switch cases.
	 */
	private static final Map _mtable = new HashMap();
	/**
	 * Filled once at class load. For example "resolve" maps to 4, so a resolve request reaches
	 * case 4, which reads one Name and writes back an object reference. Adding an operation needs
	 * both an entry here and a matching case; without the entry the call fails with BAD_OPERATION,
	 * and an entry without a case makes _invoke return null.
	 */
	static
	{
		_mtable.put ("bind", new Integer (0));
		_mtable.put ("bind_context", new Integer (1));
		_mtable.put ("rebind", new Integer (2));
		_mtable.put ("rebind_context", new Integer (3));
		_mtable.put ("resolve", new Integer (4));
		_mtable.put ("unbind", new Integer (5));
		_mtable.put ("list", new Integer (6));
		_mtable.put ("new_context", new Integer (7));
		_mtable.put ("bind_new_context", new Integer (8));
		_mtable.put ("destroy", new Integer (9));
		_mtable.put ("to_string", new Integer (10));
		_mtable.put ("to_name", new Integer (11));
		_mtable.put ("to_url", new Integer (12));
		_mtable.put ("resolve_str", new Integer (13));
	}

	/**
	 * Most-derived id first, then the base NamingContext id, so the servant declares both
	 * interfaces; _ids hands out this array itself, the same one for every instance.
	 */
	private static final String[] __ids =
	{
		"IDL:omg.org/CosNaming/NamingContextExt:1.0",
		"IDL:omg.org/CosNaming/NamingContext:1.0"
	};

	/**
	 * The request stream must be positioned at the first argument; the returned stream holds
	 * either the result and out values or a marshalled user exception.
	 */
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
			// The Name is read before the object reference, in the IDL parameter order; reading
			// them the other way round would misread the stream.
			case 0: // bind
			{
				try
				{
					NameComponent[] n = NameHelper.read (_input);
					org.omg.CORBA.Object obj = _input.read_Object ();
					bind (n, obj);
					// The reply is created only after bind returns, so a user exception from the
					// operation never leaves a normal reply half begun; bind has no result, so the
					// reply body stays empty.
					output = _rh.createReply();
				}
				catch (NotFound e)
				{
					// Each declared user exception gets its own exception reply, with the
					// exception marshalled by its helper, which writes the repository id and then
					// the members.
					output = _rh.createExceptionReply();
					NotFoundHelper.write (output, e);
				}
				catch (CannotProceed e)
				{
					output = _rh.createExceptionReply();
					CannotProceedHelper.write (output, e);
				}
				catch (InvalidName e)
				{
					output = _rh.createExceptionReply();
					InvalidNameHelper.write (output, e);
				}
				catch (AlreadyBound e)
				{
					output = _rh.createExceptionReply();
					AlreadyBoundHelper.write (output, e);
				}
				break;
			}
			case 1: // bind_context
			{
				try
				{
					NameComponent[] n = NameHelper.read (_input);
					NamingContext nc = NamingContextHelper.read (_input);
					bind_context (n, nc);
					output = _rh.createReply();
				}
				catch (NotFound e)
				{
					output = _rh.createExceptionReply();
					NotFoundHelper.write (output, e);
				}
				catch (CannotProceed e)
				{
					output = _rh.createExceptionReply();
					CannotProceedHelper.write (output, e);
				}
				catch (InvalidName e)
				{
					output = _rh.createExceptionReply();
					InvalidNameHelper.write (output, e);
				}
				catch (AlreadyBound e)
				{
					output = _rh.createExceptionReply();
					AlreadyBoundHelper.write (output, e);
				}
				break;
			}
			// rebind and rebind_context handle no AlreadyBound, so only three user exceptions are
			// caught in these cases.
			case 2: // rebind
			{
				try
				{
					NameComponent[] n = NameHelper.read (_input);
					org.omg.CORBA.Object obj = _input.read_Object ();
					rebind (n, obj);
					output = _rh.createReply();
				}
				catch (NotFound e)
				{
					output = _rh.createExceptionReply();
					NotFoundHelper.write (output, e);
				}
				catch (CannotProceed e)
				{
					output = _rh.createExceptionReply();
					CannotProceedHelper.write (output, e);
				}
				catch (InvalidName e)
				{
					output = _rh.createExceptionReply();
					InvalidNameHelper.write (output, e);
				}
				break;
			}
			case 3: // rebind_context
			{
				try
				{
					NameComponent[] n = NameHelper.read (_input);
					NamingContext nc = NamingContextHelper.read (_input);
					rebind_context (n, nc);
					output = _rh.createReply();
				}
				catch (NotFound e)
				{
					output = _rh.createExceptionReply();
					NotFoundHelper.write (output, e);
				}
				catch (CannotProceed e)
				{
					output = _rh.createExceptionReply();
					CannotProceedHelper.write (output, e);
				}
				catch (InvalidName e)
				{
					output = _rh.createExceptionReply();
					InvalidNameHelper.write (output, e);
				}
				break;
			}
			case 4: // resolve
			{
				try
				{
					NameComponent[] n = NameHelper.read (_input);
					org.omg.CORBA.Object rslt = resolve (n);
					output = _rh.createReply();
					// The object reference follows the reply header directly as the only return
					// value.
					output.write_Object (rslt);
				}
				catch (NotFound e)
				{
					output = _rh.createExceptionReply();
					NotFoundHelper.write (output, e);
				}
				catch (CannotProceed e)
				{
					output = _rh.createExceptionReply();
					CannotProceedHelper.write (output, e);
				}
				catch (InvalidName e)
				{
					output = _rh.createExceptionReply();
					InvalidNameHelper.write (output, e);
				}
				break;
			}
			case 5: // unbind
			{
				try
				{
					NameComponent[] n = NameHelper.read (_input);
					unbind (n);
					output = _rh.createReply();
				}
				catch (NotFound e)
				{
					output = _rh.createExceptionReply();
					NotFoundHelper.write (output, e);
				}
				catch (CannotProceed e)
				{
					output = _rh.createExceptionReply();
					CannotProceedHelper.write (output, e);
				}
				catch (InvalidName e)
				{
					output = _rh.createExceptionReply();
					InvalidNameHelper.write (output, e);
				}
				break;
			}
			case 6: // list
			{
				// how_many is an unsigned long; the list and the iterator are out parameters,
				// written after the (void) result in that order.
				int how_many = _input.read_ulong ();
				BindingListHolder bl = new BindingListHolder ();
				BindingIteratorHolder bi = new BindingIteratorHolder ();
				// list has no try, as no user exception is caught for it; both holders start empty
				// and list must fill them before they are written.
				list (how_many, bl, bi);
				output = _rh.createReply();
				BindingListHelper.write (output, bl.value);
				BindingIteratorHelper.write (output, bi.value);
				break;
			}
			case 7: // new_context
			{
				// new_context takes no arguments and has no user exception, so nothing is read
				// from _input and no exception reply is ever built.
				NamingContext rslt = new_context ();
				output = _rh.createReply();
				NamingContextHelper.write (output, rslt);
				break;
			}
			case 8: // bind_new_context
			{
				try
				{
					NameComponent[] n = NameHelper.read (_input);
					NamingContext rslt = bind_new_context (n);
					output = _rh.createReply();
					NamingContextHelper.write (output, rslt);
				}
				catch (NotFound e)
				{
					output = _rh.createExceptionReply();
					NotFoundHelper.write (output, e);
				}
				catch (AlreadyBound e)
				{
					output = _rh.createExceptionReply();
					AlreadyBoundHelper.write (output, e);
				}
				catch (CannotProceed e)
				{
					output = _rh.createExceptionReply();
					CannotProceedHelper.write (output, e);
				}
				catch (InvalidName e)
				{
					output = _rh.createExceptionReply();
					InvalidNameHelper.write (output, e);
				}
				break;
			}
			case 9: // destroy
			{
				try
				{
					// destroy reads no arguments; its only user exception, NotEmpty, goes into an
					// exception reply.
					destroy ();
					output = _rh.createReply();
				}
				catch (NotEmpty e)
				{
					output = _rh.createExceptionReply();
					NotEmptyHelper.write (output, e);
				}
				break;
			}
			case 10: // to_string
			{
				try
				{
					// A Name goes in and a StringName comes out; InvalidName is the only user
					// exception handled here.
					NameComponent[] n = NameHelper.read (_input);
					String rslt = to_string (n);
					output = _rh.createReply();
					StringNameHelper.write (output, rslt);
				}
				catch (InvalidName e)
				{
					output = _rh.createExceptionReply();
					InvalidNameHelper.write (output, e);
				}
				break;
			}
			case 11: // to_name
			{
				try
				{
					String sn = StringNameHelper.read (_input);
					NameComponent[] rslt = to_name (sn);
					output = _rh.createReply();
					NameHelper.write (output, rslt);
				}
				catch (InvalidName e)
				{
					output = _rh.createExceptionReply();
					InvalidNameHelper.write (output, e);
				}
				break;
			}
			case 12: // to_url
			{
				try
				{
					// The address is read before the string name, matching to_url's parameter
					// order; since both are strings on the wire, swapping the reads would silently
					// swap the values.
					String addr = AddressHelper.read (_input);
					String sn = StringNameHelper.read (_input);
					String rslt = to_url (addr, sn);
					output = _rh.createReply();
					URLStringHelper.write (output, rslt);
				}
				catch (InvalidAddress e)
				{
					output = _rh.createExceptionReply();
					InvalidAddressHelper.write (output, e);
				}
				catch (InvalidName e)
				{
					output = _rh.createExceptionReply();
					InvalidNameHelper.write (output, e);
				}
				break;
			}
			case 13: // resolve_str
			{
				try
				{
					// Like resolve but with a string name in place of a Name; the result and the
					// three user exceptions are marshalled the same way.
					String sn = StringNameHelper.read (_input);
					org.omg.CORBA.Object rslt = resolve_str (sn);
					output = _rh.createReply();
					output.write_Object (rslt);
				}
				catch (NotFound e)
				{
					output = _rh.createExceptionReply();
					NotFoundHelper.write (output, e);
				}
				catch (CannotProceed e)
				{
					output = _rh.createExceptionReply();
					CannotProceedHelper.write (output, e);
				}
				catch (InvalidName e)
				{
					output = _rh.createExceptionReply();
					InvalidNameHelper.write (output, e);
				}
				break;
			}
		}
		// output is null only if no case matched, which cannot happen for the fourteen names in
		// the table, each of which has a case.
		return output;
	}

	public String[] _ids ()
	{
		return __ids;
	}

}
