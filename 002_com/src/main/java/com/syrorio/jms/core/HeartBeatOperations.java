package com.syrorio.jms.core;

/**
 * Interface definition: HeartBeatOperations.
 */

public interface HeartBeatOperations {

    /**
     * Returns true when the object behind this reference reports itself alive.
     */
    public boolean isAlive();
} // interface HeartBeatOperations
