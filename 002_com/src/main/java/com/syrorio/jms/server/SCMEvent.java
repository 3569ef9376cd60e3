package com.syrorio.jms.server;

/**
 * A control event from the service control manager, told apart by its number.
 *
 * @see SCMEventManager
 */
public class SCMEvent
{
    private final int _id;

    public SCMEvent(int id)
    {
        _id = id;
    }

    public int getID()
    {
        return _id;
    }
}
