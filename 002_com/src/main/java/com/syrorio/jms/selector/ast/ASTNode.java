package com.syrorio.jms.selector.ast;

import com.syrorio.jms.core.JMQMessage;

/**
 * A node of a parsed message selector. Nodes are immutable, so one tree can be
 * evaluated by any number of threads at once.
 */
public abstract class ASTNode
{
    // Static types of expressions, checked by the parser
    public static final int BOOLEAN = 1;
    public static final int NUMERIC = 2;
    public static final int STRING  = 3;
    public static final int ANY     = 4;     // a property: known only at run time

    private final int _type;

    protected ASTNode(int type)
    {
        _type = type;
    }

    // Return the static type of this expression.
    public final int getType()
    {
        return (_type);
    }

    // Evaluate this node against the message. NULL values and the UNKNOWN
    // truth value are both Value.UNKNOWN.
    public abstract Value eval(JMQMessage msg) throws SelectorException;
}
