/*
 * Holds a message's named properties as typed values and converts them to and from a byte stream.
 * Each value is wrapped in a private JMQProperty subclass that records its one-byte type code. The
 * typed setters pass the name through checkPropertyName before storing into the shared _properties
 * table, which keeps only the last value put for each name. The getters look up the wrapper and
 * switch on its type code, returning the value directly, widening a narrower numeric type, or
 * parsing a stored string. write emits a count and then the name, type code and value of each
 * entry; read expects exactly that order and rebuilds a fresh instance.
 */
package com.syrorio.jms.core;

import com.syrorio.jbroker.util.BytesUtil;
import com.syrorio.jms.util.UnGuardedHashTable;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;

public final class JMQProperties
{
    /**
     * Maps each property name to its JMQProperty wrapper; putting a name again drops the old
     * wrapper, so a name holds one type at a time.
     */
    private final UnGuardedHashTable _properties = new UnGuardedHashTable(5);
    /**
     * One shared instance is thrown by setObject for every unsupported value type; its stack trace
     * is the one captured when this class was initialized, not at the failing call.
     */
    private static final MessageFormatException _notPrimitive = new MessageFormatException("value not primitive or string");

    /**
     * Returned by getTypeCode for any class absent from _typeCodes; setObject then falls to its
     * default branch.
     */
    public static final byte UNKNOWN  = -1;

    /**
     * Type codes written as the first byte of each serialized value and matched again by
     * JMQProperty.read, so a changed number no longer reads bytes written with the old one.
     */
    public static final byte BOOLEAN = 1;
    public static final byte BYTE    = 2;
    public static final byte BYTES   = 3;
    public static final byte CHAR    = 4;
    public static final byte DOUBLE  = 5;
    public static final byte FLOAT   = 6;
    public static final byte INTEGER = 7;
    public static final byte LONG    = 8;
    public static final byte SHORT   = 9;
    public static final byte STRING  = 10;
    /**
     * NULL lies inside the TC_MIN..TC_MAX range, but no class maps to it in _typeCodes and
     * JMQProperty.read has no branch for it, so reading code 11 raises JMQJMSException.
     */
    public static final byte NULL    = 11;

    /**
     * Inclusive bounds of the code range; invalidTC tests the same bounds through BOOLEAN and NULL
     * directly.
     */
    public static final byte TC_MIN = BOOLEAN;
    public static final byte TC_MAX = NULL;

    /**
     * Maps the Boolean, Byte, Character, Double, Float, Integer, Long, Short and String classes
     * and byte[] to their Byte type code for getTypeCode; filled once by the static block below.
     */
    private static final UnGuardedHashTable _typeCodes = new UnGuardedHashTable(10);
    /**
     * Class objects cached by the static block; each is still null while the class initializes, so
     * every ternary there loads its class through classForName.
     */
    static Class booleanClass;
    static Class byteClass;
    static Class byteArrayClass;
    static Class characterClass;
    static Class doubleClass;
    static Class floatClass;
    static Class integerClass;
    static Class longClass;
    static Class shortClass;
    static Class stringClass;
    /**
     * Runs once when the class initializes. "[B" is the JVM name of the byte[] class, so byte
     * arrays map to BYTES. A class that fails to load raises NoClassDefFoundError from
     * classForName, and class initialization fails with it.
     */
    static
    {
        _typeCodes.put(booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass, new Byte(BOOLEAN));
        _typeCodes.put(byteClass == null ? (byteClass = classForName("java.lang.Byte")) : byteClass, new Byte(BYTE));
        _typeCodes.put(byteArrayClass == null ? (byteArrayClass = classForName("[B")) : byteArrayClass, new Byte(BYTES));
        _typeCodes.put(characterClass == null ? (characterClass = classForName("java.lang.Character")) : characterClass, new Byte(CHAR));
        _typeCodes.put(doubleClass == null ? (doubleClass = classForName("java.lang.Double")) : doubleClass, new Byte(DOUBLE));
        _typeCodes.put(floatClass == null ? (floatClass = classForName("java.lang.Float")) : floatClass, new Byte(FLOAT));
        _typeCodes.put(integerClass == null ? (integerClass = classForName("java.lang.Integer")) : integerClass, new Byte(INTEGER));
        _typeCodes.put(longClass == null ? (longClass = classForName("java.lang.Long")) : longClass, new Byte(LONG));
        _typeCodes.put(shortClass == null ? (shortClass = classForName("java.lang.Short")) : shortClass, new Byte(SHORT));
        _typeCodes.put(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, new Byte(STRING));
    }

