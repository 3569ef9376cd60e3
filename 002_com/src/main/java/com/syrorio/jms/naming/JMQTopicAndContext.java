/*
 * JMS topic that also acts as a read-only CORBA naming context and a JNDI Context. CosNaming reads
 * go to a remote context narrowed from the stored IOR once setORB has run. JNDI calls go to the
 * Context given through setJndiContext, and each object they return goes through
 * getObjectInstance. The static helpers detect and undo the CNCtx wrapping around such an object,
 * using reflection on its "_nc" field; JMQObjectFactory calls them too.
 */
package com.syrorio.jms.naming;

import com.syrorio.jbroker.naming.NamingUtil;
import com.syrorio.jms.api.JMQTopic;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExt;
import org.omg.CosNaming.NamingContextExtHelper;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;

public class JMQTopicAndContext extends JMQTopic implements NamingContextExt
{
    /**
     * Stringified IOR of the delegate naming context; unlike the transient fields, it is what a
     * serialized instance carries.
     */
    private String _ncIOR;
    /**
     * Null until setORB runs, so every CosNaming read method needs setORB first, including after
     * deserialization, since the field is transient.
     */
    private transient NamingContextExt _ncObj;
    private transient Context _context;

    /**
     * One shared exception instance is thrown by every CosNaming write method, so the namespace
     * can be read but not changed through this object.
     */
    private static final NO_PERMISSION _readOnly = new NO_PERMISSION("read only namespace");

    private static final String _sunCtx = "com.sun.jndi.cosnaming.CNCtx";

    private static final boolean _debug = false;

    public JMQTopicAndContext(String topicName, String ncIOR)
    {
        super(topicName);

        _ncIOR = ncIOR;
    }

    public String getDelegateIOR()
    {
        return _ncIOR;
    }

    public void setJndiContext(Context ctx)
    {
        _context = ctx;
    }

    /**
     * resolve, list and resolve_str are remote calls on the delegate context.
     */
    public org.omg.CORBA.Object resolve(NameComponent []n)
        throws NotFound, CannotProceed, InvalidName
    {
        return _ncObj.resolve(n);
    }


    public void list(int how_many, BindingListHolder bl, BindingIteratorHolder bi)
    {
        _ncObj.list(how_many, bl, bi);
    }

    // NamingContextExt methods

    public org.omg.CORBA.Object resolve_str(String s)
        throws NotFound, CannotProceed, InvalidName
    {
        return _ncObj.resolve_str(s);
    }


    /**
     * to_string, to_name and to_url are computed locally by NamingUtil and never contact the
     * delegate.
     */
    public String to_string(NameComponent []n)
        throws InvalidName
    {
        return NamingUtil.toString(n);
    }


    public NameComponent [] to_name(String s)
        throws InvalidName
    {
        return NamingUtil.parseNameString(s);
    }

    public String to_url(String s1, String s2)
        throws InvalidAddress, InvalidName
    {
        return NamingUtil.toURL(s1, s2);
    }

    // NamingContext methods


    public void bind(NameComponent []n, org.omg.CORBA.Object obj)
        throws NotFound, CannotProceed, InvalidName, AlreadyBound
    {
        // Every NamingContext write method throws the shared _readOnly exception without
        // contacting the delegate.
        throw _readOnly;
    }


    public void bind_context(NameComponent []n, NamingContext nc)
        throws NotFound, CannotProceed, InvalidName, AlreadyBound
    {
        throw _readOnly;
    }


    public void rebind(NameComponent []n, org.omg.CORBA.Object obj)
        throws NotFound, CannotProceed, InvalidName
    {
        throw _readOnly;
    }


    public void rebind_context(NameComponent []n, NamingContext nc)
        throws NotFound, CannotProceed, InvalidName
    {
        throw _readOnly;
    }


    public void unbind(NameComponent []n)
        throws NotFound, CannotProceed, InvalidName
    {
        throw _readOnly;
    }


    public NamingContext new_context()
    {
        throw _readOnly;
    }


