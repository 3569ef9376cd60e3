/*
 * Upgrades an existing SQL message store from one schema layout to the next and rebuilds queue and
 * topic rows from serialized offline data, on top of SQLStoreBase. Each public migrate method gets
 * one transaction and runs its helper steps in a fixed order: create tables, copy rows, drop old
 * tables, then record version values through updateJMSInfo. It commits only after every step has
 * returned. Helpers read old rows through plain Statements and regroup them in TreeSets, TreeMaps
 * and KeylongHashMaps keyed by message or client number. They write the rows back through prepared
 * statements or the base class insert and ack methods, and subclasses supply the database-specific
 * steps declared abstract.
 */
package com.syrorio.jms.store.sql;

import com.syrorio.jms.core.JMQInputStream;
import com.syrorio.jms.core.JMQJProperties;
import com.syrorio.jms.core.JMQOutputStream;
import com.syrorio.jms.store.ConsumerDesc;
import com.syrorio.jms.store.MessageDesc;
import com.syrorio.jms.store.QueueMessageDesc;
import com.syrorio.jms.store.StoreException;
import com.syrorio.jms.store.TopicDesc;
import com.syrorio.jms.store.TopicMessageDesc;
import com.syrorio.jms.store.Transaction;
import com.syrorio.jms.store.Util;
import com.syrorio.jms.util.KeylongHashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.jms.JMSException;

public abstract class SQLMigrationBase extends SQLStoreBase
{
   //////////////////////////////////////////////////////////////////////////
   // migration entry points
   //////////////////////////////////////////////////////////////////////////

   public void migrate1_1to1_2() throws StoreException
   {
      // t stays null if getTransaction throws, so handleException can receive a null transaction;
      // catching Throwable routes runtime exceptions and Errors there as well, and commit is
      // reached only when every step before it returned normally.
      SQLTransaction t = null;
      try {         
         t = (SQLTransaction)getTransaction();

         System.out.println(" creating new tables ...");
         createTopicAckTables(t);

         migrateDeliveryTable(t);

         System.out.println(" deleting deprecated tables ...");
         // The order matters: migrateDeliveryTable reads DELIVERY_INFO and dropDeliveryTable
         // removes that table, so the copy must finish before the drop runs.
         dropDeliveryTable(t);

         System.out.println(" setting database version ...");
         updateJMSInfo(t, "MINOR_VERSION", "1");

         t.commit();
      } catch (Throwable ex) {
         handleException(t, ex);
      }
   }

   /**
    * Subclass-supplied DDL that runs inside the caller's transaction before any delivery rows are
    * copied.
    */
   abstract protected void createTopicAckTables(
      SQLTransaction t) throws SQLException, StoreException;

   public void migrate1_2to1_3() throws StoreException
   {
      SQLTransaction t = null;
      try {
         t = (SQLTransaction)getTransaction();

         System.out.println(" creating new tables ...");
         // createNew1_3Tables runs the abstract moveDeprecated1_2Tables step before its create
         // statements. migrate1_2Tables then reads the TMP_ tables and TOPIC_M_ACKS, and
         // dropDeprecated1_2Tables deletes TOPIC_M_ACKS last, so the three steps only work in this
         // order.
         createNew1_3Tables(t);

         migrate1_2Tables(t);

         System.out.println(" deleting deprecated tables ...");
         dropDeprecated1_2Tables(t);

         System.out.println(" setting database version ...");
         updateJMSInfo(t, "MAJOR_VERSION", "5");
         updateJMSInfo(t, "MINOR_VERSION", "1");

         t.commit();
      } catch (Throwable ex) {
         handleException(t, ex);
      }
   }

   public void migrate1_3to2_0() throws StoreException
   {
      SQLTransaction t = null;
      try {
         t = (SQLTransaction)getTransaction();

         System.out.println(" migrating changed tables ...");
         // This step neither creates nor drops tables here; all changes happen in place through
         // the subclass's migrate1_3Tables.
         migrate1_3Tables(t);

         System.out.println(" setting database version ...");
         updateJMSInfo(t, "MAJOR_VERSION", "5");
         updateJMSInfo(t, "MINOR_VERSION", "1");

         t.commit();
      } catch (Throwable ex) {
         handleException(t, ex);
      }
   }

   public void migrate2_0to2_1() throws StoreException
   {
      SQLTransaction t = null;
      try {
         t = (SQLTransaction)getTransaction();

         System.out.println(" creating new tables ...");
         createRoutingTable(t);

         System.out.println(" setting database version ...");
         updateJMSInfo(t, "MAJOR_VERSION", "5");
         updateJMSInfo(t, "MINOR_VERSION", "1");

         t.commit();
      } catch (Throwable ex) {
         handleException(t, ex);
      }
   }