    public void clearProperties()
    {
        _properties.clear();
    }

    public void clearProperty(String string)
    {
        _properties.remove(string);
    }

    public boolean propertyExists(String string)
    {
        // Works because every setter stores a wrapper object, even for a null string or array, so
        // the table never holds a null value for a present name.
        return _properties.get(string) != null;
    }

    public Enumeration getPropertyNames()
    {
        return _properties.keys();
    }

    /**
     * Package-private check called by every public setter: a null or empty name raises
     * MessageFormatException, and a first character that cannot start a Java identifier, as in
     * "1abc", raises JMSException. Only the first character is tested, so "a-b" passes. Four names
     * are refused outright; setJMSXProducerTXID, setJMSXConsumerXid and read skip this check,
     * which is the only way those names get stored.
     */
    void checkPropertyName(String name) throws JMSException
    {
        if (name == null || name.length() == 0)
            throw new MessageFormatException("illegal property name");
        if (!Character.isJavaIdentifierStart(name.charAt(0)))
            throw new JMSException("illegal property name");
        if ("JMSXProducerTXID".equals(name)) throw new JMSException("property name reserved");
        if ("JMSXConsumerTXID".equals(name)) throw new JMSException("property name reserved");
        if ("JMSXDeliveryCount".equals(name)) throw new JMSException("property name reserved");
        if ("JMS_jbmq_Delay".equals(name))   throw new JMSException("property name reserved");
    }

    public void setBoolean(String name, boolean b) throws JMSException
    {
        checkPropertyName(name);
        _properties.put(name, new BooleanProperty(b));
    }

    public void setByte(String name, byte b) throws JMSException
    {
        checkPropertyName(name);
        _properties.put(name, new ByteProperty(b));
    }

    /**
     * Stores the caller's array itself, not a copy, so later changes to that array show through
     * getBytes, getObject and write.
     */
    public void setBytes(String name, byte[] bytes) throws JMSException
    {
        checkPropertyName(name);
        _properties.put(name, new BytesProperty(bytes));
    }

    /**
     * Skips checkPropertyName, which would refuse this reserved name; the array is stored without
     * copying.
     */
    public void setJMSXProducerTXID(byte[] txid)
    {
        _properties.put("JMSXProducerTXID",new BytesProperty(txid));
    }

    /**
     * Stores under the key JMSXConsumerTXID, the same key that getString formats as a TXID.
     */
    public void setJMSXConsumerXid(byte[] txid)
    {
        _properties.put("JMSXConsumerTXID",new BytesProperty(txid));
    }

    /**
     * Copies len bytes starting at off, so the stored value is detached from the caller's array;
     * for example, off 2 and len 3 over a 10-byte array keep bytes 2 to 4. A bad range throws from
     * new byte[len] or System.arraycopy before anything is stored.
     */
    public void setBytes(String name, byte[] bytes, int off, int len) throws JMSException
    {
        checkPropertyName(name);
        byte[] copy = new byte[len];
        System.arraycopy(bytes,off,copy,0,len);
        _properties.put(name, new BytesProperty(copy));
    }

    public void setChar(String name, char c) throws JMSException
    {
        checkPropertyName(name);
        _properties.put(name, new CharProperty(c));
    }

    public void setShort(String name, short s) throws JMSException
    {
        checkPropertyName(name);
        _properties.put(name, new ShortProperty(s));
    }

    public void setInt(String name, int i) throws JMSException
    {
        checkPropertyName(name);
        _properties.put(name, new IntegerProperty(i));
    }

    public void setLong(String name, long l) throws JMSException
    {
        checkPropertyName(name);
        _properties.put(name, new LongProperty(l));
    }

    public void setFloat(String name, float f) throws JMSException
    {
        checkPropertyName(name);
        _properties.put(name, new FloatProperty(f));
    }

    public void setDouble(String name, double d) throws JMSException
    {
        checkPropertyName(name);
        _properties.put(name, new DoubleProperty(d));
    }

