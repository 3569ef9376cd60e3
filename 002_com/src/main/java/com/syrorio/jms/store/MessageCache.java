/*
 * Keeps the memory held by message bodies within a byte budget. Message descriptors register on
 * creation and deregister when finalized. Each is tracked by number through a weak reference in a
 * queue map or a topic map, so tracking never keeps a descriptor alive. When an addition pushes
 * usage over budget, a page-out pass writes bodies not yet stored to the store in one transaction
 * and drops bodies from memory; a descriptor later reloads its body through getMessage. A budget
 * of 0 turns tracking off, and add and remove then do nothing.
 */
package com.syrorio.jms.store;

import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.util.KeylongHashMap;

import java.lang.ref.WeakReference;

public final class MessageCache
{
    private long _size;
    private final long _max;
    private final KeylongHashMap _topic = new KeylongHashMap();
    private final KeylongHashMap _queue = new KeylongHashMap();
    private final MessageStore _store;

    private static final boolean _debug  = false;

    // max number of messages paged out in one pass
    private static final int MAX_PAGEOUT = 40;
    /**
     * Caps the bytes batched for writing in one pass at 1 MiB. The check runs after each message
     * is batched, so a pass can overshoot by one message.
     */
    private static final int MAX_PAGEOUT_BYTES = 1024 * 1024;

    // 0 = unlimited memory
    public MessageCache(MessageStore store, long memory)
    {
        _max = memory;
        _store  = store;
    }


    public long getMaxMemory()
    {
        return _max;
    }

    public long getMemoryLeft()
    {
        // Example: a budget of 1000 with 400 used leaves 600, and an unlimited cache reports
        // Long.MAX_VALUE. The result goes negative while usage exceeds the budget.
        return _max == 0 ? Long.MAX_VALUE : _max - _size;
    }

    public long getMemoryUsed()
    {
        return _size;
    }

    public void addMessage(boolean queue, MessageDesc msgDesc)
    {
        if (_max != 0) {
            synchronized(this) {

                // Usage is counted before paging so the pass sees the new total. The new
                // descriptor is not yet in a map, so its own insertion never pages it out.
                _size += msgDesc.getMessageBytes().length;

                if (_max != 0 && _size > _max) {

                    try {
                        // Pages out up to MAX_PAGEOUT queue entries and then topic entries per
                        // pass; if the queue pass throws, the topic pass is skipped.
                        pageOut(true, _queue);
                        pageOut(false, _topic);
                    }
                    catch(Exception ex) {
                        // Undoes this message's count and rethrows unchecked, so the descriptor
                        // constructor that called this fails.
                        _size -= msgDesc.getMessageBytes().length;
                        throw new RuntimeException(ex.getMessage());
                    }
                }
                
                if (queue) {
                    _queue.put(msgDesc.getNumber(), 
                               new WeakReference < MessageDesc > (msgDesc));
                }
                else {
                    _topic.put(msgDesc.getNumber(), 
                               new WeakReference < MessageDesc > (msgDesc));
                }
            }
        }
    }

    public void removeMessage(boolean queue, MessageDesc msgDesc)
    {
        if (_max != 0) {
            synchronized(this) {
                // Usage drops only when the map still held the entry. A descriptor that was paged
                // out was already removed and subtracted, so it is not subtracted twice.
                if (queue && _queue.remove(msgDesc.getNumber()) != null) {
                    _size -= msgDesc.getMessageBytes().length;
                }
                else if (!queue && _topic.remove(msgDesc.getNumber()) != null) {
                    _size -= msgDesc.getMessageBytes().length;
                }
            }
        }
    }

    /**
     * Loads the body from the store's queue or topic messages according to the flag. If the
     * message is absent, it forces a store synchronize and tries once more before failing with a
     * JMSException.
     */
    public synchronized JMQMessage getMessage(boolean queue, long msgNo)
        throws javax.jms.JMSException
    {
        try {
            MessageDesc msgDesc = 
                (queue ? _store.getQueueMsg(msgNo, true) :
                _store.getTopicMsg(msgNo, true));

            if (msgDesc == null) {
                // force a sync and retry
                _store.synchronize();

                msgDesc = (queue ? _store.getQueueMsg(msgNo, true) :
                                    _store.getTopicMsg(msgNo, true));
            }

            if (msgDesc == null) {
                throw new javax.jms.JMSException("failed to page in " + msgNo);
            }

            return (msgDesc.getMessage());

        }
        catch(StoreException ex) {
            throw ex;
        }
    }

    /**
     * Pages out entries from one map. Each live descriptor visited is removed from the map and its
     * length subtracted from usage. Stored descriptors just drop their body; unstored ones are
     * batched and written together.
     */
    private void pageOut(boolean queue, KeylongHashMap msgs)
        throws StoreException
    {
        MessageList msgList = new MessageList(MAX_PAGEOUT);
        KeylongHashMap.Entry entries[] = msgs.entries(MAX_PAGEOUT);
        long size = 0;
        long firstSize = _size;

        for(int x = 0; x < entries.length; x++) {
           
            MessageDesc msgDesc = 
                (MessageDesc) ((WeakReference) entries[x].getValue()).get();

            if (msgDesc != null) {
              // read the length before paging out so the message isn't paged back in
              int length = msgDesc.getMessageBytes().length;

              if (!msgDesc.isStored()) {
                 msgList.addElement(msgDesc);
                 size += length;
              } 
              else {
                 msgDesc.pageOut();
              }

              _size -= length;
              msgs.remove(entries[x].getKey());
 
              // Example: for three unstored 600 KB bodies, batched bytes reach 1.2 MB after the
              // second, which is over the cap. The pass stops, and the third body stays in memory
              // and tracked.
              if (size > MAX_PAGEOUT_BYTES) {
                 break;
              }
           }
        }

        int count = msgList.size();

        if (count > 0) {
           try {
              Transaction txn = _store.getTransaction();

              if (queue)
                 _store.insertQueueMessages(txn, msgList);
              else 
                  _store.insertTopicMessages(txn, msgList);

              // Bodies are dropped only after the commit, so a failed write leaves every batched
              // message in memory.
              txn.commit();
           }
           catch(StoreException ex) {
              // the batched messages stay in memory, so track and count them again
              for(int x = 0; x < count; x++) {
                 MessageDesc msgDesc = msgList.elementAt(x);
                 msgs.put(msgDesc.getNumber(), new WeakReference < MessageDesc > (msgDesc));
              }
              // Restores the batched bytes so usage again matches the tracked set; bytes of stored
              // entries dropped earlier in the pass stay subtracted.
              _size += size;
              throw ex;
           }
        
           for(int x = 0; x < count; x++) {
              MessageDesc msgDesc = msgList.elementAt(x);
              msgDesc.pageOut();
           }
        }
    }
}
