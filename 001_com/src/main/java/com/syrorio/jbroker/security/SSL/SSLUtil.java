package com.syrorio.jbroker.security.SSL;

import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.SSLTaggedComponent;
import com.syrorio.jbroker.GIOP.TaggedComponentList;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.IOR;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.transport.SSL.SSLAddress;
import com.syrorio.jbroker.transport.TcpAddress;

public class SSLUtil {
    private static final boolean _debug = false;

    /**
     * Constructs a single-profile IOR from the given ORB, addresses and object key.
     * If an SSL address is present, the profile carries its SSL tagged component
     * and host name; the TCP port is used only when the component supports no
     * protection, otherwise the port is 0.
     **/
    public static IOR constructIOR(ORB orb, Address[] addrs, byte[] key) {
        int sslPort = 0;
        String sslHost = null;
        // address type 0 is TCP, 1 is SSL
        TcpAddress tcp = (TcpAddress) getAddress(addrs, 0);
        SSLAddress ssl = (SSLAddress) getAddress(addrs, 1);
        TaggedComponentList components = null;
        if (ssl != null) {
            SSLTaggedComponent component = ssl.getComponent();
            components = (new TaggedComponentList(1)).add(component);
            sslPort = (component.supportsNoProtection() ? tcp.getPort() : 0);
            sslHost = ssl.getHostName();
        }
        IOPProfile[] profiles = new IOPProfile[1];
        profiles[0] = new IOPProfile(orb, sslHost, sslPort, key, components);
        return new IOR(orb, null, profiles);
    }

    private static Address getAddress(Address[] addrs, int type) {
        Address result = null;
        for (int i = 0; i < addrs.length; i++)
            if (addrs[i].addressType() == type) {
                result = addrs[i];
                break;
            }
        return result;
    }
}