   public void migrate2_1to5_1() throws StoreException
   {
      SQLTransaction t = null;
      try {
         t = (SQLTransaction)getTransaction();

         // Only the version values change in this step; the schema is left as it is.
         System.out.println(" setting database version ...");
         updateJMSInfo(t, "MAJOR_VERSION", "5");
         updateJMSInfo(t, "MINOR_VERSION", "1");

         t.commit();
      } catch (Throwable ex) {
         handleException(t, ex);
      }
   }

   //////////////////////////////////////////////////////////////////////////
   // migration helpers
   //////////////////////////////////////////////////////////////////////////

   protected void createRoutingTable(
      SQLTransaction t) throws SQLException, StoreException
   {
      // Takes one entry of the subclass's create-statement array by fixed position, so reordering
      // that array changes which statement runs here.
      executeUpdate(t, SQLCreateStatements()[13]);
   }

   /**
    * Turns the per-message delivery rows of each durable subscriber into one summarized
    * TOPIC_M_ACKS row. MSGIDS packs, as ascending 8-byte longs, every locally stored message
    * number at or above the subscriber's lowest delivered number that has no delivery row for that
    * subscriber.
    */
   protected final void migrateDeliveryTable(
      SQLTransaction t) throws SQLException, StoreException
   {
      // query to get locally stored message numbers for topics
      final String topicMsgNums = 
         (new StringBuffer().
            append("select MSGNUM from ").
            append(_sqlHelper.getTableName(5))).
            toString();

      // get prepared statement to store the migrated topic acks
      final String dbPrefix = _sqlHelper.getSQL(0);
      // The four placeholders are bound per subscriber below: client number, UNACK, MAXACK and the
      // packed message ids.
      final String insertAcks = 
         (new StringBuffer().
            append("insert into ").
            append(dbPrefix).
            append("TOPIC_M_ACKS").
            append(" (CLIENTNUM,UNACK,MAXACK,MSGIDS) values (?,?,?,?)")).
            toString();

      // get statement to query delivery info for durable subscribers
      final String deliveryInfo =
         (new StringBuffer().
            append("select MSGNUM from ").
            append(dbPrefix).
            append("DELIVERY_INFO").
            append(" where CLIENTNUM=")).
            toString();
      
      // for each durable subscriber of each topic, store its acks
      // in TOPIC_M_ACKS
      
      final Iterator topics = getAllTopics(t);
      // No topics means nothing to migrate. Topics without subscribers, or with no local message
      // numbers, are skipped below and leave no rows for their subscribers.
      if (topics == null) {
         return;
      }

      while (topics.hasNext()) {
         TopicDesc topicDesc = (TopicDesc)topics.next();

         // get durable subscribers on this topic
         long[] subscribers = getSubscribers(t, topicDesc.getName());
         if (subscribers == null || subscribers.length == 0) {
            continue;
         }

         System.out.println(
            " migrating " + subscribers.length + 
            " durable subscriber(s) on topic " + 
            topicDesc.getName() + " ...");
 
         // get all the messages numbers for the topic
         TreeSet topicMsgNums_ = new TreeSet();
         // The numbers are re-read for each topic that has subscribers and are kept in a TreeSet,
         // so tailSet can later select those at or above a subscriber's lowest delivered number.
         Connection dbConnection = t.getConnection();
         Statement selectStmt = dbConnection.createStatement();
         ResultSet res = selectStmt.executeQuery(topicMsgNums);
         while (res.next()) {
            topicMsgNums_.add(new Long(getLongValue(res, 1)));
         }
         res.close();
         res = null;
         selectStmt.close();
         selectStmt = null;
         
         if (topicMsgNums_.size() == 0) {
            continue;
         }

         // create map table of all subscriber numbers and their
         // delivered message numbers
         TreeMap subscriberMsgs = new TreeMap();
         // The subscriber number is appended to the SQL text rather than bound. A number listed
         // twice maps to a single TreeMap entry, and the later query result replaces the earlier
         // one.
         for (int i = 0; i < subscribers.length; i++) {
            // query for msgnums for this subscriber
            TreeSet aSubscriberSet = new TreeSet();
            Statement selectStmt2 = dbConnection.createStatement();
            ResultSet res2 = selectStmt2.executeQuery(
               (new StringBuffer().
                  append(deliveryInfo).
                  append(subscribers[i])).toString());
            while (res2.next()) {
               aSubscriberSet.add(new Long(getLongValue(res2, 1)));
            }
            subscriberMsgs.put(new Long(subscribers[i]),aSubscriberSet);
            res2.close();
            res2 = null;
            selectStmt2.close();
            selectStmt2 = null;
         }
         
         // initLen fixes the pass count to the number of distinct subscribers. Each pass takes and
         // removes the smallest key, so subscribers are handled in ascending order and the map
         // ends empty.
         int initLen = subscriberMsgs.size();
         for (int k = 0; k < initLen; k++) {
            // in each iteration, we process one subscriber

            // summarizedSubs is set of messages (MSGNUMs) that are
            // stored as MSGIDS for the durable subscriber
             TreeSet summarizedSubs = new TreeSet();

            Long aSubscriber = (Long)subscriberMsgs.firstKey();

            // compute lowest msgnum for this subscriber
            TreeSet subscriberDelList = 
               (TreeSet)subscriberMsgs.remove(aSubscriber);

          // The lowest number comes from the first element of the ascending set. A subscriber with
          // no DELIVERY_INFO rows gets no TOPIC_M_ACKS row, as on a topic without local messages.
          if (subscriberDelList.isEmpty()) {
             continue;
          }
          Long lowSubscriberMsg = (Long)subscriberDelList.first();
          
            // consider local messages that are >= lowMsg for the subscriber
            Iterator topicMessages = topicMsgNums_.tailSet(lowSubscriberMsg).iterator();
            // Example: local numbers {5,6,7,8} and delivered {6,8} give a lowest of 6, a tailSet
            // of {6,7,8}, and {7} as the summarized set.
            while (topicMessages.hasNext()) {
               // iterate over all local messages
               Long aMsg = (Long)topicMessages.next();
               if (!subscriberDelList.contains(aMsg)) {
                  // subscriber has no record of this message, add it to 
                  // summarized list
                  summarizedSubs.add(aMsg);
              }
           }

            // determine if summarized list is empty
            if (0 == summarizedSubs.size()) {
               // When every local number at or above the lowest has a delivery row, MSGIDS still
               // gets one entry: the lowest minus 1. With delivered {6,7,8} in the example above
               // it holds 5.
               summarizedSubs.add(new Long(lowSubscriberMsg.longValue() - 1));
            }

            // copy the summarized list in ascending order
            long posTopicMsgs[] = new long[summarizedSubs.size()];
            // Repeatedly taking and removing the first element drains summarizedSubs into the
            // array in ascending order, leaving the set empty.
            for (int cnt = 0; cnt < posTopicMsgs.length; ++cnt) {
               posTopicMsgs[cnt] = ((Long)summarizedSubs.first()).longValue();
               summarizedSubs.remove(summarizedSubs.first());
            }

            // save the final set of topic messages into database
            PreparedStatement psts = 
               dbConnection.prepareStatement(insertAcks);
            // UNACK is the lowest delivered number minus 1, which is 5 in the example, and MAXACK
            // always starts at 0. The statement is prepared, executed once and closed for each
            // subscriber.
            setLongValue(psts, 1, aSubscriber);
            setLongValue(psts, 2, (lowSubscriberMsg - 1));
            setLongValue(psts, 3, 0L);

            // convert to byte stream and store in db
            byte[] b = new byte[posTopicMsgs.length * 8];
            // Each number takes 8 bytes at offset j*8, so one id yields an 8-byte value;
            // migrate1_2Tables recovers the count as length/8.
            for (int j = 0; j < posTopicMsgs.length; j++) {
                JMQOutputStream.writeLong(b, posTopicMsgs[j], j*8);
            }
            psts.setBytes(4, b);

            // insert the acks into TOPIC_M_ACKS
            psts.executeUpdate();
            psts.close();
         }
      } //end topic while loop
   }

