package com.syrorio.jms.core;

/**
 * Transaction branch identifier carried by the XA operations: the format
 * id, the length of the branch qualifier, and the global transaction id
 * followed by the branch qualifier in <code>tid</code>.
 */
public final class otid_t
		implements org.omg.CORBA.portable.IDLEntity
{

	public int formatID;

	public int bqual_length;

	public byte[] tid;

	public otid_t() {
	}

	public otid_t(int formatID, int bqual_length, byte[] tid) {
		this.formatID     = formatID;
		this.bqual_length = bqual_length;
		this.tid          = tid;
	}
}
