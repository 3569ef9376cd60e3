/*
 * Returns whether its operand's Value is NULL, inverted for IS NOT NULL; for example a missing
 * property gives TRUE for IS NULL and FALSE for IS NOT NULL.
 */
package com.syrorio.jms.selector.ast;

import com.syrorio.jms.core.JMQMessage;

/**
 * identifier IS [NOT] NULL: never UNKNOWN.
 */
public final class IsNullNode extends ASTNode
{
    private final ASTNode _operand;
    private final boolean _not;

    public IsNullNode(ASTNode operand, boolean not)
    {
        super(BOOLEAN);
        _operand = operand;
        _not = not;
    }

    public Value eval(JMQMessage msg) throws SelectorException
    {
        return (Value.valueOf(_operand.eval(msg).isNull() != _not));
    }
}
