/*
 * Creates TCP listeners for an ORB and returns the addresses that refer to them. Each ORB keeps a
 * table, held in its slot table, that maps a port to an EndPoints record. The record pairs each
 * local address with the listener serving it. The createServerEndPoints entry points resolve host
 * names to IPs, reject any IP that is not local, reuse listeners already recorded for the port,
 * bind the missing ones and store the record under the port actually bound. shutdown walks the
 * same table and stops every listener it finds there.
 */
package com.syrorio.jbroker.transport;

import com.syrorio.jbroker.api.cluster.ClusterPolicyValue;
import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.jbroker.api.transport.TransportPolicyValue;
import com.syrorio.jbroker.orb.Address;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.ORBProperties;
import com.syrorio.jbroker.orb.ServerEndPoint;
import com.syrorio.jbroker.orb.SlotTable;
import com.syrorio.jbroker.util.Arrays;
import com.syrorio.jbroker.util.InetUtil;
import com.syrorio.jbroker.util.StringUtil;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.omg.CORBA.BAD_PARAM;

/**
 * A TransportManager manages the processes of publishing and resolving addresses.
 * <p>
 * This utility encapsulates the behaviour of how multiple domain names should be
 * interpreted within the context of the server socket interface supported by the Broker.
 * 
 */
public class TransportManager
{
    private static final boolean _debug = false;

    /**
     * Manually create a ServerEndPoint using the provided socket and ORB
     * 
     * @param orb - the ORB using this EndPoint
     * @param serverSocket - the server socket to use for listening on
     * @return usable addresses created by the ServerEndPoint
     */
    public synchronized static Address[] createServerEndPoints(ORB orb, ServerSocket serverSocket)
    {
        // The constructor binds nothing new and starts listening at once. The returned addresses
        // pair every IP that InetUtil.getAllIPs(null) gives with the socket's local port.
        TcpServerEndPoint ep = new TcpServerEndPoint(serverSocket, orb);
        return createAdrresses(InetUtil.getAllIPs(null), ep.listenPort());
    }

    /**
     * Create all server end points for the target ORB
     * 
     * @param orb - the ORB to create end points for
     * @return an array of usable addresses representing all ServerEndPoints associated with the target ORB
     */
    public synchronized static Address[] createServerEndPoints(ORB orb)
    {
        ORBProperties defaultProperties = orb.get_properties();
        String orbHost = defaultProperties.get("ORBHost");
        // The default of 0 equals TcpServerEndPoint.ANY_PORT, so the TCP stack picks the port.
        int orbPort = defaultProperties.getInt("ORBPort", 0);

        String[] hosts;
        if (orbHost == null)
        {
            // A single null host is passed on to InetUtil.getAllIPs(null) for resolution.
            hosts = new String[] { (String)null };
        } else
        {
            // ORBHost may name several hosts, for example "h1,h2" gives two entries, each resolved
            // and checked for being local.
            hosts = StringUtil.tokens(orbHost, ",");
        }

        Address[] addrs = createServerEndPoints(orb, hosts, orbPort);

        if (orbHost != null)
        {
            // report the addresses of the configured hosts
            addrs = TcpAddress.getTcpAddresses(hosts, ((TcpAddress)addrs[0]).getPort());
        }

        return addrs;
    }

    /**
     * Create a TcpAddress corresponding to the target per the ORB
     * 
     * @param host - the host to create an address for
     * @return listening addresses corresponding to the provided host
     * @exception COMM_FAILURE - if unable to create target TCP end points
     */
    private synchronized static Address[] createServerEndPoints(ORB orb, String host, int port)
    {
        return createServerEndPoints(orb, new String[] { host }, port);
    }

