/*
 * Decodes CORBA CDR data from a byte buffer for GIOP messages: primitives with padding and a
 * switchable byte order, narrow and wide strings, typecodes, anys, object references, fixed-point
 * numbers and valuetypes. Every reader advances one shared cursor over _buffer, and
 * alignAndReserve pads that cursor and opens a new chunk when a chunked valuetype's current chunk
 * is used up. Valuetype reads go through readValueInternal, which decodes the value tag, codebase,
 * repository ids and chunk framing, then hands off to a value factory, a boxed value helper, a
 * generated Helper class or the RMI value handler. Values, repository ids and typecodes are
 * recorded by the offset where they started, so later -1 indirections can resolve to them.
 * startEncapsulation and endEncapsulation must be called in pairs, because the first swaps the
 * byte order and returns the old one for the second to restore.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.GIOP.obv.ObjectInputStream;
import com.syrorio.jbroker.GIOP.obv.ObvUtil;
import com.syrorio.jbroker.orb.ContextImpl;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.InputStream;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.PrincipalImpl;
import com.syrorio.jbroker.util.BytesUtil;
import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.Hashtable;
import com.syrorio.jbroker.util.JavaVMUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;

import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.Any;
import org.omg.CORBA.Context;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueFactory;

/**
 * Within this class the minor GIOP version only changes how wide characters and wide strings are
 * decoded; all other types read the same for every version.
 */
public class InputStreamImpl extends InputStream
{
    protected ORB _orb;
    /**
     * Raw message bytes; _cursor is the index of the next byte to read, and _size is the logical
     * end compared by atEnd and advanceCursor.
     */
    protected byte [] _buffer;
    protected int _cursor;
    protected int _size;
    /**
     * Byte order flag: true means the first byte of a multi-byte value is the least significant,
     * as read_short and read_long show; an encapsulation can switch it temporarily.
     */
    protected boolean _endian;
    protected InputStreamImpl _this;
    protected final byte _major;
    protected final byte _minor;
    /**
     * Loader for resolving value classes; _loaderSet separates "not yet captured" from a loader
     * that was explicitly set, including null.
     */
    protected ClassLoader _loader;
    protected boolean _loaderSet;

    public static boolean _dump=false;

    protected static final boolean _debug = false;

    /**
     * Depth of nested read_TypeCode calls for nestable kinds; _typeCodes exists only while this
     * depth is above zero and maps each typecode's start offset to its decoded object.
     */
    private int _typeCodeNesting = 0;
    private Hashtable _typeCodes = null;

    protected ObjectInputStream _objIS = null;

    /**
     * Indirection tables for decoded values, single repository ids and repository-id lists, each
     * keyed by the offset where the item started and created on first use.
     */
    protected Hashtable _valueTable = null; // reads
    protected Hashtable _repIdTable = null;
    protected Hashtable _repIdsTable = null;
    /**
     * Offset of the value tag of the valuetype most recently started, set by readValueInternal and
     * used to register the decoded value.
     */
    protected int _startOffset;

    /**
     * Chunk state: _chunkEnd is the offset where the current chunk's data stops, and _nestingDepth
     * is zero outside chunked values and drops by one for each chunked value entered, so end tags
     * can be matched against it.
     */
    protected int _chunkStart = INVALID_CHUNK_START;
    protected int _chunkEnd = Integer.MAX_VALUE;
    protected int _nestingDepth = 0;

    private static final boolean _postJDK11 = JavaVMUtil.isPost11();
    /**
     * A single value handler, created at class initialization, decodes RMI Java values and stubs
     * for every stream.
     */
    private static final ValueHandler _valueHandler = 
        Util.createValueHandler();

    /**
     * Marker held in _chunkStart until a chunk has been opened.
     */
    private static final int INVALID_CHUNK_START = -99;
    private static final int MAX_CHUNK_SIZE = 0x7fffffff;

    /**
     * Kind of read requested by the read_value overloads; readValueInternal dispatches on it and
     * forces JAVA when the wire repository id starts with "RMI:".
     */
    private final static int JAVA = 0;
    private final static int VALUEBASE = 1;
    private final static int BOXEDVALUE = 2;

    /**
     * Parameter list for the reflective lookup of a Helper's static read method; the initializer
     * also fills _inputStreamClass, and since that field has no initializer of its own the value
     * stays.
     */
    private static final Class [] _readMethodParams = new Class[] { _inputStreamClass = classForName("org.omg.CORBA.portable.InputStream") };
    
    /**
     * Defaults to GIOP 1.2 and the byte order given by Constants.DEFAULT_ENDIAN.
     */
    public InputStreamImpl(ORB orb, byte[] buffer, int size)
    {
        this(orb, buffer, size, Constants.DEFAULT_ENDIAN, (byte)1, (byte)2);
    }

    public InputStreamImpl(ORB orb, byte[] buffer, int size, boolean endian)
    {
        this(orb, buffer, size, endian, (byte)1, (byte)2);
    }

    /**
     * The buffer is used as given; reading starts at offset zero, and size is the end that atEnd
     * and advanceCursor compare against.
     */
    public InputStreamImpl (ORB orb, byte [] buffer, int size, boolean endian,
                            byte major, byte minor)
    {
        _orb = orb;
        _buffer = buffer;
        _size = size;
        _endian = endian;
        _cursor = 0;
        _this = this;
        _major=major;
        _minor=minor;
    }

    public byte getMajor() {return _major;}
    public byte getMinor() {return _minor;}

