package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.GIOP.GIOPVersion;
import com.syrorio.jbroker.GIOP.GiopUtil;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.InputEncapsulation;
import com.syrorio.jbroker.GIOP.MultiComponentProfile;
import com.syrorio.jbroker.GIOP.OutputEncapsulation;
import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.GIOP.TaggedComponentList;
import com.syrorio.jbroker.GIOP.TargetAddress;
import com.syrorio.jbroker.interceptor.IORInterceptor;
import com.syrorio.jbroker.multicast.MOPProfile;
import com.syrorio.jbroker.util.IIOPURL;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.omg.CORBA.DATA_CONVERSION;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Policy;

/**
 * Object used to hold an IOR.
 *
 */
public class IOR implements Cloneable {
    private final String _typeId;
    private Profile[] _profiles;
    private ORB _orb;
    private static final Profile[] _nullProfiles= new Profile[0];
    private static final TargetAddress[] _nullAddrs= new TargetAddress[0];

    private String _stringifiedIOR= null;  // cache
    private volatile boolean _codeBaseSet= false; // has _codeBase been
                                              // computed?
    private String _codeBase= null;           // cache
    private TargetAddress _targetAddress[];   // cached info for target profiles
    
    public IOR(ORB orb) {
        this(orb, null, null);
    }

    public IOR(ORB orb, String typeId, Profile[] profiles) {
        _orb= orb;
        _typeId= (typeId == null) ? "" : typeId;
        _profiles= (profiles == null) ? _nullProfiles : profiles;
        _targetAddress= 
            (profiles == null) ? _nullAddrs : new TargetAddress[_profiles.length];
        
    }

    /**
     * @return  The ORB this instance is associated with
     */
    public ORB getORB() {
        return _orb;
    }

    public void setORB(ORB orb) {
        _orb= orb;
    }

    /**
     * @return  this IORs Repository ID
     */
    public final String repositoryId() {
        return _typeId;
    }

    /**
     * Get the tagged profiles held in this IOR.
     * @return The tagged profiles.
     */
    public final Profile[] getProfiles() {
        return _profiles;
    }

    public final TargetAddress getTargetAddress(int tag, int compcount) {
        return (tag == 2) 
                    ? getTargetAddress(compcount)
                    : getIOPProfile().getTargetAddress(tag);
    }
    
    public final TargetAddress getTargetAddress(int compcount) {
        // This methods returns Cached TargetInfo
        if (_targetAddress[compcount] == null) {
            synchronized(this) {
                if (_targetAddress[compcount] == null) {
                    _targetAddress[compcount] = new TargetAddress(this, compcount);
                }
            }
        }
        return _targetAddress[compcount];
    }
        
    /**
     * Get the number of all tagged profiles of a specified type in this IOR
     *
     * @param tag  The profile tag type
     * @return  the number of tagged profiles of a given type
     */
    public final int getProfileCount(final int tag) {
        int cnt= 0;

        for (int i= 0; i < _profiles.length; i++) {
            if (_profiles[i].profileId() == tag) {
                cnt++;
            }
        }

        return cnt;
    }

    /**
     * Gets the profile associated specified tag type and index.
     * For example, if the IOR contains profile tags 1 2 3 and 3 is at index
     * 0, a call to <code>getProfile</code> with the parameters of tag = 3
     * and index = 0 would obtain the profile at index 2.
     * 
     * @param tag The tag type
     * @param indx Index to obtain
     * @return The profile associated with tag and index
     */
    public final Profile getProfile(int tag, int indx) {
        int cnt= 0;
        Profile p= null;

        for (int i= 0; i < _profiles.length; i++) {
            if (_profiles[i].profileId() == tag) {
                if (cnt++ == indx) {
                    p= _profiles[i];
                    break;
                }
            }
        }

        return p;
    }
    
    /**
     * Gets the index of the profile specified tag type and index.
     * For example, if the IOR contains profile tags 1 2 3 and 3 is at index
     * 0, a call to <code>getProfileIndex</code> with the parameters of tag = 3
     * and index = 0 would return 2.
     * 
     * @param tag The tag type
     * @param indx Index hold the seq index of tags with the same type
     * @return The index the profile associated with the request tag and seq
     *                 index
     */
    public final int getProfileIndex(int tag, int indx) {
        int cnt= 0;
        int p= -1;

        for (int i= 0; i < _profiles.length; i++) {
            if (_profiles[i].profileId() == tag) {
                if (cnt++ == indx) {
                    p= i;
                    break;
                }
            }
        }

        return p;
    }
    
    /**
     * Gets the index of the profile specified tag type
     * For example, if the IOR contains profile tags 1 2 3 and 3 is at index
     * 0, a call to <code>getProfileIndex</code> with the parameters of tag = 3
     * would return 2.
     * 
     * @param tag The tag type
     * @return The index the profile associated with the request tag 
     * @see #getProfileIndex(int, int)
     */
    public final int getProfileIndex(int tag) {
        int p= -1;

        for (int i= 0; i < _profiles.length; i++) {
            if (_profiles[i].profileId() == tag) {
                p= i;
                break;
            }
        }

        return p;
    }
 
