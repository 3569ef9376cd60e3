/*
 * Browses a queue without consuming it, fetching messages in batches from a server-side iterator
 * obtained at construction. The object is both the QueueBrowser and the Enumeration it hands out,
 * so every getEnumeration call shares one cursor. hasMoreElements fetches a new batch once _count
 * reaches zero, and nextElement takes the next message of that batch and decodes its properties
 * and body through the connection's ORB. close releases the iterator once, and finalize calls it
 * if the caller did not.
 */
package com.syrorio.jms.core;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jms.api.JMQQueue;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

import org.omg.CORBA.SystemException;

class JMQQueueBrowser implements QueueBrowser, Enumeration {
	

	// Limits for each batch of messages fetched from the iterator.

    public static int MAX_NMESSAGES = 20;
    /**
     * 2 * 1024 * 1024 = 2097152 bytes per batch. Both limits are public and non-final, so changing
     * them affects every browser.
     */
    public static int TOTAL_SIZE = 2 * 1024 * 1024;

    private JMQQueue _queue;
    private JMQSession _session;
    private String _selector;
    private MessageIterator _iterator;

    // The current batch of messages fetched from the iterator.
    private JMQMessage[] _messages;

    // Number of messages in the current batch not yet returned.
    private int _count;

    private ORB _orb;

    private boolean _closed;
    private boolean _colocated;


    JMQQueueBrowser(JMQSession session, JMQQueue queue, String selector)
    throws	JMSException {
		
		if (null == queue)
			throw	new	InvalidDestinationException("can't create browser for null destination");

		// Temporary queues can only be used by the connection that created them
		if (queue instanceof JMQTemporaryQueue &&
			((JMQTemporaryQueue)queue).getConnection() != session.getConnection())
			throw	new	JMSException("can't listen on temporary queue on this connection");

		_queue = queue;
		_session = session;
		// A null selector becomes an empty string and surrounding spaces are trimmed, so " a > 1 "
		// is sent as "a > 1".
		_selector = selector == null ? "" : selector.trim();
		_orb = session.getConnection().getORB();

		// The broker name, if set, is appended as name@broker.

		String	destName = queue.getBrokerName() == null ?
							queue.getName() :
							queue.getName() + "@" + queue.getBrokerName();

		try {
			// SystemException is mapped first. A JMSException from the server is rethrown as it
			// is, and anything else is wrapped in JMQJMSException.
			_iterator = _session.getServerSession().getIterator(destName,_selector);
			} 		
		catch (SystemException systemException) {
			throw	JMQRemoteException.mapSystemException(systemException);
			} 
		catch (Exception exception) {
			if (exception instanceof JMSException)
				throw	(JMSException)exception;
			else
				throw	new	JMQJMSException(exception);
			}

        // Only the exact value "true" sets _colocated, which makes hasMoreElements copy each
        // batch.
        String property = System.getProperty("_JMQServer");
        if (null != property && property.equals("true"))
            _colocated = true;
        }

    public Queue getQueue()
	throws	JMSException {
		if (_closed)
			throw new javax.jms.IllegalStateException("queue browse is closed");
		
		return _queue;
		}

    public String getMessageSelector()
	throws	JMSException {
		if (_closed)
			throw new javax.jms.IllegalStateException("queue browse is closed");
		return _selector;
		}

    public Enumeration getEnumeration()
	throws	JMSException {
		if (_closed)
			throw new javax.jms.IllegalStateException("queue browse is closed");
		// Returns this object, so a second enumeration continues where the first stopped rather
		// than starting over.
		return this;
		}

    public void close()
	throws	JMSException {
		if (_closed)
			return;

		try 
	    {
			// If this throws, _closed stays false, so a later close or finalize tries again.
			_iterator.close();
	    } 
	    catch (SystemException systemException) 
	    {
			throw	JMQRemoteException.mapSystemException(systemException);
	    } 
	    catch (Exception exception) {
		throw	new	JMQJMSException(exception);
	    }

	_closed = true;
    }

    public	boolean	hasMoreElements() {
		try {
			if (_count > 0)
				return	true;
			else {
				// Called only when the previous batch is used up; null or an empty array means the
				// iterator is exhausted.
				_messages = _iterator.getMessages(MAX_NMESSAGES,TOTAL_SIZE);
					
				if (_messages == null || _messages.length == 0)
					return	false;
				else {
					// Copy the messages when running inside the server.

				if (_colocated)
					copyMessages();

				_count = _messages.length;
				return	true;
			}
		}
		} catch (Exception exception) {
			// Enumeration methods cannot throw checked exceptions.
			throw new RuntimeException(exception.getMessage());
		}
    }

    public Object nextElement() {
		if (!hasMoreElements())
			throw new NoSuchElementException("no more messages");

		// The index counts up from the start of the batch as _count counts down: with 20 messages,
		// _count 20 gives index 0 and leaves 19, and _count 1 gives index 19.
		int next = _messages.length - _count--;
		
		try {
			_messages[next].readProperties(_orb);
			_messages[next].readBody(_orb);
		} catch (JMSException ex) {
			throw new RuntimeException(ex.getMessage());
		}
		return _messages[next];
    }
	
    // Replaces each message with one built from a copy of its bytes.
	
    protected void copyMessages() throws JMSException {	
		// The new arrays keep the returned messages from sharing the byte arrays the iterator
		// supplied.
		for (int i = 0; i < _messages.length; i++) {
		    byte[] bytes = _messages[i].getBytes();
		    byte[] copy = new byte[bytes.length];
		    System.arraycopy(bytes,0,copy,0,copy.length);
	    _messages[i] = JMQMessage.getMessage(copy,false);
		}
    }

    protected void finalize() {
		if (! _closed) {
		    try {
				close();
		    } catch (Throwable t) {}
		}
    }

    public String toString() {
		StringBuffer buffer = new StringBuffer();

		buffer.append("Example MQ JMS queue browser for ");

		try {
			buffer.append(_queue.getQueueName());
		} catch (JMSException ex) { }

		if (_selector != null && _selector.length() > 0) {
			buffer.append(" with selector '");
			buffer.append(_selector);
			buffer.append("'");
		}

		if (_closed)
			buffer.append(" (closed)");

		return buffer.toString();
		}
    }
