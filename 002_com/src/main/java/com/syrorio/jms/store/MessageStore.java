/*
 * Defines the storage contract for a messaging service, plus a factory that picks and configures a
 * concrete back end from properties. getStore maps the msgsvc.store property to a class and
 * creates it by reflection. It then calls initialize, attaches the shared Counters, builds a
 * MessageCache sized from msgsvc.memory, and reads msgsvc.debug. Most public operations are final
 * wrappers: each opens a Transaction from getTransaction, calls the abstract overload of the same
 * name with it, and commits; on any Throwable they call handleException, which rolls back and
 * rethrows as StoreException. Message inserts, queue message removal and topic acks instead hand
 * work to one of two WorkCollector fields.
 */
package com.syrorio.jms.store;

import com.syrorio.jms.util.KeylongHashMap;
import com.syrorio.jms.util.WorkCollector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.jms.JMSException;

import org.omg.CORBA.LongHolder;

/**
 * Concrete subclasses need a public no-argument constructor, because getStore creates them with
 * Class.newInstance. They must implement every abstract operation that takes a Transaction, since
 * the final wrappers here delegate to those.
 */
public abstract class MessageStore
{
   protected  static final boolean _debug = false;

   /**
    * Set from msgsvc.debug as the last step of getStore, so it is still false while initialize
    * runs; when true, handleException prints the linked exception chain to standard error before
    * rethrowing.
    */
   protected boolean _userDebug;

   protected static final String G_MAJOR_VERSION = "5";
   protected static final String G_MINOR_VERSION = "1";
   /**
    * Counter categories numbered consecutively from 1: MSG is 1, SUBS 2, DEST 3, TXN 4, MISC 5.
    * Each is defined from the one before it, so inserting a new category in the middle renumbers
    * every one that follows.
    */
   public static final int MSG_NUM_COUNTER = 1;
   public static final int SUBS_NUM_COUNTER = MSG_NUM_COUNTER + 1;
   public static final int DEST_NUM_COUNTER = SUBS_NUM_COUNTER + 1;
   public static final int TXN_NUM_COUNTER = DEST_NUM_COUNTER + 1;
   public static final int MISC_NUM_COUNTER = TXN_NUM_COUNTER + 1;
   public static final long DEFAULT_ACL_ID = 0L;
   public static final String DEFAULT_ACL = "DEFAULT_ACL";

   /**
    * Fully qualified class names that getStore selects for the recognised msgsvc.store keywords;
    * the SQL back ends live in the sql subpackage, while the memory and file stores have their own
    * subpackages.
    */
   public static final String ORACLE_CLASS =
      "com.syrorio.jms.store.sql.ORAsql";
   public static final String CLOUDSCAPE_CLASS =
      "com.syrorio.jms.store.sql.CLOUDsql";
   public static final String ASA_CLASS =
      "com.syrorio.jms.store.sql.ASAsql";
   public static final String SQL_CLASS =
      "com.syrorio.jms.store.sql.SQLsql";
   public static final String DB2_CLASS =
      "com.syrorio.jms.store.sql.DB2sql";
   public static final String INF_CLASS =
      "com.syrorio.jms.store.sql.INFsql";
   public static final String mySQL_CLASS =
      "com.syrorio.jms.store.sql.mySQL";

   public static final String MEM_CLASS =
      "com.syrorio.jms.store.memory.MemStoreBase";
   public static final String FILE_CLASS =
      "com.syrorio.jms.store.file.FileStoreBase";

   /**
    * Entry points for the methods that do not open their own transaction: insertQueueMsg and
    * removeQueueMsgs use the queue collector, while insertTopicMsg and ackTopicMessages use the
    * topic one. They are not assigned in this class, so the concrete store must set them; a call
    * made while one is null throws NullPointerException.
    */
   protected WorkCollector _queueCollector;
   protected WorkCollector _topicCollector;
   /**
    * Set by getStore only after initialize has returned, so it is still null while initialize
    * runs.
    */
   protected Counters _counters;

