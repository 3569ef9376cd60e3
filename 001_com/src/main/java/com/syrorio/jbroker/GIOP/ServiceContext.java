package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.security.CSIv2.SASServiceContext;

/**
 * Service Contexts are used to transparently propagate context information
 * in the form of a vector of tagged data.
 *
 */
public
class
ServiceContext
extends TaggedData {

  /**
   * Constants.
   */

  //Values for service context id
  public final static int TRANSACTION_SERVICE_ID         = 0;
  public final static int CODE_SETS_ID                   = 1;
  public final static int CHAIN_BYPASS_CHECK             = 2;
  public final static int CHAIN_BYPASS_INFO              = 3;
  public final static int LOGICAL_THREAD_ID              = 4;
  public final static int BI_DIR_IIOP                    = 5;
  public final static int SENDING_CONTEXT_RUNTIME        = 6;
  public final static int INVOCATION_POLICIES            = 7;
  public final static int FORWARDED_IDENTITY             = 8;
  public final static int UNKNOWN_EXCEPTION_INFO         = 9;
  public final static int SECURITY_ATTR_SERVICE          = 15;

  public final static int JBROKER_SERVICE_MASK           = 0x4F534300;
  public final static int DELEGATED_IDENTITY_ID = JBROKER_SERVICE_MASK;
  public final static int SESSION_ID            = JBROKER_SERVICE_MASK + 1;
  public final static int CONTEXT               = JBROKER_SERVICE_MASK + 2;
  
  /**
   * Creates a new <code>ServiceContext</code> with the given id and
   * service data.
   *
   * @param id a <code>int</code> value.
   * @param data a <code>byte[]</code> value.
   */
  public
  ServiceContext(int id, byte[] data) {
    super(id, data);
  }//ServiceContext


  /**
   * Reads the given {@link InputStream} for a {@link ServiceContext} that
   * was written with the {@link TaggedData#write} method.
   *
   * @param is an <code>InputStream</code> value.
   * @return a <code>ServiceContext</code> value.
   */
  public final static
  ServiceContext
  read(InputStream is) {
    int id = is.read_long();
    byte data[] = readOctets(is, is.read_long());
    
    switch (id) {
    case SECURITY_ATTR_SERVICE:
      return new SASServiceContext(data);
      
    default:
      return new ServiceContext(id,data);
    }//switch
    
  }//read


  // Reads length octets, growing the array only as data actually arrives.
  private static byte[] readOctets(InputStream is, int length) {
    byte[] data = new byte[Math.min(length, 8192)];
    is.read_octet_array(data, 0, data.length);
    while (data.length < length) {
      int off = data.length;
      byte[] more = new byte[(int)Math.min((long)length, 2L * off)];
      System.arraycopy(data, 0, more, 0, off);
      data = more;
      is.read_octet_array(data, off, data.length - off);
    }
    return data;
  }//readOctets
  
  
}//ServiceContext
