/*
 * Turns selector text into a typed tree in one pass. next() keeps a single token of lookahead in
 * _token, _image, _start and _pos. Each grammar method reads that token, consumes what it owns and
 * leaves the following token current for its caller. Static types are checked as nodes are built,
 * through expect and identifier, so an ill-typed selector fails at parse time with a
 * SelectorException that quotes the whole text. parse must load the first token with next() before
 * descending and must find EOF afterwards.
 */
package com.syrorio.jms.selector;

import com.syrorio.jms.selector.ast.ASTNode;
import com.syrorio.jms.selector.ast.ArithmeticNode;
import com.syrorio.jms.selector.ast.ComparisonNode;
import com.syrorio.jms.selector.ast.ConstantNode;
import com.syrorio.jms.selector.ast.IdentifierNode;
import com.syrorio.jms.selector.ast.InNode;
import com.syrorio.jms.selector.ast.IsNullNode;
import com.syrorio.jms.selector.ast.LikeNode;
import com.syrorio.jms.selector.ast.LogicalNode;
import com.syrorio.jms.selector.ast.SelectorException;
import com.syrorio.jms.selector.ast.UnaryNode;

import java.util.ArrayList;

/**
 * Parses a JMS 1.1 message selector into a tree of ASTNodes. A hand-written
 * tokenizer feeds a recursive-descent parser:
 *
 *   or         := and { OR and }
 *   and        := not { AND not }
 *   not        := NOT not | predicate
 *   predicate  := sum [ cmpop sum | [NOT] BETWEEN sum AND sum
 *                 | [NOT] IN ( string {, string} ) | [NOT] LIKE string [ESCAPE string]
 *                 | IS [NOT] NULL ]
 *   sum        := product { (+|-) product }
 *   product    := unary { (*|/) unary }
 *   unary      := (+|-) unary | primary
 *   primary    := ( or ) | identifier | string | number | TRUE | FALSE
 *
 * Keywords are case-insensitive, identifiers are not. Syntax errors and the
 * type errors visible in the text are reported here; a type mismatch found
 * at evaluation time gives UNKNOWN.
 */
public final class SelectorParser
{
    // Token kinds
    private static final int EOF     = 0;
    private static final int IDENT   = 1;
    private static final int STRING  = 2;
    private static final int EXACT   = 3;
    private static final int APPROX  = 4;
    private static final int LPAREN  = 5;
    private static final int RPAREN  = 6;
    private static final int COMMA   = 7;
    private static final int PLUS    = 8;
    private static final int MINUS   = 9;
    private static final int STAR    = 10;
    private static final int SLASH   = 11;
    // = <> < > <= >= in the order of the ComparisonNode operators
    private static final int EQ      = 12;
    private static final int NE      = 13;
    private static final int LT      = 14;
    private static final int GT      = 15;
    private static final int LE      = 16;
    private static final int GE      = 17;
    // Keywords, in the order of KEYWORDS
    private static final int NOT     = 18;
    private static final int AND     = 19;
    private static final int OR      = 20;
    private static final int BETWEEN = 21;
    private static final int LIKE    = 22;
    private static final int IN      = 23;
    private static final int IS      = 24;
    private static final int ESCAPE  = 25;
    private static final int NULL    = 26;
    private static final int TRUE    = 27;
    private static final int FALSE   = 28;

    /**
     * Matched with equalsIgnoreCase in next(), and the token kind is NOT plus the index, so this
     * order must match the constants NOT through FALSE; for example "Between" hits index 3 and
     * becomes 18 + 3 = 21, which is BETWEEN.
     */
    private static final String[] KEYWORDS = {"NOT", "AND", "OR", "BETWEEN", "LIKE",
        "IN", "IS", "ESCAPE", "NULL", "TRUE", "FALSE"};

    private final String _sel;
    private int _pos;           // where the tokenizer goes on
    private int _start;         // where the current token starts
    private int _token;         // kind of the current token
    private String _image;      // text of the current token (value for strings)

