/*
 * Keeps a broker's configuration data in plain hash maps that live only as long as the object:
 * destinations by name, users and groups by principal id, ACL bytes by number and name, routing
 * lists, and string-valued version and sequence counters. Message, acknowledgement and
 * subscription operations store nothing; they return at once with no effect, true, null or -1.
 * Every method ignores its Transaction argument, and getTransaction hands out one shared
 * MemTransaction whose commit and rollback do nothing. initialize must run before use, because it
 * builds the default ACL through a reflective call and sets up the queue and topic work
 * collectors.
 */
package com.syrorio.jms.store.memory;

import com.syrorio.jbroker.util.ClassUtil;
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
import com.syrorio.jms.util.KeylongHashMap;
import com.syrorio.jms.util.WorkCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.LongHolder;

/**
 * This class is the store implementation for a transient in-memory
 * message store.
 */
public final class MemStoreBase extends MessageStore 
{
  
  /**
   * Keys into _info; the constructor seeds each one, and getJMSInfo exposes them by the same
   * strings.
   */
  private static final String MAJOR_VERSION_NAME="MAJOR_VERSION";
  private static final String MINOR_VERSION_NAME="MINOR_VERSION";
  private static final String MSG_NUM_COUNTER_NAME="MSG_NUM_COUNTER";
  private static final String SUBS_NUM_COUNTER_NAME="SUBS_NUM_COUNTER";
  private static final String DEST_NUM_COUNTER_NAME="DEST_NUM_COUNTER";
  private static final String TXN_NUM_COUNTER_NAME="TXN_NUM_COUNTER";
  private static final String MISC_NUM_COUNTER_NAME="MISC_NUM_COUNTER";
  /**
   * Starting value, as a decimal string, for all five sequence counters.
   */
  private static final String G_SEQ_STARTING = "1";
  
  /**
   * Version parts and sequence counters, all stored as strings; getNextUniqueID parses and
   * rewrites the counter entries on each call.
   */
  private final Map _info     = new HashMap();
  /**
   * Topic and queue descriptors keyed by their getName() value, so creating a second destination
   * with an existing name replaces the first.
   */
  private final Map _topics   = new HashMap();
  private final Map _queues   = new HashMap();
  /**
   * Users and groups keyed by boxed principal id (Long); addPrincipal decides which map a
   * principal goes into.
   */
  private final Map _users    = new HashMap();
  private final Map _groups   = new HashMap();
  /**
   * ACL bytes keyed by boxed ACL number, with _aclNum mapping ACL name to that number so either
   * key can look up the data.
   */
  private final Map _acls     = new HashMap();
  private final Map _aclNum   = new HashMap();
  /**
   * Durable name to an ArrayList of boxed consumer ids.
   */
  private final Map _routing  = new HashMap();
  /**
   * The single transaction returned for every request; it carries no state.
   */
  private final Transaction _memTx = new MemTransaction();
  
  /**
   * Constructor for in-memory message store
   */
  public MemStoreBase()
  {
    // Seeds the version so version() reports "5.1", and starts every counter at "1" so the first
    // id handed out for any sequence type is 1.
    _info.put(MAJOR_VERSION_NAME, "5");
    _info.put(MINOR_VERSION_NAME, "1");
    _info.put(MSG_NUM_COUNTER_NAME, G_SEQ_STARTING);
    _info.put(SUBS_NUM_COUNTER_NAME, G_SEQ_STARTING );
    _info.put(DEST_NUM_COUNTER_NAME, G_SEQ_STARTING );
    _info.put(TXN_NUM_COUNTER_NAME, G_SEQ_STARTING );
    _info.put(MISC_NUM_COUNTER_NAME, G_SEQ_STARTING );
  }
  
  public Transaction getTransaction ()
  {
    return _memTx;
  }
  public void create(Properties props) throws StoreException
  {
    throw new StoreException("memory store can't be created");
  }
  
  public void destroy(Properties props) throws StoreException
  {
    throw new StoreException("memory store can't be destroyed");
  }
  
