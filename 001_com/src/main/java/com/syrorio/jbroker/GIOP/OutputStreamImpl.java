package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.Constants;
import com.syrorio.jbroker.GIOP.obv.ObjectOutputStream;
import com.syrorio.jbroker.GIOP.obv.ObvUtil;
import com.syrorio.jbroker.orb.ContextImpl;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jbroker.util.BytesUtil;
import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.IntHashtable;
import com.syrorio.jbroker.util.JavaVMUtil;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Hashtable;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.Principal;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.BoxedValueHelper;
import org.omg.CORBA.portable.CustomValue;
import org.omg.CORBA.portable.IDLEntity;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.StreamableValue;
import org.omg.CORBA.portable.ValueBase;

public class OutputStreamImpl extends OutputStream {

  protected ORB _orb;
  protected boolean _endian;
  protected byte[] _buffer;
  protected int _cursor;
  protected OutputStreamImpl _this;

  protected final byte _major;
  protected final byte _minor;

  protected static volatile IOR _nullIOR = null;

  private static final boolean _postJDK11 = JavaVMUtil.isPost11();

  private int _typeCodeNesting = 0;
  private IntHashtable _typeCodes = null;
  private IntHashtable _typeCodesOuter = null;

  private static final ValueHandler _valueHandler = Util.createValueHandler();

  protected IntHashtable _valueTable = null;
  protected IntHashtable _repIdTable = null;
  protected IntHashtable _repIdsTable = null;

  protected int _nestingDepth = 0;

  protected ObjectOutputStream _objOS = null;

  protected int _chunkStart = 0;
  protected int _lastEndTag = 0;

  private static final int INVALID_CHUNK_START = -99;

  private static final int JAVA = 0;
  private static final int VALUEBASE = 1;
  private static final int BOXEDVALUE = 2;

  public static boolean _dump = false;
  protected static final boolean _debug = false;

  /*-------------------------------------------------------------------*/
  /*      C O N S T R U C T O R S                                      */
  /*-------------------------------------------------------------------*/

  public OutputStreamImpl(ORB orb) {
    this(orb, Constants.DEFAULT_ENDIAN, Constants.GIOP_BUFFER_SIZE);
  }

  public OutputStreamImpl(ORB orb, byte major, byte minor) {
    this(orb,
	 Constants.DEFAULT_ENDIAN,
	 new byte[Constants.GIOP_BUFFER_SIZE],
	 0, major, minor);
  }

  public OutputStreamImpl(ORB orb,
			  boolean endian) {
    this(orb, endian, Constants.GIOP_BUFFER_SIZE);
  }
  public OutputStreamImpl(ORB orb,
			  int size) {
    this(orb, Constants.DEFAULT_ENDIAN, new byte[size], 0);
  }

  public OutputStreamImpl(ORB orb,
			  boolean endian,
			  int size) {
    this(orb, endian, new byte[size], 0);
  }

  public OutputStreamImpl(ORB orb,
			  boolean endian,
			  byte[] buffer) {
    this(orb, endian, buffer, 0);
  }

  public OutputStreamImpl(ORB orb,
			  boolean endian,
			  byte[] buffer,
			  int cursor) {
    // This constructor defaults to GIOP version 1.2.
    this(orb, endian, buffer, cursor,
	 (byte)1,
	 (byte)2);
  }

  public OutputStreamImpl(ORB orb,
			  boolean endian,
			  byte[] buffer,
  			  int cursor, 
			  byte major, 
			  byte minor) {
    _orb = orb;
    _endian = endian;
    _buffer = buffer;
    _cursor = cursor;
    _this = this;
    _major = major;
    _minor = minor;
  }

  public byte getMajor() {
    return _major;
  }

  public byte getMinor() {
    return _minor;
  }

  public InputStream create_input_stream() {
    // Built from the current buffer and cursor, with the same byte order and version.
    return new InputStreamImpl(_orb,
			       _buffer,
			       _cursor,
			       _endian,
			       _major,
			       _minor);
  }

  /*-------------------------------------------------------------------*/

  // Alignment is relative to zero.  So if the alignment of the
  // primitive type is 8-bytes, and the value of _cursor is 8 before
  // writing the primitive data member, then no padding is required
  // after aligning _cursor.
  final void alignAndReserve(int alignment, int size) {
    // Example: cursor 13 with alignment 8 gives rem 5 and an aligned cursor of 16. The padding
    // bytes are skipped, not written.
    int rem = _cursor % alignment;
    int alignedCursor = _cursor + (rem == 0 ? 0 : alignment - rem);
    // The >= test grows the buffer even when the data would fit exactly.
    if (alignedCursor + size >= _buffer.length) growBuffer(size);
    _cursor = alignedCursor;
  }