    /**
     * Only parse creates a parser, so each selector gets its own cursor fields and nothing is
     * shared between calls.
     */
    private SelectorParser(String sel)
    {
        _sel = sel;
    }

    public static ASTNode parse(String selector) throws SelectorException
    {
        SelectorParser p = new SelectorParser(selector);

        // Loads the first token; every grammar method expects the current token to be read
        // already.
        p.next();
        // The whole selector must be boolean or a property, so "JMSPriority + 1" on its own fails
        // here with "boolean expression expected".
        ASTNode node = p.expect(p.or(), ASTNode.BOOLEAN);
        // Leftover input means the grammar stopped early; for example "a = 1 b" reports unexpected
        // 'b' at position 7.
        if (p._token != EOF)
            throw p.unexpected();
        return (node);
    }

    //
    // Parser
    //

    private ASTNode or() throws SelectorException
    {
        ASTNode node = and();
        // Left-associative: "a OR b OR c" builds OR(OR(a, b), c), and each operand is checked to
        // be boolean before its node is made.
        while (_token == OR)
        {
            next();
            node = new LogicalNode(LogicalNode.OR, expect(node, ASTNode.BOOLEAN),
                                   expect(and(), ASTNode.BOOLEAN));
        }
        return (node);
    }

    private ASTNode and() throws SelectorException
    {
        ASTNode node = not();
        // AND binds tighter than OR because each OR operand is parsed through and(), so "a OR b
        // AND c" groups as a OR (b AND c).
        while (_token == AND)
        {
            next();
            node = new LogicalNode(LogicalNode.AND, expect(node, ASTNode.BOOLEAN),
                                   expect(not(), ASTNode.BOOLEAN));
        }
        return (node);
    }

    private ASTNode not() throws SelectorException
    {
        // Only a leading NOT is handled here; a NOT after an operand, as in "x NOT LIKE", is
        // handled in predicate.
        if (_token != NOT)
            return (predicate());
        next();
        // Recursive, so "NOT NOT a" nests two UnaryNodes, and the operand must be boolean.
        return (new UnaryNode(UnaryNode.NOT, expect(not(), ASTNode.BOOLEAN)));
    }