   /**
    * Created by getStore after initialize and setCounters, from this store and the byte budget
    * parsed from msgsvc.memory; it stays null until getStore assigns it.
    */
   protected MessageCache _cache; 


   /**
    * Each call builds and returns a new store; nothing is cached or registered here. A missing
    * class is reported with the resolved class name, and every other failure surfaces as a
    * StoreException: either the original one, or a new one that carries the cause as its linked
    * exception.
    */
   public static final MessageStore getStore(Properties p, Counters counters) 
      throws StoreException
   {
      String className = null;
      Object result = null;
      MessageStore newStore = null;

      try
      {
         // A missing msgsvc.store is fatal. This StoreException passes through the generic catch
         // below unchanged.
         String storeName = p.getProperty("msgsvc.store");
         if (storeName == null)
            throw new StoreException("msgsvc.store property not specified");

         storeName = storeName.trim();

         // Keywords match ignoring case after trimming, so " Memory " selects MEM_CLASS. Any other
         // value is taken as a fully qualified class name, which lets a custom subclass be plugged
         // in by naming it directly.
         if (storeName.equalsIgnoreCase("ORACLE"))
            className = ORACLE_CLASS;
         else if (storeName.equalsIgnoreCase("CLOUDSCAPE"))
            className = CLOUDSCAPE_CLASS;
         else if (storeName.equalsIgnoreCase("ASAnywhere"))
            className = ASA_CLASS;
         else if (storeName.equalsIgnoreCase("SQLServer"))
            className = SQL_CLASS;
         else if (storeName.equalsIgnoreCase("DB2"))
            className = DB2_CLASS;
         else if (storeName.equalsIgnoreCase("Informix"))
            className = INF_CLASS;
         else if (storeName.equalsIgnoreCase("mySQL"))
            className = mySQL_CLASS;
         else if (storeName.equalsIgnoreCase("memory"))
            className = MEM_CLASS;
         else if (storeName.equalsIgnoreCase("file"))
            className = FILE_CLASS;
         else
            className = storeName;

         // A class that is not a MessageStore fails this cast with ClassCastException. That
         // exception, like InstantiationException or IllegalAccessException, is wrapped by the
         // generic catch below.
         newStore = (MessageStore) Class.forName(className).newInstance();
         // initialize runs before counters, cache and debug flag are set, so an implementation
         // must not rely on any of them there.
         newStore.initialize(p);

         newStore.setCounters(counters);

         // msgsvc.memory is a byte count, or a count of megabytes when it has an m suffix. For
         // example, "64M" becomes 64 * 1048576 = 67108864, and "5000" stays 5000. When the
         // property is absent, the cache is created with 0.
         String m = p.getProperty("msgsvc.memory");
         long mem = 0;
         if (m != null)
         {
            m = m.trim().toLowerCase();
            // The suffix is tested after lowercasing, so "M" and "m" both count. Whitespace left
            // between the number and the suffix is trimmed afterwards, so "64 m" is read the same
            // as "64m".
            boolean mBytes = m.endsWith("m");

            if (mBytes)
               m = m.substring(0, m.length()-1).trim();

            try
            {
               // Text such as "1.5m" or "64k" fails parseLong and is reported as an invalid
               // msgsvc.memory instead of a raw NumberFormatException.
               mem = Long.parseLong(m);
            }
            catch (NumberFormatException ex)
            {
               throw new StoreException("value of property msgsvc.memory is invalid");
            }

            if (mBytes)
               mem = mem * (1024l * 1024l);
         }

         // The cache receives the store itself, so store and cache refer to each other.
         newStore._cache = new MessageCache(newStore, mem);

         // Boolean.valueOf yields true only for "true" in any letter case, so a missing value or
         // any other text leaves user debugging off.
         String userDebug = p.getProperty("msgsvc.debug");
         if (userDebug == null)
            userDebug = "false";
         newStore._userDebug = Boolean.valueOf(userDebug).booleanValue();

         return newStore;
      }
      catch (ClassNotFoundException ex)
      {
         throw new StoreException("couldn't instantiate store class " +
            className);
      }
      catch (Exception ex)
      {
         // StoreExceptions, including the ones thrown above for bad properties, are rethrown as
         // they are. Anything else keeps only its message in the new exception, with the original
         // attached as the linked exception so its stack trace is not lost.
         StoreException storeEx;
         if (ex instanceof StoreException)
            storeEx = (StoreException) ex;
         else
         {
            storeEx = new StoreException(ex.getMessage());
            storeEx.setLinkedException(ex);
         }
         throw storeEx;
      }
   }

