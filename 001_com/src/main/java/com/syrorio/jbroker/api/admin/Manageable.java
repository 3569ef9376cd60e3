/*
 * Declares a remote interface through which a client reads and writes an object's properties by
 * name, singly or in batches, and discovers their names, types and writability; every operation
 * can fail with RemoteException, and those taking property names can also raise
 * ManageableException.
 */
package com.syrorio.jbroker.api.admin;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;

/**
 * a remotely manageable object exposing named, typed properties.
 */
public interface Manageable extends Remote
{
    public String getName() 
        throws RemoteException;
        
	public Class getPropertyType(String property)
		throws RemoteException, ManageableException;
    
	public Object getProperty(String property)
		throws RemoteException, ManageableException;
    
	public void setProperty(String property, Object value) 
		throws RemoteException, ManageableException;
        
	public Object[] getProperties(String[] properties)
		throws RemoteException, ManageableException;
    
	public void setProperties(Hashtable properties)
		throws RemoteException, ManageableException;
        
	public String[] propertyNames() 
		throws RemoteException;
        
	public Class[] propertyTypes() 
		throws RemoteException;
    
	public boolean isWritable(String property) 
		throws RemoteException, ManageableException;
}
