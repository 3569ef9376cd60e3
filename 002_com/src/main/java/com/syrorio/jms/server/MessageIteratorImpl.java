/*
 * Remote iterator that hands out the messages of one queue matching a selector, in batches bounded
 * by both count and total size. The message list is fetched lazily on the first getMessages call
 * and then consumed by advancing _nMsgs; close drops it and disconnects this object from the ORB.
 */
package com.syrorio.jms.server;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jms.core.JMQMessage;
import com.syrorio.jms.core._MessageIteratorImplBase;
import com.syrorio.jms.store.MessageDesc;
import com.syrorio.jms.store.QueueDesc;

import javax.jms.JMSException;

public class MessageIteratorImpl extends _MessageIteratorImplBase {

  private final static int NOT_INITIALIZED = -1;
  private final String _selector;
  private final QueueDesc _queue;
  private MessageDesc[] _messages;
  /**
   * Index of the next message to return, or NOT_INITIALIZED before the first fetch.
   */
  private int _nMsgs = NOT_INITIALIZED;
  private final ORB _orb;

  MessageIteratorImpl(ORB orb, QueueDesc queue, String selector)  {
    _orb = orb;
    _queue = queue;
    _selector = selector;
  }

  /**
   * A batch stops at maxMsg messages or when the next message would pass maxBytes; sizes 400, 400,
   * 400 with maxBytes 1000 give two messages. An empty array signals the end.
   */
  public JMQMessage[] getMessages(int maxMsg, int maxBytes) throws JMSException {
    if (_nMsgs == NOT_INITIALIZED)  {
      _messages = _queue.getMessageList(_selector);
      _nMsgs = 0;
    }
    if (_nMsgs == _messages.length) {
      return (new JMQMessage[0]);
    }  else  {
      int i = 0;
      int start = _nMsgs;
      while(
        _nMsgs < _messages.length && 
        _messages[_nMsgs].getMessage().size() + i <= maxBytes && 
        _nMsgs - start < maxMsg)  {
        i += _messages[_nMsgs].getMessage().size();
        _nMsgs++;
      }
      // always return at least one message
      if (_nMsgs == start) 
        _nMsgs++; 
      // Because of the forced step, a first message larger than maxBytes is still returned alone,
      // so the iterator cannot stall.
      JMQMessage[] list = new JMQMessage[_nMsgs-start];
      for (int j=start; j<_nMsgs; j++) {
        list[j-start] = _messages[j].getMessage();
      }

      return (list);
    }
  }

  public void close() throws JMSException {
    _messages=null;
    _nMsgs=NOT_INITIALIZED;
    _orb.disconnect(this);
  }

}
