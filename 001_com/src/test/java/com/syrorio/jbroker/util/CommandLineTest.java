/*
 * Checks the CommandLine parser with the jmqserv flag set: six flags without values, plus props
 * and config, which take a value. A separate command adds an alias and an appendable flag. parse
 * returns false for rejected input, and getArg returns null for a flag that was not given.
 */
package com.syrorio.jbroker.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class CommandLineTest {
    /** The flags of jmqserv. */
    private static CommandLine jmqserv() {
        CommandArg[] flags = {
            new CommandArg("help", false, 0, 0),
            new CommandArg("stop", false, 0, 0),
            new CommandArg("debug", false, 0, 0),
            new CommandArg("verbose", false, 0, 0),
            new CommandArg("version", false, 0, 0),
            new CommandArg("info", false, 0, 0),
            new CommandArg("props", false, 1, 1),
            new CommandArg("config", false, 1, 1)
        };
        return new CommandLine("jmqserv", flags, "usage", "-", false);
    }

    @Test
    public void parsesFlagsAndValues() {
        CommandLine cl = jmqserv();
        assertTrue(cl.parse(new String[] {"-props", "f", "-verbose"}, null));
        assertEquals("f", cl.getArgAsString("props"));
        assertNotNull(cl.getArg("verbose"));
        assertNull(cl.getArg("debug"));
        // Every word was used by a flag or its value, so there are no trailing arguments.
        assertEquals(0, cl.getTralingArguments().length);
    }

    @Test
    public void rejectsUnknownFlagAndMissingValue() {
        assertFalse(jmqserv().parse(new String[] {"-verbose", "-nosuch"}, null));
        // -props at the end has no value to take.
        assertFalse(jmqserv().parse(new String[] {"-verbose", "-props"}, null));
        // -help on its own also makes parse return false.
        assertFalse(jmqserv().parse(new String[] {"-help"}, null));
    }

    @Test
    public void aliasAndAppendableValues() {
        CommandLine cl = new CommandLine("jmqutil",
            new CommandArg[] {new CommandArg("createQueue", false, 1, 1)}, "usage", "-", false);
        // With the alias cq set on the definition, -cq a counts as -createQueue a.
        cl.getArgDef("createQueue").setAlias("cq");
        cl.markAppendable("createQueue");
        // Because the flag is appendable, both values are kept in order, and the second does not
        // replace the first.
        assertTrue(cl.parse(new String[] {"-cq", "a", "-createQueue", "b"}, null));
        assertArrayEquals(new String[] {"a", "b"}, cl.getArg("createQueue"));
        // props is not appendable, so giving it twice is rejected.
        assertFalse(jmqserv().parse(new String[] {"-props", "a", "-props", "b"}, null));
    }
}