  // Unlike alignAndReserve(), this operation does not align the cursor.
  final void reserve(int size) {
    if (_cursor + size >= _buffer.length) growBuffer(size);
  }

  public void advanceCursor(int size) {
    if (_cursor + size >= _buffer.length) growBuffer(size);
    _cursor += size;
  }

  /*-------------------------------------------------------------------*/

  public final void align(int alignment) {
    // Also reserves alignment bytes past the aligned cursor.
    alignAndReserve(alignment, alignment);
  }

  /**
   * A pure computation: cursor 13 with alignment 8 gives 16, and _cursor is left unchanged.
   */
  protected final int align(int cursor, int alignment) {
    int rem = cursor % alignment;
    return cursor + (rem == 0 ? 0 : alignment - rem);
  }

  final void growBuffer(int needed) {
    byte[] oldBuffer = _buffer;
    // The new size is at least double the old one. Only the first _cursor bytes are carried over,
    // so anything past the cursor is lost.
    int newSize = Math.max(oldBuffer.length * 2, needed + _cursor);
    _buffer = new byte[newSize];
    System.arraycopy(oldBuffer, 0, _buffer, 0, _cursor);
  }

  /*-------------------------------------------------------------------*/

  public final void write_octet(byte o) {
    if (_cursor + 1>= _buffer.length) growBuffer(1);
    _buffer[_cursor++] = o;
  }

  public final void write_boolean(boolean b) {
    write_octet(b ? (byte)1 : (byte)0);
  }

  public final boolean byteOrder() {
    return _endian;
  }

  public final void write_endian() {
    write_boolean(_endian);
  }

  public final void write_char(char c) {
    write_octet((byte)c);
  }

  public final void write_wchar(char w) {
    // Before GIOP 1.2 a wchar is an aligned 2-byte short. From 1.2 on it is an unaligned length
    // octet of 4, a BOM and two bytes, and reserve(5) covers all of it because the helpers check
    // no space.
    if (_minor < 2) {
      write_short((short)w);
    } else {
      reserve(5);
      _buffer[_cursor++] = 0x04;
      writeBOM();
      write_wchar_octets(w);
    }
  }

  /**
   * This does no bounds check or alignment, so the caller must have reserved two bytes.
   */
  private void write_wchar_octets(char w) {
    short sw = (short)w;
    if (_endian) {
      _buffer[_cursor++] = (byte)(sw & 0xff);
      _buffer[_cursor++] = (byte)((sw >>> 8) & 0xff);
    } else {
      _buffer[_cursor++] = (byte)((sw >>> 8) & 0xff);
      _buffer[_cursor++] = (byte)(sw & 0xff);
    }
  }

  // Method called for writing 2 byte BOM.
  private void writeBOM() {
    // The byte order follows _endian, so little-endian writes FF FE.
    _buffer[_cursor++] = _endian ? (byte)0xff : (byte)0xfe;
    _buffer[_cursor++] = _endian ? (byte)0xfe : (byte)0xff;
  }

  public final void write_short(short s) {
    alignAndReserve(2, 2);
    if (_endian) {
      _buffer[_cursor++] = (byte)(s & 0xff);
      _buffer[_cursor++] = (byte)((s >>> 8) & 0xff);
    } else {
      _buffer[_cursor++] = (byte)((s >>> 8) & 0xff);
      _buffer[_cursor++] = (byte)(s & 0xff);
    }
  }

  public final void write_ushort(short s) {
    write_short(s);
  }

  /**
   * Back-patches a value at an earlier position and restores the cursor. The position should be
   * 4-aligned, or the value lands on the next boundary.
   */
  public final void write_long(int l, int cursor) {
    int oldCursor = _cursor;
    _cursor = cursor;
    write_long(l);
    _cursor = oldCursor;
  }

  public final void write_long(int l) {
    alignAndReserve(4, 4);
    if (_endian) {
      _buffer[_cursor++] = (byte)(l & 0xff);
      _buffer[_cursor++] = (byte)((l >>> 8) & 0xff);
      _buffer[_cursor++] = (byte)((l >>> 16) & 0xff);
      _buffer[_cursor++] = (byte)((l >>> 24) & 0xff);
    } else {
      _buffer[_cursor++] = (byte)((l >>> 24) & 0xff);
      _buffer[_cursor++] = (byte)((l >>> 16) & 0xff);
      _buffer[_cursor++] = (byte)((l >>> 8) & 0xff);
      _buffer[_cursor++] = (byte)(l & 0xff);
    }
  }

  public final void write_ulong(int l) {
    write_long(l);
  }