    /**
     * A null value is accepted and stored as a StringProperty holding null.
     */
    public void setString(String name, String value) throws JMSException
    {
        checkPropertyName(name);
        _properties.put(name, new StringProperty(value));
    }

    /**
     * Dispatches on the exact runtime class through _typeCodes, so any class not in that table
     * raises the shared _notPrimitive. A null value throws NullPointerException at getClass. The
     * chosen typed setter checks the name a second time before storing.
     */
    public void setObject(String name, Object value) throws JMSException
    {
        checkPropertyName(name);
        switch (getTypeCode(value.getClass()))
        {
            case BOOLEAN:   setBoolean(name,((Boolean)value).booleanValue());break;
            case BYTE:      setByte(name,((Byte)value).byteValue());break;
            case CHAR:      setChar(name,((Character)value).charValue());break;
            case DOUBLE:    setDouble(name,((Double)value).doubleValue());break;
            case FLOAT:     setFloat(name,((Float)value).floatValue());break;
            case INTEGER:   setInt(name,((Integer)value).intValue());break;
            case LONG:      setLong(name,((Long)value).longValue());break;
            case SHORT:     setShort(name,((Short)value).shortValue());break;
            case STRING:    setString(name,(String)value);break;
            case BYTES:     setBytes(name,(byte[])value);break;
            default:        throw _notPrimitive;
        }
    }

    /**
     * A missing property acts as a null string, and Boolean.valueOf(null) gives false. A stored
     * string is compared ignoring case, so "TRUE" gives true and anything other than "true" gives
     * false.
     */
    public boolean getBoolean(String name) throws JMSException
    {
        JMQProperty property = (JMQProperty)_properties.get(name);
        if (null == property) return Boolean.valueOf(null).booleanValue();
        if (property._typeCode == BOOLEAN) return ((BooleanProperty)property)._boolean;
        if (property._typeCode == STRING)  return Boolean.valueOf(((StringProperty)property)._string).booleanValue();
        throw new MessageFormatException("can't convert "+name+" to boolean");
    }

    /**
     * A missing property goes through Byte.valueOf(null), which throws NumberFormatException. A
     * string such as "12" parses to 12, while "300" or "x" throws NumberFormatException.
     */
    public byte getByte(String name) throws JMSException
    {
        JMQProperty property = (JMQProperty)_properties.get(name);
        if (null == property) return Byte.valueOf(null).byteValue();
        if (property._typeCode == BYTE)   return ((ByteProperty)property)._byte;
        if (property._typeCode == STRING) return Byte.valueOf(((StringProperty)property)._string).byteValue();
        throw new MessageFormatException("can't convert "+name+" to byte");
    }

    /**
     * Only a BYTES property converts. The stored array itself is returned, so callers see the
     * stored value and can change it.
     */
    public byte[] getBytes(String name) throws JMSException
    {
        JMQProperty property = (JMQProperty)_properties.get(name);
        if (null == property) throw new NullPointerException("no such property: "+name);
        if (property._typeCode == BYTES)  return ((BytesProperty)property)._bytes;
        throw new MessageFormatException("can't convert "+name+" to byte[]");
    }

    /**
     * No string converts to char: a string holding null and a missing property both raise
     * NullPointerException, and any other string raises MessageFormatException.
     */
    public char getChar(String name) throws JMSException
    {
        JMQProperty property = (JMQProperty)_properties.get(name);
        if (null == property) throw new NullPointerException("no such property: "+name);
        if (property._typeCode == CHAR)   return ((CharProperty)property)._char;
        if (property._typeCode == STRING && ((StringProperty)property)._string == null)
            throw new NullPointerException("no such property: "+name);
        throw new MessageFormatException("can't convert "+name+" to char");
    }

    /**
     * Widens a BYTE value, so byte -5 returns short -5. A missing property throws
     * NumberFormatException from Short.valueOf(null).
     */
    public short getShort(String name) throws JMSException
    {
        JMQProperty property = (JMQProperty)_properties.get(name);
        if (null == property) return Short.valueOf(null).shortValue();
        if (property._typeCode == SHORT) return ((ShortProperty)property)._short;
        if (property._typeCode == BYTE)  return ((ByteProperty)property)._byte;
        if (property._typeCode == STRING) return Short.valueOf(((StringProperty)property)._string).shortValue();
        throw new MessageFormatException("can't convert "+name+" to short");
    }

