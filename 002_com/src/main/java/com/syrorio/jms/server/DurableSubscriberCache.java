/*
 * Keeps an in-memory map of durable topic subscribers, keyed by client id plus subscription name,
 * and keeps it in step with the message store. loadSubscribers rebuilds one destination's
 * subscribers from the store and works out which stored topic messages each still has to receive;
 * addSubscribers can then put them into the map. newDurableConsumer reconnects or creates a
 * subscriber, and removeDurableSubscriber deletes one from both the map and the store. Every
 * method that touches the map synchronizes on this cache, so the map read and the store updates in
 * one call do not interleave with another call.
 */
package com.syrorio.jms.server;

import com.syrorio.jms.core.JMQJMSException;
import com.syrorio.jms.core.SubscriberInfo;
import com.syrorio.jms.store.ConsumerDesc;
import com.syrorio.jms.store.DeliveryDesc;
import com.syrorio.jms.store.DestinationDesc;
import com.syrorio.jms.store.MessageDesc;
import com.syrorio.jms.store.MessageStore;
import com.syrorio.jms.util.KeylongHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import org.omg.CORBA.LongHolder;

/**
 * Implements the store package's interface of the same simple name, so that interface is
 * referenced by its full name.
 */
public final class DurableSubscriberCache implements com.syrorio.jms.store.DurableSubscriberCache
{
    private final MessageStore _store;
    private final MessageBrokerImpl _broker;
    /**
     * Maps DurSubscriberKey to ConsumerDesc, and is only read or changed inside methods
     * synchronized on this cache.
     */
    private final HashMap _subscribers;
    
    private static final boolean _debug = false;

    /**
     * The store reference is taken from the broker once here and kept for the cache's lifetime.
     */
    DurableSubscriberCache(MessageBrokerImpl broker)
    {
        _broker = broker;
        _store = _broker.getMessageStore();
        _subscribers = new HashMap();
    }

    /**
     * Returns null, not an empty array, when the store lists no subscribers for the destination.
     * Otherwise each returned ConsumerDesc has already been handed its pending deliveries through
     * addMessages.
     */
    synchronized public ConsumerDesc[] loadSubscribers(DestinationDesc dd)
        throws JMSException
    {
        ConsumerDesc[] subs = null;
        long[] subscribers = _store.getSubscribers(dd.getName());
        if (subscribers != null && subscribers.length > 0) {
            // Shared by all subscribers of the destination and keyed by message number, it ends up
            // holding one MessageDesc per number, the last one loaded. The second pass hands that
            // instance to every delivery of that number.
            KeylongHashMap messages = new KeylongHashMap();
            subs = _store.getConsumers(subscribers);
            DeliveryDesc[][] ddsArray = new DeliveryDesc[subs.length][];
            for (int i=0; i<subs.length; i++) {
                ConsumerDesc sub = subs[i];
                sub.setDelayQueue(_broker.getDelayQueue());
                LongHolder baseNumberHolder = new LongHolder();
                // Fills baseNumberHolder with the subscriber's stored base and returns the numbers
                // it has already acknowledged. The topic messages on the next line are then
                // fetched from that base.
                long[] ackMsgs = _store.getAckTopicMessages(sub.getNumber(), baseNumberHolder);
                MessageDesc[] new_msgs = _store.getTopicMsgs(dd.getNumber(), baseNumberHolder.value);
                ArrayList newIDs = new ArrayList();
                for (int j=0; j<new_msgs.length; ++j) {
                    messages.put(new_msgs[j].getNumber(), new_msgs[j]);
                    boolean skip = false;
                    // Linear scan of the acknowledged numbers, so the cost grows with the number
                    // of messages times the number of acks.
                    for (int k=0; k<ackMsgs.length; ++k) {
                        if (new_msgs[j].getNumber() == ackMsgs[k]) {
                            skip = true;
                            break;
                        }
                    }
                    // A message is queued only when it is unacknowledged and the subscriber's
                    // selector accepts it.
                    if (skip || !sub.selectorMatches(new_msgs[j])) {
                        continue;
                    }
                    newIDs.add(new DeliveryDesc(sub, new_msgs[j]));
                }
                
                // The stored ack base is raised to the lowest pending message number. For example,
                // base 10 with pending 14, 12 and 17 gives 12. The base is never lowered here, and
                // it is left alone when nothing is pending.
                if (newIDs.size() > 0) {
                    long minid = ((DeliveryDesc)newIDs.get(0)).getMessageNumber();
                    for (int j=1, s=newIDs.size(); j<s; ++j) {
                        long id = ((DeliveryDesc)newIDs.get(j)).getMessageNumber();
                        if (id < minid) {
                            minid = id;
                        }
                    }
                    if (baseNumberHolder.value < minid) {
                        _store.setTopicAckBase(sub.getNumber(), minid);
                    }
                }
                
                // Copies the pending deliveries into an array and marks each one persistent and
                // bound to this subscriber.
                DeliveryDesc[] dss = new DeliveryDesc[newIDs.size()];
                for (int j=0; j<dss.length; ++j) {
                    dss[j] = (DeliveryDesc)newIDs.get(j);
                    dss[j].setConsumerDesc(sub);
                    dss[j].setPersistent();
                }

                ddsArray[i] = dss;
            }
            
            // This second pass runs only after every subscriber has been read. It points each
            // delivery at the shared MessageDesc for its number instead of the instance from its
            // own fetch.
            for (int i=0; i<subs.length; ++i) {
                DeliveryDesc[] dss = ddsArray[i];
                for (int j=0; j<dss.length; ++j) {
                    DeliveryDesc dsj = dss[j];
                    dsj.setMessageDesc((MessageDesc)messages.get(dsj.getMessageNumber()));
                }
                subs[i].addMessages(dss);
            }
        }
        return subs;
    }

