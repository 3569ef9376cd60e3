package org.omg.CORBA;

/**
 * Stands in for the OMG CORBA API interface, which the glassfish-corba-omgapi
 * jar lacks.
 */
public interface PolicyManager extends PolicyManagerOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity
{
}
