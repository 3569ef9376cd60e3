/*
 * Defines a closed set of SSL/TLS cipher suite constants, each a CipherSuite object wrapping a
 * distinct small integer id, plus public arrays that group those constants by key exchange, export
 * status and confidentiality. Equality and hashing use only the id, so any two instances with the
 * same id compare equal. toString maps an instance back to its constant's name by reflecting over
 * the class's own declared fields, which are captured once in a static array when the class
 * initializes. A cached Class reference, filled by a helper that turns ClassNotFoundException into
 * NoClassDefFoundError, is shared between that static setup and toString.
 */
package com.syrorio.jbroker.api.security;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Final and with only a private constructor, so instances are the 36 public constants built below
 * plus any copies made by deserialization; such copies still equal their constant because equals
 * compares ids.
 */
public final class CipherSuite implements Serializable
{
   /**
    * Captures every field declared here, of any type and access: the private int ids, the public
    * constants and arrays, and _fields, cipherSuiteClass and _cipherId themselves. It runs before
    * the public constants are assigned, which works because Field objects hold no values; toString
    * reads the values later with Field.get.
    */
   private static final Field[] _fields =
      ( CipherSuite.cipherSuiteClass != null   ? CipherSuite.cipherSuiteClass :
         (CipherSuite.cipherSuiteClass = classForName( "com.syrorio.jbroker.api.security.CipherSuite" ))
      ).getDeclaredFields();

   /**
    * Cache for this class's Class object, filled on first use by the _fields initializer or by
    * toString. It has no initializer of its own, so the value stored while _fields is built is not
    * reset afterwards; adding "= null" would clear it, and toString would then look it up again.
    */
   static Class cipherSuiteClass;

   /**
    * The only state compared by equals and hashCode; each public constant receives a distinct
    * value from 0 to 35.
    */
   private final int _cipherId;

   private CipherSuite( int cipherId )
   {
      _cipherId = cipherId;
   }


   /**
    * A null argument returns false before the cast, and any object that is not a CipherSuite makes
    * the cast throw ClassCastException, which is mapped to false. Because the class is final, the
    * cast succeeds only for real CipherSuite instances.
    */
   public boolean equals( Object obj )
   {
      if ( this == obj )
         return true;

      if ( obj == null )
         return false;

      try {
         return
            ((CipherSuite)obj)._cipherId == _cipherId;
      }
      catch( ClassCastException e ) {
         return false;
      }
   }


   /**
    * Returns the id itself, which matches equals since it compares nothing else; the 36 constants
    * hash to 0 through 35.
    */
   public int hashCode()
   {
      return _cipherId;
   }


   // Returns the name of the public constant that holds this cipher id.
   public String toString()
   {
      try {
         for( int i = 0; i < _fields.length; i++ ) {
            Field field = _fields[i];

            // The type test keeps only fields declared as CipherSuite, skipping the int ids, the
            // CipherSuite[] arrays, _fields, cipherSuiteClass and _cipherId; field.get(null) then
            // reads each static constant. For example, an instance with id 4 matches
            // SSL_RSA_WITH_RC4_128_MD5, built from _SSL_RSA_WITH_RC4_128_MD5 = 4, and that name is
            // returned. Since ids are distinct, at most one field matches, so the unspecified
            // order of getDeclaredFields does not change the result.
            if ( field.getType() == ( cipherSuiteClass != null  ? cipherSuiteClass :
                (cipherSuiteClass = classForName( "com.syrorio.jbroker.api.security.CipherSuite" ))
                                                                                                   ) &&
                 ((CipherSuite)field.get(null))._cipherId == _cipherId )
               return field.getName();
         }
      }
      catch( Exception e ) {
      }
      
      // Reached when no constant carries this id or when any reflective step threw, since the
      // catch above discards every exception, so callers can receive null.
      return null;
   }



