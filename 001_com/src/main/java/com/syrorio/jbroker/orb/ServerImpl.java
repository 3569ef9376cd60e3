/*
 * Remote activation Server for one ORB. It reports the ORB's addresses, gives per-object addresses
 * through the adapter named in an object key, answers liveness checks, and shuts the process down.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.activation.Server;
import com.syrorio.jbroker.util.security.AccessController;
import com.syrorio.jbroker.util.security.actions.SystemExit;

import java.rmi.RemoteException;

import javax.rmi.PortableRemoteObject;

class ServerImpl extends PortableRemoteObject
                 implements Server
{
    ORB _orb;
    Address[] _addresses;

    ServerImpl(ORB o, Address[] addresses) throws RemoteException
    {
        super();
        _orb = o;
        _addresses = addresses;
    }

    public Address[] getAddresses() throws RemoteException
    {
        return _addresses;
    }

    public Address[] getAddresses(byte[] objectKey) throws RemoteException
    {
        // The adapter id is taken from the object key itself, and that adapter chooses the
        // addresses for the key.
        return _orb.getAdapterRegistry().getAdapter(ObjectKey.getAdapterId(objectKey)).getAddresses(objectKey);
    }

    /**
     * Exits the VM with status 0, as a privileged action, even when ORB shutdown fails; the
     * failure is only printed to standard error.
     */
    public void shutdown(boolean force) throws RemoteException
    {
        try
        {
            _orb.shutdown(force);
        } catch (Exception e){
            e.printStackTrace(System.err);
        }
        AccessController.doPrivileged(new SystemExit(0));
    }

    /**
     * Always true, since a remote call that completes already shows the server is running.
     */
    public boolean isAlive() throws RemoteException
    {
        return true;
    }
}