   /**
     * Gets the first profile associated specified tag type
     * For example, if the IOR contains profile tags 1 2 3 and 3 is at index
     * 0, a call to <code>getProfile</code> with the parameters of tag = 3
     * would obtain the profile at index 2.
     * 
     * @param tag The tag type
     * @return The first profile associated with tag 
     * @see #getProfile(int, int)
     */
    public final Profile getProfile(final int tag) {
        Profile p= null;

        for (int i= 0; i < _profiles.length; i++) {
            if (_profiles[i].profileId() == tag) {
                p= _profiles[i];
                break;
            }
        }

        return p;
    }
    
    /**
     * A convenience method used to obtain the MOP profile from the IOR.
     */
    public final MOPProfile getMOPProfile() {
        return (MOPProfile)getProfile(1330856704);
    }
    
    /**
     * A convenience method used to obtain the IIOP profile from the IOR.
     */
    public final IOPProfile getIOPProfile() {
        return (IOPProfile)getProfile(0);
    }
    
    /**
     * 
     * @return true if the IOR is SSL enabled
     */
    public final boolean isSSLEnabled(){
        IOPProfile rtn = getIOPProfile();
        return rtn != null ? rtn.getComponent(20) != null :false;   
    }
    
    /**
     * A convenience method used to obtain the multi-component profile 
     * from the IOR.
     */
    public final MultiComponentProfile getMultiComponentProfile() {
        return (MultiComponentProfile)getProfile(1);
    }
    
    /**
     * Gets the cached codebase.
     * @return string containing the codebase
     */
    public final String getCodeBase() {
        if (!_codeBaseSet) {
            synchronized (this) {
                if (!_codeBaseSet) {
                    IOPProfile p= getIOPProfile();
                    if (p != null) {
                        _codeBase= getCodeBase(p.components());
                    } else {
                        MOPProfile m= getMOPProfile();
                        if (m != null) {
                            _codeBase= getCodeBase(m.components());
                        }
                    }
                    _codeBaseSet= true;
                }
            }
        }
        return _codeBase;
    }

    private String getCodeBase(TaggedComponentList t) {
        String cb= null;
        if (t != null) {
            TaggedComponent tc= 
                    t.getComponentWithId(25);
            if (tc != null) {
                cb= new InputEncapsulation(_orb, tc.data())
                                            .read_string();
            }
        }
        return cb;
    }
    

    /**
     * Creates an IOR given the address info and repositoryID.
     * 
     * @param orb The owning ORB
     * @param url the address information
     * @param objectKey Object Key
     * @param repositoryId The typeId field of the IOR
     * @return The newly constructed IOR
     */
    public final static IOR createIOR(ORB orb, IIOPURL url, byte[] objectKey, 
                                        String repositoryId) {
        IIOPURL.Address addrs[]= url.getAddresses();
        IOPProfile[] profiles= new IOPProfile[addrs.length];

        // one IIOP profile per address
        for (int i= 0; i < profiles.length; i++) {
            IIOPURL.Address addr= addrs[i];
            profiles[i]= new IOPProfile(orb, addr._host, addr._port, 
                                            objectKey, null, true);
            profiles[i].version(GIOPVersion.
                            getVersion((byte)addr._major, (byte)addr._minor));
        }

        return new IOR(orb, repositoryId, profiles);
    }

    /**
     * Create an IOR object given the stringified form
     * 
     * @param orb  The ORB associated with this IOR
     * @param str  representing a stringified IOR
     * @return the newly allocated IOR
     */
    public final static IOR read(ORB orb, String str) {
        if (str == null || !str.startsWith("IOR:") || (str.length() & 1) != 0) {
            throw new DATA_CONVERSION();
        }

        int len= (str.length() - 4) / 2;
        byte[] bytes= new byte[len];
        int ptr= 4;

        for (int i= 0; i < bytes.length; i++) {
            bytes[i]= nibble(str.charAt(ptr++), true);
            bytes[i]|= nibble(str.charAt(ptr++), false);
        }

        return read(orb, new InputEncapsulation(orb, bytes));
    }

    /**
     * Convert 1 hex nibble from a character into a byte
     * 
     * @param c  Character to be converted
     * @param left  true for the high nibble of the byte
     * @return The hex nibble value represented by the character
     */
    private final static byte nibble(char c, boolean left) {
        int i= c;

        if (i >= '0' && i <= '9') {
            i-= '0';
        } else if (i >= 'a' && i <= 'f') {
            i= i - 'a' + 10;
        } else if (i >= 'A' && i <= 'F') {
            i= i - 'A' + 10;
        } else {
            throw new DATA_CONVERSION();
        }

        if (left) {
            return (byte)((i << 4) & 0xf0);
        } else {
            return (byte)(i & 0x0f);
        }
    }

