/*
 * Server-side tie for the activation Server interface. _invoke looks up each incoming operation
 * name in a static table to get a case number, unmarshals the arguments, calls the ServerImpl
 * target and marshals the result into a reply. Every dispatch uses the target set by setTarget.
 * Without one, the NullPointerException is wrapped as UnknownException. thisObject lazily builds a
 * stub sharing this tie's delegate, and deactivate disconnects from the ORB and drops that stub.
 * The Server methods forward straight to the target without marshalling.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.activation.Server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.UnknownException;

public class _ServerImpl_Tie extends Stub implements Tie, Server
{
	private ObjectImpl _thisObject;
	/**
	 * Repository ids this object reports through _ids.
	 */
	private final static String[] __ids = {
		"RMI:com.syrorio.jbroker.activation.Server:0000000000000000",
		"RMI:com.syrorio.jbroker.util.Heartbeat:0000000000000000",
	};

	private ServerImpl _target;
	private static Map _mtable;

	static
	{
		// Maps each wire operation name to the case number used in _invoke's switch. Attribute
		// reads arrive as _get_ names, and the byte-array getAddresses overload has its own
		// mangled name so both overloads dispatch separately.
		_mtable = new HashMap();
		
		_mtable.put("shutdown", new Integer(0));
		_mtable.put("_get_alive", new Integer(1));
		_mtable.put("_get_addresses", new Integer(2));
		_mtable.put("getAddresses__org_omg_boxedRMI_seq1_octet", new Integer(3));
	}

	public synchronized org.omg.CORBA.Object thisObject()
	{
		// The stub is built once and reused until deactivate clears it.
		if (_thisObject == null)
		{
			try
			{
				_thisObject = (ObjectImpl)Class.forName("com.syrorio.jbroker.activation._Server_Stub").newInstance();

				try
				{
					_thisObject._set_delegate(_get_delegate());
				}
				catch (BAD_OPERATION boe)
				{
					// no delegate while not connected
				}
			}
			catch (Exception e)
			{
				throw new RuntimeException("unable to create stub");
			}
		}

		return _thisObject;
	}

	public org.omg.CORBA.ORB orb()
	{
		return _orb();
	}

	public void orb(org.omg.CORBA.ORB orb)
	{
		// Attaching this tie to an ORB is done by connecting it to that ORB.
		orb.connect(this);
	}

	public String[] _ids()
	{
		return __ids;
	}

	public synchronized void deactivate()
	{
		_orb().disconnect(this);
		// Clearing the cached stub makes the next thisObject call build a new one bound to
		// whatever delegate exists at that time.
		_thisObject = null;
	}

	public void setTarget(Remote target)
	{
		_target = (ServerImpl)target;
	}

	public Remote getTarget()
	{
		return _target;
	}

	public org.omg.CORBA.portable.OutputStream _invoke(String method, org.omg.CORBA.portable.InputStream _in, org.omg.CORBA.portable.ResponseHandler reply)
	{
		org.omg.CORBA_2_3.portable.InputStream in = (org.omg.CORBA_2_3.portable.InputStream)_in;
		org.omg.CORBA_2_3.portable.OutputStream out = null;

		try
		{
			Integer index = (Integer)_mtable.get(method);

			// An operation name missing from the table is answered with BAD_OPERATION carrying
			// that name.
			if (index == null)
			{
				throw new BAD_OPERATION(method);
			}

			switch (index.intValue())
			{
			case 0:
				{
					// Arguments are read before the target runs, and the reply is created only
					// after it returns, so an exception from the target produces no normal reply.
					boolean allServers = in.read_boolean();
					_target.shutdown(allServers);

					out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
				}
				break;

			case 1:
				{
					boolean res = _target.isAlive();
				
					out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
					out.write_boolean(res);
				}
				break;

			case 2:
				{
					Address[] res = _target.getAddresses();
				
					out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
					// Address arrays are written as values. The array class is resolved by name on
					// first use and cached in a static field.
					out.write_value(res, addressArrayClass == null ? (addressArrayClass = classForName("[Lcom.syrorio.jbroker.orb.Address;")): addressArrayClass);
				}
				break;

			case 3:
				{
					byte[] packedClientORBid;
					// The byte array arrives as a value read with the byte-array class and is
					// passed to the getAddresses overload that takes it.
					packedClientORBid = (byte[])in.read_value(byteArrayClass == null ? (byteArrayClass = classForName("[B")): byteArrayClass);
					Address[] res = _target.getAddresses(packedClientORBid);
				
					out = (org.omg.CORBA_2_3.portable.OutputStream)reply.createReply();
					out.write_value(res, addressArrayClass == null ? (addressArrayClass = classForName("[Lcom.syrorio.jbroker.orb.Address;")): addressArrayClass);
				}
				break;

			}
		}
		catch (SystemException se)
		{
			// System exceptions pass through unchanged. Any other Throwable, including a
			// RemoteException from the target, is wrapped in UnknownException.
			throw se;
		}
		catch (Throwable e)
		{
			throw new UnknownException(e);
		}

		return out;
	}

	public void shutdown(boolean  allServers)
		throws RemoteException
	{
		_target.shutdown(allServers);
	}

	public boolean isAlive()
		throws RemoteException
	{
		boolean res = _target.isAlive();
		
		return res;
	}

	public Address[] getAddresses()
		throws RemoteException
	{
		Address[] res = _target.getAddresses();
		
		return res;
	}

	public Address[] getAddresses(byte[]  packedClientORBid)
		throws RemoteException
	{
		Address[] res = _target.getAddresses(packedClientORBid);
		
		return res;
	}

	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException cnf)
		{
			throw new NoClassDefFoundError(cnf.getMessage());
		}
	}

	/**
	 * Array classes resolved lazily by _invoke for value marshalling.
	 */
	static Class addressArrayClass;
	static Class byteArrayClass;
}
