package com.syrorio.jbroker.util;

import java.io.OutputStream;
import java.util.Vector;

/**
 * StreamFactory implementation provides generic
 * methods for creating streams from strings and
 * closing streams.
 */
public interface StreamFactory
{
    /**
     * get a stream from this stream factory
     */
    public OutputStream getStream(String streamName, boolean create);

    /**
     * close a stream from this stream factory
     */
    public void closeStream(String streamName);

    /**
     * @param v (out) provide a vector with name of files opened as a result of this stream factory. Vector v will contain file objects.
     */
    public void		getOpenedFiles(Vector v);
}
