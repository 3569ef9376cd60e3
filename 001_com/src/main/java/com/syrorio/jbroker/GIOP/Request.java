package com.syrorio.jbroker.GIOP;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A GIOP message sent to a server: a Request or a LocateRequest.
 */
public interface Request {

    byte messageType();

    int requestId();

    boolean responseExpected();

    void write(OutputStream out) throws IOException;

}
