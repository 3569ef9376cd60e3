package com.syrorio.jbroker.POA;

import java.util.Enumeration;

import org.omg.PortableServer.POA;

/**
 * Utility class to asynchronously destroy a POA.
 *
 * All work of actually destroying the POA is done in the run() method
 * so that it can be run in a separate thread. The work is synchronized
 * on the POA.
 **/
class POADestroyer implements Runnable {

    private POAImpl _poa;
    private boolean _etherealizeObjects;
    private boolean _waitForCompletion;

    private static final boolean _debug = false;

    /**
     * Construct a POADestroyer that will destroy the POA.
     *
     * Parameters are the same as those that are passed into destroy.
     **/
    POADestroyer(POAImpl poa,
                 boolean etherealize_objects,
                 boolean wait_for_completion) {

        _poa = poa;
        _etherealizeObjects = etherealize_objects;
        _waitForCompletion = wait_for_completion;
    }

    /**
     * Destroy the POA in a single thread.
     **/
    public void run() {

        // The POA's lock is held for the whole destruction. Every child POA is destroyed before
        // this POA's servants are etherealized.
        synchronized (_poa) {
            /*
             * Destroy the children POAs
             */
            Enumeration e = _poa._children.keys();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                // Each child is removed from the table before it is destroyed, with this POA's
                // etherealize and wait flags.
                POA poa = (POA) _poa._children.remove(name);
                poa.destroy(_etherealizeObjects, _waitForCompletion);
            }

            if (_etherealizeObjects) {
                _poa.etherealizeAllServants();
            }
        }
    }
}