    public NamingContext bind_new_context(NameComponent []n)
        throws NotFound, AlreadyBound, CannotProceed, InvalidName
    {
        throw _readOnly;
    }


    public void destroy()
        throws NotEmpty
    {
        throw _readOnly;
    }

    /**
     * Resolves the stored IOR with the given ORB and narrows it to NamingContextExt. It must run
     * before any CosNaming read, and a later call replaces the delegate.
     */
    public void setORB(ORB orb)
    {
        _ncObj = NamingContextExtHelper.narrow(orb.string_to_object(_ncIOR));
    }

    /**
     * Repository ids reported by _ids(), so type checks see this object as a NamingContextExt and
     * a NamingContext.
     */
    private static final String[] __ids = {
        "IDL:omg.org/CosNaming/NamingContextExt:1.0",
        "IDL:omg.org/CosNaming/NamingContext:1.0"
        };

    public String[] _ids()
    {
        return __ids;
    }

    // Javax.naming.Context methods

    public Object lookup(Name n) throws NamingException
    {   return getObjectInstance(_context.lookup(n), _context);   }

    /**
     * Like the Name overload above, results pass through getObjectInstance, so a topic-and-context
     * bound below this context comes back as a JMQTopicAndContext rather than a CNCtx wrapper.
     */
    public Object lookup(String s) throws NamingException
    {   return getObjectInstance(_context.lookup(s), _context);   }

    public void bind(Name name, Object obj)
        throws NamingException
    {   _context.bind(name,obj);    }

    public void bind(String name, Object obj)
        throws NamingException
    {   _context.bind(name,obj);    }


    public void rebind(Name name, Object obj)
            throws NamingException
    {   _context.rebind(name,obj);  }

    public void rebind(String name, Object obj)
            throws NamingException
    {   _context.rebind(name,obj);  }

    public void unbind(Name name) throws NamingException
    {   _context.unbind(name); }

    public void unbind(String name) throws NamingException
    {   _context.unbind(name);  }

    public void rename(Name oldName, Name newName)
            throws NamingException
    {   _context.rename(oldName, newName); }


    /**
     * Enumerations from list and listBindings are wrapped so that each Binding object is unwrapped
     * as it is read.
     */
    public NamingEnumeration list(Name name) throws NamingException
    {   return unwrapEnumeration(_context.list(name));    }

    public NamingEnumeration list(String name) throws NamingException
    {   return unwrapEnumeration(_context.list(name));    }

    public NamingEnumeration listBindings(Name name) throws NamingException
    {   return unwrapEnumeration(_context.listBindings(name));    }

    public NamingEnumeration listBindings(String name) throws NamingException
    {   return unwrapEnumeration(_context.listBindings(name));    }


    public void destroySubcontext(Name name) throws NamingException
    {   _context.destroySubcontext(name);   }

    public void destroySubcontext(String name) throws NamingException
    {   _context.destroySubcontext(name);   }


    /**
     * Created subcontexts are unwrapped too; the cast fails if the unwrapped result is not a
     * Context.
     */
    public Context createSubcontext(Name name) throws NamingException
    {   return (Context) getObjectInstance( _context.createSubcontext(name), _context );  }

    public Context createSubcontext(String name) throws NamingException
    {   return (Context) getObjectInstance( _context.createSubcontext(name), _context ); }

    public Object lookupLink(Name n) throws NamingException
    {   return getObjectInstance( _context.lookupLink(n), _context);   }

    public Object lookupLink(String s) throws NamingException
    {   return getObjectInstance( _context.lookupLink(s), _context);   }

    public NameParser getNameParser(Name name) throws NamingException
    {   return _context.getNameParser(name);  }

    public NameParser getNameParser(String name) throws NamingException
    {   return _context.getNameParser(name);  }


    public Name composeName(Name name, Name prefix) throws NamingException
    {   return _context.composeName(name, prefix);   }

    public String composeName(String name, String prefix) throws NamingException
    {   return _context.composeName(name, prefix);  }


    public Object addToEnvironment(String propName,Object propVal) throws NamingException
    {   return _context.addToEnvironment(propName,propVal);  }

