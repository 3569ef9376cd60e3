package org.omg.CORBA;

/**
 * Stands in for the OMG CORBA API interface, which the glassfish-corba-omgapi
 * jar lacks.
 */
public interface PolicyCurrentOperations extends PolicyManagerOperations, CurrentOperations
{
}
