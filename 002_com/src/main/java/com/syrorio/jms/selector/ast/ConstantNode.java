package com.syrorio.jms.selector.ast;

import com.syrorio.jms.core.JMQMessage;

/**
 * A literal: string, exact or approximate number, TRUE or FALSE.
 */
public final class ConstantNode extends ASTNode
{
    private final Value _value;

    public ConstantNode(Object value)
    {
        super(value instanceof String ? STRING
              : value instanceof Boolean ? BOOLEAN : NUMERIC);
        _value = Value.valueOf(value);
    }

    public Value eval(JMQMessage msg)
    {
        return (_value);
    }
}
