/*
 * Provides static helpers for the store. Objects are turned into bytes with Java serialization and
 * read back through MigrationInputStream. That stream loads older AclImpl and AclEntryImpl class
 * files from bundled resources through OldClassLoader and rebuilds their objects as instances of
 * the current classes. Message and ack batches are packed into a byte archive with
 * JMQOutputStream. Each archive holds a count followed by message records not yet stored, then an
 * ack count followed by the acks.
 */
package com.syrorio.jms.store;

import com.syrorio.jms.core.JMQOutputStream;
import com.syrorio.jms.security.AclEntryImpl;
import com.syrorio.jms.security.AclImpl;
import com.syrorio.jms.security.PermissionSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.jms.JMSException;

import org.omg.CORBA.LongHolder;

/**
 * class Util
 */
public final class Util {

    private static final boolean _debug		= false;

    //-------------------------------------------------
    // Serialization helpers
    //-------------------------------------------------

    /**
     * Serialize: Object ==> byte[]
     */
    public static byte[] objectToBytes(Serializable obj) {
	// The ObjectOutputStream is flushed before toByteArray, because it buffers data and the
	// returned array would otherwise be short. Any IOException becomes a RuntimeException carrying
	// the class name and the exception message, or toString when the message is empty.
	try {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    ObjectOutputStream out = new ObjectOutputStream(bos);
	    out.writeObject(obj);
	    out.flush();
	    bos.flush();
	    bos.close();
	    return bos.toByteArray();
	}
	catch (IOException e) {
	    String msg = e.getMessage(),
	           errstr = "failed to serialize " + obj.getClass().getName() + " object";
	    if (msg != null && msg.length() > 0)
		errstr += " (" + msg + ")";
	    else errstr += " (" + e.toString() + ")";
	    throw new RuntimeException(errstr);
	}
    }

    /**
     * Serialize: byte[] ==> Object;
     * use MigrationInputStream for versioning...
     */
    public static Object bytesToObject(byte[] dat) {
	// Any failure, including a null array or a corrupt stream, is reported as a RuntimeException
	// that gives the byte count, or "null".
	try {
	    ByteArrayInputStream bis = new ByteArrayInputStream(dat);
	    return new MigrationInputStream(bis).readObject();
	}
	catch (Exception e) {
	    String msg = e.getMessage(),
	           errstr = "failed to convert " + (dat == null? "null" : Integer.toString(dat.length)) + " bytes to object";
	    if (msg != null && msg.length() > 0)
		errstr += " (" + msg + ")";
	    else errstr += " (" + e.toString() + ")";
	    throw new RuntimeException(errstr);
	}
    }

    /**
     * ObjectInputStream that migrates previous version
     * objects to current ones, so that older versions
     * kept in store can still be read.
     */
    public static class MigrationInputStream  extends ObjectInputStream  {

	/**
	 * A single static loader is shared by every stream, so the old class files are read and
	 * defined once when this class is initialised.
	 */
	private static OldClassLoader _loader = new OldClassLoader();

        public MigrationInputStream(InputStream in) throws IOException, StreamCorruptedException  {
            super(in);
            // Without enableResolveObject(true), the stream would never call resolveObject and old
            // ACL objects would not be upgraded.
            enableResolveObject(true);
        }

        protected Object resolveObject(Object obj) throws IOException {
	    return _loader.upgrade(obj);
        }

	protected Class resolveClass(ObjectStreamClass cls) throws IOException, ClassNotFoundException {
	    // Only these two class names with exactly these serial version UIDs come from the old
	    // loader, and every other class descriptor resolves normally.
	    if ((cls.getName().equals("com.syrorio.jms.security.AclImpl") && cls.getSerialVersionUID()==-2860137598759522549L) ||
		(cls.getName().equals("com.syrorio.jms.security.AclEntryImpl") && cls.getSerialVersionUID()==3105018401720374336L))
		return _loader.loadClass(cls.getName());
	    return super.resolveClass(cls);
	}
    }

    public static class OldClassLoader  extends ClassLoader  {
	private final Hashtable _cache = new Hashtable();

	String[] _classes = {"com/syrorio/jms/security/AclImpl.class.1_3",
			     "com/syrorio/jms/security/AclEntryImpl.class.1_3"
	};