  public String version() throws StoreException
  {
    // Returns null if either part has been removed from _info; otherwise joins them with a dot.
    String major = (String)_info.get(MAJOR_VERSION_NAME);
    String minor = (String)_info.get(MINOR_VERSION_NAME);
    
    if (null == major || null == minor)
      return null;
    
    StringBuffer sb = new StringBuffer();
    sb.append(major).append(".").append(minor);
    
    return sb.toString();
  }
  public void migrate1_1to1_2() throws StoreException
  {
    throw new StoreException("migration not supported by memory store");
  }
  public void migrate1_2to1_3() throws StoreException
  {
    throw new StoreException("migration not supported by memory store");
  }
  
  /**
   * migrate1_3to2_0 not implemented in memory store
   */
  public void migrate1_3to2_0() throws StoreException
  {
    throw new StoreException("migration not supported by memory store");
  }
  
  public void migrate2_0to2_1() throws StoreException
  {
    throw new StoreException("migration not supported by memory store");
  }
  
  public void migrate2_1to5_1() throws StoreException
  {
    throw new StoreException("migration not supported by memory store");
  }
  
  /**
   * Exists always returns true for memory store.
   */
  public boolean exists(Properties props) throws StoreException
  {
    return true;
  }
  
  public void initialize(Properties props) throws StoreException
  {
    // Both credentials must be present even though nothing else here reads them; a missing one
    // fails initialization before the ACL step.
    String user   = props.getProperty("msgsvc.jdbc.user");
    String passwd = props.getProperty("msgsvc.jdbc.password");
    
    if (null == user)
      throw new StoreException("msgsvc.jdbc.user is missing from properties file");
    
    if (null == passwd)
      throw new StoreException("msgsvc.jdbc.password is missing from properties file");
    
    try
    {
      // Looks up the static createDefaultAcl(MessageStore, Properties) method by reflection and
      // invokes it with this store and the same properties, so the default ACL is written through
      // this store's own addAcl and principal methods.
      Class claz = ClassUtil.forName("com.syrorio.jms.server.security.DefaultAclManager");
      java.lang.reflect.Method meth;
      // The Class objects for the parameter types are loaded once through loadClass and cached in
      // the static fields for later calls.
      meth = claz.getDeclaredMethod("createDefaultAcl", new Class[]{messageStoreClass == null ? messageStoreClass = loadClass("com.syrorio.jms.store.MessageStore") : messageStoreClass, propertiesClass == null ? propertiesClass = loadClass("java.util.Properties") : propertiesClass});
      
      meth.invoke(null, new Object[]{this, props});
    }
    catch (Exception ex)
    {
      // A StoreException passes through unchanged; one thrown inside the invoked method arrives
      // wrapped in InvocationTargetException and is unwrapped so its real cause is kept. A target
      // that is an Error rather than an Exception falls through and wraps the reflection exception
      // itself.
      if (ex instanceof StoreException)
        throw (StoreException)ex;
      if (ex instanceof java.lang.reflect.InvocationTargetException)
      {
        java.lang.reflect.InvocationTargetException iex = (java.lang.reflect.InvocationTargetException)ex;
        Throwable t = iex.getTargetException();
        if (t != null && t instanceof Exception)
          throw new StoreException("failed to create memory store", (Exception)t);
      }
      throw new StoreException("failed to create memory store", ex);
    }
    
    // One pool backs both collectors; its workers accept every item and report it done at once.
    WorkerPoolImpl pool = new WorkerPoolImpl();
    _queueCollector = new WorkCollector(pool);
    _topicCollector = new WorkCollector(pool);
  }
  
  public void dump(Properties props) throws StoreException
  {
    throw new StoreException("dump not supported by memory store");
  }
  
  public void shutdown(Properties props) throws StoreException
  {
  }
  
  /**
   * Returns null for any key that was never seeded.
   */
  public String getJMSInfo(Transaction txn, String key) throws StoreException
  {
    return (String)_info.get(key);
  }
  
