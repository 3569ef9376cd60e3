/*
 * Keeps TypeCodes in insertion order for a CORBA ExceptionList, in a list starting with capacity
 * 3; item and remove turn an ArrayIndexOutOfBoundsException from that list into Bounds, so callers
 * see the CORBA error.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.util.ArrayList;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.TypeCode;

public class ExceptionListImpl extends ExceptionList {
    ArrayList _list;
    ORB _orb;

    ExceptionListImpl(ORB orb) {
        _orb =orb;
        _list =new ArrayList(3);
    }

    /**
     * @return  The # of items in the list
     */
    public int count() {
        return _list.size();
    }

    /**
     * Appends at the end with no duplicate check, so count grows by one per call.
     */
    public void add(TypeCode touse) {
        _list.addElement(touse);
    }

    public TypeCode item(int index) throws Bounds {
        try {
            return (TypeCode)_list.elementAt(index);
        } catch (ArrayIndexOutOfBoundsException arr) {
            throw new Bounds();
        }
    }

    public void remove(int index) throws Bounds {
        try {
            _list.removeElementAt(index);
        } catch (ArrayIndexOutOfBoundsException arr) {
            throw new Bounds();
        }
    }
}