    /**
     * Pads _cursor up to the next multiple of dataSize, counted from the start of the buffer:
     * cursor 5 with dataSize 4 gives incr 1 and moves to 8, while cursor 8 stays at 8.
     */
    protected final void alignAndReserve (int dataSize, int reserve)
    {
        // Inside a chunked value, reaching exactly the end of the current chunk means the next
        // four bytes are a new chunk size or a tag, so startChunk consumes it before the data is
        // read.
        if ((_nestingDepth < 0) && (_chunkEnd == _cursor))
            startChunk(false);       // implicitly start an unnested chunk

        int incr = _cursor % dataSize;
        _cursor += (incr == 0) ? 0 : (dataSize - incr);
    }//align

    /**
     * Exposes the padding step together with its chunk-boundary check.
     */
    public void align(int nboct) {alignAndReserve(nboct,-1);}

    // ............................................................................
    // Simple type read methods
    // ............................................................................

    public final byte read_octet ()
    {
        // A size of 1 needs no padding, but the call still runs the chunk-boundary check.
        alignAndReserve (1, 1);
        return _buffer [_cursor++];
    }//read_octet

    //..........................................................

    public final boolean read_boolean ()
    {
        // Any nonzero octet counts as true.
        return read_octet() != 0;
    }//read_boolean

    //..........................................................

    public final char read_char ()
    {
        // The octet is sign-extended before the cast, so bytes 0x80 to 0xFF become chars 0xFF80 to
        // 0xFFFF.
        return (char) read_octet();
    }//read_char

    //..........................................................

    public final char read_wchar ()
    {
        // GIOP 1.0 and 1.1 carry a wide char as an aligned two-byte value in the stream's byte
        // order.
        if(_minor < 2) //GIOP 1.0/1.1 only allowed 16 bit chars.
            return (char) read_short();
        // GIOP 1.2 allows UTF-16 characters, which may be
        // preceded by a BOM.

        // get the maximum allowed length.
        int len = _buffer[_cursor++];
        alignAndReserve(1, len);
        return read_wchar_octets(readBOM());
    }


    /**
     * Consumes a two-byte byte order mark if present and returns true only for FF FE, which
     * read_wchar_octets treats as low byte first; FE FF and a missing mark both return false (high
     * byte first), and a missing mark leaves the cursor in place.
     */
    private boolean readBOM()
    {
        boolean endian = false;
        // if there was a BOM, update the endian and move curosr.
        if(_buffer[_cursor] == (byte) 0xff && 
          _buffer[_cursor+1] == (byte) 0xfe)
          {
              endian = true;
              _cursor += 2;
          }
        else if(_buffer[_cursor] == (byte) 0xfe && 
                _buffer[_cursor+1] == (byte) 0xff)
        {
            endian = false;
            _cursor += 2;
        }
        return endian;
    }
    
    /**
     * Combines two bytes without padding: with true the first byte is the low half, so 41 00 gives
     * 'A'; with false the first byte is the high half, so 00 41 gives 'A'.
     */
    private char read_wchar_octets(boolean bBigEndian)
    {
        int result;
        if(bBigEndian) 
            result = _buffer[_cursor++] & 0xFF |
                    _buffer[_cursor++] << 8 & 0xFF00;
        else
            result = _buffer[_cursor++] << 8 & 0xFF00 |
                    _buffer[_cursor++] & 0xFF;
        
        return (char) result;
    }

    //..........................................................

    public final short read_short ()
    {
        alignAndReserve (2, 2);

        int result;

        // With _endian true, bytes 34 12 give 0x1234; with false, bytes 12 34 give the same value.
        // The masks strip the sign extension of each byte before the halves are combined.
        if (_endian)
            result = _buffer [_cursor++] & 0x00FF |
                    _buffer [_cursor++] << 8 & 0xFF00;
        else
            result = _buffer [_cursor++] << 8 & 0xFF00 |
                    _buffer [_cursor++] & 0x00FF;

        return (short) result;
    }//read_short

    //..........................................................

    public final short read_ushort ()
    {
        // Returns the same 16 bits; values above 0x7FFF come back negative, and masking with
        // 0xFFFF recovers the unsigned value.
        return read_short();
    }//read_ushort

    //..........................................................

    public final int read_long ()
    {
        // Same assembly as read_short over four bytes, after padding to a 4-byte boundary.
        alignAndReserve (4, 4);
        int result;

        if (_endian)
            result = _buffer [_cursor++] & 0x000000FF |
                    _buffer [_cursor++] << 8  & 0x0000FF00 |
                    _buffer [_cursor++] << 16 & 0x00FF0000 |
                    _buffer [_cursor++] << 24 & 0xFF000000;
        else
            result = _buffer [_cursor++] << 24 & 0xFF000000 |
                    _buffer [_cursor++] << 16 & 0x00FF0000 |
                    _buffer [_cursor++] << 8  & 0x0000FF00 |
                    _buffer [_cursor++] & 0x000000FF;

        return result;
    }//read_long

    //..........................................................

    public final int read_ulong ()
    {
        // Same bits as read_long; masking with 0xFFFFFFFFL recovers the unsigned value.
        return read_long();
    }//read_ulong

    //..........................................................

    public final long read_longlong ()
    {
        // Padding to 8 first matters because read_long only pads to 4, so a cursor at 4 moves to 8
        // before either half is read. The low word comes first when _endian is true; masking it
        // with 0xFFFFFFFFL keeps its sign bit from filling the upper 32 bits.
        alignAndReserve (8, 8);
        long result;

        if (_endian) {
            result = read_long() & 0xFFFFFFFFL;
            result |= ((long) read_long()) << 32;
        } else {
            result = ((long) read_long()) << 32;
            result |= read_long() & 0xFFFFFFFFL;
        }

        return result;
    }//read_longlong

    //..........................................................

    public long read_ulonglong ()
    {
        // Values of 2^63 and above come back negative.
        return read_longlong();
    }//read_ulonglong

    //..........................................................