    private ASTNode predicate() throws SelectorException
    {
        ASTNode left = sum();

        // The comparison tokens fill the range from EQ to GE.
        if (_token >= EQ && _token <= GE)
        {
            // Maps the token onto ComparisonNode's constants by offset; for example LE is 16 - 12
            // + 1 = 5, which is ComparisonNode.LE.
            int op = _token - EQ + ComparisonNode.EQ;
            next();
            ASTNode right = sum();
            int lt = left.getType();
            int rt = right.getType();
            // Properties (ANY) leave the check to evaluation; two known types must match, so
            // "JMSPriority = 'x'" fails here.
            if (lt != ASTNode.ANY && rt != ASTNode.ANY && lt != rt)
                throw new SelectorException("comparison of unlike types in '" + _sel + "'");
            // Ordering is numeric only: "'a' < 'b'" or "TRUE > FALSE" fail here, even when the
            // other side is a property.
            if (op != ComparisonNode.EQ && op != ComparisonNode.NE
                && (lt == ASTNode.STRING || lt == ASTNode.BOOLEAN
                    || rt == ASTNode.STRING || rt == ASTNode.BOOLEAN))
                throw new SelectorException("strings and booleans compare only with = and <> in '"
                                            + _sel + "'");
            return (new ComparisonNode(op, left, right));
        }

        // A NOT after the left operand is valid only before BETWEEN, IN or LIKE; "x NOT IS NULL"
        // and "x NOT = 1" fail as unexpected.
        boolean not = _token == NOT;
        if (not)
        {
            next();
            if (_token != BETWEEN && _token != IN && _token != LIKE)
                throw unexpected();
        }

        switch (_token)
        {
            case BETWEEN:
            {
                next();
                // The tested value and both bounds must be numeric or properties.
                expect(left, ASTNode.NUMERIC);
                ASTNode low = expect(sum(), ASTNode.NUMERIC);
                // This AND is the BETWEEN separator; the bounds are parsed with sum(), which stops
                // at AND, so it is never read as a logical AND.
                accept(AND);
                ASTNode high = expect(sum(), ASTNode.NUMERIC);
                // low <= x AND x <= high; NOT of it is low > x OR x > high in three-valued logic
                ASTNode node = new LogicalNode(LogicalNode.AND,
                                               new ComparisonNode(ComparisonNode.LE, low, left),
                                               new ComparisonNode(ComparisonNode.LE, left, high));
                // The same left node appears in both comparisons, so it is evaluated twice; NOT
                // wraps the whole conjunction in a UnaryNode.
                return (not ? new UnaryNode(UnaryNode.NOT, node) : node);
            }
            case IN:
            {
                // Checked before IN is consumed; "JMSPriority IN ('1')" is rejected because the
                // static type of JMSPriority is NUMERIC.
                identifier(left, "IN", true);
                next();
                accept(LPAREN);
                ArrayList values = new ArrayList();
                // The list needs at least one item, and every item must be a string: "x IN ()"
                // fails on ')' and "x IN (1)" fails on 1.
                values.add(string());
                while (_token == COMMA)
                {
                    next();
                    values.add(string());
                }
                accept(RPAREN);
                // Repeated list items do no harm, since InNode keeps the values in a set.
                return (new InNode(left, (String[])values.toArray(new String[values.size()]), not));
            }
            case LIKE:
            {
                identifier(left, "LIKE", true);
                next();
                String pattern = string();
                // -1 equals no char value, so LikeNode finds no escape character when there is no
                // ESCAPE clause.
                int escape = -1;
                if (_token == ESCAPE)
                {
                    next();
                    String s = string();
                    // Exactly one character is allowed, so ESCAPE '' and ESCAPE 'ab' both fail.
                    if (s.length() != 1)
                        throw new SelectorException("ESCAPE needs one character in '" + _sel + "'");
                    escape = s.charAt(0);
                }
                return (new LikeNode(left, pattern, escape, not));
            }
            case IS:
            {
                // IS NULL takes any identifier, numeric headers included, but not a literal or an
                // expression: "1 IS NULL" fails.
                identifier(left, "IS NULL", false);
                next();
                // Here NOT follows IS; a NOT before IS was already rejected above.
                boolean isNot = _token == NOT;
                if (isNot)
                    next();
                accept(NULL);
                return (new IsNullNode(left, isNot));
            }
        }
        // When no operator follows, the bare operand is returned and the caller checks its type,
        // so a lone property is accepted as a boolean.
        return (left);
    }

    private ASTNode sum() throws SelectorException
    {
        ASTNode node = product();
        // Same left-associative shape as or(): "a - b - c" is (a - b) - c, and both operands must
        // be numeric or properties.
        while (_token == PLUS || _token == MINUS)
        {
            char op = _token == PLUS ? '+' : '-';
            next();
            node = new ArithmeticNode(op, expect(node, ASTNode.NUMERIC),
                                      expect(product(), ASTNode.NUMERIC));
        }
        return (node);
    }

    private ASTNode product() throws SelectorException
    {
        ASTNode node = unary();
        // product sits below sum, so * and / bind tighter than + and -.
        while (_token == STAR || _token == SLASH)
        {
            char op = _token == STAR ? '*' : '/';
            next();
            node = new ArithmeticNode(op, expect(node, ASTNode.NUMERIC),
                                      expect(unary(), ASTNode.NUMERIC));
        }
        return (node);
    }