    /**
     * Read in an IOR from an ObjectInputStream stream
     * 
     * @param orb ORB for this IOR
     * @param stream  The input stream to read the IOR contents
     * @return  the newly allocated IOR
     */
    public final static IOR read(ORB orb, ObjectInputStream stream) 
        throws IOException {
	    
        int len= stream.readInt();
        byte[] bytes= new byte[len];
        stream.readFully(bytes, 0, len);
        String typeId= new String(bytes, 0, 0, len);
        len= stream.readInt();
        if (len < 0) {
            throw new java.io.StreamCorruptedException();
        }
        java.util.ArrayList list= new java.util.ArrayList();

        for (int i= 0; i < len; i++) {
            list.add(Profile.read(orb, stream));
        }

        Profile[] profs= (Profile[])list.toArray(new Profile[list.size()]);
        return new IOR(orb, typeId, profs);
    }

    /**
     * Read in an IOR from a CORBA input stream
     * 
     * @param orb   ORB to associated with this unmarshalled object
     * @param stream  InputStream containing marshalled IOR
     * @return The newly constructed IOR object
     */
    public final static IOR read(ORB orb, InputStream stream) {
        String typeId= stream.read_string();
        int len= stream.read_long();
        if (len < 0) {
            throw new MARSHAL();
        }
        java.util.ArrayList list= new java.util.ArrayList();

        for (int i= 0; i < len; i++) {
            list.add(Profile.read(orb, stream));
        }

        Profile[] profs= (Profile[])list.toArray(new Profile[list.size()]);
        return new IOR(orb, typeId, profs);
    }

    /**
     * Write out an IOR to a ObjectOutputStream stream
     * 
     * @param stream The output stream to receive the IOR contents
     */
    public final void write(ObjectOutputStream stream) throws IOException {
        int len= _typeId.length();
        stream.writeInt(len);
        byte[] bytes= new byte[len];
        _typeId.getBytes(0, len, bytes, 0);
        stream.write(bytes);
        stream.writeInt(_profiles.length);

        for (int i= 0; i < _profiles.length; i++) {
            _profiles[i].write(stream);
        }
    }

    /**
     * Write out an IOR to a CORBA output stream
     * 
     * @param stream  The output stream to receive the complete IOR
     */
    public final void write(OutputStream stream) {

        stream.write_string(_typeId);
        stream.write_long(_profiles.length);

        for (int i= 0; i < _profiles.length; i++) {
            _profiles[i].write(stream);
        }
    }

    /**
     * Run each of the interceptors given to this method.
     * <p>
     * After the interceptors have finished, alllow each Profile of this
     * IOR to marshall itself out.
     * 
     * @param icps Array of interceptors to run.
     * @param impl Implementation of the object to which we want to send
     *             our requests
     * @param policies Optional policies to be considered for this IOR
     */
    public void runInterceptors(IORInterceptor[] icps, Object impl,
                                Policy[] policies) {

        for (int i= 0; i < icps.length; i++) {
            icps[i].interceptCreate(this, impl, policies);
        }

        // tell each profile to configure itself prior to marshalling
        for (int i= 0; i < _profiles.length; i++) {
            _profiles[i].createProfileData(false);
        }
    }

    /**
     * Get an intrinsic String describing this IOR.
     * <p>
     * Note that the String is not created until the first time this
     * method is called.
     */
    public final String toString() {
        if (_stringifiedIOR == null) {
            synchronized (this) {
                if (_stringifiedIOR == null) {
                    OutputEncapsulation oe = new OutputEncapsulation(_orb);
                    this.write(oe);
                    byte[] bytes = oe.toBytes();

                    _stringifiedIOR = 
                        new StringBuffer("IOR:")
                              .append(new String(GiopUtil.toHexBytes(bytes)))
                              .toString();
                }
            }
        }
        return _stringifiedIOR;
    }

    /**
     * Determine if the IOR is the same as a null IOR
     * @return  True if this is Null IOR
     */
    public final boolean isNull() {
        return (_profiles.length == 0);
    }

    /**
     * Create a copy of this IOR. The profiles are copied as well.
     * 
     * @return the copy of this IOR
     */
    public final IOR getCopy() {
        IOR ior= null;

        try {
            ior= (IOR)clone();
            ior._profiles= new Profile[_profiles.length];
            ior._targetAddress= new TargetAddress[_targetAddress.length];
            
            for (int i= 0; i < _profiles.length; i++) {
                ior._profiles[i]= _profiles[i].getCopy();
            }
        } catch (Exception ex) {
            // should not happen for this class
        }

        return ior;
    }

    /**
     * Determine if IOR is the same as another IOR
     * @return  true if objects refer to same remote object
     */
    public final boolean equals(Object obj) {

        boolean b ;
        try {
            IOR obRef= (IOR)obj;
            b = ( obRef != null && this.toString().equals(obRef.toString()) );
        } catch (ClassCastException e) {
            b = false;
        }
        return b;
    }

    /**
     * @return  hash code consistent with equals
     */
    public final int hashCode() {
        return toString().hashCode();
    }
    
}
