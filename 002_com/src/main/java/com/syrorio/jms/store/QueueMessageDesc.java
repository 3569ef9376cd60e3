/*
 * Queue flavour of a message descriptor. Its only change is answering true to isQueueMessage,
 * which sends its cache registration to the queue map and makes reloads of its body use the
 * store's queue messages.
 */
package com.syrorio.jms.store;

import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.core.RemoteConnection;

public final class QueueMessageDesc extends MessageDesc
{

    public QueueMessageDesc(long msgNo, JMQMessage message, 
                            RemoteConnection conn, MessageCache cache)
    {
        super(msgNo, message, conn, cache);
    }

    public QueueMessageDesc(long msgNo, int priority, long timestamp,
                       long expiry, long delay, 
                       boolean persistent, 
                       long destId,
                       byte[] msg, MessageCache cache) {
        super(msgNo, priority, timestamp, expiry, 
              delay, persistent, destId, msg, cache);
    }

    public boolean isQueueMessage()
    {
        return true;
    }
}
