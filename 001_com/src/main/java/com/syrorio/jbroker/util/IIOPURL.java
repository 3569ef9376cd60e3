package com.syrorio.jbroker.util;

import java.net.MalformedURLException;
import java.util.StringTokenizer;

public class IIOPURL {
    public IIOPURL(String s) throws MalformedURLException {
        if(s.startsWith(IIOP + "://")) {
            _protocolStr = IIOP;
            _protocol = IIOPp;
        }
        else if(s.startsWith(IIOPLOC + "://")) {
            _protocolStr = IIOPLOC;
            _protocol = IIOPLOCp;
        }
        else if(s.startsWith(IIOPNAME + "://")) {
            _protocolStr = IIOPNAME;
            _protocol = IIOPNAMEp;
        }
        else if(s.startsWith(IIOPBOOT + "://")) {
            _protocolStr = IIOPBOOT;
            _protocol = IIOPBOOTp;
        }
        else
            throw new MalformedURLException("unknown IIOP protocol");

        s = s.substring(_protocolStr.length() + 3);
        // Everything after the first slash becomes the resource and everything before it the
        // address list, so "h1:900,h2/obj" gives resource "obj" and address part "h1:900,h2"; with
        // no slash the resource is empty.
        int i = s.indexOf('/');
        _resource = (i == -1) ? "" : s.substring(i+1);
        String s1 = (i == -1) ? s : s.substring(0, i);

        // Only iiopname resources are unescaped through URL.unescape; the other schemes keep the
        // raw text.
        if(_protocol == IIOPNAMEp)
            _resource = URL.unescape(_resource);

        // StringTokenizer skips empty tokens, so "h1,,h2" yields two addresses, and an empty
        // address part yields a zero-length array.
        StringTokenizer stringtokenizer = new StringTokenizer(s1, ",");
        int j = stringtokenizer.countTokens();
        _addresses = new Address[j];
        for(int k = 0; k < j; k++)
            _addresses[k] = new Address(stringtokenizer.nextToken(), getDefaultPort(_protocol));
    }

    /**
     * Produces the scheme followed by the comma-joined Address forms in braces, e.g.
     * "iioploc{1.0@h1:900,1.0@h2:9999}"; the resource is not included.
     */
    public String toString() {
        StringBuffer stringbuffer = new StringBuffer(_protocolStr);
        stringbuffer.append("{");
        for(int i = 0; i < _addresses.length; i++) {
            stringbuffer.append(_addresses[i]);
            if(i != _addresses.length - 1)
                stringbuffer.append(",");
        }

        stringbuffer.append("}");
        return stringbuffer.toString();
    }

    private int getDefaultPort(int i) {
        // Only iiopboot gets 2506, and every other scheme falls back to 9999, matching the two
        // DEFAULT_PORT constants.
        return (i == IIOPBOOTp) ? 2506 : 9999;
    }

    public String getResource() {
        return _resource;
    }

    public Address[] getAddresses() {
        return _addresses;
    }

    public String getProtocolStr() {
        return _protocolStr;
    }

    public int getProtocol() {
        return _protocol;
    }

    /**
     * Returns the same values as IIOPp..IIOPNAMEp, or -1, and tests only the prefix, so no "://"
     * is required.
     */
    public static final int getProtocolType(String s) {
        // the longer protocol names share the "iiop" prefix, so test them first
        if(s.startsWith(IIOPBOOT))
            return 2;
        if(s.startsWith(IIOPNAME))
            return 4;
        if(s.startsWith(IIOPLOC))
            return 3;
        if(s.startsWith(IIOP))
            return 1;
        else
            return -1;
    }

    private String _protocolStr;
    private int _protocol;
    private Address _addresses[];
    private String _resource;
    public static final String IIOP = "iiop";
    public static final String IIOPBOOT = "iiopboot";
    public static final String IIOPLOC = "iioploc";
    public static final String IIOPNAME = "iiopname";
    public static final String CORBALOC = "corbaloc:iiop";
    public static final int UNKNOWNp = -1;
    public static final int IIOPp = 1;
    public static final int IIOPBOOTp = 2;
    public static final int IIOPLOCp = 3;
    public static final int IIOPNAMEp = 4;
    public static final int IIOPLOC_DEFAULT_PORT = 9999;
    public static final int IIOPBOOT_DEFAULT_PORT = 2506;

    public static class Address {

        /**
         * A version prefix must have '@' at index 3 and the first '.' at index 1, i.e. exactly one
         * digit on each side; e.g. "1.2@host:800" gives major 1, minor 2, host "host" and port
         * 800.
         */
        public Address(String s, int port) throws MalformedURLException {
            // -1 marks that no port was parsed, so the default can be applied at the end.
            _port = -1;
            _major = 1;
            _minor = 0;
            int i = s.indexOf('@');
            if(i != -1) {
                int j = s.indexOf('.');
            if(i != 3 || j != 1)
                throw new MalformedURLException("invalid version: " + s);
                try {
                    _major = Integer.parseInt(s.substring(0, 1));
                    _minor = Integer.parseInt(s.substring(2, 3));
                }
            catch(Exception e) {
                    throw new MalformedURLException("version number format exception: " + s);
                }
            // Only major version 1 with minor 0 to 2 is accepted.
            if(_major != 1)
                throw new MalformedURLException("unsupported IIOP major version: " + _major);
            if(_minor > 2)
                throw new MalformedURLException("unsupported IIOP minor version: " + _minor);
            // Drops the four-character "M.m@" prefix before the host and port are parsed.
            s = s.substring(4);
            }
        i = s.indexOf(':');
        if(i == -1) {
            _host = s;
            }
        else {
            _host = s.substring(0, i);
            try {
                // An empty or non-numeric port after ':', as in "host:", fails parseInt and
                // becomes a MalformedURLException.
                _port = Integer.parseInt(s.substring(i + 1));
            }
            catch(Exception exception) {
                throw new MalformedURLException("port number format exception: " + s);
            }
            }
        // An empty host, as in ":900", becomes "localhost".
        if(_host.equals(""))
            _host = "localhost";
        if(_port == -1)
            _port = port;
        }

        /**
         * Always writes the version, so an address given without one is rendered as
         * "1.0@host:port".
         */
        public String toString() {
            StringBuffer stringbuffer = new StringBuffer("");
            stringbuffer.append(_major);
            stringbuffer.append(".");
            stringbuffer.append(_minor);
            stringbuffer.append("@");
            stringbuffer.append(_host);
            stringbuffer.append(":");
            stringbuffer.append(_port);
            return stringbuffer.toString();
        }

        public int _port;
        public int _major;
        public int _minor;
        public String _host;
        private static final int DEFAULT_MAJOR = 1;
        private static final int DEFAULT_MINOR = 0;
    }
}
