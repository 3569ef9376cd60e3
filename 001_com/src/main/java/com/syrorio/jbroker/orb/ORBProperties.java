/*
 * Wraps a caller-supplied java.util.Properties with typed accessors and names the keys the ORB
 * reads. The wrapped object is kept by reference, so put writes through to the caller's Properties
 * and getProperties returns that same instance. Values are parsed on every read. Booleans accept
 * only a case-insensitive "true", integers go through Integer.decode, and a missing or unparsable
 * integer falls back to the given default. The setters store string forms that the getters parse
 * back.
 */
package com.syrorio.jbroker.orb;

import java.util.Properties;

public class ORBProperties
{

    /**
     * Fully qualified keys used by the standard ORB and RMI-IIOP bootstrap to choose
     * implementation classes and the initial naming host and port.
     */
    public static final String ORB_CLASS = "org.omg.CORBA.ORBClass";
    public static final String SINGLETON_ORB_CLASS = "org.omg.CORBA.ORBSingletonClass";
    public static final String RMI_STUB_CLASS = "javax.rmi.CORBA.StubClass";
    public static final String RMI_UTIL_CLASS = "javax.rmi.CORBA.UtilClass";
    public static final String RMI_PRO_CLASS = "javax.rmi.CORBA.PortableRemoteObjectClass";
    public static final String INITIAL_HOST_LONG = "org.omg.CORBA.ORBInitialHost";
    public static final String INITIAL_PORT_LONG = "org.omg.CORBA.ORBInitialPort";

    /**
     * Class names of this ORB's implementations, usable as values for the class-selection keys
     * above.
     */
    public static final String JBROKER_ORB = "com.syrorio.jbroker.ORB";
    public static final String JBROKER_ORB_LITE = "com.syrorio.jbroker.ORBLite";
    public static final String JBROKER_SINGLETON_ORB = "com.syrorio.jbroker.orb.SingletonORB";
    public static final String JBROKER_RMI_STUB_CLASS = "com.syrorio.jbroker.rmi.StubDelegate";
    public static final String JBROKER_RMI_UTIL_CLASS = "com.syrorio.jbroker.rmi.UtilDelegate";
    public static final String JBROKER_RMI_PRO_CLASS = "com.syrorio.jbroker.rmi.PortableRemoteObjectDelegate";

    /**
     * Short option names without the org.omg.CORBA prefix, passed as property names to the
     * accessors below.
     */
    public static final String HOST = "ORBHost";
    public static final String PORT = "ORBPort";
    public static final String ORB_ID = "ORBId";
    public static final String ORB_DEBUG = "ORBDebug";
    public static final String INITIAL_HOST = "ORBInitialHost";
    public static final String INITIAL_PORT = "ORBInitialPort";
    public static final String INITIAL_URL = "ORBInitRef";
    public static final String DEFAULT_INITIAL_URL = "ORBDefaultInitRef";
    public static final String SERVER_ALIAS = "ORBServerAlias";

    public static final String GATEWAY = "ORBUseGateway";
    public static final String GATEWAY_URL= "ORBGatewayURL";
    public static final String MAX_THREADS = "ORBThreadPoolMax";
    public static final String MAX_THREADS_PER_SOCKET = "ORBThreadPerSocketMax";
    public static final String THREAD_POOL_TIMEOUT = "ORBThreadPoolTimeout";
    public static final String NAMES_DB_DIRECTORY = "ORBNamesDirectory";
    public static final String SET_CONTEXT_LOADER = "ORBSetContextClassLoader";

    public static final String USE_DOORS = "ORBUseDoors";
    public static final String DOORS_MAX_THREADS = "ORBDoorsThreadPoolMax";
    public static final String ENABLE_NO_PROTECTION = "ORBEnableNoProtection";
    public static final String HTTP_TUNNEL_URL = "ORBHttpTunnelURL";
    public static final String DB_DIRECTORY = "ORBDBDirectory";

    public static final String ACTIVATOR = "ORBInsideActivator";
    public static final String MONITOR_IOR = "ORBActivationMonitor";
    public static final String SERVER_ID = "ORBServerId";
    public static final String CLIENT_ONLY = "ORBClientOnly";
    public static final String ORB_DUMP = "ORBDump";
    public static final String ACTIVATOR_PORT = "ORBActivatorPort";
    public static final String TRUST_DOMAIN_ID = "ORBTrustDomainId";
    public static final String ACTIVATION_CONTEXT = "ORBActivationContext";
    public static final String DISABLE_HTTP_TUNNEL = "ORBDisableHttpTunnel";

    Properties _properties;

    /**
     * There is no null check here, so a null props makes every later accessor throw
     * NullPointerException.
     */
    public ORBProperties(Properties props)
    {
        _properties = props;
    }

    public boolean getBoolean(String property)
    {
        return getBoolean(property, false);
    }

    public final boolean getBoolean(String property, boolean defaultVal)
    {
        // Any present value other than "true", in any case, yields false even when defaultVal is
        // true. For example, "yes" or "1" with default true returns false. Only an absent key
        // returns the default.
        boolean success = defaultVal;
        String value = _properties.getProperty(property);
        if (value!=null) success = value.toLowerCase().equals("true");
        return success;
    }

    public static final int getInt(Properties props, String property, int defaultVal)
    {
        // Static variant for callers holding a raw Properties rather than an ORBProperties.
        return getInteger(props, property, new Integer(defaultVal)).intValue();
    }

    public final int getInt(String property, int defaultVal)
    {
        return getInteger(property, new Integer(defaultVal)).intValue();
    }

    public final int getInt(String property)
    {
        // This passes a null default, so the key must be present and decodable. Otherwise intValue
        // is called on null and a NullPointerException results.
        return getInteger(property, null).intValue();
    }

    final Integer getInteger(String property, Integer defaultVal)
    {
        return getInteger(_properties, property, defaultVal);
    }

    private static final Integer getInteger(Properties props, String property, Integer defaultVal)
    {
        String val = props.getProperty(property);
        if (val != null)
            {
                try
                {
                    // Integer.decode accepts signed decimal, hex with 0x, 0X or #, and octal with
                    // a leading zero. So "0x10" and "020" both give 16, while "08" or " 5" fail to
                    // parse.
                    return Integer.decode(val);
                } catch (NumberFormatException e)
                {
                    // A malformed value is treated like a missing one rather than reported to the
                    // caller.
                    return defaultVal;
                }
            } else
            {
                return defaultVal;
            }
    }

    public final String get(String property, String defaultVal)
    {
        String success = _properties.getProperty(property);
        // Only a missing key gives the default; an empty string value is returned as stored.
        if (success==null) return defaultVal;
        return success;
    }

    public final String get(String property)
    {
        return get(property, null);
    }

    public final void put(String property, String val)
    {
        _properties.put(property, val);
    }

    public final void put(String property, int val)
    {
        // Stored as decimal text so that getInt reads it back unchanged.
        _properties.put(property, (new Integer(val)).toString());
    }

    public final void put(String property, boolean val)
    {
        // Stored as "true" or "false", which getBoolean parses back exactly.
        _properties.put(property, (new Boolean(val)).toString());
    }

    public final Properties getProperties()
    {
        return _properties;
    }

    public String toString()
    {
        return _properties.toString();
    }
}
