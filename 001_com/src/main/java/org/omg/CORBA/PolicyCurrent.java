package org.omg.CORBA;

/**
 * Stands in for the OMG CORBA API interface, which the glassfish-corba-omgapi
 * jar lacks.
 */
public interface PolicyCurrent extends PolicyCurrentOperations, PolicyManager, Current, org.omg.CORBA.portable.IDLEntity
{
}