    /**
     * An entry whose client id and name match an existing key replaces that entry.
     */
    synchronized public void addSubscribers(ConsumerDesc[] subscribers)
    {
        for (int i=0; i<subscribers.length; ++i) {
            ConsumerDesc sub = subscribers[i];
            DurSubscriberKey dsk = new DurSubscriberKey(sub.getClientId(), sub.getName());
            _subscribers.put(dsk, sub);
        }
    }

    /**
     * True when a subscriber with this client id and name is in the map, whether or not it is
     * connected.
     */
    synchronized public boolean liveSubscriber(String clientId, String name)
    {
        DurSubscriberKey dsk = new DurSubscriberKey(clientId, name);
        return (_subscribers.get(dsk) != null);
    }

    /**
     * There are three cases. A known subscriber that is connected is rejected. A known one that is
     * disconnected is reused and, if its settings differ, updated in place and in the store. An
     * unknown one is created, stored, given acknowledgement records and added to the map.
     */
    synchronized public ConsumerDesc newDurableConsumer(long number, String clientId,
                           String name, DestinationDesc destination, boolean noLocal,
                           String sel, boolean transacted)
        throws JMSException
    {
        ConsumerDesc sub = null;
        DurSubscriberKey dsk = new DurSubscriberKey(clientId, name);
        sub = (ConsumerDesc)_subscribers.get(dsk);                
        if (sub != null && sub.isConnected()) {
            String err2 = "durable subscriber " + name + '/' + clientId + " is already connected";
            throw new JMQJMSException(err2);
        }
        if (sub != null) {
            // When the destination number differs, the subscriber is moved from the old
            // destination's consumers to the new one's.
            if (sub.getDestination().getNumber() != destination.getNumber()) {
                sub.getDestination().removeConsumer(sub);
                destination.addConsumer(sub);
            }                     

            // Any change of destination name, noLocal, transacted flag or selector is written back
            // to the store through updateSubscription.
            if ( !sub.getDestinationName().equals(destination.getName()) 
              || sub.isNoLocal() != noLocal 
              || sub.isTransacted() != transacted 
              || !sub.getSelectorString().equals(sel)) {

                sub.setDestination(destination);
                if ( !sub.getSelectorString().equals(sel) ) {
                    // Its return value is not used, and it runs before the subscriber's selector
                    // is changed.
                    RemoteConnectionImpl.getParsedSelector(sel);
                    sub.changeSelector(sel);
                }
                sub.changeSubscriber(noLocal, transacted);
                _store.updateSubscription(sub);
            } else {
                sub.setDestination(destination);
            }
        } else {
            // The selector goes through getParsedSelector before any ConsumerDesc or store record
            // exists.
            RemoteConnectionImpl.getParsedSelector(sel);
            sub = new ConsumerDesc(number, clientId, name, sel, noLocal, destination.getName(), transacted);
            sub.setDestination(destination);
            sub.setDurableSubscriberCache(this);
            sub.setDelayQueue(_broker.getDelayQueue());
            _store.createSubscription(sub);
            // The broker's next message number is passed to initTopicAcks as this subscriber's
            // starting value for its acknowledgement records.
            long latestbb = _broker.getNextMessageNumber() ;
            _store.initTopicAcks(number, latestbb);
            _subscribers.put(dsk, sub);
        }
       
        return sub;
    }
    
