/*
 * Serializes primitives, strings, byte arrays and boxed values into a growable byte buffer in
 * big-endian order, moving a cursor forward as it writes. Every write calls reserve first, and
 * reserve calls growBuffer to swap in a larger array when needed. The positional overloads move
 * the cursor to an earlier index, write there, and then put the cursor back, so length fields can
 * be filled in afterwards. When built around an ORB OutputStream, the class takes over that
 * stream's array and offset, and flush must be called to hand the current array and cursor back.
 * writeObject looks up a per-class writer in a static table that the static initializer fills.
 */
package com.syrorio.jms.core;

import com.syrorio.jbroker.orb.OutputStream;
import com.syrorio.jms.util.UnGuardedHashTable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

public class JMQOutputStream {
    /**
     * Set only by the OutputStream constructor; in every other case it stays null and flush does
     * nothing.
     */
    protected OutputStream _os;
    /**
     * Index of the next byte to write, which is also the count of valid bytes from index 0, as
     * createInputStream and write(JMQOutputStream) treat it.
     */
    protected int _cursor;
    /**
     * Replaced by growBuffer, so an array obtained earlier from getBuffer no longer receives
     * writes after a grow.
     */
    protected byte[] _buffer;

    private static final int DEFAULT_STREAM_SIZE = 1024;

    public
    JMQOutputStream() {
        this( new byte[DEFAULT_STREAM_SIZE] );
    }

    public
    JMQOutputStream( byte[] initialBuffer ) {
        this( initialBuffer, 0 );
    }

    public
    JMQOutputStream( byte[] initialBuffer, int position ) {
        // The caller's array is written in place, not copied, until the first grow replaces it.
        _buffer = initialBuffer;
        _cursor = position;
    }

    public
    JMQOutputStream( OutputStream os ) {
        // Takes the wrapped stream's array without copying and resumes at its offset, so new bytes
        // follow the ones already there.
        this( os.getBytesNoCopy(), os.get_offset() );
        _os = os;
    }

    public
    final void
    flush() {
        if( _os != null ) {
            // Needed because growBuffer may have swapped arrays, so the wrapped stream must get
            // the current array as well as the new offset.
            _os.setBytes( _buffer );
            _os.set_offset( _cursor );
        }
    }

    JMQInputStream
    createInputStream() {
        // The input stream shares this array and reads bytes 0 up to the cursor.
        return new JMQInputStream( _buffer, 0, _cursor );
    }

    public
    final void
    write(  JMQOutputStream  os ) {
        // Appends only the other stream's first _cursor bytes; for example, a cursor of 10 appends
        // 10 bytes.
        int   curs = os._cursor;

        this.reserve( curs );
        System.arraycopy( os._buffer, 0, _buffer, _cursor, curs );
        _cursor += curs;
    }

    //----

    public
    final
    int
    setCursor( int newCursor ) {
        int   old;

        old = _cursor;
        // Not bounds-checked; later writes rely on reserve comparing _cursor+count against the
        // buffer length.
        _cursor = newCursor;

        return( old );
    }

    public
    final
    int
    getCursor() {
        return( _cursor );
    }

    public
    final
    byte[]
    getBuffer() {
        return( _buffer );
    }

    public
    final
    void
    reserve( int count ) {
        // Uses >=, so it grows even when a write would exactly fill the array: with length 1024,
        // cursor 1020 and count 4, 1024 >= 1024 triggers a grow.
        if( _cursor+count >= _buffer.length ) {
            this.growBuffer( count );
        }
    }

    public
    final
    void
    advanceCursor( int offset ) {
        // Does not reserve, so the caller must already have made room.
        _cursor += offset;
    }

    //------

    public
    final
    void
    growBuffer( int reservationSize ) {
        byte  oldBuf[] = _buffer;

        // grab more bytes than needed to avoid un-necessary reallocation
        _buffer = new byte[Math.max(oldBuf.length*2, reservationSize+_cursor)];

        // if buffer shrinking (not used) then copy min of current/old buffer
        // and new buffer (or could just use oldBuf.length)
        System.arraycopy( oldBuf, 0, _buffer, 0, _cursor>oldBuf.length?oldBuf.length:_cursor );
    }

    public
    final
    void
    writeByte( byte val ) {
        this.reserve( 1 );
        _buffer[_cursor++] = val;
    }

    public
    final
    void
    writeBoolean( boolean val ) {
        // Written as a single byte, 1 for true and 0 for false.
        this.writeByte( val?(byte)1:(byte)0 );
    }

    public
    final
    void
    writeChar( char val ) {
        // The char is written as its 2-byte UTF-16 code unit through the short cast.
        this.writeShort( (short)val );
    }

