package com.syrorio.jms.selector.ast;

import com.syrorio.jms.core.JMQMessage;

import java.util.HashSet;
import java.util.Set;

/**
 * identifier [NOT] IN (string, ...). UNKNOWN when the identifier is NULL or
 * not a string.
 */
public final class InNode extends ASTNode
{
    private final ASTNode _operand;
    private final Set _values;      // never changed after construction
    private final boolean _not;

    public InNode(ASTNode operand, String[] values, boolean not)
    {
        super(BOOLEAN);
        _operand = operand;
        _values = new HashSet();
        for (int i = 0; i < values.length; i++)
            _values.add(values[i]);
        _not = not;
    }

    public Value eval(JMQMessage msg) throws SelectorException
    {
        Object v = _operand.eval(msg).getObject();

        if (!(v instanceof String))
            return (Value.UNKNOWN);
        return (Value.valueOf(_values.contains(v) != _not));
    }
}
