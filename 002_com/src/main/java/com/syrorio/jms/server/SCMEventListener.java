package com.syrorio.jms.server;

/**
 * Told of the control events of the service control manager.
 *
 * @see SCMEventManager
 */
public interface SCMEventListener
{
    void handleSCMEvent(SCMEvent event);
}
