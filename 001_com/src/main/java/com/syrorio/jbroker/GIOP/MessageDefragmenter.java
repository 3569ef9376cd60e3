/*
 * Reassembles fragmented GIOP messages. The instance built with only an ORB owns a table mapping a
 * source and request id to the fragments received so far. Instances built with a source hold no
 * table and forward addFragment and flush, tagged with that source, to the ORB's shared
 * defragmenter. A message that is neither a Fragment nor flagged for more fragments passes through
 * untouched, a partial message yields null, and the last fragment yields the joined message.
 */
package com.syrorio.jbroker.GIOP;

import com.syrorio.jbroker.orb.ORB;
import com.syrorio.jbroker.util.ArrayList;

import java.util.Enumeration;
import java.util.Hashtable;

import org.omg.CORBA.INTERNAL;

public class MessageDefragmenter {

    private ORB _orb;
    private Object _source;
    private Hashtable _fragmentTable;
    private MessageDefragmenter _delegate;

    private static final boolean _debug = false;

    /**
     * Keys compare sources by identity and hash on the request id alone, so the same id from two
     * sources shares a bucket but not an entry.
     */
    static class MessageKey {
	Object _source;
	int    _requestId;

	MessageKey(Object source, int requestId) {
	    _source = source;
	    _requestId = requestId;
	}

	public boolean equals(Object key) {
	    boolean v = false;
	    try {
		MessageKey mkey = (MessageKey)key;
		v = _source == mkey._source && _requestId == mkey._requestId; 
	    } catch (Exception e) {} // silently return false
	    return v;
	}

	public int hashCode() {
	    return _requestId;
	}
    }

    public MessageDefragmenter(com.syrorio.jbroker.orb.ORB orb) {
	_orb = orb; 
	_fragmentTable = new Hashtable(17);
    }

    public MessageDefragmenter(com.syrorio.jbroker.orb.ORB orb, Object source) {
	_orb = orb;
	_source = source;
	// Leaves _fragmentTable null; this instance only relays to the ORB-wide one.
	_delegate = _orb.getMessageDefragmenter();
    }

    public void setSource(Object source) {
	_source = source;
    }

    public byte[] addFragment(byte[] fragment) {
	if (_source == null)
	    throw new INTERNAL("message source not set");

	return _delegate.addFragment(_source, fragment);
    }

    public void flush() {
	if (_source != null)
	    _delegate.flush(_source);
    }

    /**
     * Drops every partial message keyed to the given source, so reassembly for that source starts
     * over.
     */
    public void flush(Object source) {
	synchronized (_fragmentTable) {
	    MessageKey mkey;
	    Enumeration keys = _fragmentTable.keys();
	    while (keys.hasMoreElements()) {
		mkey = (MessageKey)keys.nextElement();
		if (mkey._source == source) {
		    _fragmentTable.remove(mkey);
		}
	    }
	}
    }

    public byte[] addFragment(Object source, byte[] fragment) {
	// Byte 7 of the 12-byte GIOP header is the message type.
	byte msgType = fragment[7];

	boolean hasMore = MessageHeader.moreFragments(fragment);
	// message type 7 is a GIOP Fragment
	if (msgType == 7 || hasMore) {
	    int requestId = GiopUtil.getRequestId(_orb, fragment);

	    MessageKey mkey = new MessageKey(source, requestId);

	    ArrayList list = (ArrayList)_fragmentTable.get(mkey);
	    if (list == null) {
		list = new ArrayList();
		_fragmentTable.put(mkey, list);
	    }

            // copy fragment
            int msglen = MessageHeader.getTotalMessageLength(fragment);
            byte[] f = new byte[msglen];
            System.arraycopy(fragment, 0, f, 0, msglen);

            list.addElement(f);

	    // end of the list
	    if (!hasMore) {
		// combine fragments; each later fragment drops its 16 byte header
		byte[] corb = getFragment(list, 0);

		int len = corb.length;
		int cnt = list.size();
		for (int i = 1; i < cnt; i++) {
		    corb = getFragment(list, i);
		    len += corb.length - 16;
		}

		// For example, fragments of 100, 50 and 40 bytes give 100 + 34 + 24 = 158 bytes, and the
		// size field at offset 8 becomes 146.
		byte[] combinedMessage = new byte[len];
		corb = getFragment(list, 0);
		System.arraycopy(corb, 0, combinedMessage, 0, corb.length);
		int offset = corb.length;
		for (int i = 1; i < cnt; i++) {
		    corb = getFragment(list, i);
		    int size = corb.length - 16;
		    System.arraycopy(corb, 16, 
				     combinedMessage, offset, size);
		    offset += size;
		}

		// fixup the header length and clear the MORE bit.
		MessageHeader.noMoreFragments(combinedMessage);
		GiopUtil.writeInt(combinedMessage, MessageHeader.getEndian(combinedMessage), 
				  8, len - 12); // 12 byte header isn't counted
		// Removing the entry lets the same request id start a fresh reassembly later.
		_fragmentTable.remove(mkey);

		fragment = combinedMessage;
	    } else {
		fragment = null;
	    }
	}

        return fragment;
    }

    private static byte[] getFragment(ArrayList list, int i) {
	return (byte[])list.elementAt(i);
    }

}
