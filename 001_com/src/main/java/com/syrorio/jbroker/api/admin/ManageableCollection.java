/*
 * Extends a manageable with a listing of child names and lookup of a child by name.
 */
package com.syrorio.jbroker.api.admin;

import java.rmi.RemoteException;

public interface ManageableCollection extends Manageable
{
    public String[] list() throws RemoteException;
    
    public Manageable getManageable(String name)
		throws ManageableException, RemoteException;
}
