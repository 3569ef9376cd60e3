/*
 * Carries a NamingContext as an in/out CORBA parameter, delegating stream access and the type code
 * to NamingContextHelper.
 */
package com.syrorio.jbroker.api.naming;

/**
 * Holder class for : NamingContext
 *
 * @see com.syrorio.jbroker.api.naming.NamingContext
 */
public final class NamingContextHolder
	 implements org.omg.CORBA.portable.Streamable {
    public  NamingContext value;
    public  NamingContextHolder() {
    }
    public  NamingContextHolder(final NamingContext _v) {
	this.value = _v;
    }
    public void _read (final org.omg.CORBA.portable.InputStream _in) {
	// The reference read from the stream is narrowed, so a non-NamingContext object makes this
	// throw BAD_PARAM.
	value = NamingContextHelper.read (_in);
    }
    public void _write (final org.omg.CORBA.portable.OutputStream _out) {
	NamingContextHelper.write (_out,value);
    }
    public org.omg.CORBA.TypeCode _type () {
	return NamingContextHelper.type ();
    }
}
