/*
 * Evaluates both operands, then compares them on one of three paths: numbers with exact or double
 * promotion, equality of two strings or two booleans, or a fallback that gives UNKNOWN for NULL
 * and false for anything else.
 */
package com.syrorio.jms.selector.ast;

import com.syrorio.jms.core.JMQMessage;

/**
 * = <> < > <= >=. Numbers compare after Java numeric promotion; strings and
 * booleans only with = and <>. NULL operands give UNKNOWN; values of unlike
 * types compare false.
 */
public final class ComparisonNode extends ASTNode
{
    /**
     * SelectorParser maps its tokens EQ to GE onto these values by offset, so the order here must
     * match the token order there.
     */
    public static final int EQ = 1;
    public static final int NE = 2;
    public static final int LT = 3;
    public static final int GT = 4;
    public static final int LE = 5;
    public static final int GE = 6;

    private final int _op;
    private final ASTNode _left;
    private final ASTNode _right;

    public ComparisonNode(int op, ASTNode left, ASTNode right)
    {
        super(BOOLEAN);
        _op = op;
        _left = left;
        _right = right;
    }

    public Value eval(JMQMessage msg) throws SelectorException
    {
        Value a = _left.eval(msg);
        Value b = _right.eval(msg);

        if (a.isNumber() && b.isNumber())
        {
            // Two exact values compare as long; any other pair is promoted to double, so 1 = 1.0
            // is true.
            if (a.isExact() && b.isExact())
            {
                long x = a.longValue();
                long y = b.longValue();
                return (test(x < y, x == y, x > y));
            }
            double x = a.doubleValue();
            double y = b.doubleValue();
            // NaN makes all three flags false, so only <> returns true.
            return (test(x < y, x == y, x > y));
        }

        Object x = a.getObject();
        Object y = b.getObject();
        // Requires the same class: 'true' = TRUE skips this branch and gives false below, and 'a'
        // <> TRUE gives false too.
        if ((_op == EQ || _op == NE) && (x instanceof String || x instanceof Boolean)
            && y != null && x.getClass() == y.getClass())
            return (Value.valueOf(x.equals(y) == (_op == EQ)));

        // A NULL operand gives UNKNOWN; other unlike values give false, as do two string
        // properties compared with <.
        return ((x == null || y == null) ? Value.UNKNOWN : Value.valueOf(false));
    }

    /**
     * Each operator is built from the three outcomes; for example LE is lt or eq, and GE is gt or
     * eq.
     */
    private Value test(boolean lt, boolean eq, boolean gt)
    {
        switch (_op)
        {
            case EQ: return (Value.valueOf(eq));
            case NE: return (Value.valueOf(!eq));
            case LT: return (Value.valueOf(lt));
            case GT: return (Value.valueOf(gt));
            case LE: return (Value.valueOf(lt || eq));
            default: return (Value.valueOf(gt || eq));
        }
    }
}