   /**
    * Ids 0 to 35, one per public constant below. Within this class only their distinctness matters
    * to equals, hashCode and toString, so a new suite needs an unused value.
    */
   private static final int _SSL_RSA_WITH_NULL_MD5                  =  0;
   private static final int _SSL_RSA_WITH_NULL_SHA                  =  1;
   private static final int _SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5     =  2;
   private static final int _SSL_RSA_EXPORT_WITH_RC4_40_MD5         =  3;
   private static final int _SSL_RSA_WITH_RC4_128_MD5               =  4;
   private static final int _SSL_RSA_WITH_RC4_128_SHA               =  5;
   private static final int _SSL_RSA_EXPORT_WITH_DES40_CBC_SHA      =  6;
   private static final int _SSL_RSA_WITH_DES_CBC_SHA               =  7;
   private static final int _SSL_RSA_WITH_3DES_EDE_CBC_SHA          =  8;
   private static final int _SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA   =  9;
   private static final int _SSL_DH_DSS_WITH_DES_CBC_SHA            = 10;
   private static final int _SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA       = 11;
   private static final int _SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA  = 12;
   private static final int _SSL_DHE_DSS_WITH_DES_CBC_SHA           = 13;
   private static final int _SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA      = 14;
   private static final int _SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA  = 15;
   private static final int _SSL_DHE_RSA_WITH_DES_CBC_SHA           = 16;
   private static final int _SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA      = 17;
   private static final int _SSL_DH_anon_EXPORT_WITH_RC4_40_MD5     = 18;
   private static final int _SSL_DH_anon_WITH_RC4_128_MD5           = 19;
   private static final int _SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA  = 20;
   private static final int _SSL_DH_anon_WITH_DES_CBC_SHA           = 21;
   private static final int _SSL_DH_anon_WITH_3DES_EDE_CBC_SHA      = 22;
   private static final int _TLS_RSA_WITH_AES_128_CBC_SHA           = 23;
   private static final int _TLS_DHE_DSS_WITH_AES_128_CBC_SHA       = 24;
   private static final int _TLS_DHE_RSA_WITH_AES_128_CBC_SHA       = 25;
   private static final int _TLS_DH_anon_WITH_AES_128_CBC_SHA       = 26;
   private static final int _TLS_RSA_WITH_AES_256_CBC_SHA           = 27;
   private static final int _TLS_DHE_DSS_WITH_AES_256_CBC_SHA       = 28;
   private static final int _TLS_DHE_RSA_WITH_AES_256_CBC_SHA       = 29;
   private static final int _TLS_DH_anon_WITH_AES_256_CBC_SHA       = 30;
   private static final int _TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA    = 31;
   private static final int _TLS_RSA_EXPORT1024_WITH_RC4_56_SHA     = 32;
   private static final int _TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA= 33;
   private static final int _TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA = 34;
   private static final int _TLS_DHE_DSS_WITH_RC4_128_SHA           = 35;


   /**
    * Each constant wraps the id whose private name is the same name with a leading underscore.
    */
   public static final CipherSuite TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA   = new CipherSuite( _TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA );
   public static final CipherSuite TLS_RSA_EXPORT1024_WITH_RC4_56_SHA    = new CipherSuite( _TLS_RSA_EXPORT1024_WITH_RC4_56_SHA );
   public static final CipherSuite TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA = new CipherSuite( _TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA );
   public static final CipherSuite TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA= new CipherSuite( _TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA );
   public static final CipherSuite TLS_DHE_DSS_WITH_RC4_128_SHA          = new CipherSuite( _TLS_DHE_DSS_WITH_RC4_128_SHA );
   public static final CipherSuite TLS_RSA_WITH_AES_128_CBC_SHA          = new CipherSuite( _TLS_RSA_WITH_AES_128_CBC_SHA );
   public static final CipherSuite TLS_DHE_DSS_WITH_AES_128_CBC_SHA      = new CipherSuite( _TLS_DHE_DSS_WITH_AES_128_CBC_SHA );
   public static final CipherSuite TLS_DHE_RSA_WITH_AES_128_CBC_SHA      = new CipherSuite( _TLS_DHE_RSA_WITH_AES_128_CBC_SHA );
   public static final CipherSuite TLS_DH_anon_WITH_AES_128_CBC_SHA      = new CipherSuite( _TLS_DH_anon_WITH_AES_128_CBC_SHA );
   public static final CipherSuite TLS_RSA_WITH_AES_256_CBC_SHA          = new CipherSuite( _TLS_RSA_WITH_AES_256_CBC_SHA );
   public static final CipherSuite TLS_DHE_DSS_WITH_AES_256_CBC_SHA      = new CipherSuite( _TLS_DHE_DSS_WITH_AES_256_CBC_SHA );
   public static final CipherSuite TLS_DHE_RSA_WITH_AES_256_CBC_SHA      = new CipherSuite( _TLS_DHE_RSA_WITH_AES_256_CBC_SHA );
   public static final CipherSuite TLS_DH_anon_WITH_AES_256_CBC_SHA      = new CipherSuite( _TLS_DH_anon_WITH_AES_256_CBC_SHA );

