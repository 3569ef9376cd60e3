/*
 * Keeps an ordered list of context name strings, addressed by zero-based index.
 */
package com.syrorio.jbroker.orb;

import java.util.Vector;

import org.omg.CORBA.Bounds;
import org.omg.CORBA.ContextList;

/**
 * Implementation of the <code>ContextList</code> class.
 *
 * @see org.omg.CORBA.ContextList
 */
public class ContextListImpl extends ContextList {

    private Vector _contextStrings;
    
    public ContextListImpl()
    {
        _contextStrings = new Vector();
    }

    public int count()
    {
        return _contextStrings.size();
    }

    public void add(String ctx)
    {
        _contextStrings.addElement(ctx);
    }

    /**
     * An index outside 0 to count()-1 makes the Vector throw ArrayIndexOutOfBoundsException, which
     * is turned into the CORBA Bounds exception.
     */
    public String item(int index) throws  Bounds
    {
        try
        {
            return (String)_contextStrings.elementAt(index);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            throw new Bounds();
        }
    }

    
    public void remove(int index) throws Bounds
    {
        try
        {
            // Removing shifts every later string down by one, so index 2 then holds what was at 3.
            _contextStrings.removeElementAt(index);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            throw new Bounds();
        }        
    }
}
