package com.syrorio.jbroker.util;

/**
 * The copyright notice printed by the ORB's tools.
 */
public class Copyright {
    public final static String _copyright = new Messages(Copyright.class).get("sssw.copyright");
}
