/*
 * Carries an Access as an in/out CORBA parameter, delegating reading, writing and the type code to
 * AccessHelper.
 */
package com.syrorio.jbroker.api.naming;

/**
 * Holder class for : Access
 *
 * @see com.syrorio.jbroker.api.naming.Access
 */
public final class AccessHolder
	 implements org.omg.CORBA.portable.Streamable {
    public  Access value;
    public  AccessHolder() {
    }
    public  AccessHolder(final Access _v) {
	this.value = _v;
    }
    public void _read (org.omg.CORBA.portable.InputStream _in) {
	value = AccessHelper.read (_in);
    }
    /**
     * A null value makes the helper's value() call throw NullPointerException.
     */
    public void _write (org.omg.CORBA.portable.OutputStream _out) {
	AccessHelper.write (_out,value);
    }
    public org.omg.CORBA.TypeCode _type () {
	return AccessHelper.type ();
    }
}