    private ASTNode unary() throws SelectorException
    {
        if (_token != PLUS && _token != MINUS)
            return (primary());

        boolean minus = _token == MINUS;
        next();
        // -9223372036854775808 is a long only with its sign
        if (minus && _token == EXACT)
        {
            // Folds the sign into the literal through toLong with negative set, so "-5" becomes a
            // single constant; an approximate literal such as -1.5 still gets a UnaryNode.
            ASTNode node = new ConstantNode(Long.valueOf(toLong(_image, true)));
            next();
            return (node);
        }
        // Other operands nest, so "--x" becomes two UnaryNodes; a string or boolean operand fails
        // the numeric check.
        return (new UnaryNode(minus ? UnaryNode.MINUS : UnaryNode.PLUS,
                              expect(unary(), ASTNode.NUMERIC)));
    }

    private ASTNode primary() throws SelectorException
    {
        ASTNode node;

        switch (_token)
        {
            // A parenthesised expression starts again at or(); accept already moves past ')', so
            // this case returns without the shared next() below.
            case LPAREN:
                next();
                node = or();
                accept(RPAREN);
                return (node);
            case IDENT:
                node = new IdentifierNode(_image);
                break;
            case STRING:
                node = new ConstantNode(_image);
                break;
            case EXACT:
                // An unsigned literal is parsed without a sign, so 9223372036854775808 on its own
                // is out of range and reported as a bad number.
                node = new ConstantNode(Long.valueOf(toLong(_image, false)));
                break;
            case APPROX:
                // parseDouble accepts the f, F, d and D suffixes that number() lets through; a
                // literal too large for a double, such as 1e400, becomes infinity and is rejected.
                double d = Double.parseDouble(_image);
                if (Double.isInfinite(d))
                    throw new SelectorException("number out of range '" + _image + "' in '"
                                                + _sel + "'");
                node = new ConstantNode(Double.valueOf(d));
                break;
            case TRUE:
                node = new ConstantNode(Boolean.TRUE);
                break;
            case FALSE:
                node = new ConstantNode(Boolean.FALSE);
                break;
            default:
                throw unexpected();
        }
        // Every case except the parenthesised one reaches this point to move past its token.
        next();
        return (node);
    }

    // Value of an exact literal (decimal, 0x hex or 0 octal, optional L).
    private long toLong(String s, boolean negative) throws SelectorException
    {
        // number() takes an L suffix only on exact literals, never after a fraction, an exponent
        // or an f or d suffix.
        String digits = s.endsWith("l") || s.endsWith("L") ? s.substring(0, s.length() - 1) : s;

        try
        {
            // The digits after 0x are read as an unsigned 64-bit value, so 0x1F gives 31; the
            // negative flag negates the result.
            if (digits.startsWith("0x") || digits.startsWith("0X"))
                return (negative ? -Long.parseUnsignedLong(digits.substring(2), 16)
                        : Long.parseUnsignedLong(digits.substring(2), 16));
            // A leading 0 followed by more digits means octal, so 017 is 15 and 08 is reported as
            // a bad number; a lone 0 goes to the decimal case.
            if (digits.length() > 1 && digits.charAt(0) == '0')
                return (negative ? -Long.parseUnsignedLong(digits.substring(1), 8)
                        : Long.parseUnsignedLong(digits.substring(1), 8));
            // A decimal literal gets its sign prepended before parsing, so the range reaches
            // Long.MIN_VALUE: the text "-9223372036854775808" fits, but the unsigned text does
            // not.
            return (Long.parseLong(negative ? "-" + digits : digits));
        }
        catch (NumberFormatException e)
        {
            // Any overflow or bad digit ends up here, and the literal is quoted as written.
            throw new SelectorException("bad number '" + s + "' in '" + _sel + "'");
        }
    }

    // Check the static type of an operand; properties may be anything.
    private ASTNode expect(ASTNode node, int type) throws SelectorException
    {
        // ANY passes every check and leaves the real type to evaluation; the node is returned so
        // that calls can wrap constructor arguments.
        if (node.getType() != type && node.getType() != ASTNode.ANY)
            throw new SelectorException((type == ASTNode.BOOLEAN ? "boolean"
                                         : type == ASTNode.NUMERIC ? "numeric" : "string")
                                        + " expression expected in '" + _sel + "'");
        return (node);
    }