  /**
   * Returns the current value of the counter selected by seqType and
   * advances it by increment.
   */
  public long getNextUniqueID (int increment, int seqType) throws StoreException
  {
    String key = null;
    
    switch (seqType)
    {
      case 1:
        key = MSG_NUM_COUNTER_NAME;
        break;
      case 2:
        key = SUBS_NUM_COUNTER_NAME;
        break;
      case 3:
        key = DEST_NUM_COUNTER_NAME;
        break;
      case 4:
        key = TXN_NUM_COUNTER_NAME;
        break;
      case 5:
        key = MISC_NUM_COUNTER_NAME;
        break;
      default:
        throw new StoreException("bad sequence type: " + seqType);
    }
    
    String num = (String)_info.get(key);
    
    if (num == null)
      throw new StoreException("unknown key: " + key);
    
    long value = Long.parseLong(num);
    _info.put(key, Long.toString(value + increment));
    
    return value;
  }
  
  /**
   * Advances the selected counter by one.
   */
  public long getNextUniqueID (int seqType) throws StoreException
  {
    return getNextUniqueID(1, seqType);
  }
  
  public ArrayList getAllQueueNames(Transaction txn) throws StoreException
  {
    // Copies the names so callers get a snapshot; getAllQueues instead iterates the live map
    // values.
    return new ArrayList(_queues.keySet());
  }
  
  public Iterator getAllQueues(Transaction txn) throws StoreException
  {
    return _queues.values().iterator();
  }
  
  public ArrayList getAllTopicNames(Transaction txn) throws StoreException
  {
    return new ArrayList(_topics.keySet());
  }
  
  public Iterator getAllTopics(Transaction txn) throws StoreException
  {
    return _topics.values().iterator();
  }
  
  public QueueDesc getQueue(Transaction txn, String qname) throws StoreException
  {
    return (QueueDesc)_queues.get(qname);
  }
  
  public TopicDesc getTopic(Transaction txn, String tname) throws StoreException
  {
    return (TopicDesc)_topics.get(tname);
  }
  
  public void createQueue(Transaction txn, QueueDesc qdesc) throws StoreException
  {
    // Stores the descriptor itself, keyed by name, so later changes to it are visible through
    // getQueue.
    _queues.put(qdesc.getName(), qdesc);
  }
  
  public void createTopic(Transaction txn, TopicDesc tdesc) throws StoreException
  {
    _topics.put(tdesc.getName(), tdesc);
  }
  
  public void setQueueProperties(Transaction txn, QueueDesc qdesc, Properties props) throws StoreException
  {
    try
    {
      long acl = 0L; 
      
      // The ACL name comes from the "destination.acl" property and is null when absent; any
      // exception from either setter is wrapped in a StoreException.
      qdesc.setAclName(props.getProperty("destination.acl"));
      qdesc.setProperties(props);
    }
    catch (Exception ex)
    {
      throw new StoreException(ex);
    }
  }
  
  public void setTopicProperties(Transaction txn, TopicDesc tdesc, Properties props) throws StoreException
  {
    try
    {
      long acl = 0L; 
      
      tdesc.setAclName(props.getProperty("destination.acl"));
      tdesc.setProperties(props);
    }
    catch (Exception ex)
    {
      throw new StoreException(ex);
    }
  }
  
  /**
   * Queues are keyed by name, so removal by number scans the values and removes only the first
   * descriptor whose number matches; an unknown number is ignored.
   */
  public void removeQueue(Transaction txn, long number) throws StoreException
  {
    Iterator it = _queues.values().iterator();
    while(it.hasNext())
    {
      QueueDesc qdesc = (QueueDesc)it.next();
      
      if (qdesc.getNumber() == number)
      {
        it.remove();
        break;
      }
    }
  }
  
  public void removeTopic(Transaction txn, TopicDesc tdesc) throws StoreException
  {
    _topics.remove(tdesc.getName());
  }
  
  /**
   * Message bodies are not kept: inserts, removals and acknowledgements below do nothing,
   * existence checks return true, and lookups return null.
   */
  public void insertQueueMsg(Transaction txn, QueueMessageDesc qmsg) throws StoreException
  {
    return;
  }
  
  public void insertTopicMsg(Transaction txn, TopicMessageDesc tmsg) throws StoreException
  {
    return;
  }
  
  public boolean queueMsgExists(Transaction txn, QueueMessageDesc qdesc) throws StoreException
  {
    return true;
  }
  
