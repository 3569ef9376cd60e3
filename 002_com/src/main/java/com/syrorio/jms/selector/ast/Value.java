package com.syrorio.jms.selector.ast;

/**
 * The immutable result of evaluating a selector node: a Boolean, a Long
 * (exact numeric), a Double (approximate numeric), a String, or null for
 * NULL and UNKNOWN. Property values of other types are kept as they are and
 * match nothing.
 */
public final class Value
{
    public static final Value TRUE = new Value(Boolean.TRUE);
    public static final Value FALSE = new Value(Boolean.FALSE);
    public static final Value UNKNOWN = new Value(null);

    private final Object _value;

    private Value(Object value)
    {
        _value = value;
    }

    public static Value valueOf(boolean b)
    {
        return (b ? TRUE : FALSE);
    }

    // Wrap a header or property value; byte, short and int widen to long,
    // float to double.
    public static Value valueOf(Object o)
    {
        if (o == null)
            return (UNKNOWN);
        if (o instanceof Boolean)
            return (valueOf(((Boolean)o).booleanValue()));
        if (o instanceof Byte || o instanceof Short || o instanceof Integer)
            return (new Value(Long.valueOf(((Number)o).longValue())));
        if (o instanceof Float)
            return (new Value(Double.valueOf(((Float)o).doubleValue())));
        return (new Value(o));
    }

    public Object getObject()
    {
        return (_value);
    }

    // True only for TRUE: UNKNOWN counts as false.
    public boolean getBoolean()
    {
        return (Boolean.TRUE.equals(_value));
    }

    public boolean isFalse()
    {
        return (Boolean.FALSE.equals(_value));
    }

    public boolean isNull()
    {
        return (_value == null);
    }

    public boolean isNumber()
    {
        return (_value instanceof Long || _value instanceof Double);
    }

    public boolean isExact()
    {
        return (_value instanceof Long);
    }

    public long longValue()
    {
        return (((Number)_value).longValue());
    }

    public double doubleValue()
    {
        return (((Number)_value).doubleValue());
    }
}