    // IN, LIKE and IS NULL apply to an identifier; IN and LIKE to a string one.
    private void identifier(ASTNode node, String what, boolean string) throws SelectorException
    {
        // The instanceof test rejects literals and expressions; when string is set, a header whose
        // static type is NUMERIC, such as JMSTimestamp, is rejected too.
        if (!(node instanceof IdentifierNode)
            || (string && node.getType() != ASTNode.STRING && node.getType() != ASTNode.ANY))
            throw new SelectorException(what + " needs " + (string ? "a string" : "an")
                                        + " identifier in '" + _sel + "'");
    }

    private String string() throws SelectorException
    {
        // Returns the value without its quotes, with '' already collapsed by the tokenizer, and
        // advances.
        if (_token != STRING)
            throw unexpected();
        String s = _image;
        next();
        return (s);
    }

    private void accept(int token) throws SelectorException
    {
        // Consumes a required token or fails, naming the token found instead.
        if (_token != token)
            throw unexpected();
        next();
    }

    private SelectorException unexpected()
    {
        // Returned rather than thrown, so callers write throw unexpected(); the text from _start
        // to _pos is the current token, and the position given is one-based.
        return (new SelectorException((_token == EOF ? "unexpected end"
                                       : "unexpected '" + _sel.substring(_start, _pos)
                                         + "' at position " + (_start + 1))
                                      + " in '" + _sel + "'"));
    }

    //
    // Tokenizer
    //

    private void next() throws SelectorException
    {
        int len = _sel.length();

        while (_pos < len && Character.isWhitespace(_sel.charAt(_pos)))
            _pos++;
        // _start marks where the token begins, for error messages and for the text of identifiers
        // and numbers.
        _start = _pos;

        if (_pos == len)
        {
            // _pos stays at the end, so every later call returns EOF again.
            _token = EOF;
            return;
        }

        char c = _sel.charAt(_pos++);
        // Follows Java identifier rules, so $ and _ may start an identifier and letters outside
        // ASCII are allowed.
        if (Character.isJavaIdentifierStart(c))
        {
            while (_pos < len && Character.isJavaIdentifierPart(_sel.charAt(_pos)))
                _pos++;
            _image = _sel.substring(_start, _pos);
            _token = IDENT;
            // Keywords take precedence over identifiers, ignoring case: "and", "And" and "AND" all
            // become AND, so none of them can name a property.
            for (int i = 0; i < KEYWORDS.length; i++)
                if (KEYWORDS[i].equalsIgnoreCase(_image))
                    _token = NOT + i;
        }
        else if (c == '\'')
        {
            // '' stands for one quote
            StringBuffer buf = new StringBuffer();
            while (true)
            {
                // Each pass copies text up to the next quote; a doubled quote adds one quote and
                // the loop goes on, so 'it''s' yields it's.
                int q = _sel.indexOf('\'', _pos);
                // There is no closing quote before the end; the position reported is the one-based
                // position of the opening quote.
                if (q < 0)
                    throw new SelectorException("unterminated string at position " + (_start + 1)
                                                + " in '" + _sel + "'");
                buf.append(_sel.substring(_pos, q));
                _pos = q + 1;
                if (_pos == len || _sel.charAt(_pos) != '\'')
                    break;
                buf.append('\'');
                _pos++;
            }
            _image = buf.toString();
            _token = STRING;
        }
        else if (digit(c)
                 || (c == '.' && _pos < len && digit(_sel.charAt(_pos))))
            number(c);
        else
        {
            switch (c)
            {
                case '(': _token = LPAREN; break;
                case ')': _token = RPAREN; break;
                case ',': _token = COMMA; break;
                case '+': _token = PLUS; break;
                case '-': _token = MINUS; break;
                case '*': _token = STAR; break;
                case '/': _token = SLASH; break;
                case '=': _token = EQ; break;
                case '<':
                    _token = LT;
                    if (_pos < len && _sel.charAt(_pos) == '=')
                        _token = LE;
                    else if (_pos < len && _sel.charAt(_pos) == '>')
                        _token = NE;
                    // LT leaves the next character alone, while LE and NE consume it, so "<>"
                    // becomes one NE token and "< >" becomes LT followed by GT.
                    if (_token != LT)
                        _pos++;
                    break;
                case '>':
                    _token = GT;
                    if (_pos < len && _sel.charAt(_pos) == '=')
                    {
                        _token = GE;
                        _pos++;
                    }
                    break;
                default:
                    // The old kind might be EOF and give "unexpected end"; -1 makes unexpected()
                    // quote the bad character instead.
                    _token = -1;
                    throw unexpected();
            }
        }
    }

