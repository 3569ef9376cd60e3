/*
 * Splits a URL string into protocol, host and port, and converts strings to and from
 * percent-escaped form for use inside URLs.
 */
package com.syrorio.jbroker.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

/**
 * A URL of the form protocol://host[:port][/resource], and helpers for URL strings.
 */
public class URL {
    public URL(String url) {
        _protocolStr = getProtocol(url);
        String rest = (_protocolStr == null) ? url : url.substring(_protocolStr.length() + 1);
        if (rest.startsWith("//"))
            rest = rest.substring(2);
        int slash = rest.indexOf('/');
        String hostPort = (slash == -1) ? rest : rest.substring(0, slash);
        int colon = hostPort.lastIndexOf(':');
        if (colon == -1) {
            _host = hostPort;
            // Without an explicit port, iiopboot gets 2506 and any other protocol gets -1; a port
            // that is not a number throws NumberFormatException.
            _port = "iiopboot".equals(_protocolStr) ? 2506 : -1;
        } else {
            _host = hostPort.substring(0, colon);
            _port = Integer.parseInt(hostPort.substring(colon + 1));
        }
    }

    public String getProtocolStr() {
        return _protocolStr;
    }

    public String getHost() {
        return _host;
    }

    public int getPort() {
        return _port;
    }

    public static String urlString(String protocol, String host, int port) {
        return protocol + "://" + host + ":" + port;
    }

    /** The text before the first ':', or null if there is none. */
    public static String getProtocol(String url) {
        int i = url.indexOf(':');
        return (i == -1) ? null : url.substring(0, i);
    }

    /** Escapes, as %xx, every byte of the UTF-8 form that RFC 2396 does not leave plain. */
    public static String escape(String s) {
        StringBuffer buf = new StringBuffer();
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xff;
            // Only ASCII letters, digits and the PLAIN marks stay as they are; a space becomes
            // %20, and é, two bytes in UTF-8, becomes %C3%A9.
            if (b < 0x80 && (Character.isLetterOrDigit((char) b) || PLAIN.indexOf(b) != -1))
                buf.append((char) b);
            else
                buf.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf));
        }
        return buf.toString();
    }

    /** Turns each %xx escape back into its byte. */
    public static String unescape(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                // Two hex digits become one byte; invalid hex throws NumberFormatException.
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Plain characters are written as UTF-8 too, so bytes from escapes and from
                // literal text join into one sequence that is decoded at the end, keeping
                // multi-byte escapes such as %C3%A9 whole.
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static java.net.URL toURL(File file) throws MalformedURLException {
        return file.toURI().toURL();
    }

    private static final String PLAIN = ";/:?@&=+$,-_.!~*'()";
    private static final String HEX = "0123456789ABCDEF";

    private final String _protocolStr;
    private final String _host;
    /**
     * -1 when the URL names no port and the protocol has no default.
     */
    private final int _port;
}
