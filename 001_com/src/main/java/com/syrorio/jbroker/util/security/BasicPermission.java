package com.syrorio.jbroker.util.security;

/**
 * Subclasses inherit both a (name) and a (name, actions) constructor, the two shapes
 * AccessController.checkPermission looks up by reflection.
 */
public abstract class BasicPermission extends java.security.BasicPermission {
    
    /**
     * Creates a new BasicPermission with the specified name.
     *
     * @param		name Name of the BasicPermission object being created.
     * @exception	NullPointerException if name is null
     * @exception	IllegalArgumentException if name is empty
     */
    public BasicPermission(String name) {
        super(name);
    }
    
    /**
     * Creates a new BasicPermission object with the specified name. The
     * name is the symbolic name of the BasicPermission, and the actions
     * String is currently unused
     *
     * @param		name Name of the BasicPermission object being created.
     * @param		actions Should be null.
     * @exception	NullPointerException if name is null
     * @exception	IllegalArgumentException if name is empty
     */
    public BasicPermission(String name, String actions) {
        // The actions argument is discarded. The platform superclass always gets null actions.
        super(name, null);
    }
}
