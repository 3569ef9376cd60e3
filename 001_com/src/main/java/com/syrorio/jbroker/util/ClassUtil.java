package com.syrorio.jbroker.util;

/**
 * Class loading helpers.
 */
public class ClassUtil {
    /** The named class through the context class loader, or null if it can't be loaded. */
    public static Class forName(String name) {
        return forName0(name, null);
    }

    /** The named class through the given loader (the context loader if null). */
    public static Class forName(String name, ClassLoader loader) throws ClassNotFoundException {
        return Class.forName(name, true, (loader == null) ? getContextClassLoader() : loader);
    }

    /** The named class through the given loader, or null if it can't be loaded. */
    public static Class forName0(String name, ClassLoader loader) {
        try {
            return forName(name, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    public static Class loadClassFromContextClassLoader(String name) throws ClassNotFoundException {
        return forName(name, null);
    }

    public static ClassLoader getContextClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return (loader == null) ? ClassLoader.getSystemClassLoader() : loader;
    }
}
