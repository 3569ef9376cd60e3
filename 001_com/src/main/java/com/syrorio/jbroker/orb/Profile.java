/*
 * Reads, creates, writes and copies IOR profiles, each made of a tag id and an opaque byte body.
 * Both read methods take an id and a length from either a Java object stream or the ORB's
 * InputStream, fill a byte array in bounded steps, and hand the id and bytes to createProfile,
 * which picks a subclass by tag. The write methods emit the same id, length and bytes layout that
 * the readers expect. The no-argument createProfileData is protected and not final; here it only
 * checks that a body exists.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.MultiComponentProfile;
import com.syrorio.jbroker.multicast.MOPProfile;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;

public class Profile implements Cloneable
{
    public static final int TAG_INTERNET_IOP = 0;

    public static final int TAG_MULTIPLE_COMPONENTS = 1;

    public static final int JBROKER_PROFILE_MASK = 1330856704;

    /**
     * Equal to the mask itself, since OR with zero changes nothing.
     */
    public static final int TAG_INTERNET_MOP = JBROKER_PROFILE_MASK | 0;

    protected final int _profileId;

    protected final ORB _orb;

    /**
     * Body bytes are held by reference; they must be set before either write method runs.
     */
    protected byte[] _profileData;

    private static final int READ_CHUNK = 8192;

    public Profile(ORB orb, int id)
    {
        this(orb, id, null);
    }

    public Profile(ORB orb, int id, byte[] data)
    {
        _orb         = orb;
        _profileId   = id;
        _profileData = data;
    }

    public final int profileId()
    {
        return _profileId;
    }

    public final byte[] profileData()
    {
        return _profileData;
    }

    protected final void profileData(byte[] data)
    {
        _profileData = data;
    }

    public static final Profile read(ORB orb, ObjectInputStream in)
        throws IOException
    {
        int id = in.readInt();
        int length = in.readInt();
        if(length < 0)
            throw new IOException("invalid profile length: " + length);
        // The buffer starts at no more than 8192 bytes and grows only as bytes actually arrive, so
        // a large declared length is not allocated up front. For example, a length of 20000 grows
        // the buffer from 8192 to 16384 to 20000.
        byte[] data = new byte[Math.min(length, READ_CHUNK)];
        int off = 0;
        while(off < length)
        {
            if(off == data.length)
                data = grow(data, length);
            // read may return fewer bytes than asked for, so the loop continues until off reaches
            // length; a negative count means the stream ended early.
            int n = in.read(data, off, data.length - off);
            if(n < 0)
                throw new EOFException("truncated profile data");
            off += n;
        }
        return createProfile(orb, id, data);
    }

    private static byte[] grow(byte[] data, int length)
    {
        // Doubles the buffer but never past length; the product is taken as a long so that
        // doubling a large array cannot overflow int.
        byte[] bigger = new byte[(int) Math.min((long) length, 2L * data.length)];
        System.arraycopy(data, 0, bigger, 0, data.length);
        return bigger;
    }

    public static final Profile read(ORB orb, InputStream in)
    {
        int id = in.read_long();
        int length = in.read_long();
        if(length < 0)
            throw new MARSHAL("invalid profile length: " + length);
        byte[] data = new byte[Math.min(length, READ_CHUNK)];
        int off = 0;
        while(off < length)
        {
            if(off == data.length)
                data = grow(data, length);
            // Unlike the object-stream version, read_octet_array is asked to fill the whole rest
            // of the buffer in one call, so off jumps straight to data.length on each pass.
            int n = data.length - off;
            in.read_octet_array(data, off, n);
            off += n;
        }
        return createProfile(orb, id, data);
    }

    /**
     * Known tags get their subclass. Any other tag keeps its bytes unparsed in a plain Profile, so
     * it can still be written back out unchanged.
     */
    static final Profile createProfile(ORB orb, int id, byte[] data)
    {
        Profile tmp = null;
        switch(id)
        {
            case TAG_INTERNET_IOP:
                tmp = new IOPProfile(orb, data);
                break;
            case TAG_MULTIPLE_COMPONENTS:
                tmp = new MultiComponentProfile(orb, data);
                break;
            case TAG_INTERNET_MOP:
                tmp = new MOPProfile(orb, data);
                break;
            default:
                tmp = new Profile(orb, id, data);
        }
        return tmp;
    }

    public final void write(ObjectOutputStream out)
        throws IOException
    {
        out.writeInt(_profileId);
        out.writeInt(_profileData.length);
        out.write(_profileData);
    }

    public final void write(OutputStream out)
    {
        out.write_long(_profileId);
        out.write_long(_profileData.length);
        out.write_octet_array(_profileData, 0, _profileData.length);
    }

    /**
     * Returns null instead of throwing if clone fails.
     */
    public Profile getCopy()
    {
        Profile copy = null;
        try
        {
            copy = (Profile) clone();
        }
        catch (Exception e)
        {
        }
        return copy;
    }

    protected void createProfileData()
    {
        if(_profileData == null)
            throw new INTERNAL("null profile data");
    }

    /**
     * force true rebuilds even when a body exists, while false only fills in a missing one; in
     * this class both paths only throw INTERNAL when the body is null.
     */
    public void createProfileData(boolean force)
    {
        if(force || (_profileData == null))
            createProfileData();
    }
}