    /**
     * Accepts INTEGER and widens SHORT or BYTE; a LONG value is refused rather than narrowed.
     * Strings parse with Integer.valueOf, so "42" yields 42 and "4.2" throws
     * NumberFormatException; a missing property throws the same way.
     */
    public int getInt(String name) throws JMSException
    {
        JMQProperty property = (JMQProperty)_properties.get(name);
        if (null == property) return Integer.valueOf(null).intValue();
        if (property._typeCode == INTEGER) return ((IntegerProperty)property)._integer;
        if (property._typeCode == SHORT)   return ((ShortProperty)property)._short;
        if (property._typeCode == BYTE)    return ((ByteProperty)property)._byte;
        if (property._typeCode == STRING)  return Integer.valueOf(((StringProperty)property)._string).intValue();
        throw new MessageFormatException("can't convert "+name+" to int");
    }

    /**
     * Widens every smaller integer type. Strings parse with Long.valueOf, and a missing property
     * throws NumberFormatException.
     */
    public long getLong(String name) throws JMSException
    {
        JMQProperty property = (JMQProperty)_properties.get(name);
        if (null == property) return Long.valueOf(null).longValue();
        if (property._typeCode == LONG)    return ((LongProperty)property)._long;
        if (property._typeCode == INTEGER) return ((IntegerProperty)property)._integer;
        if (property._typeCode == SHORT)   return ((ShortProperty)property)._short;
        if (property._typeCode == BYTE)    return ((ByteProperty)property)._byte;
        if (property._typeCode == STRING)  return Long.valueOf(((StringProperty)property)._string).longValue();
        throw new MessageFormatException("can't convert "+name+" to long");
    }

    /**
     * Only FLOAT and strings convert, and DOUBLE is refused. For a missing property,
     * Float.valueOf(null) throws NullPointerException.
     */
    public float getFloat(String name) throws JMSException
    {
        JMQProperty property = (JMQProperty)_properties.get(name);
        if (null == property) return Float.valueOf(null).floatValue();
        if (property._typeCode == FLOAT)  return ((FloatProperty)property)._float;
        if (property._typeCode == STRING) return Float.valueOf(((StringProperty)property)._string).floatValue();
        throw new MessageFormatException("can't convert "+name+" to float");
    }

    /**
     * Widens FLOAT. Strings parse with Double.valueOf, and a missing property throws
     * NullPointerException from parsing null.
     */
    public double getDouble(String name) throws JMSException
    {
        JMQProperty property = (JMQProperty)_properties.get(name);
        if (null == property) return Double.valueOf(null).doubleValue();
        if (property._typeCode == DOUBLE) return ((DoubleProperty)property)._double;
        if (property._typeCode == FLOAT)  return ((FloatProperty)property)._float;
        if (property._typeCode == STRING) return Double.valueOf(((StringProperty)property)._string).doubleValue();
        throw new MessageFormatException("can't convert "+name+" to double");
    }

    /**
     * Returns null for a missing property. A BYTES value converts only under the two TXID names,
     * as "TXID:" followed by the hex text from BytesUtil.toHexBytes; any other byte array raises
     * MessageFormatException. Every other type uses its wrapper's toString, so an int 7 gives "7"
     * and a null string stays null.
     */
    public String getString(String name) throws JMSException
    {
        JMQProperty property = (JMQProperty)_properties.get(name);
        if (null == property) return null;
        String result;
        if (property._typeCode == BYTES)
        {
            byte[] bytes = (byte[])property.getObject();
            if ("JMSXProducerTXID".equals(name))
            {
                result = "TXID:" + new String(BytesUtil.toHexBytes(bytes));
            }
            else if ("JMSXConsumerTXID".equals(name))
            {
                result = "TXID:" + new String(BytesUtil.toHexBytes(bytes));
            }
            else
            {
                throw new MessageFormatException("can't convert "+name+" to string");
            }
        }
        else
        {
            result = property.toString();
        }
        return result;
    }

