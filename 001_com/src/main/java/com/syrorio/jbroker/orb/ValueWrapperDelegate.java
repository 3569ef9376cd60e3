package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.InputStreamImpl;
import com.syrorio.jbroker.GIOP.OutputStreamImpl;

import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ObjectImpl;

/**
 * Delegate for a ValueWrapper. The wrapped value is marshalled into the
 * object key of a fake IOR and unmarshalled again when the IOR is set.
 */
public class ValueWrapperDelegate
	extends Delegate {

	public ValueWrapperDelegate() {
	}

	public ValueWrapperDelegate(ORB orb, ValueWrapper value) {
		// create a fake IOR with a minimal IIOP profile whose object key
		// holds the marshalled value, using the first repid as the type id.
		byte[] aKey = new byte[512];

		ObjectKey.setPrefix(aKey,1245858642,
										6,0,0);
		OutputStream objkey = new OutputStream(orb, aKey,12);
		try {
			objkey.write_value(value);
		} catch (Exception e) {
			throw new MARSHAL(e.getMessage());
		}
		_ior = new IOR(orb,value._ids()[0],
					   new Profile[]{new IOPProfile(orb,"0.0.0.0",0,
													objkey.getBytes(),
													null)});
		_value = value;
	}
	
	public void setQOS(QualityOfService qos) {
		_qos = qos;
	}

	public QualityOfService getQOS() {
		return _qos;
	}

	public boolean isTransactional(ObjectImpl o) {
		// wrapped values are never transactional
		return false;
	}

	public ObjectImpl getValue() { return _value; }

	public boolean non_existent(java.lang.Object target) {
		return false;
	}

	public boolean is_a(org.omg.CORBA.Object target,String repId) {
		String[] repids = _value._ids();
		for (int i=0; i<repids.length; i++) {
			if (repids[i].equals(repId))
				return true;
		}
		return ORB._repIds[0].equals(repId);
	}

	public IOR getLocatedIOR() {
		return _ior; // we have fixed IOR
	}

	public IOR getIOR() {
		return _ior;
	}

	public void setIOR(IOR ior) {
		_ior = ior;
		byte[] aKey = ior.getIOPProfile().objectKey();
		InputStream objKey = new InputStream(_orb, aKey,12);
		try {
			_value = (ValueWrapper)objKey.read_value();
			_value._set_delegate(this);
		} catch(Exception e) {
			// the value can't be unmarshalled here; fall back to a
			// generic stub.
			_value = new GenericStub(this, ORB._repIds);
		}
	}

	private IOR _ior;
	private QualityOfService _qos;
	private ObjectImpl _value;

	static class OutputStream extends OutputStreamImpl {
		OutputStream(ORB orb, byte[] b, int skip) {
			super(orb, Constants.DEFAULT_ENDIAN,b);
			_cursor = skip;
		}
	}

	static class InputStream extends InputStreamImpl {
		InputStream(ORB orb, byte[] b, int skip) {
			super(orb,b,b.length,Constants.DEFAULT_ENDIAN);
			_cursor = skip;
		}
	}


	private static final boolean _debug = false;
}