  public boolean topicMsgExists(Transaction txn, TopicMessageDesc tdesc) throws StoreException
  {
    return true;
  }

  public void insertQueueMessages(Transaction txn, MessageList messages)
    throws StoreException
  {
    return;
  }
  
  public void insertTopicMessages(Transaction txn, MessageList messages)
    throws StoreException
  {
    return;
  }
  
  public Iterator getAllQueueMsgs(Transaction txn, long queueNumber, boolean lock) throws StoreException
  {
    return null;
  }
  
  public MessageDesc getQueueMsg(Transaction txn, long msgId, boolean lock) throws StoreException
  {
    return null;
  }
  
  public MessageDesc getTopicMsg(Transaction txn, long msgId, boolean lock) throws StoreException
  {
    return null;
  }
  
  public MessageDesc[] getTopicMsgs(Transaction txn, long topicNumber, long numWanted) throws StoreException
  {
    return null;
  }
  
  public void removeQueueMsgs(Transaction txn, long[] msgIds) throws StoreException
  {
    return;
  }
  
  public void removeAllQueueMsgs(Transaction txn, long queueNumber) throws StoreException
  {
    return;
  }
  
  public void removeAllTopicMsgs(Transaction txn, long topicNumber) throws StoreException
  {
    return;
  }
  
  public void initTopicAcks(Transaction txn, long subscriptionNumber, long topicNumber) throws StoreException
  {
    return;
  }
  
  public void ackTopicMessages(Transaction txn, long subscriptionNumber, long[] msgIds, long topicNumber) throws StoreException
  {
    return;
  }
  
  public long[] getAckTopicMessages(Transaction txn, long subscriptionId, LongHolder topicNum) throws StoreException
  {
    return null;
  }
  
  public void clearAckTopicMessages(Transaction txn, long subscriptionNumber) throws StoreException
  {
    return;
  }
  
  public void deleteTopicAcks(Transaction txn, long topicNumber, long[] msgIds) throws StoreException
  {
    return;
  }
  
  public long[] getSubscribers(Transaction txn, String timestamp) throws StoreException
  {
    return null;
  }
  
  public ConsumerDesc[] getConsumers(Transaction txn, long[] ids) throws StoreException
  {
    return null;
  }
  
  public void createSubscription(Transaction txn, ConsumerDesc cdesc) throws StoreException
  {
    return;
  }
  
  public void updateSubscription(Transaction txn, ConsumerDesc cdesc) throws StoreException
  {
    return;
  }
  
  public void removeSubscription(Transaction txn, String clientID, String name) throws StoreException
  {
    return;
  }
  
  /**
   * Returns -1 for every client id and name.
   */
  public long getDurableConsumer(Transaction txn, String clientID, String clientName) throws StoreException
  {
    return -1L;
  }
  
  public void prepareMsgsAndAcks(Transaction txn, long subscriber, byte[] msgs, byte[] acks) throws StoreException
  {
    return;
  }
  
  public void removeMsgsAndAcks(Transaction txn, long subscriber) throws StoreException
  {
    return;
  }
  
  public byte[] getMsgAndAck(Transaction txn, long subscriber) throws StoreException
  {
    return null;
  }
  
  public KeylongHashMap getMsgsAndAcks(Transaction txn) throws StoreException
  {
    return null;
  }
  
  public void insertQMsgsAndAcks(Transaction txn, long consumerID, long queueID, byte[] msgAck) throws StoreException
  {
    return;
  }
  
  public void insertTMsgsAndAcks(Transaction txn, long consumerID, long topicID, byte[] msgAck) throws StoreException
  {
    return;
  }
  
  public void cleanCache(Transaction txn, long queueID, long[] ids, KeylongHashMap msgs) throws StoreException
  {
    return;
  }
  
  public void syncQ(Transaction txn) throws StoreException
  {
    return;
  }
  
  public void syncT(Transaction txn) throws StoreException
  {
    return;
  }
  
  /**
   * Starts an empty consumer list for the durable name, replacing any list already there.
   */
  public void createRouting(Transaction txn, String durableName) throws StoreException
  {
    _routing.put(durableName, new ArrayList());
  }
  
