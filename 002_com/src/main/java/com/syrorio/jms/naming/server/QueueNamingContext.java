package com.syrorio.jms.naming.server;

import com.syrorio.jbroker.naming.BindingIteratorImpl;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jms.api.JMQQueue;
import com.syrorio.jms.store.DestinationCache;
import com.syrorio.jms.store.MessageStore;

import java.util.ArrayList;
import java.util.Iterator;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import org.omg.CORBA.PERSIST_STORE;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;

/**
 * Read-only naming context that resolves and lists the queues
 * known to the message store.
 * 
 */

public class QueueNamingContext extends NamingContextBase
{
    
    //
    // Constructor
    
    public QueueNamingContext(ORB orb,
					MessageStore msgStore,
					DestinationCache destCache)

    {
	super(orb);
	_store = msgStore;
	_destCache = destCache;
    }
    
    //
    // See parent class for documentation
    public org.omg.CORBA.Object resolve(NameComponent[] name) 
	throws NotFound, CannotProceed, InvalidName
    {
	try {
	    // Names bound in this context, such as connection factories, win. Any failure there,
	    // including NotFound, is swallowed and the name is then tried as a queue.
	    try {
		org.omg.CORBA.Object obj =
		    super.resolve(name);
		if (obj != null)
		    return obj;
	    } catch (Exception ex) {
		;
	    }
	
	    // Queues are addressed only by a single component with an empty kind.
	    if ((name.length != 1) || (!name[0].kind.equals(""))) {
		throw _invalidName;
	    }
	    
	    String nm = name[0].id;
	    String subscr = null;

	    // Text after the first '@' is a subscriber part: "orders@sub1" gives queue "orders" with
	    // subscriber "sub1".
	    int atInd = nm.indexOf("@");
	    if (atInd != -1) {
		subscr = nm.substring(atInd + 1);
		nm = nm.substring(0, atInd);
	    }
	    
	    // Names starting with '$' are reported missing, matching their omission from list.
	    if (nm.startsWith("$") ||
		(!queueExists(nm))) {
		throw new NotFound(NotFoundReason.missing_node, name);
	    }
	    return ((subscr == null) ? JMQQueue.getQueue(nm) : 
		    JMQQueue.getQueue(nm, subscr));
	} catch (JMSException je) {
	    throw new PERSIST_STORE(je.getMessage());
	}
    }
    
    public void list(int how_many,
		     BindingListHolder bl,
		     BindingIteratorHolder bi)
    {
	try {
	    ArrayList qN = _store.getAllQueueNames();
	    Iterator iter = qN.iterator();
	    while (iter.hasNext()) {
		if (((String) iter.next()).startsWith("$")) {
		    // The '$' names are removed in place from the list returned by the store.
		    iter.remove();
		}
	    }

	    Binding[] bindings = new Binding[qN.size()];
    
	    for (int i=0; i < bindings.length; i++) {
		bindings[i] =
		    new Binding(new NameComponent[] {
			new NameComponent((String) qN.get(i), "")},
				BindingType.nobject);
	    }
	    BindingIteratorImpl iter2 = new BindingIteratorImpl(_orb, bindings);
	    bi.value = iter2;
	    // The first how_many bindings are returned in bl, and the rest stay in the iterator.
	    iter2._next_n(how_many, bl);
	    //
	    // The client probably won't call the destroy so we
	    // need to cleanup the node explicitly
	    if (how_many >= bindings.length) {
		bi.value.destroy();
		bi.value = null;
	    }
	}catch (JMSException je) {
	    throw new PERSIST_STORE(je.getMessage());
	}
    }

    //
    //Private methods

    //
    // Checks if a queue exists
    //
    // @param  nm   name of the Queue to check for.
    // @return  a bool indicating if the Queue exists.
    // @exception javax.jms.JMSException on error   
    private boolean queueExists(String nm)
	throws javax.jms.JMSException
    {
	try {
	    // Only InvalidDestinationException means absent. Other JMSExceptions propagate and become
	    // PERSIST_STORE in resolve.
	    // the cache falls back to the other kind of destination of that name
	    return _destCache.getDestinationDesc(nm, 0).getType() == 0;
	} catch (InvalidDestinationException invde) {
	    return false;
	}
    }

    //
    // Private data
    //

    //
    // List of exceptions we would want to throw.
    private static final InvalidName _invalidName = new InvalidName();
    private final MessageStore	            _store;
    private final DestinationCache          _destCache;

}