	public OldClassLoader() {
	    // Each resource gets its own try block, so if one fails its stack trace is printed, it is
	    // left out of the cache, and the other is still loaded.
	    for (int k=0; k<_classes.length; k++)
		try {
		    InputStream is = getSystemResourceAsStream(_classes[k]);
		    try {
		    byte[] b = new byte[1024];
		    int r, len = 0;
		    // The buffer is kept at least 1024 bytes past len so the next read stays in bounds.
		    // For example, once 1024 bytes have been read, 1024+1024 exceeds 1024, so the buffer
		    // doubles to 2048.
		    while ((r = is.read(b, len, 1024)) != -1) {
			len += r;
			if (len + 1024 > b.length) {
			    byte[] bb = new byte[2*b.length];
			    System.arraycopy(b,0,bb,0,b.length);
			    b = bb;
			}
		    }
		    // A null name lets defineClass take the name from the class bytes, and that name is
		    // the key loadClass looks up in _cache.
		    Class cls = defineClass(null, b, 0, len);
		    _cache.put(cls.getName(), cls);
		    }
		    finally {
			if (is != null)
			    is.close();
		    }
		}
		catch (Exception e) {
		    e.printStackTrace();
		}
	}

	// Converts old-version ACL objects into current ones via reflection.
	public Object upgrade(Object obj) {
	    // Fields are read by reflection because the old class is not the compile-time type.
	    // Entries are upgraded recursively, so an old AclImpl comes back holding current
	    // AclEntryImpl objects. On any reflection failure the object is returned unchanged. The
	    // match is by class name only, so current-version objects are rebuilt the same way.
	    if (obj == null)
		return null;

	    String name = obj.getClass().getName();
	    if (name.equals("com.syrorio.jms.security.AclImpl")) {

		try {
		    Class cls = obj.getClass();
		    Object[] args = {};
		    Class[] sig = {};
		    Long number = (Long)cls.getMethod("getNumber", sig).invoke(obj, args);
		    String nam = (String)cls.getMethod("getName", sig).invoke(obj, args);
		    java.util.Vector v = (java.util.Vector)cls.getMethod("getOwners",sig).invoke(obj, args);
		    Enumeration en = (Enumeration)cls.getMethod("entries",sig).invoke(obj, args);

		    java.util.Vector entries = new java.util.Vector();
		    while (en.hasMoreElements())
			entries.addElement(upgrade(en.nextElement()));

		    obj = new com.syrorio.jms.security.AclImpl(number.longValue(), v, nam, entries);
		}
		catch (Exception e) {
		}
	    }
	    else if (name.equals("com.syrorio.jms.security.AclEntryImpl")) {
		try {
		    Class cls = obj.getClass();
		    Object[] args = {};
		    Class[] sig = {};
		    Principal princ = (Principal)cls.getMethod("getPrincipal", sig).invoke(obj, args);
		    PermissionSet perm = (PermissionSet)cls.getMethod("getPermissionSet", sig).invoke(obj, args);
		    Boolean neg = (Boolean)cls.getMethod("isNegative", sig).invoke(obj, args);

		    obj = new com.syrorio.jms.security.AclEntryImpl(princ, neg.booleanValue(), perm);
		}
		catch (Exception e) {
		}
	    }
	    return obj;
	}

        public Class loadClass(String name, boolean resolve) throws ClassNotFoundException  {
	    // Lookup order is the cache, then classes this loader already defined, then the system
	    // loader. Errors are swallowed, so an unknown name yields null rather than
	    // ClassNotFoundException.
	    Class cls = (Class)_cache.get(name);
	    try {
		if (cls==null)
		    cls = findLoadedClass(name);
	    }
	    catch (Exception e) {;}
	    try {
		if (cls==null)
		    cls = findSystemClass(name);
	    }
	    catch (Exception e) {;}
	    return cls;
	}
    }