   /**
    * Called by getStore after initialize; because it is public, the counters can also be replaced
    * after the store has been created.
    */
   public final void setCounters(Counters counters)
   {
      _counters = counters;
   }

   public final Counters getCounters()
   {
      return _counters;
   }

   public final MessageCache getMessageCache()
   {
      return _cache;
   }

   /**
    * Reads one value by key in a transaction of its own. The wrappers below share this pattern. If
    * getTransaction throws, tt stays null and nothing is rolled back. If the delegate or commit
    * throws, handleException rolls back and rethrows.
    */
   public final String getJMSInfo(String key)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         String ret = getJMSInfo (tt, key);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      // Not reached when an exception occurs, because handleException always throws; the compiler
      // cannot see that, so a return is still required after the catch.
      return null;
   }


   /**
    * Always ends by throwing, so callers never continue past it. A null transaction skips the
    * rollback; the collector-based methods rely on this to report failures that did not happen
    * inside a transaction opened here.
    */
   protected final void handleException(Transaction tt, Throwable ex)
      throws StoreException
   {
      if (tt != null)
      {
         // A rollback that fails is swallowed, so the caller sees the exception that caused the
         // rollback rather than the rollback error.
         try
         {
            tt.rollback();
         }
         catch (Throwable ex1)
         {
            // rollback failures are ignored
         }
      }

      StoreException ex1;
      // Non-StoreExceptions, including Errors and RuntimeExceptions that the wrappers catch as
      // Throwable, are wrapped so callers see only the one checked type.
      if (ex instanceof StoreException)
         ex1 = (StoreException)ex;
      else
         ex1 = new StoreException(ex);

      // Printing starts at ex1's linked exception, not at ex1, and a header line separates each
      // trace after the first. The walk follows getLinkedException only while the current link is
      // a JMSException; the break stops at the first link that is not one, which also keeps the
      // cast in the loop update valid. If there is no linked exception, nothing is printed.
      if (_userDebug)
      {
         Exception ex2;
         int numPrinted = 0;
         for (ex2 = ex1.getLinkedException(); ex2 != null; 
               ex2 = ((JMSException)ex2).getLinkedException())
         {
            if (numPrinted++ > 0)
               System.err.println("linked exception:");
            ex2.printStackTrace(System.err);
            if (!(ex2 instanceof JMSException))
               break;
         }
      }
 
      throw ex1;
   }

   /**
    * Goes through the overload that chooses between the queue and topic setters, so whichever
    * setter applies runs inside this one transaction.
    */
   public final void setDestinationProperties(DestinationDesc dest, Properties p)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         setDestinationProperties(tt, dest, p);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   /**
    * The list is returned exactly as the back end built it; this wrapper neither copies nor sorts
    * it.
    */
   public final ArrayList getAllQueueNames()
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         ArrayList ret = getAllQueueNames (tt);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   /**
    * The transaction is committed before the caller walks the Iterator, so the back end's Iterator
    * has to stay usable after commit.
    */
   public final Iterator getAllQueues()
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         Iterator ret = getAllQueues (tt);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   public final ArrayList getAllTopicNames()
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         ArrayList ret = getAllTopicNames (tt);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   /**
    * Same rule as getAllQueues: the Iterator is consumed after its transaction has been committed.
    */
   public final Iterator getAllTopics()
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         Iterator ret = getAllTopics (tt);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   /**
    * Lookup is by name; whatever the back end returns for an unknown name is passed through
    * unchanged.
    */
   public final QueueDesc getQueue(String name)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         QueueDesc ret = getQueue (tt, name);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   public final TopicDesc getTopic(String name)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         TopicDesc ret = getTopic (tt, name);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   /**
    * Creation runs in its own transaction, so a failure anywhere, even at commit, rolls the whole
    * creation back.
    */
   public final void createQueue(QueueDesc desc)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         createQueue(tt, desc);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   public final void createTopic(TopicDesc desc)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         createTopic(tt, desc);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   /**
    * Takes only an id, whereas removeTopic takes the full TopicDesc; each wrapper forwards its
    * argument unchanged.
    */
   public final void removeQueue(long id)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         removeQueue(tt, id);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   public final void removeTopic(TopicDesc desc)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         removeTopic(tt, desc);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

    }

   /**
    * Success sentinel for the collectors. Results are compared by reference with !=, so a
    * collector must return this very object; an equal Integer created elsewhere would be treated
    * as a failure.
    */
   public final static Object WORKDONE = new Integer(42);
  
   /**
    * Opens no transaction here. Any result other than WORKDONE is cast to Throwable and reported
    * with a null transaction, so no rollback happens in this method. A result that is neither
    * WORKDONE nor a Throwable fails the cast with ClassCastException.
    */
   public final void insertQueueMsg(QueueMessageDesc msg)
      throws StoreException
   {
      Object result = _queueCollector.doWork(msg);
      if (result != WORKDONE)
         handleException(null, (Throwable) result);
   }

   /**
    * Handled like insertQueueMsg, but the message goes to the topic collector, so queue and topic
    * messages are handed to separate collectors.
    */
   public final void insertTopicMsg(TopicMessageDesc msg)
      throws StoreException
   {
      Object result = _topicCollector.doWork(msg);
      if (result != WORKDONE)
         handleException(null, (Throwable) result);
   }

   /**
    * The flush flag is forwarded unchanged. As with getAllQueues, the returned Iterator outlives
    * the transaction that produced it.
    */
   public final Iterator getAllQueueMsgs(long queueId, boolean flush)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         Iterator ret = getAllQueueMsgs (tt, queueId, flush);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   public final MessageDesc getQueueMsg(long queueId, boolean flush)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         MessageDesc ret = getQueueMsg (tt, queueId, flush);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   public final MessageDesc getTopicMsg(long msgId, boolean flush)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         MessageDesc ret = getTopicMsg (tt, msgId, flush);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   /**
    * Forwards topicId and msgId in that order to the overload with the same parameter names.
    */
   public final MessageDesc[] getTopicMsgs(long topicId, long msgId)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         MessageDesc[] ret = getTopicMsgs (tt, topicId, msgId);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   /**
    * The id array itself is the work item, so the queue collector receives both QueueMessageDesc
    * objects and long arrays and has to tell them apart.
    */
   public final void removeQueueMsgs(long[] ids)
      throws StoreException
   {
      Object result = _queueCollector.doWork(ids);
      if (result != WORKDONE)
         handleException(null, (Throwable) result);
   }

   /**
    * Unlike removeQueueMsgs, this runs directly in its own transaction and does not go through the
    * queue collector.
    */
   public final void removeAllQueueMsgs(long queueId)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         removeAllQueueMsgs(tt, queueId);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   public final void removeAllTopicMsgs(long topicId)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         removeAllTopicMsgs(tt, topicId);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   /**
    * Queues and then topics are synchronized in one shared transaction: if syncT fails, the work
    * already done by syncQ is rolled back too.
    */
   public final void synchronize()
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         syncQ(tt);
         syncT(tt);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   /**
    * id1 and id2 go to the msgId and subId positions of the abstract overload, in that order.
    */
   public final void initTopicAcks(long id1, long id2)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         initTopicAcks (tt, id1, id2);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   /**
    * Packs the subscriber id and the message ids into one Util.AckWork so the topic collector
    * receives a single work item; failures are reported the same way as in insertTopicMsg.
    */
   public final void ackTopicMessages(long id, long[] msgIds)
      throws StoreException
   {
      Util.AckWork work = new Util.AckWork(id, msgIds);
      Object result = _topicCollector.doWork(work);
      if (result != WORKDONE)
         handleException(null, (Throwable) result);
   }

   /**
    * Reuses the abstract ackTopicMessages with no message ids and id2 as ackCount. For example,
    * setTopicAckBase(7, 100) calls ackTopicMessages(tt, 7, new long[0], 100). Unlike
    * ackTopicMessages(long, long[]), it bypasses the topic collector and runs in its own
    * transaction.
    */
   public final void setTopicAckBase(long id1, long id2)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         ackTopicMessages(tt, id1, new long[0], id2);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   /**
    * The holder is handed to the back end as its pendCount argument, alongside the returned array;
    * if the call fails, the exception propagates and the holder's contents should not be used.
    */
   public final long[] getAckTopicMessages(long id, LongHolder holder)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         long[] ret = getAckTopicMessages (tt, id, holder);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   public final void clearAckTopicMessages(long id)
     throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         clearAckTopicMessages(tt, id);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   public final long[] getSubscribers(String clientId)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         long[] ret = getSubscribers (tt, clientId);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   public final ConsumerDesc[] getConsumers(long[] ids)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         ConsumerDesc[] ret = getConsumers (tt, ids);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   public final void createSubscription(ConsumerDesc desc)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         createSubscription(tt, desc);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   public final void updateSubscription(ConsumerDesc desc)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         updateSubscription(tt, desc);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   /**
    * id1 and id2 go to the clientId and consumerName positions of the abstract overload, in that
    * order.
    */
   public final void removeSubscription(String id1, String id2)
     throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         removeSubscription(tt, id1, id2);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   /**
    * Not final, so a subclass may override it. The -1 after the catch is not reached on failure,
    * because handleException always throws.
    */
   public long getDurableConsumer(String clientId, String consumerName)
     throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         long ret = getDurableConsumer(tt, clientId, consumerName);
         tt.commit();
         return ret;
      } 
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return -1; 
   }
                   

   public final byte[] getMsgAndAck(long msgId)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         byte[] ret = getMsgAndAck (tt, msgId);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   /**
    * The map is returned exactly as the back end built it; this wrapper neither copies nor filters
    * it.
    */
   public final KeylongHashMap getMsgsAndAcks()
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         KeylongHashMap ret = getMsgsAndAcks (tt);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   /**
    * Chooses the setter by runtime type. A QueueDesc goes to setQueueProperties. A null dest fails
    * the instanceof test and casts to TopicDesc without error, so it reaches setTopicProperties.
    * Any other DestinationDesc subtype throws ClassCastException, which the public wrapper turns
    * into a StoreException.
    */
   public final void setDestinationProperties(Transaction tt, 
                                              DestinationDesc dest, 
                                              Properties newProps)
      throws StoreException
   {
      if (dest instanceof QueueDesc)
         setQueueProperties(tt, (QueueDesc) dest, newProps);
      else
         setTopicProperties(tt, (TopicDesc) dest, newProps);
   }

   /**
    * Runs in its own transaction; getRouting reads back the list for the same client id.
    */
   public final void createRouting(String clientId)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         createRouting(tt, clientId);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   public final ArrayList getRouting(String clientId)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         ArrayList ret = getRouting (tt, clientId);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   /**
    * Each wrapper calls this first and then commits or rolls back the result. A null return makes
    * the next call on tt throw NullPointerException, which is wrapped without any rollback because
    * tt is null.
    */
   public abstract Transaction getTransaction();

   /**
    * Lifecycle operations take the properties directly and are outside the wrapper pattern;
    * getStore calls only initialize among them.
    */
   public abstract void create(Properties props) 
      throws StoreException;

   public abstract void destroy(Properties props) 
      throws StoreException;

   public abstract String version()
      throws StoreException;

   /**
    * Migration steps named by version in sequence: each target is the next step's source, and the
    * chain ends at 5_1, matching G_MAJOR_VERSION and G_MINOR_VERSION.
    */
   public abstract void migrate1_1to1_2()
      throws StoreException;

   public abstract void migrate1_2to1_3()
      throws StoreException;

   public abstract void migrate1_3to2_0() throws StoreException;

   public abstract void migrate2_0to2_1() throws StoreException;

   public abstract void migrate2_1to5_1() throws StoreException;

   public abstract boolean exists(Properties props) 
      throws StoreException; 

   /**
    * Called by getStore right after construction, with the same properties that selected the
    * class.
    */
   public abstract void initialize(Properties props) 
      throws StoreException; 

   public abstract void dump(Properties props)
      throws StoreException;

   public abstract void shutdown(Properties props) 
      throws StoreException; 

   public abstract String getJMSInfo (Transaction tt, String key)
                                      throws StoreException;
   public abstract long getNextUniqueID(int category, int count)
      throws StoreException;

   public abstract long getNextUniqueID(int category)
      throws StoreException;

   public abstract ArrayList getAllQueueNames(Transaction tt)
                                              throws StoreException;

   public abstract Iterator getAllQueues(Transaction tt)
                                         throws StoreException;

   public abstract ArrayList getAllTopicNames(Transaction tt)
                                              throws StoreException;

   public abstract Iterator getAllTopics(Transaction tt)
                                         throws StoreException;

   public abstract QueueDesc getQueue(Transaction tt, String name)
                                      throws StoreException;

   public abstract TopicDesc getTopic(Transaction tt, String name)
                                      throws StoreException;

   public abstract void createQueue(Transaction tt, QueueDesc desc)
                                    throws StoreException;

   public abstract void createTopic(Transaction tt, TopicDesc desc)
                                    throws StoreException;

   public abstract void setQueueProperties(Transaction tt, 
                                           QueueDesc dest, 
                                           Properties newProps)
                                           throws StoreException;
   
   public abstract void setTopicProperties(Transaction tt, 
                                           TopicDesc dest, 
                                           Properties newProps)
                                           throws StoreException;

   public abstract void removeQueue(Transaction tt, long qid)
                                    throws StoreException;

   public abstract void removeTopic(Transaction tt, TopicDesc desc)
                                    throws StoreException;

   /**
    * The public insertQueueMsg does not call this overload; it hands the message to the queue
    * collector instead.
    */
   public abstract void insertQueueMsg(Transaction tt, QueueMessageDesc msg)
                                       throws StoreException;

   /**
    * Likewise, the public insertTopicMsg goes through the topic collector rather than calling this
    * overload.
    */
   public abstract void insertTopicMsg(Transaction tt, TopicMessageDesc msg)
                                       throws StoreException;

   public abstract boolean queueMsgExists(Transaction tt, QueueMessageDesc msg)
                                          throws StoreException;

   public abstract boolean topicMsgExists(Transaction tt, TopicMessageDesc msg)
                                          throws StoreException;

   public abstract void insertQueueMessages(Transaction tt, 
                                            MessageList messages)
                                            throws StoreException;

   public abstract void insertTopicMessages(Transaction tt, 
                                            MessageList messages)
                                            throws StoreException;

   public abstract Iterator getAllQueueMsgs(Transaction tt, 
                                            long queueId,
                                            boolean flush)
                                            throws StoreException;

   public abstract MessageDesc getQueueMsg(Transaction tt, long queueId, boolean flush)
                                         throws StoreException;

   public abstract MessageDesc getTopicMsg(Transaction tt, long msgId, boolean flush)
                                         throws StoreException;

   public abstract MessageDesc[] getTopicMsgs(Transaction tt, long topicId, long msgId)
                                              throws StoreException;

   /**
    * The public removeQueueMsgs hands the id array to the queue collector instead of calling this
    * overload.
    */
   public abstract void removeQueueMsgs(Transaction tt, long[] ids)
                                        throws StoreException;

   public abstract void removeAllQueueMsgs(Transaction tt, long qid)
                                           throws StoreException;

   public abstract void removeAllTopicMsgs(Transaction tt, long tid)
                                           throws StoreException;

   public abstract void initTopicAcks(Transaction tt, long msgId, long subId)
                                      throws StoreException;

   /**
    * setTopicAckBase calls this directly with a zero-length ackMessages array and the base value
    * as ackCount, so implementations must accept an empty array.
    */
   public abstract void ackTopicMessages(Transaction tt,
                                         long subscriberId, 
                                         long[] ackMessages,
                                         long ackCount)
                                         throws StoreException;

   public abstract long[] getAckTopicMessages(Transaction tt, 
                                              long subscriberId, 
                                              LongHolder pendCount)
                                              throws StoreException;

   public abstract void clearAckTopicMessages(Transaction tt, long subId)
                                              throws StoreException;

   public abstract void deleteTopicAcks(Transaction tt, long msgId, long[] subscribers)
                                        throws StoreException;

   public abstract long[] getSubscribers(Transaction tt, String clientId)
                                         throws StoreException;

   public abstract ConsumerDesc[] getConsumers(Transaction tt, long[] clientIds)
                                               throws StoreException;

   public abstract void createSubscription(Transaction tt, ConsumerDesc desc)
                                           throws StoreException;

   public abstract void updateSubscription(Transaction tt, ConsumerDesc desc)
                                           throws StoreException;

   public abstract void removeSubscription(Transaction tt, 
                                           String clientId, 
                                           String consumerName)
                                           throws StoreException;

   public abstract long getDurableConsumer(Transaction tt, 
                                           String clientId, 
                                           String consumerName)
                                           throws StoreException;

   public abstract void prepareMsgsAndAcks(Transaction tt, long msgId, byte[] msgBytes, byte[] ackBytes)
                                           throws StoreException;

   public abstract void removeMsgsAndAcks(Transaction tt, long msgId)
                                          throws StoreException;

   public abstract byte[] getMsgAndAck(Transaction tt, long msgId)
                                       throws StoreException;

   public abstract KeylongHashMap getMsgsAndAcks(Transaction tt) throws StoreException; 

   public abstract void insertQMsgsAndAcks(Transaction tt, 
                                           long qid, 
                                           long mid,
                                           byte[] msgBytes)
                                           throws StoreException, JMSException;

   public abstract void insertTMsgsAndAcks(Transaction tt,
                                           long tid,
                                           long mid,
                                           byte[] msgBytes)
                                           throws StoreException, JMSException;

   public abstract void cleanCache(Transaction tt, 
                                   long did, 
                                   long[] ids,
                                   KeylongHashMap cache) throws StoreException;

   /**
    * synchronize calls syncQ and then syncT in one transaction, queues first.
    */
   public abstract void syncQ(Transaction tt) throws StoreException;

   public abstract void syncT(Transaction tt) throws StoreException;

   public abstract void cleanupQueue(Transaction tt, long queueId)
                                     throws StoreException;

   public abstract void cleanupTopic(Transaction tt, long topicId)
                                     throws StoreException;

   public abstract void createRouting(Transaction tt, String jmsClientId)
                                      throws StoreException;

   public abstract void updateRouting(Transaction tt, 
                                      String clientId,
                                      long[] consumers) 
                                      throws StoreException;

   public abstract ArrayList getRouting(Transaction tt, String clientId)
                                        throws StoreException;

   /**
    * The security operations below follow the same wrapper pattern as the destination ones: one
    * transaction per call, rolled back and rethrown as StoreException on failure.
    */
   public final ArrayList getAllUsers()
                                       throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         ArrayList ret = getAllUsers(tt);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   public final ArrayList getAllGroups()
                                       throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         ArrayList ret = getAllGroups(tt);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   /**
    * Delegates to the final three-argument form with a null digest, so the abstract addPrincipal
    * must accept a null digest. This method is not final, so a subclass can change the default.
    */
   public void addPrincipal(long userId, String name)
      throws StoreException
   {
      addPrincipal(userId, name, null);
   }

   public final void addPrincipal(long userId, String name, byte[] digest)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         addPrincipal(tt, userId, name, digest);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   public final void removePrincipal(long id1)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         removePrincipal(tt, id1);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   /**
    * Replaces the digest for userId in its own transaction; the digest bytes are forwarded
    * unchanged.
    */
   public final void updateDigest(long userId, byte[] digest)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         updateDigest(tt, userId, digest);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   /**
    * id1 and id2 map to groupId and userId of the abstract overload, in that order; passing them
    * swapped would record the wrong membership.
    */
   public final void addMember(long id1, long id2)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         addMember(tt, id1, id2);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   /**
    * Same argument order as addMember: group id first, then user id.
    */
   public final void removeMember(long id1, long id2)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         removeMember(tt, id1, id2);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   /**
    * id1 is forwarded as the groupId of the abstract overload; removeUserMembership below forwards
    * its id as a userId instead.
    */
   public final void removeGroupMembership(long id1)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         removeGroupMembership(tt, id1);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   public final void removeUserMembership(long id1)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         removeUserMembership(tt, id1);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   public final long[] getGroupsForUser(long uid)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         long[] ret = getGroupsForUser (tt, uid);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   public final ArrayList getGroupMemberships()
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         ArrayList ret = getGroupMemberships (tt);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   public final ArrayList getAllAcls()
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         ArrayList ret = getAllAcls (tt);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   /**
    * The two getAcl overloads differ only in the argument type, so a String selects the lookup by
    * name and a long selects the lookup by id.
    */
   public final byte[] getAcl(String name)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         byte[] ret = getAcl (tt, name);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   public final byte[] getAcl(long id)
      throws StoreException
   {
      Transaction tt = null;

      try
      {
         tt = getTransaction();
         byte[] ret = getAcl (tt, id);
         tt.commit();
         return ret;
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

      return null;
   }

   /**
    * The id and name stay paired here, and DEFAULT_ACL_ID with DEFAULT_ACL have matching types for
    * these two parameters.
    */
   public final void addAcl(long id, String name, byte[] acl)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         addAcl(tt, id, name, acl);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   public final void removeAcl(long id)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         removeAcl(tt, id);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   public final void updateAcl(long id, byte[] acl)
      throws StoreException
   {
      Transaction tt = null;
 
      try
      {
         tt = getTransaction();
         updateAcl(tt, id, acl);
         tt.commit();
      }
      catch (Throwable ex)
      {
         handleException(tt, ex);
      }

   }

   public abstract ArrayList getAllUsers(Transaction tt) throws StoreException;

   public abstract ArrayList getAllGroups(Transaction tt) throws StoreException;

   public abstract void addPrincipal(Transaction tt,
                                     long userId,
                                     String pName,
                                     byte[] digest)
                                     throws StoreException;

   public abstract void removePrincipal(Transaction tt, long uid)
                                        throws StoreException;

   public abstract void updateDigest(Transaction tt, long userId, byte[] digest)
                                     throws StoreException;

   public abstract void addMember(Transaction tt,
                                  long groupId, 
                                  long userId)
                                  throws StoreException;

   public abstract void removeMember(Transaction tt,
                                     long groupId, 
                                     long userId)
                                     throws StoreException;

   public abstract void removeGroupMembership(Transaction tt, long groupId)
                                              throws StoreException;

   public abstract void removeUserMembership(Transaction tt, long userId) 
                                             throws StoreException;

   public abstract ArrayList getGroupMemberships(Transaction tt)
                                                 throws StoreException;

   public abstract long[] getGroupsForUser(Transaction tt, long uid)
                                           throws StoreException;

   public abstract ArrayList getAllAcls(Transaction tt)
                                        throws StoreException;

   public abstract byte[] getAcl(Transaction tt, String name)
                                 throws StoreException;

   public abstract byte[] getAcl(Transaction tt, long id)
                                 throws StoreException;

   public abstract void addAcl(Transaction tt, long id, String name, byte[] acl)
                               throws StoreException;

   public abstract void removeAcl(Transaction tt, long id)
                                  throws StoreException;

   public abstract void updateAcl(Transaction tt, long id, byte[] acl)
                                  throws StoreException;
 
}