  public final void write_longlong(long ll) {
    alignAndReserve(8, 8);
    if (_endian) {
      _buffer[_cursor++] = (byte)(ll & 0xff);
      _buffer[_cursor++] = (byte)((ll >>> 8) & 0xff);
      _buffer[_cursor++] = (byte)((ll >>> 16) & 0xff);
      _buffer[_cursor++] = (byte)((ll >>> 24) & 0xff);
      _buffer[_cursor++] = (byte)((ll >>> 32) & 0xff);
      _buffer[_cursor++] = (byte)((ll >>> 40) & 0xff);
      _buffer[_cursor++] = (byte)((ll >>> 48) & 0xff);
      _buffer[_cursor++] = (byte)((ll >>> 56) & 0xff);
    } else {
      _buffer[_cursor++] = (byte)((ll >>> 56) & 0xff);
      _buffer[_cursor++] = (byte)((ll >>> 48) & 0xff);
      _buffer[_cursor++] = (byte)((ll >>> 40) & 0xff);
      _buffer[_cursor++] = (byte)((ll >>> 32) & 0xff);
      _buffer[_cursor++] = (byte)((ll >>> 24) & 0xff);
      _buffer[_cursor++] = (byte)((ll >>> 16) & 0xff);
      _buffer[_cursor++] = (byte)((ll >>> 8) & 0xff);
      _buffer[_cursor++] = (byte)(ll & 0xff);
    }
  }

  public final void write_ulonglong(long ll) {
    write_longlong(ll);
  }

  public final void write_float(float f) {
    write_long(Float.floatToIntBits(f));
  }

  public final void write_double(double d) {
    write_longlong(Double.doubleToLongBits(d));
  }

  /**
   * Writes at the given position, then restores the current cursor.
   */
  public final void write_string(String s, int cursor) {
    int oldCursor = _cursor;
    _cursor = cursor;
    write_string(s);
    _cursor = oldCursor;
  }

  /**
   * Example: "abc" is written as the long 4, then a, b, c and 0.
   */
  public final void write_string(String s) {
    if (s == null) throw new BAD_PARAM("null string");
    int length = s.length() + 1;
    write_long(length); // 32-bit == String length + null.
    int newCursor = _cursor + length;
    if (newCursor > _buffer.length) growBuffer(length);
    // This getBytes overload keeps only the low eight bits of each char.
    s.getBytes(0, length - 1, _buffer, _cursor);
    _buffer[newCursor - 1] = 0;
    _cursor = newCursor;
  }

  public final void write_wstring(String s) {
    if (s == null) throw new BAD_PARAM("null wstring");
    if (_minor < 2) {
      write_wstring_GIOP11(s);
    } else {
      write_wstring_GIOP12(s);
    }
  }
    

  /**
   * Example: "ab" gives byteCount 6, written as the long 6, the BOM, then four bytes.
   */
  private final void write_wstring_GIOP12(String s) {
    final int length = s.length();
    if (length == 0) {
      // Writing the empty string contains only a
      // zero length with no BOM.  No null character.
      write_long(0);
    } else {
      // Non-empty string
      int byteCount = 2 + length * 2;
      // 32-bit == byte count of (String length * 2) + BOM.
      // This does not include the null char if the string
      // is non-empty.
      write_long(byteCount);
      // Reserve 2 + String-Length * 2 bytes;
      reserve(byteCount);
      writeBOM();
      for (int i = 0; i < length; i++) {
	write_wchar_octets(s.charAt(i));
      }
      // Don't write the null terminator.
    }
  }

  /**
   * Example: "ab" gives the long 3, then six bytes including a two-byte terminator. An empty
   * string gives the long 1 and two zero bytes.
   */
  private final void write_wstring_GIOP11(String s) {
    final int length = s.length();
    // 32-bit = string length + null
    write_long(length + 1);

    // 16-bit for each character
    alignAndReserve(2, (length + 1) * 2);
    if (_endian) {
      for (int i = 0; i < length; i++) {
	short sw = (short)s.charAt(i);
	_buffer[_cursor++] = (byte)(sw & 0xff);
	_buffer[_cursor++] = (byte)((sw >>> 8) & 0xff);
      }
    } else {
      for (int i = 0; i < length; i++) {
	short sw = (short)s.charAt(i);
	_buffer[_cursor++] = (byte)((sw >>> 8) & 0xff);
	_buffer[_cursor++] = (byte)(sw & 0xff);
      }
    }
    _buffer[_cursor++] = (byte)0;
    _buffer[_cursor++] = (byte)0;
  }

  /*-------------------------------------------------------------------*/

  public final void write_octet_array(byte[] buf, int offset, int length) {
    int newCursor = _cursor + length;
    if (newCursor > _buffer.length) growBuffer(length);
    System.arraycopy(buf, offset, _buffer, _cursor, length);
    _cursor = newCursor;
  }

