/*
 * Discovers a subclass's properties by reflection at construction and then serves the Manageable
 * operations from the resulting tables. The constructor scans the methods declared directly by the
 * runtime class. It keeps public no-argument getXxx methods that either have no setter or are
 * paired with a public void setXxx of the same type, and fills four parallel arrays indexed by
 * property. getProperty and setProperty look a name up in those arrays and invoke the stored
 * Method, wrapping failures in ManageableException. The batch operations call the single-property
 * ones in turn.
 */
package com.syrorio.jbroker.api.admin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * base implementation of a manageable.
 */
public abstract class ManageableBase implements Manageable
{
    private final String _name;
	private final static boolean _debug = false;
    /**
     * Parallel arrays: entry i of _propTypes, _propNames, _getMethods and _setMethods describes
     * one property, and _setMethods[i] is null when that property has no matching setter.
     */
    private final Class[] _propTypes;
    private final String[] _propNames;
    private final Method[] _getMethods;
    private final Method[] _setMethods;
    private final Class _thisClass;
    
    private final static Class[] _setParamTypes = new Class[]{Object.class};    
    /**
     * Maps each primitive type's Class to its wrapper class, so setProperty can check a boxed
     * argument against a primitive setter parameter.
     */
    private final static Hashtable _primClasses = new Hashtable(13);
    
    
    static
    {
        _primClasses.put(Boolean.TYPE, Boolean.class);
        _primClasses.put(Character.TYPE, Character.class);
        _primClasses.put(Double.TYPE, Double.class);
        _primClasses.put(Float.TYPE, Float.class);
        _primClasses.put(Integer.TYPE, Integer.class);
        _primClasses.put(Long.TYPE, Long.class);
        _primClasses.put(Short.TYPE, Short.class);
        _primClasses.put(Byte.TYPE, Byte.class);
    }
    
    public ManageableBase(String name)
	{
        _name = name;

        _thisClass=getClass();
		// getDeclaredMethods returns only methods declared by the concrete subclass, so getters
		// inherited from a superclass, including getName here, become properties only if the
		// subclass redeclares them.
		Method[] mthds = _thisClass.getDeclaredMethods();
        
        // take every public "getXxx" that either has no "setXxx" at all
        // (read-only) or has a matching "setXxx"
        Hashtable getters = new Hashtable(mthds.length);
        for(int i = 0; i < mthds.length; i++)
		{
            if(!isPublic(mthds[i]))
                continue;
            
			String meth = mthds[i].getName();
			Class ret = mthds[i].getReturnType();
			Class[] pmtrs = mthds[i].getParameterTypes();

            boolean getter = false;
            
			// A getter must take no arguments; any return type is accepted, including primitives.
			if(meth.startsWith("get") && pmtrs.length == 0)
			{
                String setter = "set" + meth.substring(3);
                // hasMethod checks only the name, so any public setXxx overload counts as a
                // setter, and the exact signature is then required below.
                if(!hasMethod(mthds, setter))
                    getter = true;
                else
                {
                    // With a setter present, the getter is kept only if setXxx takes exactly the
                    // getter's return type and returns void; e.g. int getPort() next to void
                    // setPort(long) drops Port entirely.
                    if(getMethod(_thisClass, setter, new Class[]{ret}, Void.TYPE) != null)
                        getter = true;
                }
                
                if(getter)
                    getters.put(mthds[i], "");
			}
		}
        
        _propNames = new String[getters.size()];
        _getMethods = new Method[getters.size()];
        _setMethods = new Method[getters.size()];
        _propTypes = new Class[getters.size()];
        
        Enumeration e = getters.keys();
        for(int i = 0; (e.hasMoreElements()); i++)
        {
            _getMethods[i] = (Method)e.nextElement();
            _propTypes[i] = _getMethods[i].getReturnType();
            // The property name is the getter name without its get prefix, with case kept, so
            // getPort yields Port.
            _propNames[i] = _getMethods[i].getName().substring(3);
            // The setter is looked up again here; read-only properties get null, which setProperty
            // and isWritable use to tell that they cannot be written.
            _setMethods[i] = getMethod(_thisClass, "set" + _propNames[i], 
                new Class[]{_propTypes[i]}, Void.TYPE);
        }
            
	}
    
    
    private static boolean isPublic(Method method)
    {
        return Modifier.isPublic(method.getModifiers());
    }
    
    /**
     * Looks up a method with exactly these parameter types declared on clas; it returns null when
     * the method is absent, has another return type or is not public, since lookup exceptions are
     * swallowed.
     */
    private static Method getMethod(Class clas, String method, Class[] params,
        Class ret)
    {
        Method meth = null;
        
        try
        { 
            meth = clas.getDeclaredMethod(method, params);
            
            if(meth.getReturnType()!=ret)
                meth = null;
        }
        catch(Exception e) {}
        
        if(meth != null && isPublic(meth))
            return meth;
        
        return null;
    }
    