    /** Static method for creating topic msg and ack archives. */
    public static byte[] createTMsgsAndAcks(MessageList msgs, ArrayList acks,
					    LongHolder largestMsgIdHolder)
    throws JMSException {
	// Starting at Long.MIN_VALUE means an empty list leaves the holder at MIN_VALUE. The maximum
	// is taken over every message, including ones already stored.
	largestMsgIdHolder.value = Long.MIN_VALUE;
	JMQOutputStream os = new JMQOutputStream();

	// write msgs
	int numMsgs = msgs.size();
	// The count must be written before the records and must equal the records written. With 5
	// messages of which 2 are already stored, it writes 3 and then 3 records.
	int numToWrite = 0;
	for (int k = 0; k < numMsgs; k++) {
	    if (!((TopicMessageDesc) msgs.elementAt(k)).isStored())
		numToWrite++;
	}
	os.writeInt(numToWrite);

	for (int k = 0; k < numMsgs; k++) {
	    TopicMessageDesc msgDesc = (TopicMessageDesc) msgs.elementAt(k);

	    if (msgDesc.getNumber() > largestMsgIdHolder.value) {
	        largestMsgIdHolder.value = msgDesc.getNumber();
	    }

	    if (!msgDesc.isStored()) {  // don't write one more than once.
	        // Marking the message stored makes later archive calls skip it, so each message is
	        // written into at most one archive.
	        msgDesc.setStored(true);
	        os.writeLong(msgDesc.getNumber());
                os.writeInt(msgDesc.getPriority());
                os.writeLong(msgDesc.getTimestamp());
                os.writeLong(msgDesc.getExpiry());
                os.writeLong(msgDesc.getDelay());
                os.writeBoolean(msgDesc.isPersistent());
                os.writeLong(msgDesc.getDestinationId());
                os.writeBytes(msgDesc.getMessageBytes());
	    }
	}

	// write acks
	int numAcks = acks.size();
	// Each AckWork writes its own consumer number, count and message numbers, and the value that
	// write returns is not used here.
	os.writeInt(numAcks);

	for (Iterator it = acks.iterator(); it.hasNext(); ) {
	    ((AckWork) it.next()).write(os);
	}

	// return data
	byte[] theData = new byte[os.getCursor()];
	System.arraycopy(os.getBuffer(), 0, theData, 0, theData.length);
	return theData;
    }

    /** Static method for creating queue msg and ack archives. */
    public static byte[] createQMsgsAndAcks(MessageList msgs, ArrayList acks,
					    LongHolder largestMsgIdHolder)
    throws JMSException {
	// Messages are archived in the same layout as createTMsgsAndAcks. Here, though, each ack is a
	// raw long[] written as its length followed by its values, with no consumer number.
	largestMsgIdHolder.value = Long.MIN_VALUE;
	JMQOutputStream os = new JMQOutputStream();

	// write msgs
	int numMsgs = msgs.size();
	int numToWrite = 0;
	for (int k = 0; k < numMsgs; k++) {
	    if (!((QueueMessageDesc) msgs.elementAt(k)).isStored())
		numToWrite++;
	}
	os.writeInt(numToWrite);

	for (int k = 0; k < numMsgs; k++) {
	    QueueMessageDesc msgDesc = (QueueMessageDesc) msgs.elementAt(k);

	    if (msgDesc.getNumber() > largestMsgIdHolder.value) {
	        largestMsgIdHolder.value = msgDesc.getNumber();
	    }

	    if (!msgDesc.isStored()) {  // don't write one more than once.
	        msgDesc.setStored(true);
	        os.writeLong(msgDesc.getNumber());
                os.writeInt(msgDesc.getPriority());
                os.writeLong(msgDesc.getTimestamp());
                os.writeLong(msgDesc.getExpiry());
                os.writeLong(msgDesc.getDelay());
                os.writeBoolean(msgDesc.isPersistent());
                os.writeLong(msgDesc.getDestinationId());
                os.writeBytes(msgDesc.getMessageBytes());
	    }
	}

	// write acks
	int numAcks = acks.size();
	os.writeInt(numAcks);

	for (Iterator it = acks.iterator(); it.hasNext(); ) {
	    long[] ackData = (long[]) it.next();
	    os.writeInt(ackData.length);

	    for (int k=0; k < ackData.length; k++) {
		os.writeLong(ackData[k]);
	    }
	}

	// return data
	byte[] theData = new byte[os.getCursor()];
	System.arraycopy(os.getBuffer(), 0, theData, 0, theData.length);
	return theData;
    }

    /**
     * Pairs a consumer number with the message numbers it acknowledges. The array is kept as
     * given.
     */
    public static final class AckWork {
	private final long _consumerNum;
	private final long[] _msgNums;

	public AckWork(long consumerNum, long[] msgNums) {
	    _consumerNum = consumerNum;
	    _msgNums = msgNums;
        }

	public int getNumAcks() {
	    return _msgNums.length;
	}

	public long write(JMQOutputStream os) {
	    // Returns the smallest message number written, or Long.MAX_VALUE when there are none. For
	    // example, {7, 3, 9} writes a count of 3 and returns 3.
	    long minMsgNum = Long.MAX_VALUE;

	    os.writeLong(_consumerNum);
	    os.writeInt(_msgNums.length);

	    for (int k=0; k<_msgNums.length; k++) {
		if (_msgNums[k] < minMsgNum) {
		    minMsgNum = _msgNums[k];
		}
		os.writeLong(_msgNums[k]);
	    }
	    return minMsgNum;
	}
    }
}
