package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.orb.Profile;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;

/**
 * Helper class for encapsulating GIOP target addressing information into a
 * common representation: an object key, a profile, or an IOR together with
 * a profile index.
 *
 */

public
class
TargetAddress {
  
  /**
   * Disposition constants.
   */
  public final static int KEY_ADDR         = 0;
  public final static int PROFILE_ADDR     = 1;
  public final static int REFERENCE_ADDR   = 2;

  private final int _addrDisp;
  private final byte[] _objectKey;

  private IOPProfile _profile;
  private IOR _ior;
  private int _profileIndex;
  

  /**
   * Creates a new <code>TargetAddress</code> with KEY_ADDR disposition
   * of the given object key.
   *
   * @param objectKey_ a <code>byte[]</code> object key.
   */
  public
  TargetAddress(byte[] objectKey_) {
    _addrDisp = KEY_ADDR;
    _objectKey = objectKey_;
  }//TargetAddress
  
  
  /**
   * @param iiopProfile_ ({@link #PROFILE_ADDR} disposition)
   */
  public
  TargetAddress(IOPProfile iiopProfile_) {
    _addrDisp = PROFILE_ADDR;
    _profile = iiopProfile_;
    _objectKey = _profile.objectKey();
  }//TargetAddress


  /**
   * @param ior_ ({@link #REFERENCE_ADDR} disposition)
   * @param profileIndex_ index of the addressed profile in <tt>ior_</tt>.
   */
  public
  TargetAddress(IOR ior_, int profileIndex_) {
    _addrDisp = REFERENCE_ADDR;
    _ior = ior_;
    _profileIndex = profileIndex_;
    _profile = (IOPProfile)ior_.getProfiles()[profileIndex_];
    _objectKey = _profile.objectKey();
  }//TargetAddress

  
  public static
  TargetAddress
  create(int disposition_, IOR ior_) {
    switch (disposition_) {
    case KEY_ADDR:
      return ior_.getIOPProfile().getTargetAddress();

    case PROFILE_ADDR:
      return ior_.getIOPProfile().getTargetAddress(PROFILE_ADDR);

    case REFERENCE_ADDR:
      return ior_.getTargetAddress(ior_.getProfileIndex(0));

    default:
      throw new INTERNAL("invalid address disposition");
    }//switch
  }//create

  
  /**
   * Returns the address disposition for this instance.
   *
   * @return an <code>int</code> disposition of either
   * {@link #KEY_ADDR}, {@link #PROFILE_ADDR}, or
   * {@link #REFERENCE_ADDR}.
   */
  public final
  int
  getAddressDisposition() {
    return _addrDisp;
  }//getAddressDisposition

  
  /**
   * Returns the GIOP object key.
   *
   * @return a <code>byte[]</code> object key.
   */
  public final
  byte[]
  getObjectKey() {
    return _objectKey;
  }//getObjectKey

  
  public final
  IOR
  getIOR() {
    return _ior;
  }//getIOR
  

  public final
  IOPProfile
  getIOPProfile() {
    return _profile;
  }//getIOPProfile

  
  public static
  TargetAddress
  read(InputStream is_) {
    int requestDispostition = is_.read_short();
    
    switch(requestDispostition) {
    case KEY_ADDR:
      byte[] objectKey = readOctets(is_, is_.read_long());
      return new TargetAddress(objectKey);
      
    case PROFILE_ADDR:
      IOPProfile iiopProfile =
	(IOPProfile)Profile.read((ORB)is_.orb(),is_);
      return new TargetAddress(iiopProfile);
      
    case REFERENCE_ADDR:
      int profileIndex = is_.read_long();
      IOR ior = IOR.read((ORB)is_.orb(),is_);
      return new TargetAddress(ior,profileIndex);
      
    default:
      throw new INTERNAL("invalid address disposition");
    }//switch

  }//read


  // Reads length octets, growing the array only as data actually arrives.
  private static byte[] readOctets(InputStream is, int length) {
    if (length < 0) {
      throw new MARSHAL("invalid object key length");
    }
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
  
  
  public
  void
  write(OutputStream os_) {
    os_.write_short((short)_addrDisp);
    
    switch(_addrDisp) {
    case KEY_ADDR:
      os_.write_long(_objectKey.length);
      os_.write_octet_array(_objectKey,0, _objectKey.length);
      break;

    case PROFILE_ADDR:
      _profile.write(os_);
      break;

    case REFERENCE_ADDR:
      os_.write_long(_profileIndex);
      _ior.write(os_);
      break;

    default:
      throw new INTERNAL("invalid address disposition");
    }//switch
    
  }//write
  
  
}//TargetAddress