   /**
    * Each drop is wrapped on its own and its exception is swallowed, so a missing index or table
    * does not stop the remaining drops or the surrounding migration.
    */
   protected final void dropDeliveryTable(
      SQLTransaction t) throws SQLException
   {
      final String dbPrefix = _sqlHelper.getSQL(0);
      try {
         executeUpdate(t,
            (new StringBuffer()).
               append("drop index ").
               append(dbPrefix).
               append("D_CLIENT_IDX").toString()
         );
      } catch (Exception e) { /* ignore */ }
      try {
         executeUpdate(t,
            (new StringBuffer()).
               append("drop index ").
               append(dbPrefix).
               append("Q_MSGS_IDX").toString()
         );
      } catch (Exception e) { /* ignore */ }
      try {
         executeUpdate(t,
            (new StringBuffer()).
               append("drop index ").
               append(dbPrefix).
               append("Q_NAME_IDX").toString()
         );
      } catch (Exception e) { /* ignore */ }
      try {
         executeUpdate(t,
            (new StringBuffer()).
               append("drop index ").
               append(dbPrefix).
               append("T_NAME_IDX").toString()
         );
      } catch (Exception e) { /* ignore */ }

      try {
         executeUpdate(t, 
            (new StringBuffer()).
               append("drop table ").
               append(dbPrefix).
               append("DELIVERY_INFO").toString()
         );
      } catch (Exception e) { /* ignore */ }
      try {
         executeUpdate(t, 
            (new StringBuffer()).
               append("drop table ").
               append(dbPrefix).
               append("SUBS_DETAIL").toString()
         );
      } catch (Exception e) { /* ignore */ }
   }

