package com.syrorio.jbroker.GIOP;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A GIOP message answering a request: a Reply or a LocateReply.
 */
public interface Response {

    byte messageType();

    int requestId();

    void write(OutputStream out) throws IOException;

}
