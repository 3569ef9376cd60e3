/*
 * Serves topics through a naming context that clients cannot modify. resolve first tries names
 * bound directly in this context, such as connection factories added through bind_jms. If that
 * fails, it treats a single kind-less component as a topic name and checks it against the
 * destination cache. list walks the message store's topics, skips names starting with "$", and
 * hands out the first how_many bindings. JMS failures in either method surface as PERSIST_STORE.
 */
package com.syrorio.jms.naming.server;

import com.syrorio.jbroker.naming.BindingIteratorImpl;
import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jms.api.JMQTopic;
import com.syrorio.jms.store.DestinationCache;
import com.syrorio.jms.store.MessageStore;
import com.syrorio.jms.store.TopicDesc;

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
 * Read-only naming context that resolves and lists the topics
 * known to the message store.
 * 
 */

public class TopicNamingContext extends NamingContextBase
{

    //
    // Constructor
    public TopicNamingContext(ORB orb,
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
	    // Any exception from the inherited lookup, NotFound included, is dropped so the store is
	    // consulted next.
	    try {
		org.omg.CORBA.Object obj =
		    super.resolve(name);
		if (obj != null)
		    return obj;
	    } catch (Exception ex) {
		;
	    }
	    // Only one component with an empty kind can name a topic; a two-component name such as
	    // {"a","b"} gives InvalidName.
	    if ((name.length != 1) || (!name[0].kind.equals(""))) {
		throw _invalidName;
	    }
	    
	    String nm = name[0].id;

	    // A "$" prefix hides system topics even when they exist.
	    if (nm.startsWith("$") ||
		(!topicExists(nm))) {
		throw new NotFound(NotFoundReason.missing_node, name);
	    }
	    return JMQTopic.getTopic(nm);
	} catch (JMSException je) {
	    // The message of the JMS exception is carried into the CORBA system exception.
	    throw new PERSIST_STORE(je.getMessage());
	}
    }

    public void list(int how_many,
		     BindingListHolder bl,
		     BindingIteratorHolder bi)
    {
	try {
	    Iterator tIter = _store.getAllTopics();
	    ArrayList tNames = new ArrayList();
    
	    while (tIter.hasNext()) {
		TopicDesc desc = (TopicDesc) tIter.next();
		if (desc.getName().startsWith("$"))  {
		    //
		    // We don't return system topics
		    continue;
		}
		tNames.add(desc.getName());
	    }

	    Binding[] bindings = createBindings(tNames);
    
	    BindingIteratorImpl iter2 = new BindingIteratorImpl(_orb, bindings);
	    bi.value = iter2;
	    // Fills bl with up to how_many bindings; any remainder stays in the iterator.
	    iter2._next_n(how_many, bl);
	    //
	    // The client probably won't call the destroy so we
	    // need to cleanup the node explicitly
	    if (how_many >= bindings.length) {
		// With 3 topics and how_many 5, nothing remains, so the iterator is destroyed and bi
		// returns null.
		bi.value.destroy();
		bi.value = null;
	    }
	}catch (JMSException je) {
	    throw new PERSIST_STORE(je.getMessage());
	}
    }

    /**
     * Each name becomes a single kind-less component bound as an object, in list order.
     */
    private Binding[] createBindings(ArrayList names) {
	Binding[] bindings = new Binding[names.size()];

	for (int i=0; i < bindings.length; i++) {
	    bindings[i] =
		new Binding(new NameComponent[] {
		    new NameComponent((String) names.get(i), "")},
			    BindingType.nobject);
	}
	return bindings;
    }

    private boolean topicExists(String nm)
	throws javax.jms.JMSException
    {
	try {
	    // Only InvalidDestinationException means absent. Other JMSExceptions propagate and become
	    // PERSIST_STORE in resolve.
	    // the cache falls back to the other kind of destination of that name
	    return _destCache.getDestinationDesc(nm, 1).getType() == 1;
	} catch (InvalidDestinationException invde) {
	    return false;
	}
    }

    private final MessageStore	            _store;
    private final DestinationCache          _destCache;

    //
    // Private data
    private final boolean _debug = false;

    /**
     * One shared instance is thrown for every malformed name.
     */
    private static final InvalidName _invalidName = new InvalidName();

}
