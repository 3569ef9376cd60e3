/*
 * Abstract output stream for this ORB, combining the CORBA 2.3 portable stream with the
 * DataOutputStream interface used for custom value marshalling. Subclasses supply the buffer
 * handling, byte order, positioning and encapsulation methods declared here. The few concrete
 * methods only forward DataOutputStream calls to the portable writers.
 */
package com.syrorio.jbroker.orb;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.omg.CORBA.Any;
import org.omg.CORBA.DataOutputStream;

public abstract class OutputStream extends org.omg.CORBA_2_3.portable.OutputStream implements DataOutputStream
{

    /**
     * Repository id reported by _truncatable_ids; the same array is returned on every call.
     */
    private static final String[] _ids =  {"IDL:omg.org/CORBA/DataOutputStream:1.0"};

    public abstract void write_endian();

    public abstract boolean byteOrder();

    public abstract void write(java.io.OutputStream os) throws IOException;

    public abstract void write_long(int position, int value);

    public abstract void write_string(String str, int pos);

    public abstract int startEncapsulation();

    public abstract void endEncapsulation(int pos);

    public abstract boolean equal(OutputStream out);

    public abstract byte[] getBytes();

    public abstract byte[] getBytesNoCopy();

    public abstract void setBytes(byte[] buf);

    public abstract int get_offset();

    public abstract void set_offset(int offset);

    public abstract void align(int n);

    public abstract void advanceCursor(int offset);

    public abstract void dump(java.io.OutputStream out);

    public abstract ObjectOutputStream getObjectOutputStream();

    public abstract void setObjectOutputStream(ObjectOutputStream stream);

    public String[] _truncatable_ids()
    {
        return _ids;
    }

    public void write_Abstract(Object value)
    {
        write_abstract_interface(value);
    }

    public void write_Value(Serializable value)
    {
        write_value(value);
    }

    public void write_any_array(Any[] datum, int offset, int length)
    {
        // Writes length Anys starting at datum[offset], each through write_any, with no bounds
        // check beyond the array access itself.
        for (int i=0; i<length; i++) write_any(datum[offset + i]);
    }
}
