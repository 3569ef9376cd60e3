/*
 * Adds to ManageableBase a registry of child manageables keyed by the name each one reports
 * through getName. Subclasses maintain it with addManageable and removeManageable, while remote
 * clients enumerate names with list and fetch children with getManageable.
 */
package com.syrorio.jbroker.api.admin;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * base implementation for a manageable that will also provide
 * a collection of other manageables.
 */
public class ManageableCollectionBase extends ManageableBase implements ManageableCollection
{
    private final Hashtable _manageables = new Hashtable(7);
    


    public ManageableCollectionBase(String name)
	{
        super(name);
    }
    
    
    public final String[] list() throws RemoteException
    {
        String[] strs = new String[_manageables.size()];
        Enumeration e = _manageables.keys();

        for(int i = 0; i < strs.length; i++)
            strs[i] = (String)e.nextElement();
        
        return strs;
    }
    
    public final Manageable getManageable(String name)
		throws ManageableException, RemoteException
    {
        // An unknown name returns null rather than throwing.
        return (Manageable)_manageables.get(name);
    }
    
    
    protected void addManageable(Manageable manageable)
		throws RemoteException
    {
        String name = manageable.getName();
        
        // A duplicate name raises an Error, not a checked exception.
        if(_manageables.get(name) != null)
            throw new Error("manageable \"" + name + "\" already exists");
        
        _manageables.put(name, manageable);
    }
    
    
    protected boolean removeManageable(Manageable manageable)
		throws RemoteException
    {
        // Removal goes by name, so it drops whatever child is registered under this manageable's
        // name and reports whether one existed.
        return _manageables.remove(manageable.getName()) != null;
    }
}
