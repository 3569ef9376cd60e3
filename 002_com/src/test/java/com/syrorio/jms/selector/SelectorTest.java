/*
 * Unit tests for the message-selector parser and evaluator. No broker is involved: each case
 * parses a selector string with SelectorParser and evaluates it against an in-memory text message.
 * Together they check three-valued logic for missing properties, LIKE patterns, BETWEEN and IN,
 * integer versus floating arithmetic, and header fields. A last test checks that malformed
 * selectors are refused at parse time.
 */
package com.syrorio.jms.selector;

import static org.junit.Assert.*;

import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.core.JMQTextMessage;
import com.syrorio.jms.selector.ast.SelectorException;

import javax.jms.DeliveryMode;

import org.junit.Test;

public class SelectorTest {
    /**
     * Parses and evaluates in one step. A result is a match only when getBoolean() is true, so an
     * UNKNOWN outcome counts as no match here, as FALSE does.
     */
    private static boolean matches(String selector, JMQMessage msg) throws Exception {
        return SelectorParser.parse(selector).eval(msg).getBoolean();
    }

    @Test
    public void nullIsUnknownInAndOrNot() throws Exception {
        JMQMessage msg = new JMQTextMessage("body");
        assertTrue(matches("missing IS NULL", msg));
        // UNKNOWN OR FALSE stays UNKNOWN, so no match; in the next line UNKNOWN OR TRUE is TRUE.
        assertFalse(matches("missing = 1 OR FALSE", msg));
        assertTrue(matches("missing = 1 OR TRUE", msg));
        // UNKNOWN AND FALSE is FALSE, so its negation holds; NOT UNKNOWN stays UNKNOWN
        assertTrue(matches("NOT (missing = 1 AND FALSE)", msg));
        // UNKNOWN AND TRUE is UNKNOWN, and its negation stays UNKNOWN.
        assertFalse(matches("NOT (missing = 1 AND TRUE)", msg));
        assertFalse(matches("NOT (missing = 1)", msg));
    }

    @Test
    public void likeWithUnderscorePercentAndEscape() throws Exception {
        JMQMessage msg = new JMQTextMessage();
        msg.setStringProperty("code", "a_b.c%");
        // The value is "a_b.c%". Here '_' matches any one character and '%' matches the remaining
        // ".c%".
        assertTrue(matches("code LIKE 'a_b%'", msg));
        // 'a__' matches exactly three characters, and the value has six.
        assertFalse(matches("code LIKE 'a__'", msg));
        // Keywords are case-insensitive. '!' makes '_' and '%' literal, and '.' is an ordinary
        // character with no special meaning.
        assertTrue(matches("code like 'a!_b.c!%' escape '!'", msg));
        // 'x' escapes the '%', so the pattern is the literal two-character "a%" and cannot match
        // the six-character value.
        assertFalse(matches("code LIKE 'ax%' ESCAPE 'x'", msg));
        assertTrue(matches("code NOT LIKE 'b%'", msg));
    }

    @Test
    public void betweenAndIn() throws Exception {
        JMQMessage msg = new JMQTextMessage();
        msg.setIntProperty("price", 15);
        msg.setStringProperty("color", "red");
        assertTrue(matches("price BETWEEN 10 AND 20 AND color IN ('blue', 'red')", msg));
        // BETWEEN includes both bounds, so 15 lies within 10 and 15 and NOT BETWEEN is false.
        assertFalse(matches("price NOT BETWEEN 10 AND 15", msg));
        assertFalse(matches("color NOT IN ('red')", msg));
        // Both operands of OR are UNKNOWN because "other" is unset, so the whole expression does
        // not match.
        assertFalse(matches("other NOT IN ('red') OR other NOT BETWEEN 1 AND 2", msg));
    }

    @Test
    public void exactAndApproximateNumbers() throws Exception {
        JMQMessage msg = new JMQTextMessage();
        msg.setIntProperty("count", 3);
        msg.setDoubleProperty("weight", 2.0);
        // Both operands are integers, so 3 / 2 gives 1, not 1.5.
        assertTrue(matches("count / 2 = 1", msg));
        // A decimal operand makes the division approximate: 3 / 2.0 = 1.5.
        assertTrue(matches("count / 2.0 = 1.5", msg));
        // An int literal compares equal to the double 2.0. Then -2.0 * 1E1 = -20, which is below
        // -19.5.
        assertTrue(matches("weight = 2 AND -weight * 1E1 < -19.5", msg));
        // Hexadecimal literals are accepted: 3 + 1 equals 0x4.
        assertTrue(matches("count + 1 = 0x4", msg));
    }

    @Test
    public void deliveryModeComparesAsString() throws Exception {
        JMQMessage msg = new JMQTextMessage();
        // A fresh message is persistent with priority 4, and the delivery mode is compared against
        // the name string, not the number.
        assertTrue(matches("JMSDeliveryMode = 'PERSISTENT' AND JMSPriority = 4", msg));
        msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
        assertTrue(matches("JMSDeliveryMode = 'NON_PERSISTENT'", msg));
    }

    @Test
    public void invalidSelectorsAreRejected() {
        // Only parse is called on each string, so every one of these must fail before any message
        // is evaluated. That includes the type clashes, not just the syntax errors.
        String[] bad = {"color = ", "a LIKE 5", "a = 'open", "a IN (1)", "'a' < 'b'",
            "JMSPriority = 'high'", "5 + 1", "a AND 3", "a LIKE 'x' ESCAPE 'ab'", "a = b c", "a # 1"};
        for (int i = 0; i < bad.length; i++) {
            try {
                SelectorParser.parse(bad[i]);
                fail("accepted: " + bad[i]);
            } catch (SelectorException e) {
            }
        }
    }
}
