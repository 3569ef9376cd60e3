/*
 * Keeps an RMI registry's name-to-remote-object map in memory within this process. Every method
 * that touches the map is synchronized on the instance, so bind's check-then-put and list's
 * size-then-fill each see a consistent table.
 */
package com.syrorio.jbroker.naming;

import com.syrorio.jbroker.util.Heartbeat;

import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This is a simple in-memory implementation of an RMI registry.
 */
public class RegistryImpl implements Registry, Heartbeat {

    private Hashtable _bindings = new Hashtable(19);

    public synchronized Remote lookup(String name) throws RemoteException, NotBoundException {
        Remote obj = (Remote) _bindings.get(name);

        if (obj == null) {
            throw new NotBoundException();
        }

        return obj;
    }

    public synchronized void bind(String name, Remote obj) throws RemoteException,
            AlreadyBoundException {

        if ((Remote) _bindings.get(name) != null) {
            throw new AlreadyBoundException();
        }

        _bindings.put(name, obj);
    }

    public synchronized void unbind(String name) throws RemoteException, NotBoundException {
        if ((Remote) _bindings.remove(name) == null) {
            throw new NotBoundException();
        }
    }

    public synchronized void rebind(String name, Remote obj) throws RemoteException {
        // Replaces any existing entry without error; Hashtable throws NullPointerException for a
        // null name or object here and in bind.
        _bindings.put(name, obj);
    }

    public synchronized String[] list() throws RemoteException {

        String[] list = new String[_bindings.size()];
        int i = 0;

        Enumeration keys = _bindings.keys();

        while (keys.hasMoreElements()) {
            // Names come out in the table's enumeration order, which follows no sort.
            list[i++] = (String) keys.nextElement();
        }

        return list;
    }

    public boolean isAlive() throws RemoteException {
        // The heartbeat answers true whenever the call reaches this object.
        return true;
    }
}
