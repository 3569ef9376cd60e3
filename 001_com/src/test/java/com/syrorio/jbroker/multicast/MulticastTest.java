/*
 * Tests multicast objects on ORBLite ORBs. Servants joined to one group in two receiving ORBs must
 * each get a oneway call that a third ORB sends once. Two-way requests must be refused before
 * anything is sent. A client-only ORB may make group references but not join a group.
 * loopbackAdapter rebuilds each ORB's multicast adapter on a test UDP port and, for receivers,
 * sets a prepared endpoint into a private field through reflection. Ticker queues each call so the
 * test thread can wait for it.
 */
package com.syrorio.jbroker.multicast;

import static org.junit.Assert.*;

import com.syrorio.jbroker.api.multicast.Group;
import com.syrorio.jbroker.api.multicast.MulticastObject;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.orb.Util;
import com.syrorio.jbroker.transport.MulticastServerEndPoint;
import com.syrorio.jbroker.transport.TcpAddress;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.OBJ_ADAPTER;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.InvokeHandler;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * Multicast objects on the loopback interface only: every group socket joins
 * on lo and the sender sends through lo with TTL 0, so no datagram and no
 * IGMP report leaves this host.
 */
public class MulticastTest {
    static final String GROUP = "239.255.14.14";

    /**
     * Used only for its repository id and as the type createObjref builds a reference for.
     */
    public interface Ticks extends java.rmi.Remote { }

    /** Records each call with the sender that MulticastCurrent names. */
    static final class Ticker extends MulticastObject implements InvokeHandler {
        /**
         * Calls arrive on ORB threads while the test thread polls, so a blocking queue hands them
         * across.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        public String[] _all_interfaces() {
            return new String[] { Util.getObjectRepositoryId(Ticks.class) };
        }

        public OutputStream _invoke(String op, InputStream in, ResponseHandler rh) {
            calls.add(op + " " + in.read_string() + " from "
                    + getCallerAddress().getHostAddress() + ":" + getCallerPort());
            // No reply stream is built; these calls are oneway.
            return null;
        }
    }

    static ORB liteORB(String... args) {
        Properties p = new Properties();
        // The ORBClass property makes the standard ORB.init lookup create an ORBLite ORB.
        p.put("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.ORBLite");
        return (ORB) org.omg.CORBA.ORB.init(args, p);
    }

    static int tcpPort(ORB orb) {
        // The first address is taken to be TCP; its port is also the port the sender's datagrams
        // come from.
        return ((TcpAddress) orb.getAddresses()[0]).getPort();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses, so the
        // field must be declared there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Replaces the ORB's MulticastAdapter (UDP port 2506, TTL 1) by one on
     * udpPort with TTL 0. For a receiver, it gives the adapter beforehand the
     * endpoint it opens on its first export, with the socket's interface set
     * to lo, so that its joins happen on lo and not on the default interface.
     */
    static void loopbackAdapter(ORB orb, int udpPort, boolean receiver) throws Exception {
        // The final byte is the TTL, 0 here; a sender needs nothing beyond this adapter.
        MulticastAdapter adapter = new MulticastAdapter(orb, tcpPort(orb), udpPort,
                orb.getDatagramHandler(), (byte) 0);
        if (!receiver)
            return;
        // The endpoint uses the adapter's UDP port; putting lo on its socket before the adapter
        // uses it makes later group joins go through lo.
        MulticastServerEndPoint ep = new MulticastServerEndPoint(udpPort, orb.getDatagramHandler());
        ((MulticastSocket) field(ep, "_socket")).setNetworkInterface(NetworkInterface.getByName("lo"));
        Field f = MulticastAdapter.class.getDeclaredField("_sendpoint");
        f.setAccessible(true);
        f.set(adapter, ep);
    }