   /**
    * Database-specific step that createNew1_3Tables calls before any of its create statements run.
    */
   abstract protected void moveDeprecated1_2Tables(
      SQLTransaction t) throws SQLException, StoreException;

   protected void createNew1_3Tables(
      SQLTransaction t) throws SQLException, StoreException
   {
      moveDeprecated1_2Tables(t);

      // Schema entries are picked by fixed positions in the subclass's create-statement array;
      // only these seven are executed here.
      final String schema[] = SQLCreateStatements();
      executeUpdate(t, schema[3]);
      executeUpdate(t, schema[5]);
      executeUpdate(t, schema[6]);
      executeUpdate(t, schema[7]);
      executeUpdate(t, schema[10]);
      executeUpdate(t, schema[11]);
      executeUpdate(t, schema[12]);
   }

   /**
    * Copies the 1.2 data into the new layout in this order: queue and topic messages through
    * insertQueueMsg and insertTopicMsg, then acks merged per client and replayed through
    * initTopicAcks and ackTopicMessages. Subscriptions follow through createSubscription, and
    * finally the four TMP_ tables are dropped.
    */
   protected void migrate1_2Tables(
      SQLTransaction t) throws SQLException, StoreException
   {
      final String dbPrefix = _sqlHelper.getSQL(0);

      final String readQueueMsgs =
         "select MSGNUM,PRIORITY,STORETIME,EXPIRATION,REDELIVERY, "+
         "DESTNUM,PERSIST,MSGBODY from "+dbPrefix+"TMP_QUEUE";
         
      // The topic table lists EXPIRATION before STORETIME, the reverse of the queue query, and the
      // reads below follow that order.
      final String readTopicMsgs =
         "select MSGNUM,PRIORITY,EXPIRATION,STORETIME, "+
         "DESTNUM,PERSIST,MSGBODY from "+dbPrefix+"TMP_TOPIC";

      final String readLegacyQAcks =
         "select CLIENTNUM,UNACK,MSGNUM from "+dbPrefix+"TMP_TACKS";

      final String readTopicAcks =
         "select CLIENTNUM,UNACK,MAXACK,MSGIDS from "+
         dbPrefix+"TOPIC_M_ACKS";

      final String readSubscriptions =
         "select TOPICS,CLIENTNUM,CLIENTID,NAME,NOLOCAL,SELECTOR from "+
         dbPrefix+"TMP_SUBSC";

      // s and rs are set to null after each normal close, so the finally block only closes what an
      // exception left open.
      Statement s = null;
      ResultSet rs = null;

      try {
         Connection c = t.getConnection();

         // queue messages
         s = c.createStatement();
         rs = s.executeQuery(readQueueMsgs);

         int qcnt = 0;
         while (rs.next()) {
            long number = getLongValue(rs, 1);
            short priority = rs.getShort(2);
            long timestamp = getLongValue(rs, 3);
            long expiry = getLongValue(rs, 4);
            boolean redelivery = getBooleanValue(rs, 5);
            long destId = getLongValue(rs, 6);
            boolean persistent = getBooleanValue(rs, 7);
            byte[] message = getBlobValue(rs, 8);
            // Each copied queue message descriptor is built with delay 0 and true as its boolean
            // argument; the number, priority, times, destination and body come from the row.
            insertQueueMsg(t, new QueueMessageDesc((long)number,priority,
               timestamp,expiry,0L,true,destId,message, _cache));
            ++qcnt;
         }
         if (qcnt > 0) {
            System.out.println(" migrating "+qcnt+" queue messages ...");
         }

         rs.close();
         rs = null;
         s.close();
         s = null;

         // topic messages
         s = c.createStatement();
         rs = s.executeQuery(readTopicMsgs);
         
         int tcnt = 0;
         while (rs.next()) {
            long number = getLongValue(rs, 1);
            short priority = rs.getShort(2);
            long expiry = getLongValue(rs, 3);
            long timestamp = getLongValue(rs, 4);
            long destId = getLongValue(rs, 5);
            boolean persistent = getBooleanValue(rs, 6);
            byte[] message = getBlobValue(rs, 7);
            insertTopicMsg(t, new TopicMessageDesc((long)number,priority,
               timestamp,expiry,0L,true,destId,message, _cache));
            ++tcnt;
         }
         if (tcnt > 0) {
            System.out.println(" migrating "+tcnt+" topic messages ...");
         }

         rs.close();
         rs = null;
         s.close();
         s = null;

         // acks
         //
         // legacy topic acks
         s = c.createStatement();
         rs = s.executeQuery(readLegacyQAcks);
         // durSubs maps each client number to a TreeSet of acked message numbers. Because it is a
         // set, a number present in both the legacy acks and TOPIC_M_ACKS is kept only once; the
         // UNACK column is read but not added.
         KeylongHashMap durSubs = new KeylongHashMap();
         while (rs.next()) {
            long clientNum = getLongValue(rs, 1);
            long msgUnack = getLongValue(rs, 2);
            long msgNum = getLongValue(rs, 3);
            TreeSet aSubscriberSet = (TreeSet)durSubs.get(clientNum);
            if (aSubscriberSet == null) {
               aSubscriberSet = new TreeSet();
               durSubs.put(clientNum, aSubscriberSet);
            }
            aSubscriberSet.add(new Long(msgNum));
         }
         rs.close();
         rs = null;
         s.close();
         s = null;

         // already migrated topic acks
         s = c.createStatement();
         rs = s.executeQuery(readTopicAcks);
         while (rs.next()) {
            long clientNum = getLongValue(rs, 1);
            long msgUnack = getLongValue(rs, 2);
            long msgMax = getLongValue(rs, 3);
            byte[] msgIdsBytes = getBytesValue(rs, 4);

            TreeSet aSubscriberSet = (TreeSet)durSubs.get(clientNum);
            if (aSubscriberSet == null) {
               aSubscriberSet = new TreeSet();
               durSubs.put(clientNum,aSubscriberSet);
            }

            // convert raw msgids to longs
            for (int j = 0; j < msgIdsBytes.length/8; j++) {
               // MSGIDS holds 8-byte longs back to back, in the layout migrateDeliveryTable
               // writes; length/8 counts whole values, so trailing partial bytes are never read.
               long aMsgId = JMQInputStream.readLong(msgIdsBytes,j*8);
               aSubscriberSet.add(new Long(aMsgId));
            }
         }

         // now all acked messages are in durSubs
         long[] subscribers = durSubs.keys();

         if (subscribers.length > 0) {
            System.out.println(" migrating "+subscribers.length+
               " durable subscribers ...");
         }
         // initTopicAcks creates the client's ack entry with 0 first. ackTopicMessages then
         // receives the ascending ids with the lowest as its last argument; for {3,9,12} that is
         // [3,9,12] and 3.
         for (int i = 0; i < subscribers.length; i++) {
            // first, create an entry in TOPIC_ACKS, then call acking
            // helper method to handle rest of it
            initTopicAcks(t, subscribers[i], 0L);
            TreeSet aClientSet = (TreeSet)durSubs.get(subscribers[i]);
            long[] aMsgIds = new long[aClientSet.size()];
            Iterator it = aClientSet.iterator();
            for (int j = 0; j < aMsgIds.length; j++) {
               aMsgIds[j] = ((Long)it.next()).longValue();
            }
            ackTopicMessages(t,subscribers[i],aMsgIds,aMsgIds[0]);
         }
         // This result set belongs to the TOPIC_M_ACKS query and stays open until all acks have
         // been replayed.
         rs.close();
         rs = null;
         s.close();
         s = null;

         // migrate durable subscriptions
         s = c.createStatement();
         rs = s.executeQuery(readSubscriptions);
         int dcnt = 0;
         while (rs.next()) {
            String topicName     = rs.getString(1);
            long   sub_id        = getLongValue(rs, 2);
            String clientId      = rs.getString(3);
            String subscrName    = rs.getString(4);
            boolean useLocal     = getBooleanValue(rs, 5);
            byte   filter[]      = getBytesValue(rs, 6);

            // A null selector becomes the empty string; non-null bytes are decoded with the
            // platform default charset.
            String strFilter = "";
            if( null != filter )
               strFilter = new String(filter);
            
            createSubscription(t, new ConsumerDesc(
               sub_id, clientId, subscrName, strFilter, useLocal, topicName, false));
            ++dcnt;
         }
         rs.close();
         rs = null;
         s.close();
         s = null;

         // These drops are not guarded. If one fails, the SQLException becomes a SQLStoreException
         // and the caller's commit is never reached.
         executeUpdate(t, (new StringBuffer()).
            append("drop table ").
            append(dbPrefix).
            append("TMP_QUEUE").toString());
         executeUpdate(t, (new StringBuffer()).
            append("drop table ").
            append(dbPrefix).
            append("TMP_TOPIC").toString());
         executeUpdate(t, (new StringBuffer()).
            append("drop table ").
            append(dbPrefix).
            append("TMP_TACKS").toString());
         executeUpdate(t, (new StringBuffer()).
            append("drop table ").
            append(dbPrefix).
            append("TMP_SUBSC").toString());
      } catch (SQLException e) {
         // SQL failures are wrapped with a fixed message plus the cause; a JMSException from the
         // insert or ack helpers becomes a StoreException.
         String msg = "failed to migrate";
         throw new SQLStoreException(msg, e);
      } catch (JMSException e) {
         throw new StoreException(e);
      } finally {
         // Close errors are swallowed so they cannot replace an exception already propagating from
         // the try block.
         try {
            if (null != rs) { 
               rs.close(); 
            }
            if (null != s) { 
               s.close(); 
            }
         } catch (SQLException se) { }
      }
   }