  public final void write_boolean_array(boolean[] buf, int offset, int length) {
    int end = offset + length;
    for (int i = offset; i < end; i++) {
      write_boolean(buf[i]);
    }
  }

  public final void write_char_array(char[] buf, int offset, int length) {
    int end = offset + length;
    for (int i = offset; i < end; i++) {
      write_char(buf[i]);
    }
  }

  public final void write_wchar_array(char[] buf, int offset, int length) {
    int end = offset + length;
    for (int i = offset; i < end; i++) {
      write_wchar(buf[i]);
    }
  }

  public final void write_short_array(short[] buf, int offset, int length) {
    int end = offset + length;
    for (int i = offset; i < end; i++) {
      write_short(buf[i]);
    }
  }

  public final void write_ushort_array(short[] buf, int offset, int length) {
    write_short_array(buf, offset, length);
  }

  public final void write_long_array(int[] buf, int offset, int length) {
    int end = offset + length;
    for (int i = offset; i < end; i++) {
      write_long(buf[i]);
    }
  }

  public final void write_ulong_array(int[] buf, int offset, int length) {
    write_long_array(buf, offset, length);
  }

  public final void write_longlong_array(long[] buf, int offset, int length) {
    int end = offset + length;
    for (int i = offset; i < end; i++) {
      write_longlong(buf[i]);
    }
  }

  public final void write_ulonglong_array(long[] buf, int offset, int length) {
    write_longlong_array(buf, offset, length);
  }

  public final void write_float_array(float[] buf, int offset, int length) {
    int end = offset + length;
    for (int i = offset; i < end; i++) {
      write_float(buf[i]);
    }
  }

  public final void write_double_array(double[] buf, int offset, int length) {
    int end = offset + length;
    for (int i = offset; i < end; i++) {
      write_double(buf[i]);
    }
  }

  /*-------------------------------------------------------------------*/

  protected IOR getNullIOR() {
    // Created on first use and shared by all streams.
    if (_nullIOR == null) {
      synchronized(OutputStreamImpl.class) {
	if (_nullIOR == null) {
	  _nullIOR = new IOR(_orb);
	}
      }
    }
    return _nullIOR;
  }

  public final void write_Object(org.omg.CORBA.Object o) {
    // Null is sent as one shared null IOR. Any other reference must be an ObjectImpl.
    if (o == null) {
      getNullIOR().write(this);
    } else {
      _orb.getDelegate((ObjectImpl)o).getIOR().write(this);
    }
  }

  /*-------------------------------------------------------------------*/

  public final void write_TypeCode(TypeCode tc) {
    com.syrorio.jbroker.orb.typecodes.TypeCode tcimpl =
      (com.syrorio.jbroker.orb.typecodes.TypeCode)tc;
    // Empty typecodes are written directly and are never recorded or referenced.
    if (tcimpl.isEmpty()) {
      tcimpl.write(this);
    } else {
      boolean nesting = tcimpl.supportsNesting();
      boolean counted = false;
      try {
	// A typecode seen earlier in the same table is written as a -1 tag plus an offset relative to
	// the offset field, instead of being encoded again.
	if (_typeCodes != null) {
	  // Check to see if there is something to refer to.
	  int old = _typeCodes.get(tcimpl);
	  if (old != -1) {
	    // write indirection tag
	    write_long(-1);
	    // write position of a previously encoded type code
	    write_long(old - _cursor);
	    return;
	  }
	}
	// If we support nesting and the nesting count is 0 then we
	// need a new table of typecodes to refer to.
	counted = nesting;
	if (nesting && _typeCodeNesting++ == 0) {
	  _typeCodes = new IntHashtable();
	}
	if (_typeCodes != null) {
	  _typeCodes.put(tcimpl, _cursor);
	}
	tcimpl.write(this);
      } finally {
	// Only the outermost nesting-capable typecode creates the table, and it is dropped here even
	// on failure. Indirections therefore never reach across separate top-level typecodes.
	if (counted && --_typeCodeNesting == 0) {
	  _typeCodes = null;
	}
      }
    }
  }

  /*-------------------------------------------------------------------*/

  public final void write_any(Any any) {
    write_TypeCode(any.type());
    any.write_value(this);
  }

  /*-------------------------------------------------------------------*/

  public final void write_Principal(Principal p) {
    byte[] array = p.name();
    write_long(array.length);
    write_octet_array(array, 0, array.length);
  }

  /*-------------------------------------------------------------------*/

  public final void write_value(Serializable s) {
    writeValueInternal(JAVA, s, null, null);
  }

  public final void write_value(Serializable s, Class clz) {
    writeValueInternal(JAVA, s, null, null);
  }

  public final void write_value(Serializable s, String repid) {
    writeValueInternal(VALUEBASE, s, repid, null);
  }

