/*
 * Provides a JDBC-backed message store. The abstract SQLStoreBase runs most operations through SQL
 * text looked up by integer key from an SQLStringHelper. Subclasses supply the data source, schema
 * creation, migrations and the dialect-specific column readers and writers. Most public methods
 * borrow the connection of a Transaction the caller owns and leave commit to the caller, while
 * create, destroy, version, exists, dump and getNextUniqueID open and commit their own. The inner
 * QueueWorker and TopicWorker batch incoming messages and acks into one serialized staging row per
 * flush, and syncQ and syncT later unpack those rows into the message and ack tables. initialize
 * must run before anything else, because it builds the transaction factory and SQL helper that
 * every other method uses.
 */
package com.syrorio.jms.store.sql;

import com.syrorio.jms.core.JMQInputStream;
import com.syrorio.jms.core.JMQOutputStream;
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
import com.syrorio.jms.util.TopicNameHelper;
import com.syrorio.jms.util.WorkCollector;
import com.syrorio.jms.util.longList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.jms.JMSException;

import org.omg.CORBA.LongHolder;

/**
 * Subclasses must provide initSQLStore, SQLCreateStatements, createStore, the migration and drop
 * hooks, and overrides of getBooleanValue, setBooleanValue and getBytesValue, because the base
 * versions of those three always throw.
 */
public abstract class SQLStoreBase extends MessageStore {

   // keywords JMS_INFO table
   protected static final String MAJOR_VERSION_NAME = "MAJOR_VERSION";
   protected static final String MINOR_VERSION_NAME = "MINOR_VERSION";
   /**
    * Keys of the counter rows behind getNextUniqueID sequences 1 to 5, in that order; initJMSInfo
    * seeds each of them with G_SEQ_STARTING.
    */
   private static final String MSG_NUM_COUNTER_NAME = "MSG_NUM_COUNTER";
   private static final String SUBS_NUM_COUNTER_NAME = "SUBS_NUM_COUNTER";
   private static final String DEST_NUM_COUNTER_NAME = "DEST_NUM_COUNTER";
   private static final String TXN_NUM_COUNTER_NAME = "TXN_NUM_COUNTER";
   private static final String MISC_NUM_COUNTER_NAME = "MISC_NUM_COUNTER";
   /**
    * Initial text value for every counter row, so the first block that getNextUniqueID hands out
    * for any sequence starts at 1.
    */
   private static final String G_SEQ_STARTING = "1";
   /**
    * Table prefix handed to SQLStringHelper when the properties given to initialize carry no
    * G_BROKER entry.
    */
   public static final String G_DEFAULT_PREFIX = "S"; 
   /**
    * Property keys for the JDBC configuration; of these, only G_BROKER is read in this class.
    */
   public static final String G_POOLED_DRIVER= "msgsvc.jdbc.pooledDriver";
   public static final String G_BROKER = "msgsvc.name";
   public static final String G_DRIVER = "msgsvc.jdbc.driver";
   public static final String G_JDBC_URL = "msgsvc.jdbc.url";
   public static final String G_USERNAME = "msgsvc.jdbc.user";
   public static final String G_PASSWORD = "msgsvc.jdbc.password";
   public static final String G_MINPOOLSIZE = "msgsvc.jdbc.minpoolsize";
   public static final String G_MAXPOOLSIZE = "msgsvc.jdbc.maxpoolsize";
   public static final String G_MAXMSGSIZE = "msgsvc.jdbc.maxmsgsize";
   /**
    * Largest number of ids placed in one generated IN list; longer id arrays are split, so 2500
    * ids become statements of 1000, 1000 and 500.
    */
   private static final int C_IN_STATEMENT_MAX = 1000;

   /**
    * Both are assigned only in initialize; until then getTransaction and getSQL fail on a null
    * reference.
    */
   protected SQLTransactionFactory _txnFactory;
   protected SQLStringHelper _sqlHelper;

   /**
    * Each call asks the factory for a fresh transaction; callers own it and must commit, roll back
    * or release it.
    */
   public final Transaction getTransaction() {
      return _txnFactory.newTransaction();
   }



   /**
    * Builds the schema and seeds the info rows in one transaction, so a failure in either step
    * reaches handleException before anything is committed.
    */
   public void create(Properties properties)
                          throws StoreException {
      SQLTransaction txn = null;

      try {
         txn = (SQLTransaction)getTransaction();
         // createStore must run first, because initJMSInfo writes into the info table that it
         // creates.
         createStore(txn);
         initJMSInfo(txn, properties);
         txn.commit();
      } catch (SQLException x) {
         handleException(txn, x);
      }
   }

   /**
    * Drops tables left over from older schema layouts before the regular delete statements run,
    * all within one transaction that is committed only at the end.
    */
   public void destroy(Properties properties)
                           throws StoreException {
      SQLTransaction txn = null;
  
      try {
         txn = (SQLTransaction)getTransaction();
         // version() opens its own transaction and throws StoreException when the info rows cannot
         // be read; that case is swallowed so that removeStore still runs on a half-built store.
         try {
            String version = version();
            // A store at 1.1 loses both the delivery table and the tables dropped at 1.2, while a
            // store at 1.2 only loses the latter; any other version string, or null, drops
            // neither.
            if ("1.1".equals(version)) {
               dropDeliveryTable(txn);
               dropDeprecated1_2Tables(txn);
            }
            else if ("1.2".equals(version)) {
               dropDeprecated1_2Tables(txn);
            }
         } catch (StoreException sx) {
            // don't assume anything about an uninitialized store
         }
         // removeStore ignores the failure of each delete statement one by one, so missing tables
         // do not stop the rest from being dropped.
         removeStore(txn);
         txn.commit();

      } catch (SQLException x) {
         handleException(txn, x);
      }
   }

   public abstract void migrate1_1to1_2() throws StoreException;
   public abstract void migrate1_2to1_3() throws StoreException;
   public abstract void migrate1_3to2_0() throws StoreException;

   protected abstract void dropDeliveryTable(SQLTransaction txn)
                                       throws SQLException;
   protected abstract void dropDeprecated1_2Tables(SQLTransaction txn)
                                       throws SQLException;

   /**
    * Reads the two version rows in a private transaction and joins them with a dot; a freshly
    * created store holds "5" and "1", which yields "5.1".
    */
   public String version() throws StoreException {
      String major, minor;
      SQLTransaction txn = null;

      try {
         txn = (SQLTransaction)getTransaction();
         major = getJMSInfo(txn, MAJOR_VERSION_NAME);
         minor = getJMSInfo(txn, MINOR_VERSION_NAME);
         txn.commit();
         // A missing row for either part means the store has no recorded version, and null is
         // returned instead of a partial string.
         if (major == null || minor == null) return null;
         return new StringBuffer().append(major).append(".").append(minor).toString();
      } catch (StoreException x) {
         handleException(txn, x);
      }
      return null;
   }

   /**
    * Probes for the store by running statement 9; any SQLException, including one raised while
    * opening the transaction, is read as "no store" and yields false.
    */
   public boolean exists(Properties properties) throws StoreException {
      SQLTransaction txn = null;
      Statement  stmt = null;
      ResultSet rs = null;

      try {
         txn = (SQLTransaction)getTransaction();
         stmt = txn.getConnection().createStatement();
         rs = stmt.executeQuery(getSQL(9));
         // The commit comes before the finally block, which then closes the result set and
         // statement and releases the transaction on every path.
         txn.commit();
      } catch (SQLException sx) {
         return false; // we assume "bad sql statement" indicates store does not exist
      } finally {
         try {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
            if (txn != null) txn.releaseTransaction();
         } catch (SQLException x) {
         }
     }
     return true;
   }

   /**
    * Order matters: the data source must exist before the transaction factory, and the SQL helper
    * needs the prefix before any getSQL call.
    */
   public void initialize(Properties properties)
                              throws StoreException {
      SQLDataSource ds = initSQLStore(properties);
      _txnFactory = new SQLTransactionFactory(this, ds);
      String prefix = properties.getProperty(G_BROKER);
      if (prefix == null) prefix = G_DEFAULT_PREFIX;
      _sqlHelper = new SQLStringHelper(prefix);

      // One pool, and so one collector, per destination kind; each pool creates QueueWorker or
      // TopicWorker instances according to its type.
      WorkerPoolImpl queuePool = new WorkerPoolImpl(WorkerPoolImpl.QUEUE);
      WorkerPoolImpl topicPool = new WorkerPoolImpl(WorkerPoolImpl.TOPIC);
      _queueCollector = new WorkCollector(queuePool);
      _topicCollector = new WorkCollector(topicPool);   
   }