    public final float read_float ()
    {
        // The IEEE bits are read as an int in stream byte order and reinterpreted; no numeric
        // conversion takes place.
        return Float.intBitsToFloat (read_long());
    }//read_float

    //..........................................................

    public final double read_double ()
    {
        return Double.longBitsToDouble (read_longlong());
    }//read_double

    //..........................................................

    public final String read_string ()
    {
        // The length counts the terminating NUL; size-1 bytes become chars through the high-byte
        // String constructor with high byte 0, and the cursor then skips all size bytes. Length 4
        // over 'a','b','c',0 yields "abc" and advances 4; length 0 yields "" and consumes nothing
        // more.
        int size = read_long();

        if (size == 0)
            return "";

        String s = new String (_buffer, 0, _cursor, size-1);
        _cursor += size;
        return s;
    }//read_string

    //..........................................................

    public final String read_wstring ()
    {
        if(_minor < 2)
            return read_wstring_GIOP11();

        // GIOP 1.2
        return read_wstring_GIOP12();
    }
    //..........................................................

    private final String read_wstring_GIOP12 ()
    {
        // In GIOP 1.2 the length counts octets and there is no terminator. Length 6 starting with
        // FF FE gives (6/2)-1 = 2 chars read low byte first; length 4 without a mark gives 2 chars
        // read high byte first.
        int size = read_long();// number of octets.

        if (size == 0)
            return "";

        // Runs the chunk-boundary check once before the character data, which is read unpadded.
        alignAndReserve(1, size);
        int start = _cursor;
        boolean endian = readBOM();
        //this is only used for a GIOP.1.2 BOM string

        int len = ((start == _cursor) ? (size/2) : (size/2-1)); // bom eaten up already.
        char chArr [] = new char[len];
        for (int i=0; i < len; i++)
             chArr[i] = (char) read_wchar_octets(endian);
 
        return new String(chArr);
    }//read_wstring

    private final String read_wstring_GIOP11 ()
    {
        // In GIOP 1.0/1.1 the count is in wide chars and includes a terminating NUL: count 3
        // yields two chars read through read_wchar as shorts, then the two NUL bytes are skipped.
        int size = read_long();         // # of wide chars in string (including null).

        if (size == 0)
            return "";

        char chArr [] = new char[--size];
        read_wchar_array (chArr, 0, size); // leaves last two bytes as unused
        
        _cursor += 2;       // skip last two bytes (null WChar). 

        return new String(chArr);
    }//read_wstring

    //..........................................................

    public final void read_octet_array (byte[] value, int offset, int length)
    {
        // Copies straight from the buffer without padding or a chunk-boundary check; a range
        // beyond either array makes System.arraycopy throw before the cursor moves.
        System.arraycopy (_buffer, _cursor, value, offset, length);
        _cursor += length;
    }//read_octet_array

    //..........................................................

    public final void read_boolean_array (boolean[] value, int offset, int length)
    {
        // Each element goes through the scalar reader, so the chunk-boundary check runs per
        // element; value must have room for offset+length entries.
        for (int i=offset, end=offset+length; i < end; i++)
            value[i] = read_boolean();
    }//read_boolean_array

    //..........................................................

    public final void read_char_array (char[] value, int offset, int length)
    {
        for (int i=offset, end=offset+length; i < end; i++)
            value[i] = read_char();
    }//read_char_array

    //..........................................................

    public final void read_wchar_array (char[] value, int offset, int length)
    {
        for (int i=offset, end=offset+length; i < end; i++)
            value[i] = read_wchar();
    }//read_wchar_array

    //..........................................................

    public final void read_short_array (short[] value, int offset, int length)
    {
        // Per-element reads also pad each element, which only matters for the first one, since
        // every element's size is a multiple of its alignment.
        for (int i=offset, end=offset+length; i < end; i++)
            value[i] = read_short();
    }//read_short_array

    //..........................................................

    public final void read_ushort_array (short[] value, int offset, int length)
    {
        read_short_array (value, offset, length);
    }//read_ushort_array

    //..........................................................

    public final void read_long_array (int[] value, int offset, int length)
    {
        for (int i=offset, end=offset+length; i < end; i++)
            value[i] = read_long();
    }//read_long_array

    //..........................................................

    public final void read_ulong_array (int[] value, int offset, int length)
    {
        read_long_array (value, offset, length);
    }//read_ulong_array

    //..........................................................

    public final void read_longlong_array (long[] value, int offset, int length)
    {
        for (int i=offset, end=offset+length; i < end; i++)
            value[i] = read_longlong();
    }//read_longlong_array

    //..........................................................

    public final void read_ulonglong_array (long[] value, int offset, int length)
    {
        read_longlong_array (value, offset, length);
    }//read_ulonglong_array

    //..........................................................

    public final void read_float_array (float[] value, int offset, int length)
    {
        for (int i=offset, end=offset+length; i < end; i++)
            value[i] = read_float();
    }//read_float_array

    //..........................................................

    public final void read_double_array (double[] value, int offset, int length)
    {
        for (int i=offset, end=offset+length; i < end; i++)
            value[i] = read_double();
    }//read_double_array

    // ............................................................................
    // Complex type generic read methods
    // ............................................................................

    public final org.omg.CORBA.Object read_Object()
    {
        // IOR.read consumes the encoded reference; ior_to_object gets no expected type and the
        // stream's context class loader.
        return _orb.ior_to_object (IOR.read (_orb, this), null, getContextClassLoader());
    }//read_Object

    //..........................................................

