package com.syrorio.jbroker.naming;

import org.omg.CosNaming.BindingType;

/*
 * Value stored for a name in the bindings table of a naming context
 */
class BindingValue {

    transient org.omg.CORBA.Object _obj;

    /**
     * _bt says whether _obj is a naming context; path traversal casts _obj to NamingContext only
     * for ncontext.
     */
    BindingType _bt;

    BindingValue(org.omg.CORBA.Object obj, BindingType bt) {
        _obj = obj;
        _bt = bt;
    }
}