   /**
    * TOPIC_M_ACKS must be dropped only after migrate1_2Tables has read it. Each drop ignores its
    * own failure, as in dropDeliveryTable.
    */
   protected final void dropDeprecated1_2Tables(
      SQLTransaction t) throws SQLException
   {
      final String dbPrefix = _sqlHelper.getSQL(0);
      try {
         executeUpdate(t, (new StringBuffer()).
            append("drop table ").
            append(dbPrefix).
            append("TOPIC_M_ACKS").toString());
      }
      catch(Exception e) { /* ignore */ }
      try {
         executeUpdate(t, (new StringBuffer()).
            append("drop table ").
            append(dbPrefix).
            append("PAGEOUT").toString());
      } catch (Exception e) { /* ignore */ }
   }

   /**
    * Database-specific in-place changes that migrate1_3to2_0 runs inside its transaction.
    */
   abstract protected void migrate1_3Tables(
      SQLTransaction t) throws SQLException, StoreException;

   //////////////////////////////////////////////////////////////////////////
   // synchronization of offline queue and topic data
   //////////////////////////////////////////////////////////////////////////

   protected void syncQ1_3(Transaction tx) throws StoreException
   {
      // determine what's left in our queue and drop offline index

      PreparedStatement psts = null;
      // Rebuilds queue state from serialized offline rows. Messages are decoded into a map by
      // number and acked numbers are removed from it; the rest are inserted with the statement
      // from getSQL(20). All acked numbers are then removed through removeQueueMsgs, and the
      // statement from getSQL(118) runs last.
      Statement s = null;
      ResultSet rs = null;
      try {
         Connection c = ((SQLTransaction)tx).getConnection();

         // query offline queue data
         final String offlineSubs = getSQL(115);

         KeylongHashMap msgs = new KeylongHashMap();
         ArrayList msgnums = new ArrayList();

         s = c.createStatement();
         rs = s.executeQuery(offlineSubs);
         while (rs.next()) {
            try {
               // Row layout: an int message count, then per message a long number, int priority,
               // long expiry, long timestamp, long destination id and a byte array. After that
               // comes an int group count, each group an int count followed by that many long
               // message numbers.
               byte buff[] = getBytesValue(rs, 1);
               JMQInputStream ds = new JMQInputStream(buff);

               // read current messages
               int mcnt = ds.readInt();
               for (int i = 0; i < mcnt; i++) {
                  long number = ds.readLong();
                  int priority = ds.readInt();
                  long expiry = ds.readLong();
                  long timestamp = ds.readLong();
                  long destId = ds.readLong();
                  byte[] body = ds.readBytes();
                  // Keyed by message number, so a number that appears again in a later row
                  // replaces the earlier descriptor.
                  msgs.put(number,
                     new MessageDesc(number, priority,
                                timestamp, expiry,0L,true,destId, body,
                                _cache));
               }
               // read acked messages
               int acnt = ds.readInt();
               for (int i = 0; i < acnt; i++) {
                  int ccnt = ds.readInt();
                  for (int j = 0; j < ccnt; j++) {
                     long number = ds.readLong();
                     msgnums.add(new Long(number));
                  }
               }
            }
            catch (Exception e) {
               // A row that fails to decode is reported and skipped, but messages and ack numbers
               // read from it before the failure stay in msgs and msgnums.
               System.err.print("database row corrupted, ignoring - ");
               System.err.println("queue msgs and acks have been lost");
            }
         }
         rs.close();
         rs = null;
         s.close();
         s = null;

         // remove acked messages
         int msgCount = msgs.size();
         // msgCount is taken before acked messages are removed, so the final statement still runs
         // when every offline message was acked. Example: offline messages 1, 2 and 3 with acks 2
         // and 4 insert 1 and 3, then pass [2,4] to removeQueueMsgs.
         int ackCount = msgnums.size();

         for (int i = 0; i < ackCount; i++) {
            long ignacknum = ((Long)msgnums.get(i)).longValue();
            if (msgs.containsKey(ignacknum)) {
               msgs.remove(ignacknum);
            }
         }

         // write out remaining messages
         if (msgs.size() > 0) {
            // The insert binds timestamp before expiry, while the row stream stores expiry first;
            // delay comes from the descriptor, which was built with 0.
            psts = c.prepareStatement(getSQL(20));

            long mkeys[] = msgs.keys();
            for (int i = 0; i < mkeys.length; i++) {
               MessageDesc desc = (MessageDesc)msgs.get(mkeys[i]);
               setLongValue(psts, 1, desc.getNumber());
               psts.setInt(2, desc.getPriority());
               setLongValue(psts, 3, desc.getTimestamp());
               setLongValue(psts, 4, desc.getExpiry());
               setLongValue(psts, 5, desc.getDelay());
               setBooleanValue(psts, 6, desc.isPersistent());
               setLongValue(psts, 7, desc.getDestinationId());
               psts.setBytes(8, desc.getMessageBytes());
               psts.executeUpdate();
            }
            psts.close();
            psts = null;
         }

         // remove acked messages from the store
         if (ackCount > 0) {
            long nums[] = new long[ackCount];
            for (int i = 0; i < nums.length; i++) {
               nums[i] = ((Long)msgnums.get(i)).longValue();
            }
            // Every acked number is passed, including those that had no offline message in msgs.
            removeQueueMsgs(tx, nums);
         }

         // write null offline index
         if (msgCount > 0 || ackCount > 0) {
            // This statement is left open here and is closed by the finally block.
            psts = c.prepareStatement(getSQL(118));
            psts.executeUpdate();
         }
      } 
      catch (SQLException se) {
         throw new SQLStoreException(
            "failed to synchronize queue tables",se);
      }
      catch (JMSException je) { 
         throw new StoreException(je); 
      }
      finally {
         try {
            if (null != rs) {
               rs.close();
            }
            if (null != psts) {
               psts.close();
            }
            if (null != s) {
               s.close();
            }
         }
         catch (SQLException sqle) {}
      }
   }