    synchronized public ConsumerDesc getDurableConsumer(String clientId, String subname)
        throws JMSException
    {
        DurSubscriberKey dsk = new DurSubscriberKey(clientId, subname);
        return (ConsumerDesc)_subscribers.get(dsk);
    }

    /**
     * Not synchronized itself; the locking happens in the overload it calls.
     */
    public void removeDurableSubscriber(ConsumerDesc consumer)
        throws JMSException
    {
        removeDurableSubscriber(consumer.getClientId(), consumer.getName());
    }

    /**
     * Returns the removed subscriber's number. A subscriber not in the map is looked up in the
     * store, and InvalidDestinationException is thrown when the store also returns -1. When the
     * subscriber is found either way, its subscription and acknowledgement records are removed
     * from the store and its key from the map.
     */
    synchronized public long removeDurableSubscriber(String clientId, String subname)
        throws JMSException
    {
        long cn = (long)-1;
        DurSubscriberKey dsk = new DurSubscriberKey(clientId, subname);
        ConsumerDesc sub = (ConsumerDesc)_subscribers.get(dsk);
        if ( sub != null ) {
            cn = sub.getNumber();
            sub.getDestination().removeConsumer(sub);
        } else if ((cn = _store.getDurableConsumer(clientId, subname)) == -1) {
            throw new InvalidDestinationException("no such durable subscriber: " + 
                                    clientId + "/" + subname);
        }

        _store.removeSubscription(clientId, subname);
        _store.clearAckTopicMessages(cn);
        _subscribers.remove(dsk);           
        return cn;
    }

    /**
     * Returns the numbers of subscribers whose destination reports state 2 and sets
     * baseNumberHolder to the smallest of their smallestPending values, or to Long.MAX_VALUE if
     * none qualifies. The array is sized for every subscriber in the map, so slots after the last
     * qualifying one stay 0. For example, three subscribers of which one qualifies give {n, 0, 0}.
     */
    synchronized long[] getSubscribers(LongHolder baseNumberHolder)
    {
        Iterator i = _subscribers.values().iterator();
        long[] subs = new long[_subscribers.size()];
        baseNumberHolder.value = Long.MAX_VALUE;
        long bb = 0;
        for (int p=0; i.hasNext(); ) {
            ConsumerDesc sub = (ConsumerDesc)i.next();
            if (sub.getDestination().getState() != 2) {
                continue;
            }
            if ((bb = sub.smallestPending()) < baseNumberHolder.value) {
                baseNumberHolder.value = bb;
            }
            subs[p++] = sub.getNumber();
        }
        return subs;
    }

    /**
     * Linear search over the map values; returns null when no subscriber has that number.
     */
    synchronized ConsumerDesc getSubscriber(long number)
    {
        Iterator i = _subscribers.values().iterator();
        while (i.hasNext()) {
            ConsumerDesc sub = (ConsumerDesc)i.next();
            if (sub.getNumber() == number)
                return sub;
        }
        return null;
    }

    /**
     * Builds a name and client id pair for every subscriber whose destination name equals name,
     * and returns an empty array when none match.
     */
    synchronized SubscriberInfo[] getSubscribers(String name)
    {
        ArrayList list = new ArrayList();
        Iterator i = _subscribers.values().iterator();       
        while (i.hasNext()) {
            ConsumerDesc sub = (ConsumerDesc)i.next();
            if (name.equals(sub.getDestinationName()))
                list.add(new SubscriberInfo(sub.getName(), sub.getClientId()));
        }
        SubscriberInfo[] subInfos = new SubscriberInfo[list.size()];
        return (SubscriberInfo[])list.toArray(subInfos);
    }

    /**
     * Map key made of client id and subscription name. equals can only return true when both
     * fields of the compared key are non-null.
     */
    private final static class DurSubscriberKey
    {
        final private int _hashCode;
        final private String _clientId;
        final private String _subName;

        DurSubscriberKey(String clientId, String name)
        {
            _subName = name;
            _clientId = clientId;
            // The hash is computed once, from the name followed by the client id. Equal keys
            // always hash alike because equals compares both fields.
            _hashCode = ( _subName + _clientId ).hashCode();
        }

        public int hashCode()
        {
            return _hashCode;
        }

        public boolean equals(Object obj)
        {
            boolean result = false;
            // A null or non-key argument, or a null field in the compared key, throws inside the
            // try and leaves the result false.
            try {
                DurSubscriberKey key = (DurSubscriberKey)obj;
                result = (key._clientId.equals(_clientId) && key._subName.equals(_subName));
            } catch (Exception e) {
            }
            return result;
        }
    }
}
