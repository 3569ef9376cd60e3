package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.security.CSIv2.CSIv2TaggedComponent;

/**
 * The class <code>TaggedComponent</code> is wrapper of a byte array
 * corresponding to the IOP modules "TaggedComponent" struct. This
 * structure constitutes a label (component id) and some specification
 * following the label.
 *
 */
public
class
TaggedComponent
extends TaggedData {

  /**
   * Constants.
   */

  //Values for TaggedComponent id
  public final static int TAG_ORB_TYPE                   = 0x00;

  public final static int TAG_CODE_SETS                  = 0x01;
  public final static int TAG_POLICIES                   = 0x02;
  public final static int TAG_ALTERNATE_IIOP_ADDRESS     = 0x03;
  public final static int TAG_COMPLETE_OBJECT_KEY        = 0x05;
  public final static int TAG_ENDPOINT_ID_POSITION       = 0x06;

  public final static int TAG_LOCATION_POLICY            = 0x0C;
  public final static int TAG_ASSOCIATION_OPTIONS        = 0x0D;
  public final static int TAG_SEC_NAME                   = 0x0E;
  public final static int TAG_SPKM_1_SEC_MECH            = 0x0F;
  public final static int TAG_SPKM_2_SEC_MECH            = 0x10;
  public final static int TAG_KerberosV5_SEC_MECH        = 0x11;
  public final static int TAG_CSI_ECMA_Secret_SEC_MECH   = 0x12;
  public final static int TAG_CSI_ECMA_Hybrid_SEC_MECH   = 0x13;
  public final static int TAG_SSL_SEC_TRANS              = 0x14;
  public final static int TAG_CSI_ECMA_Public_SEC_MECH   = 0x15;
  public final static int TAG_GENERIC_SEC_MECH           = 0x16;

  public final static int TAG_JAVA_CODEBASE              = 0x19;

  public final static int TAG_OTS_POLICY                 = 0x1F;
  public final static int TAG_INV_POLICY                 = 0x20;

  public final static int TAG_CSI_SEC_MECH_LIST          = 0x21;
  public final static int TAG_NULL_TAG                   = 0x22;

  public final static int TAG_SECIOP_SEC_TRANS           = 0x23;
  public final static int TAG_TLS_SEC_TRANS              = 0x24;

  public final static int TAG_DCE_STRING_BINDING         = 0x64;
  public final static int TAG_DCE_BINDING_NAME           = 0x65;
  public final static int TAG_DCE_NO_PIPES               = 0x66;
  public final static int TAG_DCE_SEC_MECH               = 0x67;

  
  public final static int JBROKER_COMPONENT_ID_MASK      = 0x4F534300;
  
  public final static int TAG_JBROKER_MULTICAST_TTL =
    JBROKER_COMPONENT_ID_MASK;
  public final static int TAG_JBROKER_CLUSTER_SCHEME =
    JBROKER_COMPONENT_ID_MASK + 1;

  
  /**
   * Creates a new <code>TaggedComponent</code> with the given component id
   * and its specifications.
   *
   * @param componentid_ id for this component.
   * @param component_data_ specification following the <tt>componentid_</tt>.
   */
  public
  TaggedComponent(int componentid_, byte[] component_data_) {
    super(componentid_, component_data_);
  }//TaggedComponent

  
  /**
   * Create a new {@link TaggedComponent} from the given
   * {@link com.syrorio.jbroker.orb.InputStream InputStream}.
   *
   * @param stream_ an <code>InputStream</code> from which to read.
   * @return a newly instantiated <code>TaggedComponent</code>
   */
  public final static
  TaggedComponent
  read(InputStream stream_) {

    int id = stream_.read_long();
    byte[] component_data = readOctets(stream_, stream_.read_long());

    switch(id){
    case TaggedComponent.TAG_ALTERNATE_IIOP_ADDRESS:
      return new AltIIOPAddressComponent(id,component_data);
      
    case TaggedComponent.TAG_CSI_SEC_MECH_LIST:
      return new CSIv2TaggedComponent(id,component_data);

    case TaggedComponent.TAG_SSL_SEC_TRANS:
      return new SSLTaggedComponent(id,component_data);
      
    default:
      return new TaggedComponent(id,component_data);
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

  
  /**
   * Static routine that creates a {@link TaggedComponent}
   * for so called codebase URL.
   *
   * @param orb_ an "Object Request Broker".
   * @param codebase_url_ a string containing the codebase
   * @return a codebase {@link TaggedComponent}
   */
  public static
  TaggedComponent
  getCodeBaseComponent(ORB orb_, String codebase_url_) {
    OutputStream stream = new OutputEncapsulation(orb_);
    stream.write_string(codebase_url_);
    return new TaggedComponent(TaggedComponent.TAG_JAVA_CODEBASE,
                               stream.getBytes());
  }//getCodeBaseComponent

  
  /**
   * Creates a new {@link SSLTaggedComponent} with the given parameters.
   *
   * @param orb_ an "Object Request Broker".
   * @param targetSupports_ an <code>int</code> flags.
   * @param targetRequires_ an <code>int</code> flags.
   * @param port_ an <code>int</code> the protection port.
   * @return new {@link SSLTaggedComponent} 
   */
  public static
  SSLTaggedComponent
  getSSLComponent(ORB orb_, int targetSupports_,
		  int targetRequires_, int port_) {
    OutputStream stream = new OutputEncapsulation(orb_);
    stream.write_short((short)(targetSupports_ &0xFFFF));
    stream.write_short((short)(targetRequires_ &0xFFFF));
    stream.write_short((short)(port_ & 0xFFFF));
    return new SSLTaggedComponent(TaggedComponent.TAG_SSL_SEC_TRANS,
				  stream.getBytes());
  }//getSSLComponent

  public static
  TaggedComponent
  getShortComponent(ORB orb, int id, short value) {
    OutputStream stream = new OutputEncapsulation(orb);
    stream.write_short(value);
    return new TaggedComponent(id, stream.getBytes());
  }//getShortComponent

  
  public
  short
  getShortValue(ORB orb_) {
    return(new InputEncapsulation(orb_,data()).read_short());
  }//getShortValue

  
}//TaggedComponent