   public static final CipherSuite SSL_RSA_WITH_NULL_MD5                 = new CipherSuite( _SSL_RSA_WITH_NULL_MD5 );
   public static final CipherSuite SSL_RSA_WITH_NULL_SHA                 = new CipherSuite( _SSL_RSA_WITH_NULL_SHA );
   public static final CipherSuite SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5    = new CipherSuite( _SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 );
   public static final CipherSuite SSL_RSA_EXPORT_WITH_RC4_40_MD5        = new CipherSuite( _SSL_RSA_EXPORT_WITH_RC4_40_MD5 );
   public static final CipherSuite SSL_RSA_WITH_RC4_128_MD5              = new CipherSuite( _SSL_RSA_WITH_RC4_128_MD5 );
   public static final CipherSuite SSL_RSA_WITH_RC4_128_SHA              = new CipherSuite( _SSL_RSA_WITH_RC4_128_SHA );
   public static final CipherSuite SSL_RSA_EXPORT_WITH_DES40_CBC_SHA     = new CipherSuite( _SSL_RSA_EXPORT_WITH_DES40_CBC_SHA );
   public static final CipherSuite SSL_RSA_WITH_DES_CBC_SHA              = new CipherSuite( _SSL_RSA_WITH_DES_CBC_SHA );
   public static final CipherSuite SSL_RSA_WITH_3DES_EDE_CBC_SHA         = new CipherSuite( _SSL_RSA_WITH_3DES_EDE_CBC_SHA );
   public static final CipherSuite SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA  = new CipherSuite( _SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA );
   public static final CipherSuite SSL_DH_DSS_WITH_DES_CBC_SHA           = new CipherSuite( _SSL_DH_DSS_WITH_DES_CBC_SHA );
   public static final CipherSuite SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA      = new CipherSuite( _SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA );
   public static final CipherSuite SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite( _SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA );
   public static final CipherSuite SSL_DHE_DSS_WITH_DES_CBC_SHA          = new CipherSuite( _SSL_DHE_DSS_WITH_DES_CBC_SHA );
   public static final CipherSuite SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA     = new CipherSuite( _SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA );
   public static final CipherSuite SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite( _SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA );
   public static final CipherSuite SSL_DHE_RSA_WITH_DES_CBC_SHA          = new CipherSuite( _SSL_DHE_RSA_WITH_DES_CBC_SHA );
   public static final CipherSuite SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA     = new CipherSuite( _SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA );
   public static final CipherSuite SSL_DH_anon_EXPORT_WITH_RC4_40_MD5    = new CipherSuite( _SSL_DH_anon_EXPORT_WITH_RC4_40_MD5 );
   public static final CipherSuite SSL_DH_anon_WITH_RC4_128_MD5          = new CipherSuite( _SSL_DH_anon_WITH_RC4_128_MD5 );
   public static final CipherSuite SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA = new CipherSuite( _SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA );
   public static final CipherSuite SSL_DH_anon_WITH_DES_CBC_SHA          = new CipherSuite( _SSL_DH_anon_WITH_DES_CBC_SHA );
   public static final CipherSuite SSL_DH_anon_WITH_3DES_EDE_CBC_SHA     = new CipherSuite( _SSL_DH_anon_WITH_3DES_EDE_CBC_SHA );


   /**
    * Same two suites, in the same order, as CIPHER_SUITES_INTEGRITY_ONLY.
    */
   public static final CipherSuite[] CIPHER_SUITES_RSA_WITH_NULL = {
      SSL_RSA_WITH_NULL_MD5,
      SSL_RSA_WITH_NULL_SHA
   };

   /**
    * The six suites of CIPHER_SUITES_RSA_NONEXPORT_WITH_ALL, with the two AES entries in the
    * opposite order, followed by five export suites; SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5 appears
    * here but not in CIPHER_SUITES_RSA_EXPORT_WITH_ALL.
    */
   public static final CipherSuite[] CIPHER_SUITES_RSA_WITH_ALL = {
      TLS_RSA_WITH_AES_256_CBC_SHA,
      TLS_RSA_WITH_AES_128_CBC_SHA,

      SSL_RSA_WITH_3DES_EDE_CBC_SHA,
      SSL_RSA_WITH_RC4_128_MD5,
      SSL_RSA_WITH_RC4_128_SHA,
      SSL_RSA_WITH_DES_CBC_SHA,

      TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA,
      TLS_RSA_EXPORT1024_WITH_RC4_56_SHA,

      SSL_RSA_EXPORT_WITH_RC4_40_MD5,
      SSL_RSA_EXPORT_WITH_DES40_CBC_SHA,
      SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5
   };


