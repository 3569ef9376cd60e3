/*
 * Answers the standard operations every CORBA object reference supports, such as _is_a and
 * _non_existent, on behalf of a servant. Operation names map to small integer codes in a static
 * table. isObjRefOperation tests membership, and handleObjRefOperation dispatches on the code,
 * reads arguments from the request and writes the result into a reply it creates.
 */
package com.syrorio.jbroker.orb;

import com.syrorio.jbroker.GIOP.ServerRequest;
import com.syrorio.jbroker.GIOP.ServerResponse;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.rmi.CORBA.Tie;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ObjectImpl;

// Object-specific Operations


public class Operations
{
    public static final String IS_A                  = "_is_a";
    public static final String NON_EXISTENT          = "_non_existent";
    public static final String NOT_EXISTENT          = "_not_existent";
    public static final String GET_INTERFACE         = "_interface";
    public static final String GET_IMPLEMENTATION    = "_implementation";
    public static final String GET_DOMAIN_MGRS       = "_domain_managers";

    static final boolean _debug = false;

    static final String[] _nullIds = new String[0];

    /**
     * Codes here must match the case labels in handleObjRefOperation; _non_existent and
     * _not_existent share one branch.
     */
    static Dictionary _mtable = new Hashtable();

    static
    {
        _mtable.put(IS_A,                 new Integer(0));
        _mtable.put(NON_EXISTENT,         new Integer(1));
        _mtable.put(NOT_EXISTENT,         new Integer(2));
        _mtable.put(GET_INTERFACE,        new Integer(3));
        _mtable.put(GET_IMPLEMENTATION,   new Integer(4));
        _mtable.put(GET_DOMAIN_MGRS,      new Integer(5));
    }

    public static final boolean isObjRefOperation(String opName)
    {
        // opName must be non-empty. Checking the leading underscore first skips the table lookup
        // for ordinary operation names.
        return (opName.charAt(0) == '_' && _mtable.get(opName)!=null);
    }

    public static final ServerResponse handleObjRefOperation(String opName, ServerRequest request, Object servant, String[] ids)
    {
        ServerResponse reply = null;

        // opName must be one isObjRefOperation accepts, because the lookup result is unboxed
        // without a null test.
        switch (((Integer)_mtable.get(opName)).intValue())
        {
            case 0: // _is_a
                {

                    if (servant == null)
                    {
                        throw new OBJECT_NOT_EXIST();
                    }
                    // When no ids are given, a Tie servant supplies the repository ids of its
                    // target object. Any other servant gets the empty list, so _is_a then answers
                    // false for every id.
                    if (ids == null)
                    {
                        if (servant instanceof Tie)
                        {
                            ids = ((ObjectImpl)((Tie)servant).thisObject())._ids();
                        } else
                        {
                            ids = _nullIds;
                        }
                    }
                    // The argument is the repository id the client asks about. The answer is true
                    // if it equals any id in the list, compared as exact strings.
                    String id = request.read_string();
                    boolean isa = false;
                    for(int idno=0; idno < ids.length; idno++)
                    {
                        if (id.equals(ids[idno]))
                        {
                            isa = true;
                        }
                    }
                    reply = (ServerResponse)request.createReply();
                    reply.write_boolean(isa);
                    break;
                }
            case 1: // _non_existent
            case 2: // _not_existent
                reply = (ServerResponse)request.createReply();

                // True means no servant is present, so this reports non-existence instead of
                // throwing OBJECT_NOT_EXIST as _is_a does.
                reply.write_boolean(servant == null);
                break;
            case 3: // _interface
            case 4: // _implementation
            case 5: // _domain_managers
                throw new NO_IMPLEMENT();
            default:
                throw new BAD_OPERATION();
        }
        return reply;
    }
}
