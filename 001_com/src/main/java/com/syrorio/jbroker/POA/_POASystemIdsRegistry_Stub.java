/*
 * Client side of the same call. getNextSystemId either calls a servant in this process or marshals
 * the server id and POA port as two CORBA longs and reads back a long long. Both paths report
 * failures as RemoteException subclasses, and __ids names the one interface the stub claims.
 */
package com.syrorio.jbroker.POA;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class _POASystemIdsRegistry_Stub extends Stub implements POASystemIdsRegistry {
    
    private static final String[] __ids = {
        "RMI:com.syrorio.jbroker.POA.POASystemIdsRegistry:0000000000000000"
        
    };
    
    public String[] _ids() {
        return __ids;
    }
    
    public long getNextSystemId(int serverId, int poaPort) throws java.rmi.RemoteException {
        // When the target lives in this ORB the servant is called directly. A null ServantObject
        // means the local path was declined, and the remote path below runs instead.
        if (Util.isLocal(this)) {
            ServantObject _so = _servant_preinvoke("getNextSystemId", class$com$sssw$jbroker$POA$POASystemIdsRegistry == null ? (class$com$sssw$jbroker$POA$POASystemIdsRegistry = class$("com.syrorio.jbroker.POA.POASystemIdsRegistry")) : class$com$sssw$jbroker$POA$POASystemIdsRegistry);
            if (_so != null) {
                try {
                    POASystemIdsRegistry so = (POASystemIdsRegistry) _so.servant;
                    try {
                        return so.getNextSystemId(serverId, poaPort);
                    } catch (Throwable ex) {
                        // The exception is copied through Util.copyObject to keep by-value
                        // semantics and then wrapped for RMI.
                        Throwable exCopy = (Throwable) Util.copyObject(ex, _orb());
                        throw Util.wrapException(exCopy);
                    }
                    
                } finally {
                    // Always paired with the preinvoke above, even when the servant throws.
                    _servant_postinvoke(_so);
                }
            }
        }    InputStream $in = null;
        try {
            try {
                OutputStream $out = (OutputStream) _request("getNextSystemId", true);
                $out.write_long(serverId);
                $out.write_long(poaPort);
                $in = (InputStream) _invoke($out);
                long $result = $in.read_longlong();
                return $result;
            } catch (ApplicationException ex) {
                $in = (InputStream) ex.getInputStream();
                String id = ex.getId();
                // No user exception is mapped here, so any application reply is reported as
                // UnexpectedException carrying its repository id.
                $in.read_string();
                
                throw new java.rmi.UnexpectedException(id);
                
            } catch (RemarshalException ex) {
                // A remarshal request retries the whole call, which may take the local path this
                // time.
                return getNextSystemId(serverId, poaPort);
                
            } finally {
                _releaseReply($in);
            }
        } catch (SystemException ex) {
            throw Util.mapSystemException(ex);
        }
    }
    
    static Class class$(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    static Class class$com$sssw$jbroker$POA$POASystemIdsRegistry; // cached Class object
}
