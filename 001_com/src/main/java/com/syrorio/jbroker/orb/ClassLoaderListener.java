/*
 * Callback taking one ClassLoader through releaseClassLoader; implementers decide what releasing
 * it means.
 */
package com.syrorio.jbroker.orb;

public interface
ClassLoaderListener {
    public void releaseClassLoader( ClassLoader loader );
}
