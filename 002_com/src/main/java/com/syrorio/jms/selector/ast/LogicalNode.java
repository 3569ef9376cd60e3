package com.syrorio.jms.selector.ast;

import com.syrorio.jms.core.JMQMessage;

/**
 * AND and OR with SQL three-valued logic; an operand that is not a boolean
 * counts as UNKNOWN.
 */
public final class LogicalNode extends ASTNode
{
    public static final int AND = 1;
    public static final int OR  = 2;

    private final boolean _and;
    private final ASTNode _left;
    private final ASTNode _right;

    public LogicalNode(int op, ASTNode left, ASTNode right)
    {
        super(BOOLEAN);
        _and = op == AND;
        _left = left;
        _right = right;
    }

    public Value eval(JMQMessage msg) throws SelectorException
    {
        Value a = _left.eval(msg);

        if (_and)
        {
            // FALSE AND anything is FALSE
            if (a.isFalse())
                return (Value.FALSE);
            Value b = _right.eval(msg);
            if (b.isFalse())
                return (Value.FALSE);
            return (a.getBoolean() && b.getBoolean() ? Value.TRUE : Value.UNKNOWN);
        }

        // TRUE OR anything is TRUE
        if (a.getBoolean())
            return (Value.TRUE);
        Value b = _right.eval(msg);
        if (b.getBoolean())
            return (Value.TRUE);
        return (a.isFalse() && b.isFalse() ? Value.FALSE : Value.UNKNOWN);
    }
}
