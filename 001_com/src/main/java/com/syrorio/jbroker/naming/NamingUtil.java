/*
 * Converts between CosNaming name arrays and their string form, in which components are separated
 * by '/', id and kind by '.', and a backslash escapes either separator or itself. parseNameString
 * and toString are the two directions, and escapeINS and the metacharacter checks support them.
 * toURL validates a name and an address list before building an iiopname URL.
 */
package com.syrorio.jbroker.naming;

import com.syrorio.jbroker.util.IIOPURL;
import com.syrorio.jbroker.util.URL;

import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextPackage.InvalidName;

/**
 * Helper for local naming context etc.
 */
public final class NamingUtil {

    private final static char _escapeChar = '\\';

    private final static char _kindSepChar = '.';

    private final static char _compSepChar = '/';

    private final static String _escape = "\\";

    private final static String _kindSep = ".";

    private final static String _compSep = "/";

    /**
     * A NameComponent is only valid when the id is not empty.
     */
    final static public boolean invalidName(NameComponent n) {
        // Only the id is checked, so a component with an empty id is invalid even when its kind is
        // set.
        return n.id.equals("");
    }

    /*
     * Suffix from n
     */
    final static public NameComponent[] tail(NameComponent[] n) {

        // The result has one element fewer than n, so n must hold at least one component.
        NameComponent[] tail = new NameComponent[n.length - 1];
        for (int i = 0; i < tail.length; i++) {
            tail[i] = n[i + 1];
        }
        return tail;
    }

    final public static NameComponent[] parseNameString(String s) throws InvalidName {

        Vector n = new Vector();
        int l = s.length();
        boolean in_id = true;
        StringBuffer ident = new StringBuffer();
        StringBuffer kind = new StringBuffer();
        // Example: "a.b/c" yields [("a","b"), ("c","")] and "x\.y" yields one component with id
        // "x.y". A second '.' in one component only keeps the scan in the kind, so "a.b.c" gives
        // kind "bc".
        for (int i = 0; i < l; i++) {
            char c = s.charAt(i);
            switch (c) {
            case _kindSepChar:
                in_id = false;
                break;
            case _compSepChar:
                n.addElement(new NameComponent(new String(ident), new String(kind)));
                ident = new StringBuffer();
                kind = new StringBuffer();
                in_id = true;
                break;
            case _escapeChar:
                i++;
                // A backslash at the end of the string, or before anything but a metacharacter,
                // makes the whole name invalid.
                if (i < l && NamingUtil.isMetaChar(s.charAt(i))) {
                    c = s.charAt(i);
                } else {
                    throw new InvalidName();
                }
                // fall through
            default:
                if (in_id) {
                    ident.append(c);
                } else {
                    kind.append(c);
                }
                break;
            }
        }
        // The last component is added only when it has text, so a trailing '/' adds nothing and an
        // empty string yields an empty array, while "a//b" still yields an empty middle component.
        if (ident.length() > 0 || kind.length() > 0) {
            n.addElement(new NameComponent(new String(ident), new String(kind)));
        }
        NameComponent[] result = new NameComponent[n.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (NameComponent) n.elementAt(i);
        }
        return result;
    }

    final public static String toURL(String addr, String sn) throws InvalidAddress, InvalidName {

        // parse name, check validity
        parseNameString(sn);

        try {
            // Each comma-separated address is checked by constructing an IIOPURL.Address from it,
            // and a MalformedURLException from any of them becomes InvalidAddress; the name was
            // parsed above only to raise InvalidName.
            StringTokenizer st = new StringTokenizer(addr, ",");
            int count = st.countTokens();
            for (int i = 0; i < count; i++) {
                new IIOPURL.Address(st.nextToken(), 4);
            }
        } catch (MalformedURLException e) {
            throw new InvalidAddress();
        }

        // The name string is escaped as a whole with URL.escape, while addr is inserted unchanged.
        sn = "iiopname://" + addr + "/" + URL.escape(sn);

        return sn;
    }

    final public static String toString(NameComponent[] n) {

        StringBuffer s = new StringBuffer();
        for (int i = 0; i < n.length; i++) {
            NameComponent c = n[i];
            if (!c.id.equals("")) {
                s.append(escapeINS(c.id));
                if (!c.kind.equals("")) {
                    s.append(_kindSep + escapeINS(c.kind));
                }
            } else {
                // An empty id is written as a leading '.', so ("","k") becomes ".k"; otherwise
                // [("a","b"),("c","")] becomes "a.b/c".
                s.append(_kindSepChar);
                if (!c.kind.equals("")) {
                    s.append(escapeINS(c.kind));
                }
            }
            if (i < n.length - 1) {
                s.append(_compSepChar);
            }
        }
        return new String(s);
    }

    private static String escapeINS(String s) {
        if (s.length() == 0) {
            return s;
        }

        if (!containsMetaChars(s)) {
            return s;
        }

        StringBuffer newS = new StringBuffer();
        int l = s.length();
        for (int i = 0; i < l; i++) {
            char c = s.charAt(i);
            switch (c) {
            case _escapeChar:
            case _kindSepChar:
            case _compSepChar:
                // Each backslash, '.' or '/' gets a backslash in front, so "x.y" becomes "x\.y",
                // the form parseNameString reads back.
                newS.append(_escapeChar);
            }
            newS.append(c);
        }
        return new String(newS);
    }

    final public static boolean isMetaChar(char c) {
        return (c == _escapeChar || c == _kindSepChar || c == _compSepChar);
    }

    final public static boolean containsMetaChars(String s) {
        return (s.indexOf(_kindSepChar) != -1 || s.indexOf(_compSepChar) != -1 || s
                .indexOf(_escapeChar) != -1);
    }

    public static void printName(NameComponent[] node, PrintWriter pw) {

        for (int i = 0; i < node.length; i++) {
            pw.println(node[i].id + "\t" + node[i].kind);
        }
        pw.flush();
    }
}