  public final void write_value(Serializable s, BoxedValueHelper factory) {
    writeValueInternal(BOXEDVALUE, s, null, factory);
  }

  /*-------------------------------------------------------------------*/

  private final void writeValueInternal(int which,
					Serializable s,
					String repid,
					BoxedValueHelper factory) {
    // Null is the zero value tag, and nothing is entered in the value table.
    if (s == null) {
      write_long(0);
      return;
    }

    // initialize value table
    if (_valueTable == null) {
      _valueTable = new IntHashtable();
    }

    // check for previously marshalled value or pointer
    int pos = _valueTable.get(s);
    // The offset is taken after the -1 tag, so it is relative to the offset field itself. For
    // example, a value recorded at 40 with the offset field at 100 gives -60.
    if (pos != -1) {
      // create indirection tag to previously marshalled value
      write_long(-1);
      write_long(pos - get_offset());
      return;
    }

    Serializable object = s;

    // Only plain Java values go through writeReplace. A null replacement is written as the null
    // tag.
    if (which == JAVA) {
      // See if we need to do a writeReplace().
      object = _valueHandler.writeReplace(object);
      if (object == null) {
	// object.writeReplace() told us to write null instead.
	write_long(0);
	return;
      }
    }

    // end the enclosing chunk before writing a nested value
    if (_nestingDepth < 0) {
      // A nested value header may not sit inside a chunk, so the open chunk is closed without an
      // end tag. The matching startChunk(false) below reopens it without changing the nesting
      // depth.
      endChunk(false);
    }

    // align our boundary and proceed writing the data
    alignAndReserve(4, 4);

    // The offset is recorded after alignment, so indirections point at the value tag and not at
    // padding.
    _valueTable.put(object, get_offset());
    if (s != object) {
      // If the object was changed based on the write_replace method
      // we want to insert the replaced value as well as the true object.
      _valueTable.put(s, get_offset());
    }

    switch (which) {
      case JAVA:
	writeJavaValue(object);
	break;
      case VALUEBASE:
	writeIDLValue((ValueBase)object, repid);
	break;
      case BOXEDVALUE:
	writeIDLValue(object, factory);
	break;
    }

    // continue the enclosing value in a new chunk
    if (_nestingDepth < 0) {
      startChunk(false);
    }
  }

  /*-------------------------------------------------------------------*/

  private final void writeValueTag(boolean chunking) {
    writeValueTag(chunking, 1); // No truncatable values.
  }

  private final void writeValueTag(boolean chunking, int repid) {
    // For example, a chunked value with one repository id gives 0x7fffff0a. The one-argument form
    // always passes 1, so an unchunked value gives 0x7fffff02.
    int valueTag = 0x7fffff00;
    if (chunking) {
      // Written if the value state is chunked
      valueTag |= 0x00000008;
    }

    if (repid == 1) {
      // Single non-truncatable type.
      valueTag |= 0x00000002;
    } else if (repid > 1) {
      // Multiple truncatable type.
      valueTag |= 0x00000006;
    }

    write_long(valueTag);
  }

  /*-------------------------------------------------------------------*/

  private final void writeJavaValue(Serializable s) {
    boolean chunking = (_nestingDepth < 0);

    Class clz = s.getClass();
    // Handle the special case of java.lang.String.
    if (clz == String.class) {
      // Value Tag
      writeValueTag(chunking);
      // Repository Id
      writeRepostoryId("IDL:omg.org/CORBA/WStringValue:1.0");

      // Strings are sent as boxed wide strings and are only chunked when an enclosing value is
      // already chunked.
      if (chunking) startChunk(true);
      write_wstring((String)s);
      if (chunking) endChunk(true);

    } else if (s instanceof IDLEntity) {
      if (s instanceof StreamableValue || s instanceof CustomValue) {
	ValueBase sv = (ValueBase)s;
	writeIDLValue(sv, sv._truncatable_ids()[0]);
      } else if (s instanceof ValueBase) {
	BoxedValueHelper helper = null;
	// The boxed value helper is looked up by class name plus "Helper". Any failure leaves it null,
	// which leads to MARSHAL.
	try {
	  ClassLoader cl = clz.getClassLoader();
	  String helperName = clz.getName() + "Helper";
	  Class helperClass = ClassUtil.forName(helperName, cl);
	  helper = (BoxedValueHelper)helperClass.newInstance();
	} catch (Throwable th) {
	}
	if (helper != null) {
	  writeIDLValue(s, helper);
	} else {
	  throw new MARSHAL("unable to write IDL value");
	}
      } else if (s instanceof Stub) {
	// Custom-marshaled classes are always chunked. Other classes are chunked only inside a chunked
	// value.
	boolean custom = chunking | _valueHandler.isCustomMarshaled(clz);
	writeValueTag(custom);
	writeRepostoryId(ObvUtil.getRMIRepositoryId(clz));
	if (custom) startChunk(true);
	_valueHandler.writeValue(this, s);
	if (custom) endChunk(true);
      } else {
	writeValueTag(chunking);
	writeRepostoryId(ObvUtil.getRMIRepositoryId(clz));

	if (chunking) startChunk(true);
	writeIDLEntityUsingHelper(s, clz);
	if (chunking) endChunk(true);
      }
    } else {
      boolean custom = chunking | _valueHandler.isCustomMarshaled(clz);
      writeValueTag(custom);
      writeRepostoryId(ObvUtil.getRMIRepositoryId(clz));
      if (custom) startChunk(true);
      _valueHandler.writeValue(this, s);
      if (custom) endChunk(true);
    }
  }