    /**
     * Create TcpAddresses corresponding to the targets per the ORB
     * 
     * @param hosts - the hosts to create addresses for
     * @return listening addresses corresponding to the provided hosts
     * @exception COMM_FAILURE - if unable to create target TCP end points
     */
    private synchronized static Address[] createServerEndPoints(ORB orb, String[] hosts, int port)
    {
        Vector inetAddrs = new Vector();
        for (int i = 0; i < hosts.length; i++)
        {
            // One host can resolve to several IPs. Each IP is checked before any listener is
            // created, so one non-local IP makes the whole call fail with BAD_PARAM.
            InetAddress[] ins = InetUtil.getAllIPs(hosts[i]);
            for (int j = 0; j < ins.length; j++)
            {
                inetAddrs.addElement(ins[j]);
                String ip = ins[j].getHostAddress();
                if (!InetUtil.isLocal(ip))
                {
                    throw new BAD_PARAM(
                        "cannot create listener for non local host " + '\"' + ip
                            + '\"');
                }
            }
        }

        InetAddress[] inetAddrArr = new InetAddress[inetAddrs.size()];
        for (int i = 0; i < inetAddrArr.length; i++)
        {
            inetAddrArr[i] = (InetAddress)inetAddrs.elementAt(i);
        }

        Hashtable eps = getEndPointsTable(orb);
        EndPoints endPoints = getEndpoints(eps, port);

        // Nothing is bound when every requested IP already has a listener on this port.
        if (!endPoints.hasServerEndPoints(inetAddrArr))
        {
            // When no listener exists yet and the requested IPs cover every local address, a
            // single listener with a null host serves them all and fills every slot.
            if (!endPoints.hasServerEndPoint() && endPoints.hasAll(inetAddrArr))
            {
                port = createServerEndPoint(orb, endPoints, null, port);
            } else
            {
                // Otherwise each IP without a listener gets its own. The port each bind returns is
                // used for the next one: with port 0, the first bind might pick 40001, and the
                // later binds then ask for 40001.
                for (int i = 0; i < inetAddrArr.length; i++)
                {
                    if (!endPoints.hasServerEndPoint(inetAddrArr[i]))
                    {
                        port = createServerEndPoint(orb, endPoints, inetAddrArr[i], port);
                    }
                }
                // The local interface is bound as well even when it was not requested. It does not
                // appear in the returned addresses.
                if (!InetUtil.contains(inetAddrArr, InetUtil.getLocalInterface()))
                {
                    port = createServerEndPoint(orb, endPoints, InetUtil
                            .getLocalInterface(), port);
                }
            }
        }

        endPoints._port = port;
        // Keying by the bound port lets a later request that names that port reuse the recorded
        // listeners.
        eps.put(new Integer(port), endPoints);

        return createAdrresses(inetAddrArr, port);
    }

    public synchronized static Address[] createServerEndPoints(ORB orb, TransportPolicyValue policyValue)
    {
        // Listeners are created only for the primary addresses. The alternate addresses of a
        // cluster policy are only reported.
        createServerEndPoints(orb, policyValue.getPrimaryAddresses());

        Address[] addrs = null;
        if (policyValue instanceof ClusterPolicyValue)
        {
            ClusterPolicyValue clusterPolicyValue = (ClusterPolicyValue)policyValue;
            // The result lists the primary addresses first, then the alternate ones.
            addrs = 
                (Address[])Arrays.add(
                    TcpAddress.getTcpAddresses(clusterPolicyValue.getPrimaryAddresses()), 
                    TcpAddress.getTcpAddresses(clusterPolicyValue.getAlternateAddresses())
                    );
        } else
        {
            addrs = TcpAddress.getTcpAddresses(policyValue.getPrimaryAddresses());
        }
        return addrs;
    }

    private synchronized static Address[] createServerEndPoints(ORB orb, TCPAddress[] tcpAddrs)
    {
        Address[] rtnAddrs = new Address[0];

        for (int i = 0; i < tcpAddrs.length; i++)
        {
            int port = tcpAddrs[i].getPort();

            boolean found = false;
            // The scan covers only earlier entries, so each distinct port is handled once, at its
            // first occurrence.
            for (int j = 0; j < i; j++)
            {
                if (tcpAddrs[j].getPort() == port)
                {
                    found = true;
                }
            }

            if (!found)
            {
                String[] hosts = new String[0];
                // Collects every host sharing this port. For example, [h1:9000, h2:9001, h3:9000]
                // gives one call for {h1, h3} on 9000 and one for {h2} on 9001.
                for (int j = 0; j < tcpAddrs.length; j++)
                {
                    if (tcpAddrs[j].getPort() == port)
                    {
                        hosts =
                            (String[])Arrays.add(
                                hosts,
                                new String[] { tcpAddrs[j].getHost()});
                    }
                }
                rtnAddrs = 
                    (Address[])Arrays.add(
                        rtnAddrs,
                        createServerEndPoints(orb, hosts, port));
            }
        }

        return rtnAddrs;
    }

    private static Hashtable getEndPointsTable(ORB orb)
    {
        SlotTable slottable = orb.getSlotTable();
        // The table is created on first use and kept in the ORB's slot table under the key that
        // shutdown also reads.
        Hashtable eps = (Hashtable)slottable.get(1245839360);
        if (eps == null)
        {
            eps = new Hashtable(7);
            slottable.put(1245839360, eps);
        }
        return eps;
    }

    private static EndPoints getEndpoints(Hashtable eps, int port)
    {
        EndPoints endPoints = (EndPoints)eps.get(new Integer(port));
        if (endPoints == null)
        {
            endPoints = new EndPoints(port);
        }
        return endPoints;
    }

    private static Address[] createAdrresses(InetAddress[] inets, int port)
    {
        // One address per IP, all sharing the same port.
        Address[] addrs = new Address[inets.length];
        for (int i = 0; i < addrs.length; i++)
        {
            addrs[i] = new TcpAddress(inets[i], port);
        }
        return addrs;
    }