  public void updateRouting(Transaction txn, String durableName, long[] consumers) throws StoreException
  {
    // Boxes each consumer id into a new list that replaces the old one; a null array throws
    // NullPointerException.
    ArrayList al = new ArrayList(consumers.length);
    for (int i=0 ; i<consumers.length; ++i)
      al.add(new Long(consumers[i]));
    
    _routing.put(durableName, al);
  }
  
  public ArrayList getRouting(Transaction txn, String durableName) throws StoreException
  {
    // Returns the stored list itself, or null when no routing exists for the name.
    return (ArrayList)_routing.get(durableName);
  }
  
  public void cleanupQueue(Transaction txn, long queueNumber) throws StoreException
  {
    return;
  }
  
  public void cleanupTopic(Transaction txn, long topicNumber) throws StoreException
  {
    return;
  }
  
  public ArrayList getAllUsers(Transaction txn) throws StoreException
  {
    return new ArrayList(_users.values());
  }
  
  /**
   * Gets all the available groups.
   */
  public ArrayList getAllGroups(Transaction txn) throws StoreException
  {
    return new ArrayList(_groups.values());
  }
  
  public void addPrincipal(Transaction txn, long pid, String name, byte[] digest) throws StoreException
  {
    // A null digest marks a group, except for the name "ANONYMOUS", which becomes a user even with
    // a null digest; any other principal with a digest becomes a user. Reusing a pid replaces the
    // earlier entry in that map.
    if (null == digest && !"ANONYMOUS".equals(name))
    {
      _groups.put(new Long(pid), GroupImpl.newGroup(name, pid));
    }
    else
    {
      _users.put(new Long(pid), UserImpl.newUser(name, digest, pid));
    }
  }
  
  public void removePrincipal(Transaction txn, long pid) throws StoreException
  {
    // Removes only from the user map; group entries are left as they are.
    _users.remove(new Long(pid) );
  }
  public void updateDigest(Transaction txn, long pid, byte[] digest) throws StoreException
  {
    // Unknown pids are ignored.
    UserImpl u = (UserImpl)_users.get(new Long(pid));
    
    if (u != null)
      u.setDigest(digest);
  }
  public void addMember(Transaction txn, long group, long user) throws StoreException
  {
    // Membership changes apply only when both the group and the user exist; otherwise the call
    // does nothing.
    GroupImpl grp  = (GroupImpl)_groups.get(new Long(group));
    UserImpl userm = (UserImpl)_users.get(new Long(user));
    
    if (grp != null && userm != null)
      grp.addMember(userm);
  }
  
  public void removeMember(Transaction txn, long group, long user) throws StoreException
  {
    GroupImpl grp  = (GroupImpl)_groups.get(new Long(group));
    UserImpl userm = (UserImpl)_users.get(new Long(user));
    
    if (grp != null && userm != null)
      grp.removeMember(userm);
  }
  
  /**
   * Drops the whole group entry, which removes every membership it held.
   */
  public void removeGroupMembership (Transaction txn, long group) throws StoreException
  {
    _groups.remove(new Long(group));
  }
  
  public void removeUserMembership (Transaction txn, long user) throws StoreException
  {
    // For every group, walks all users and removes the one whose key equals the given id if that
    // group lists it as a member.
    Iterator it = _groups.values().iterator();
    
    while (it.hasNext())
    {
      GroupImpl grp  = (GroupImpl)it.next();
      
      Iterator iter = _users.entrySet().iterator();
      
      while (iter.hasNext())
      {
        Map.Entry e = (Map.Entry)iter.next();
        UserImpl usr = (UserImpl)e.getValue();
        
        if (((Long)e.getKey()).longValue() == user && grp.isMember(usr))
          grp.removeMember(usr);
      }
    }
  }
  
