/*
 * Implements a CORBA Context as a table of string property values linked to an optional parent.
 * Values enter as string Anys, or as plain strings through setValue, and are read back as an
 * NVList of new string Anys. A name ending in '*' is a prefix pattern: get_values gathers matches
 * from this context and then up the parent chain, while delete_values removes matches only from
 * this context.
 */
package com.syrorio.jbroker.orb;

import java.util.Enumeration;
import java.util.Hashtable;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_CONTEXT;
import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.Bounds;
import org.omg.CORBA.Context;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;

public class ContextImpl extends org.omg.CORBA.Context
{
    private ORB _orb;
    private String _name;
    private ContextImpl _parent;
    private Hashtable _values = new Hashtable(11);


    // for CORBA::Context

    public ContextImpl(String name, ORB orb)
    {
        _name = name;
        _orb  = orb;
    }

    public String context_name()
    {
        return _name;
    }

    public Context parent(){
        return (Context)_parent;
    }

    public Context create_child(String child_ctx_name)
    {
        ContextImpl child = new ContextImpl(child_ctx_name, _orb);
        // The child keeps a link to this context, but this context keeps no list of its children.
        child._parent = this;
        return (Context)child;
    }

    public void set_one_value(String name,Any propertyValue)
    {
        try {
           // A non-string Any makes extract_string throw BAD_OPERATION, which is reported to the
           // caller as BAD_TYPECODE.
           _values.put(name, propertyValue.extract_string());
        } catch (BAD_OPERATION bex) {
                throw new BAD_TYPECODE("string typecode expected");
        }
    }

    public void set_values(NVList values)
    {
        try {
            // Items are stored one at a time, so if item 3 is not a string, items 0 to 2 are
            // already in the table when BAD_TYPECODE is thrown.
            for (int ii = 0; ii < values.count(); ii++) {
                NamedValue nv = values.item(ii);
                _values.put(nv.name(), nv.value().extract_string());
            }
        } catch (Bounds b) {
             throw new INTERNAL("bounds exception on NVList");
        } catch (BAD_OPERATION bop) {
             throw new BAD_TYPECODE("string typecode expected");
        }
    }

    public void delete_values(String propertyName)
    {
        Object removed = null;
        if (propertyName == null || propertyName.equals("")) {
            throw new BAD_PARAM("empty property string");
        }
        if (propertyName.endsWith("*")) {
            // Strip the '*' to get the prefix, so 'sys*' becomes 'sys'; a bare '*' becomes the
            // empty prefix, which every key starts with.
            propertyName = propertyName.substring(0,propertyName.length()-1);
            // remove all tokens from table that match property
            synchronized (_values) {
                Enumeration e = _values.keys();
                while (e.hasMoreElements()) {
                    String k = (String) e.nextElement();
                    if (k.startsWith(propertyName)) {
                        removed = _values.remove(k);
                   }
                }
            }
        } else {
            removed = _values.remove(propertyName);

        }
        // With a pattern, removed holds the value of the last match, so it stays null only when no
        // key matched.
        if (removed == null) {
            throw new BAD_CONTEXT("property not found");
        }
    }

    public NVList get_values(String startScope, int op_flags, String val)
    {
        if (val == null || val.equals("")) {
            throw new BAD_PARAM("empty property string");
        }
        // create a hashtable for the values.
        Hashtable vhash = new Hashtable(11);

        if (val.endsWith("*")) {
                val = val.substring(0,val.length()-1);
                collectValues(val,op_flags,vhash);
        } else {
            // Without '*', only this context's own table is searched, not its parents.
            Object value = _values.get(val);
            if (value != null) vhash.put(val, value);
        }
        if (vhash.size() == 0 ) {
            throw new BAD_CONTEXT("property not found");
        }
        // look through the values.
        Enumeration keys = vhash.keys();
        NVListImpl nvl = new NVListImpl(_orb, vhash.size());
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Any any = _orb.create_any();
            any.insert_string((String)vhash.get(key));
            nvl.add_value(key, any, 0);
        }


        return nvl;
    }

    private void collectValues(String val, int op_flags, Hashtable vhash)
    {
        synchronized (_values) {
            Enumeration e = _values.keys();
            while (e.hasMoreElements()) {
                   String key = (String) e.nextElement();
                   // Contexts are visited from this one upward, so the first value stored for a
                   // key is the nearest one, and a parent's value for the same key is ignored.
                   if ((key.startsWith(val)) && (vhash.get(key) == null)){
                        vhash.put(key,_values.get(key));
                   }
            }
        }

        // search the parent context too unless the scope is restricted (flag 15)
        if (op_flags != 15 && _parent != null) {
            // Each parent adds its matches to the same vhash, and so on up to the root.
            _parent.collectValues(val,op_flags, vhash);
        }

    }

    /**
     * Returns the live table itself, so changes made through it show up in this context.
     */
    public Hashtable getValues() {return _values;}

    public void setValue(String name, String value) {
           // Stores the string directly, skipping the Any type check done by set_one_value.
           _values.put(name, value);
    }
}