    public
    final
    void
    writeShort( short val,
                int   destIdx ) {
        int  oldCursor;
        // The reserve inside writeShort is checked against destIdx, not the saved cursor, and the
        // saved cursor is restored afterwards.
        oldCursor = this.setCursor( destIdx );
        this.writeShort( val );
        this.setCursor( oldCursor );
    }

    public
    final
    void
    writeShort( short val ) {
        this.reserve( 2 );
        // High byte first: 0x1234 becomes 0x12, 0x34.
        _buffer[_cursor++] = (byte)((val >>> 8) & 0xFF);
        _buffer[_cursor++] = (byte)( val        & 0xFF);
    }

    public
    static void
    writeShort( byte    buf[],
                short   val,
                int     destIdx ) {
        // Static and does not grow anything, so buf must already hold destIdx+2 bytes.
        buf[destIdx++] = (byte)((val >>> 8) & 0xFF);
        buf[destIdx++] = (byte)( val        & 0xFF);
    }

    public
    final
    void
    writeInt( int val,
              int destIdx ) {
        int  oldCursor;
        oldCursor = this.setCursor( destIdx );
        this.writeInt( val );
        this.setCursor( oldCursor );
    }

    public
    final
    void
    writeInt( int val ) {
        this.reserve( 4 );
        // 0x01020304 becomes 01 02 03 04.
        _buffer[_cursor++] = (byte)((val >>> 24) & 0xFF);
        _buffer[_cursor++] = (byte)((val >>> 16) & 0xFF);
        _buffer[_cursor++] = (byte)((val >>>  8) & 0xFF);
        _buffer[_cursor++] = (byte)( val         & 0xFF);
    }

    public
    static final void
    writeInt( byte    buf[],
              int     val,
              int     destIdx ) {
        // Same layout as the instance writeInt, but buf must already hold destIdx+4 bytes.
        buf[destIdx++] = (byte)((val >>> 24) & 0xFF);
        buf[destIdx++] = (byte)((val >>> 16) & 0xFF);
        buf[destIdx++] = (byte)((val >>>  8) & 0xFF);
        buf[destIdx++] = (byte)( val         & 0xFF);
    }

    public
    static final void
    writeLong( byte    buf[],
               long    val,
               int     destIdx ) {
        // Most significant byte first, and buf must already hold destIdx+8 bytes.
        buf[destIdx++] = (byte)((val >>> 56) & 0xFF);
        buf[destIdx++] = (byte)((val >>> 48) & 0xFF);
        buf[destIdx++] = (byte)((val >>> 40) & 0xFF);
        buf[destIdx++] = (byte)((val >>> 32) & 0xFF);
        buf[destIdx++] = (byte)((val >>> 24) & 0xFF);
        buf[destIdx++] = (byte)((val >>> 16) & 0xFF);
        buf[destIdx++] = (byte)((val >>>  8) & 0xFF);
        buf[destIdx++] = (byte)( val         & 0xFF);
    }

    public
    final
    void
    writeLong( long val,
               int  destIdx ) {
        int  oldCursor;
        // Same save, write and restore as the positional writeShort, with the reserve measured
        // from destIdx.
        oldCursor = this.setCursor( destIdx );
        this.writeLong( val );
        this.setCursor( oldCursor );
    }

    public
    final
    void
    writeLong( long val ) {
        this.reserve( 8 );
        _buffer[_cursor++] = (byte)((val >>> 56) & 0xFF);
        _buffer[_cursor++] = (byte)((val >>> 48) & 0xFF);
        _buffer[_cursor++] = (byte)((val >>> 40) & 0xFF);
        _buffer[_cursor++] = (byte)((val >>> 32) & 0xFF);
        _buffer[_cursor++] = (byte)((val >>> 24) & 0xFF);
        _buffer[_cursor++] = (byte)((val >>> 16) & 0xFF);
        _buffer[_cursor++] = (byte)((val >>>  8) & 0xFF);
        _buffer[_cursor++] = (byte)( val         & 0xFF);
    }

    public
    final
    void
    writeFloat( float val ) {
        // floatToIntBits turns every NaN into the single canonical NaN bit pattern before the 4
        // bytes are written.
        this.writeInt( Float.floatToIntBits( val ) );
    }

    public
    final
    void
    writeDouble( double val ) {
        // doubleToLongBits likewise writes every NaN as the canonical pattern.
        this.writeLong( Double.doubleToLongBits( val ) );
    }

    //----

