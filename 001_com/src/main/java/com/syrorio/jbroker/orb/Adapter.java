/*
 * Contract every object adapter offers the ORB: turn a request stream into a reply stream, map
 * object keys to an IOR or addresses, recognise local profiles, supply servants for local calls,
 * and run or shut down. Ids from 0 up index AdapterRegistry's array.
 */
package com.syrorio.jbroker.orb;

public
interface Adapter {
    public static final int IIOPLOC_ADAPTER = -2;
    public static final int INS_BOOTSTRAP_ADAPTER = -1;
    public static final int DEFAULT_RMI_ADAPTER = 0;
    public static final int TRANSIENT_POA_ADAPTER = 1;
    public static final int PERSISTENT_POA_ADAPTER = 2;
    public static final int DEFAULT_IDL_ADAPTER = 3;
    public static final int GATEWAY_ADAPTER = 4;
    public static final int MULTICAST_ADAPTER = 5;

    public OutputStream dispatch( InputStream in ) throws LocateException;
    public IOR locate( byte[] key );

    public Address[] getAddresses( byte[] key );
    public boolean isLocal( Profile profile );
    
    public ServantObject getServantObject( byte[] objectKey, String operation, Class clientInterface, boolean locatorRequest );
    
    public void run( boolean parallel );
    public void shutdown( boolean wait_for_completion );
}