   /**
    * Prints the row count of the thirteen tables the helper names at indexes 0 to 12, all read
    * inside one transaction.
    */
   public void dump(Properties properties)
                        throws StoreException {

      String tableNames[] = new String[] {
         _sqlHelper.getTableName(0),
         _sqlHelper.getTableName(1),
         _sqlHelper.getTableName(2),
         _sqlHelper.getTableName(3),
         _sqlHelper.getTableName(4),
         _sqlHelper.getTableName(5),
         _sqlHelper.getTableName(6),
         _sqlHelper.getTableName(7),
         _sqlHelper.getTableName(8),
         _sqlHelper.getTableName(9),
         _sqlHelper.getTableName(10),
         _sqlHelper.getTableName(11),
         _sqlHelper.getTableName(12)
      };

      SQLTransaction txn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
         txn = (SQLTransaction)getTransaction();
         for (int i = 0; i < tableNames.length; i++) {
            // Table names come from the helper rather than from callers, so the concatenated
            // statement contains only the configured prefix and fixed names.
            String getCountSQL = new StringBuffer().append("select count(*) from ").append(tableNames[i]).toString();
            stmt = txn.getConnection().prepareStatement(getCountSQL);
            rs = stmt.executeQuery();
            if (rs.next()) {
               int count = rs.getInt(1);
               System.out.println(new StringBuffer().append("table ").append(tableNames[i]).append(" has ").append(count).append(" rows").toString());
            }
            // The result set and statement are closed on each pass, so only the statement from the
            // last pass can still be open when the finally block runs.
            rs.close();
            stmt.close();
         }
         txn.commit();
      } catch (SQLException x) {
         handleException(txn, x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   public void shutdown(Properties properties)
                            throws StoreException {
   }

   /**
    * Every keyed statement goes through the prefix-aware helper, so the same key gives table names
    * that match the prefix chosen in initialize.
    */
   protected final String getSQL(int sqlKey) { 
      return _sqlHelper.getSQL(sqlKey); 
   }

   /**
    * Reserves a block of interval ids by reading the counter, storing counter plus interval and
    * returning the old value; with the counter at 1 and interval 10, the call returns 1, stores
    * 11, and the caller may use ids 1 to 10.
    */
   public long getNextUniqueID(int interval, int sequence)
                                   throws StoreException {
      long increment = (long)interval;

      String key;
      long start = 0;

      // each sequence is a keyed counter row of the JMS info
      switch (sequence) {
         case 1: key = MSG_NUM_COUNTER_NAME; break;
         case 2: key = SUBS_NUM_COUNTER_NAME; break;
         case 3: key = DEST_NUM_COUNTER_NAME; break;
         case 4: key = TXN_NUM_COUNTER_NAME; break;
         case 5: key = MISC_NUM_COUNTER_NAME; break;
         // Only sequences 1 to 5 map to a counter row; any other value is rejected before a
         // transaction is opened.
         default: throw new StoreException(new StringBuffer().append("bad sequence type: ").append(sequence).toString()); 
      }

      SQLTransaction tx = null;

      try {
         tx = (SQLTransaction)getTransaction();   
         // getSequenceNumber throws SQLException when the counter row is missing, and that goes to
         // handleException like any other failure of the read or the update.
         start = getSequenceNumber(tx, key);
         String next = Long.toString(start + increment);
         // The private updateJMSInfo binds the new value as parameter 1 and the key as parameter 2
         // of update statement 3.
         updateJMSInfo(tx.getConnection(), getSQL(3), next, key);
         tx.commit();
      } catch (SQLException x) {
         handleException(tx, x);
      } 
      return start;
   }

   // HELPER UTILITY - CALLER MANAGES TRANSACTION AND CATCH STATEMENT
   public String getJMSInfo(Transaction txn, String key)
                        throws StoreException {
      // Returns null both when no row holds the key and when the stored value is SQL NULL.
      String value = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         stmt = prepareStatement(txn, 1);
         stmt.setString(1, key);
         rs = stmt.executeQuery();
         if (rs.next()) value = rs.getString(1);
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get JMS info", x);
      } finally {
         try {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
      return value;
   }

   /**
    * Single-id form of getNextUniqueID: the counter advances by one and the caller receives its
    * previous value.
    */
   public long getNextUniqueID(int sequence)
                                   throws StoreException {
      return getNextUniqueID(1, sequence);
   }

   /**
    * Collects column 1 of every row of statement 10 into a list in result order; an empty store
    * gives an empty list, not null.
    */
   public ArrayList getAllQueueNames(Transaction txn)
                                         throws StoreException {
      Statement stmt = null;
      ResultSet rs = null;
      ArrayList l = new ArrayList();
      
      try {
         stmt = createStatement(txn);
         rs = stmt.executeQuery(getSQL(10));
         if ( rs != null ) {
            while ( rs.next()) {
               l.add(rs.getString(1));
            }
         } else {
            return null;
         }
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get queue names", x);
      } finally {
         try {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
      return l;     
   }

   /**
    * Builds one QueueDesc per row of statement 11, which supplies number, name, ACL number and
    * serialized properties in that column order.
    */
   public Iterator getAllQueues(Transaction txn)
                                   throws StoreException {
      Statement stmt = null;
      ResultSet rs = null;
      long qnumber;
      String qname;
      int colId;
      byte[] props = null;
      long aclNum;
      ArrayList list = new ArrayList();
      
      try {
         stmt = (Statement)createStatement(txn);
         rs = stmt.executeQuery(getSQL(11));
         if ( rs != null ) {
            while ( rs.next()) {
               colId = 1;
               qnumber = getLongValue(rs, colId++);
               qname = rs.getString(colId++);
               aclNum = getLongValue(rs, colId++); 
               props = getBytesValue(rs, colId++);
               // Null or zero-length property bytes mean that no properties were stored; anything
               // else is deserialized through Util.bytesToObject.
               Properties qprops = (props == null || props.length == 0) ? null : 
                                                (Properties)Util.bytesToObject(props);
               QueueDesc qd = 
                   new QueueDesc( qname, qnumber, qprops );
               // The ACL name is looked up with a second statement on the same transaction while
               // this result set is still open; an ACL number with no matching row gives a null
               // name.
               qd.setAclName(getAclName(txn, aclNum));
               list.add( qd );
            }
         } else {
            return null;
         }
      } catch (SQLException x) {
          throw new SQLStoreException("failed to get queues", x);
      } catch (JMSException je) {
          throw new StoreException("invalid properties?", je);
      } finally {
         try {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
      return list.iterator();    
   }

   /**
    * Same as getAllQueueNames but over statement 30, so it returns the topic names.
    */
   public ArrayList getAllTopicNames(Transaction txn)
                                         throws StoreException {
      Statement stmt = null;
      ResultSet rs = null;
      ArrayList l = new ArrayList();
      
      try {
         stmt = (Statement)createStatement(txn);
         rs = stmt.executeQuery(getSQL(30));
         if ( rs != null ) {
            while ( rs.next()) {
               l.add(rs.getString(1));
            }
         } else {
            return null;
         }
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get topic names", x);
      } finally {
         try {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
      return l;     
   }

   /**
    * Same row layout and property decoding as getAllQueues, read from statement 31 and producing
    * TopicDesc objects.
    */
   public Iterator getAllTopics(Transaction txn)
                                   throws StoreException {
      Statement stmt = null;
      ResultSet rs = null;
      long qnumber;
      String qname;
      int colId;
      byte[] props = null;
      long aclNum;
      ArrayList list = new ArrayList();
      
      try {
         stmt = (Statement)createStatement(txn);
         rs = stmt.executeQuery(getSQL(31));
         if ( rs != null ) {
            while ( rs.next()) {
               colId = 1;
               qnumber = getLongValue(rs, colId++);
               qname = rs.getString(colId++);
               aclNum = getLongValue(rs, colId++); 
               props = getBytesValue(rs, colId++);
               Properties qprops = (props == null || props.length == 0) ? null : 
                                                (Properties)Util.bytesToObject(props);
               TopicDesc qd = 
                   new TopicDesc( qname, qnumber, qprops );
               qd.setAclName(getAclName(txn, aclNum));
               list.add( qd );
            }
         } else {
            return null;
         }
      } catch (SQLException x) {
          throw new SQLStoreException("failed to get topics", x);
      } catch (JMSException je) {
          throw new StoreException("invalid properties?", je);
      } finally {
         try {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
      return list.iterator();
   } 

   /**
    * Looks up a single queue by name with statement 12; because the name is the parameter, the
    * columns are number, ACL number and properties, one fewer than in getAllQueues.
    */
   public QueueDesc getQueue(Transaction txn, String qname)
                                 throws StoreException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      long key;
      byte[] prop = null;
      long aclNum;

      try {         
         Connection con = (Connection)((SQLTransaction)txn).getConnection();
         String qselect = getSQL(12);         
         stmt = con.prepareStatement(qselect);
         stmt.setString(1, qname);
         rs = stmt.executeQuery();            
         if (rs != null) {
            // With no matching row, control falls through to the final return, so an unknown name
            // gives null.
            if (rs.next()) {
               key = getLongValue(rs, 1);
               aclNum = getLongValue(rs, 2); 
               prop = getBytesValue(rs, 3);
               Properties qprps = (prop == null || prop.length == 0) ? null : 
                                          (Properties)Util.bytesToObject(prop);
               QueueDesc qd = 
                   new QueueDesc(qname , key, qprps);
               // Uses the private connection-based lookup because the connection is already at
               // hand here.
               qd.setAclName(getAclName(con, aclNum));
               return qd;
            }
         } else {
            return null;
         }
      } catch (SQLException x) {
          throw new SQLStoreException("failed to get queue", x);
      } catch (JMSException je) {
          throw new StoreException("invalid properties?", je);
      } finally {
         try {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
      return null;
   }

   /**
    * Topic counterpart of getQueue, using statement 32 with the same three-column layout.
    */
   public TopicDesc getTopic(Transaction txn, String qname)
                                 throws StoreException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      long key;
      byte[] prop = null;
      long aclNum;

      try {         
         Connection con = (Connection)((SQLTransaction)txn).getConnection();
         String qselect = getSQL(32);         
         stmt = con.prepareStatement(qselect);
         stmt.setString(1, qname);
         rs = stmt.executeQuery();            
         if (rs != null) {
            if (rs.next()) {
               key = getLongValue(rs, 1);
               aclNum = getLongValue(rs, 2);
               prop = getBytesValue(rs, 3);
               Properties qprps = (prop == null || prop.length == 0) ? null : 
                                          (Properties)Util.bytesToObject(prop);
               TopicDesc qd = 
                   new TopicDesc(qname , key, qprps);
               qd.setAclName(getAclName(con, aclNum));
               return qd;
            }
         } else {
            return null;
         }
      } catch (SQLException x) {
          throw new SQLStoreException("failed to get topic", x);
      } catch (JMSException je) {
          throw new StoreException("invalid properties?", je);
      } finally {
         try {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
      return null;
   }

   /**
    * The ACL number stored with the queue comes from the "destination.acl" property; with no such
    * property, or with no ACL of that name, it stays 0.
    */
   public void createQueue(Transaction txn, QueueDesc dest)
                             throws StoreException {
     PreparedStatement stmt = null;
     int i = 1;
     Properties props = dest.getProperties();
     long aclNum = 0;
     String aclname = null;

     // the ACL is named in the destination properties and stored by its number
     if (null != props) aclname = props.getProperty("destination.acl");
      try {
         if (null != aclname) {   
            aclNum = getAclNumber(txn, aclname);
            // The descriptor gets the ACL name before the insert runs, so it keeps that name even
            // when the insert then fails.
            dest.setAclName(aclname);
         }

         stmt = prepareStatement(txn, 13);  
         i = 1;
         setLongValue(stmt, i++, dest.getNumber());
         stmt.setString(i++, dest.getName());
         setLongValue(stmt, i++,  aclNum);
         // The full property set is serialized into the row, including the ACL entry, so
         // getAllQueues can later rebuild the same Properties.
         setBytesValue(stmt, i++, Util.objectToBytes(dest.getProperties()));
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to create queue", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException ixx) {
         }
      }
   }

   /**
    * Rejects names that TopicNameHelper finds invalid before any SQL runs; otherwise it mirrors
    * createQueue with statement 33.
    */
   public void createTopic(Transaction txn, TopicDesc dest)
                             throws StoreException {
     String destName = dest.getName();
     if (!TopicNameHelper.validTopicName(destName)) {
         throw new StoreException(new StringBuffer().append("invalid topic name: ").append(destName).toString());
     }

     PreparedStatement stmt = null;
     int i = 1;
     Properties props = dest.getProperties();
     long aclNum = 0;
     String aclname = null;

     if (null != props) aclname = props.getProperty("destination.acl");
      try {
         if (null != aclname) {   
            aclNum = getAclNumber(txn, aclname);
            dest.setAclName(aclname);
         }

         stmt = prepareStatement(txn, 33);        
         i = 1;
         setLongValue(stmt, i++, dest.getNumber());
         stmt.setString(i++, dest.getName());
         setLongValue(stmt, i++,  aclNum);
         setBytesValue(stmt, i++, Util.objectToBytes(dest.getProperties()));
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to create topic", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException ixx) {}
      }
   }

   /**
    * props must not be null, since its ACL entry is read first; the row is rewritten through
    * statement 14 with ACL number, serialized properties and queue number, in that order.
    */
   public void setQueueProperties(Transaction txn, QueueDesc dest, Properties props)
                                      throws StoreException {
      long aclNum = 0;
      String aclname = props.getProperty("destination.acl");
      PreparedStatement stmt = null;

      try {
         // get acl num
         if (null != aclname) aclNum = getAclNumber(txn, aclname);
         stmt = prepareStatement(txn, 14); 
         int i = 1;
         setLongValue(stmt, i++, aclNum);
         setBytesValue(stmt, i++, Util.objectToBytes(props));
         setLongValue(stmt, i++, dest.getNumber());
         stmt.executeUpdate();
         // The in-memory descriptor changes only after the update succeeds; a missing ACL property
         // stores number 0 and sets a null ACL name.
         dest.setAclName(aclname);
         dest.setProperties(props);
      } catch (SQLException x) {
         throw new SQLStoreException("failed to set queue properties", x);
      } catch (JMSException je) {
         throw new StoreException("failed to set queue properties", je);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Topic counterpart of setQueueProperties, writing through statement 34.
    */
   public void setTopicProperties(Transaction txn, TopicDesc dest, Properties props)
                                      throws StoreException {
      long aclNum = 0;
      String aclname = props.getProperty("destination.acl");
      PreparedStatement stmt = null;

      try {
         // get acl num
         if (null != aclname) aclNum = getAclNumber(txn, aclname);
         stmt = prepareStatement(txn, 34); 
         int i = 1;
         setLongValue(stmt, i++, aclNum);
         setBytesValue(stmt, i++, Util.objectToBytes(props));
         setLongValue(stmt, i++, dest.getNumber());
         stmt.executeUpdate();
         dest.setAclName(aclname);
         dest.setProperties(props);
      } catch (SQLException x) {
         throw new SQLStoreException("failed to set topic properties", x);
      } catch (JMSException je) {
         throw new StoreException("failed to set topic properties", je);
      } finally {
         try {
            if (stmt != null)  stmt.close();
         } catch (SQLException x) {
         }
      }
   }


   /**
    * Deletes the queue row and then all of its messages on the same connection, so both deletes
    * commit or roll back together with the caller's transaction.
    */
   public void removeQueue(Transaction txn, long key)
                              throws StoreException {
      PreparedStatement stmt = null;
      int i = 1;

      try {
         Connection con = ((SQLTransaction)txn).getConnection();
         stmt = (PreparedStatement)con.prepareStatement(getSQL(15));
         setLongValue(stmt, i++, key);
         stmt.executeUpdate();
         removeAllQueueMsgs(con, key);
      } catch (SQLException x) {
         throw new SQLStoreException("failed to remove queue", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Removing a topic also removes its messages by topic number and its subscriptions by topic
    * name, all in the caller's transaction.
    */
   public void removeTopic(Transaction txn, TopicDesc td)
                              throws StoreException {
      PreparedStatement stmt = null;
      int i = 1;

      try {
         Connection con = ((SQLTransaction)txn).getConnection();
         stmt = con.prepareStatement(getSQL(35));
         setLongValue(stmt, i++, td.getNumber());
         stmt.executeUpdate();
         removeAllTopicMsgs(con, td.getNumber());
         removeAllSubscription(con, td.getName());
      } catch (SQLException x) {
         throw new SQLStoreException("failed to remove topic", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Binds the eight message columns in a fixed order: number, priority, timestamp, expiry, delay,
    * persistence flag, destination id and body. statement 20 expects that order, and syncQ reuses
    * it.
    */
   public void insertQueueMsg(Transaction txn, QueueMessageDesc qmd)
                             throws StoreException {
      PreparedStatement stmt = null;
      int i = 1;

      try {
         stmt = prepareStatement(txn, 20);
         setLongValue(stmt, i++, qmd.getNumber());
         stmt.setInt(i++, qmd.getPriority());
         setLongValue(stmt, i++, qmd.getTimestamp());
         setLongValue(stmt, i++, qmd.getExpiry());
         setLongValue(stmt, i++, qmd.getDelay());
         setBooleanValue(stmt, i++, qmd.isPersistent());
         setLongValue(stmt, i++, qmd.getDestinationId());
         setBytesValue(stmt, i++, qmd.getMessageBytes());
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to insert queue message", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Checks by message number alone; any returned row counts as existing.
    */
   public boolean queueMsgExists(Transaction txn, QueueMessageDesc qmd)
                             throws StoreException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int i = 0;
      try {
         stmt = prepareStatement(txn, 21);
         setLongValue(stmt, 1, qmd.getNumber());
         rs = stmt.executeQuery();
         return rs.next();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to check queue message", x);
      } finally {
         try {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }


   /**
    * Reuses one prepared statement for the whole list and runs one update per element; every
    * element must be a QueueMessageDesc, since each is cast as it is read.
    */
   public void insertQueueMessages(Transaction txn, MessageList list)
                             throws StoreException {
      PreparedStatement stmt = null;
      QueueMessageDesc qmd;
      int i;
      int size;

      try {
         stmt = prepareStatement(txn, 20);
         size = list.size();
         for (i = 0; i < size; i++) {
            qmd = (QueueMessageDesc)list.elementAt(i);
            setLongValue(stmt, 1, qmd.getNumber());
            stmt.setInt(2, qmd.getPriority());
            setLongValue(stmt, 3, qmd.getTimestamp());
            setLongValue(stmt, 4, qmd.getExpiry());
            setLongValue(stmt, 5, qmd.getDelay());
            setBooleanValue(stmt, 6, qmd.isPersistent());
            setLongValue(stmt, 7, qmd.getDestinationId());
            setBytesValue(stmt, 8, qmd.getMessageBytes());
            stmt.executeUpdate();
         }
      } catch (SQLException x) {
         throw new SQLStoreException("failed to insert queue messages", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Topic form of insertQueueMsg, with the same column order through statement 40.
    */
   public void insertTopicMsg(Transaction txn, TopicMessageDesc tmd)
                             throws StoreException {
      PreparedStatement stmt = null;
      int i = 1;

      try {
         stmt = prepareStatement(txn, 40);
         setLongValue(stmt, i++, tmd.getNumber());
         stmt.setInt(i++, tmd.getPriority());
         setLongValue(stmt, i++, tmd.getTimestamp());
         setLongValue(stmt, i++, tmd.getExpiry());
         setLongValue(stmt, i++, tmd.getDelay());
         setBooleanValue(stmt, i++, tmd.isPersistent());
         setLongValue(stmt, i++, tmd.getDestinationId());
         setBytesValue(stmt, i++, tmd.getMessageBytes());
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to insert topic message", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Topic form of queueMsgExists, keyed on statement 41.
    */
   public boolean topicMsgExists(Transaction txn, TopicMessageDesc tmd)
                             throws StoreException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int i = 0;
      try {
         stmt = prepareStatement(txn, 41);
         setLongValue(stmt, 1, tmd.getNumber());
         rs = stmt.executeQuery();
         return rs.next();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to check topic message", x);
      } finally {
         try {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }


   /**
    * Like insertQueueMessages, but elements are read through the MessageDesc accessors with no
    * cast.
    */
   public void insertTopicMessages(Transaction txn, MessageList list)
                             throws StoreException {
      PreparedStatement stmt = null;
      MessageDesc tmd;
      int i;
      int size;

      try {
         stmt = prepareStatement(txn, 40);
         size = list.size();
         for (i = 0; i < size; i++) {
            tmd = list.elementAt(i);
            setLongValue(stmt, 1, tmd.getNumber());
            stmt.setInt(2, tmd.getPriority());
            setLongValue(stmt, 3, tmd.getTimestamp());
            setLongValue(stmt, 4, tmd.getExpiry());
            setLongValue(stmt, 5, tmd.getDelay());
            setBooleanValue(stmt, 6, tmd.isPersistent());
            setLongValue(stmt, 7, tmd.getDestinationId());
            setBytesValue(stmt, 8, tmd.getMessageBytes());
            stmt.executeUpdate();
         }
      } catch (SQLException x) {
         throw new SQLStoreException("failed to insert topic messages", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Statement 23 also returns the body in column 8, and statement 22 leaves it out; the rows are
    * gathered into a map keyed by message number.
    */
   public Iterator getAllQueueMsgs(Transaction txn, long queueId, boolean bodies)
                                  throws StoreException {
      int idx = (bodies) ? 23 : 22;
      KeylongHashMap h = new KeylongHashMap();  
      PreparedStatement stmt = null;
      ResultSet rs = null;
      byte[] body = null;

      try {
         stmt = prepareStatement(txn, idx);
         setLongValue(stmt, 1, queueId);
         rs = stmt.executeQuery();
         while (rs.next()) {
            long id = getLongValue(rs, 1);
            short priority = rs.getShort(2);
            long ts = getLongValue(rs, 3);
            long exp = getLongValue(rs, 4);
            long del = getLongValue(rs, 5);
            boolean persist = getBooleanValue(rs, 6);
            long dest = getLongValue(rs, 7);
            // The cache check runs for each row, so once memory runs out, later rows are built
            // without bodies even when bodies was requested.
            body = (bodies && _cache.getMemoryLeft() > 0) ? getBytesValue(rs, 8) : null;
            // Keying by number means a repeated message number keeps only the row read last.
            h.put(id, new QueueMessageDesc(id, priority,
                            ts, exp, del, persist,
                            dest, body, _cache));
         }  
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get queue messages", x);
      } finally {
         try {
            if ( rs != null ) rs.close();
            if ( stmt != null ) stmt.close();
         } catch (SQLException x) {
         }
      }
      return h.values().iterator();
   }

   /**
    * The cache check is made once, before the query, and it chooses between statement 25, which
    * has the body in column 7, and statement 24, which does not.
    */
   public MessageDesc getQueueMsg(Transaction txn, long msgId, boolean body)
                                  throws StoreException {           

      boolean loadbody = body && _cache.getMemoryLeft() > 0;
      int idx = (loadbody) ? 25 : 24;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      byte[] bb = null;

      try {
         stmt = prepareStatement(txn, idx);
         setLongValue(stmt, 1, msgId);
         rs = stmt.executeQuery();
         if (rs.next()) {
            short priority = rs.getShort(1);
            long ts = getLongValue(rs, 2);
            long exp = getLongValue(rs, 3);
            long del =  getLongValue(rs, 4);
            boolean persist = getBooleanValue(rs, 5);
            long dest = getLongValue(rs, 6);
            if (loadbody) bb = getBytesValue(rs, 7);
            // With no matching row the method falls through and returns null.
            return new QueueMessageDesc(msgId, priority,
                         ts, exp, del, persist,
                         dest, bb, _cache);
         }
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get queue message", x);
      } finally {
         try {
            if ( rs != null ) rs.close();
            if ( stmt != null ) stmt.close();
         } catch (SQLException x) {
         }
      }
      return null;
   }

   /**
    * Topic version of getQueueMsg, choosing statement 43 or 42 in the same way.
    */
   public MessageDesc getTopicMsg(Transaction txn, long msgId, boolean body)
                                  throws StoreException {           
      boolean loadbody = body && _cache.getMemoryLeft() > 0;
      int idx = (loadbody) ? 43 : 42;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      byte[] bb = null;

      try {
         stmt = prepareStatement(txn, idx);
         setLongValue(stmt, 1, msgId);
         rs = stmt.executeQuery();
         if (rs.next()) {
            short priority = rs.getShort(1);
            long ts = getLongValue(rs, 2);
            long exp = getLongValue(rs, 3);
            long del =  getLongValue(rs, 4);
            boolean persist = getBooleanValue(rs, 5);
            long dest = getLongValue(rs, 6);
            if (loadbody) bb = getBytesValue(rs, 7);
            return new TopicMessageDesc(msgId, priority,
                         ts, exp, del, persist,
                         dest, bb, _cache);
         }
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get topic message", x);
      } finally {
         try {
            if ( rs != null ) rs.close();
            if ( stmt != null ) stmt.close();
         } catch (SQLException x) {
         }
      }
      return null;
   }

   /**
    * Fetches the messages for one topic and subscription through statement 44. Its rows carry no
    * destination column, so topicId becomes each descriptor's destination.
    */
   public MessageDesc[] getTopicMsgs(Transaction txn, long topicId, long subId)
                                             throws StoreException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int i = 1;
      KeylongHashMap h = new KeylongHashMap();

      try {
         stmt = prepareStatement(txn, 44);
         setLongValue(stmt, i++, topicId);
         setLongValue(stmt, i++, subId);
         rs = stmt.executeQuery();
         while (rs.next()) {    
            long id = getLongValue(rs, 1);
            short priority = rs.getShort(2);
            long ts = getLongValue(rs, 3);
            long exp = getLongValue(rs, 4);
            long del = getLongValue(rs, 5);
            boolean persist = getBooleanValue(rs, 6);
            // As in getAllQueueMsgs, the body is read only while the cache reports memory left,
            // and this is checked row by row.
            byte[] body =  (_cache.getMemoryLeft() > 0) ? getBytesValue(rs, 7) : null;
            h.put(id, new TopicMessageDesc(id, priority,
                                    ts, exp, del, persist,
                                    topicId, body, _cache));
         }
         // The map's values are copied into a typed array sized to the map, so repeated message
         // numbers appear once.
         TopicMessageDesc[] tmds = new TopicMessageDesc[h.size()];
         Iterator it = h.values().iterator();
         i = 0;
         while (it.hasNext()) {
            tmds[i++] = (TopicMessageDesc)it.next();           
         }
         return tmds;
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get topic messages", x);
      } finally {
         try {
            if ( rs != null ) rs.close();
            if ( stmt != null ) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Merges new acks into the stored ack row: the blob is a run of 8-byte longs, entries below the
    * minimum are dropped, and new acks other than -1 are appended. If no ack row exists for id,
    * nothing is written.
    */
   public void ackTopicMessages(Transaction txn, long id, long acks[], long min) throws StoreException {
      if (acks == null) return;

      PreparedStatement stmt = null;
      ResultSet rs = null;
      int i;
      long ack;
      byte[] bb;
      long minimum = min;
      longList acklist = new longList();

      try {
         Connection con = ((SQLTransaction)txn).getConnection();
         stmt = con.prepareStatement(getSQL(52));
         setLongValue(stmt, 1, id); 
         rs = stmt.executeQuery();
         if (rs.next()) {
            long minack = getLongValue(rs, 1);
            // A min of 0 keeps the stored minimum. Example: stored minimum 5, stored acks 3 and 7,
            // new acks 9 and -1 with min 0 give minimum 5 and the stored list 7, 9.
            if (minimum == 0L) minimum = minack;
            bb = getBytesValue(rs, 2);
            if (bb != null) {
               // Integer division ignores any trailing bytes that do not make up a full 8-byte
               // entry.
               for (i = 0; i < bb.length/8; i++) {
                  ack = JMQInputStream.readLong(bb, i*8);
                  if (ack >= minimum) acklist.add(ack);
               }
            }
            // The read statement is closed before the update is prepared, so that at most one
            // statement is open on the connection.
            rs.close();
            rs = null;
            stmt.close();
            stmt = null;
            // -1 entries in the new acks are skipped; stored entries are filtered only by the
            // minimum.
            for (i = 0; i < acks.length; i++) {  
               if (acks[i] != -1L) acklist.add(acks[i]);
            }
            // Statement 55 takes the minimum, the rebuilt blob and the row id, in that order.
            stmt = con.prepareStatement(getSQL(55));
            setLongValue(stmt, 1, minimum);
            bb = new byte[acklist.size()*8];
            for (i = 0; i < bb.length/8; i++) {
               JMQOutputStream.writeLong(bb, acklist.get(i), i*8);
            }
            setBytesValue(stmt, 2, bb);
            setLongValue(stmt, 3, id);
            // If the update throws, the row is deleted through statement 53 and inserted again
            // through statement 50 with id, minimum and blob, still inside the caller's
            // transaction.
            try {
               stmt.executeUpdate();
            } catch (SQLException x) {
               // update failed, replace the ack row instead
               stmt.close();
               stmt = null;
               stmt =  prepareStatement(txn, 53);
               setLongValue(stmt, 1, id);
               stmt.executeUpdate();
               stmt.close();
               stmt = null;
               stmt = prepareStatement(txn, 50);
               setLongValue(stmt, 1, id);
               setLongValue(stmt, 2, minimum);
               setBytesValue(stmt, 3, bb);
               stmt.executeUpdate();
            }
         }
      } catch (SQLException sqx) {
         throw new SQLStoreException("failed to acknowledge topic messages", sqx);
      } catch (JMSException jx) {
         throw new StoreException(jx);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Creates the ack row for a topic and subscriber with an empty blob, giving ackTopicMessages
    * and deleteTopicAcks a row to read.
    */
   public void initTopicAcks(Transaction txn, long topicid, long subid) throws StoreException {
      PreparedStatement stmt = null;
      int i = 1;

      try {
         stmt = prepareStatement(txn, 50);
         setLongValue(stmt, i++, topicid);
         setLongValue(stmt, i++, subid);
         setBytesValue(stmt, i++, new byte[0]);
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to initialize topic acknowledgements", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Rewrites the ack row without the listed acks and without any -1 entries, keeping the stored
    * minimum. Example: stored 4, -1, 8 and acks 8 leave just 4.
    */
   public void deleteTopicAcks(Transaction txn, long topicid, long[] acks) throws StoreException {
      if (acks == null) return;

      PreparedStatement stmt = null;
      ResultSet rs = null;
      byte[] bb = null;
      int i;
      int j;
      long ack;
      longList acklist;

      try {
         Connection con = ((SQLTransaction)txn).getConnection();
         stmt = con.prepareStatement(getSQL(52));
         setLongValue(stmt, 1, topicid);
         rs = stmt.executeQuery();
         // The row is expected to exist; the result of next() is not checked before its columns
         // are read.
         rs.next();
         long minimum = getLongValue(rs, 1);
         bb = getBytesValue(rs, 2);
         acklist = new longList();
         if (bb != null) {
            for (i = 0; i < bb.length/8; i++) {
               ack = JMQInputStream.readLong(bb, i*8);
               if (ack != -1L) {
                  // Linear scan of acks for each stored entry; reaching j == acks.length means the
                  // entry was not listed, so it is kept.
                  for (j=0; j < acks.length && acks[j] != ack; j++);
                  if (j == acks.length) acklist.add(ack);
               }
            }
         }
         rs.close();
         rs = null;
         stmt.close();
         stmt = null;
         bb = new byte[acklist.size()*8];
         for (i = 0; i < acklist.size(); i++) {
            JMQOutputStream.writeLong(bb, acklist.get(i), i*8);
         }
         stmt = con.prepareStatement(getSQL(55));
         setLongValue(stmt, 1, minimum);
         setBytesValue(stmt, 2, bb);
         setLongValue(stmt, 3, topicid);
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to delete topic acknowledgements", x);
      } catch (JMSException jx) {
         throw new StoreException(jx);
      } finally {
         try {
            if (rs != null) rs.close();
         } catch (SQLException x) {
         }
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Returns the stored acks decoded from 8-byte slots and passes the stored minimum back through
    * min; a null blob yields an empty array instead of null.
    */
   public long[] getAckTopicMessages(Transaction txn, long id, LongHolder min) throws StoreException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      long acks[] = null;
      int i;
      byte[] bb;

      try {
         stmt = (PreparedStatement)prepareStatement(txn, 52);
         setLongValue(stmt, 1, id);
         rs = stmt.executeQuery();
         rs.next();
         min.value = getLongValue(rs, 1);
         bb = getBytesValue(rs, 2);
         if (bb != null) {
            acks = new long[bb.length/8];
            for (i = 0; i < bb.length/8; i++) {
               acks[i] = JMQInputStream.readLong(bb, i*8);
            }
         } else acks = new long[0];
         return acks;
      } catch (SQLException x) {
          throw new SQLStoreException("failed to get acknowledged topic messages", x);
      } catch (JMSException jx) {
         throw new StoreException(jx);
      } finally {
         try {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Deletes the ack row through statement 53, the same delete that ackTopicMessages uses before
    * reinserting.
    */
   public void clearAckTopicMessages(Transaction txn, long topicid) throws StoreException {
      PreparedStatement stmt = null;
      int i = 1;

      try {
         stmt = prepareStatement(txn, 53);
         setLongValue(stmt, i++, topicid);
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to clear topic acknowledgements", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * A single id goes through an "=?" prepared statement, and larger arrays go through chunked IN
    * lists; msgids must be non-null, and an empty array deletes nothing.
    */
   public void removeQueueMsgs(Transaction txn, long[] msgids) throws StoreException {
      try {
         if (msgids.length == 1) {
            removeQueueMsg((SQLTransaction)txn, msgids[0]);
         } else {
            removeMsgs((SQLTransaction)txn, msgids, getSQL(26));
         }
      } catch (SQLException x) {
          throw new SQLStoreException("failed to remove queue messages", x);
      }
   }

   /**
    * Public wrapper that turns the SQLException from the connection-based delete into an
    * SQLStoreException.
    */
   public void removeAllQueueMsgs(Transaction txn, long queueid) throws StoreException {
      try {
         removeAllQueueMsgs(((SQLTransaction)txn).getConnection(), queueid);    
      } catch (SQLException x) {
          throw new SQLStoreException("failed to remove all queue messages", x);
      }
   }

   /**
    * Takes a raw connection so removeQueue can call it inside its own try block with no extra
    * exception translation.
    */
   private void removeAllQueueMsgs(Connection con, long queueid)
                                    throws SQLException {
      PreparedStatement stmt = null;

      try {
         stmt =  (PreparedStatement)con.prepareStatement(getSQL(28));
         setLongValue(stmt, 1, queueid);
         stmt.executeUpdate();
      } finally {
         try { 
            if (stmt != null) stmt.close(); 
         } catch (SQLException ix) {
         }
      }
   }

   /**
    * Public wrapper around the connection-based topic message delete, turning SQLException into
    * SQLStoreException.
    */
   public void removeAllTopicMsgs(Transaction txn, long topicid) throws StoreException {
      try {
         removeAllTopicMsgs(((SQLTransaction)txn).getConnection(), topicid);
      } catch (SQLException x) {
          throw new SQLStoreException("failed to remove all topic messages", x);
      }
   }

   private void removeAllTopicMsgs(Connection con, long topicid)
                                  throws SQLException {
      PreparedStatement stmt = null;

      try {
         stmt = (PreparedStatement)con.prepareStatement(getSQL(45));
         setLongValue(stmt, 1, topicid);
         stmt.executeUpdate();
      } finally {
         try { 
            if (stmt != null) stmt.close(); 
         } catch (SQLException ix) {
         }
      }
   }

   /**
    * Returns the number in column 1 of each row that statement 60 finds for the given name.
    */
   public long[] getSubscribers(Transaction txn, String name)
                              throws StoreException {

      PreparedStatement stmt = null;
      ResultSet rs = null;
      longList list = new longList();

      try {
         stmt = (PreparedStatement)prepareStatement(txn, 60);
         stmt.setString(1, name);
         rs = stmt.executeQuery();
         while (rs.next()) {
            list.add(getLongValue(rs, 1));
         } 
         return (list.elements());
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get durable subscribers", x);
      } finally {
         try {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Loads consumer descriptors for the given ids in chunks of up to C_IN_STATEMENT_MAX. A null or
    * empty id list returns null, and array slots with no matching row stay null.
    */
   public ConsumerDesc[] getConsumers(Transaction txn, long[] list) throws StoreException {
      if (list == null || list.length == 0) return null;
      ConsumerDesc[] consumers = new ConsumerDesc[list.length];
      int i = 0;
      int j = 0;

      Statement simpleStmt = null;
      ResultSet simpleRs = null;

      try {
         Connection con = ((SQLTransaction)txn).getConnection(); 
         String sb = getSQL(62);
         int n = 0;
         int k = 0;
         int rem = list.length;

         // query in chunks to keep the IN list bounded
         while (rem > 0) {
            StringBuffer buff = new StringBuffer(sb);
            n = rem;
            if (n > C_IN_STATEMENT_MAX ) n = C_IN_STATEMENT_MAX;
            makeInStatement(buff, list, k, n);

            // The statement and result set of the previous chunk are closed before the next
            // chunk's query runs.
            if (simpleRs != null) simpleRs.close();
            if (simpleStmt != null) simpleStmt.close();
            simpleStmt = con.createStatement();
            simpleRs = simpleStmt.executeQuery(buff.toString());

            while (simpleRs.next()) {
               i = 1;              
               String clientid = simpleRs.getString(i++);
               long consumerid = getLongValue(simpleRs, i++);
               String dest = simpleRs.getString(i++);
               String name = simpleRs.getString(i++);
               boolean nolocal = getBooleanValue(simpleRs, i++);
               boolean transacted = getBooleanValue(simpleRs, i++);
               byte[] b = getBytesValue(simpleRs, i++);
               // A missing selector column becomes an empty string; stored bytes are decoded with
               // the platform default charset, which is the same charset createSubscription
               // encodes with.
               String selector = "";
   
               if (null != b) {
                  selector = new String(b);
               }
               consumers[j++] = new ConsumerDesc(consumerid, dest, name, selector, nolocal, clientid, transacted);
            } 
            // rem and k advance by the chunk size, so for 1500 ids the second chunk starts at
            // index 1000 and holds 500 ids.
            rem -= n;
            k += n;
         }
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get consumers",  x);
      } finally {
         try { 
            if (simpleRs != null) simpleRs.close();
            if (simpleStmt != null) simpleStmt.close(); 
         } catch (SQLException ix) {
         }
     }
     return consumers; 
  }
  
  /**
   * Statement 63 takes destination name, consumer number, client id, subscription name, noLocal,
   * transacted flag and selector bytes, in that order.
   */
  public void createSubscription(Transaction txn, ConsumerDesc cd)
                              throws StoreException {
      PreparedStatement stmt = null;
      int i = 1;

      try {
         stmt = prepareStatement(txn, 63);
         stmt.setString(i++, cd.getDestinationName());
         setLongValue(stmt, i++, cd.getNumber());
         stmt.setString(i++, cd.getClientId());
         stmt.setString(i++, cd.getName());
         setBooleanValue(stmt, i++, cd.isNoLocal());
         setBooleanValue(stmt, i++, cd.isTransacted());
         String props = cd.getSelectorString();
         // A null selector is stored as SQL NULL, and getConsumers reads that back as an empty
         // string.
         setBytesValue(stmt, i++, (props != null ? props.getBytes() : null));
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to create subscription",  x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * The changed fields come first and client id and name come last, matching statement 64, which
    * finds the row by that pair.
    */
   public void updateSubscription(Transaction txn, ConsumerDesc cd)
                              throws StoreException {
      PreparedStatement stmt = null;
      int i = 1;

      try {
         stmt = prepareStatement(txn, 64);
         stmt.setString(i++, cd.getDestinationName());
         setLongValue(stmt, i++, cd.getNumber());
         setBooleanValue(stmt, i++, cd.isNoLocal());
         setBooleanValue(stmt, i++, cd.isTransacted());
         String props = cd.getSelectorString();
         setBytesValue(stmt, i++, (props != null ? props.getBytes() : null));
         stmt.setString(i++, cd.getClientId());
         stmt.setString(i++, cd.getName());
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to update subscription",  x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Deletes the one subscription identified by client id and subscription name.
    */
   public void removeSubscription(Transaction txn, String clientid, String name)
                                 throws StoreException {

      PreparedStatement stmt = null;
      int i = 1;

      try {
         stmt = prepareStatement(txn, 65);
         stmt.setString(i++, clientid);
         stmt.setString(i++, name);
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to remove subscription",  x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   
   /**
    * Returns the consumer number for a durable subscription, or -1 when either key is null or
    * empty or no row matches; empty keys never reach the database.
    */
   public long getDurableConsumer(Transaction txn, String clientid, String name)
                                        throws StoreException {
      if (clientid == null || clientid.length() == 0) return -1;
      if (name == null || name.length() == 0) return -1;
      PreparedStatement stmt = null;
      int i = 1;
      ResultSet rs = null;

      try {
         stmt = prepareStatement(txn, 67);
         stmt.setString(i++, clientid);
         stmt.setString(i++, name);
         rs = stmt.executeQuery();
         return rs.next() ? getLongValue(rs, 1) : -1L;
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get durable subscriber",  x);
      } finally {
         try {
            if (rs != null) rs.close();
            if (stmt!=null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Stores the prepared state of transaction tid as two blobs, the message data and the acks,
    * through statement 110.
    */
   public void prepareMsgsAndAcks(Transaction txn, long tid, byte[] msgsand, byte acks[]) throws StoreException {
      PreparedStatement stmt = null;
      int i = 1;

      try {
         stmt = prepareStatement(txn, 110);
         setLongValue(stmt, i++, tid);
         setBytesValue(stmt, i++, msgsand);
         setBytesValue(stmt, i++, acks);
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to prepare transaction",  x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Deletes the prepared-state row of transaction tid, written by prepareMsgsAndAcks.
    */
   public void removeMsgsAndAcks(Transaction txn, long tid) throws StoreException {
      PreparedStatement stmt = null;
      int i = 1;

      try {
         stmt = prepareStatement(txn, 111);
         setLongValue(stmt, i++, tid);
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to clear transaction",  x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Returns column 1 of the prepared row for tid, or null when no such row exists.
    */
   public byte[] getMsgAndAck(Transaction txn, long tid) throws StoreException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int i = 1;

      try {
         stmt = prepareStatement(txn, 112);
         setLongValue(stmt, i++, tid);
         rs = stmt.executeQuery();
         return rs.next() ? getBytesValue(rs, 1) : null;
       } catch (SQLException x) {
         throw new SQLStoreException("failed to get transaction information",  x);
      } finally {
         try {
            if (rs != null) rs.close();
         } catch (SQLException x) {
         }
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Loads every prepared row into a map from transaction id to its blob, for use when stored
    * transactions are reloaded.
    */
   public KeylongHashMap getMsgsAndAcks(Transaction txn) throws StoreException {
      Statement stmt = null;
      ResultSet rs = null;

      try {
         KeylongHashMap h = new KeylongHashMap();
         stmt = createStatement(txn);
         rs = stmt.executeQuery(getSQL(113));
         while (rs.next()) {
            h.put(getLongValue(rs, 1), getBytesValue(rs, 2));
         }
         return h;
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get transaction information",  x);
      } finally {
         try {
            if (rs != null) rs.close();
         } catch (SQLException x) {
         }
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Long.MIN_VALUE is the marker for "no message number yet", and in that case a fresh number
    * comes from the message counter before the staging row is written.
    */
   public void insertQMsgsAndAcks(Transaction txn, long txnid, long msgid, byte[] msgsand) throws StoreException, JMSException {
      if (msgid == Long.MIN_VALUE) msgid = _counters.getNextMessageNumber();
      PreparedStatement stmt = null;
      int i = 1;

      try {
         stmt = prepareStatement(txn, 100);
         setLongValue(stmt, i++, txnid);
         setLongValue(stmt, i++, msgid);
         setBytesValue(stmt, i++, msgsand);
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to insert queue messages and acknowledgements",  x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Topic staging counterpart of insertQMsgsAndAcks, writing through statement 105.
    */
   public void insertTMsgsAndAcks(Transaction txn, long txnid, long msgid, byte[] msgsand) throws StoreException, JMSException {
      if (msgid == Long.MIN_VALUE) msgid = _counters.getNextMessageNumber();
      PreparedStatement stmt = null;
      int i = 1;

      try {
         stmt = prepareStatement(txn, 105);
         setLongValue(stmt, i++, txnid);
         setLongValue(stmt, i++, msgid);
         setBytesValue(stmt, i++, msgsand);
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to insert topic messages and acknowledgements",  x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Clean-up after staged work is applied. queues maps a queue id to a Long passed with it to
    * statement 27, and the smallest of those values goes on to statement 101. queues and consumers
    * must both be non-null.
    */
   public void cleanCache(Transaction txn, long topicid, long consumers[], KeylongHashMap queues) throws StoreException {
      PreparedStatement stmt = null;
      int i = 1;

      try {
         Connection con = ((SQLTransaction)txn).getConnection();
         if (queues.size() > 0) {
            long max = Long.MAX_VALUE;
            long q[] = queues.keys();
            stmt = (PreparedStatement)con.prepareStatement(getSQL(27));
          
            for (i = 0; i < q.length; i++) {
               // Example: queues {4 -> 120, 9 -> 80} runs statement 27 for (4, 120) and (9, 80)
               // and then statement 101 with 80.
               long id = ((Long)queues.get(q[i])).longValue();
               if (id < max) max = id;
               setLongValue(stmt, 1, q[i]);
               setLongValue(stmt, 2, id);
               stmt.executeUpdate();
            }
            stmt.close();
            stmt = null;
            // max keeps its starting value only when no queue was processed, and that case cannot
            // occur inside this branch.
            if (max != java.lang.Long.MAX_VALUE) {
               stmt = (PreparedStatement)con.prepareStatement(getSQL(101));
               setLongValue(stmt, 1, max);
               stmt.executeUpdate();
               stmt.close();
               stmt = null;
            }
         }
         // Statement 106 is skipped when topicid is 0 or negative.
         if (topicid > 0) {
            stmt = (PreparedStatement)con.prepareStatement(getSQL(106));
            setLongValue(stmt, 1, topicid);
            stmt.executeUpdate();
            stmt.close();
            stmt = null;
         }
         // Long.MAX_VALUE in topicid suppresses the per-consumer statements; each chunk binds
         // topicid to parameter 1 ahead of the generated IN list.
         if (consumers.length > 0 && topicid != Long.MAX_VALUE) {
            String sb = getSQL(51);
            int k = 0;
            int rem = consumers.length;

            while (rem > 0) {
               StringBuffer buff = new StringBuffer(sb);
               int n = rem;
               if (n > C_IN_STATEMENT_MAX ) n = C_IN_STATEMENT_MAX;
               makeInStatement(buff, consumers, k, n);
               stmt = (PreparedStatement)con.prepareStatement(buff.toString());
               setLongValue(stmt, 1, topicid);
               stmt.executeUpdate();
               stmt.close();
               stmt = null;
               rem -= n;
               k += n;
            }
         }

         // Statement 57 runs only when there are no consumers and topicid is not Long.MAX_VALUE;
         // in every other case, the general acked-message clean-up runs.
         if (consumers.length == 0 && topicid != Long.MAX_VALUE) {
            stmt = (PreparedStatement)con.prepareStatement(getSQL(57));
            stmt.setLong(1, topicid);
            stmt.executeUpdate(); 
         } else {
           cleanupAckedTopicMessages(con);
         }
      } catch (SQLException x) {
         throw new SQLStoreException("failed to clean cache",  x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }      
   }

   /**
    * Overridable hook that runs statement 54 as a plain statement on the given connection.
    */
   protected void cleanupAckedTopicMessages(Connection con)
                                     throws SQLException {
      executeUpdate(con, getSQL(54));
   }

   /**
    * Moves staged queue work into the real tables: it unpacks the staging rows, drops messages
    * whose queue is gone, cancels messages that were acked in the same staging rows, inserts the
    * rest, deletes the acked messages and then deletes the staging rows.
    */
   public void syncQ(Transaction txn) throws StoreException {
      PreparedStatement stmt = null;
      Statement simpleStmt = null;
      ResultSet rs = null;
      int i = 0;
  
      try {
         Connection con = ((SQLTransaction)txn).getConnection();

         // ids of the existing queues
         KeylongHashMap h = new KeylongHashMap();
         
         // The queue list from statement 11 serves only as a set of existing ids; the map values
         // are placeholders.
         simpleStmt = con.createStatement();
         rs = simpleStmt.executeQuery(getSQL(11));
         while (rs.next()) {    
            h.put(getLongValue(rs, 1), "exists");
         }
         rs.close();

         // messages
         KeylongHashMap msgMap = new KeylongHashMap();   
         longList master = new longList();
         longList acks = new longList();
         
         // Each staging row has an id in column 1 and a blob in column 2.
         rs = simpleStmt.executeQuery(getSQL(102));

         while (rs.next()) {
            try {
               long qid = getLongValue(rs, 1);
               // The id is recorded before the blob is parsed, so a corrupt row is still deleted
               // at the end even though its contents are dropped.
               master.add(qid);
               byte[] map = getBytesValue(rs, 2);
               // Blob layout: a message count, then for each message its id, priority, timestamp,
               // expiry, delay, persistence flag, destination id and body, followed by a count of
               // ack groups, each holding a length and that many longs.
               JMQInputStream in = new JMQInputStream(map);
               int n = in.readInt();
               for (i = 0; i < n; i++) {
                   long id = in.readLong();
                   int p = in.readInt();
                   long ts = in.readLong();
                   long exp = in.readLong();
                   long del = in.readLong();
                   boolean persist = in.readBoolean();
                   long destid = in.readLong();              
                   byte[] bb = in.readBytes();
                   // Messages for queues that no longer exist are skipped, but the rest of the
                   // blob is still read so the stream stays aligned.
                   if (h.get(destid) == null) continue;
                   msgMap.put(id, new MessageDesc(id, p,
                                 ts, exp, del, persist,
                                 destid, bb, _cache));
               }

               n = in.readInt();               
               for (i = 0; i < n; i++) {
                   int m = in.readInt();
                   for (int j = 0; j < m; j++) {
                      long ack = in.readLong();
                      if (ack != -1L) acks.add(ack);
                   }
               }          
            } catch (Exception e) {
               // Any exception while parsing a row is reported and that row's data dropped, and
               // the loop continues with the next row.
               System.err.print("database row corrupted, ignoring - ");              
               System.err.println("queue msgs and acks have been lost");
            }
         }
         rs.close();
         rs = null;
         simpleStmt.close();
         simpleStmt = null;
         // messages that were also acknowledged cancel out
         long[] keys = acks.elements();
         for (i = 0; i < keys.length; i++) {
            if (msgMap.containsKey(keys[i])) {  
               msgMap.remove(keys[i]);
               // Example: staged message 7 with staged acks 7 and 12 means message 7 is never
               // inserted and only 12 is deleted from the queue table.
               acks.remove(keys[i]);
            }
         }

         if (msgMap.size() > 0) {
            stmt = (PreparedStatement)con.prepareStatement(getSQL(20));
            keys = msgMap.keys();
            for (i = 0; i < keys.length; i++) {
               MessageDesc m = (MessageDesc)msgMap.get(keys[i]);
               setLongValue(stmt, 1, m.getNumber());
               stmt.setInt(2, m.getPriority());
               setLongValue(stmt, 3, m.getTimestamp());
               setLongValue(stmt, 4, m.getExpiry());
               setLongValue(stmt, 5, m.getDelay());
               setBooleanValue(stmt, 6, m.isPersistent());
               setLongValue(stmt, 7, m.getDestinationId());
               setBytesValue(stmt, 8, m.getMessageBytes());
               stmt.executeUpdate();
            }
            stmt.close();
            stmt = null;
         }
          
         // Acks left over refer to messages already in the queue table, and removeQueueMsgs
         // deletes them.
         if (acks.size() > 0) removeQueueMsgs(txn, acks.elements());
         // Staging rows are deleted in IN-list chunks through statement 103 once their contents
         // have been applied.
         if (master.size() > 0) {
            long[] qids = master.elements();
            int n = 0;
            int k = 0;
            int rem = qids.length;
            String sb = getSQL(103);
            while (rem > 0) {
               StringBuffer buff = new StringBuffer(sb);
               n = rem;
               if (n > C_IN_STATEMENT_MAX ) n = C_IN_STATEMENT_MAX;
               makeInStatement(buff, qids, k, n);
               executeUpdate(txn, buff.toString());
               k += n;
               rem -= n;
            }
         }
      } catch (SQLException x) {
         throw new SQLStoreException("failed to synchronize queue tables",  x);
      } catch (JMSException xx) {
         throw new StoreException(xx);
      } finally {
         try { 
            if (rs != null) rs.close();
            if (stmt != null) stmt.close(); 
            if (simpleStmt != null) simpleStmt.close(); 
         } catch (SQLException ix) {
         }
      }
   }

   /**
    * Topic counterpart of syncQ, with two differences: staged acks are grouped per ack row and
    * merged through ackTopicMessages, and staged messages are not cancelled against those acks.
    */
   public void syncT(Transaction txn) throws StoreException {
      PreparedStatement stmt = null;
      Statement simpleStmt = null;
      ResultSet rs = null;
      int i = 0;
  
      try {
         Connection con = ((SQLTransaction)txn).getConnection();

         // Existing topic ids from statement 31, used to drop staged messages whose topic is gone.
         KeylongHashMap idx = new KeylongHashMap();   
         simpleStmt = con.createStatement();
         rs = simpleStmt.executeQuery(getSQL(31));
         while (rs.next()) {    
            idx.put(getLongValue(rs, 1), "exists");
         }
         rs.close();

         // messages
         KeylongHashMap msgMap = new KeylongHashMap();   
         KeylongHashMap acks = new KeylongHashMap();   
         KeylongHashMap topicIds = new KeylongHashMap();   
         
         // The ids returned by statement 61 decide which ack groups in the blobs are kept; groups
         // for other ids are read and discarded.
         rs = simpleStmt.executeQuery(getSQL(61));
         while (rs.next()) {
            topicIds.put(getLongValue(rs, 1), null);
         }
         rs.close();
         rs = null;
         simpleStmt.close();
         simpleStmt = null;
         longList queueNumbers = new longList();
         simpleStmt = con.createStatement();
         rs = simpleStmt.executeQuery(getSQL(107));
         while (rs.next()) {
            try {
               // As in syncQ, the row id is recorded before parsing, so corrupt rows are deleted
               // anyway.
               long zid = getLongValue(rs, 1);
               queueNumbers.add(zid);
               byte[] map = getBytesValue(rs, 2);
               JMQInputStream in = new JMQInputStream(map);
               int n = in.readInt();
               for (i = 0; i < n; i++) {
                  long id = in.readLong();
                  int p = in.readInt();
                  long ts = in.readLong();
                  long exp = in.readLong();
                  long del = in.readLong();
                  boolean persist = in.readBoolean();
                  long destid = in.readLong();
                  byte[] bb = in.readBytes();
                  if (idx.get(destid) == null) continue;
                  msgMap.put(id, new MessageDesc(id, p,
                                 ts, exp, del, persist,
                                 destid, bb, _cache));
               }
               // Each ack group starts with its id, which ackTopicMessages later uses to find the
               // ack row, followed by a length and that many longs.
               n = in.readInt();               
               for (i = 0; i < n; i++) {
                  long topicid = in.readLong();
                  longList l = (longList)acks.get(topicid);
                  boolean exist = topicIds.containsKey(topicid);
                  // Lists are created only for known ids, and the later add is guarded by the same
                  // flag, so unknown ids never touch the map.
                  if (exist && l == null) {
                     l = new longList();
                     acks.put(topicid, l);
                  }
                  int m = in.readInt();
                  for (int j = 0; j < m; j++) {
                     long ack = in.readLong();
                     if (exist && ack != -1L) l.add(ack);
                  }
               }
            } catch (Exception e) {
               System.err.print("database row corrupted, ignoring - ");
               System.err.println("topic msgs and acks have been lost");
            }
         }
         rs.close();
         rs = null;
         simpleStmt.close();
         simpleStmt = null;

         // Surviving messages are inserted with the same column order as insertTopicMsg.
         if (msgMap.size() > 0) {
            stmt = (PreparedStatement)con.prepareStatement(getSQL(40));
            long[] keys = msgMap.keys();
            for (i = 0; i < keys.length; i++) {
               MessageDesc m = (MessageDesc)msgMap.get(keys[i]);
               setLongValue(stmt, 1, m.getNumber());
               stmt.setInt(2, m.getPriority());
               setLongValue(stmt, 3, m.getTimestamp());
               setLongValue(stmt, 4, m.getExpiry());
               setLongValue(stmt, 5, m.getDelay());
               setBooleanValue(stmt, 6, m.isPersistent());
               setLongValue(stmt, 7, m.getDestinationId());
               setBytesValue(stmt, 8, m.getMessageBytes());
               stmt.executeUpdate();
            }   
            stmt.close();
            stmt = null;
         }
          
         if (acks.size() > 0) {
            long[] keys = acks.keys();
            for (i = 0; i < keys.length; i++) {
               longList l = (longList)acks.get(keys[i]);
               // Passing 0 as the minimum keeps each ack row's stored minimum; groups whose acks
               // were all -1 are skipped.
               if (l.size() != 0) ackTopicMessages(txn, keys[i], l.elements(), 0L);
            }
         }
         // Staging rows are deleted in chunks through statement 108.
         if (queueNumbers.size() > 0) {
            long[] qids = queueNumbers.elements();
            int n = 0;
            int k = 0;
            int rem = qids.length;
            String sb = getSQL(108);
            while (rem > 0) {
               StringBuffer buff = new StringBuffer(sb);
               n = rem;
               if (n > C_IN_STATEMENT_MAX ) n = C_IN_STATEMENT_MAX;
               makeInStatement(buff, qids, k, n);
               executeUpdate(txn, buff.toString());
               k += n;
               rem -= n;
            }
         }
      } catch (SQLException x) {
         throw new SQLStoreException("failed to synchronize topic tables",  x);
      } catch (JMSException xx) {
         throw new StoreException(xx);
      } finally {
         try { 
            if (rs != null) rs.close();
            if (stmt != null) stmt.close(); 
            if (simpleStmt != null) simpleStmt.close(); 
         } catch (SQLException ix) {
         }
      }
   }

   /**
    * Creates the routing row for id with a null connection blob; getRouting reads that back as an
    * empty list.
    */
   public void createRouting(Transaction txn, String id)
                              throws StoreException {
      PreparedStatement stmt = null;

      try {
         stmt = ((SQLTransaction)txn).getConnection().prepareStatement(getSQL(120));
         stmt.setString(1, id);
         setBytesValue(stmt, 2, null);
         stmt.executeUpdate();
     } catch (SQLException x) {
         throw new SQLStoreException("failed to create routing entry",  x);
     } finally {
         try {
           if (stmt != null) stmt.close();
        } catch (SQLException x) {
        }
     }
   }

   public void updateRouting(Transaction txn, String id, long[] connections)
                              throws StoreException {
      PreparedStatement stmt = null;

      try {
         // The connection ids are packed into 8-byte slots in order, so three ids make a 24-byte
         // blob.
         byte[] b = new byte[8*connections.length];
         for (int i = 0; i < connections.length; i++) {
            JMQOutputStream.writeLong(b, connections[i], i*8);
         }
         stmt = ((SQLTransaction)txn).getConnection().prepareStatement(getSQL(121));
         setBytesValue(stmt, 1, b);
         stmt.setString(2, id);
         stmt.executeUpdate();
     } catch (SQLException x) {
         throw new SQLStoreException("failed to create routing entry",  x);
     } finally {
         try {
           if (stmt != null) stmt.close();
        } catch (SQLException x) {
        }
     }
   }


   /**
    * Returns null when no row exists for id, an empty list when the blob is null, and otherwise
    * one Long per full 8-byte slot.
    */
   public ArrayList getRouting(Transaction txn, String id)
                                      throws StoreException {
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         stmt = ((SQLTransaction)txn).getConnection().prepareStatement(getSQL(122));
         stmt.setString(1, id);
         rs = stmt.executeQuery();
         if (rs == null || !rs.next()) return null;
         ArrayList al = new ArrayList();
         byte[] b = getBytesValue(rs, 1);
         if (b == null) return al;
         for (int i = 0; i < b.length/8; i++) {
            al.add(new Long(JMQInputStream.readLong(b, i*8)));
         }
         return al;
      } catch (SQLException x) {
          throw new SQLStoreException("failed to get routing entry",  x);
      } catch (JMSException je) {
         throw new StoreException(je);
      } finally {
         try {
            if (rs != null) rs.close();
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Runs statement 29 with the queue number as its only parameter.
    */
   public void cleanupQueue(Transaction txn, long queueNumber) throws StoreException {
      cleanup(txn, queueNumber, getSQL(29));
   }

   /**
    * Runs statement 46 with the topic number as its only parameter.
    */
   public void cleanupTopic(Transaction txn, long topicNumber) throws StoreException {
      cleanup(txn, topicNumber, getSQL(46));
   }     

   /**
    * Dialect hooks; the base boolean reader and writer always throw, so any store that reads or
    * writes flag columns needs a subclass override.
    */
   protected boolean getBooleanValue(ResultSet rs, int i)
                                       throws SQLException {
     throw new SQLException("no implementation...");
   }

   protected void setBooleanValue(PreparedStatement stmt, int i, boolean val)
                                       throws SQLException {
     throw new SQLException("no implementation...");
   }

   /**
    * Default long accessors go straight to JDBC; subclasses may override them for databases
    * without a native long type.
    */
   protected long getLongValue(ResultSet rs, int i)
                                       throws SQLException {
         return rs.getLong(i);
   }

  protected void setLongValue(PreparedStatement stmt, int i, long val)
                                       throws SQLException {
         stmt.setLong(i, val);
  }

  /**
   * The base byte reader always throws, so every method here that reads a blob depends on a
   * subclass override, while the matching writer works through setBytes.
   */
  protected byte[] getBytesValue(ResultSet rs, int i)
                                       throws SQLException {
      throw new SQLException("no implementation...");
  }

  protected void setBytesValue(PreparedStatement stmt, int i, byte[] bb)
                                       throws SQLException {
      stmt.setBytes(i, bb);
  }

  /**
   * Blob reads delegate to getBytesValue, so overriding that one method covers both.
   */
  protected byte[] getBlobValue(ResultSet rs, int i)
                                       throws SQLException {
      return getBytesValue(rs, i);
   }

  /**
   * Default long-string accessors use plain JDBC strings.
   */
  protected void setLongString(PreparedStatement stmt, int i, String s)
                                       throws SQLException {
      stmt.setString(i, s);
  }

  protected String getLongString(ResultSet rs, int i)
                                       throws SQLException {
      return rs.getString(i);
  }

  /**
   * Reads a counter's current value as text and parses it; a missing row raises SQLException
   * naming the key, and non-numeric text raises NumberFormatException from Long.parseLong.
   */
  private long getSequenceNumber( SQLTransaction txn, String ID)
                                  throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
        stmt = txn.getConnection().prepareStatement(getSQL(1));
        stmt.setString(1, ID);
        rs = stmt.executeQuery();
        if (rs != null && rs.next()) return Long.parseLong(rs.getString(1));
    } finally {
        if (rs != null) rs.close();
        if (stmt!=null) stmt.close();
    }
    throw new SQLException(new StringBuffer().append("unknown key: ").append(ID).toString());
  }

   /**
    * Subclass hooks: build the data source from the properties, and list or run the schema
    * creation statements.
    */
   protected abstract SQLDataSource initSQLStore(Properties properties)
                                                      throws StoreException;
   protected abstract String[] SQLCreateStatements() throws StoreException;

   protected abstract void createStore(SQLTransaction txn)
                                           throws SQLException;

   /**
    * Seeds the version and counter rows through insert statement 6; a new store therefore reports
    * version "5.1" and starts every counter at G_SEQ_STARTING.
    */
   protected void initJMSInfo(SQLTransaction txn, Properties props)
                                  throws SQLException {
      String stmt = getSQL(6);
      Connection con = txn.getConnection();
      // The private helper binds its third argument as parameter 1, so statement 6 receives the
      // key first and the value second, the reverse of update statement 3.
      updateJMSInfo(con, stmt, MAJOR_VERSION_NAME, "5");
      updateJMSInfo(con, stmt, MINOR_VERSION_NAME, "1");
      updateJMSInfo(con, stmt, MSG_NUM_COUNTER_NAME, G_SEQ_STARTING);
      updateJMSInfo(con, stmt, SUBS_NUM_COUNTER_NAME, G_SEQ_STARTING);
      updateJMSInfo(con, stmt, DEST_NUM_COUNTER_NAME, G_SEQ_STARTING);
      updateJMSInfo(con, stmt, TXN_NUM_COUNTER_NAME, G_SEQ_STARTING);
      updateJMSInfo(con, stmt, MISC_NUM_COUNTER_NAME, G_SEQ_STARTING);
   }      

   /**
    * Protected update path: value goes to parameter 1 and id to parameter 2 of statement 3.
    */
   protected void updateJMSInfo(SQLTransaction txn, String id, String value)
                                    throws SQLException {
      String stmt = getSQL(3);
      updateJMSInfo(txn.getConnection(), stmt, value, id);
   }

   /**
    * The statement is always closed, but a close failure is not caught, so it can surface as the
    * method's SQLException.
    */
   private void updateJMSInfo(Connection txn, String stmt, String value, String id)
                                    throws SQLException {
      PreparedStatement ic = null;

      try {
         ic = txn.prepareStatement(stmt);
         ic.setString(1, value);
         ic.setString(2, id);

         ic.executeUpdate();
      } finally {
         if (ic != null) ic.close();
      }
   }
   
   /**
    * Runs each delete statement from the helper on its own; a failing one is skipped so the rest
    * still run.
    */
   protected void removeStore(SQLTransaction txn) throws SQLException {
      String stmts[] = _sqlHelper.SQLDeleteStatements();
      Connection con = txn.getConnection();
      for (int i = 0; i < stmts.length; i++) {
         try {
            executeUpdate(con, stmts[i]);
         } catch (SQLException x) {
            // ignore, some statements may refer to non existent objects       
         }
      }
   }

   /**
    * Deletes by chunked IN lists appended to the given SQL, one plain statement per chunk of at
    * most C_IN_STATEMENT_MAX ids.
    */
   private void removeMsgs(SQLTransaction txn, long[] msgs, String sql)
                                  throws SQLException {
      int n = 0;
      int k = 0;
      int rem = msgs.length;

      while (rem > 0) {
         StringBuffer buff = new StringBuffer(sql);
         n = rem;
         if (n > C_IN_STATEMENT_MAX ) n = C_IN_STATEMENT_MAX;
         makeInStatement(buff, msgs, k, n);
         executeUpdate(txn, buff.toString());
         k += n;
         rem -= n;
      }
   }

   /**
    * Statement 26 ends where a condition can follow, so the same text takes "=?" here and an IN
    * list in removeMsgs.
    */
   private void removeQueueMsg(SQLTransaction txn, long msgid)
                                   throws SQLException {
      PreparedStatement stmt = null;
      StringBuffer b = new StringBuffer();
      b.append(getSQL(26));
      b.append("=?");
      String s = b.toString();
      try {
         stmt = txn.getConnection().prepareStatement(s);  
         setLongValue(stmt, 1, msgid);
         stmt.executeUpdate();
      } finally{
         if (stmt != null) stmt.close();
      }
   }

   /**
    * Shared body of cleanupQueue and cleanupTopic: one update with the id as its only parameter.
    */
   private void cleanup(Transaction txn, long id, String sql)
                                  throws StoreException {
      PreparedStatement stmt = null;
      try {
         stmt = ((SQLTransaction)txn).getConnection().prepareStatement(sql);  
         setLongValue(stmt, 1, id);
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to clean up", x);
      } finally {
          try {
            if (stmt != null) stmt.close();
          } catch (SQLException x) {
          }
      }
   }

   /**
    * Deletes subscriptions by topic name through statement 66; used only by removeTopic.
    */
   private void removeAllSubscription(Connection con, String name)
                                    throws SQLException {
      PreparedStatement stmt = null;

      try {
         stmt =  (PreparedStatement)con.prepareStatement(getSQL(66));
         stmt.setString(1, name);
         stmt.executeUpdate();
      } finally {
         if (stmt != null) stmt.close();
      }
   }

   /**
    * Covers the whole array.
    */
   protected static void makeInStatement(StringBuffer buff, long[] list) {
      makeInStatement(buff, list, 0, list.length);
  }

   // appends " in (a,b,...)" for n ids from start, skipping -1 entries
   protected static void makeInStatement(StringBuffer buff, long[] list, int start, int n) {
      // Example: ids 5, -1 and 8 produce " in (5,8)". Each id is appended with a trailing comma,
      // and the last comma is removed after the loop.
      buff.append(" in (");
      for (int i = 0; i < n; i++) {
         long id = list[start+i];
         if (id == -1L) continue;
         buff.append(new StringBuffer().append(Long.toString(id)).append(",").toString());
      }
      buff.deleteCharAt(buff.length()-1);
      buff.append(")");
   }

   /**
    * Statement 70 is bound with true so that only user rows come back; each row gives number, name
    * and password digest.
    */
   public ArrayList getAllUsers(Transaction txn)
                                    throws StoreException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int i;
      long number;

      try {
         ArrayList users = new ArrayList();
         stmt = (PreparedStatement)prepareStatement(txn, 70);
         setBooleanValue(stmt, 1, true);
         rs = stmt.executeQuery();
         while (rs.next()) {
            i = 1; 
            number = getLongValue(rs, i++);
            String name = rs.getString(i++);
            byte[] digest = (byte[])getBytesValue(rs, i++);
            users.add(UserImpl.newUser(name, digest, number));
         }
         return users;
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get users", x);
      } finally {
         try { 
            if (rs != null) rs.close();
         } catch (SQLException ix) {
         }
         try { 
            if (stmt != null) stmt.close(); 
         } catch (SQLException ix) {
         }
      }
   }

   /**
    * Bound with false, the group flag; each row gives number and name.
    */
   public ArrayList getAllGroups(Transaction txn)
                                    throws StoreException {
      PreparedStatement stmt = null;
      ResultSet rs = null;
      int i;
      long number;

      try {
         ArrayList groups = new ArrayList();
         stmt = (PreparedStatement)prepareStatement(txn, 71);
         setBooleanValue(stmt, 1, false);
         rs = stmt.executeQuery();
         while (rs.next()) {
            i = 1; 
            number = getLongValue(rs, i++);
            String name = rs.getString(i++);
            groups.add(GroupImpl.newGroup(name, number));
         }
         return groups;
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get groups", x);
      } finally {
         try { 
            if (rs != null) rs.close();
         } catch (SQLException ix) {
         }
         try { 
            if (stmt != null) stmt.close(); 
         } catch (SQLException ix) {
         }
      }
   }

   /**
    * A null digest marks a group unless the name is "ANONYMOUS". Groups are stored through
    * statement 73 with the flag false and no digest, and users through statement 74 with the flag
    * true and their digest, which may be null.
    */
   public void addPrincipal(Transaction txn, long number, String name, byte[] digest) throws StoreException {

      PreparedStatement stmt = null;
      int i;

      try {
         if (digest == null && !"ANONYMOUS".equals(name)) {
            stmt = (PreparedStatement)prepareStatement(txn, 73);
            i = 1;
            setLongValue(stmt, i++, number);
            stmt.setString(i++, name);
            setBooleanValue(stmt, i++, false);
         } else {
            stmt = (PreparedStatement)prepareStatement(txn, 74);
            i = 1;
            setLongValue(stmt, i++, number);
            stmt.setString(i++, name);
            setBooleanValue(stmt, i++, true);
            setBytesValue(stmt, i++, digest);
         }
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to add principal", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }

   }

   public void removePrincipal(Transaction txn, long number)
                                   throws StoreException {
      try {
         // The number is appended as decimal text to statement 75 rather than bound as a
         // parameter.
         executeUpdate(txn, new StringBuffer().append(getSQL(75)).append(number).toString());
      } catch (SQLException x) {
         throw new SQLStoreException("failed to remove principal", x);
      }
   }

   /**
    * Replaces the stored digest of principal number through statement 76.
    */
   public void updateDigest(Transaction txn, long number, byte[] digest)
                                    throws StoreException {
      PreparedStatement stmt = null;

      try {
         stmt = (PreparedStatement)prepareStatement(txn, 76);
         setBytesValue(stmt, 1, digest);
         setLongValue(stmt, 2, number);
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to update digest", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Adds one group-member pair through statement 80; removeMember deletes the same pair through
    * statement 81.
    */
   public void addMember(Transaction txn, long group, long member) throws StoreException {
      PreparedStatement stmt = null;

      try {
         stmt = (PreparedStatement)prepareStatement(txn, 80);
         setLongValue(stmt, 1, group);
         setLongValue(stmt, 2, member);
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to add member", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }

   }  

   public void removeMember(Transaction txn, long group, long member) throws StoreException {
      PreparedStatement stmt = null;

      try {
         stmt = (PreparedStatement)prepareStatement(txn, 81);
         setLongValue(stmt, 1, group);
         setLongValue(stmt, 2, member);
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to remove member", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }

   }

   /**
    * Removes every membership row tied to the group, using the number appended to statement 82.
    */
   public void removeGroupMembership(Transaction txn, long group) throws StoreException {
      try {
         executeUpdate(txn, new StringBuffer().append(getSQL(82)).append(group).toString());
      } catch (SQLException x) {
         throw new SQLStoreException("failed to remove group membership", x);
      }
   }

   /**
    * Same as removeGroupMembership but keyed by the user number through statement 83.
    */
   public void removeUserMembership(Transaction txn, long user) throws StoreException {
      try {
         executeUpdate(txn, new StringBuffer().append(getSQL(83)).append(user).toString());
      } catch (SQLException x) {
         throw new SQLStoreException("failed to remove group membership", x);
      }
   }

   /**
    * Returns every membership as a two-element long array: group first, member second.
    */
   public ArrayList getGroupMemberships(Transaction txn)
                                        throws StoreException {
       Statement stmt = null;
      ResultSet rs = null;
      long group;
      long member;

      try {
         ArrayList list = new ArrayList();
         stmt = createStatement(txn);
         rs = stmt.executeQuery(getSQL(84));
         while (rs.next()) {
            group = getLongValue(rs, 1);
            member = getLongValue(rs, 2);
            list.add(new long[] { group, member });
         }
         return list;
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get group membership", x);
      } finally {
         try { 
            if (rs != null) rs.close();
         } catch (SQLException ix) {
         }
         try { 
            if (stmt != null) stmt.close(); 
         } catch (SQLException ix) {
         }
      }
   }  

   /**
    * Returns the numbers from column 1 of statement 85 for the given user, whose number is
    * appended as text.
    */
   public long[] getGroupsForUser(Transaction txn, long user)
                                        throws StoreException {
       Statement stmt = null;
      ResultSet rs = null;

      try {
         longList list = new longList();
         stmt = createStatement(txn);
         rs = stmt.executeQuery(new StringBuffer().append(getSQL(85)).append(user).toString());
         while (rs.next()) {
            list.add(getLongValue(rs, 1));
         }
         return list.elements();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get groups for user", x);
      } finally {
         try { 
            if (rs != null) rs.close();
         } catch (SQLException ix) {
         }
         try { 
            if (stmt != null) stmt.close(); 
         } catch (SQLException ix) {
         }
      }
   }  

   /**
    * Stores ACL number, name and serialized ACL bytes through statement 90.
    */
   public void addAcl(Transaction txn, long number, String name, byte[] acl)
                                    throws StoreException {
      PreparedStatement stmt = null;
      int i = 1;

      try {
         stmt = (PreparedStatement)prepareStatement(txn, 90);
         setLongValue(stmt, i++, number);
         stmt.setString(i++, name);
         setBytesValue(stmt, i++, acl);
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException(new StringBuffer().append("failed to add ACL ").append(name).toString(), x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Deletes the ACL with the given number, appended as text to statement 91.
    */
   public void removeAcl(Transaction txn, long number)
                                   throws StoreException {
      try {
         executeUpdate(txn, new StringBuffer().append(getSQL(91)).append(number).toString());
      } catch (SQLException x) {
         throw new SQLStoreException("failed to remove ACL", x);
      }
   }

   /**
    * Replaces the ACL bytes for the given number through statement 92.
    */
   public void updateAcl(Transaction txn, long number, byte[] acl)
                                    throws StoreException {
      PreparedStatement stmt = null;

      try {
         stmt = (PreparedStatement)prepareStatement(txn, 92);
         setBytesValue(stmt, 1, acl);
         setLongValue(stmt, 2, number);
         stmt.executeUpdate();
      } catch (SQLException x) {
         throw new SQLStoreException("failed to update ACL", x);
      } finally {
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Returns only the ACL byte arrays; the number and name columns are read to advance the column
    * index but not kept.
    */
   public ArrayList getAllAcls(Transaction txn)
                                    throws StoreException {
      Statement stmt = null;
      ResultSet rs = null;
      int i;

      try {
         ArrayList acls = new ArrayList();
         stmt = createStatement(txn);
         rs  = stmt.executeQuery(getSQL(93));
         while (rs.next()) {
            i = 1; 
            long n = getLongValue(rs, i++);
            String name = rs.getString(i++);
            byte[] acl = (byte[])getBytesValue(rs, i++);
            acls.add(acl);
         }
         return acls;
      } catch (SQLException x) {
          throw new SQLStoreException("failed to get ACLs", x);
      } finally {
         try { 
            if (rs != null) rs.close();
         } catch (SQLException ix) {
         }
         try { 
            if (stmt != null) stmt.close(); 
         } catch (SQLException ix) {
         }
      }
   }

   /**
    * Transaction-based wrapper that turns SQLException into SQLStoreException.
    */
   public String getAclName(Transaction txn, long number)
                                        throws StoreException {
      try {
         Connection con = ((SQLTransaction)txn).getConnection();
         return getAclName(con, number);
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get ACL name", x);
      }
   }

   /**
    * Returns null when no ACL has this number, which includes number 0 as stored for destinations
    * without an ACL.
    */
   private String getAclName(Connection con, long number)
                              throws SQLException {
      PreparedStatement stmt = null; 
      ResultSet rs = null;

      try {
         stmt = con.prepareStatement(getSQL(97));
         setLongValue(stmt, 1, number);
         rs = stmt.executeQuery();
         return rs.next() ? rs.getString(1) : null;
      } finally {
         if (rs != null) {
            try { rs.close(); } catch (SQLException ix) { }
         }
         if (stmt != null) {
            try { stmt.close(); } catch (SQLException ix) { }
         }
      }
   }

   /**
    * Returns the ACL bytes for a number, or null when none matches.
    */
   public byte[] getAcl(Transaction txn, long number)
                                    throws StoreException {
     PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         stmt = (PreparedStatement)prepareStatement(txn, 94);
         setLongValue(stmt, 1, number);
         rs = stmt.executeQuery();
         return rs.next() ? (byte[])getBytesValue(rs, 1) : null;
      } catch (SQLException x) {
          throw new SQLStoreException("failed to get ACL", x);
      } finally {
         try {
            if (rs != null) rs.close();
         } catch (SQLException x) {
         }
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Returns the ACL bytes through statement 95 keyed by a name, or null when none matches.
    */
   public byte[] getAcl(Transaction txn, String destName)
                                    throws StoreException {
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         stmt = (PreparedStatement)prepareStatement(txn, 95);
         stmt.setString(1, destName);
         rs = stmt.executeQuery();
         return rs.next() ? (byte[])getBytesValue(rs, 1) : null;
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get ACL", x);
      } finally {
         try {
            if (rs != null) rs.close();
         } catch (SQLException x) {
         }
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Returns 0 when no ACL matches, and createQueue, createTopic and the property setters store
    * that 0 as "no ACL".
    */
   public long getAclNumber(Transaction txn, String destName)
                                    throws StoreException {
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         stmt = (PreparedStatement)prepareStatement(txn, 96);
         stmt.setString(1, destName);
         rs = stmt.executeQuery();
         return rs.next() ? getLongValue(rs, 1) : 0;
      } catch (SQLException x) {
         throw new SQLStoreException("failed to get ACL number", x);
      } finally {
         try {
            if (rs != null) rs.close();
         } catch (SQLException x) {
         }
         try {
            if (stmt != null) stmt.close();
         } catch (SQLException x) {
         }
      }
   }

   /**
    * Runs literal SQL as a plain statement on the transaction's connection and returns the
    * affected row count; the statement is closed even on failure.
    */
   protected int executeUpdate(Transaction txn, String sql) throws SQLException {
      Connection con = ((SQLTransaction)txn).getConnection();   
      Statement stmt = null;
  
      try {
         stmt = con.createStatement();
         return stmt.executeUpdate(sql);
      } finally {
         if (stmt != null) stmt.close();
      }
   }

   /**
    * Connection form, for helpers such as removeStore that already hold a connection.
    */
   protected int executeUpdate(Connection con, String sql) throws SQLException {
      Statement stmt = null;
  
      try {
         stmt = con.createStatement();
         return stmt.executeUpdate(sql);
      } finally {
         if (stmt != null) stmt.close();
      }
   }

   /**
    * Callers own the returned statement and close it in their finally blocks.
    */
   private PreparedStatement prepareStatement(Transaction txn, int idx)
                                                    throws SQLException {
      Connection con = ((SQLTransaction)txn).getConnection();   
      String s = getSQL(idx);
      return (PreparedStatement)con.prepareStatement(s);
   }

   private Statement createStatement(Transaction txn)
                                         throws SQLException {
      Connection con = ((SQLTransaction)txn).getConnection();   
      return (Statement)con.createStatement();
   }
   
   /**
    * Collects queue messages and ack arrays until the collector flushes it, then writes the whole
    * batch as one staging row in a fresh transaction that syncQ unpacks later.
    */
   private final class QueueWorker extends WorkCollector.Worker {
      private static final boolean _debug=false;
      private final WorkerPoolImpl _pool;
      private final MessageList  _msgs = new MessageList();
      private final ArrayList _acks = new ArrayList();
      private int _totalAcks=0;

      public QueueWorker(int timeout, WorkerPoolImpl pool) {
         super.setTimeout(timeout);
         _pool = pool;
      }

      /**
       * long[] objects are treated as acks and anything else as a QueueMessageDesc; the result
       * tells the collector to flush once more than 20 messages are buffered, and acks do not
       * count toward that.
       */
      public synchronized boolean addWork(Object obj) {
         if (obj instanceof long[]) {
            _acks.add(obj);
            _totalAcks = _totalAcks + ((long[])obj).length;
         } else _msgs.addElement((QueueMessageDesc)obj);
         return _msgs.size() > 20;
      }

      /**
       * Synchronized with addWork, so no work can be added while a batch is being written.
       */
      public synchronized Object performWork() {
         Transaction txn = null;
         Object rc = WORKDONE;
         // Reports the batch size first, so the pool's timeout adapts even when the write fails.
         _pool.stats(_acks.size() + _msgs.size());

         try {
            long txnid = getCounters().getNextTransactionNumber();
            LongHolder msgid = new LongHolder();
            // Serializes the buffered messages and acks into one blob, and may set msgid to the
            // number under which the row is stored.
            byte[] msgsAndAcks = Util.createQMsgsAndAcks(_msgs, _acks, msgid);
            // If no number came back, a new one is taken from the message counter.
            if (msgid.value == Long.MIN_VALUE) msgid.value = _counters.getNextMessageNumber();
            txn = getTransaction();
            insertQMsgsAndAcks(txn, txnid, msgid.value, msgsAndAcks);
            txn.commit();
         } catch (Throwable x) {
            if (txn != null) {
               try { 
                  txn.rollback(); 
               } catch (Throwable xx) {
               }
            }
            // Any failure rolls back the transaction and returns the Throwable in place of
            // WORKDONE.
            rc = x;
         } finally {
            // Buffers are cleared on success and on failure, so a failed batch is not retried by
            // this worker.
            _msgs.removeAllElements();
            _acks.clear();
         }
         return rc;
      }
   }

   /**
    * Creates workers for one destination kind and adjusts the timeout handed to new workers from
    * measured throughput.
    */
   private final class WorkerPoolImpl implements WorkCollector.WorkerPool {
      public static final int QUEUE=0;
      public static final int TOPIC=1;

      /**
       * A new measurement is taken once more than PERIOD elements have been reported; the timeout
       * is kept between MIN_TIMEOUT and MAX_TIMEOUT and moves by one step at a time.
       */
      public static final int PERIOD=250;
      public static final int MIN_TIMEOUT = 0;
      public static final int MAX_TIMEOUT = 10;
      public static final int INCREASE = 1;
      public static final int DECREASE = -INCREASE;
      private final int _type;

      private float _rate = 0.0f; // 1 elem/ms = 1K TPS
      private int _bulk = 0;
      private long _time = System.currentTimeMillis();
      private int _strategy = INCREASE;
      /**
       * Starts midway, at 5.
       */
      private int _timeout = (MIN_TIMEOUT + MAX_TIMEOUT)/2;

      public WorkerPoolImpl(int type) {
         _type = type;
      }

      // adapts the worker timeout: reverses direction whenever throughput drops
      synchronized void stats(int size) {
         _bulk += size;
         if (_bulk > PERIOD) {
            long now = System.currentTimeMillis();
            // Rate is elements per millisecond since the last measurement. Example: 300 elements
            // over 100 ms gives 3.0.
            float rate = (float)_bulk /(now - _time);
            _time = now;
            // If the rate fell, the direction flips. Example: a previous rate of 4.0, a new rate
            // of 3.0 and strategy +1 turn the strategy to -1 and move the timeout from 5 to 4.
            if (rate < _rate) _strategy = -_strategy;
            _timeout += _strategy;
            if (_timeout > MAX_TIMEOUT) _timeout = MAX_TIMEOUT;
            if (_timeout < MIN_TIMEOUT) _timeout = MIN_TIMEOUT;
            _rate = rate;
            _bulk = 0;
         }
      }

      /**
       * Each call builds a new worker carrying the timeout as it stands now.
       */
      public WorkCollector.Worker getWorker() {
         return (_type == QUEUE) ?
                new QueueWorker(_timeout, this) :
                new TopicWorker(_timeout, this);
      }
   }

   /**
    * Topic counterpart of QueueWorker: it buffers TopicMessageDesc objects and Util.AckWork items,
    * and writes them as one topic staging row that syncT unpacks later.
    */
   private final class TopicWorker extends WorkCollector.Worker {
      private static final boolean _debug=false;
      private final WorkerPoolImpl _pool;
      private final MessageList  _msgs = new MessageList();
      private final ArrayList _acks = new ArrayList();
      private int _totalAcks=0;

      public TopicWorker(int timeout, WorkerPoolImpl pool) {
         super.setTimeout(timeout);
         _pool = pool;
      }

      /**
       * Anything that is not a TopicMessageDesc must be a Util.AckWork, or the cast fails; as with
       * queues, only messages count toward the flush threshold of more than 20.
       */
      public synchronized boolean addWork(Object obj) {
         if (obj instanceof TopicMessageDesc) {
            _msgs.addElement((TopicMessageDesc)obj);
         } else {
            _acks.add(obj);
            _totalAcks = _totalAcks + ((Util.AckWork)obj).getNumAcks();
         }
         return _msgs.size() > 20;
      }

      /**
       * Same flow as QueueWorker.performWork, but serialized through Util.createTMsgsAndAcks and
       * stored through insertTMsgsAndAcks.
       */
      public synchronized Object performWork() {
         Transaction txn = null;
         Object rc = WORKDONE;
         _pool.stats(_acks.size() + _msgs.size());

         try {
            long txnid = getCounters().getNextTransactionNumber();
            LongHolder msgid = new LongHolder();
            byte[] msgsAndAcks = Util.createTMsgsAndAcks(_msgs, _acks, msgid);
            if (msgid.value == Long.MIN_VALUE) msgid.value = _counters.getNextMessageNumber();
            txn = getTransaction();
            insertTMsgsAndAcks(txn, txnid, msgid.value, msgsAndAcks);
            txn.commit();
         } catch (Throwable x) {
            if (txn != null) {
               try { 
                  txn.rollback(); 
               } catch (Throwable xx) {
               }
            }
            rc = x;
         } finally {
            _msgs.removeAllElements();
            _acks.clear();
         }
         return rc;
      }

   }
}
