/*
 * Client-side proxy for InitialReferences. Both get and list first ask the delegate whether the
 * target lives in this process. If a local servant is granted, it is called directly between
 * preinvoke and postinvoke. Otherwise the request is marshaled, sent, and the reply unmarshaled.
 * Application exceptions become UNKNOWN carrying the exception id, and a RemarshalException reruns
 * the whole call.
 */
package com.syrorio.jbroker.api.bootstrap;

import com.syrorio.jbroker.api.bootstrap.InitialReferencesPackage.ObjectIdListHelper;

import org.omg.CORBA.UNKNOWN;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;

/**
 * Stub for the InitialReferences object group
 */
public class _InitialReferencesStub
	extends ObjectImpl
	implements InitialReferences
{
	public String[] _ids()
	{
		return __ids;
	}

	private static final String[] __ids =
	{
		"IDL:com/syrorio/jbroker/api/bootstrap/InitialReferences:1.0"
	};

	/**
	 * Loaded on the first local call by either get or list, then reused.
	 */
	static Class operationsClass;

	/**
	 * Get an object reference.
	 */
	public org.omg.CORBA.Object get(String id)
	{
		if (_get_delegate().is_local(this))
		{
			final ServantObject $so = _servant_preinvoke("get", operationsClass == null ? (operationsClass = classForName ("com.syrorio.jbroker.api.bootstrap.InitialReferencesOperations")) : operationsClass);
			// A null servant object means the local call was refused, so control falls through to
			// the remote path.
			if ($so != null)
			{
				try
				{
					return ((InitialReferencesOperations)$so.servant).get(id);
				}
				finally
				{
					// Runs even if the servant throws, so each granted preinvoke is paired with a
					// postinvoke.
					_servant_postinvoke($so);
				}
			}
		}
		// Not local, or no local servant available: make a remote call
		InputStream $in = null;
		try
		{
			final OutputStream $out = _request("get", true);
			$out.write_string(id);
			$in = _invoke($out);
			return $in.read_Object();
		}
		catch (ApplicationException $ex)
		{
			$in = $ex.getInputStream();
			final String $_id = $ex.getId();
			throw new UNKNOWN($_id);
		}
		catch (RemarshalException $rm)
		{
 		   // Restarts from the top, so the local check is repeated before the request is rebuilt.
 		   return get(id);
		}
		finally
		{
			// Runs on every exit; $in is still null if no reply stream was obtained.
			_releaseReply($in);
		}
	}

	// END get(String)

	public String[] list()
	{
		if (_get_delegate().is_local(this))
		{
			final ServantObject $so = _servant_preinvoke("list", operationsClass == null ? (operationsClass = classForName ("com.syrorio.jbroker.api.bootstrap.InitialReferencesOperations")) : operationsClass);
			if ($so != null)
			{
				try
				{
					return ((InitialReferencesOperations)$so.servant).list();
				}
				finally
				{
					_servant_postinvoke($so);
				}
			}
		}
		// Not local, or no local servant available: make a remote call
		InputStream $in = null;
		try
		{
			$in = _invoke(_request("list", true));
			return ObjectIdListHelper.read($in);
		}
		catch (ApplicationException $ex)
		{
			$in = $ex.getInputStream();
			String $_id = $ex.getId();
			throw new UNKNOWN($_id);
		}
		catch (RemarshalException $rm)
		{
 		   return list();
		}
		finally
		{
			_releaseReply($in);
		}
	}

	// END list()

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
