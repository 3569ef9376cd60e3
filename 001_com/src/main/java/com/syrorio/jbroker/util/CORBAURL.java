package com.syrorio.jbroker.util;

import java.net.MalformedURLException;
import java.util.StringTokenizer;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;


/**
 * CORBAURL represents an uniform resource locators (URL) defined in the CORBA spec: [corbaloc | corbaname][:rir:<path> | [<IIOP protocol string>]/<object key>[#<Stringified Name>]]
 */
public class CORBAURL
{
    /**
     * The default port for a CORBAlocURL.
     */ 
    public static final int CORBALOC_DEFAULT_PORT = 2809;

    /**
     * The following symbolic values are used to identify the kind of URL. 
     * They are used with the _protocol member 
     * which also happens to be the actual prefix string in a URL (with little modification).
     */
    public static final String RIR = "rir";
    public final static String CORBANAME = "corbaname";
    public final static String CORBALOC = "corbaloc";

    public final static int CORBALOCp = 1;
    public final static int CORBANAMEp = 2;
    
    // The original url string.
    private final String _url;
    private final String _protocol;
    
    // Is the address part of this url "rir:"?
    private final boolean _isRIR; 
    
    // the part between '/' and either '#' or end of string. Must be non-empty, default to NameService.
    private final String _keyStr; 

    // the part after '#' or empty string if '#' is missing
    private final String _nameStr; 

    // a URL to be given directly to IIOPURL if possible (not RIR).
    private final String _rewriteURL; 

    // the IIOP addresses; empty for an RIR url.
    private final IIOPURL.Address[] _addresses;

    // the part after the protocol prefix, for corbaname up to the optional '#'.
    private final String _addrsAndKey;

    /**
     * The protocol is the text before the first ':'. A url with no ':' makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private CORBAURL(String url) 
        throws MalformedURLException 
    {
        this(url, url.substring(0, url.indexOf(':')));
    }
    

    /**
     * Constructs a new CORBAURL object using the given url string and prefix.
     */
    public CORBAURL(String url, String protocolPrefix) 
        throws MalformedURLException 
    {
        // Splits the url as prefix ':' addresses '/' key '#' name. For corbaloc the '#' is not
        // stripped from _addrsAndKey, so a fragment stays inside the key.
        _url = url;
        _protocol = protocolPrefix;
        String p0 = url.substring(_protocol.length() + 1);
        _addrsAndKey = (_protocol.equals(CORBALOC)) ? p0 : substring(p0, '#', true);
        // p1 is the address list before the first '/' and p2 is everything after it. Without a
        // '/', p2 is empty and the key defaults to NameService.
        String p1 = substring(_addrsAndKey, '/', true);
        String p2 = substring(_addrsAndKey, '/', false);
        if (protocolPrefix.equals(CORBANAME))
            p2 = substring(p2, '#', true);
        // Only the exact address text "rir:" selects RIR. In that case the address list is not
        // parsed.
        _isRIR = p1.equals("rir:");
        _keyStr = (p2.equals("")) ? "NameService" : p2;

        // Addresses are comma-separated. StringTokenizer skips empty entries, and an empty p1
        // yields no addresses.
        StringTokenizer tok = new StringTokenizer(p1, ",");
        int count = tok.countTokens();
        _addresses = (_isRIR) ? new IIOPURL.Address[0] : new IIOPURL.Address[count];
        if (!_isRIR) 
        {
            for (int i = 0; i < count; i++) 
            {
                // Each address needs a ':' or 'iiop:' prefix. Otherwise BAD_PARAM, an unchecked
                // CORBA exception, is thrown instead of MalformedURLException.
                _addresses[i] = 
                    new IIOPURL.Address(convertToIIOPURLAddress(tok.nextToken()), CORBALOC_DEFAULT_PORT);
            }
        }

        // Must come after _protocol, _isRIR, _addresses and _keyStr are assigned, because
        // computeRewriteURL reads them. RIR urls get a fixed corbaloc:rir:/ form and never reach
        // computeRewriteURL from here.
        _rewriteURL = (_isRIR) ? new StringBuffer().append("corbaloc:rir:/").append(_keyStr).toString() : computeRewriteURL();
        // The name is everything after the first '#' in p0, or empty when there is none.
        _nameStr = substring(p0, '#', false);
    }


    private String convertToIIOPURLAddress(String address)
    {
        if (address.startsWith(":"))
            return address.substring(1);
        else if (address.startsWith("iiop:"))
            return address.substring("iiop:".length());
        else 
            throw new BAD_PARAM("bad address \"" + address + "\"");
    }


