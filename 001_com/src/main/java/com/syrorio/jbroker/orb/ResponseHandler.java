/*
 * Receives the raw bytes of each reply message passed on by the request handler.
 */
package com.syrorio.jbroker.orb;

public interface ResponseHandler
{
    void handleResponse(byte[] bytes);
}
