/*
 * Gathers POA minor code constants, each built once at class load through the private helper. The
 * helper forwards the given small code together with 128 to the getMinorCode inherited from the
 * util MinorCodes, and the private constructor keeps the class from being instantiated.
 */
package com.syrorio.jbroker.POA;

public final class MinorCodes
  extends com.syrorio.jbroker.util.MinorCodes
{
	private MinorCodes()
	{
	}

	private final static int getMinorCode( int code )
	{
		return getMinorCode( code, 128 );
	}

	final static int BAD_SYSTEM_ID = getMinorCode( 1 );
	final static int SERVANT_MANAGER_NOT_SET = getMinorCode( 1 );
	final static int UNIQUE_ID_VIOLATED = getMinorCode( 2 );
	final static int NO_DEFAULT_SERVANT_RETAIN = getMinorCode( 3 );
	final static int SERVANT_LOCATOR_NOT_SET = getMinorCode( 4 );
	final static int NO_DEFAULT_SERVANT_NONRETAIN = getMinorCode( 5 );
	final static int SYSEX_DURING_FIND_POA = getMinorCode( 6 );
	final static int PERSISTENT_ADAPTER_DISABLED = getMinorCode( 7 );
	final static int POA_DESTROYED = getMinorCode( 1 );
	final static int INCARNATION_MISMATCH = getMinorCode( 1 );
}
