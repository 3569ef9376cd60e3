/*
 * Evaluates both operands against the same message, then picks a long or a double path from what
 * each Value reports at run time.
 */
package com.syrorio.jms.selector.ast;

import com.syrorio.jms.core.JMQMessage;

/**
 * Binary + - * / with Java numeric promotion: long when both operands are
 * exact, else double. A non-numeric or NULL operand, or an exact division by
 * zero, gives UNKNOWN.
 */
public final class ArithmeticNode extends ASTNode
{
    private final char _op;
    private final ASTNode _left;
    private final ASTNode _right;

    public ArithmeticNode(char op, ASTNode left, ASTNode right)
    {
        super(NUMERIC);
        _op = op;
        _left = left;
        _right = right;
    }

    public Value eval(JMQMessage msg) throws SelectorException
    {
        Value a = _left.eval(msg);
        Value b = _right.eval(msg);

        // Properties are typed ANY at parse time, so a string or NULL property only shows up here,
        // and it yields UNKNOWN rather than an error.
        if (!a.isNumber() || !b.isNumber())
            return (Value.UNKNOWN);

        if (a.isExact() && b.isExact())
        {
            long x = a.longValue();
            long y = b.longValue();
            switch (_op)
            {
                // Long arithmetic wraps as Java's does, so Long.MAX_VALUE + 1 gives
                // Long.MIN_VALUE.
                case '+': return (Value.valueOf(Long.valueOf(x + y)));
                case '-': return (Value.valueOf(Long.valueOf(x - y)));
                case '*': return (Value.valueOf(Long.valueOf(x * y)));
                // '/' is the only other operator the parser builds; long division truncates toward
                // zero, so 7 / 2 is 3 and -7 / 2 is -3.
                default:  return (y == 0 ? Value.UNKNOWN : Value.valueOf(Long.valueOf(x / y)));
            }
        }

        // Mixed operands are promoted, so 1 + 0.5 takes this path and gives 1.5.
        double x = a.doubleValue();
        double y = b.doubleValue();
        switch (_op)
        {
            case '+': return (Value.valueOf(Double.valueOf(x + y)));
            case '-': return (Value.valueOf(Double.valueOf(x - y)));
            case '*': return (Value.valueOf(Double.valueOf(x * y)));
            // Division by zero gives no UNKNOWN here: 1.0 / 0 is Infinity and 0.0 / 0 is NaN.
            default:  return (Value.valueOf(Double.valueOf(x / y)));
        }
    }
}