    /**
     * Returns the port the new listener bound, or the port passed in when no listener was created,
     * so callers can chain it into the next bind.
     */
    private static int createServerEndPoint(ORB orb, EndPoints endPoints, InetAddress in, int port)
    {
        TcpServerEndPoint endPoint = null;
        if(in == null)
        {
            endPoint = new TcpServerEndPoint(port, (String) null, orb);
            endPoints.setServerEndPoint(endPoint);
        } else
        {
            // Keeps an existing listener for this address; the port is then returned unchanged.
            if(!endPoints.hasServerEndPoint(in))
            {
                endPoint = new TcpServerEndPoint(port, in.getHostAddress(), orb);
                endPoints.setServerEndPoint(in, endPoint);
            }
        }
        return endPoint == null ? port : endPoint.listenPort();
    }

    public synchronized static void shutdown(ORB orb)
    {
        // Reads the table without creating it, so if no listeners were ever recorded nothing is
        // shut down.
        Hashtable eps = (Hashtable)orb.getSlotTable().get(1245839360);
        Vector v = new Vector();

        if(eps != null)
        {
            for(Enumeration e = eps.elements(); e.hasMoreElements();)
            {
                EndPoints endPoints = (EndPoints)e.nextElement();
                ServerEndPoint endPointsArray[] = endPoints._sendPoints;
                for(int i = 0; i < endPointsArray.length;)
                    v.addElement(endPointsArray[i++]);

            }
        }
        for(int i = 0; i < v.size(); i++)
        {
            ServerEndPoint endPoint = (ServerEndPoint)v.elementAt(i);
            try{
                endPoint.shutdown();
            }catch(Exception e){ }
        }
    }

    /**
     * Two parallel arrays: the listener at _sendPoints[i] serves _addresses[i], and an empty slot
     * means that address has no listener on _port.
     */
    private static class EndPoints
    {

        /**
         * the TCP/IP for which ServerEndPoints are established to serve, each element of this array should have an
         * element of matchine valie @ _sendPoints
         */
        InetAddress _addresses[];
        /**
         * ServerEndPoints created for these particular EndPoints
         */
        ServerEndPoint _sendPoints[];
        int _port;

        EndPoints(int port)
        {
            _port = port;
            // Slot 0 holds the local interface and later slots hold the local IPs. With two local
            // IPs, both arrays have length 3.
            InetAddress addrs[] = InetUtil.getLocalIPs();
            _addresses = new InetAddress[addrs.length + 1];
            _sendPoints = new ServerEndPoint[addrs.length + 1];
            for(int i = 0; i < _addresses.length; i++)
                _addresses[i] = i > 0 ? addrs[i - 1] : InetUtil.getLocalInterface();

        }

        public void setServerEndPoint(InetAddress in, ServerEndPoint endPoint)
        {
            for(int i = 0; i < _sendPoints.length; i++)
            {
                // Only the first slot matching the address is set. An address found in no slot is
                // rejected as not local.
                if (in.equals(_addresses[i]))
                {
                    _sendPoints[i] = endPoint;
                    return;
                }
            }
            throw new BAD_PARAM((new StringBuffer()).append("InetAddress \"").append(in)
                .append("\" is not local").toString());
        }

        public void setServerEndPoint(ServerEndPoint endpoint)
        {
            // A listener bound with no host serves every address, so it fills every slot.
            for(int i = 0; i < _sendPoints.length; i++)
                _sendPoints[i] = endpoint;

        }

        public boolean hasServerEndPoints(InetAddress in[])
        {
            boolean hasAll = true;
            // For an empty array the result stays true. Any non-local address throws BAD_PARAM
            // through the single-address check.
            for(int i = 0; i < in.length; i++)
                hasAll &= hasServerEndPoint(in[i]);

            return hasAll;
        }

        public boolean hasServerEndPoint()
        {
            boolean has = false;
            for(int i = 0; i < _sendPoints.length; i++)
                if(_sendPoints[i] != null)
                    has = true;

            return has;
        }

        /**
         * Returns whether the matching slot holds a listener, and throws BAD_PARAM when the
         * address matches no slot.
         */
        public boolean hasServerEndPoint(InetAddress in)
        {
            for(int i = 0; i < _addresses.length; i++)
                if(in.equals(_addresses[i]))
                    return _sendPoints[i] != null;

            throw new BAD_PARAM((new StringBuffer()).append("InetAddress \"").append(in)
                .append("\" is not local").toString());
        }

        public int serverEndPointCount()
        {
            int count = 0;
            for(int i = 0; i < _sendPoints.length; i++)
                if(_sendPoints[i] != null)
                    count++;

            return count;
        }

        public boolean hasAll(InetAddress[] ins)
        {
            // Requires at least as many requested IPs as local IPs, with slot 0 not counted, and
            // every requested IP found among the slots. With two local IPs, requesting both gives
            // true, and requesting only one gives false.
            boolean hasAll = ins.length >= _addresses.length - 1;
            if(hasAll)
                for(int i = 0; i < ins.length; i++)
                    hasAll &= InetUtil.contains(_addresses, ins[i]);

            return hasAll;
        }

    }

}
