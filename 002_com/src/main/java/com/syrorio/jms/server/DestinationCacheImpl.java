package com.syrorio.jms.server;

import com.syrorio.jms.api.JMQQueue;
import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.store.ConsumerDesc;
import com.syrorio.jms.store.DestinationCache;
import com.syrorio.jms.store.DestinationDesc;
import com.syrorio.jms.store.MessageDesc;
import com.syrorio.jms.store.QueueDesc;
import com.syrorio.jms.store.TopicDesc;
import com.syrorio.jms.util.KeylongHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

/**
 * Caches the broker's destinations by number and by name/type, loading
 * them from the message store on demand.
 */

public final class DestinationCacheImpl implements DestinationCache {
    
    
    private final MessageBrokerImpl _broker;
    
    
    /**
     * Both maps are changed only together, in the synchronized addDestination and
     * removeDestination.
     */
    private final KeylongHashMap   _destinations;  // key:DestinationNumber, value:QueueDesc/TopicDesc
    private final HashMap          _destToNumCache; // key:DestinationCacheKey, value:DestinationDesc
    
    final private static boolean _debug = false;
    
    DestinationCacheImpl(MessageBrokerImpl broker)
    {
		_broker = broker;
		_destToNumCache = new HashMap();
		_destinations = new KeylongHashMap();
    }
    
    
        public int size() {
	return _destinations.size();
    }
    



    
        /**
         * Only queues can be foreign: a queue is foreign when it names a broker other than this
         * one. A null broker name counts as local.
         */
        public boolean isForeign(JMQMessage message)
    throws javax.jms.JMSException
    {
	if (message.isQueue()) {
	    JMQQueue  dest = (JMQQueue)message.getDestination();
	    if (dest.getBrokerName() != null &&
			!_broker.getName().equals(dest.getBrokerName()))
			return true;
	}
	return false;
    }
    
    
   
        public long getDestinationNum(String dname, int dtype) throws JMSException
    {
	return getDestinationDesc(dname, dtype).getNumber();
    }
    
    
    /**
     * Looks the destination up by name and type, loading it from the
     * store and caching it if it isn't cached yet.
     */
    public DestinationDesc getDestinationDesc(String dname, int dtype)
    											throws JMSException {
	//
	// A queue name may carry a broker suffix:
	//
	//	<dest>@<brokerName>
	//
	if (dtype == 0) {
	  // Type 0 is handled as a queue here and below. The name is cut at the first "@", so
	  // "orders@b2" becomes "orders".
	  int idx = dname.indexOf("@");
	  if (idx != -1) dname = dname.substring(0, idx);
	}
	DestinationCacheKey dnamecacheKey = new DestinationCacheKey(dname, dtype);
	// See if we can get the Destination
	DestinationDesc dest;
	synchronized (this) {
	    dest = (DestinationDesc)_destToNumCache.get(dnamecacheKey);
	}
	if (dest == null) {
	    // We need to look in the store for this one.
	    // Try queue
	    dest = (dtype == 0) ? (DestinationDesc)_broker.getMessageStore().getQueue(dname) : null;
	    if (dest == null) {
		// Try topic
		if (dtype != 0) dest = (DestinationDesc)_broker.getMessageStore().getTopic(dname);
		if (dest == null) {
		    // The destination does not exist. Exception
		    throw new InvalidDestinationException(
			"no destination \"" + dname + "\"");
		} else {
		    addDestination(dest);
		}
	    } else {
		addDestination(dest);
	    }
	}
	return dest;
    }
    
    
        public DestinationDesc getDestinationDesc(long destId) throws JMSException {
	return getDestinationDesc(destId, true);
    }
    