    public void
    writeString( String val )
        throws JMSException
    {
        // Null writes a count of 0, while any non-null string, even an empty one, writes at least
        // 1, so a reader can tell the two apart.
        if( val == null ) {
            // a null string is written as a zero length
            this.reserve( 4 );
            this.writeInt( 0 );
            return;
        }

        int  len  = val.length();
        // The count is in chars and includes the terminator: "ab" gives 00 00 00 03 then 00 61 00
        // 62 00 00, which is 10 bytes.
        this.writeInt( len+1 );       // include 1 for NULL

        // Reserves after the count is written, so the room is measured from the new cursor.
        this.reserve( (len+1)*2 ); // include 2 for NULL
        int val_len = len;

        for( int i=0; i<val_len; i++) {
            // Each UTF-16 code unit is written as it is, so a surrogate pair becomes two units.
            short v = (short)val.charAt( i );
            _buffer[_cursor++] = (byte)((v >>> 8) & 0xFF);  // high byte
            _buffer[_cursor++] = (byte)( v        & 0xFF);  // low byte
        }
        _buffer[_cursor++] = (byte)0;  // high byte
        _buffer[_cursor++] = (byte)0;  // low byte
    }

    //----

    public
    void
    writeBytes( byte[] val ) {
        // Null writes -1 as the length, which keeps it distinct from an empty array, which writes
        // 0.
        if( val == null ) {
            this.reserve( 4 );
            this.writeInt( -1 );
            return;
        }

        this.writeBytes( val, 0, val.length );
    }

    public
    final
    void
    writeBytesNoLength( byte[] val,
                        int    offset,
                        int    length ) {
        // No length prefix is written, so the reader must know the length from elsewhere.
        this.reserve( length );
        System.arraycopy( val, offset, _buffer, _cursor, length );
        _cursor += length;
    }

    public
    void
    writeBytes( byte[] val,
                int    offset,
                int    length ) {
        if( val == null ) {
            this.reserve( 4 );
            this.writeInt( -1 );
            return;
        }

        // One reserve covers both the prefix and the body, so the reserve inside writeInt does not
        // grow the buffer again.
        this.reserve( 4 + length );
        this.writeInt( length );
        System.arraycopy( val, offset, _buffer, _cursor, length );
        _cursor += length;
    }


