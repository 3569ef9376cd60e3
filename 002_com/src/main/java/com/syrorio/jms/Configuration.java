/*
 * Interface constants holding fixed integer defaults for the JMS layer. They are compile-time
 * constants, so classes that use them must be recompiled when a value changes.
 * JMQConnectionFactory reads CLIENT_SCAV_TICK as its scavenger tick.
 */
package com.syrorio.jms;

/**
 * Encapsulates default properties for the JMS layer.
 */

public interface Configuration {

    /**
     * Configurable properties.
     */

    int GIOP_BUFFER_SIZE   = 8192;
    int MAX_BULK_MSGS      = 20;
    int SEND_WINDOW        = 1000;
    int MAX_MSGS_BYTES     = 0x1f00;
    int MAX_CONN_THRDS     = 20;

    int THREAD_TIMEOUT     = 300;
    int ACKS_WINDOW        = 1000;
    int MAX_PENDING_ACKS   = 20;
    int MAX_SERVER_PUSH    = 20;

    int SRVR_PUSH_WINDOW   = 100;
    int CLIENT_SCAV_TICK   = 5;
    int SERVER_SCAV_TICK   = 5;
    int CACHE_SCAV_TICK    = 30;
    int CLUSTER_SCAV_TICK  = 60;

    int MAX_ACK_CACHE      = 250;
    int MAX_RE_SELECT      = 250;
}