    // Scan a number in Java literal syntax; c is its first character.
    private void number(char c) throws SelectorException
    {
        int len = _sel.length();
        boolean approx = false;

        // c was already consumed; for 0x the hex branch steps past the x and needs at least one
        // hex digit, so "0x" alone is a bad number.
        if (c == '0' && _pos < len && (_sel.charAt(_pos) == 'x' || _sel.charAt(_pos) == 'X'))
        {
            int digits = ++_pos;
            while (_pos < len && Character.digit(_sel.charAt(_pos), 16) >= 0)
                _pos++;
            if (_pos == digits)
                throw badNumber();
        }
        else
        {
            // Steps back to scan c again, which may be a digit or the leading '.' of a form such
            // as .5.
            _pos--;
            while (_pos < len && digit(_sel.charAt(_pos)))
                _pos++;
            // A fraction, an exponent or an f or d suffix each makes the literal approximate: 1.5,
            // 1e3 and 2f are APPROX, while 15 is EXACT.
            if (_pos < len && _sel.charAt(_pos) == '.')
            {
                approx = true;
                _pos++;
                while (_pos < len && digit(_sel.charAt(_pos)))
                    _pos++;
            }
            if (_pos < len && (_sel.charAt(_pos) == 'e' || _sel.charAt(_pos) == 'E'))
            {
                approx = true;
                _pos++;
                if (_pos < len && (_sel.charAt(_pos) == '+' || _sel.charAt(_pos) == '-'))
                    _pos++;
                int digits = _pos;
                while (_pos < len && digit(_sel.charAt(_pos)))
                    _pos++;
                // An exponent needs digits, so 1e and 1e+ are bad numbers.
                if (_pos == digits)
                    throw badNumber();
            }
            if (_pos < len && "fFdD".indexOf(_sel.charAt(_pos)) >= 0)
            {
                approx = true;
                _pos++;
            }
        }
        // L is taken only on exact literals; in "1.5L" the L is left in place and fails the
        // identifier check below.
        if (!approx && _pos < len && (_sel.charAt(_pos) == 'l' || _sel.charAt(_pos) == 'L'))
            _pos++;
        // 12abc is no number
        if (_pos < len && Character.isJavaIdentifierPart(_sel.charAt(_pos)))
            throw badNumber();

        // _image keeps the full text, prefix and suffix included; toLong and parseDouble interpret
        // it later.
        _image = _sel.substring(_start, _pos);
        _token = approx ? APPROX : EXACT;
    }

    /**
     * Accepts only the ASCII characters 0 to 9.
     */
    private static boolean digit(char c)
    {
        return (c >= '0' && c <= '9');
    }

    private SelectorException badNumber()
    {
        // Moves _pos over the rest of the word so that the message quotes it whole, for example
        // bad number '12abc'.
        while (_pos < _sel.length() && Character.isJavaIdentifierPart(_sel.charAt(_pos)))
            _pos++;
        return (new SelectorException("bad number '" + _sel.substring(_start, _pos)
                                      + "' in '" + _sel + "'"));
    }
}
