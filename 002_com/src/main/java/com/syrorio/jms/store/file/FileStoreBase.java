/*
 * Keeps a message broker's persistent state as a directory tree of small files, most written with
 * Java object serialization, under the directory named by the msgsvc.store.dir property.
 * initialize must run first: it sets _dir and the sync flag, creates the layout when info.dat is
 * missing, and builds one queue and one topic WorkCollector. Their workers batch messages and acks
 * into qcache and tcache files; syncQ and syncT later replay those files into qmsgs, tmsgs and
 * tacks, and cleanCache deletes entries below given thresholds. File names carry the keys:
 * "<name>.<number>" for destinations and "<destination>.<message>" for messages, and topic ack
 * state is also held in memory in _acks. Counters, security data and ACLs are whole maps that are
 * read, changed and rewritten in full on each call.
 */
package com.syrorio.jms.store.file;

import com.syrorio.jms.core.JMQInputStream;
import com.syrorio.jms.security.GroupImpl;
import com.syrorio.jms.security.UserImpl;
import com.syrorio.jms.store.ConsumerDesc;
import com.syrorio.jms.store.MessageDesc;
import com.syrorio.jms.store.MessageList;
import com.syrorio.jms.store.MessageStore;
import com.syrorio.jms.store.QueueDesc;
import com.syrorio.jms.store.QueueMessageDesc;
import com.syrorio.jms.store.StoreException;
import com.syrorio.jms.store.TopicDesc;
import com.syrorio.jms.store.TopicMessageDesc;
import com.syrorio.jms.store.Transaction;
import com.syrorio.jms.store.Util;
import com.syrorio.jms.util.KeylongHashMap;
import com.syrorio.jms.util.WorkCollector;
import com.syrorio.jms.util.longList;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.omg.CORBA.LongHolder;

/**
 * File based message store.
 *
 * info.dat:
 * MAJOR_VERSION - database major version number
 * MINOR_VERSION - database minor version number
 * *_NUM_COUNTER - next values of the sequences
 *
 * acl.dat - serialized hash of access control lists
 * aclnum.dat - serialized hash of access control list names
 *
 * queues - list of queue entities
 * topics - list of topic entities
 * qmsgs - list of queue messages
 * tmsgs - list of topic messages
 * tacks - table of topic acknowledgements
 * subs - list of consumers
 *
 * tcache - cache of topic msgs and acks written by the topic workers
 * qcache - cache of queue msgs and acks written by the queue workers
 */

final public class FileStoreBase extends MessageStore {

    // keys in info.dat
    private static final String MAJOR_VERSION_NAME = "MAJOR_VERSION";
    private static final String MINOR_VERSION_NAME = "MINOR_VERSION";
    /**
     * Each counter is kept in info.dat as a decimal string; getNextUniqueID reads it, returns it
     * and writes back the advanced value.
     */
    private static final String MSG_NUM_COUNTER_NAME = "MSG_NUM_COUNTER";
    private static final String SUBS_NUM_COUNTER_NAME = "SUBS_NUM_COUNTER";
    private static final String DEST_NUM_COUNTER_NAME = "DEST_NUM_COUNTER";
    private static final String TXN_NUM_COUNTER_NAME = "TXN_NUM_COUNTER";
    private static final String MISC_NUM_COUNTER_NAME = "MISC_NUM_COUNTER";
    /**
     * Starting value for all five counters, so the first ID handed out for each sequence is 1.
     */
    private static final String G_SEQ_STARTING = "1";
    /**
     * One shared transaction whose id is 0 and whose commit and rollback do nothing, so every
     * write below reaches disk as soon as its method runs, whatever Transaction argument is
     * passed.
     */
    private final Transaction _fileTx = new FileTransaction();
    /**
     * Null until initialize runs; every path in this class is resolved against it.
     */
    private File _dir;
    /**
     * When true, close() and the cache writers force the file descriptor to disk before the stream
     * closes; initialize may turn it off through msgsvc.store.sync.
     */
    private boolean _sync = true;


    public FileStoreBase() {
    }

    public Transaction getTransaction() {
        return _fileTx;
    }

    /**
     * Transaction that carries no state and groups nothing: getId always returns 0, commit and
     * rollback return at once, and getMessageStore hands back the enclosing store, so changes made
     * through it cannot be undone.
     */
    public final class FileTransaction implements Transaction {

        public FileTransaction() {
        }

        public long getId() throws StoreException {return 0;}

        public MessageStore getMessageStore() {
         return FileStoreBase.this;
        }

        public void commit() throws StoreException {}

        public void rollback() throws StoreException {}
    }

    /**
     * Builds an empty store in _dir: checks that the path is a writable directory, makes each
     * subdirectory, writes empty security and ACL maps, and writes info.dat last. Because exists()
     * looks only for info.dat, a create that fails before that final save leaves the store seen as
     * absent, and the next initialize tries again.
     */
    public void create(Properties props) throws StoreException {
        if (_dir.isFile()) {
            throw new StoreException(_dir + " is a file; must be directory");
        }
        if (!_dir.exists()) {
            _dir.mkdirs();
            // _dir is rebuilt from the same msgsvc.store.dir property that initialize read, then
            // checked again; a StoreException here means mkdirs could not make the path.
            _dir = new File(props.getProperty("msgsvc.store.dir"));
            if (!_dir.exists()) throw new StoreException("unable to create " + _dir);
        }
        if (!_dir.canWrite()) {
            throw new StoreException(_dir + " is write protected");
        }

        // mkdir results are ignored, so a directory that already exists is left as it is and
        // creation carries on.
        new File(_dir, "topics").mkdir();
        new File(_dir, "queues").mkdir();
        new File(_dir, "qmsgs").mkdir();
        new File(_dir, "tmsgs").mkdir();
        new File(_dir, "tacks").mkdir();
        new File(_dir, "xa").mkdir();
        new File(_dir, "subs").mkdir();
        new File(_dir, "qcache").mkdir();
        new File(_dir, "tcache").mkdir();
        new File(_dir, "routing").mkdir();

        // Each security file gets an empty HashMap so that later load calls find a readable map
        // instead of failing on a missing file.
        save(new HashMap(), "users.dat");
        save(new HashMap(), "groups.dat");
        save(new HashMap(), "acl.dat");
        save(new HashMap(), "aclnum.dat");

        // Version 5.1 is what version() reports after a fresh create; all counters start at
        // G_SEQ_STARTING.
        HashMap map = new HashMap();
        map.put(MAJOR_VERSION_NAME, "5");
        map.put(MINOR_VERSION_NAME, "1");
        map.put(MSG_NUM_COUNTER_NAME, G_SEQ_STARTING);
        map.put(SUBS_NUM_COUNTER_NAME, G_SEQ_STARTING);
        map.put(DEST_NUM_COUNTER_NAME, G_SEQ_STARTING);
        map.put(TXN_NUM_COUNTER_NAME, G_SEQ_STARTING);
        map.put(MISC_NUM_COUNTER_NAME, G_SEQ_STARTING);
        save(map, "info.dat");
    }

    /**
     * Order matters: flushing the object stream first pushes its buffer into fos, so the sync that
     * follows covers all written bytes. Closing oos also closes fos, so fos is closed directly
     * only when the object stream was never built. Every error is swallowed, so a failed flush or
     * sync does not reach the caller.
     */
    private void close(FileOutputStream fos, ObjectOutputStream oos) {
        try { if (oos != null) oos.flush(); } catch (Exception exc) {}
        if (_sync && fos != null) {
            try { fos.getFD().sync(); } catch (Exception e) {}
        }
        try { if (oos != null) oos.close(); } catch (Exception exc) {}
        try { if (oos == null && fos != null) fos.close(); } catch (Exception exc) {}
    }

    /**
     * Closing the object stream also closes the stream under it; errors are ignored.
     */
    private static void close(ObjectInputStream ois) {
        try { if (ois != null) ois.close(); } catch (Exception exc) {}
    }

    /**
     * fis is closed on its own as well, which covers the case where the ObjectInputStream
     * constructor failed and ois stayed null.
     */
    private static void close(FileInputStream fis, ObjectInputStream ois) {
        close(ois);
        try { if (fis != null) fis.close(); } catch (Exception exc) {}
    }