    /**
     * Returns a new box for primitive values, the stored array itself for BYTES, and null when the
     * name is absent.
     */
    public Object getObject(String name) throws JMSException
    {
        JMQProperty property = (JMQProperty)_properties.get(name);
        if (null == property) return null;
        return property.getObject();
    }

    /**
     * True when typeCode falls outside 1..11, for example 0 or 12; UNKNOWN (-1) counts as invalid
     * too.
     */
    public static final boolean invalidTC(byte typeCode)
    {
        return BOOLEAN > typeCode || typeCode > NULL;
    }

    /**
     * Looks up the exact class, so getTypeCode(Byte.class) gives 2 and any unmapped class,
     * including Object, gives UNKNOWN.
     */
    public static byte getTypeCode(Class clz)
    {
        Byte typeCode = (Byte)_typeCodes.get(clz);
        return null == typeCode ? UNKNOWN : typeCode.byteValue();
    }

    /**
     * Writes the entry count as an int, then for each entry its name string followed by the
     * wrapper's own bytes, type code first. With no entries, only the zero count is written. read
     * must consume the same layout.
     */
    public void write(JMQOutputStream out) throws JMSException
    {
        int count = _properties.size();
        out.writeInt(count);
        if (count == 0) return;
        // Each element of mappings() is a two-slot array holding the name and then the wrapper, as
        // the casts here read it.
        for (Enumeration e=_properties.mappings();e.hasMoreElements();)
        {
            Object entry[] = (Object[])e.nextElement();
            out.writeString((String)entry[0]);
            ((JMQProperty)entry[1]).write(out);
        }
    }

    /**
     * Reads the count written by write, then that many name and value pairs straight into the new
     * table. It skips checkPropertyName, so reserved names such as the TXIDs survive the round
     * trip. A repeated name replaces the earlier value, and a count of zero or less reads no
     * entries.
     */
    public static JMQProperties read(final JMQInputStream in) throws JMSException
    {
        JMQProperties properties = new JMQProperties();
        final UnGuardedHashTable table = properties._properties;
        int nPropertys = in.readInt();
        for (int i=0;i<nPropertys;i++)
        {
            table.put(in.readString(),JMQProperty.read(in));
        }
        return properties;
    }

    public String toString()
    {
        if (_properties == null) return "{}";
        StringBuffer buffer = new StringBuffer();
        Enumeration e = _properties.mappings();
        buffer.append("{");
        // Builds text such as {a=1,b=x}. The comma is added only when another entry follows, so
        // there is no trailing comma.
        while (e.hasMoreElements())
        {
            Object[] entry = (Object[])e.nextElement();
            buffer.append(entry[0]);
            buffer.append("=");
            buffer.append(entry[1]);
            if (e.hasMoreElements()) buffer.append(",");
        }
        buffer.append("}");
        return buffer.toString();
    }

    /**
     * Base for the typed wrappers. _typeCode is fixed at construction and decides the casts in the
     * getters, so a subclass must pass the code that matches its own class.
     */
    private static abstract class JMQProperty
    {
        protected final byte _typeCode;
        JMQProperty(byte typeCode)
        {
            _typeCode = typeCode;
        }
        abstract void write(JMQOutputStream out) throws JMSException;
        abstract Object getObject();
        public abstract String toString();
        /**
         * Reads the type code byte and then the matching payload, the reverse of each subclass's
         * write. A code without a case, such as NULL or any byte outside the table, raises
         * JMQJMSException.
         */
        static JMQProperty read(JMQInputStream in) throws JMSException
        {
            byte typeCode = in.readByte();
            switch (typeCode)
            {
                case BOOLEAN:  return new BooleanProperty(in.readBoolean());
                case BYTE:     return new ByteProperty(in.readByte());
                case BYTES:    return new BytesProperty(in.readBytes());
                case CHAR:     return new CharProperty(in.readChar());
                case DOUBLE:   return new DoubleProperty(in.readDouble());
                case FLOAT:    return new FloatProperty(in.readFloat());
                case INTEGER:  return new IntegerProperty(in.readInt());
                case LONG:     return new LongProperty(in.readLong());
                case SHORT:    return new ShortProperty(in.readShort());
                case STRING:   return new StringProperty(in.readString());
            }
            throw new JMQJMSException("unexpected property typecode - "+typeCode);
        }

    }