    public final TypeCode read_TypeCode ()
    {   
        com.syrorio.jbroker.orb.typecodes.TypeCode tc = null;
        
        // Taken before the kind is read, so a later indirection can point at the start of this
        // typecode.
        int startPos = _cursor ;
        int tck = read_long();

        // Kinds without parameters are built at once, without touching the nesting table.
        if (com.syrorio.jbroker.orb.typecodes.TypeCode.isEmpty (tck))
            return new com.syrorio.jbroker.orb.typecodes.TypeCode (tck);

        boolean nestable = com.syrorio.jbroker.orb.typecodes.TypeCode.supportsNesting (tck);

        try
        {
            // Only the outermost nestable typecode creates the table, so every typecode read
            // inside it shares one table and indirections can reach any earlier or enclosing
            // typecode in the same top-level read.
            if (nestable && _typeCodeNesting++ == 0)
                _typeCodes = new Hashtable();

            // Kind -1 marks an indirection; outside a nestable typecode there is no table to
            // search, so it is rejected.
            if (tck == -1)
            {
                if (_typeCodes == null)
                    throw new MARSHAL ("invalid recursive/repeated typeCode indirection");

                // The left operand is evaluated before read_long moves the cursor, so the offset
                // counts from the offset field itself: a field at 40 holding -32 points to 8.
                int indir = _cursor + read_long();
                
                tc = (com.syrorio.jbroker.orb.typecodes.TypeCode)_typeCodes.get(indir);       // Lookup/create indirected typecode.

                // An offset missing from the table is accepted only when it points at a
                // parameterless kind, which is rebuilt from that kind before the cursor returns to
                // just after the offset field.
                if (tc == null)
                {
                    int savePos = _cursor;
                    _cursor = indir;
                    tck = read_long();
                    if (!com.syrorio.jbroker.orb.typecodes.TypeCode.isEmpty (tck))
                        throw new MARSHAL ("dangling recursive/repeated typeCode indirection");
                    tc = new com.syrorio.jbroker.orb.typecodes.TypeCode (tck);
                    _cursor = savePos;
                }
            }
            else     // Not an indirection
            {
                // Registering before tc.read lets a recursive reference inside this typecode's own
                // body find it while it is still being filled.
                tc = com.syrorio.jbroker.orb.typecodes.TypeCode.create (tck);

                if (_typeCodes!= null) _typeCodes.put(startPos, tc);

                tc.read (_orb, this);
            }
        }
        finally
        {
            // Running in finally keeps the counter balanced when a MARSHAL escapes, so the next
            // top-level read starts with a fresh table.
            if (nestable && --_typeCodeNesting == 0)
                _typeCodes = null;
        }
        return tc;
    }//read_TypeCode

    //..........................................................

    public final Any read_any()
    {
        // The typecode comes before the value on the wire, so it is read first and then tells
        // read_value how to decode the rest.
        Any any = _orb.create_any();
        any.read_value (this, read_TypeCode());
        return any;
    }//read_any

    //..........................................................

    public final Principal read_Principal()
    {
        // The length is read as a signed int, so a negative value makes the array allocation throw
        // NegativeArraySizeException.
        byte contents[] = new byte[read_long()];
        read_octet_array (contents, 0, contents.length);
        Principal result = new PrincipalImpl();
        result.name(contents);
        return result;
    }//read_Principal

    //..........................................................

    /**
     * <p/>
     * Support RMI-style reading.</p>
     */

    public final org.omg.CORBA.Object read_Object (Class type)
    {
        return _orb.ior_to_object (IOR.read (_orb, this), type, getContextClassLoader());
    }//read_Object

    //..........................................................

    /**
     * <p/>
     * Return the wire offset of the current value.</p>
     */

    public int getWireOffset()
    {
        // Holds the tag offset of the most recent readValueInternal call; nested value reads
        // overwrite it.
        return _startOffset;
    }//getWireOffset

    //..........................................................

    /**
     * <p/>
     * Register a value by its wire offset.</p>
     */

    public void assignWireOffset (Object value, int wireOffset)
    {
        // A value registered at an offset that is already taken replaces the earlier entry.
        if (_valueTable == null)
            _valueTable = new Hashtable();

        _valueTable.put(wireOffset, value);
    }//assignWireOffset

    //..........................................................

    /**
     * <p/>
     * Register a value by the wireOffset encoded in startValue.</p>
     */

    public void assignWireOffset (Object value)
    {
        // Uses _startOffset, so it has to be called before any nested value read changes that
        // field.
        if (_valueTable == null)
            _valueTable = new Hashtable();

        _valueTable.put(_startOffset, value);
    }//assignWireOffset

    //..........................................................

    /**
     * <p/>
     * Read a value.</p>
     */

    public final Serializable read_value (String bid)
    {
        // The given repository id is used only when the tag carries none; an "RMI:" id on the wire
        // still switches to Java decoding.
        return readValueInternal (VALUEBASE, null, bid, null);
    }//read_value

    //..........................................................

    /**
     * <p/>
     * Read a value.</p>
     */

    public final Serializable read_value (BoxedValueHelper factory)
    {
        return readValueInternal (BOXEDVALUE, null, null, factory);
    }//read_value

    //..........................................................

    /**
     * <p/>
     * Support RMI-style reading.</p>
     */

    public final Serializable read_value()
    {
        // With no expected class, the class comes solely from the repository id on the wire.
        return readValueInternal (JAVA, null, null, null);
    }//read_value

    //..........................................................

    /**
     * <p/>
     * Support RMI-style reading of a value of the given type.</p>
     */

    public final Serializable read_value (Class type)
    {
        // When the tag carries no repository id, the id is derived from type through
        // ObvUtil.getRMIRepositoryId.
        return readValueInternal (JAVA, type, null, null);
    }//read_value

    //..........................................................

    /**
     * <p/>
     * Read a value: handles null values, indirections, the codebase,
     * repository ids and chunking before dispatching on the kind of value.</p>
     */