   protected void syncT1_3(Transaction t) throws StoreException
   {
      // determine what's left in our topic and drop offline index
      PreparedStatement psts = null;
      // Rebuilds topic state from serialized offline rows. Messages are reinserted with the
      // statement from getSQL(40), and ack numbers are grouped by subscriber and passed to
      // ackTopicMessages. Only groups whose id appears in the getSQL(61) result are kept, and the
      // statement from getSQL(117) runs last.
      Statement s = null;
      ResultSet rs = null;

      try {
         Connection c = ((SQLTransaction)t).getConnection();
         KeylongHashMap msgs = new KeylongHashMap();
         KeylongHashMap acks = new KeylongHashMap();

         // query current topic subscribers
         KeylongHashMap subscrs = new KeylongHashMap();
         // Only the first column of each row is used. The map holds null values and serves as a
         // membership set of current subscriber numbers.
         final String subscStmt = getSQL(61);
         s = c.createStatement();
         rs = s.executeQuery(subscStmt);
         while (rs.next()) {
            long dest = getLongValue(rs, 1);
            subscrs.put(dest, null);
         }
         rs.close();
         s.close();
         rs = null; s = null;

         // query offline topic data
         final String offlineSubs = getSQL(116);
         s = c.createStatement();
         rs = s.executeQuery(offlineSubs);
         while (rs.next()) {
            try {
               byte buff[] = getBytesValue(rs, 1);
               JMQInputStream ds = new JMQInputStream(buff);

               // read current messages
               int mcnt = ds.readInt();
               for (int i = 0; i < mcnt; i++) {
                  long number = ds.readLong();
                  int priority = ds.readInt();
                  long expiry = ds.readLong();
                  long timestamp = ds.readLong();
                  long destId = ds.readLong();
                  byte[] body = ds.readBytes();
                  msgs.put(number,
                     new MessageDesc(number, priority,
                                timestamp, expiry,0L,true,destId, body,
                                _cache));
               }

               // read acked messages
               int ccnt = ds.readInt();
               // Ack groups carry a long subscriber id, an int count and that many long numbers.
               // Groups for ids missing from subscrs are still read, keeping the stream position
               // right, but their numbers are discarded.
               for (int i = 0; i < ccnt; i++) {
                  long destId = ds.readLong();
                  ArrayList subAcks = (ArrayList)acks.get(destId);
                  boolean found = subscrs.containsKey(destId);
                  // A list is created for a known subscriber even when its group has zero numbers,
                  // so an entry with an empty list can exist.
                  if (found && subAcks == null) {
                     subAcks = new ArrayList();
                     acks.put(destId, subAcks);
                  }
                  int amcnt = ds.readInt();
                  for (int j = 0; j < amcnt; j++) {
                     long number = ds.readLong();
                     if (found) {
                        subAcks.add(new Long(number));
                     }
                  }
               }
            } 
            catch (Exception e) {
               System.err.print("database row corrupted, ignoring - ");
               System.err.println("topic msgs and acks have been lost");
            }
         }
         rs.close();
         rs = null;
         s.close();
         s = null;

         // write out remaining messages
         if (msgs.size() > 0) {
            psts = c.prepareStatement(getSQL(40));
            long mkeys[] = msgs.keys();
            for (int i = 0; i < mkeys.length; i++) {
               MessageDesc desc = (MessageDesc)msgs.get(mkeys[i]);
               setLongValue(psts, 1, desc.getNumber());
               psts.setInt(2, desc.getPriority());
               setLongValue(psts, 3, desc.getTimestamp());
               setLongValue(psts, 4, desc.getExpiry());
               setLongValue(psts, 5, desc.getDelay());
               setBooleanValue(psts, 6, desc.isPersistent());
               setLongValue(psts, 7, desc.getDestinationId());
               psts.setBytes(8, desc.getMessageBytes());
               psts.executeUpdate();
            }
            psts.close();
            psts = null;
         }

         // write out acks
         if (acks.size() > 0) {
            long akeys[] = acks.keys();
            for (int i = 0; i < akeys.length; i++) {
               ArrayList ack = (ArrayList)acks.get(akeys[i]);
               // Empty lists are skipped here, but because they are present in acks they still
               // count toward running the final statement below.
               if (ack.size() != 0) {
                  long ids[] = new long[ack.size()];
                  for (int j = 0; j < ids.length; j++) {
                    ids[j] = ((Long)ack.get(j)).longValue();
                  }
                  // Unlike migrate1_2Tables, the last argument here is 0 rather than the lowest
                  // id.
                  ackTopicMessages(t, akeys[i], ids, 0L);
               }
            }
         }

         // write null offline index
         if (msgs.size() > 0 || acks.size() > 0) {
            // Runs when any message or ack entry was decoded. Nothing is removed from msgs in this
            // path, unlike the queue path.
            psts = c.prepareStatement(getSQL(117));
            psts.executeUpdate();
         }
      } catch (SQLException se) {
         throw new SQLStoreException(
            "failed to synchronize topic tables",se);
      } catch (JMSException je) {
         throw new StoreException(je);
      } finally {
         try {
            if (null != rs) {
               rs.close();
            }
            if (null != psts) {
               psts.close();
            }
            if (null != s) {
               s.close();
            }
         }
         catch (SQLException sqle) {}
      }
   }

