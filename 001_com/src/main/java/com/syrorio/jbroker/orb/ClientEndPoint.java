package com.syrorio.jbroker.orb;

public
interface ClientEndPoint {
    /**
     * Sends the marshaled request and returns the stream holding the reply.
     */
    public
    com.syrorio.jbroker.orb.InputStream invoke( com.syrorio.jbroker.orb.OutputStream request );

    // This identifies if the invoke() method will be executed by the called
    // simply doing a method call, or if a new thread will be started to
    // handle the request.
    public
    boolean switchesThread();

    public
    boolean isConnected();

    public
    interface EndPointKey {
	public ClientEndPoint create();
    }
}