    /**
     * True if any public method in meths has this name, whatever its parameters.
     */
    private static boolean hasMethod(Method[] meths, String meth)
    {
        boolean ret = false;
        
        for(int i = 0; i < meths.length; i++)
        {
            if(isPublic(meths[i]) && meths[i].getName().equals(meth))
            {
                ret = true;
                break;
            }
        }
        
        return ret;
    }
    
    
    public String getName()
        throws RemoteException
    {
        return _name;
    }
    
    
    public Object getProperty(String prop)
        throws RemoteException, ManageableException
    {
        // An unknown name raises ManageableException from the private lookup before anything is
        // invoked.
        Method meth = getMethod(prop);

        try
        {
            // A null argument array invokes the no-argument getter; primitive results come back
            // boxed by reflection.
            return meth.invoke(this, null);
        }
        catch(Throwable t)
        {
            // Unwrapping makes the nested detail the getter's own exception rather than the
            // reflection wrapper; access failures and other reflection errors are wrapped as they
            // are.
            if(t instanceof InvocationTargetException)
                t = ((InvocationTargetException)t).getTargetException();
            
            throw new ManageableException("exception getting property \"" +
                prop + "\"", t);
        }
    }
    
    
    public Object[] getProperties(String[] properties)
        throws RemoteException, ManageableException
    {
        // Results line up with the requested names by index; the first failing name throws, and no
        // partial array is returned.
        Object[] data = new Object[properties.length];
        
        for(int i = 0; i < data.length; i++)
            data[i] = getProperty(properties[i]);
        
        return data;
    }
    
    
    public void setProperties(Hashtable properties)
        throws RemoteException, ManageableException
    {
        // Keys must be Strings; entries are applied in Hashtable order, and a failing one stops
        // the loop with earlier ones already set.
        Enumeration e = properties.keys();
        
        for(int i = 0; e.hasMoreElements(); i++)
        {
            String name = (String)e.nextElement();
            setProperty(name, properties.get(name));
        }
    }
    
    
    public void setProperty(String prop, Object value)
        throws RemoteException, ManageableException
    {
        Method meth = setMethod(prop);
        
        if(meth == null)
            throw new ManageableException("property \"" + prop + "\" is not writable");
        
        // The setter was found with a one-element parameter list, so index 0 is its only
        // parameter.
        Class pmtrCls = meth.getParameterTypes()[0];
        
        boolean valid = true;
        // Reference parameters accept the declared type or any subtype; primitive parameters need
        // the matching wrapper.
        if(pmtrCls.isPrimitive())
        {
            // A primitive parameter accepts only its exact wrapper: setPort(int) takes an Integer,
            // while a Long or Short is rejected without conversion. value must be non-null, since
            // its class is read here.
            if(_primClasses.get(pmtrCls)!=value.getClass())
                valid = false;
        }
        else if(!pmtrCls.isAssignableFrom(value.getClass()))
            valid = false;
        
        if(!valid)
            throw new ManageableException("value for property \"" + prop +
                "\" should be of type \"" + pmtrCls.getName() + "\"");
        

        try
        {
            meth.invoke(this, new Object[]{value});
        }
        catch(Throwable t)
        {
            if(t instanceof InvocationTargetException)
                t = ((InvocationTargetException)t).getTargetException();
            
            throw new ManageableException("exception setting property \"" +
                prop + "\"", t);
        }
    }
    
    
	/**
	 * Returns the array built by the constructor, indexed in step with propertyTypes.
	 */
	public String[] propertyNames() 
		throws RemoteException
	{
		return _propNames;
    }
        
	public Class[] propertyTypes() 
		throws RemoteException
    {
		return _propTypes;        
    }

	public Class getPropertyType(String property)
		throws RemoteException, ManageableException
    {
        // Linear search with exact, case-sensitive matching.
        for(int i = 0; i < _propNames.length; i++)
        {
            if(_propNames[i].equals(property))
                return _propTypes[i];
        }
        
        throw new ManageableException("unknown property \"" + property + "\"");
    }
    
	public boolean isWritable(String property)
		throws RemoteException, ManageableException
    {
        // An unknown name throws ManageableException rather than returning false; a known
        // read-only property returns false.
        return (setMethod(property) != null);
    }
    
    
    
    /**
     * Maps a property name to its getter by index; setMethod below does the same for the setter
     * and may return null for read-only properties.
     */
    private final Method getMethod(String name)
        throws ManageableException
    {
        for(int i = 0; i < _propNames.length; i++)
        {
            if(_propNames[i].equals(name))
                return _getMethods[i];
        }
        
        throw new ManageableException("unknown property \"" + name + "\"");
    }
    
    private final Method setMethod(String name)
        throws ManageableException
    {
        for(int i = 0; i < _propNames.length; i++)
        {
            if(_propNames[i].equals(name))
                return _setMethods[i];
        }
        
        throw new ManageableException("unknown property \"" + name + "\"");
    }
}
