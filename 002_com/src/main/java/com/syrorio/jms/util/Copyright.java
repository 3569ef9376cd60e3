package com.syrorio.jms.util;

import com.syrorio.jbroker.util.Messages;

/**
 * Load the copyright message Just once, and then share it with anyone
 * else who wants it...
 */

public class Copyright {
    public final static String _copyright;

    static {
        // Looked up once at class initialisation; every reader shares this one string.
        _copyright = new Messages(Copyright.class)
            .get("sssw.copyright");

    }
}
