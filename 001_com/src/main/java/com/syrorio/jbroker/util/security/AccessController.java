package com.syrorio.jbroker.util.security;

import com.syrorio.jbroker.util.ClassUtil;
import com.syrorio.jbroker.util.JavaVMUtil;

/**
 * Bridges to java.security.AccessController. On a VM without Java 2 security, permission checks
 * pass and actions run directly in the caller's context.
 */
public class AccessController {
    
    /*
     * Debugging (should set to false for production).
     */
    private static final boolean _debug = false;
    
    /*
     * Whether we're running with java 2.
     */
    private static final boolean _isJava2 = JavaVMUtil.isPost11();
    
    /*
     * Permission constructor argument types (for reflection).
     */
    private static Class[] _consArgs1 = {
        AccessController.stringClass == null ? (AccessController.stringClass = loadClass("java.lang.String")) : AccessController.stringClass};
    
    /**
     * Parameter types for a (name, actions) permission constructor. stringClass has no
     * initializer, so the class loaded while building _consArgs1 is kept and reused here rather
     * than being reset.
     */
    private static Class[] _consArgs2 = {
        AccessController.stringClass == null ? (AccessController.stringClass = loadClass("java.lang.String")) : AccessController.stringClass,
        AccessController.stringClass == null ? (AccessController.stringClass = loadClass("java.lang.String")) : AccessController.stringClass};
    
    /*
     * Cached java.lang.String class.
     */
    static Class stringClass;
    
    /**
     * Checks whether the specified permission is allowed in the current
     * security context.
     *
     * @param			permission fully qualified name of the permission class
     * @param			name permission name, the semantics of which depends
     *					the specific permission class
     * @exception		SecurityException thrown if the access to the
     *					specified permission is denied
     */
    public static void checkPermission(String permission, String name) throws SecurityException {
        checkPermission(permission, name, null);
    }
    
    /**
     * Checks whether the specified permission is allowed in the current
     * security context.
     *
     * @param			permission fully qualified name of the permission class
     * @param			name permission name, the semantics of which depends
     *					the specific permission class
     * @param			actions permission actions, the semantics of which
     *					depends the specific permission class
     * @exception		SecurityException thrown if the access to the
     *					specified permission is denied
     */
    public static void checkPermission(String permission, String name, String actions) throws SecurityException {
        // Before Java 2 no check is made and the method simply returns.
        if (_isJava2) {
            // Without a security manager every permission is granted, so the reflective lookup is
            // skipped.
            if (System.getSecurityManager() == null) {
                return;
            }
            
            Class permissionCls = ClassUtil.forName(permission);
            
            // An unknown permission class name raises an Error, not a SecurityException.
            if (permissionCls == null) {
                throw new Error("unknown permission " + permission);
            }
            
            Object perm = null;
            
            // A null actions selects the single-String constructor; otherwise the (String, String)
            // constructor is required.
            if (actions == null) {
                try {
                    perm = permissionCls.getConstructor(_consArgs1).newInstance(name);
                } catch (Exception exc) {
                    throw new Error("cannot create permission " + permission + ": " + exc);
                }
            } else {
                try {
                    perm = permissionCls.getConstructor(_consArgs2).newInstance(name, actions);
                } catch (Exception exc) {
                    throw new Error("cannot create permission " + permission + ": " + exc);
                }
            }
            
            // The platform check throws AccessControlException, a SecurityException, when the
            // permission is denied.
            java.security.AccessController.checkPermission((java.security.Permission)perm);
        }
    }
    
    /**
     * Runs the specified jbroker system action with the jbroker system
     * privileges.
     *
     * @param			action jbroker system actions to execute
     *					with jbroker system privileges
     * @return			the object returned by the run method of
     *					the specified jbroker system action
     */
    public static Object doPrivileged(final PrivilegedAction action) {
        if (_isJava2) {
            if (System.getSecurityManager() == null) {
                // With no security manager there is nothing to elevate, so the action runs
                // directly.
                return action._run();
            }
            
            // Checks made inside the action stop at this class's protection domain, so less
            // privileged callers higher on the stack do not cause a denial.
            return java.security.AccessController.doPrivileged(
                new java.security.PrivilegedAction() {
                    public Object run() {
                        return action._run();
                    }
                }
            );
        } else {
            return action._run();
        }
    }
    
    /**
     * Runs the specified jbroker system exception throwing action with
     * the jbroker system privileges.
     *
     * @param			action jbroker system exception throwing action
     *					to execute with jbroker system privileges
     * @return			the object returned by the run method of
     *					the specified jbroker system action
     * @exception		PrivilegedActionException thrown when the
     *					action throws an exception, which is then
     *					returned by PrivilegedActionException.getException()
     */
    public static Object doPrivileged(final PrivilegedExceptionAction action) throws PrivilegedActionException {
        if (_isJava2) {
            if (System.getSecurityManager() == null) {
                try {
                    return action._run();
                } catch (Exception exc) {
                    // Every exception, unchecked ones included, is wrapped on this path.
                    throw new PrivilegedActionException(exc);
                }
            }
            
            try {
                return java.security.AccessController.doPrivileged(
                    new java.security.PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            return action._run();
                        }
                    }
                );
            } catch (java.security.PrivilegedActionException exc) {
                // The platform wraps only checked exceptions. Unchecked ones leave its
                // doPrivileged unwrapped, so here only checked causes arrive in
                // PrivilegedActionException.
                throw new PrivilegedActionException(exc.getException());
            }
        }
        
        // Pre-Java 2 path: runs directly and wraps any exception, as when no security manager is
        // set.
        try {
            return action._run();
        } catch (Exception exc) {
            throw new PrivilegedActionException(exc);
        }
    }
    
    /**
     * Loads the class with the specified name.
     */
    static Class loadClass(String s) {
        // ClassNotFoundException becomes NoClassDefFoundError, so static initializers can call
        // this without handling a checked exception.
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