   public static final CipherSuite[] CIPHER_SUITES_RSA_EXPORT_WITH_ALL = {
      TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA,
      TLS_RSA_EXPORT1024_WITH_RC4_56_SHA,
      SSL_RSA_EXPORT_WITH_RC4_40_MD5,
      SSL_RSA_EXPORT_WITH_DES40_CBC_SHA
   };


   public static final CipherSuite[] CIPHER_SUITES_RSA_NONEXPORT_WITH_ALL = {
      TLS_RSA_WITH_AES_128_CBC_SHA,
      TLS_RSA_WITH_AES_256_CBC_SHA,
      SSL_RSA_WITH_3DES_EDE_CBC_SHA,
      SSL_RSA_WITH_RC4_128_MD5,
      SSL_RSA_WITH_RC4_128_SHA,
      SSL_RSA_WITH_DES_CBC_SHA
   };


   /**
    * Covers the TLS DHE_DSS suites and all three SSL_DHE_RSA suites, but none of the SSL_DHE_DSS
    * suites, which are listed in CIPHER_SUITES_DSA_WITH_ALL.
    */
   public static final CipherSuite[] CIPHER_SUITES_DHE_WITH_ALL = {
      TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
      TLS_DHE_DSS_WITH_AES_256_CBC_SHA,
      TLS_DHE_DSS_WITH_RC4_128_SHA,

      TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
      TLS_DHE_DSS_WITH_AES_128_CBC_SHA,

      SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
      SSL_DHE_RSA_WITH_DES_CBC_SHA,
      SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,

      TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA,
      TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA
   };


   /**
    * The three export entries of CIPHER_SUITES_DHE_WITH_ALL.
    */
   public static final CipherSuite[] CIPHER_SUITES_DHE_EXPORT_WITH_ALL = {
      TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA,
      TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA,

      SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA
   };


   /**
    * CIPHER_SUITES_DHE_WITH_ALL without its three export entries, with the two AES_128 entries
    * swapped.
    */
   public static final CipherSuite[] CIPHER_SUITES_DHE_NONEXPORT_WITH_ALL = {
      TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
      TLS_DHE_DSS_WITH_AES_256_CBC_SHA,
      TLS_DHE_DSS_WITH_RC4_128_SHA,
      TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
      TLS_DHE_RSA_WITH_AES_128_CBC_SHA,
      SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,
      SSL_DHE_RSA_WITH_DES_CBC_SHA
   };


   /**
    * All seven DH_anon suites; none of them is in CIPHER_SUITES_DHE_WITH_ALL.
    */
   public static final CipherSuite[] CIPHER_SUITES_DHA_WITH_ALL = {
      TLS_DH_anon_WITH_AES_256_CBC_SHA,
      TLS_DH_anon_WITH_AES_128_CBC_SHA,
      SSL_DH_anon_WITH_RC4_128_MD5,
      SSL_DH_anon_WITH_3DES_EDE_CBC_SHA,
      SSL_DH_anon_WITH_DES_CBC_SHA,
      SSL_DH_anon_EXPORT_WITH_RC4_40_MD5,
      SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA
   };


   /**
    * Mixes DH_DSS and DHE_DSS suites; each of the eleven DSS suites in the class appears here
    * once.
    */
   public static final CipherSuite[] CIPHER_SUITES_DSA_WITH_ALL = {
      TLS_DHE_DSS_WITH_AES_256_CBC_SHA,
      TLS_DHE_DSS_WITH_RC4_128_SHA,
      TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
      SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA,
      SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
      SSL_DH_DSS_WITH_DES_CBC_SHA,
      SSL_DHE_DSS_WITH_DES_CBC_SHA,


      TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA,
      TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA,

      SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
      SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA
   };


   /**
    * The four export entries of CIPHER_SUITES_DSA_WITH_ALL, in the same order.
    */
   public static final CipherSuite[] CIPHER_SUITES_DSA_EXPORT_WITH_ALL = {
      TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA,
      TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA,
      SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
      SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA
   };


   public static final CipherSuite[] CIPHER_SUITES_INTEGRITY_ONLY = {
      SSL_RSA_WITH_NULL_MD5,
      SSL_RSA_WITH_NULL_SHA
   };