  /*******************************************************************
   * Writes an IDL entity by calling the static write method of its
   * generated Helper class.
   */
  private void writeIDLEntityUsingHelper(Serializable s, Class clz)
  {
    ClassLoader cl = clz.getClassLoader();
    String helperName = clz.getName() + "Helper";
    try {
      // Get the helper class.
      Class helperClass = ClassUtil.forName(helperName, cl);
      // Get the write method from the helper class.
      Method writeMethod = helperClass.getMethod
	("write",
	 org.omg.CORBA.portable.OutputStream.class,
	 clz);
      // Invoke the static write method.
      writeMethod.invoke(null, this, s);
    } catch (Throwable th) {
      MARSHAL m = new MARSHAL
	("exception writing object using its helper - " + helperName + " " +
	 th.getMessage());
      throw m;
    }
  }
  /*******************************************************************/

  private final void writeIDLValue(Serializable s, String idLRepostoryId) {

    if (s instanceof StreamableValue) {
      StreamableValue value = (StreamableValue)s;
      boolean chunking = (_nestingDepth < 0);

      boolean truncatable = false;
      String[] ids = value._truncatable_ids();
      int repidCount = ids.length;
      // The value is only treated as truncatable when the expected id is not the most derived one
      // and more ids exist. Otherwise a single id is written.
      if (!ids[0].equals(idLRepostoryId) && repidCount > 1) {
	// this is a truncatable type
	truncatable = true;
      }
      // We can continue treating the stream as non-truncatable
      // if the implementation doesn't declare it.
      if (!truncatable) repidCount = 1;

      // Truncatable values are always chunked.
      if (truncatable) chunking = true;

      writeValueTag(chunking, repidCount);

      if (repidCount == 1) {
	writeRepostoryId(ids[0]);
      } else {
	writeRepostoryIds(ids);
      }

      // If the value is using chunked encoding, then we must
      // start the chunking at this point.
      if (chunking) startChunk(true);

      value._write(this);

      // End the chunk if the value is chunked.
      if (chunking) endChunk(true);
    
    } else if (s instanceof CustomValue) {
      // Custom values are always chunked.
      boolean chunking = true;

      CustomValue value = (CustomValue)s;
      String id = value._truncatable_ids()[0];
      writeValueTag(chunking, 1);
      writeRepostoryId(id);
      if (chunking) startChunk(true);
    
      value.marshal(this);

      if (chunking) endChunk(true);

    } else {
      MARSHAL m = new MARSHAL
	("unable to marshal IDL Value with class name " +
	 s.getClass().getName());
      throw m;
    }
  }

  /*-------------------------------------------------------------------*/

  private final void writeIDLValue(Serializable s, BoxedValueHelper helper) {
    boolean chunking = (_nestingDepth < 0);

    writeValueTag(chunking);
    writeRepostoryId(helper.get_id());
    if (chunking) startChunk(true);
    helper.write_value(this, s);
    if (chunking) endChunk(true);
  }

  /*-------------------------------------------------------------------*/

  public void setObjectOutputStream(java.io.ObjectOutputStream objOS) {
    _objOS = (ObjectOutputStream)objOS;
  }

  public java.io.ObjectOutputStream getObjectOutputStream() {
    return _objOS;
  }

  /*-------------------------------------------------------------------*/

  private final void writeRepostoryId(String id) {

    if (_repIdTable == null) {
      _repIdTable = new IntHashtable(19);
    }

    // A hit writes a -1 tag and an offset to the length word of the earlier string.
    int pos = _repIdTable.get(id);
    if (pos != -1) {
      // Indirection tag to a previously marshalled repository id.
      write_long(-1);
      // Offset of the previous encoding relative to the current position.
      write_long(pos - get_offset());
      return;
    }

    // align so the recorded offset is where the string starts
    alignAndReserve(4, 4);

    // Add a hash table mapping between the string encoding and the
    // stream offset.
    _repIdTable.put(id, get_offset());
    write_string(id);
  }