  public ArrayList getGroupMemberships(Transaction txn) throws StoreException
  {
    // Builds one long[]{groupId, userId} pair for each group and user where the group reports
    // membership, in the maps' iteration order.
    ArrayList al = new ArrayList();
    
    Iterator it = _groups.entrySet().iterator();
    
    while (it.hasNext())
    {
      Map.Entry entry = (Map.Entry)it.next();
      GroupImpl grp = (GroupImpl)entry.getValue();
      
      Iterator iter = _users.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry e = (Map.Entry)iter.next();
        UserImpl usr = (UserImpl)e.getValue();
        
        if (grp.isMember(usr))
        {
          long g = ((Long)entry.getKey()).longValue();
          long u = ((Long)e.getKey()).longValue();
          
          al.add(new long[]{g, u});
        }
      }
    }
    
    return al;
  }
  
  public long[] getGroupsForUser(Transaction txn, long pid) throws StoreException
  {
    ArrayList al = new ArrayList();
    
    // An unknown pid yields an empty array rather than null.
    UserImpl user = (UserImpl)_users.get(new Long(pid));
    
    if (user != null)
    {
      Iterator iter = _groups.entrySet().iterator();
      
      while (iter.hasNext())
      {
        Map.Entry e = (Map.Entry)iter.next();
        GroupImpl grp = (GroupImpl)e.getValue();
        
        if (grp.isMember(user))
        {
          al.add((Long)e.getKey());
        }
      }
    }
    
    // Unboxes the collected group keys into a primitive array of the same length.
    long[] results = new long[al.size()];
    
    for (int i=0; i<results.length; i++)
    {
      results[i] = ((Long)al.get(i)).longValue();
    }
    
    return results;
  }
  
  public ArrayList getAllAcls(Transaction txn) throws StoreException
  {
    return new ArrayList(_acls.values());
  }
  
  public byte[] getAcl(Transaction txn, String aname) throws StoreException
  {
    // Resolves the name to its number first; an unknown name returns null without a number lookup.
    Long num = (Long)_aclNum.get(aname);
    
    return num == null ? null : getAcl(num.longValue());
  }
  
  public byte[] getAcl(Transaction txn, long anum) throws StoreException
  {
    return (byte[])_acls.get(new Long(anum));
  }
  
  public void addAcl(Transaction txn, long anum, String aname, byte[] adata) throws StoreException
  {
    // Registers the data under its number and the name under that number, so both getAcl variants
    // find it.
    _acls.put(new Long(anum), adata);
    _aclNum.put(aname, new Long(anum));
  }
  
  public void removeAcl(Transaction txn, long anum) throws StoreException
  {
    _acls.remove(new Long(anum));
    // Removing from the values view drops one name entry that maps to this number.
    _aclNum.values().remove(new Long(anum));
  }
  
  public void updateAcl(Transaction txn, long anum, byte[] aData) throws StoreException
  {
    // Replaces the data by number only; the name mapping is left unchanged.
    _acls.put(new Long(anum), aData);
  }
  
  /**
   * Worker that accepts every item and reports it finished at once, since there is nothing to
   * write.
   */
  private final class WorkerImpl extends WorkCollector.Worker
  {
    WorkerImpl(){}
    
    public synchronized boolean addWork(Object work)
    {
      return true;
    }
    
    public synchronized Object performWork()
    {
      return MessageStore.WORKDONE;
    }
  }
  
  private final class WorkerPoolImpl implements WorkCollector.WorkerPool
  {
    WorkerPoolImpl(){}
    
    /**
     * Hands out a fresh worker on each request.
     */
    public WorkCollector.Worker getWorker()
    {
      return new WorkerImpl();
    }
  }
  
  /*
   * Our in memory transaction class 
   */
  public final class MemTransaction implements Transaction
  {
    /**
     * Every transaction reports id 0, and commit and rollback have no effect because writes go
     * straight into the maps.
     */
    public long getId() throws StoreException
    {
      return 0L;
    }
    public MessageStore getMessageStore()
    {
      return MemStoreBase.this;
    }
    public void commit() throws StoreException
    {
    }
    public void rollback() throws StoreException
    {
    }
  }
  static Class messageStoreClass;
  static Class propertiesClass;
  /**
   * Loads a class by name, rethrowing a missing class as NoClassDefFoundError, which is unchecked,
   * so callers need no checked-exception handling.
   */
  static Class loadClass(String className){
    try{
      return Class.forName(className);
    }
    catch(ClassNotFoundException ex){
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
