package com.syrorio.jms.naming.server;

import com.syrorio.jbroker.naming.NamingContextImpl;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jms.api.JMQConnectionFactory;
import com.syrorio.jms.core.JMQJMSException;
import com.syrorio.jms.store.DestinationCache;
import com.syrorio.jms.store.MessageStore;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.NO_PERMISSION;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;

/**
 * This class is a specialization of the com.syrorio.jbroker.naming.NamingContextImpl
 * interface. It is used as the base class for all the objects in the
 * naming tree.
 * 
 */

public class NamingContextBase extends NamingContextImpl
{

    private static final boolean	_debug		= false;
    /**
     * One shared NO_PERMISSION instance is thrown by every mutating CosNaming operation below, so
     * remote clients cannot change this namespace.
     */
    private static final NO_PERMISSION _readOnly	= new NO_PERMISSION("read only namespace");
    
    public NamingContextBase(ORB orb) 
    {
        super(orb);
    }
    
    //
    // The following are the wrapper methods of the underlying NamingContextImpl.
    // nly the ones that we will allow the client to modify are exposed
    // to the client. All these methods handle JMS name spaces specific
    // operations. NamingUtil also provides a number of helper methods
    // to aid in the parsing of JMS names to convert them to CORBA names
    //
    
    //
    // Binds a name to this context.
    // @param    name   name to bind
    // @param    obj    object to bind to the name
    // @exception  com.syrorio.jms.core.JMQJMSException on error
    protected void bind_jms(String name, org.omg.CORBA.Object obj)
	throws JMQJMSException
    {
	// Server-side binding goes through here. Any failure, such as AlreadyBound, reaches the caller
	// only as the exception class name, e.g.
	// "org.omg.CosNaming.NamingContextPackage.AlreadyBound".
	try {
	    // This must call super.bind, because this class's own bind override always throws.
	    super.bind(to_name(name), obj);
	}catch(Exception ex){
	    // Convert Corba exceptions into the base
	    // exception the user deal with.
	    throw new JMQJMSException(ex.getClass().getName());
	}
    }


    //
    // Binds a name to a naming context in this context.
    // @param    name    name to bind
    // @param    nc      context to bind to the name
    // @exception com.syrorio.jms.core.JMQJMSException on error
    protected void bind_context_jms(String name, NamingContext nc)
	throws JMQJMSException
    {
	try {
	    // This must call super.bind_context, because the override in this class always throws.
	    super.bind_context(to_name(name), nc);
	}catch(Exception ex){
	    // Convert Corba exceptions into the base
	    // exception the user deal with.
	    throw new JMQJMSException(ex.getClass().getName());
	}
    }

    //
    // throws new org.omg.CORBA.NO_PERMISSION()
    public void bind(NameComponent[] name, org.omg.CORBA.Object obj)
	throws NotFound, CannotProceed, InvalidName, AlreadyBound
    {
	// Clients are always refused. Server code binds through bind_jms and bind_context_jms instead.
	throw _readOnly;
    }

    //
    // throws new org.omg.CORBA.NO_PERMISSION()
    public void bind_context(NameComponent[] name, NamingContext nc)
	throws NotFound, CannotProceed, InvalidName, AlreadyBound
    {
	throw _readOnly;
    }

    //
    // throws new org.omg.CORBA.NO_PERMISSION()
    public void rebind(NameComponent[] name, org.omg.CORBA.Object obj)
	throws NotFound, CannotProceed, InvalidName
    {
	throw _readOnly;
    }

    //
    // throws new org.omg.CORBA.NO_PERMISSION()
    public void rebind_context(NameComponent[] name, NamingContext nc)
	throws NotFound, CannotProceed, InvalidName
    {
	throw _readOnly;
    }

    //
    // throws new org.omg.CORBA.NO_PERMISSION()
    public void unbind(NameComponent[] name)
	throws NotFound, CannotProceed, InvalidName
    {
	throw _readOnly;
    }

    //
    // throws new org.omg.CORBA.NO_PERMISSION()
    public NamingContext new_context()
    {
	throw _readOnly;
    }
    
    //
    // throws new org.omg.CORBA.NO_PERMISSION()
    public NamingContext bind_new_context(NameComponent[] name)
	throws NotFound, AlreadyBound, CannotProceed, InvalidName
    {
	throw _readOnly;
    }

    //
    // throws new org.omg.CORBA.NO_PERMISSION()
    public void destroy()
	throws NotEmpty
    {
	// Refused as well, so the queue and topic subcontexts can never be removed by a client.
	throw _readOnly;
    }

    /**
     * Creates the "queue" and "topic" subcontexts over the same store and cache, then binds every
     * factory under its subcontext. Keys must be Strings and values JMQConnectionFactory, or a
     * ClassCastException is thrown. A duplicate or invalid name stops setup with a
     * JMQJMSException, and bindings made before it stay.
     */
    public void setupSystemNameSpace(MessageStore msgStore,
					    DestinationCache destCache,
					    Hashtable topicFactories,
					    Hashtable queueFactories)
	throws JMQJMSException
    {
	QueueNamingContext qnc =
	    new QueueNamingContext((ORB) _orb, msgStore, destCache);
	
	bind_context_jms("queue", qnc);

	TopicNamingContext tnc =
	    new TopicNamingContext((ORB) _orb, msgStore, destCache);

	bind_context_jms("topic", tnc);

	//
	// Now bind all the factories that we create
	Iterator iter = topicFactories.entrySet().iterator();
	while (iter.hasNext()) {
	    Map.Entry entry = (Map.Entry) iter.next();
	    tnc.bind_jms((String) entry.getKey(), (JMQConnectionFactory) entry.getValue());
	}

	iter = queueFactories.entrySet().iterator();
	while (iter.hasNext()) {
	    Map.Entry entry = (Map.Entry) iter.next();
	    qnc.bind_jms((String) entry.getKey(), (JMQConnectionFactory) entry.getValue());
	}
    }

}