    private static final class BooleanProperty extends JMQProperty
    {
        private boolean _boolean;
        BooleanProperty(boolean b)
        {
            super(BOOLEAN);
            _boolean = b;
        }
        void write(JMQOutputStream out)
        {
            out.writeByte(_typeCode);
            out.writeBoolean(_boolean);
        }
        /**
         * Returns the shared Boolean constants instead of allocating a new object.
         */
        Object getObject(){return _boolean ? Boolean.TRUE : Boolean.FALSE;}
        public String toString(){return String.valueOf(_boolean);}
    }

    private static final class BytesProperty extends JMQProperty
    {
        private byte[] _bytes ;
        BytesProperty(byte[] bytes)
        {
            super(BYTES);
            _bytes = bytes;
        }
        void write(JMQOutputStream out)
        {
            out.writeByte(_typeCode);
            out.writeBytes(_bytes);
        }
        Object getObject(){return _bytes;}
        /**
         * Decodes the bytes with the platform default charset.
         */
        public String toString(){return new String(_bytes);}
    }

    private static final class ByteProperty extends JMQProperty
    {
        private byte _byte;
        ByteProperty(byte b)
        {
            super(BYTE);
            _byte = b;
        }
        void write(JMQOutputStream out)
        {
            out.writeByte(_typeCode);
            out.writeByte(_byte);
        }
        Object getObject(){return new Byte(_byte);}
        public String toString(){return String.valueOf(_byte);}
    }

    private static final class CharProperty extends JMQProperty
    {
        private char _char;
        CharProperty(char c)
        {
            super(CHAR);
            _char = c;
        }
        void write(JMQOutputStream out)
        {
            out.writeByte(_typeCode);
            out.writeChar(_char);
        }
        Object getObject(){return new Character(_char);}
        public String toString(){return String.valueOf(_char);}
    }

    private static final class DoubleProperty extends JMQProperty
    {
        private double _double;
        DoubleProperty(double d)
        {
            super(DOUBLE);
            _double = d;
        }
        void write(JMQOutputStream out)
        {
            out.writeByte(_typeCode);
            out.writeDouble(_double);
        }
        Object getObject(){return new Double(_double);}
        public String toString(){return String.valueOf(_double);}
    }

    private static final class FloatProperty extends JMQProperty
    {
        private float _float;
        FloatProperty(float f)
        {
            super(FLOAT);
            _float = f;
        }
        void write(JMQOutputStream out)
        {
            out.writeByte(_typeCode);
            out.writeFloat(_float);
        }
        Object getObject(){return new Float(_float);}
        public String toString(){return String.valueOf(_float);}
    }

    private static final class IntegerProperty extends JMQProperty
    {
        private int _integer;
        IntegerProperty(int i)
        {
            super(INTEGER);
            _integer = i;
        }
        void write(JMQOutputStream out)
        {
            out.writeByte(_typeCode);
            out.writeInt(_integer);
        }
        Object getObject(){return new Integer(_integer);}
        public String toString(){return String.valueOf(_integer);}
    }

    private static final class LongProperty extends JMQProperty
    {
        private long _long;
        LongProperty(long l)
        {
            super(LONG);
            _long = l;
        }
        void write(JMQOutputStream out)
        {
            out.writeByte(_typeCode);
            out.writeLong(_long);
        }
        Object getObject(){return new Long(_long);}
        public String toString(){return String.valueOf(_long);}
    }

    private static final class ShortProperty extends JMQProperty
    {
        private short _short;
        ShortProperty(short s)
        {
            super(SHORT);
            _short = s;
        }
        void write(JMQOutputStream out)
        {
            out.writeByte(_typeCode);
            out.writeShort(_short);
        }
        Object getObject(){return new Short(_short);}
        public String toString(){return String.valueOf(_short);}
    }

    private static final class StringProperty extends JMQProperty
    {
        private String _string;
        StringProperty(String s)
        {
            super(STRING);
            _string = s;
        }
        void write(JMQOutputStream out) throws JMSException
        {
            out.writeByte(_typeCode);
            out.writeString(_string);
        }
        Object getObject(){return _string;}
        /**
         * May return null, which getString passes on unchanged.
         */
        public String toString(){return _string;}
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the static block
     * needs no try.
     */
    static Class classForName(String name) {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