    /**
     * All the synchronization in here is dependent on the lock to the DestinationDesc.
     * DO NOT ATTEMPT TO SYNCHRONIZE ON THE this OBJECT.
     */
    public DestinationDesc getDestinationDesc(long destId, boolean loadState)
    									throws JMSException {

		DestinationDesc dest = getDestination(destId);
		if (dest == null) {
		    throw new InvalidDestinationException(
			"no destination #" + destId);
		}
		// Temporary destinations, or a call with loadState false, return without loading state.
		if (!dest.isTemporary() && loadState) {
		    boolean loadingState = false;
		    boolean stateLoaded = false;
		    synchronized (dest.getMonitor()) {
			// States: 0 is not loaded, 1 is loading, 2 is loaded. Only the thread that moves 0 to
			// 1 loads the state; callers that find 1 wait for 2.
			switch (dest.getState()) {
			case 0:
			    // This destination needs to have its state loaded.
			    // When we are done loading state set the state
			    // to loaded.
			    loadingState = true;
			    // The state changes inside the monitor so that two threads can't both claim the
			    // load. The loading itself runs outside the monitor.
			    dest.changeState(1);
			    break;
			case 1:
			    // Someone else must have started loading the
			    // state. We will wait until it is loaded.
			    stateLoaded = true;
			    break;
			default:
			    // Nothing to do.
			    break;
			};
		    }
		    if (stateLoaded) {
			dest.waitForState(2);
		    } else if (loadingState) {
			boolean loaded = false;
			try {
			if (dest.getType() == 0) {
			    QueueDesc qdest = (QueueDesc)dest;
			    synchronized (qdest) {
				Iterator msgs = _broker.getMessageStore().getAllQueueMsgs(
												destId, false /* flushExpired */);
				if (msgs != null) {

					int count = 0;
				    while (msgs.hasNext()) {
				    	count++;
					    qdest.addMessage((MessageDesc)msgs.next());
				    }

				}
			   }
			} else {
			    TopicDesc tdest = (TopicDesc)dest;
			    synchronized (tdest) {
				ConsumerDesc[] subscribers =
				    _broker.getDurableSubscriberCache().loadSubscribers(tdest);
				if (subscribers != null) {
				    for (int i = 0; i < subscribers.length; i++) {
					tdest.addConsumer(subscribers[i]);
				    }


				    // Subscribers are attached to the topic first and then registered with the
				    // durable subscriber cache.
				    _broker.getDurableSubscriberCache().addSubscribers(subscribers);
				}
			    }
			}

			// Now that we've loaded durable state set the state to
			// loaded so other threads can proceed.
			dest.changeState(2);
			loaded = true;
			} finally {
			    // A failed load goes back to not loaded so a later call can load again.
			    if (!loaded) dest.changeState(0);
			}
		    }
		}
		return dest;
    }
    
    
    
    /**
     * Gets the DestinationDesc from the cache, synchronized on this cache.
     */
    private synchronized DestinationDesc getDestination(long id) {
    	return (DestinationDesc)_destinations.get(id);
    }
    
    public synchronized void addDestination(DestinationDesc destination) {
		long num = destination.getNumber();
		_destinations.put(num, destination);
		_destToNumCache.put(new DestinationCacheKey(destination.getName(),
				    destination.getType()), destination);
    }
    
    
    
    public synchronized void removeDestination(DestinationDesc dest) {
		_destinations.remove(dest.getNumber());
		_destToNumCache.remove(new DestinationCacheKey(dest.getName(),
				   dest.getType()));
    }
    
    
    
    /**
     * Returns an iterator over a copy of the cached queues.
     * Removing queues through this iterator doesn't remove them
     * from the cache.
     */
    synchronized
    Iterator
    getQueues()
    {
     	// The copy is taken while holding the cache lock, so later cache changes don't affect the
     	// returned iterator.
     	ArrayList queues = new ArrayList(_destinations.size());
     	Iterator destinations = _destinations.values().iterator();
     	DestinationDesc dd;
     	while (destinations.hasNext()) {
     		dd = (DestinationDesc)destinations.next();
		    if (dd.isQueue()) {
		    	queues.add(dd);
		    }
     	}
     	return queues.iterator();
    }
    /**
     * Key of the name/type cache.
     */
    static final class DestinationCacheKey {
		private final String _name;
		private final int _type;
		DestinationCacheKey(String name, int type) {
		    _name = name;
		    _type = type;
		}
		/**
		 * Hashes on the name only. A queue and a topic with the same name share a hash, and equals
		 * then separates them by type.
		 */
		public int hashCode() {return _name.hashCode();}
		/**
		 * An object of any other class compares unequal.
		 */
		public boolean equals(Object o) {
		    try {
			DestinationCacheKey dck = (DestinationCacheKey)o;
			return (_type == dck._type) && _name.equals(dck._name);
		    }
		    catch (ClassCastException e) {return false;}
		}
    
    }
    
    
} // DestinationCacheImpl
