/*
 * Abstract quality-of-service base that records one delegate class, fixed at construction and read
 * through delegateClass.
 */
package com.syrorio.jbroker.orb;

public abstract class QualityOfService
{
    private final Class _delegateClass;

    public QualityOfService(Class delegateClass)
    {
        _delegateClass = delegateClass;
    }

    public final Class delegateClass()
    {
        return _delegateClass;
    }
}
