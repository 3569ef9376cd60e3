package com.syrorio.jms.naming.jndi.url;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.ResolveResult;

/**
 * Base class of the URL contexts (queue://..., topic://...). A subclass
 * turns a URL into the object it names in getRootURLContext; lookups go
 * through it. The namespace is read-only: binding, renaming, listing and
 * subcontext operations are not supported.
 */
public abstract class GenericURLContext implements Context
{
    protected Hashtable myEnv;

    public GenericURLContext(Hashtable env)
    {
        // A null environment is allowed by JNDI; the context keeps its own copy.
        myEnv = (env == null) ? new Hashtable() : (Hashtable) env.clone();
    }

    /**
     * Resolves as much of the URL as the scheme handles: the resolved
     * object, and the part of the name still to be looked up in it (empty
     * when the URL names the object itself).
     */
    protected abstract ResolveResult getRootURLContext(String url,
                                                       Hashtable env)
        throws NamingException;

    public Object lookup(String name) throws NamingException
    {
        ResolveResult res = getRootURLContext(name, myEnv);
        Object obj = res.getResolvedObj();
        Name rest = res.getRemainingName();
        if (rest == null || rest.isEmpty()) {
            return obj;
        }
        // the rest of the name is looked up in the resolved context
        Context ctx = (Context) obj;
        try {
            return ctx.lookup(rest);
        } finally {
            ctx.close();
        }
    }

    public Object lookup(Name name) throws NamingException
    {
        return lookup(name.toString());
    }

    // these namespaces hold no links
    public Object lookupLink(String name) throws NamingException
    {
        return lookup(name);
    }

    public Object lookupLink(Name name) throws NamingException
    {
        return lookup(name);
    }

    public void bind(String name, Object obj) throws NamingException
    {
        throw new OperationNotSupportedException("read only namespace");
    }

    public void bind(Name name, Object obj) throws NamingException
    {
        throw new OperationNotSupportedException("read only namespace");
    }

    public void rebind(String name, Object obj) throws NamingException
    {
        throw new OperationNotSupportedException("read only namespace");
    }

    public void rebind(Name name, Object obj) throws NamingException
    {
        throw new OperationNotSupportedException("read only namespace");
    }

    public void unbind(String name) throws NamingException
    {
        throw new OperationNotSupportedException("read only namespace");
    }

    public void unbind(Name name) throws NamingException
    {
        throw new OperationNotSupportedException("read only namespace");
    }

    public void rename(String oldName, String newName) throws NamingException
    {
        throw new OperationNotSupportedException("read only namespace");
    }

    public void rename(Name oldName, Name newName) throws NamingException
    {
        throw new OperationNotSupportedException("read only namespace");
    }

    public NamingEnumeration list(String name) throws NamingException
    {
        throw new OperationNotSupportedException("list not supported");
    }

    public NamingEnumeration list(Name name) throws NamingException
    {
        throw new OperationNotSupportedException("list not supported");
    }

    public NamingEnumeration listBindings(String name) throws NamingException
    {
        throw new OperationNotSupportedException("list not supported");
    }

    public NamingEnumeration listBindings(Name name) throws NamingException
    {
        throw new OperationNotSupportedException("list not supported");
    }

    public void destroySubcontext(String name) throws NamingException
    {
        throw new OperationNotSupportedException("read only namespace");
    }

    public void destroySubcontext(Name name) throws NamingException
    {
        throw new OperationNotSupportedException("read only namespace");
    }

    public Context createSubcontext(String name) throws NamingException
    {
        throw new OperationNotSupportedException("read only namespace");
    }

    public Context createSubcontext(Name name) throws NamingException
    {
        throw new OperationNotSupportedException("read only namespace");
    }

    public NameParser getNameParser(String name) throws NamingException
    {
        throw new OperationNotSupportedException("no name parser");
    }

    public NameParser getNameParser(Name name) throws NamingException
    {
        throw new OperationNotSupportedException("no name parser");
    }

    public String composeName(String name, String prefix)
        throws NamingException
    {
        if (prefix.equals("")) {
            return name;
        }
        if (name.equals("")) {
            return prefix;
        }
        return prefix + "/" + name;
    }

    public Name composeName(Name name, Name prefix) throws NamingException
    {
        Name result = (Name) prefix.clone();
        result.addAll(name);
        return result;
    }

    public Object addToEnvironment(String propName, Object propVal)
        throws NamingException
    {
        return myEnv.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName)
        throws NamingException
    {
        return myEnv.remove(propName);
    }

    public Hashtable getEnvironment() throws NamingException
    {
        return (Hashtable) myEnv.clone();
    }

    public void close() throws NamingException
    {
    }

    // a URL context has no name of its own
    public String getNameInNamespace() throws NamingException
    {
        return "";
    }
}
