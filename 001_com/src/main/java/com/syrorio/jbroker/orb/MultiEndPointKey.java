/*
 * Groups all addresses of one IOP profile into a single client end-point key and builds an end
 * point that fails over among them. Keys compare by their address sets regardless of order, and
 * the hash is the sum of address hashes, so equal keys hash alike. The constructor reads a short
 * policy from a tagged component to set round-robin, read-only or custom selection. create()
 * builds a MultiClientEndPoint holding one end point per selected address, each with a down flag
 * and timestamp. Its invoke() either lets the ORB's custom policy controller choose an address or
 * walks the end points in turn, skipping ones recently marked down.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.GIOP.ClientRequest;
import com.syrorio.jbroker.GIOP.IOPProfile;
import com.syrorio.jbroker.GIOP.ServiceContext;
import com.syrorio.jbroker.GIOP.ServiceContextList;
import com.syrorio.jbroker.GIOP.TaggedComponent;
import com.syrorio.jbroker.api.cluster.CustomPolicyContext;
import com.syrorio.jbroker.api.cluster.CustomPolicyController;
import com.syrorio.jbroker.api.context.ContextCurrent;
import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.jbroker.transport.TcpAddress;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.PrivilegedExceptionAction;

import java.util.Vector;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;

class MultiEndPointKey implements ClientEndPoint.EndPointKey
{
    private ORB _orb;
    private IOPProfile _profile;
    private Address[] _addrs;
    private int _hashCode;
    private String _toString;
    private ClientEndPointFactory _epFactory;
    private boolean _roundRobin;
    private boolean _readOnly;
    private boolean _custom;

    private static final boolean _debug = false;
    
    /**
     * Addresses are read from the profile once, so the hash is summed here; for example, addresses
     * hashing to 10 and 32 give 42 in either order.
     */
    MultiEndPointKey (ORB orb, IOPProfile profile)
    {
        _orb = orb;
        _profile = profile;
        _addrs = profile.getAllAddresses ();
        _epFactory = orb.getClientEndPointFactory ();
        
        int hashCode = 0;
        for (int i = 0; i < _addrs.length; i++) {
            hashCode += _addrs[i].hashCode ();
        }
        _hashCode = hashCode;
        
        TaggedComponent comp =
            profile.getComponent (1330856705);

        // A missing component yields 0, which falls to the default case and leaves all three flags
        // false: plain failover from a fixed starting index.
        short policy = comp != null ? comp.getShortValue (_orb) :
            (short) 0;
        
        // Policy 2 sets read-only and round robin, 1 sets round robin only, 4 sets read-only only
        // and 5 sets custom; any other value sets nothing.
        switch (policy) {
        case 2:
            _readOnly = true;
            // falls through: also round robin
        case 1:
            _roundRobin = true;
            break;
        case 4:
            _readOnly = true;
            break;
        case 5:
            _custom = true;
            break;
        default:
            break;
        }
    }
    
    public int hashCode ()
    {
        return _hashCode;
    }
    
    /**
     * Built on first call under the object's lock and cached; addresses are joined with ", " in
     * array order, such as "a, b", and an empty array gives "".
     */
    public String toString ()
    {
        if (_toString == null) {
            synchronized (this) {
                if (_toString == null) {
                    String result = "";
                    for (int i = 0; i < _addrs.length; i++) {
                        result += _addrs[i].toString ();
                        if (i != _addrs.length - 1) {
                            result += ", ";
                        }
                    }
                    _toString = result;
                }
            }
        }
        return _toString;
    }

    /**
     * Order-insensitive comparison: lengths must match and each of this key's addresses must
     * appear somewhere in the other's array, so [A, B] equals [B, A].
     */
    public final boolean equals (java.lang.Object object)
    {
        if (this == object) {
            return true;
        }
        if (!(object instanceof MultiEndPointKey)) {
            return false;
        }

        MultiEndPointKey other = (MultiEndPointKey)object;
        if (_addrs.length != other._addrs.length) {
            return false;
        }

        for (int i = 0; i < _addrs.length; i++) {
            Address addr = _addrs[i];
            boolean found = false;
            for (int j = 0; j < _addrs.length; j++) {
                if (addr.equals (other._addrs[j])) {
                    found = true;
                    break;
                }
            }
            if (! found) {
                return false;
            }
        }
        return true;
    }

    public ORB getORB () {
        return _orb;
    }
    public ClientEndPoint create () {
        return new MultiClientEndPoint (this);
    }

    /**
     * With no type-1 address, every address is returned as a TCPAddress, reusing the array when it
     * is already of that type. Otherwise type-0 addresses are kept only when the factory reports
     * no-protection enabled and their port is nonzero, all other types are kept, and the original
     * order is preserved.
     */
    private static final
    TCPAddress[] selectAddresses (MultiEndPointKey key)
    {
        Address[] addresses = key._addrs;

        if (!hasSSLAddresses (addresses)) {
            if (addresses instanceof TCPAddress[]) {
                return (TCPAddress[]) addresses;
            }
            
            TCPAddress[] result = new TCPAddress[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                result[i] = (TcpAddress)addresses[i];
            }
            return result;
        }
        else {
            boolean noProtection = key._epFactory.noProtectionEnabled ();
            Vector tmp = new Vector (addresses.length);
            for (int i = 0; i < addresses.length; i++) {
                boolean accept = true;
                if (addresses[i].addressType () == 0) {
                    // plain addresses are only kept when no protection is enabled
                    TcpAddress addr = (TcpAddress)addresses[i];
                    if (!noProtection || addr.getPort () == 0) {
                        accept = false;
                    }
                }
                if (accept) {
                    tmp.addElement (addresses[i]);
                }
            }
            TCPAddress[] selected = new TCPAddress [tmp.size ()];
            for (int i = 0; i < selected.length; i++) {
                selected[i] = (TcpAddress)tmp.elementAt (i);
            }
            return selected;
        }
    }

    /**
     * Stops at the first address of type 1.
     */
    private static boolean hasSSLAddresses (Address[] addresses)
    {
        for (int i = 0; i < addresses.length; i++) {
            if (addresses[i].addressType () == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-address end point plus whether it is marked down and when; isDown and setDown read and
     * write these under the end point's lock, and invoke clears _down after a success.
     */
    private static final class EndPointInfo
    {
        ClientEndPoint _endPoint;
        boolean _down;
        long _downTime;

        EndPointInfo (ClientEndPoint endPoint)
        {
            _endPoint = endPoint;
        }
    }

    private static class MultiClientEndPoint
        implements ClientEndPoint
    {
        final MultiEndPointKey _key;
        int _index;
        final EndPointInfo[] _endPointInfos;
        final TCPAddress[] _addrs;
        final ContextCurrent _contextCurrent;

        /**
         * Creates one end point per selected address through the key's factory, so _endPointInfos
         * and _addrs share indexes.
         */
        MultiClientEndPoint (MultiEndPointKey key)
        {
            _key = key;
            _addrs = selectAddresses (_key);
            _endPointInfos = new EndPointInfo [_addrs.length];
            for (int i = 0; i < _endPointInfos.length; i++) {
                _endPointInfos[i] = new EndPointInfo
                    (_key._epFactory.getEndPoint (_key._profile,
                                                  (Address) _addrs[i],
                                                  false));
            }

            // The starting index comes from the clock, so separate end points tend to start at
            // different addresses; for example, a clock value of 1000 with 3 addresses gives index
            // 1.
            _index = Math.abs ((int)System.currentTimeMillis ()) % _addrs.length;

            // ContextCurrent is resolved under a privileged action; any failure becomes a
            // RuntimeException, so no end point is built without it.
            try {
                _contextCurrent = (ContextCurrent)
                    AccessController.doPrivileged (new PrivilegedExceptionAction ()
                    {
                        public Object _run () throws Exception
                        {
                            return _key._orb.resolve_initial_references ("ContextCurrent");
                        }
                    });
            }
            catch (Exception e) {
                throw new RuntimeException ("context current not found");
            }
        }

        /**
         * Same reference or both null gives true, one null gives false, otherwise arrays must
         * match in length and every byte.
         */
        private static boolean equals (byte[] b1, byte[] b2)
        {
            if (b1 == b2) {
                return true;
            }
            if (b1 == null || b2 == null) {
                return false;
            }
            if (b1.length != b2.length) {
                return false;
            }
            for (int i = 0; i < b1.length; i++) {
                if (b1[i] != b2[i]) {
                    return false;
                }
            }
            return true;
        }
        
        /**
         * Uses the custom controller only when the key's policy is custom and the ORB has a
         * controller; otherwise clears the custom flag and falls through to ordinary failover.
         */
        public InputStream invoke (OutputStream stream)
        {
            CustomPolicyController controller = _key.getORB ().getCustomPolicyController ();
            if (_key._custom && controller != null) {
                CustomPolicyContext context = new CustomPolicyContext ();
                byte[] beforeContext = _contextCurrent.getContext ();
                
                // Each pass asks the controller for an address; after a COMM_FAILURE the exception
                // is stored in the context and the controller is asked again.
                while (true) {
                    TCPAddress address = controller.getAddress (_addrs, context);
                    byte[] afterContext = _contextCurrent.getContext ();
                    // When the thread's context bytes differ from those the request was last
                    // marshalled with, the service context is replaced or removed and the request
                    // remarshalled; beforeContext is updated so remarshalling happens only on a
                    // change.
                    if (! equals (beforeContext, afterContext)) {
                        ClientRequest req = (ClientRequest)stream;
                        ServiceContextList scl = req.header ().serviceContextList ();
                        if (scl == null) {
                            scl = new ServiceContextList ();
                            req.header ().serviceContextList (scl);
                        }
                        if (afterContext == null) {
                            scl.removeContextWithId (1330856706);
                        }
                        else {
                            scl.add (new ServiceContext
                                     (1330856706, afterContext));
                        }
                        // Changed context current, so we must remarshal...
                        //
                        req.remarshal ();
                        beforeContext = afterContext;
                    }
                    try {
                        for (int i = 0; i < _addrs.length; i++) {
                            // Matches either the very same address object or an equal one.
                            if (_addrs[i] == address || _addrs[i].equals (address)) {
                                return getEndPoint (i).invoke (stream);
                            }
                        }
                    }
                    catch (COMM_FAILURE e) {
                        context.setException (e);
                    }
                }
            }
            else {
                // Not using the custom policy controller; clear the
                // custom policy. _roundRobin and _readOnly keep the
                // values set at construction.
                //
                _key._custom = false;
            }
            
            // Makes up to one attempt per end point: the post-increment makes count 1 on the first
            // pass, which getEndPointIndex uses to decide whether to advance.
            int count = 0;
            int index = 0;

            while (count++ < _endPointInfos.length) {
                try {
                    index = getEndPointIndex (count);
                    // A skipped down end point still uses up one of the attempts.
                    if (isDown (index)) {
                        continue;
                    }
                    InputStream result = getEndPoint (index).invoke (stream);
                    _endPointInfos[index]._down = false;
                    return result;
                }
                catch (COMM_FAILURE ex) {
                    setDown (index);
                    // Another address is tried only when the server reported the request not
                    // completed or the key is read-only; otherwise the failure is rethrown at
                    // once.
                    if (ex.completed == CompletionStatus.COMPLETED_NO
                        || _key._readOnly) {
                        continue;
                    }
                    else {
                        // Could have applied and can't know whether
                        // application has completed or not.
                        throw ex;
                    }
                }
            }
            
            // Reached when every attempt was skipped or failed, for example when all 3 end points
            // were marked down within the retry window.
            throw new COMM_FAILURE ("unable to contact any of the addresses: " + _key.toString ());
        }

        /**
         * Retry window for down end points: 30 seconds, 30000 ms.
         */
        private static final int NUM_SEC_RETRY = 30;
        private static final int NUM_MILLI_SEC_RETRY = NUM_SEC_RETRY * 1000;
        
        /**
         * Down only within the window: marked down at t = 1000 ms, it is skipped at t = 20000 ms
         * and tried again at t = 31000 ms.
         */
        private synchronized boolean isDown (int index)
        {
            EndPointInfo eps = _endPointInfos[index];
            return eps._down && System.currentTimeMillis () < (eps._downTime + NUM_MILLI_SEC_RETRY);
        }

        private synchronized void setDown (int index)
        {
            _endPointInfos[index]._down = true;
            _endPointInfos[index]._downTime = System.currentTimeMillis ();
        }
        
        public boolean switchesThread ()
        {
            return true;
        }

        public boolean isConnected ()
        {
            return true;
        }

        private ClientEndPoint getEndPoint (int index)
        {
            return _endPointInfos[index]._endPoint;
        }

        /**
         * The first attempt reuses the current index unless round robin is on; every later attempt
         * advances cyclically. With 3 end points and _index 2 under round robin, count 1 gives 0
         * and count 2 gives 1.
         */
        private synchronized int getEndPointIndex (int count)
        {
            if (count != 1 || _key._roundRobin) {
                if (++_index == _endPointInfos.length) {
                    _index = 0;
                }
            }

            return _index;
        }
        
    }
}
