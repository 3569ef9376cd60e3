package com.syrorio.jbroker.orb;

/**
 * Marker interface for all interceptors.
 */
public interface Interceptor {

}