    public void
    writeUTF( String utf )
        throws JMSException
    {
        // Calling length() here means a null argument throws NullPointerException before anything
        // is written.
        int strlen = utf.length();

        // see if utf body can fit
        this.reserve( strlen*3 + 2 );

        // reserve the length space
        int lengthpos = _cursor;
        // Skips the prefix slot, which is filled in once the encoded length is known.
        _cursor += 2;

        char[] utfbody = new char[strlen];
        utf.getChars( 0, strlen, utfbody, 0 );

        for( int c, i = 0; i < strlen; i++) {
            c = (int)utfbody[i];
            // Only chars 0x01 to 0x7F take one byte ('A' becomes 0x41); char 0 falls into the
            // two-byte branch and becomes C0 80, as in DataOutput.writeUTF's modified UTF-8.
            if( (c >= 0x01) && (c <= 0x7F) ) {
                _buffer[_cursor++] = (byte) c;

            } else if( c > 0x07FF ) {
                // For example, 0x20AC becomes E2 82 AC.
                _buffer[_cursor++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
                _buffer[_cursor++] = (byte) (0x80 | ((c >>  6) & 0x3F));
                _buffer[_cursor++] = (byte) (0x80 | ((c >>  0) & 0x3F));

            } else {
                // For example, 0xE9 becomes C3 A9.
                _buffer[_cursor++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
                _buffer[_cursor++] = (byte) (0x80 | ((c >>  0) & 0x3F));
            }
        }

        // Counts the bytes written after the 2-byte prefix.
        int  utflength = _cursor-(lengthpos+2);

        // The unsigned 16-bit prefix cannot hold more than 0xFFFF; when this throws, the cursor
        // stays after the encoded bytes.
        if( utflength > 0xFFFF ) {
            throw new MessageFormatException( "UTFDataFormatException (length = "+utflength );
        } else {
            // Fills the reserved slot by position, leaving the cursor at the end of the body.
            writeShort( (short)utflength, lengthpos );
        }
    }

    //------------------------------------------------

    private static final UnGuardedHashTable _objectWriters = new UnGuardedHashTable( 10 );

    //-----

    static Class  booleanClass;
    /**
     * Each cached Class is assigned once, inside the static initializer, by the same conditional
     * that registers its writer.
     */
    static Class  byteClass;
    static Class  characterClass;
    static Class  doubleClass;
    static Class  floatClass;
    static Class  integerClass;
    static Class  longClass;
    static Class  shortClass;
    static Class  stringClass;
    static Class  byteArrayClass;

    // maps each supported value class to the writer that serializes it
    static {
        // These fields are still null while the class initializes, so each conditional calls
        // loadClass.
        _objectWriters.put( (booleanClass==null) ? (booleanClass=loadClass("java.lang.Boolean")) : booleanClass,
                            new BooleanWriter() );

        _objectWriters.put( (byteClass==null) ? (byteClass=loadClass("java.lang.Byte")) : byteClass,
                            new ByteWriter() );

        _objectWriters.put( (characterClass==null) ? (characterClass=loadClass("java.lang.Character")) : characterClass,
                            new CharacterWriter() );

        _objectWriters.put( (doubleClass==null) ? (doubleClass=loadClass("java.lang.Double")) : doubleClass,
                            new DoubleWriter() );

        _objectWriters.put( (floatClass==null) ? (floatClass=loadClass("java.lang.Float")) : floatClass,
                            new FloatWriter() );

        _objectWriters.put( (integerClass==null) ? (integerClass=loadClass("java.lang.Integer")) : integerClass,
                            new IntegerWriter() );

        _objectWriters.put( (longClass==null) ? (longClass=loadClass("java.lang.Long")) : longClass,
                            new LongWriter() );

        _objectWriters.put( (shortClass==null) ? (shortClass=loadClass("java.lang.Short")) : shortClass,
                            new ShortWriter() );

        _objectWriters.put( (stringClass==null) ? (stringClass=loadClass("java.lang.String")) : stringClass,
                            new StringWriter() );

        // "[B" is the JVM name for byte[], whose writer adds a length prefix.
        _objectWriters.put( (byteArrayClass==null) ? (byteArrayClass=loadClass("[B")) : byteArrayClass,
                            new ByteArrayWriter() );
    }

    public final void
    writeObject( Object value )
        throws JMSException
    {
        // The lookup uses the exact runtime class, and a null value throws NullPointerException at
        // getClass().
        ObjectWriter writer = (ObjectWriter)_objectWriters.get( value.getClass() );

        if( writer == null ) {
            // A type that is not in the table fails here, before any bytes are written.
            throw new MessageFormatException( "object type not supported" );
        }

        writer.write( value, this );
    }

    //--------

    abstract static class ObjectWriter {
        /**
         * Each subclass casts the value to its boxed type and calls the matching typed write on
         * the stream.
         */
        abstract void write( Object value, JMQOutputStream stream )
            throws JMSException;
    }

    //-------

    static final class BooleanWriter extends ObjectWriter {
        void write( Object value, JMQOutputStream stream ) {
            stream.writeBoolean( ((Boolean)value).booleanValue() );
        }
    }

    static final class ByteWriter extends ObjectWriter {
        void write( Object value, JMQOutputStream stream ) {
            stream.writeByte( ((Byte)value).byteValue() );
        }
    }

    static final class CharacterWriter extends ObjectWriter {
        void write( Object value, JMQOutputStream stream ) {
            stream.writeChar( ((Character)value).charValue() );
        }
    }

    static final class DoubleWriter extends ObjectWriter {
        void write( Object value, JMQOutputStream stream ) {
            stream.writeDouble( ((Double)value).doubleValue() );
        }
    }

    static final class FloatWriter extends ObjectWriter {
        void write( Object value, JMQOutputStream stream ) {
            stream.writeFloat( ((Float)value).floatValue() );
        }
    }

    static final class IntegerWriter extends ObjectWriter {
        void write( Object value, JMQOutputStream stream ) {
            stream.writeInt( ((Integer)value).intValue() );
        }
    }

    static final class LongWriter extends ObjectWriter {
        void write( Object value, JMQOutputStream stream ) {
            stream.writeLong( ((Long)value).longValue() );
        }
    }

    static final class ShortWriter extends ObjectWriter {
        void write( Object value, JMQOutputStream stream ) {
            stream.writeShort( ((Short)value).shortValue() );
        }
    }

    static final class StringWriter extends ObjectWriter {
        void write( Object value, JMQOutputStream stream )
            throws JMSException
        {
            // Uses the length-prefixed UTF-16 format, not writeUTF.
            stream.writeString( (String)value );
        }
    }

    static final class ByteArrayWriter extends ObjectWriter {
        void write( Object value, JMQOutputStream stream ) {
            // Writes a 4-byte length followed by the bytes.
            stream.writeBytes( (byte[])value );
        }
    }

    //-----

    static
    Class
    loadClass( String name )
    {
        Class clazz;
        try {
            clazz = Class.forName( name );
        } catch( ClassNotFoundException cnfe ) {
            // Turns the checked exception into an Error, so the static initializer can call this
            // without a try block.
            throw new NoClassDefFoundError( cnfe.getMessage() );
        }

        return( clazz );
    }
}