    /**
     * Replaces the whole named file under _dir with one serialized object. The file is truncated
     * on open, so a failure while writing leaves it partly written; any exception is wrapped in
     * StoreException and the streams are still closed and, if _sync is set, synced.
     */
    private void save(Serializable obj, String fname) throws StoreException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File file = new File(_dir, fname);
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fos, oos);
        }
    }

    /**
     * Reads back the one object that save wrote; callers cast the result to the type they expect.
     * A missing file gives a StoreException whose message names the file, any other failure is
     * wrapped as is.
     */
    private Object load(String fname) throws StoreException {
        Object obj = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(new File(_dir, fname));
            ois = new ObjectInputStream(fis);
            obj = ois.readObject();
        } catch (FileNotFoundException fnfexc) {
           throw new StoreException("unable to load file " + fnfexc.getMessage(), fnfexc);
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fis, ois);
        }
        return obj;
    }

    /**
     * Deletes everything below _dir and then _dir itself; the boolean results of delete are
     * ignored, so files that cannot be removed do not raise an error.
     */
    public void destroy(Properties props) throws StoreException {
        try {
            delete(_dir.listFiles());
            _dir.delete();
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * Depth-first, so each directory's contents are removed before the directory itself, which
     * File.delete requires. A null array, which listFiles returns for a non-directory or on an I/O
     * error, ends that branch.
     */
    private static void delete(File[] files) throws Exception {
        if (files == null) return;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                delete(files[i].listFiles());
            }
            files[i].delete();
        }
    }

    /**
     * Joins the two version keys as "major.minor", giving "5.1" for a store made by create;
     * returns null when either key is missing.
     */
    public String version() throws StoreException {
        Map map = (Map)load("info.dat");
        String major = (String)map.get(MAJOR_VERSION_NAME);
        String minor = (String)map.get(MINOR_VERSION_NAME);
        if (major == null || minor == null) {
            return null;
        }
        return major + "." + minor;
    }

    /**
     * Every migration step throws, so a file store can only be opened at the version create
     * writes.
     */
    public void migrate1_1to1_2() throws StoreException {
        throw new StoreException("migration not supported by file store");
    }

    public void migrate1_2to1_3() throws StoreException {
        throw new StoreException("migration not supported by file store");
    }

    public void migrate1_3to2_0() throws StoreException {
        throw new StoreException("migration not supported by file store");
    }

    public void migrate2_0to2_1() throws StoreException {
        throw new StoreException("migration not supported by file store");
    }

    public void migrate2_1to5_1() throws StoreException {
        throw new StoreException("migration not supported by file store");
    }

    /**
     * Only the presence of info.dat counts; the subdirectories are not checked.
     */
    public boolean exists(Properties props) throws StoreException {
        return new File(_dir, "info.dat").exists();
    }

    public void shutdown(Properties props) throws StoreException {}

    public void dump(Properties props) throws StoreException {
        throw new StoreException("dump not supported by file store");
    }

    /**
     * Must be called before any other method, since every path depends on _dir and the worker
     * pools are made here. A missing or blank msgsvc.store.dir fails at once.
     */
    public void initialize(Properties props) throws StoreException {
        String name = props.getProperty("msgsvc.store.dir");
        if (name == null || name.trim().length() == 0) {
            throw new StoreException("msgsvc.store.dir property not specified");
        }
        _dir = new File(name);

        name = props.getProperty("msgsvc.store.sync");
        if (name != null && name.trim().length() > 0) {
            // Boolean parsing yields true only for "true" in any letter case; any other non-blank
            // value turns syncing off.
            _sync = new Boolean(name).booleanValue();
        }

        // Errors while creating the store are printed and swallowed, so initialize carries on and
        // later calls fail when their files are absent.
        if (!exists(props)) {
            System.out.println("file store not found; creating one ...");
            try {
                create(props);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        // One pool per destination kind; each WorkCollector asks its pool for workers through
        // getWorker, and the pool type decides whether a QueueWorker or a TopicWorker is made.
        WorkCollector.WorkerPool ptrQueueWorker = new WorkerPoolImpl(WorkerPoolImpl.QUEUE);
        WorkCollector.WorkerPool ptrTopicWorker = new WorkerPoolImpl(WorkerPoolImpl.TOPIC);
        _queueCollector = new WorkCollector(ptrQueueWorker);
        _topicCollector = new WorkCollector(ptrTopicWorker);
    }

    /**
     * Returns the raw string stored in info.dat under the key type, for example "5" for
     * MAJOR_VERSION, or null for an unknown key.
     */
    public String getJMSInfo(Transaction txn, String type) throws StoreException {
        Map map = (Map)load("info.dat");
        return (String)map.get(type);
    }

    /**
     * Reserves delta consecutive IDs from one of five counters and returns the first. Sequence
     * types 1 to 5 map to the message, subscriber, destination, transaction and misc counters; any
     * other value throws. Example: the counter holds "1" and delta is 10, so the method returns 1
     * and stores "11", leaving IDs 1 through 10 to the caller.
     */
    public long getNextUniqueID(int delta, int seqType) throws StoreException {
        String seqName = null;

        switch (seqType) {
        case 1:
            seqName = MSG_NUM_COUNTER_NAME;
            break;
        case 2:
            seqName = SUBS_NUM_COUNTER_NAME;
            break;
        case 3:
            seqName = DEST_NUM_COUNTER_NAME;
            break;
        case 4:
            seqName = TXN_NUM_COUNTER_NAME;
            break;
        case 5:
            seqName = MISC_NUM_COUNTER_NAME;
            break;
        default:
            throw new StoreException("bad sequence type: " + seqType);
        }

        // The whole info.dat map is loaded and saved again, so the other counters and the version
        // keys are rewritten unchanged along with the one that moves.
        HashMap map = (HashMap)load("info.dat");
        String value = (String)map.get(seqName);
        if (value == null) {
            throw new StoreException("unknown key: " + seqName);
        }

        long val = Long.parseLong(value);
        map.put(seqName, Long.toString(val + delta));
        save(map, "info.dat");
        return val;
    }

    /**
     * Reserves a single ID, so successive calls return 1, 2, 3 and so on for the same sequence.
     */
    public long getNextUniqueID(int seqType) throws StoreException {
        return getNextUniqueID(1, seqType);
    }

    /**
     * Queue files are named "<name>.<number>", so the part before the last dot is the stored name;
     * '_' is turned back into '/'. Example: "a_b.7" becomes "a/b". A missing queues directory
     * makes list return null and the loop fail.
     */
    public ArrayList getAllQueueNames(Transaction txn) throws StoreException {
        String[] fnames = new File(_dir, "queues").list();
        String[] names = new String[fnames.length];
        for (int i = 0; i < names.length; i++) {
            int dot = fnames[i].lastIndexOf('.');
            names[i] = fnames[i].substring(0, dot);
        }

        ArrayList l = new ArrayList(names.length);
        for (int i = 0; i < names.length; i++) {
            l.add(names[i].replace('_','/'));
        }
        return l;
    }

    /**
     * Strips each file name down to its stem as getAllQueueNames does, looks it up through
     * getQueue and keeps only the descriptors that come back non-null.
     */
    public Iterator getAllQueues(Transaction txn) throws StoreException {
        String[] fnames = new File(_dir, "queues").list();
        String[] names = new String[fnames.length];
        for (int i = 0; i < names.length; i++) {
            int dot = fnames[i].lastIndexOf('.');
            names[i] = fnames[i].substring(0, dot);
        }

        ArrayList l = new ArrayList(names.length);
        QueueDesc qd;
        for (int i = 0; i < names.length; i++) {
            qd = getQueue(names[i]);
            if (qd != null) {
                l.add(qd);
            }
        }
        return l.iterator();
    }

    /**
     * Same decoding as getAllQueueNames, applied to the topics directory.
     */
    public ArrayList getAllTopicNames(Transaction txn) throws StoreException {
        String[] fnames = new File(_dir, "topics").list();
        String[] names = new String[fnames.length];
        for (int i = 0; i < names.length; i++) {
            int dot = fnames[i].lastIndexOf('.');
            names[i] = fnames[i].substring(0, dot);
        }

        ArrayList l = new ArrayList(names.length);
        for (int i = 0; i < names.length; i++) {
            l.add(names[i].replace('_','/'));
        }
        return l;
    }

    /**
     * Builds topic descriptors from the stems of the files in topics, dropping any stem that
     * getTopic cannot resolve.
     */
    public Iterator getAllTopics(Transaction txn) throws StoreException {
        String[] fnames = new File(_dir, "topics").list();
        String[] names = new String[fnames.length];
        for (int i = 0; i < names.length; i++) {
            int dot = fnames[i].lastIndexOf('.');
            names[i] = fnames[i].substring(0, dot);
        }

        ArrayList l = new ArrayList(names.length);
        TopicDesc td;
        for (int i = 0; i < names.length; i++) {
            td = getTopic(names[i]);
            if (td != null) {
                l.add(td);
            }
        }
        return l.iterator();
    }

    /**
     * Returns the single file in dir that getFiles matches. Zero or several matches both raise
     * FileNotFoundException, with "*" standing in for a null search part in the message, and
     * callers such as getQueue and getDurableConsumer turn that exception into their not-found
     * result.
     */
    private File getFile(
            File dir,
            String search1,
            String search2)
    throws StoreException, FileNotFoundException {
        File[] files = getFiles(dir, search1, search2);
        if (files.length == 1) {
            return files[0];
        }

        if (search1 == null) search1 = "*";
        if (search2 == null) search2 = "*";
        String fnm = search1 + "." + search2;
        throw new FileNotFoundException("file " + fnm + " not found");
    }

    /**
     * Lists the files in dir whose stem, the part before the last dot, equals search1, or whose
     * extension equals search2, both ignoring letter case. Names without a dot or starting with
     * one never match. Example: search1 "12" matches "12.345" and "12.dat"; search2 "345" matches
     * "12.345". A null listing becomes an empty array.
     */
    private File[] getFiles(
            File dir,
            final String search1,
            final String search2)
    throws StoreException {
        try {
            File[] files = dir.listFiles(
                new FileFilter() {
                    public boolean accept(File p) {
                        String name = p.getName();
                        if (search1 != null && search2 != null) {
                            return p.equals(new StringBuffer(search1).append('.').append(search2).toString());
                        }

                        int dot = name.lastIndexOf('.');
                        if (dot > 0) {
                            if (search1 != null) {
                                return name.substring(0, dot).equalsIgnoreCase(search1);
                            } else if (search2 != null) {
                                return name.substring(dot + 1).equalsIgnoreCase(search2);
                            }
                        }
                        return false;
                    }
                } );
            if (files == null) return new File[0];
            return files;
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * Looks the queue file up by stem, after applying the same '/' to '_' and '$' to '.' mapping
     * that createQueue uses, then reads the number, ACL name and Properties in the order they were
     * written. Because the stem is matched without regard to case, "Q1" finds "q1.3". No file, or
     * more than one, gives null.
     */
    public QueueDesc getQueue(Transaction txn, String qname) throws StoreException {
        String fname = qname.replace('/', '_').replace('$', '.');
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            File file = getFile(new File(_dir, "queues"), fname, null);
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            long qnum = ois.readLong();
            String aclName = (String)ois.readObject();
            Properties props = (Properties)ois.readObject();
            QueueDesc qd = new QueueDesc(qname, qnum, props);
            qd.setAclName(aclName);
            return qd;
        } catch (FileNotFoundException fnfexc) {
            return null;
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fis, ois);
        }
    }

    /**
     * Same lookup and record layout as getQueue, against the topics directory.
     */
    public TopicDesc getTopic(Transaction txn, String tname)
    throws StoreException {
        String fname = tname.replace('/', '_').replace('$', '.');
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            File file = getFile(new File(_dir, "topics"), fname, null);
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            long tnum = ois.readLong();
            String aclName = (String)ois.readObject();
            Properties props = (Properties)ois.readObject();
            TopicDesc td = new TopicDesc(tname, tnum, props);
            td.setAclName(aclName);
            return td;
        } catch (FileNotFoundException fnfexc) {
            return null;
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fis, ois);
        }
    }

    /**
     * Writes "<mapped name>.<number>" under queues holding the number, ACL name and properties, in
     * the exact order getQueue reads them; an existing file with the same name is overwritten.
     */
    public void createQueue(
        Transaction txn,
        QueueDesc qd)
    throws StoreException {
        String fname = qd.getName().replace('/', '_').replace('$', '.')
                + '.' + qd.getNumber();
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File dir = new File(_dir, "queues");
            File file = new File(dir, fname);
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeLong(qd.getNumber());
            oos.writeObject(qd.getAclName());
            oos.writeObject(qd.getProperties());
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fos, oos);
        }
    }

    /**
     * Topic counterpart of createQueue, with the same file name rule and record order.
     */
    public void createTopic(Transaction txn, TopicDesc td)
    throws StoreException {
        String fname = td.getName().replace('/', '_').replace('$', '.')
                + '.' + td.getNumber();
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File dir = new File(_dir, "topics");
            File file = new File(dir, fname);
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeLong(td.getNumber());
            oos.writeObject(td.getAclName());
            oos.writeObject(td.getProperties());
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fos, oos);
        }
    }

    /**
     * Rewrites the queue file with the ACL name taken from the destination.acl property and the
     * whole new property set. The in-memory descriptor is only updated after all three writes
     * succeed, so a failed write leaves qd as it was.
     */
    public void setQueueProperties(
            Transaction txn,
            QueueDesc qd,
            Properties props)
    throws StoreException {
        String fname = qd.getName().replace('/', '_').replace('$', '.')
                + '.' + qd.getNumber();
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File dir = new File(_dir, "queues");
            File file = new File(dir, fname);
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeLong(qd.getNumber());
            oos.writeObject(props.getProperty("destination.acl"));
            oos.writeObject(props);
            long maxQueueSize = 0;
            qd.setAclName(props.getProperty("destination.acl"));
            qd.setProperties(props);
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fos, oos);
        }
    }

    /**
     * Topic counterpart of setQueueProperties: rewrites the file, then updates td's ACL name and
     * properties.
     */
    public void setTopicProperties(
            Transaction txn,
            TopicDesc td,
            Properties props)
    throws StoreException {
        String fname = td.getName().replace('/', '_').replace('$', '.')
                + '.' + td.getNumber();
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File dir = new File(_dir, "topics");
            File file = new File(dir, fname);
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeLong(td.getNumber());
            oos.writeObject(props.getProperty("destination.acl"));
            oos.writeObject(props);
            long maxTopicSize = 0;
            td.setAclName(props.getProperty("destination.acl"));
            td.setProperties(props);
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fos, oos);
        }
    }

    /**
     * Finds the queue file by its number extension alone; an unknown number, or one shared by two
     * files, makes getFile throw, and that surfaces as StoreException.
     */
    public void removeQueue(Transaction txn, long qnum) throws StoreException {
        try {
            File dir = new File(_dir, "queues");
            File file = getFile(dir, null, Long.toString(qnum));
            file.delete();
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * Builds the file name directly from the descriptor's name and number; delete's result is
     * ignored, so a missing file produces no error.
     */
    public void removeTopic(Transaction txn, TopicDesc td)
    throws StoreException {
        String fname = td.getName().replace('/', '_').replace('$', '.')
                + '.' + td.getNumber();
        try {
            File dir = new File(_dir, "topics");
            File file = new File(dir, fname);
            file.delete();
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * One file per message named "<destination id>.<message number>", so the stem groups messages
     * by queue and the extension identifies the message. Fields are written in the order
     * getQueueMsg reads them, with the payload last so it can be skipped when data is not wanted.
     */
    public void insertQueueMsg(Transaction txn, QueueMessageDesc md)
    throws StoreException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File dir = new File(_dir, "qmsgs");
            File file = new File(dir, new StringBuffer()
                    .append(md.getDestinationId()).append(".")
                    .append(md.getNumber()).toString());
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeInt(md.getPriority());
            oos.writeLong(md.getTimestamp());
            oos.writeLong(md.getExpiry());
            oos.writeLong(md.getDelay());
            oos.writeBoolean(md.isPersistent());
            oos.writeLong(md.getDestinationId());
            oos.writeObject(md.getMessageBytes());
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fos, oos);
        }
    }

    /**
     * Same file naming and field order as insertQueueMsg, under tmsgs.
     */
    public void insertTopicMsg(Transaction txn, TopicMessageDesc md)
    throws StoreException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File dir = new File(_dir, "tmsgs");
            File file = new File(dir, new StringBuffer()
                    .append(md.getDestinationId()).append(".")
                    .append(md.getNumber()).toString());
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeInt(md.getPriority());
            oos.writeLong(md.getTimestamp());
            oos.writeLong(md.getExpiry());
            oos.writeLong(md.getDelay());
            oos.writeBoolean(md.isPersistent());
            oos.writeLong(md.getDestinationId());
            oos.writeObject(md.getMessageBytes());
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fos, oos);
        }
    }

    /**
     * Only checks whether the "<destination id>.<message number>" file is present; nothing is
     * read.
     */
    public boolean queueMsgExists(Transaction txn, QueueMessageDesc md)
    throws StoreException {
        File dir = new File(_dir, "qmsgs");
        File file = new File(dir, new StringBuffer()
                    .append(md.getDestinationId()).append(".")
                    .append(md.getNumber()).toString());
        return file.exists();
    }

    public boolean topicMsgExists(Transaction txn, TopicMessageDesc md)
    throws StoreException {
        File dir = new File(_dir, "tmsgs");
        File file = new File(dir, new StringBuffer()
                    .append(md.getDestinationId()).append(".")
                    .append(md.getNumber()).toString());
        return file.exists();
    }

    /**
     * Writes one file per message in list order; an exception part-way leaves the earlier files
     * written.
     */
    public void insertQueueMessages(Transaction txn, MessageList msgs)
    throws StoreException {
        int count = msgs.size();
        for (int i = 0; i < count; i++) {
            insertQueueMsg(txn, (QueueMessageDesc)msgs.elementAt(i));
        }
    }

    public void insertTopicMessages(Transaction txn, MessageList msgs)
    throws StoreException {
        int count = msgs.size();
        for (int i = 0; i < count; i++) {
            insertTopicMsg(txn, (TopicMessageDesc)msgs.elementAt(i));
        }
    }

    /**
     * Selects the queue's files by stem, parses the message number from the text after the last
     * dot and reads each one. Results follow the order listFiles returns, not message order; a
     * file whose extension is not a number fails the whole call.
     */
    public Iterator getAllQueueMsgs(
            Transaction txn,
            long qnum,
            boolean withdata)
    throws StoreException {
        try {
            File dir = new File(_dir, "qmsgs");
            File[] file = getFiles(dir, Long.toString(qnum), null);
            ArrayList list = new ArrayList(file.length);
            String name;
            long msgnum;
            for (int i = 0; i < file.length; i++) {
                name = file[i].getName();
                msgnum = Long.parseLong(name.substring(name.lastIndexOf('.') + 1));
                list.add(getQueueMsg(file[i], msgnum, withdata));
            }
            return list.iterator();
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * Reads the fields in insertQueueMsg's order. With withdata false it stops before the
     * serialized payload, so the descriptor gets null bytes without the payload being read.
     */
    private MessageDesc getQueueMsg(File file, long msgnum, boolean withdata)
    throws StoreException {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            int priority = ois.readInt();
            long timestamp = ois.readLong();
            long expiry = ois.readLong();
            long delay = ois.readLong();
            boolean persistent = ois.readBoolean();
            long queueid = ois.readLong();
            byte[] bytes = withdata ? (byte[])ois.readObject() : null;
            return new QueueMessageDesc(
                    msgnum,
                    priority,
                    timestamp,
                    expiry,
                    delay,
                    persistent,
                    queueid,
                    bytes,
                    _cache);
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fis, ois);
        }

    }

    /**
     * Looks the message up by number across all queues, so the number must belong to exactly one
     * file in qmsgs; otherwise getFile throws and a StoreException results.
     */
    public MessageDesc getQueueMsg(
        Transaction txn,
        long msgnum,
        boolean withdata)
    throws StoreException {
        try {
            File dir = new File(_dir, "qmsgs");
            File file = getFile(dir, null, Long.toString(msgnum));
            return getQueueMsg(file, msgnum, withdata);
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * Same layout as the queue reader; the value read into queueid is the destination id that
     * insertTopicMsg wrote.
     */
    private MessageDesc getTopicMsg(File file, long msgnum, boolean withdata)
    throws StoreException {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            int priority = ois.readInt();
            long timestamp = ois.readLong();
            long expiry = ois.readLong();
            long delay = ois.readLong();
            boolean persistent = ois.readBoolean();
            long queueid = ois.readLong();
            byte[] bytes = withdata ? (byte[])ois.readObject() : null;
            return new TopicMessageDesc(
                    msgnum,
                    priority,
                    timestamp,
                    expiry,
                    delay,
                    persistent,
                    queueid,
                    bytes,
                    _cache);
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fis, ois);
        }

    }

    /**
     * Finds the topic message by number across all of tmsgs, with the same single-match rule as
     * the queue lookup.
     */
    public MessageDesc getTopicMsg(
        Transaction txn,
        long msgnum,
        boolean withdata)
    throws StoreException {
        try {
            File dir = new File(_dir, "tmsgs");
            File file = getFile(dir, null, Long.toString(msgnum));
            return getTopicMsg(file, msgnum, withdata);
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * Returns the topic's messages, always with payload, whose number is at least stnum. Example:
     * with stnum 100, "5.99" is skipped and "5.100" is returned. Order follows the directory
     * listing.
     */
    public MessageDesc[] getTopicMsgs(
            Transaction txn,
            long tnum,
            long stnum)
    throws StoreException {
        try {
            File dir = new File(_dir, "tmsgs");
            File[] file = getFiles(dir, Long.toString(tnum), null);
            ArrayList list = new ArrayList(file.length);
            String name;
            long msgnum;
            for (int i = 0; i < file.length; i++) {
                name = file[i].getName();
                msgnum = Long.parseLong(name.substring(name.lastIndexOf('.') + 1));
                if (msgnum >= stnum) {
                    list.add(getTopicMsg(file[i], msgnum, true));
                }
            }
            return (MessageDesc[])list.toArray(new MessageDesc[list.size()]);
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * Matches on the number extension only, so a listed message is deleted from whichever queue
     * holds it. Unlike getFile, every matching file is deleted, and an empty msgnums array deletes
     * nothing.
     */
    public void removeQueueMsgs(Transaction txn, final long[] msgnums)
    throws StoreException {
        try {
            File dir = new File(_dir, "qmsgs");
            final Set set = new HashSet();
            for (int i = 0; i < msgnums.length; i++) {
                set.add(Long.toString(msgnums[i]));
            }
            File[] files = dir.listFiles(
                new FileFilter() {
                    public boolean accept(File p) {
                        String name = p.getName();
                        int dot = name.lastIndexOf('.');
                        return dot > 0 ? set.contains(name.substring(dot + 1)) : false;
                    }
                }
            );
            if (files != null) {
                for (int i = 0; i < files.length; i++) { 
                    files[i].delete();
                }
            }
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * Deletes every file whose stem is the queue number, that is, all stored messages of that
     * queue.
     */
    public void removeAllQueueMsgs(Transaction txn, long qnum)
    throws StoreException {
        try {
            File[] files = getFiles(new File(_dir, "qmsgs"), Long.toString(qnum), null);
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * Deletes every stored message whose stem is the topic number.
     */
    public void removeAllTopicMsgs(Transaction txn, long tnum)
    throws StoreException {
        try {
            File[] files = getFiles(new File(_dir, "tmsgs"), Long.toString(tnum), null);
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * In-memory copy of one tacks/<topic>.dat file: base is the starting message ID and acks the
     * acknowledged message numbers. Its fields are reassigned inside synchronized(holder) blocks,
     * and the file is rewritten from them each time.
     */
    private static final class AckHolder {

        public long base;
        public long[] acks;

        AckHolder(long base, long[] acks) {
            this.base = base;
            this.acks = acks;
        }
    }

    /**
     * Cache of AckHolder per topic number, filled by initTopicAcks and lazily by ackTopicMessages
     * and deleteTopicAcks, and emptied per topic by clearAckTopicMessages.
     */
    private final KeylongHashMap _acks = new KeylongHashMap();

    /**
     * Writes a fresh acks file with the given base and no acks, then caches the same state. The
     * put runs only after the write succeeds, because an exception leaves the method first.
     */
    public void initTopicAcks(Transaction txn, long tnum, long startingMsgID)
    throws StoreException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File dir = new File(_dir, "tacks");
            File file = new File(dir, tnum + ".dat");
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeLong(startingMsgID);
            oos.writeObject(new long[0]);
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fos, oos);
        }
        _acks.put(tnum, new AckHolder(startingMsgID, new long[0]));
    }

    /**
     * Adds acknowledged message numbers for a topic and rewrites its acks file. An uncached topic
     * is loaded from disk first; if it has no acks file the call returns without recording
     * anything.
     */
    public void ackTopicMessages(
            Transaction txn,
            long tnum,
            long[] msgnum,
            long newStartingMsgID)
    throws StoreException {
        AckHolder holder = (AckHolder)_acks.get(tnum);
        if (holder == null) {
            LongHolder bHolder = new LongHolder();
            long[] anums = null;
            try {
                anums = getAckTopicMessages2(tnum, bHolder);
            } catch (FileNotFoundException fnfexc) {
                return;
            }
            holder = new AckHolder(bHolder.value, anums);
            _acks.put(tnum, holder);
        }

        synchronized (holder) {
            // The new list starts from holder.acks; entries of -1 in msgnum are skipped and
            // duplicates are kept. Example: acks [3], msgnum [4, -1, 5] gives [3, 4, 5].
            longList list = new longList(holder.acks.length + msgnum.length, holder.acks);
            for (int i = 0; i < msgnum.length; i++) {
                if (msgnum[i] != -1) {
                    list.add(msgnum[i]);
                }
            }

            // Zero means keep the current base, which is how syncT calls this method.
            if (newStartingMsgID != 0) {
                holder.base = newStartingMsgID;
            }
            holder.acks = list.elements();

            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                File dir = new File(_dir, "tacks");
                File file = new File(dir, tnum + ".dat");
                fos = new FileOutputStream(file);
                oos = new ObjectOutputStream(fos);
                oos.writeLong(holder.base);
                oos.writeObject(holder.acks);
            } catch (Exception exc) {
                throw new StoreException(exc);
            } finally {
                close(fos, oos);
            }
        }
    }

    /**
     * Reads one acks file: the base goes into sNum and the array is returned.
     * FileNotFoundException is rethrown as is so callers can treat a topic without an acks file
     * separately; other failures are printed and wrapped.
     */
    private long[] getAckTopicMessages2(long tnum, LongHolder sNum)
    throws StoreException, FileNotFoundException {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            File dir = new File(_dir, "tacks");
            File file = new File(dir, tnum + ".dat");
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            sNum.value = ois.readLong();
            return (long[])ois.readObject();
        } catch (FileNotFoundException fnfexc1) {
            throw fnfexc1;
        } catch (Exception exc) {
            exc.printStackTrace();
            throw new StoreException(exc);
        } finally {
            close(fis, ois);
        }
    }

    /**
     * A cached holder answers without touching disk and its own array is returned. Otherwise the
     * file is read but not cached, and a missing file is not a StoreException, so it gets wrapped
     * into one.
     */
    public long[] getAckTopicMessages(Transaction txn, long tnum, LongHolder sNum)
    throws StoreException {
        AckHolder holder = (AckHolder)_acks.get(tnum);
        if (holder != null) {
            sNum.value = holder.base;
            return holder.acks;
        }

        try {
            return getAckTopicMessages2(tnum, sNum);
        } catch (Exception exc) {
            if (exc instanceof StoreException) {
                throw (StoreException)exc;
            }
            throw new StoreException(exc);
        }
    }

    /**
     * Drops the cache entry before deleting the file so a later lookup cannot return the cleared
     * state; delete's result is ignored.
     */
    public void clearAckTopicMessages(Transaction txn, long tnum)
    throws StoreException {
        try {
            _acks.remove(tnum);
            File dir = new File(_dir, "tacks");
            File file = new File(dir, tnum + ".dat");
            file.delete();
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * Removes the given message numbers from a topic's acks and rewrites the file with the base
     * unchanged. Unlike ackTopicMessages, a topic without an acks file raises StoreException
     * through getAckTopicMessages.
     */
    public void deleteTopicAcks(Transaction txn, long tnum, long[] msgnum)
    throws StoreException {
        AckHolder holder = (AckHolder)_acks.get(tnum);
        if (holder == null) {
            LongHolder bHolder = new LongHolder();
            long[] anums = getAckTopicMessages(txn, tnum, bHolder);
            holder = new AckHolder(bHolder.value, anums);
            _acks.put(tnum, holder);
        }

        synchronized (holder) {
            // Keeps each stored ack that is not -1 and does not appear in msgnum, found by a
            // linear scan. Example: acks [3, 4, 5] and msgnum [4] leave [3, 5].
            longList list = new longList();
            for (int i = 0; i < holder.acks.length; i++) {
                if (holder.acks[i] != -1) {
                    int j = 0;
                    while (j < msgnum.length) {
                        if (msgnum[j] == holder.acks[i]) {
                            break;
                        }
                        j++;
                    }
                    if (j == msgnum.length) {
                        list.add(holder.acks[i]);
                    }
                }
            }
            holder.acks = list.elements();

            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                File dir = new File(_dir, "tacks");
                File file = new File(dir, tnum + ".dat");
                fos = new FileOutputStream(file);
                oos = new ObjectOutputStream(fos);
                oos.writeLong(holder.base);
                oos.writeObject(holder.acks);
            } catch (Exception exc) {
                throw new StoreException(exc);
            } finally {
                close(fos, oos);
            }
        }
    }

    /**
     * Reads every file in subs and keeps the consumer number of each file whose first UTF string
     * equals durName; createSubscription writes that first string from getDestinationName. The
     * continue still runs the finally block, so every file's streams are closed. A missing subs
     * directory gives an empty array.
     */
    public long[] getSubscribers(Transaction txn, String durName)
    throws StoreException {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        ArrayList list = new ArrayList();
        try {
            File dir = new File(_dir, "subs");
            File[] files = dir.listFiles();
            if (files == null) {
                return new long[0];
            }
            long cnum;
            for (int i = 0; i < files.length; i++) {
                try {
                    fis = new FileInputStream(files[i]);
                    ois = new ObjectInputStream(fis);
                    if (!durName.equals(ois.readUTF())) {
                        continue;
                    }
                    cnum = ois.readLong();
                    list.add(new Long(cnum));
                } finally {
                    close(fis, ois);
                }
            }
        } catch (Exception exc) {
           throw new StoreException(exc);
        }

        long[] nums = new long[list.size()];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = ((Long)list.get(i)).longValue();
        }
        return nums;
    }

    /**
     * Returns descriptors in the same order as cnums. Each consumer file is found by its number
     * extension; a number with no single matching file aborts the whole call with StoreException.
     */
    public ConsumerDesc[] getConsumers(Transaction txn, long[] cnums)
    throws StoreException {
        ConsumerDesc[] cds = new ConsumerDesc[cnums.length];
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            File dir = new File(_dir, "subs");
            for (int i = 0; i < cnums.length; i++) {
                try {
                    File fname = getFile(dir, null, Long.toString(cnums[i]));
                    fis = new FileInputStream(fname);
                    ois = new ObjectInputStream(fis);
                    // Reads fields in the order createSubscription writes them; a null selector
                    // array becomes an empty string rather than null.
                    String tname = ois.readUTF();
                    long cnum = ois.readLong();
                    String clientID = ois.readUTF();
                    String durName = ois.readUTF();
                    boolean noLocal = ois.readBoolean();
                    boolean isTransacted = ois.readBoolean();
                    byte[] bytes = (byte[])ois.readObject();
                    String sel = "";
                    if (null != bytes) {
                        sel = new String(bytes);  // XXX: encoding
                    }
                    cds[i] = new ConsumerDesc(cnum, clientID, durName, sel, noLocal, tname, isTransacted);
                } finally {
                    close(fis, ois);
                }
            }
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
        return cds;
    }

    /**
     * Names the file "<name>_<client id>.<number>" so removeSubscription and getDurableConsumer
     * can find it by stem and getConsumers by number. writeUTF throws on a null string, so a null
     * destination name, client ID or name ends as StoreException.
     */
    public void createSubscription(Transaction txn, ConsumerDesc cd)
    throws StoreException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File dir = new File(_dir, "subs");
            File file = new File(dir, new StringBuffer().append(cd.getName()).append('_')
                    .append(cd.getClientId()).append('.').append(cd.getNumber()).toString());
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeUTF(cd.getDestinationName());
            oos.writeLong(cd.getNumber());
            oos.writeUTF(cd.getClientId());
            oos.writeUTF(cd.getName());
            oos.writeBoolean(cd.isNoLocal());
            oos.writeBoolean(cd.isTransacted());
            String selectorString = cd.getSelectorString();
            oos.writeObject(selectorString != null ? selectorString.getBytes() : null); // XXX encoding
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fos, oos);
        }
    }

    /**
     * Rewrites the file whose name comes from cd's current name, client ID and number.
     */
    public void updateSubscription(Transaction txn, ConsumerDesc cd)
    throws StoreException {
        createSubscription(txn, cd);
    }

    /**
     * Finds the subscription by the stem "<durName>_<clientID>", ignoring case; no match, or
     * several, raises StoreException.
     */
    public void removeSubscription(
            Transaction txn,
            String clientID,
            String durName)
    throws StoreException {
        try {
            File dir = new File(_dir, "subs");
            File name = getFile(dir, new StringBuffer().append(durName)
                    .append('_').append(clientID).toString(),
                    null);
            name.delete();
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * Skips the destination name and returns the consumer number. Because getFile throws
     * FileNotFoundException for any match count other than one, both a missing and an ambiguous
     * subscription give -1.
     */
    public long getDurableConsumer(
            Transaction txn,
            String clientID,
            String durName)
    throws StoreException {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            File dir = new File(_dir, "subs");
            File name = getFile(dir, new StringBuffer().append(durName)
                    .append('_').append(clientID).toString(),
                    null);
            fis = new FileInputStream(name);
            ois = new ObjectInputStream(fis);
            ois.readUTF();
            return ois.readLong();
        } catch (FileNotFoundException fnfexc) {
           return -1;
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fis, ois);
        }
    }

    /**
     * Stores the message bytes and then the ack bytes for one transaction under xa/<xid>,
     * overwriting any earlier record for that id.
     */
    public void prepareMsgsAndAcks(
        Transaction txn,
        long xid,
        byte[] msgbytes,
        byte[] ackbytes)
    throws StoreException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File dir = new File(_dir, "xa");
            File file = new File(dir, Long.toString(xid));
            fos = new FileOutputStream(file);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(msgbytes);
            oos.writeObject(ackbytes);
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fos, oos);
        }
    }

    /**
     * Deletes the transaction's record; a missing file is not an error.
     */
    public void removeMsgsAndAcks(Transaction txn, long xid) throws StoreException {
        try {
            File dir = new File(_dir, "xa");
            File file = new File(dir, Long.toString(xid));
            file.delete();
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * The message bytes are read only to move past them; the ack bytes, the second object, are
     * what is returned.
     */
    public byte[] getMsgAndAck(Transaction txn, long xid) throws StoreException {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            File dir = new File(_dir, "xa");
            File file = new File(dir, Long.toString(xid));
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            byte[] msgbytes = (byte[])ois.readObject();
            byte[] ackbytes = (byte[])ois.readObject();
            return ackbytes;
        } catch (Exception exc) {
           throw new StoreException(exc);
        } finally {
            close(fis, ois);
        }
    }

    /**
     * Maps each transaction id to its message bytes; ack bytes are not read. Every file name in xa
     * must parse as a long, or the whole call fails with StoreException.
     */
    public KeylongHashMap getMsgsAndAcks(Transaction txn) throws StoreException {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            File dir = new File(_dir, "xa");
            File[] files = dir.listFiles();
            KeylongHashMap xids = new KeylongHashMap();
            if (files == null) {
                return xids;
            }
            for (int i = 0; i < files.length; i++) {
                long xid = Long.parseLong(files[i].getName());
                try {
                    fis = new FileInputStream(files[i]);
                    ois = new ObjectInputStream(fis);
                    byte[] msgbytes = (byte[])ois.readObject();
                    xids.put(xid, msgbytes);
                } finally {
                    close(fis, ois);
                }
            }
            return xids;
        } catch (Exception exc) {
           throw new StoreException(exc);
        }
    }

    /**
     * Writes the raw bytes, not an object stream, to qcache/<txn>.<id>; cleanCache compares the id
     * part against thresholds and syncQ replays the file.
     */
    public void insertQMsgsAndAcks(
            Transaction txn,
            long txnNumber,
            long id,
            byte[] bytes)
    throws StoreException {
        try {
        // Long.MIN_VALUE means the caller has no id, so a fresh message number is taken to build
        // the name.
        if (id == Long.MIN_VALUE) {
            id = _counters.getNextMessageNumber();
        }

        File dir = new File(_dir, "qcache");
        File file = new File(dir, new StringBuffer().append(txnNumber).append(".")
                .append(id).toString());

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                fos.write(bytes);
                fos.flush();
                if (_sync) {
                    fos.getFD().sync();
                }
                fos.close();
            } catch (Exception exc) {
               throw new StoreException(exc);
            } finally {
                // Closing again after the explicit close is harmless and covers the paths where an
                // exception skipped it.
                try { if (fos != null) fos.close(); } catch (Exception e) {}
            }
        } catch (Exception exc) {
            // StoreException from the inner block passes through unchanged; anything else is
            // wrapped once.
            if (exc instanceof StoreException) {
                throw (StoreException)exc;
            }
            throw new StoreException(exc);
        }
    }

    /**
     * Topic counterpart of insertQMsgsAndAcks, writing to tcache with the same naming and sync
     * rules.
     */
    public void insertTMsgsAndAcks(
            Transaction txn,
            long txnNumber,
            long id,
            byte[] bytes)
    throws StoreException {
        try {
        if (id == Long.MIN_VALUE) {
            id = _counters.getNextMessageNumber();
        }

        File dir = new File(_dir, "tcache");
        File file = new File(dir, new StringBuffer().append(txnNumber).append(".")
                .append(id).toString());

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                fos.write(bytes);
                fos.flush();
                if (_sync) {
                    fos.getFD().sync();
                }
                fos.close();
            } catch (Exception exc) {
               throw new StoreException(exc);
            } finally {
                try { if (fos != null) fos.close(); } catch (Exception e) {}
            }
        } catch (Exception exc) {
            if (exc instanceof StoreException) {
                throw (StoreException)exc;
            }
            throw new StoreException(exc);
        }
    }

    /**
     * Trims stored data in five passes: old queue messages per queue, old qcache files, old tcache
     * files, topic ack bases, and topic messages below the lowest base. Example: queue thresholds
     * {7: 100, 9: 50} delete "7.99" and "9.49" but keep "7.100"; the lowest threshold 50 then
     * deletes qcache "12.49" and keeps "12.50". Any failure is printed and rethrown as "failed to
     * clean cache".
     */
    public void cleanCache(
            Transaction txn,
            long topicThreshold,
            long[] topicIDs,
            KeylongHashMap queueThresholds)
    throws StoreException {
        try {

            if (queueThresholds.size() > 0) { // cleanup queue tables
                File[] files;
                long minThreshold = Long.MAX_VALUE;
                long threshold;
                long[] ids = queueThresholds.keys();
                long fid;
                File dir = new File(_dir, "qmsgs");
                for (int i = 0; i < ids.length; i++) {

                    // Threshold values must be Long objects, since they are cast directly.
                    threshold =
                        ((Long)queueThresholds.get(ids[i])).longValue();
                    if (threshold < minThreshold) {
                        minThreshold = threshold;
                    }

                    files = getFiles(
                                dir,
                                Long.toString(ids[i]),
                                null);
                    int deleted = 0;
                    String name;
                    for (int k = 0; k < files.length; k++) {
                        name = files[k].getName();
                        fid = Long.parseLong(name.substring(name.lastIndexOf('.') + 1));
                        if (fid < threshold) {
                            deleted++;
                            files[k].delete();
                        }
                    }
                }

                // Cache files are not grouped by queue, so one shared cutoff is used: the smallest
                // threshold of any queue, which keeps whatever some queue may still need.
                if (minThreshold != Long.MAX_VALUE) {
                    dir = new File(_dir, "qcache");
                    files = dir.listFiles();
                    int deleted = 0;
                    if (files != null) {
                        String name;
                        for (int k = 0; k < files.length; k++) {
                            name = files[k].getName();
                            fid = Long.parseLong(name.substring(name.lastIndexOf('.') + 1));
                            if (fid < minThreshold) {
                                deleted++;
                                files[k].delete();
                            }
                        }
                    }
                }
            }

            // Deletes tcache files whose id part is below topicThreshold; zero or a negative
            // threshold skips this pass.
            if (topicThreshold > 0) { // cleanup topic cache

                File dir = new File(_dir, "tcache");
                int deleted = 0;

                String name;
                File[] files;
                long fid;

                files = dir.listFiles();
                if (files != null) {
                    for (int k = 0; k < files.length; k++) {
                        name = files[k].getName();
                        fid = Long.parseLong(name.substring(name.lastIndexOf('.') + 1));
                        if (fid < topicThreshold) {
                            deleted++;
                            files[k].delete();
                        }
                    }
                }
            }

            // Moves the base of each listed topic's acks file to topicThreshold while keeping its
            // acks. A topic that is not cached gets a temporary holder that is not put into _acks,
            // so only the file changes for it.
            if (topicThreshold != Long.MAX_VALUE) { // cleanup topic tables

                File dir = new File(_dir, "tacks");
                long[] acks;
                File file;
                FileOutputStream fos;
                ObjectOutputStream oos;
                LongHolder base = new LongHolder();

                for (int i = 0; i < topicIDs.length; i++) {
                    fos = null;
                    oos = null;
                    AckHolder holder = (AckHolder)_acks.get(topicIDs[i]);
                    if (holder == null) {
                        try {
                            acks = getAckTopicMessages2(topicIDs[i], base);
                        } catch (FileNotFoundException fnfexc) {
                            continue;
                        }
                        holder = new AckHolder(0, acks);
                    } else {
                        acks = holder.acks;
                    }

                    synchronized (holder) {
                        fos = null;
                        oos = null;
                        try {
                            // The stem match finds "<topic>.dat"; a topic whose file is gone is
                            // skipped by the empty catch below.
                            file = getFile(dir, Long.toString(topicIDs[i]), null);
                            fos = new FileOutputStream(file);
                            oos = new ObjectOutputStream(fos);
                            oos.writeLong(topicThreshold);
                            oos.writeObject(acks);
                            holder.base = topicThreshold;
                        } catch (FileNotFoundException fnfexc) {
                        } catch (Exception exc) {
                            throw new StoreException(exc);
                        } finally {
                            close(fos, oos);
                        }
                    }
                }
            }

            // The lowest base across all acks files decides which topic messages are still needed.
            // With no acks files the base stays Long.MAX_VALUE and the pass below deletes every
            // tmsgs file. Example: bases 40 and 60 give 40, so "3.39" is deleted and "3.40" kept.
            File[] files = new File(_dir, "tacks").listFiles();
            if (files == null) files = new File[0];
            long base = Long.MAX_VALUE;
            FileInputStream fis;
            ObjectInputStream ois;

            for (int i = 0; i < files.length; i++) {
                try {
                    fis = new FileInputStream(files[i]);
                    ois = new ObjectInputStream(fis);
                    long current = ois.readLong();
                    if (current < base) {
                        base = current;
                    }
                    ois.close();
                } catch (FileNotFoundException fnfexc) {
                }
            }
            File dir = new File(_dir, "tmsgs");
            files = dir.listFiles();
            int deleted = 0;
            if (files != null) {
                long mid;
                String name;
                for (int k = 0; k < files.length; k++) {
                    name = files[k].getName();
                    mid = Long.parseLong(name.substring(name.lastIndexOf('.') + 1));
                    if (mid < base) {
                        deleted++;
                        files[k].delete();
                    }
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            throw new StoreException("failed to clean cache", exc);
        }
    }

    /**
     * Batches queue messages and ack arrays handed over by the queue WorkCollector and writes each
     * batch as one qcache file. addWork and performWork are both synchronized on the worker, so a
     * batch cannot change while it is being written.
     */
    private final class QueueWorker extends WorkCollector.Worker {
    private static final boolean _debug = false;
        private int _totalAcks;
        private final WorkerPoolImpl _pool;
        private final MessageList _msgs = new MessageList();
        /**
         * Holds the long[] ack arrays passed to addWork.
         */
        private final ArrayList _acks = new ArrayList();

        public QueueWorker(int timeout, WorkerPoolImpl pool) {
            setTimeout(timeout);
            _pool = pool;
        }

        // return true if there is enough work to do
        public synchronized boolean addWork(Object work) {
            // A long[] is treated as acks and anything else is cast to QueueMessageDesc. Only
            // buffered messages count toward the threshold: the 21st message makes this return
            // true, while acks alone never do.
            if (work instanceof long[]) {
                _acks.add((long[])work);
                _totalAcks += ((long[])work).length;
            } else {
                _msgs.addElement((QueueMessageDesc)work);
            }
            return _msgs.size() > 20;
        }

        public synchronized Object performWork() {
            Object result = MessageStore.WORKDONE;
            int total = _acks.size() + _msgs.size();
            // The count given to the pool is ack arrays plus messages, not individual ack numbers.
            _pool.stats(total);

            try {

                // The transaction number and the id together form the cache file name
                // "<txn>.<id>", which cleanCache and syncQ rely on.
                long txnNum =
                    FileStoreBase.this.getCounters().getNextTransactionNumber();

                LongHolder lastID = new LongHolder();

                byte[] bytes = Util.createQMsgsAndAcks(_msgs, _acks, lastID);
                long id = lastID.value;
                // When Util reports Long.MIN_VALUE for lastID, a fresh message number is used so
                // the file still gets a numeric id part.
                if (id == Long.MIN_VALUE) {
                    id = FileStoreBase.this._counters.getNextMessageNumber();
                }
                File dir = new File(_dir, "qcache");
                File file = new File(dir, new StringBuffer().append(txnNum).append(".")
                        .append(id).toString());


                FileOutputStream fos1 = new FileOutputStream(file);
                try {
                    fos1.write(bytes);
                    fos1.flush();
                    if (_sync) {
                        fos1.getFD().sync();
                    }
                } finally {
                    fos1.close();
                }
            } catch (Throwable thr) {
                // Any failure, including an Error, is returned to the collector instead of thrown.
                result = thr;
            } finally {
                // Buffers are cleared even after a failure, so a failed batch is dropped rather
                // than retried with the next one.
                _msgs.removeAllElements();
                _acks.clear();
            }
            return result;
        }
    }

    /**
     * Topic counterpart of QueueWorker: batches topic messages and ack work and writes them as one
     * tcache file through Util.createTMsgsAndAcks.
     */
    private final class TopicWorker extends WorkCollector.Worker {
private static final boolean _debug = false;
        private int _totalAcks = 0;
        private final WorkerPoolImpl _pool;
        private final MessageList _msgs = new MessageList();
        private final ArrayList _acks = new ArrayList();

        public TopicWorker(int timeout, WorkerPoolImpl pool) {
            setTimeout(timeout);
            _pool = pool;
        }

        // return true if there is enough work to do
        public synchronized boolean addWork(Object work) {
            // Anything that is not a TopicMessageDesc must be a Util.AckWork, or the cast throws;
            // as with queues, only messages count toward the more-than-20 threshold.
            if (work instanceof TopicMessageDesc) {
                _msgs.addElement((TopicMessageDesc)work);
            } else {
                _acks.add(work);
                _totalAcks += ((Util.AckWork)work).getNumAcks();
            }
            return _msgs.size() > 20;
        }

        public synchronized Object performWork() {
            Object result = MessageStore.WORKDONE;
            int total = _acks.size() + _msgs.size();
            _pool.stats(total);

            try {

                long txnNum =
                    FileStoreBase.this.getCounters().getNextTransactionNumber();

                LongHolder lastID = new LongHolder();

                byte[] bytes = Util.createTMsgsAndAcks(_msgs, _acks, lastID);
                long id = lastID.value;
                // Same fallback as the queue worker: Long.MIN_VALUE from Util is replaced by a
                // fresh message number for the file name.
                if (id == Long.MIN_VALUE) {
                    id = FileStoreBase.this._counters.getNextMessageNumber();
                }
                File dir = new File(_dir, "tcache");
                File file = new File(dir, new StringBuffer().append(txnNum).append(".")
                        .append(id).toString());


                FileOutputStream fos1 = new FileOutputStream(file);
                try {
                    fos1.write(bytes);
                    fos1.flush();
                    if (_sync) {
                        fos1.getFD().sync();
                    }
                } finally {
                    fos1.close();
                }
            } catch (Throwable thr) {
                result = thr;
            } finally {
                // Buffers are emptied whether or not the write succeeded.
                _msgs.removeAllElements();
                _acks.clear();
            }
            return result;
        }
    }

    /**
     * Makes workers for one WorkCollector and adjusts the timeout that new workers receive, from
     * the throughput the workers report through stats.
     */
    private final class WorkerPoolImpl implements WorkCollector.WorkerPool {

        /**
         * Number of reported items that must pile up before a new rate is measured.
         */
        public static final int PERIOD = 250;
        /**
         * Bounds for the adaptive timeout.
         */
        public static final int MIN_TIMEOUT = 0;
        public static final int MAX_TIMEOUT = 10;
        public static final int QUEUE = 0;
        public static final int TOPIC = 1;
        /**
         * Step directions for _timeout; _strategy holds the one in force.
         */
        public static final int INCREASE = 1;
        public static final int DECREASE = -1;

        private final int _type;
        /**
         * Items per millisecond measured at the last sample, zero before the first.
         */
        private float _rate = 0;
        private int _bulk = 0;
        /**
         * Start of the current sampling window.
         */
        private long _time = System.currentTimeMillis();
        private int _strategy = INCREASE;
        /**
         * Starting timeout, moved one step at a time between MIN_TIMEOUT and MAX_TIMEOUT.
         */
        private int _timeout = 5;


        public WorkerPoolImpl(int type) {
            _type = type;
        }

        /**
         * Once more than PERIOD items have been reported, compares the new rate with the last one.
         * A drop of more than 5% reverses the step direction and moves once; a rise of more than
         * 5% moves again the same way; smaller changes leave the timeout alone. Example: rate 2.0,
         * new rate 1.8, which is below 1.9, flips INCREASE to DECREASE and takes the timeout from
         * 5 to 4. On the first sample any positive rate beats 0 and the timeout goes from 5 to 6.
         */
        synchronized void stats(int msgs) {
            _bulk += msgs;

            if (_bulk > PERIOD) {
                long current = System.currentTimeMillis();
                float newRate = _bulk / ((float)(current - _time));
                _time = current;

                if (newRate < _rate * .95) {
                    _strategy = -_strategy;
                    _timeout += _strategy;
                } else if (newRate > _rate * 1.05) {
                    _timeout += _strategy;
                }

                if (_timeout > MAX_TIMEOUT) {
                    _timeout = MAX_TIMEOUT;
                }

                if (_timeout < MIN_TIMEOUT) {
                    _timeout = MIN_TIMEOUT;
                }

                _rate = newRate;
                _bulk = 0;
            }
        }

        /**
         * A new worker per call; it copies the current _timeout, so later changes apply only to
         * workers created afterwards.
         */
        public WorkCollector.Worker getWorker() { 
            return (_type == QUEUE) ? (WorkCollector.Worker)new QueueWorker(_timeout, this) : (WorkCollector.Worker)new TopicWorker(_timeout, this);
        }
    }

    /**
     * Replays every qcache file into the queue message files and then deletes the cache. Each file
     * holds a message count, the message records, then a count of ack groups, each a count
     * followed by message numbers. Messages for queues that no longer have a file are dropped, and
     * -1 acks are ignored.
     */
    public void syncQ(Transaction txn) throws StoreException {
        try {

            KeylongHashMap ptids = new KeylongHashMap();
            File queueTable = new File(_dir, "queues");
            String[] names = queueTable.list();
            long qid;
            File[] files;
            // Queue ids come from the extension of each queue file name; the value stored is only
            // a presence marker.
            for (int i = 0; i < names.length; i++) {
                int pos = names[i].lastIndexOf('.');
                qid = Long.parseLong(names[i].substring(pos + 1));
                ptids.put(qid, "exists");
            }
            
            // get all related msgs and msg numbers for acks
            KeylongHashMap queueMsgs = new KeylongHashMap();
            longList ackNumbers = new longList();
            FileInputStream fis = null;
            File cacheDir = new File(_dir, "qcache");

            files = cacheDir.listFiles();
            if (files == null) files = new File[0];

            for (int i = 0; i < files.length; i++) {
                try {
                    try {
                        fis = new FileInputStream(files[i]);
                        // The buffer is sized by available() and filled with a single read, then
                        // parsed in memory.
                        byte[] bytes = new byte[fis.available()];
                        fis.read(bytes);

                        JMQInputStream is = new JMQInputStream(bytes);
                        int count = is.readInt();
                        long msgNumber;
                        int priority;
                        long timestamp;
                        long expiry;
                        long delay;
                        boolean persistent;
                        long destinationId;
                        byte[] messageBytes;
                        int ackcount;
                        for (int k = 0; k < count; k++) {
                            msgNumber = is.readLong();
                            priority = is.readInt();
                            timestamp = is.readLong();
                            expiry = is.readLong();
                            delay = is.readLong();
                            persistent = is.readBoolean();
                            destinationId = is.readLong();
                            messageBytes = is.readBytes();
                            // Only messages whose queue still exists are kept, keyed by message
                            // number.
                            if (ptids.get(destinationId) != null) {

                                queueMsgs.put(msgNumber,
                                    new QueueMessageDesc(
                                        msgNumber,
                                        priority,
                                        timestamp,
                                        expiry,
                                        delay,
                                        persistent,
                                        destinationId,
                                        messageBytes,
                                        _cache));
                            }
                        }
                        count = is.readInt();
                        for (int k = 0; k < count; k++) {
                            ackcount = is.readInt();
                            for (int n = 0; n < ackcount; n++) {
                                long ackNum = is.readLong();
                                if (ackNum != -1) ackNumbers.add(ackNum);
                            }
                        }
                    } catch (Exception exc) {
                        System.err.print("database row corrupted, ignoring - ");
                        System.err.println("queue msgs and acks have been lost");
                    }
                } finally {
                    try {
                        if (fis != null) fis.close();
                    } catch (Exception e) {
                    }    
                }
            }
            
            // get rid of acked messages
            long[] ackeds = ackNumbers.elements();
            // A message that is both written and acknowledged within the cache is dropped from
            // queueMsgs and its number is passed to ackNumbers.remove, so it never reaches qmsgs.
            // Example: cache messages 10 and 11 with acks 10 and 8 insert only 11.
            for (int m = 0; m < ackeds.length; m++) {
                if (queueMsgs.containsKey(ackeds[m])) {
                    queueMsgs.remove(ackeds[m]);
                    ackNumbers.remove(ackeds[m]);
                }
            }
            
            // and insert orphaned msgs
            if (queueMsgs.size() > 0) {
                long[] ids = queueMsgs.keys();
                for (int n = 0; n < ids.length; n++) {
                    insertQueueMsg(txn, (QueueMessageDesc)queueMsgs.get(ids[n]));
                }
            }
            
            // remove stored msgs that have been acked
            if (ackNumbers.size() > 0) {
                // The remaining ack numbers delete matching files across all queues, as
                // removeQueueMsgs matches on the message number alone.
                removeQueueMsgs(txn, ackNumbers.elements());
            }
            
            //delete cache
            for (int i = 0; i < files.length; i++) {
                // Cache files are deleted only after every insert and removal above has succeeded;
                // an exception earlier leaves them for the next sync.
                files[i].delete();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            throw new StoreException("failed to synchronize queue tables", exc);
        }
    }

    /**
     * Replays every tcache file: messages for existing topics are written to tmsgs and acks are
     * added to tacks through ackTopicMessages, then the cache files are deleted. Messages are not
     * cancelled against acks here, unlike syncQ.
     */
    public void syncT(Transaction txn) throws StoreException {
        try {

            KeylongHashMap ptids = new KeylongHashMap();
            File topicTable = new File(_dir, "topics");
            String[] names = topicTable.list();
            long tid;
            File[] files;
            for (int i = 0; i < names.length; i++) {
                int pos = names[i].lastIndexOf('.');
                tid = Long.parseLong(names[i].substring(pos + 1));
                ptids.put(tid, "exists");
            }

            // get all related msgs and subscriber ids for acks
            KeylongHashMap topicMsgs = new KeylongHashMap();
            // Ack lists keyed by the id that leads each ack group in the cache.
            KeylongHashMap acks = new KeylongHashMap();
            KeylongHashMap subscribed = new KeylongHashMap();
            FileInputStream fis = null;

            // calculate subscribers
            files = new File(_dir, "subs").listFiles();
            // Collects the number extension of every subs file; only these keys are checked, the
            // values stay null.
            if (files != null) {
                String name;
                for (int i = 0; i < files.length; i++) {
                    name = files[i].getName();
                    subscribed.put(Long.parseLong(name.substring(name.lastIndexOf('.') + 1)), null);
                }
            }

            File cacheDir = new File(_dir, "tcache");
            files = cacheDir.listFiles();
            if (files == null) files = new File[0];

            for (int i = 0; i < files.length; i++) {
                try {
                    try {
                        fis = new FileInputStream(files[i]);
                        byte[] bytes = new byte[fis.available()];
                        fis.read(bytes);
                        JMQInputStream is = new JMQInputStream(bytes);

                        int count = is.readInt();
                        long msgNumber;
                        int priority;
                        long timestamp;
                        long expiry;
                        long delay;
                        boolean persistent;
                        long destinationId;
                        byte[] messageBytes;
                        int ackcount;
                        longList ackNums;
                        for (int k = 0; k < count; k++) {
                            msgNumber = is.readLong();
                            priority = is.readInt();
                            timestamp = is.readLong();
                            expiry = is.readLong();
                            delay = is.readLong();
                            persistent = is.readBoolean();
                            destinationId = is.readLong();
                            messageBytes = is.readBytes();
                            if (ptids.get(destinationId) != null) {

                                topicMsgs.put(msgNumber,
                                    new TopicMessageDesc(
                                        msgNumber,
                                        priority,
                                        timestamp,
                                        expiry,
                                        delay,
                                        persistent,
                                        destinationId,
                                        messageBytes,
                                        _cache));
                            }
                        }
                        // Each ack group starts with an id, then a count and that many message
                        // numbers. Numbers are kept only when the id is a key in subscribed, and
                        // -1 is skipped; the rest are still read so the stream stays aligned.
                        count = is.readInt();
                        for (int k = 0; k < count; k++) {
                            destinationId = is.readLong();
                            ackNums = (longList)acks.get(destinationId);
                            boolean sub = subscribed.containsKey(destinationId);

                            if (sub) {
                                if (ackNums == null) {
                                    ackNums = new longList();
                                    acks.put(destinationId, ackNums);
                                }
                            }

                            ackcount = is.readInt();
                            for (int n = 0; n < ackcount; n++) {
                                long ackNum = is.readLong();
                                if (sub) {
                                    if (ackNum != -1) {
                                        ackNums.add(ackNum);
                                    }
                                }
                            }
                        }
                    } catch (Exception exc) {
                        System.err.print("database row corrupted, ignoring - ");
                        System.err.println("topic msgs and acks have been lost");
                    }
                } finally {
                    try {
                        if (fis != null) fis.close();
                    } catch (Exception e) {
                    }
                }
            }

            // insert orphaned msgs
            if (topicMsgs.size() > 0) {
                long[] ids = topicMsgs.keys();
                for (int n = 0; n < ids.length; n++) {
                    insertTopicMsg(txn, (TopicMessageDesc)topicMsgs.get(ids[n]));
                }
            }

            // store the cached acks
            if (acks.size() > 0) {
                long[] ids = acks.keys();
                for (int n = 0; n < ids.length; n++) {
                    longList nums = (longList)acks.get(ids[n]);
                    // Ids that had no usable acks are skipped; the others go through
                    // ackTopicMessages with 0, which keeps each base and does nothing for an id
                    // that has no acks file.
                    if (nums.size() == 0) {
                        continue;
                    }
                    long[] ackNums = nums.elements();
                    ackTopicMessages(txn, ids[n], ackNums, 0);
                }
            }

            //delete cache
            for (int i = 0; i < files.length; i++) {
                // Cache files are removed only after every message and ack was written.
                files[i].delete();
            }
        } catch (Exception exc) {
            throw new StoreException("failed to synchronize topic tables", exc);
        }
    }

    /**
     * Stores an empty list for the group under routing, with ':' replaced by '_' in the file name.
     */
    public void createRouting(Transaction txn, String group) throws StoreException {
        save(new ArrayList(), "routing" + File.separatorChar + group.replace(':','_'));
    }

    /**
     * Replaces the group's whole list with the given ids stored as Long objects, in array order.
     */
    public void updateRouting(Transaction txn, String group, long[] ids) throws StoreException {
        ArrayList list = new ArrayList(ids.length);
        for (int i = 0; i < ids.length; i++) {
            list.add(new Long(ids[i]));
        }
        save(list, "routing" + File.separatorChar + group.replace(':','_'));
    }

    /**
     * Returns the stored list, or null when the group has no routing file, so callers can tell an
     * unknown group from an empty one.
     */
    public ArrayList getRouting(Transaction txn, String group) throws StoreException {
        String fileName = group.replace(':','_');
        ArrayList list = null;
        if (new File(_dir, "routing" + File.separatorChar + fileName).exists()) {
            list = (ArrayList)load("routing" + File.separatorChar + fileName);
        }
        return list;
    }

    /**
     * No per-destination cleanup is done by this store.
     */
    public void cleanupQueue(Transaction txn, long qnum) throws StoreException {}

    public void cleanupTopic(Transaction txn, long tnum) throws StoreException {}


    // ------------------------- SECURITY -------------------------

    public ArrayList getAllUsers(Transaction txn) throws StoreException {
        // Returns the user objects from users.dat, which maps Long ids to users; order follows the
        // HashMap.
        HashMap map = (HashMap)load("users.dat");
        return new ArrayList(map.values());
    }

    /**
     * Returns the group objects from groups.dat, keyed the same way as users.
     */
    public ArrayList getAllGroups(Transaction txn) throws StoreException {
        HashMap map = (HashMap)load("groups.dat");
        return new ArrayList(map.values());
    }

    /**
     * A null digest with any name other than "ANONYMOUS" makes a group; everything else, including
     * ANONYMOUS with no digest, makes a user. Both maps are written back even though only one
     * changed, and an existing entry with the same id is replaced.
     */
    public void addPrincipal(
            Transaction txn,
        long id,
        String name,
        byte[] digest)
    throws StoreException {
        HashMap users = (HashMap)load("users.dat");
        HashMap groups = (HashMap)load("groups.dat");
        if (digest == null && !"ANONYMOUS".equals(name)) {
            groups.put(new Long(id), GroupImpl.newGroup(name, id));
        } else {
            users.put(new Long(id), UserImpl.newUser(name, digest, id));
        }
        save(users, "users.dat");
        save(groups, "groups.dat");
    }

    /**
     * Removes the id from users.dat only; groups.dat is not touched here.
     */
    public void removePrincipal(Transaction txn, final long qid)
    throws StoreException {
        HashMap users = (HashMap)load("users.dat");
        users.remove(new Long(qid));
        save(users, "users.dat");
    }

    /**
     * An unknown id leaves the map as it was, but users.dat is still rewritten.
     */
    public void updateDigest(
            Transaction txn,
            final long qid,
            byte[] digest)
    throws StoreException {
        HashMap users = (HashMap)load("users.dat");
        UserImpl user = (UserImpl)users.get(new Long(qid));
        if (user != null) {
            user.setDigest(digest);
        }
        save(users, "users.dat");
    }

    /**
     * Membership changes only when both the group and the user exist; groups.dat is saved either
     * way, users.dat never.
     */
    public void addMember(Transaction txn, long qid, long mid)
    throws StoreException {
        HashMap groups = (HashMap)load("groups.dat");
        HashMap users = (HashMap)load("users.dat");
        GroupImpl group = (GroupImpl)groups.get(new Long(qid));
        UserImpl user = (UserImpl)users.get(new Long(mid));
        if (group != null && user != null) {
            group.addMember(user);
        }
        save(groups, "groups.dat");
    }

    /**
     * Same rules as addMember, calling removeMember instead.
     */
    public void removeMember(Transaction txn, long qid, long mid)
    throws StoreException {
        HashMap groups = (HashMap)load("groups.dat");
        HashMap users = (HashMap)load("users.dat");
        GroupImpl group = (GroupImpl)groups.get(new Long(qid));
        UserImpl user = (UserImpl)users.get(new Long(mid));
        if (group != null && user != null) {
            group.removeMember(user);
        }
        save(groups, "groups.dat");
    }

    /**
     * Removes the whole group entry with this id from groups.dat.
     */
    public void removeGroupMembership(Transaction txn, long qid)
    throws StoreException {
        HashMap groups = (HashMap)load("groups.dat");
        groups.remove(new Long(qid));
        save(groups, "groups.dat");
    }

    /**
     * For every group, finds the user object that users.get(qid) returns, compared by reference,
     * and removes it where isMember is true. An unknown id matches nothing, yet both files are
     * still rewritten.
     */
    public void removeUserMembership(Transaction txn, long qid)
    throws StoreException {
        HashMap users = (HashMap)load("users.dat");
        HashMap groups = (HashMap)load("groups.dat");
        Collection values = groups.values();
        Iterator git = values.iterator();
        Collection groupUsers = users.values();
        UserImpl user;
        GroupImpl group;
        while (git.hasNext()) {
            group = (GroupImpl)git.next();
            Iterator uit = groupUsers.iterator();
            while (uit.hasNext()) {
                user = (UserImpl)uit.next();
                if (user == users.get(new Long(qid)) && group.isMember(user)) {
                    group.removeMember(user);
                }
            }
        }
        save(users, "users.dat");
        save(groups, "groups.dat");
    }

    /**
     * Returns one {group id, user id} pair for each membership that isMember reports, in HashMap
     * order, and writes both files back unchanged.
     */
    public ArrayList getGroupMemberships(Transaction txn) throws StoreException {
        HashMap users = (HashMap)load("users.dat");
        HashMap groups = (HashMap)load("groups.dat");

        ArrayList groupMembers = new ArrayList();

        Iterator git = groups.entrySet().iterator();
        Iterator uit;
        Map.Entry currGroupEntry;
        Map.Entry currUserEntry;
        GroupImpl group;
        long gid;
        long uid;
        while (git.hasNext()) {
            currGroupEntry = (Map.Entry)git.next();
            group = (GroupImpl)currGroupEntry.getValue();
            uit = users.entrySet().iterator();
            while (uit.hasNext()) {
                currUserEntry = (Map.Entry)uit.next();
                if (group.isMember((UserImpl)currUserEntry.getValue())) {
                    gid = ((Long)currGroupEntry.getKey()).longValue();
                    uid = ((Long)currUserEntry.getKey()).longValue();
                    groupMembers.add(new long[] {gid, uid});
                }
            }
        }

        save(users, "users.dat");
        save(groups, "groups.dat");
        return groupMembers;
    }

    /**
     * Returns the ids of the groups the user belongs to; an unknown user id gives an empty array.
     * Both files are saved again afterwards.
     */
    public long[] getGroupsForUser(Transaction txn, long userid)
    throws StoreException {
        HashMap users = (HashMap)load("users.dat");
        HashMap groups = (HashMap)load("groups.dat");
        ArrayList groupList = new ArrayList();
        UserImpl user = (UserImpl)users.get(new Long(userid));
        if (user != null) {
            Iterator git = groups.entrySet().iterator();
            while (git.hasNext()) {
                Map.Entry currGroupEntry = (Map.Entry)git.next();
                GroupImpl group = (GroupImpl)currGroupEntry.getValue();
                if (group.isMember(user)) {
                    groupList.add(currGroupEntry.getKey());
                }
            }
        }
        long[] groupIds = new long[groupList.size()];
        for (int i = 0; i < groupIds.length; i++) {
            groupIds[i] = ((Long)groupList.get(i)).longValue();
        }
        save(users, "users.dat");
        save(groups, "groups.dat");
        return groupIds;
    }

    /**
     * Returns the stored ACL byte arrays in HashMap order.
     */
    public ArrayList getAllAcls(Transaction txn)
    throws StoreException {
        HashMap map = (HashMap)load("acl.dat");
        return new ArrayList(map.values());
    }

    /**
     * Searches aclnum.dat for the first entry whose name equals name and hands its id to
     * getAcl(long). A null or unknown name returns null; when two ids share a name, HashMap
     * iteration order decides which one wins.
     */
    public byte[] getAcl(Transaction txn, String name)
    throws StoreException {
        HashMap anmap = (HashMap)load("aclnum.dat");
        // aclnum.dat maps acl numbers to acl names
        Long ln = null;
        Iterator it = anmap.entrySet().iterator();
        while (ln == null && it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            if (name != null && name.equals(entry.getValue())) {
                ln = (Long)entry.getKey();
            }
        }
        return ln == null ? null : getAcl(ln.longValue());
    }

    /**
     * Returns the bytes stored under the id, or null when there are none.
     */
    public byte[] getAcl(Transaction txn, long ancid)
    throws StoreException {
        HashMap acl = (HashMap)load("acl.dat");
        return (byte[])acl.get(new Long(ancid));
    }

    /**
     * Keeps both files keyed by the same id: acl.dat holds the bytes and aclnum.dat the name. An
     * existing id is overwritten in both.
     */
    public void addAcl(Transaction txn, long ancid, String name, byte[] acl)
    throws StoreException {
        HashMap map = (HashMap)load("acl.dat");
        HashMap anmap = (HashMap)load("aclnum.dat");
        map.put(new Long(ancid), acl);
        anmap.put(new Long(ancid), name);
        save(map, "acl.dat");
        save(anmap, "aclnum.dat");
    }

    /**
     * Removes the id from both maps, keeping acl.dat and aclnum.dat in step.
     */
    public void removeAcl(Transaction txn, long ancid)
    throws StoreException {
        HashMap map = (HashMap)load("acl.dat");
        HashMap anmap = (HashMap)load("aclnum.dat");
        map.remove(new Long(ancid));
        anmap.remove(new Long(ancid));
        save(map, "acl.dat");
        save(anmap, "aclnum.dat");
    }

    /**
     * Changes only the bytes; the name in aclnum.dat stays. An id that has no name entry can still
     * be fetched by id, but getAcl by name will not find it.
     */
    public void updateAcl(Transaction txn, long ancid, byte[] acl)
    throws StoreException {
        HashMap map = (HashMap)load("acl.dat");
        map.put(new Long(ancid), acl);
        save(map, "acl.dat");
    }
}
