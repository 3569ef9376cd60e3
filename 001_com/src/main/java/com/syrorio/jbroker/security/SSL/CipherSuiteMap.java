/*
 * Translates between the API's CipherSuite constants and the short codes handed to SSLParams as
 * client and server cipher suite lists. A static block fills two Hashtables as inverse pairs when
 * the class loads, one keyed by suite and one keyed by code. Both lookups are static reads of
 * these tables, which nothing changes after initialization.
 */
package com.syrorio.jbroker.security.SSL;

import com.syrorio.jbroker.api.security.CipherSuite;

import java.util.Hashtable;

public final class CipherSuiteMap {
	/**
	 * Suite to Integer code; its lookup matches keys by the CipherSuite's equals and hashCode.
	 */
	private static final Hashtable _cipherMap = new Hashtable(37);
	/**
	 * Code to suite, the inverse of _cipherMap; every put into one table is paired with the
	 * matching put into the other, so both tables have the same 36 entries.
	 */
	private static final Hashtable _cipherMap2 = new Hashtable(37);

	static {
		// Insertion order does not matter for a Hashtable, so codes need not be ascending; code 6,
		// for example, is put before code 3.
		_cipherMap.put(CipherSuite.SSL_RSA_WITH_NULL_MD5, new Integer(1));
		_cipherMap2.put(new Integer(1), CipherSuite.SSL_RSA_WITH_NULL_MD5);

		_cipherMap.put(CipherSuite.SSL_RSA_WITH_NULL_SHA, new Integer(2));
		_cipherMap2.put(new Integer(2), CipherSuite.SSL_RSA_WITH_NULL_SHA);

		_cipherMap.put(CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5, new Integer(6));
		_cipherMap2.put(new Integer(6), CipherSuite.SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5);

		_cipherMap.put(CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5, new Integer(3));
		_cipherMap2.put(new Integer(3), CipherSuite.SSL_RSA_EXPORT_WITH_RC4_40_MD5);

		_cipherMap.put(CipherSuite.SSL_RSA_WITH_RC4_128_MD5, new Integer(4));
		_cipherMap2.put(new Integer(4), CipherSuite.SSL_RSA_WITH_RC4_128_MD5);

		_cipherMap.put(CipherSuite.SSL_RSA_WITH_RC4_128_SHA, new Integer(5));
		_cipherMap2.put(new Integer(5), CipherSuite.SSL_RSA_WITH_RC4_128_SHA);

		_cipherMap.put(CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA, new Integer(8));
		_cipherMap2.put(new Integer(8), CipherSuite.SSL_RSA_EXPORT_WITH_DES40_CBC_SHA);

		_cipherMap.put(CipherSuite.SSL_RSA_WITH_DES_CBC_SHA, new Integer(9));
		_cipherMap2.put(new Integer(9), CipherSuite.SSL_RSA_WITH_DES_CBC_SHA);

		_cipherMap.put(CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA, new Integer(10));
		_cipherMap2.put(new Integer(10), CipherSuite.SSL_RSA_WITH_3DES_EDE_CBC_SHA);

		_cipherMap.put(CipherSuite.SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA, new Integer(11));
		_cipherMap2.put(new Integer(11), CipherSuite.SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA);

		_cipherMap.put(CipherSuite.SSL_DH_DSS_WITH_DES_CBC_SHA, new Integer(12));
		_cipherMap2.put(new Integer(12), CipherSuite.SSL_DH_DSS_WITH_DES_CBC_SHA);

		_cipherMap.put(CipherSuite.SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA, new Integer(13));
		_cipherMap2.put(new Integer(13), CipherSuite.SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA);

		_cipherMap.put(CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA, new Integer(17));
		_cipherMap2.put(new Integer(17), CipherSuite.SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA);

		_cipherMap.put(CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA, new Integer(18));
		_cipherMap2.put(new Integer(18), CipherSuite.SSL_DHE_DSS_WITH_DES_CBC_SHA);

		_cipherMap.put(CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA, new Integer(19));
		_cipherMap2.put(new Integer(19), CipherSuite.SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA);

		_cipherMap.put(CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA, new Integer(20));
		_cipherMap2.put(new Integer(20), CipherSuite.SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA);

		_cipherMap.put(CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA, new Integer(21));
		_cipherMap2.put(new Integer(21), CipherSuite.SSL_DHE_RSA_WITH_DES_CBC_SHA);

		_cipherMap.put(CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA, new Integer(22));
		_cipherMap2.put(new Integer(22), CipherSuite.SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA);



		// Each new suite needs both lines of a pair; with only the first, lookup by code returns
		// null for it.
		_cipherMap.put(CipherSuite.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5, new Integer (23 ) );
		_cipherMap2.put( new Integer( 23 ), CipherSuite.SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 );

		_cipherMap.put(CipherSuite.SSL_DH_anon_WITH_RC4_128_MD5, new Integer (24 ) );
		_cipherMap2.put( new Integer( 24 ), CipherSuite.SSL_DH_anon_WITH_RC4_128_MD5 );

		_cipherMap.put(CipherSuite.SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA, new Integer (25 ) );
		_cipherMap2.put( new Integer( 25 ), CipherSuite.SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA );

		_cipherMap.put(CipherSuite.SSL_DH_anon_WITH_DES_CBC_SHA, new Integer (26 ) );
		_cipherMap2.put( new Integer( 26 ), CipherSuite.SSL_DH_anon_WITH_DES_CBC_SHA );

		_cipherMap.put(CipherSuite.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA, new Integer (27 ) );
		_cipherMap2.put( new Integer( 27 ), CipherSuite.SSL_DH_anon_WITH_3DES_EDE_CBC_SHA );

		// 
		// TLS Suites
		//

		_cipherMap.put( CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, new Integer( 47 ) );
		// Example of a round trip: lookup(TLS_RSA_WITH_AES_128_CBC_SHA) gives 47, and
		// lookup((short) 47) gives back the same CipherSuite.
		_cipherMap2.put( new Integer(47 ), CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA );

		_cipherMap.put( CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA, new Integer(50) );
		_cipherMap2.put( new Integer( 50 ), CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA );

		_cipherMap.put( CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA, new Integer(51) );
		_cipherMap2.put( new Integer(51 ), CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA );

		_cipherMap.put( CipherSuite.TLS_DH_anon_WITH_AES_128_CBC_SHA, new Integer(52) );
		_cipherMap2.put( new Integer(52 ), CipherSuite.TLS_DH_anon_WITH_AES_128_CBC_SHA );

		_cipherMap.put( CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA, new Integer( 53 ) );
		_cipherMap2.put( new Integer(53 ), CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA );

		_cipherMap.put( CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA, new Integer(56) );
		_cipherMap2.put( new Integer( 56 ), CipherSuite.TLS_DHE_DSS_WITH_AES_256_CBC_SHA );

		_cipherMap.put( CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA, new Integer(57) );
		_cipherMap2.put( new Integer(57 ), CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA );

		_cipherMap.put( CipherSuite.TLS_DH_anon_WITH_AES_256_CBC_SHA, new Integer(58) );
		_cipherMap2.put( new Integer(58 ), CipherSuite.TLS_DH_anon_WITH_AES_256_CBC_SHA );

		// Codes 98 to 102 are again put out of numeric order, which has no effect on either
		// lookup.
		_cipherMap.put( CipherSuite.TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA, new Integer (98  ));
		_cipherMap2.put(new Integer(98),CipherSuite.TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA );

		_cipherMap.put( CipherSuite.TLS_RSA_EXPORT1024_WITH_RC4_56_SHA, new Integer ( 100 ) );
		_cipherMap2.put(new Integer( 100 ),CipherSuite.TLS_RSA_EXPORT1024_WITH_RC4_56_SHA );

		_cipherMap.put( CipherSuite.TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA, new Integer (99  ));
		_cipherMap2.put(new Integer(99),CipherSuite.TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA );

		_cipherMap.put( CipherSuite.TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA, new Integer ( 101 ) );
		_cipherMap2.put(new Integer( 101 ),CipherSuite.TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA );

		_cipherMap.put( CipherSuite.TLS_DHE_DSS_WITH_RC4_128_SHA, new Integer( 102 ) );
		_cipherMap2.put(new Integer( 102 ),CipherSuite.TLS_DHE_DSS_WITH_RC4_128_SHA );
	}

	/**
	 * Used by mapCipherSuites for every configured suite.
	 */
	public static short lookup(CipherSuite cipherSuite) {
		// A suite absent from the table makes get return null, and calling shortValue on it throws
		// NullPointerException; no fallback code is returned.
		return ((Integer) _cipherMap.get(cipherSuite)).shortValue();
	}

	/**
	 * Returns null for any code that has no entry.
	 */
	public static CipherSuite lookup(short proprietaryCipherSuite) {
		// The short is widened to int before boxing, and Integer equality compares values, so
		// (short) 10 finds the entry stored under Integer 10.
		return (CipherSuite) _cipherMap2.get(new Integer(proprietaryCipherSuite));
	}
}