    @Test
    public void onewayReachesEveryJoinedServantAndTwoWayIsRefused() throws Exception {
        int udpPort;
        // A free UDP port comes from binding port 0; the socket is closed so the adapters can use
        // that number.
        try (DatagramSocket d = new DatagramSocket(0)) {
            udpPort = d.getLocalPort();
        }
        InetAddress group = InetAddress.getByName(GROUP);
        ORB a = liteORB("-ORBPort", "0", "-ORBHost", "127.0.0.1");
        ORB b = liteORB("-ORBPort", "0", "-ORBHost", "127.0.0.1");
        ORB sender = liteORB("-ORBPort", "0", "-ORBHost", "127.0.0.1");
        Ticker[] servants = { new Ticker(), new Ticker(), new Ticker() };
        Group ga = null, gb = null;
        try {
            // All three adapters share udpPort, so the two receivers bind the same UDP port, which
            // multicast sockets allow.
            loopbackAdapter(a, udpPort, true);
            loopbackAdapter(b, udpPort, true);
            loopbackAdapter(sender, udpPort, false);
            // two servants in one ORB, one in another: two sockets joined to the group
            ga = Group.createGroup(a, group, "ticks");
            gb = Group.createGroup(b, group, "ticks");
            ga.joinGroup(servants[0]);
            ga.joinGroup(servants[1]);
            gb.joinGroup(servants[2]);

            // The sender makes a reference without joining, so its group holds no servant; the
            // delegate type shows the request will go out by multicast.
            ObjectImpl ref = (ObjectImpl) Group.createGroup(sender, group, "ticks").createObjref(Ticks.class);
            assertTrue(ref._get_delegate() instanceof MOPDelegateImpl);
            // The registry entry at 5 is cast to the multicast quality of service, and its socket
            // is set to lo so the datagram leaves through it.
            MOPQualityOfService qos = (MOPQualityOfService) sender.getQosRegistry().get(5);
            qos.socket().setNetworkInterface(NetworkInterface.getByName("lo"));

            // false asks for no reply, making this a oneway request, for which _invoke returns
            // null.
            OutputStream out = ref._request("tick", false);
            out.write_string("hello");
            assertNull(ref._invoke(out));

            // the sender sends from the UDP port numbered like its ORB's TCP port
            String expected = "tick hello from 127.0.0.1:" + tcpPort(sender);
            // Each servant must receive the identical line, and poll waits up to 10 seconds for
            // each.
            for (Ticker t : servants)
                assertEquals(expected, t.calls.poll(10, TimeUnit.SECONDS));
            assertEquals(1, sender.getORBManageable().getMulticastRequestsSent());
            // ORB a counts one request received although two of its servants were called.
            assertEquals(1, a.getORBManageable().getMulticastRequestsReceived());

            try {
                // Asking for a reply is refused inside _request, before anything is sent, so the
                // sent count stays at 1.
                ref._request("count", true);
                fail("two-way request accepted");
            } catch (BAD_OPERATION e) {
                assertTrue(e.getMessage(), e.getMessage().contains("oneway"));
            }
            assertEquals(1, sender.getORBManageable().getMulticastRequestsSent());
            // The pause gives any stray datagram time to arrive before the queues are checked for
            // emptiness.
            Thread.sleep(200);
            for (Ticker t : servants)
                assertTrue(t.calls.isEmpty());
        } finally {
            // A group is left only if it was created, each servant leaving the group it joined,
            // before the ORBs shut down.
            if (ga != null) {
                ga.leaveGroup(servants[0]);
                ga.leaveGroup(servants[1]);
            }
            if (gb != null)
                gb.leaveGroup(servants[2]);
            a.shutdown(true);
            b.shutdown(true);
            sender.shutdown(true);
        }
    }

    @Test
    public void clientOnlyORBMakesReferencesButJoinsNoGroup() throws Exception {
        // No port or host is given; the ORB is configured only as client-only.
        ORB orb = liteORB("-ORBClientOnly", "true");
        try {
            Group g = Group.createGroup(orb, InetAddress.getByName(GROUP), "ticks");
            assertTrue(((ObjectImpl) g.createObjref(Ticks.class))._get_delegate() instanceof MOPDelegateImpl);
            try {
                g.joinGroup(new Ticker());
                fail("client-only ORB joined a group");
            } catch (OBJ_ADAPTER e) {
                assertTrue(e.getMessage(), e.getMessage().contains("client-only"));
            }
        } finally {
            orb.shutdown(true);
        }
    }
}
