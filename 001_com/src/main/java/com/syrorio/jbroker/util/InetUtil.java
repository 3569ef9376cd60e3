/*
 * Resolves host names to addresses through two Hashtable caches and exposes the local machine's
 * addresses, which are worked out once in the static initializer. getInetAddress and getAllIPs
 * check their cache first, store each successful lookup and turn UnknownHostException into CORBA
 * BAD_PARAM. The local arrays start empty, so if startup resolution fails callers get zero-length
 * arrays rather than null. isLocal compares dotted strings against that precomputed list.
 */
package com.syrorio.jbroker.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

public class InetUtil {
    public InetUtil() {
    }

    public static InetAddress getLocalHost() {
        return _lhost;
    }
    public static InetAddress getLocalInterface() {
        return _local;
    }
    public static InetAddress[] getLocalIPs() {
        return _iaddrs;
    }
    /**
     * A null host means this machine and returns the startup array; other hosts are resolved once
     * and then served from _array, so every caller receives the same cached array instance.
     */
    public static InetAddress[] getAllIPs(String host) throws org.omg.CORBA.BAD_PARAM {
        InetAddress _ret[] = null;
        if(host == null) {
            _ret = _iaddrs;
        }
        else {
            if((_ret = (InetAddress[])_array.get(host)) == null) {
                try {
                    _ret = InetAddress.getAllByName(host);
                    _array.put(host, _ret);
                }
                catch(UnknownHostException uex) {
                    throw new org.omg.CORBA.BAD_PARAM("UnknownHostException: " + uex.getMessage());
                }
            }
        }
        return _ret;
    }
    public static String[] getLocalIPsAsStrings() {
        return _addrs;
    }
    /**
     * Single-address counterpart of getAllIPs with its own cache; failed lookups are not stored,
     * so they are retried on every call.
     */
    public static InetAddress getInetAddress(String host) {
        InetAddress _addr = (InetAddress)_cache.get(host);
        if(_addr != null) {
            return _addr;
        }
        try {
            _addr = InetAddress.getByName(host);
            _cache.put(host, _addr);
        }
        catch(UnknownHostException uex) {
            throw new org.omg.CORBA.BAD_PARAM("unable to get address for \"" + host + "\"");
        }
        return _addr;
    }

   /**
    * Static version which given an array of InetAddress objects will
    * return an array of Strings with their dotted decimal values.
    */
    public static String[] getIPsAsStrings(InetAddress[] iaddrs) {
        String ret[] = new String[iaddrs.length];
        for(int i = 0; i < ret.length; i++)
            ret[i] = iaddrs[i].getHostAddress();
        return ret;
    } 
    /**
     * Null again stands for this machine and returns the string array built at startup.
     */
    public static String[] getAllIPsAsStrings(String host) throws org.omg.CORBA.BAD_PARAM {
        if(host == null) {
            return _addrs;
        }
        else {
            return getIPsAsStrings(getAllIPs(host));
        }
    } 
    public static boolean contains(InetAddress array[], InetAddress addr) {
        for(int i = 0; i < array.length; i++)
            if(array[i].equals(addr))
                return true;
            
        return false;
    } 
    public static boolean isLocal(String host) {
        boolean ret = false;
        if(host == null || host.equals("127.0.0.1"))
            return true;
        try {
            host = getInetAddress(host).getHostAddress();
            for(int i = 0; i < _addrs.length; i++)
                if(_addrs[i].equals(host))
                    return true;
        }
        catch(Exception ex) {}
        return ret;
    } 
    public static boolean isMultiHomed() throws org.omg.CORBA.BAD_PARAM {
        return isMultiHomed(null);
    } 
    /**
     * True only when the host, with null meaning this machine, has more than one address; an empty
     * local list from a failed startup gives false.
     */
    public static boolean isMultiHomed(String host) throws org.omg.CORBA.BAD_PARAM {
        return getAllIPs(host).length > 1 ? true : false;
    }
    private static String _addrs[]  = new String[0];
    private static InetAddress _iaddrs[] = new InetAddress[0];

    private static InetAddress _local;
    private static InetAddress _lhost;
    private static final Hashtable _cache = new Hashtable(); 
    private static final Hashtable _array = new Hashtable(); 

    private final static boolean _debug = false;

    static {
        // Runs once at class load: the loopback address is cached first, then the local host name
        // is resolved through getAllIPs, which also stores the result in _array. Exceptions are
        // swallowed, leaving whatever had been assigned so far.
        try {
            _local = getInetAddress("127.0.0.1");
            _lhost = InetAddress.getLocalHost();
            _iaddrs = getAllIPs(_lhost.getHostName());
            _addrs = new String[_iaddrs.length];
            for(int i = 0; i < _iaddrs.length; i++)
                _addrs[i] = _iaddrs[i].getHostAddress();
        }
        catch(Exception ex) {
        }
    }
}