    public Object removeFromEnvironment(String propName) throws NamingException
    {   return _context.removeFromEnvironment(propName);    }

    public Hashtable getEnvironment() throws NamingException
    {   return _context.getEnvironment();   }

    public void close() throws NamingException
    {   _context.close();   }

    public String getNameInNamespace() throws NamingException
    {   return _context.getNameInNamespace();   }



    /**
     * True only when obj is of the same class as ctx and ctx is CNCtx, meaning obj is a CNCtx that
     * may wrap one of these objects.
     */
    public static boolean requiresUnwrap(Object obj, Context ctx)
    {
        Class thisClass = obj.getClass();

        return (ctx.getClass() == thisClass && isSunJndiCosContext(ctx));
    }

    public static boolean isSunJndiCosContext(Context ctx)
    {
        return ctx.getClass().getName().equals(_sunCtx);
    }

    public static ORB getORB(Context ctx)
    {
        ORB orb = null;

        if (isSunJndiCosContext(ctx))
            try
            {
                // Reads the CNCtx "_nc" field and asks that stub for its ORB; any reflection
                // failure is printed and null is returned.
                Field f = ctx.getClass().getDeclaredField("_nc");
                Object o = f.get(ctx);
                orb = ((ObjectImpl)o)._orb();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        return orb;
    }

    public static Object unwrap(Object refOrContext)
    {
        try
        {
            // Reads the wrapper's "_nc" field. If it holds a JMQTopicAndContext, the wrapper
            // becomes its JNDI context and the topic is returned. Otherwise, or on any reflection
            // failure, the wrapper is returned unchanged.
            Class wrapperClass = refOrContext.getClass();
            Field f = wrapperClass.getDeclaredField("_nc");
            Object unwrapped = f.get(refOrContext);

            if ( unwrapped instanceof JMQTopicAndContext)
            {
                JMQTopicAndContext topicAndContext = (JMQTopicAndContext) unwrapped;
                topicAndContext.setJndiContext((javax.naming.Context) refOrContext );
                refOrContext = topicAndContext;
            }
        }
        catch(Exception e)
        {
        }

        return refOrContext;
    }

    /**
     * Static form of the unwrap check: objects that are not CNCtx wrappers are returned as given.
     */
    public static Object getObjectInstance(Object refOrContext, Context ctx )
    {
        if (requiresUnwrap(refOrContext, ctx))
        {
            refOrContext = JMQTopicAndContext.unwrap(refOrContext);
        }

        return refOrContext;
    }

    private final NamingEnumeration unwrapEnumeration(NamingEnumeration enumeration) throws NamingException
    {
        return (NamingEnumeration) new JMQNamingEnumeration(enumeration);
    }

    /**
     * Inner class, so next() can use the enclosing object's _context when unwrapping each Binding.
     */
    private class JMQNamingEnumeration implements NamingEnumeration
    {
        private NamingEnumeration _enum;

        JMQNamingEnumeration(NamingEnumeration in)
        {   _enum = in; }

        public Object next() throws NamingException
        {
            // The Binding is changed in place and then returned, so only its object value differs
            // from the delegate's.
            Binding b = (Binding) _enum.next();
            b.setObject(getObjectInstance(b.getObject(), _context));
            return b;
        }
        public boolean hasMore() throws NamingException
        {   return _enum.hasMore(); }
        public void close() throws NamingException
        {   _enum.close(); }
        /**
         * hasMoreElements and nextElement cannot throw NamingException, so a failure turns into
         * false here and into NoSuchElementException in nextElement.
         */
        public boolean hasMoreElements()
        {
            try
            {
                return hasMore();
            }
            catch(NamingException ignored)
            {

            }
            return false;
        }
        public Object nextElement()
        {
            try
            {
                return next();
            }
            catch(NamingException ignored)
            {

            }
            throw new NoSuchElementException();
        }

        /**
         * Closes the delegate if the caller never did; close errors are ignored.
         */
        protected void finalize()
        {
            try
            {
                _enum.close();
            }
            catch(Exception ignored)
            {

            }
        }
    }

}