    /**
     * Get the protocol of this URL.
     */
    public String getProtocol()
    {
        return _protocol;
    }


    /**
     * Return true if this URL is an RIR URL.
     */
    public boolean isRIR()
    {
        return _isRIR;
    }
    
    
    /**
     * Get the IIOP addresses in this URL.
     */
    public IIOPURL.Address[] getAddresses()
    {
        return _addresses;
    }
    
    
    /**
     * Get the name service context name portion of this URL.
     */
    public String getName()
    {
        return _nameStr;
    }
    
    
    /**
     * Get the key portion of this URL.
     */
    public String getKey()
    {
        return _keyStr;
    }
    
    
    /**
     * Compute a string for rewriting this URL.
     */
    public String computeRewriteURL()
    {
        StringBuffer buf = new StringBuffer();

        // 1. prefix.
        if (_protocol.equals(CORBALOC)) 
        {
            buf.append("iioploc");
            buf.append("://");
        } else {
            buf.append("corbaloc");
            buf.append(':');
        }

        // 2. addresses
        if (_isRIR) 
        {
            buf.append("rir:");
        } else {
            for (int i = 0; i < _addresses.length; i++) 
            {
                if (_protocol.equals("corbaname"))
                    buf.append(':');
                buf.append(_addresses[i].toString());
                if (i < _addresses.length - 1)
                    buf.append(',');
            }
        }

        // 3. object key
        buf.append('/');
        buf.append(_keyStr);

        return new String(buf);
    }
    
    
    /**
     * returns a URL that can be given to the IIOPURL constructor.
     * Currently this is computed and stored at the constructor time.
     */
    public String rewriteURL()
    {
        return _rewriteURL;
    }


    /**
     * Splits at the first delimiter. With no delimiter, the 'before' part is the whole value and
     * the 'after' part is empty.
     */
    private static String substring(String value, char delimiter, boolean before)
    {
        int delimiterPos = value.indexOf(delimiter);
        if (before)
            return (delimiterPos == -1) ? value : value.substring(0, delimiterPos);
        else
            return (delimiterPos == -1) ? "" : value.substring(delimiterPos+1);
    }


    public static void main(String args[]) throws Exception
    {
        // Self-test that prints parsed keys, names and rewrites. corbaname rewrites are parsed
        // again as corbaloc.
        CORBAURL u = new CORBAURL("corbaloc:rir:");
        System.out.println(u.getKey());

        u = new CORBAURL("corbaloc:rir:/TraderService");
        System.out.println(u.getKey());

        u = new CORBAURL("corbaname:rir:#a/b/c");
        System.out.println(u.getKey());
        System.out.println(u.getName());

        u = new CORBAURL("corbaname:rir:/TraderService#/a/b/c");
        System.out.println(u.getKey());
        System.out.println(u.getName());

        for (int i = 0; i < TEST_URLS.length; i++) 
        {
            System.out.println("--- " + TEST_URLS[i]);
            u = new CORBAURL(TEST_URLS[i]);
            System.out.println("rewrite: " + u.rewriteURL());
            if (u.getProtocol().equals(CORBALOC)) 
            {
                new IIOPURL(u.rewriteURL());
            } else {
                System.out.println("name: " + u.getName());
                u = new CORBAURL(u.rewriteURL());
                System.out.println("key: " + u.getKey());
            }
        }

        // Resolving the URLs needs an ORB. Failures are printed, with a stack trace only for the
        // last URL.
        org.omg.CORBA.ORB orb = org.omg.CORBA.ORB.init(args, null);
        for (int i = 0; i < TEST_URLS.length; i++) 
        {
            try 
            {
                org.omg.CORBA.Object o = orb.string_to_object(TEST_URLS[i]);
                System.out.println(TEST_URLS[i] + " = " + o);
            } catch (Exception e) {
                System.out.println(TEST_URLS[i] + ": " + e.toString());
                if (i == TEST_URLS.length - 1) 
                {
                    e.printStackTrace();
                }
            }
        }
    }


    private static final String[] TEST_URLS = 
            new String[] 
    {
        "corbaloc::555xyz.com/Prod/TradingService",
        "corbaloc:iiop:1.1@555xyz.com/Prod/TradingService",
        "corbaloc::555xyz.com,:556xyz.com:80/Dev/NameService",
        "corbaname::555xyz.com:899/dev/NContext1#a/b/c",
        "corbaname::555xyz.com#a/b/c",
        "corbaname:rir:#a/b/c",
        "corbaloc:iiop:1.2@10.129.100.170:1050/NameService",
        "corbaloc:iiop:localhost:3506/$MessageBroker",
    };
}