   /**
    * Rewrites serialized destination properties in two tables. Each PROPERTIES value that
    * deserializes to JMQJProperties is converted with convert() and written back serialized as a
    * Properties object. A null or empty column yields null and fails the instanceof test, so such
    * rows, and rows holding other objects, are not updated.
    */
   protected void update1_3destProps(
      SQLTransaction t) throws SQLException, StoreException
   {
      // select queries
      final String selectQueries[] = {
         "select DESTNUM,PROPERTIES from " + _sqlHelper.getTableName(2),
         "select DESTNUM,PROPERTIES from " + _sqlHelper.getTableName(4) 
      };
      // update queries
      final String updateQueries[] = {
         "update " + _sqlHelper.getTableName(2) + 
         " set PROPERTIES=? where DESTNUM=?",
         "update " + _sqlHelper.getTableName(4) + 
         " set PROPERTIES=? where DESTNUM=?"
      };

      Connection c = t.getConnection();

      // One map is reused and cleared per table, so keys read from the first table are never
      // written into the second.
      KeylongHashMap props = new KeylongHashMap(); 

      for (int i = 0; i < selectQueries.length; i++) {
         props.clear();
         // read current contents
         Statement s = c.createStatement();
         // All rows of a table are read and the result set is closed before any update, so the
         // updates never run while that query is still open.
         ResultSet rs = s.executeQuery(selectQueries[i]);
         while (rs.next()) {
            long num = getLongValue(rs, 1);
            byte buf[] = getBytesValue(rs, 2);

            Object obj =
               (null == buf || 0 == buf.length) ? null : Util.bytesToObject(buf);
            // only JMQJProperties values are converted to Properties
            if (obj instanceof JMQJProperties) {
               JMQJProperties jmqps = (JMQJProperties)obj;
               props.put(num,null == jmqps ? null : jmqps.convert());
            }
         }
         rs.close();
         rs = null;
         s.close();
         s = null;

         // write out new contents
         PreparedStatement psts = c.prepareStatement(updateQueries[i]);
         long[] keys = props.keys();
         for (int j = 0; j < keys.length; j++) {
            Properties props_ = (Properties)props.get(keys[j]);
            byte data[] = Util.objectToBytes(props_);
            psts.setBytes(1, data);
            setLongValue(psts, 2, keys[j]);
            psts.executeUpdate();
         }
         psts.close();
         psts = null;
      }
   }

    /**
     * Close the result set and both statements used by one copy step, the others also when one of them fails to close.
     */
    protected static void closeCopyResources(ResultSet rs, Statement stmt,
                                           Statement wstmt) throws SQLException {
        // Nested finally blocks make each later close run even when an earlier one throws. If
        // several closes throw, only the exception from the last failing close propagates, and the
        // earlier ones are lost.
        try {
            if ( null != rs ) {
                rs.close();
            }
        } finally {
            try {
                if ( null != stmt ) {
                    stmt.close();
                }
            } finally {
                if ( null != wstmt ) {
                    wstmt.close();
                }
            }
        }
    }
}