  private final void writeRepostoryIds(String[] ids) {
    if (_repIdsTable == null) {
      _repIdsTable = new IntHashtable(11);
    }

    // Keyed by the array itself. A hit writes a -1 tag and an offset to the count word of the
    // earlier list.
    int pos = _repIdsTable.get(ids);
    if (pos != -1) {
      // Indirection tag to a previously marshalled array of
      // repository ids.
      write_long(-1);
      // Offset of the previous encoding relative to the current position.
      write_long(pos - get_offset());
      return;
    }

    // 32-bit value indicating how many repository ids are in the
    // encoding.
    write_long(ids.length);
    // Record the offset of the count so later indirections point at
    // the start of the whole list.
    _repIdsTable.put(ids, get_offset() - 4);
    for (int i = 0; i < ids.length; i++) {
      writeRepostoryId(ids[i]);
    }
  }

  /*-------------------------------------------------------------------*/

  public void write_abstract_interface(Object o) {
    boolean isCORBAObject = (o instanceof org.omg.CORBA.Object);
    // The discriminator is true for an object reference and false for a value.
    write_boolean(isCORBAObject);
    if (isCORBAObject) {
      write_Object((org.omg.CORBA.Object)o);
    } else {
      write_value((java.io.Serializable)o);
    }
  }

  /*-------------------------------------------------------------------*/
  /* IIOP Only Methods . . .                                           */
  /*-------------------------------------------------------------------*/

  public final int get_offset() {
    return _cursor;
  }

  public void set_offset(int offset) {
    _cursor = offset;
  }

  /*-------------------------------------------------------------------*/
  /* private configuration methods . . .                               */
  /*-------------------------------------------------------------------*/

  final void startChunk(boolean writeTag) {
    // A negative _nestingDepth means the stream is inside a chunked value, and each tagged start
    // goes one level deeper. The four bytes skipped after alignment are filled in later by
    // endChunk with the chunk length.
    if (writeTag) --_nestingDepth;
    alignAndReserve(4, 4);
    // make room for the writing of the chunk length when we
    // later call end chunk
    _cursor += 4;
    _chunkStart = _cursor;
  }

  /**
   * Closes the open chunk by back-patching its length into the four bytes that startChunk left
   * just before _chunkStart. An empty chunk gets those four bytes taken back instead, so no
   * zero-length chunk is emitted.
   */
  final void endChunk(boolean writeTag) {
    if (_cursor == _chunkStart) {
      // Empty chunk: drop the reserved chunk size field.
      _cursor -= 4;
      _chunkStart = INVALID_CHUNK_START;
    } else {
      write_long(_cursor - _chunkStart, // Length of Chunk.
		 _chunkStart - 4);  // Position of Chunk Size Field.
      _chunkStart = INVALID_CHUNK_START;
    }
    // The end tag is the negative nesting depth, written before _nestingDepth moves back toward
    // zero. If the previous end tag ends exactly here, it is overwritten, so one outer tag closes
    // the inner values too: depths -2 then -1 at the same spot leave only -1.
    if (writeTag) {
      if (_lastEndTag == _cursor) {
	// An end tag was just written at this position; overwrite it.
	_cursor -= 4;
      }
      write_long(_nestingDepth++);
      _lastEndTag = _cursor;
    }
  }

  /*-------------------------------------------------------------------*/

  public final org.omg.CORBA.ORB orb() {
    return _orb;
  }

  /*-------------------------------------------------------------------*/

  public void write(java.io.OutputStream os) throws IOException {
    // Locking the destination keeps the whole message together among threads that write to the
    // same stream under this lock.
    synchronized(os) {
      os.write(_buffer, 0, _cursor);
      os.flush();
    }
  }

  /*-------------------------------------------------------------------*/

  public final int startEncapsulation() {
    // Returns the position of the length field. The endian octet written here counts toward the
    // length.
    alignAndReserve(4, 4);
    int lengthPosition = _cursor;
    _cursor += 4;
    write_boolean(_endian);
    return lengthPosition;
  }

  public final void endEncapsulation(int lengthPosition) {
    // The length covers every byte after the length field, so an encapsulation holding only the
    // endian flag has length 1.
    write_long(_cursor - lengthPosition - 4, // Length of sequence
	       lengthPosition);              // Position of sequence length
  }

  /*-------------------------------------------------------------------*/

  public final boolean equal(OutputStream obj) {
    
    boolean answer = false;
        
    OutputStreamImpl os = (OutputStreamImpl)obj;
        
    // Streams with different cursors are never equal, and only bytes below the cursor are
    // compared. The other stream must be an OutputStreamImpl, or the cast throws.
    if (_cursor == os._cursor) {
      answer = true;
      byte[] buffer = os._buffer;
      for (int i = 0; i < _cursor; i++) {
	if (_buffer[i] != buffer[i]) {
	  return false;
	}
      }
    }
    return answer;
  }
    
