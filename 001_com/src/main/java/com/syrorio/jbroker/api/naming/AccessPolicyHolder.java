/*
 * Carries an AccessPolicy as an in/out CORBA parameter, with reading, writing and the type code
 * all delegated to AccessPolicyHelper.
 */
package com.syrorio.jbroker.api.naming;

/**
 * Holder class for : AccessPolicy
 *
 * @see com.syrorio.jbroker.api.naming.AccessPolicy
 */
public final class AccessPolicyHolder
	 implements org.omg.CORBA.portable.Streamable {
    public  AccessPolicy value;
    public  AccessPolicyHolder() {
    }
    public  AccessPolicyHolder(final AccessPolicy _v) {
	this.value = _v;
    }
    /**
     * Replaces value with a new struct built from the stream rather than filling the existing one.
     */
    public void _read (final org.omg.CORBA.portable.InputStream _in) {
	value = AccessPolicyHelper.read (_in);
    }
    public void _write (final org.omg.CORBA.portable.OutputStream _out) {
	AccessPolicyHelper.write (_out,value);
    }
    public org.omg.CORBA.TypeCode _type () {
	return AccessPolicyHelper.type ();
    }
}