    private final Serializable readValueInternal (int side, Class type,
                                                  String bid, BoxedValueHelper factory)
    {
        Serializable value = null;

        // read_long has just consumed the 4-byte tag, so _startOffset is the tag's own offset; a
        // tag at 16 gives 16, and the decoded value is registered there for later indirections.
        int valueTag = read_long();
        _startOffset = get_offset()-4;

        if (valueTag == 0)
            return null;
        else if (valueTag == -1)
        {
            // As in read_TypeCode, the offset counts from the indirection field; only values
            // already read and registered on this stream can be found, and anything else is a
            // MARSHAL error.
            int indir = get_offset() + read_long();
            Serializable srl = (_valueTable == null) 
                               ? null : (Serializable)_valueTable.get(indir);
            
            if (srl != null)
                return srl;
            else
                throw new MARSHAL("invalid indirection: " + indir);
        }
        else if (valueTag < 0x7fffff00)
            throw new MARSHAL("invalid value tag 0x" + Integer.toHexString(valueTag) + " at offset " + _startOffset);

        if ((valueTag & 1) != 0)        // Codebase URL present
        {
            // The codebase is read and discarded, either as an
            // indirection or as a string.
            if ( peekInt()==-1) {
            	// An indirected codebase is the -1 marker plus an offset; both are skipped without
            	// being resolved.
            	read_long();
            	read_long();
            } else {
               read_string();
            }
        }

        String[] bids = null;

        // Bits 1 and 2 give 0 for no id, 2 for one id and 6 for a list, and 4 is rejected. Tag
        // 0x7fffff0a yields 2 (one id), has no codebase bit and has bit 8 set, so the value is
        // chunked.
        switch (valueTag & 0x6)         // Three possible repository id formats
        {
            case 0:
                // Without an id on the wire, the caller's id is used, or one derived from the
                // expected type when no id was given.
                bids = new String[]{(bid == null && type != null) ? ObvUtil.getRMIRepositoryId(type) : bid};
                break;
            case 2:
                bids = new String[]{readRepositoryId()};
                break;
            case 6:
                bids = readRepositoryIds();
                break;
            default:
                throw new MARSHAL("invalid repository id bits in value tag");
        }

        // Only the first id drives dispatch; the whole list is still passed to the readers.
        bid = bids[0];

        // The value is chunked if there is one chunk or more

        boolean chunked = (valueTag & 0x08) != 0;

        // See if we need to start a top-level chunk

        if (chunked)
            startChunk (true);

        // See if this is a Java value - RMI-IIOP encoding will be used in this case

        if (bid != null && bid.startsWith("RMI:"))
            side = JAVA;

        // Dispatch according to value type

        try
        {
            // When the value is chunked, startChunk(true) has already lowered _nestingDepth and
            // read the first chunk size, so every read inside the value sees chunk boundaries.
            switch (side)
            {
                case VALUEBASE:
                    value = readIDLValue (bids, bid);
                    break;
                case BOXEDVALUE:
                    value = readIDLValue (bids, factory);
                    break;
                case JAVA:
                    value = readJavaValue (bids, type);
                    break;
                default:
                    break;
            }
        }
        catch (MARSHAL ex)
        {
            // A Java read that fails with MARSHAL gets a second try as an IDL valuetype through a
            // value factory for the first id; if that also yields nothing, the original exception
            // is rethrown and the chunk is not closed.
            value = null;
            if (side == JAVA)
                value = readValueType (bids, bid);

            if (value == null)
                throw ex;
        }

        // See if we need to end a top-level chunk

        if (chunked)
            endChunk (true);

        // After a chunked value nested inside another one ends, the outer value's data continues
        // in a new chunk, so its size is read right away.
        if (_nestingDepth < 0)
            startChunk (false);                 // Automatically inhale size covering entire valuetypes

        return value;
    }//readValueInternal

    //..........................................................

    private Serializable readValueType (String[] bids, String bid)
    {
        // Swallows every exception and returns null, which readValueInternal treats as failure.
        Serializable value = null;

        try
        {
            value = readIDLValue (bids, bid);
        }
        catch (Exception ex)
        {
        }

        return value;
    }//readValueType

    //..........................................................

    private Serializable readJavaValue (String bids[], Class instanceType)
    {
        Class c = null;
        String bid = bids[0];

        // A String expected type is used directly, whatever the repository id says.
        if (instanceType == (_stringClass == null ? (_stringClass = classForName("java.lang.String")) : _stringClass))
            c = instanceType;

        else if ((instanceType == null) || (instanceType.isInterface()) || (!bid.equals(ObvUtil.getRMIRepositoryId(instanceType))))
        {
            // Otherwise the class is resolved from the wire id whenever there is no concrete
            // expected type or its RMI id differs from the wire id; the expected type's loader is
            // passed, plus the context loader only when that is a different loader.
            ClassLoader loader = getLoader (instanceType);
            ClassLoader contextLoader = getContextClassLoader();
            if (loader == contextLoader)
                contextLoader = null;       // no separate fallback when it is the same loader
            c = ObvUtil.getClassFromRepositoryId (bid, loader, contextLoader);
        }
        else
            c = instanceType;

        if (c == (_stringClass == null ? (_stringClass = classForName("java.lang.String")) : _stringClass))
        {
            // String values are carried as wide strings and registered so later indirections
            // resolve to the same object.
            String s = read_wstring();
            assignWireOffset (s);
            return s;
        }
        else if ((_idlEntityClass == null ? (_idlEntityClass = classForName("org.omg.CORBA.portable.IDLEntity")) : _idlEntityClass).isAssignableFrom (c))
        {
            // IDL valuetypes go to readIDLValue, stubs to the value handler and other IDL entities
            // to their generated Helper class; non-IDL classes are handed to the RMI value
            // handler.
            if ((_valueBaseClass == null ? (_valueBaseClass = classForName("org.omg.CORBA.portable.ValueBase")) : _valueBaseClass).isAssignableFrom(c))
                return readIDLValue (c, bids[0]);

            // Stubs are read by the value handler
            else if ((_stubClass == null ? (_stubClass = classForName("javax.rmi.CORBA.Stub")) : _stubClass).isAssignableFrom(c))
                return _valueHandler.readValue (this, 0, c, null, null);

            else
                return readIDLEntityUsingHelper (c);
        }
        else
            return _valueHandler.readValue (this, 0, c, null, null);
    }//readJavaValue

