/*
 * Single-method interface through which an object hands out a ClassLoader via
 * _getContextClassLoader.
 */
package com.syrorio.jbroker.orb;

public interface
ClassLoaderProvider {
    public ClassLoader _getContextClassLoader();
}
