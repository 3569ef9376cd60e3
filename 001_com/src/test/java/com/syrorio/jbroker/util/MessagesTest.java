package com.syrorio.jbroker.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class MessagesTest {
    @Test
    public void formatsShippedKeyWithArguments() {
        Messages messages = new Messages(Messages.class);
        assertEquals("The server alpha is already active.",
            messages.get("jorbd.error.server.already.active", "alpha"));
        // A value different from its key shows the key was found.
        assertFalse(Copyright._copyright.equals("sssw.copyright"));
        assertEquals("no.such.key", messages.get("no.such.key"));
    }
}