   /**
    * Every constant except the two NULL-cipher suites, 34 entries grouped as AES, 3DES, 128-bit
    * RC4, 56-bit and single DES, 40-bit export, then anonymous DH.
    */
   public static final CipherSuite[] CIPHER_SUITES_CONFIDENTIALITY = {
      TLS_RSA_WITH_AES_256_CBC_SHA,
      TLS_DHE_DSS_WITH_AES_256_CBC_SHA,
      TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
      TLS_RSA_WITH_AES_128_CBC_SHA,
      TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
      TLS_DHE_RSA_WITH_AES_128_CBC_SHA,

      SSL_RSA_WITH_3DES_EDE_CBC_SHA,
      SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA,
      SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
      SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,

      SSL_RSA_WITH_RC4_128_MD5,
      SSL_RSA_WITH_RC4_128_SHA,
      TLS_DHE_DSS_WITH_RC4_128_SHA,


      TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA,
      TLS_RSA_EXPORT1024_WITH_RC4_56_SHA,
      TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA,
      TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA,
      SSL_RSA_WITH_DES_CBC_SHA,
      SSL_DHE_RSA_WITH_DES_CBC_SHA,
      SSL_DH_DSS_WITH_DES_CBC_SHA,
      SSL_DHE_DSS_WITH_DES_CBC_SHA,


      SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5,
      SSL_RSA_EXPORT_WITH_RC4_40_MD5,
      SSL_RSA_EXPORT_WITH_DES40_CBC_SHA,
      SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA,
      SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
      SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,


      TLS_DH_anon_WITH_AES_256_CBC_SHA,
      TLS_DH_anon_WITH_AES_128_CBC_SHA,
      SSL_DH_anon_WITH_3DES_EDE_CBC_SHA,
      SSL_DH_anon_WITH_RC4_128_MD5,
      SSL_DH_anon_WITH_DES_CBC_SHA,
      SSL_DH_anon_EXPORT_WITH_RC4_40_MD5,
      SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA
   };


   /**
    * The 34 entries of CIPHER_SUITES_CONFIDENTIALITY in the same order, followed by the two
    * NULL-cipher suites, so each of the 36 constants appears exactly once.
    */
   public static final CipherSuite[] CIPHER_SUITES_ALL = {
      TLS_RSA_WITH_AES_256_CBC_SHA,
      TLS_DHE_DSS_WITH_AES_256_CBC_SHA,
      TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
      TLS_RSA_WITH_AES_128_CBC_SHA,
      TLS_DHE_DSS_WITH_AES_128_CBC_SHA,
      TLS_DHE_RSA_WITH_AES_128_CBC_SHA,

      SSL_RSA_WITH_3DES_EDE_CBC_SHA,
      SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA,
      SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA,
      SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,

      SSL_RSA_WITH_RC4_128_MD5,
      SSL_RSA_WITH_RC4_128_SHA,
      TLS_DHE_DSS_WITH_RC4_128_SHA,


      TLS_RSA_EXPORT1024_WITH_DES_CBC_SHA,
      TLS_RSA_EXPORT1024_WITH_RC4_56_SHA,
      TLS_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA,
      TLS_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA,
      SSL_RSA_WITH_DES_CBC_SHA,
      SSL_DHE_RSA_WITH_DES_CBC_SHA,
      SSL_DH_DSS_WITH_DES_CBC_SHA,
      SSL_DHE_DSS_WITH_DES_CBC_SHA,


      SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5,
      SSL_RSA_EXPORT_WITH_RC4_40_MD5,
      SSL_RSA_EXPORT_WITH_DES40_CBC_SHA,
      SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA,
      SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA,
      SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA,


      TLS_DH_anon_WITH_AES_256_CBC_SHA,
      TLS_DH_anon_WITH_AES_128_CBC_SHA,
      SSL_DH_anon_WITH_3DES_EDE_CBC_SHA,
      SSL_DH_anon_WITH_RC4_128_MD5,
      SSL_DH_anon_WITH_DES_CBC_SHA,
      SSL_DH_anon_EXPORT_WITH_RC4_40_MD5,
      SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA,


      SSL_RSA_WITH_NULL_MD5,
      SSL_RSA_WITH_NULL_SHA
   };


   /**
    * Wraps Class.forName so it can be used inside the static initializer of _fields and the
    * expression in toString, where a checked exception is not allowed; a missing class surfaces as
    * NoClassDefFoundError, an unchecked Error that keeps only the original message.
    */
   static Class classForName( String className )
   {
      try {
         return Class.forName( className );
      }
      catch( ClassNotFoundException e ) {
         throw new NoClassDefFoundError( e.getMessage() );
      }
   }

}
