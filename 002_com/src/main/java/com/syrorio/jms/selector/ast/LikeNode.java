package com.syrorio.jms.selector.ast;

import com.syrorio.jms.core.JMQMessage;

import java.util.regex.Pattern;

/**
 * identifier [NOT] LIKE pattern [ESCAPE char]: '_' matches one character,
 * '%' any sequence, and the escape character makes the next '_', '%' or
 * escape character literal. UNKNOWN when the identifier is NULL or not a
 * string.
 */
public final class LikeNode extends ASTNode
{
    private final ASTNode _operand;
    private final Pattern _pattern;     // immutable and thread-safe
    private final boolean _not;

    // escape is -1 when there is no ESCAPE clause.
    public LikeNode(ASTNode operand, String pattern, int escape, boolean not)
        throws
            SelectorException
    {
        super(BOOLEAN);
        _operand = operand;
        _not = not;

        StringBuffer re = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            if (c == escape)
            {
                if (++i == pattern.length()
                    || ((c = pattern.charAt(i)) != '_' && c != '%' && c != escape))
                    throw new SelectorException("bad escape in LIKE pattern '" + pattern + "'");
            }
            else if (c == '_')
            {
                re.append('.');
                continue;
            }
            else if (c == '%')
            {
                re.append(".*");
                continue;
            }
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0)
                re.append('\\');
            re.append(c);
        }
        _pattern = Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    public Value eval(JMQMessage msg) throws SelectorException
    {
        Object v = _operand.eval(msg).getObject();

        if (!(v instanceof String))
            return (Value.UNKNOWN);
        return (Value.valueOf(_pattern.matcher((String)v).matches() != _not));
    }
}