    //..........................................................

    private Serializable readIDLEntityUsingHelper (Class c)
    {
        // Finds the class named by appending "Helper" in c's loader and invokes its static read
        // method by reflection. _startOffset is saved first because the helper may read nested
        // values that overwrite it; any failure, including one thrown inside read, becomes a
        // MARSHAL naming the helper.
        String className = c.getName() + "Helper";
        Serializable value = null;

        try
        {
            Class helperClass = ClassUtil.forName (className, c.getClassLoader());
            Method readValue = helperClass.getMethod("read", _readMethodParams);
            int startOffset = _startOffset;
            value = (Serializable)readValue.invoke (null, new Object[]{this});

            assignWireOffset (value, startOffset);

            return value;
        }
        catch (Throwable thr)
        {
            throw new MARSHAL("exception reading object using its helper - " + className + " " + thr.getMessage());
        }
    }//readIDLEntityUsingHelper

    //..........................................................

    private Serializable readIDLValue (String[] bids, String bid)
    {
        Serializable value = null;
        String intf = bids[0];

        // The factory is found by the first repository id with the context loader; the offset is
        // saved before the factory reads, because nested values move _startOffset.
        ValueFactory valueFactory = ObvUtil.getValueFactory (_orb, intf, getContextClassLoader());

        if (valueFactory == null)
            throw new MARSHAL("unable to load value factory for " + intf);

        int startOffset = _startOffset;
        value = valueFactory.read_value (this);
        assignWireOffset (value, startOffset);

        return value;
    }//readIDLValue

    //..........................................................

    private Serializable readIDLValue (Class c, String bid)
    {
        Serializable value = null;
        int startOffset = _startOffset;

        // Handling custom/streamable

        if (((_streamableValueClass == null ? (_streamableValueClass = classForName("org.omg.CORBA.portable.StreamableValue")) : _streamableValueClass)).isAssignableFrom(c) ||

            ((_customValueClass == null ? (_customValueClass = classForName("org.omg.CORBA.portable.CustomValue")) : _customValueClass)).isAssignableFrom(c))
        {
            // Streamable and custom valuetypes are unmarshaled by a factory found by repository id
            // with the class's own loader.
            ValueFactory valueFactory = (ValueFactory)ObvUtil.getValueFactory (_orb, bid, getLoader (c));

            if (valueFactory == null)
                throw new MARSHAL("unable to load value factory for " + bid);

            value = valueFactory.read_value (this);
        }
        else
        {
            try
            {
                // Try the class's helper if it is a BoxedValueHelper
           
                Class c1 = ClassUtil.forName (c.getName() + "Helper", c.getClassLoader());

                if (((_boxedValueHelperClass == null ? (_boxedValueHelperClass = classForName("org.omg.CORBA.portable.BoxedValueHelper")) : _boxedValueHelperClass)).isAssignableFrom(c1))
                {
                    BoxedValueHelper helper = (BoxedValueHelper)c1.newInstance();
                    value = helper.read_value (this);
                }
            }
            catch (Exception ex2)
            {
            }
        }

        if (value == null)
            throw new MARSHAL("unable to read IDL value");

        assignWireOffset (value, startOffset);

        return value;
    }//readIDLValue

    // Reading a custom marshaled/streamable value.

    public final Serializable read_value (Serializable obj)
    {
        // Registering before the fields are read lets a field that refers back to obj through an
        // indirection resolve to it; objects of other types are returned after registration only.
        assignWireOffset (obj);

        if (obj instanceof StreamableValue)
            ((StreamableValue)obj)._read (this);
        else if (obj instanceof CustomValue)
            ((CustomValue)obj).unmarshal (this);

        return obj;
    }//read_value

    //..........................................................

    private Serializable readIDLValue (String[] bids, BoxedValueHelper factory)
    {
        // The caller's boxed helper reads the content; the offset is saved first, as in the other
        // value readers.
        int startOffset = _startOffset;
        Serializable value = factory.read_value (this);
        assignWireOffset (value, startOffset);

        return value;
    }//readIDLValue

    //..........................................................

    /**
     * <p/>
     * Start a nested or chunklet.</p>
     * <p/>
     * <p>
     * <p/>
     * The given method is used to start both chunks nested in chunklets, and
     * chunks not part of a chunklet.  An implicit chunk is started upon entry
     * to alignAndReserve so that chunks not part of a chunklet will be found
     * properly formatted in the buffer.  A call to this operation can thus
     * represent termination of the implicit chunk, or begin a new chunk.</p>
     */

    public final void startChunk (boolean inChunklet)
    {
        // A chunked value goes one level deeper: depth 0 becomes -1 for a top-level chunked value.
        if (inChunklet)
            _nestingDepth--;        // Decrement the nesting at start of chunklet

        int savePos = _cursor;
        // Setting _chunkEnd to a sentinel before read_long stops alignAndReserve from seeing
        // _chunkEnd == _cursor and re-entering startChunk for the size field itself.
        _chunkEnd = 0x7fffff00;
        _chunkEnd = read_long();

        // A chunk size must be positive and below the value-tag range; anything else is a value
        // tag or end tag, so the cursor rewinds and no boundary is set. A size of 12 read at 100
        // sets _chunkStart to 104 and _chunkEnd to 116.
        if (_chunkEnd <= 0 || _chunkEnd >= 0x7fffff00)
        {
            _chunkEnd = 0x7fffff00;
            _cursor = savePos;
        }
        else
        {
            _chunkStart = _cursor;
            _chunkEnd += _cursor;
        }
    }//startChunk

