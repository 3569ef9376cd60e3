/*
 * Evaluates the one operand and applies the operator in SQL's three-valued logic: NOT swaps TRUE
 * and FALSE and leaves UNKNOWN as it is, while plus and minus give UNKNOWN for any operand that is
 * not a number.
 */
package com.syrorio.jms.selector.ast;

import com.syrorio.jms.core.JMQMessage;

/**
 * NOT, unary minus and unary plus.
 */
public final class UnaryNode extends ASTNode
{
    public static final int NOT   = 1;
    public static final int MINUS = 2;
    public static final int PLUS  = 3;

    private final int _op;
    private final ASTNode _operand;

    public UnaryNode(int op, ASTNode operand)
    {
        super(op == NOT ? BOOLEAN : NUMERIC);
        _op = op;
        _operand = operand;
    }

    public Value eval(JMQMessage msg) throws SelectorException
    {
        Value v = _operand.eval(msg);

        if (_op == NOT)
            return (v.getBoolean() ? Value.FALSE : v.isFalse() ? Value.TRUE : Value.UNKNOWN);
        if (!v.isNumber())
            return (Value.UNKNOWN);
        if (_op == PLUS)
            return (v);
        // Negation keeps the operand's kind: an exact Long stays a Long (5 gives -5), and a Double
        // stays a Double (2.5 gives -2.5).
        return (v.isExact() ? Value.valueOf(Long.valueOf(-v.longValue()))
                : Value.valueOf(Double.valueOf(-v.doubleValue())));
    }
}