  /*-------------------------------------------------------------------*/
    
  public final void write(int b) throws IOException {
    write_octet((byte)b);
  }

  public final void write(byte[] buf, int offset, int length) throws IOException {
    write_octet_array(buf, offset, length);
  }

  /**
   * Worked example: "-12.345" has scale 3 and digitCount 7-1-1=5, which is odd, so there is no pad
   * and arrayLength is 3, giving bytes 0x12 0x34 0x5d. For "12.34", digitCount is 4, so it is
   * padded and written as 0x01 0x23 0x4c. For "7", only 0x7c is written.
   */
  public final void write_fixed(BigDecimal big_decimal) {
    // Returns the scale of this BigDecimal.  This is the position
    // of the decimal point from the right.  If the scale is zero
    // or positive, the scale is the number of digits to the right
    // of the decimal point.
    int scale = big_decimal.scale();

    // Returns whether this decimal number is negative, positive, or 0.
    boolean negative = (big_decimal.signum() == -1);

    String bigDecimalValueString = big_decimal.toString();
    // The number of digits is the string length without the
    // '-' sign and the '.' decimal point.
    int digitCount = bigDecimalValueString.length();
    if (negative) digitCount--;
    // A nonzero scale is taken to mean one '.' in the string.
    if (scale != 0) digitCount--;

    // Since a 4-bit value holding the sign is appended after all
    // the digits, a leading zero nibble is needed if the number of
    // digits is even.
    boolean pad = (digitCount % 2 == 0);
    int arrayLength = (pad ? (digitCount+2) : (digitCount+1)) / 2;

    // Reserve the total number of bytes to hold the octets that
    // are written for the fixed type.
    reserve(arrayLength);
    StringBuffer digits = new StringBuffer();
    for (int i = 0; i < bigDecimalValueString.length(); i++) {
      int count = bigDecimalValueString.charAt(i);
      // Characters become digit values 0 to 9, not ASCII codes, so they can be packed as nibbles.
      if (count != '-' && count != '.') digits.append((char)(count - '0'));
    }
    int n = 0;
    // With arrayLength 1 there is no leading byte, and only the digit-and-sign byte is written.
    if (arrayLength > 1) {
      // If an extra nibble is needed, write a zero in the most
      // significant 4 bits of the first byte.
      int first = pad ? (char)0 : digits.charAt(n++);
      first = first << 4 | digits.charAt(n++);
      _buffer[_cursor++] = (byte)(first);
    }
    // Write 8-bit values for each octet in this type.
    for (int i = 0; i < (arrayLength-2); i++) {
      int value = digits.charAt(n++) << 4 | digits.charAt(n++);
      _buffer[_cursor++] = (byte)(value);
    }
    if (arrayLength >= 1) {
      // Last digit in the high nibble, sign in the low nibble.
      int value = digits.charAt(n++) << 4;
      _buffer[_cursor++] = (byte)(value | ((negative) ? (byte)0x0d : (byte)0x0c));
    }
  }

  public final void write_Context(Context ctx, ContextList contexts) {
    // Cast to a ContextImpl to get the hashtable of the context
    // properties.
    ContextImpl ctximpl = (ContextImpl)ctx;
    Hashtable args = ctximpl.getValues();
    int len = contexts.count();
    // Each property is written as a name and a value,
    // so multiply the number of context properties we want to write by 2.
    write_long(len * 2);
    // The property table is locked while it is read.
    synchronized(args) {
      try {
	for (int i = 0; i < len; i++) {
	  String contextName = contexts.item(i);
	  String contextProperty = (String)args.get(contextName);
	  if (contextProperty == null) contextProperty = "";
	  // write out the name of the property.
	  write_string(contextName);
	  // write out the property value.
	  write_string(contextProperty);
	}
      } catch(Bounds b) {
	throw new INTERNAL("bad context list");
      }
    }
  }

  /*-------------------------------------------------------------------*/

  public final byte[] getBytes() {
    byte[] ret = new byte[_cursor];
    System.arraycopy(_buffer, 0, ret, 0, _cursor);
    return ret;
  }

  public final byte[] getBytesNoCopy() {
    // This is the backing array. Only the first get_offset() bytes hold content.
    return _buffer;
  }

  public final void setBytes(byte[] buffer) {
    // The cursor is left unchanged.
    _buffer = buffer;
  }

  public final void dump(java.io.OutputStream pw) {
    BytesUtil.dump(pw, _buffer, _cursor);
    // A failure writing the trailing newline is ignored.
    try {
      pw.write('\n');
    } catch (Exception x) {
    }
  }
}