    //..........................................................

    /**
     * <p/>
     * Terminate a chunklet.</p>
     * <p/>
     * <p>
     * <p/>
     * Only chunklets (passed flag true) are processed.  An end tag belonging to
     * an enclosing chunklet is left in the stream.</p>
     */

    public final void endChunk (boolean inChunklet)
    {
        if (inChunklet)                         // Cleanup for chunklets
        {
            int savePos = _cursor;
            // A tag equal to the current depth, e.g. -1 for a top-level value, closes this value;
            // a tag between the depth and zero, e.g. -1 while at -2, also closes an enclosing
            // value, so it is pushed back for the outer endChunk. Anything else is a MARSHAL
            // error, and calls with false do nothing.
            int endTag = read_long();                                           // Get putative end tag value

            if ((endTag == _nestingDepth))
            {
                // Found end tag
            }
            else if (endTag > _nestingDepth && endTag < 0)
            {
                _cursor = savePos;
            }
            else
                throw new MARSHAL("invalid end tag " + Integer.toHexString(endTag) + " at cursor " + savePos + " was expecting " + Integer.toHexString(_nestingDepth));

            // The depth rises by one whether the tag was consumed or pushed back.
            _nestingDepth++;
        }
    }//endChunk

    //..........................................................

    public java.io.ObjectInputStream getObjectInputStream()
    {
        return _objIS;
    }//getObjectInputStream

    //..........................................................

    public void setObjectInputStream (java.io.ObjectInputStream ois)
    {
        // Casts to the package's ObjectInputStream, so any other java.io.ObjectInputStream subtype
        // throws ClassCastException.
        _objIS = (ObjectInputStream)ois;
    }//setObjectInputStream

    //..........................................................

    public final void setContextClassLoader (ClassLoader loader)
    {
        _loader = loader;
        _loaderSet = true;
    }//setContextClassLoader

    //..........................................................

    public final ClassLoader getContextClassLoader()
    {
        // The loader is captured on first use and kept, so later changes to what
        // ClassUtil.getContextClassLoader returns are not seen by this stream.
        if ( ! _loaderSet)
            setContextClassLoader (ClassUtil.getContextClassLoader());

        return _loader;
    }//getContextClassLoader

    //..........................................................

    private final ClassLoader getLoader (Class type)
    {
        // A null type falls back to the context loader; otherwise the type's own loader is used,
        // which is null for bootstrap classes.
        return type == null ? getContextClassLoader() : type.getClassLoader();
    }//getLoader

    //..........................................................

    private final String[] readRepositoryIds()
    {
        // peekInt pads first, so the offsets below are aligned. A -1 marker and an offset refer to
        // an earlier list, counted from the offset field; otherwise a count and that many ids are
        // read, and the list is registered under the count's offset.
        int peek = peekInt();

        if (_repIdsTable == null)
            _repIdsTable = new Hashtable(11);

        if (peek == -1)
        {
            read_long();
            int indir = get_offset() + read_long();
            String[] ids = (String[])_repIdsTable.get(indir);

            if (ids != null)
                return ids;
            else
                throw new MARSHAL("bad repository id list indirection");

        }
        else
        {
            int off1 = get_offset();
            int nIds = read_long();
            String[] ids = new String[nIds];

            for (int i=0; i < ids.length; i++)
                ids[i] = readRepositoryId();

            _repIdsTable.put(off1, ids);
            return ids;
        }
    }//readRepositoryIds

    //..........................................................

    private final String readRepositoryId()
    {
        // Same scheme for one id, keyed by the offset of the string's length field; ids read
        // inside a list are registered here too, so later single-id indirections can reach them.
        int peek = peekInt();

        if (_repIdTable == null)
            _repIdTable = new Hashtable(19);

        if (peek == -1)
        {
            read_long();
            int indir = get_offset() + read_long();
            String id = (String)_repIdTable.get(indir);

            if (id != null)
                return id;
            else
                throw new MARSHAL("bad repository id indirection");
        }
        else
        {
            int off = get_offset();
            String id = read_string();

            _repIdTable.put(off, id);
            return id;
        }
    }//readRepositoryId

    // read_abstract_interface variants

    public final Object read_abstract_interface()
    {
        return read_abstract_interface(null);
    }//read_abstract_interface

    //..........................................................

    public final Object read_abstract_interface(Class type)
    {
        // A boolean discriminator precedes the data: true means an object reference follows, false
        // a value.
        boolean isObject = read_boolean();
        return (isObject) ? read_Object(type)
                          : read_value();
    }//read_abstract_interface

    //..........................................................

    public final void set_offset (int offset)
    {
        // Moves the cursor directly, with no padding or bounds check.
        _cursor = offset;
    }//set_offset

    //..........................................................

    public final int get_offset ()
    {
        return _cursor;
    }//get_offset

    //..........................................................

    public final org.omg.CORBA.ORB orb()
    {
        return _orb;
    }//orb

    //..........................................................

    public final void advanceCursor (int inc)
    {
        // The bounds check runs after the move, so a failed advance leaves the cursor past the
        // end.
        _cursor += inc;
        if (_cursor > _size)
            throw new MARSHAL();
    }//advanceCursor

    //..........................................................

    public final int peekInt ()
    {
        // The padding is kept even though the cursor is restored, so the next read starts at the
        // aligned position; the chunk check may also have consumed a chunk size.
        alignAndReserve (4, 4);

        int i = _cursor;
        int ret = read_long();
        _cursor = i;

        return ret;
    }//peekInt

    //..........................................................

    public final String peekString ()
    {
        // Same as peekInt: padding and any chunk size consumed by the check stay in effect.
        alignAndReserve (4, 4);

        int i = _cursor;
        String ret = read_string();
        _cursor = i;

        return ret;
    }//peekString

    //..........................................................

    public final boolean atEnd ()
    {
        // True only when the cursor sits exactly at _size; a cursor moved past it reads false.
        return _cursor == _size;
    }//atEnd

    //..........................................................

    public final boolean startEncapsulation ()
    {
        // Skips the 4-byte encapsulation length and reads the byte order octet, nonzero meaning
        // least significant first. The previous order is returned for endEncapsulation; the cursor
        // is never moved to the encapsulation's end here.
        alignAndReserve (4, 4);
        boolean old = _endian;
        _cursor += 4;
        _endian = read_boolean();

        return old;
    }//startEncapsulation

    //..........................................................

    public final void endEncapsulation (boolean old)
    {
        _endian = old;
    }//endEncapsulation

    //..........................................................

    public final Context read_Context()
    {
        // The count is of strings, so 4 means two name/value pairs; an odd count is rejected
        // before any string is read.
        int pairs = read_long();        // Number of strings; must be even

        if (pairs % 2 != 0)
            throw new MARSHAL ("odd context seq length");

        ContextImpl context = new ContextImpl ("", _orb);

        for (int i=0; i < pairs/2; i++)
            context.setValue (read_string(), read_string());

        return context;
    }//read_Context

    //..........................................................
    
    public final int read() throws IOException
    {
        // Masking gives the java.io.InputStream range 0 to 255 instead of a signed byte.
        return read_octet() & 0xFF;
    }//read()

    public final int read(byte buf[], 
                          int off,
                          int len) 
        throws IOException
    {
        // Reads exactly len bytes and returns len, or throws; there is no -1 end-of-data result.
        read_octet_array(buf, off, len);
        return len;
    }//read(byte[], int, int)
    
    // support for 'fixed'.
    public final BigDecimal read_fixed()
    {
        int half_bytes = 0;
        int start = 0;
        boolean valid = false;
        try
        {
            // Scans forward without moving the cursor, counting bytes up to and including the
            // first whose low nibble is a sign code C or D; running off the buffer or counting
            // more than 16 bytes is a MARSHAL error.
            int tmp = _cursor;
            while (true)
            {
                int foo = _buffer[tmp] & 0x0F;
                half_bytes++;
                if ( foo == 0xD 
                    ||
                     foo == 0xC
                    ) break;
                tmp++;
            }
        
            valid = true;
        }
        catch (Exception ex)
        {
            throw new MARSHAL("malformed fixed");
        }

        if (!valid || half_bytes>16)
            throw new MARSHAL("malformed fixed");
        
        StringBuffer buf = new StringBuffer();
        
        // first information byte. special case.
        if (half_bytes > 1)
        {
            // The first byte's high nibble is dropped when zero, as it pads an even digit count;
            // its low nibble is always a digit.
            int bread = _buffer[_cursor++]; // get the byte.
        
            int foo = bread;
            foo &= 0xF0;  // keep the left nibble only.
            foo =  foo >>> 4;
            if (foo != 0) 
            {
                foo += '0';
                buf.append( (char) foo );
            }
            // mask out left nibble since we know it exists.
        
            foo = bread & 0x0F; foo += '0';
            buf.append( (char) foo );
        }
        
        // Each middle byte supplies two digits.
        for (int i = 0, max =(half_bytes-2); i<max; i++)
        {
            int bread = _buffer[_cursor++]; // get the byte.
            int foo = bread;
            foo &= 0xF0; foo = foo >>> 4;  foo += '0';
            buf.append( (char) foo );
            // mask out left nibble since we know it exists.
            foo = bread & 0x0F; foo += '0';
            buf.append( (char) foo );
        }

        // last information byte. 
        if (half_bytes >= 1)
        {
            // The last byte holds the final digit and the sign nibble, with D prefixing '-'. Bytes
            // 01 23 4D count 3: the first gives "1", the loop runs once for "23", and the last
            // gives "4" with sign D, so the result is -1234 with scale zero.
            int bread = _buffer[_cursor++];
            int foo = bread;
            foo &= 0xF0; foo = foo >>> 4;  foo += '0';
            buf.append( (char) foo );
            foo = bread & 0x0F;
            if ((foo == 0xD)) buf.insert(0, '-');
            // else last half byte can be ignored.
        }

        return new BigDecimal(buf.toString());
    }

    public final void dump (OutputStream out)
    {
        // Writes the first _size bytes through BytesUtil.dump followed by a newline; write
        // failures are ignored.
        BytesUtil.dump (out, _buffer, _size);
        try { out.write('\n'); } catch (Exception ex) { }
    }//dump

    // ............................................................................
    // Class lookup
    // ............................................................................

    static Class classForName (String className)
    {
        try
        {
            // Class.forName resolves through this class's own loader; a missing class becomes
            // NoClassDefFoundError.
            return Class.forName (className);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError (ex.getMessage());
        }
    }//classForName

    /**
     * Class objects looked up on first use by the readers and then reused; _inputStreamClass is
     * filled during class initialization by _readMethodParams.
     */
    static Class _inputStreamClass;
    static Class _stringClass;
    static Class _idlEntityClass;
    static Class _valueBaseClass;
    static Class _stubClass;
    static Class _streamableValueClass;
    static Class _customValueClass;
    static Class _boxedValueHelperClass;
}//InputStreamImpl
