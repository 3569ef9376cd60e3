/*
 * Supplies the Oracle-specific parts of a SQL message store: DDL for fourteen store tables, JDBC
 * value accessors, data source setup from properties, fatal-error classification and schema
 * upgrades. Table names come from _sqlHelper by index, and constraint names are prefixed with
 * _sqlHelper.getSQL(0), so that helper must be ready before any statement is built. initSQLStore
 * builds the pooled data source, and createStore then runs the create statements on a
 * transaction's connection. The upgrade paths createTopicAckTables and moveDeprecated1_2Tables
 * both end in migrateBlobTables, which rebuilds the ACL, queue, topic and principal tables at most
 * once per instance, guarded by _migrated.
 */
package com.syrorio.jms.store.sql;

import com.syrorio.jms.store.StoreException;
import com.syrorio.jms.store.pool.JMQConnectionPoolDataSource;

import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.ConnectionPoolDataSource;

/**  This is the ORACLE version of DBInfo. It implements SQL statements, tables
  *  and SQL-operations that are specific to the Oracle Database
  */
public final class ORAsql extends SQLMigrationBase implements DBInfo {

    /**
     * Builds one create-table statement for each table index 0 through 13 and writes them into an
     * array of length _sqlHelper.nTables(), so that count must be at least 14 or the writes throw.
     * Each primary-key constraint name is the schema prefix plus a fixed suffix; for example,
     * prefix "JMS_" gives "JMS_pk_ACLNUM". Tables 2 and 4 reference table 1, and tables 3 and 5
     * reference tables 2 and 4, each with ON DELETE CASCADE, so deleting an ACL row removes its
     * destinations and their messages.
     */
    private String[] testSQLCreateStatements() {
        String schemaName = _sqlHelper.getSQL(0);
        String statements[] = new String[_sqlHelper.nTables()];

        // Neither column is NOT NULL and there is no primary key, so duplicate KEYNAME rows are
        // accepted.
        statements[0] =
            "create table "+_sqlHelper.getTableName(0)+
            "(" +
            "KEYNAME    VARCHAR2(64)," +
            " VALUE      VARCHAR2(128))";

        // Destination rows in tables 2 and 4 refer to an ACLNUM here, so this table must exist
        // before those two are created.
        statements[1] =
            "create table "+_sqlHelper.getTableName(1)+"(" +
            "ACLNUM     NUMBER(19) CONSTRAINT "+schemaName+"_pk_ACLNUM PRIMARY KEY," +
            " NAME       VARCHAR2(64) NULL," +
            " PROPS      LONG RAW NOT NULL)";

        statements[2] =
            "create table "+_sqlHelper.getTableName(2)+"(" +
            "DESTNUM    NUMBER(19) CONSTRAINT " + schemaName + "_pk_QUEUEID PRIMARY KEY," +
            " NAME       VARCHAR2(254) NOT NULL," +
            " ACLID      NUMBER(19) NOT NULL REFERENCES " + 
                            _sqlHelper.getTableName(1) + " ON DELETE CASCADE," +
            " PROPERTIES LONG RAW NOT NULL)";

        // DESTNUM ties each message to a row of table 2, and every column is mandatory in this
        // variant.
        statements[3] =
            "create table "+_sqlHelper.getTableName(3)+"(" +
            "MSGNUM     NUMBER(19) CONSTRAINT " + schemaName + "_pk_QUEUEMSGS PRIMARY KEY," +
            " PRIO       NUMBER(4) NOT NULL," +
            " TSTAMP     NUMBER(19) NOT NULL," +
            " EXPIRY     NUMBER(19) NOT NULL," +
            " DELAY      NUMBER(19) NOT NULL," +
            " PERSIST    NUMBER(1) NOT NULL," +
            " DESTNUM    NUMBER(19) NOT NULL REFERENCES " + 
                          _sqlHelper.getTableName(2) + " ON DELETE CASCADE," +
            " BODY       LONG RAW NOT NULL)";

        statements[4] =
            "create table "+_sqlHelper.getTableName(4)+"(" +
            "DESTNUM    NUMBER(19) CONSTRAINT " + schemaName + "_pk_TOPICID PRIMARY KEY," +
            " NAME       VARCHAR2(254) NOT NULL," +
            " ACLID      NUMBER(19) NOT NULL REFERENCES " +
                            _sqlHelper.getTableName(1) + " ON DELETE CASCADE," +
            " PROPERTIES LONG RAW NOT NULL)";

        statements[5] =
            "create table "+_sqlHelper.getTableName(5)+"(" +
            "MSGNUM     NUMBER(19) CONSTRAINT " + schemaName + "_pk_TOPICMSGS PRIMARY KEY," +
            " PRIO       NUMBER(4) NOT NULL," +
            " TSTAMP     NUMBER(19) NOT NULL," +
            " EXPIRY     NUMBER(19) NOT NULL," +
            " DELAY      NUMBER(19) NOT NULL," +
            " PERSIST    NUMBER(1) NOT NULL," +
            " DESTNUM    NUMBER(19) NOT NULL REFERENCES " + 
                          _sqlHelper.getTableName(4) + " ON DELETE CASCADE," +
            " BODY       LONG RAW NOT NULL)";

        // MSGIDS is nullable here, unlike the BODY columns of the message tables.
        statements[6] =
            "create table "+_sqlHelper.getTableName(6)+"(" +
            "CNUM       NUMBER(19) CONSTRAINT " + schemaName + "_pk_ACKCNUM PRIMARY KEY," +
            " BASE       NUMBER(19) NOT NULL," +
            " MSGIDS     LONG RAW NULL)";

        statements[7] =
            "create table "+_sqlHelper.getTableName(7)+"(" +
            "TOPICS     VARCHAR2(254) NOT NULL," +
            " CLIENTID   VARCHAR2(128) NOT NULL," +
            " NAME       VARCHAR2(128) NOT NULL," +
            " CLIENTNUM  NUMBER(19) CONSTRAINT " + schemaName + "_pk_CLIENTNUM PRIMARY KEY, " +
            " NOLOCAL    NUMBER(1) NOT NULL," +
            " TRANS      NUMBER(1) NOT NULL," +
            " SELECTOR   LONG RAW NULL)";

        // The primary key is NAME, not USERNUM; USERNUM stays nullable, so two principals may
        // share a USERNUM or have none.
        statements[8] =
            "create table "+_sqlHelper.getTableName(8)+"(" +
            "USERNUM    NUMBER(19)," +
            " NAME       VARCHAR2(128) CONSTRAINT " + schemaName + "_pk_PRIN_NAME PRIMARY KEY," +
            " ISUSER     NUMBER(1) NOT NULL," +
            " PROPS      LONG RAW NULL)";

        // Plain pairs of numbers with no key, so the same group/user pair may be stored more than
        // once.
        statements[9] =
            "create table "+_sqlHelper.getTableName(9)+"(" +
            "GROUPNUM NUMBER(19) NOT NULL," +
            " USERNUM  NUMBER(19) NOT NULL)";

        // DATA is this table's one LONG RAW column, and XID is a bounded RAW(136); Oracle allows
        // at most one LONG RAW column per table.
        statements[10] =
            "create table "+_sqlHelper.getTableName(10)+"(" +
            "NUM      NUMBER(19) CONSTRAINT " + schemaName + "_pk_XAPADNUM PRIMARY KEY," +
            " XID      RAW(136) NOT NULL," +
            " DATA     LONG RAW NOT NULL)";

        statements[11] =
            "create table "+_sqlHelper.getTableName(11)+"(" +
            "ID       NUMBER(19) CONSTRAINT " + schemaName + "_pk_QCID PRIMARY KEY," +
            " MSGHI    NUMBER(19) NOT NULL," +
            " DATA     LONG RAW NOT NULL)";

        statements[12] =
            "create table "+_sqlHelper.getTableName(12)+"(" +
            "ID       NUMBER(19) CONSTRAINT " + schemaName + "_pk_TCID PRIMARY KEY," +
            " MSGHI    NUMBER(19) NOT NULL," +
            " DATA     LONG RAW NOT NULL)";


        // Routing rows are keyed by a name of up to 254 characters.
        statements[13] =
            "create table "+_sqlHelper.getTableName(13)+"(" +
            "NAME      VARCHAR2(254) CONSTRAINT " + schemaName + "_pk_ROUTING PRIMARY KEY," +
            " DATA      LONG RAW NOT NULL)";

        return statements;
    }
    
    /**
     * Returns the statements used to create and rebuild the store: the full set from
     * testSQLCreateStatements with entries 3, 5, 6, 11 and 12 replaced. In the replacements,
     * non-key columns lose NOT NULL, and the message tables 3 and 5 lose their REFERENCES clauses.
     * As a result, message rows no longer depend on rows in tables 2 and 4 and are not removed
     * when a destination is deleted. All other entries, including the foreign keys of tables 2 and
     * 4, stay as generated.
     */
    protected final String[] SQLCreateStatements()
    {
        // Read again here because the replacement statements below build their constraint names
        // from the same prefix.
        String schemaName = _sqlHelper.getSQL(0);
        String statements[] = testSQLCreateStatements();

        statements[3] =
            "create table "+_sqlHelper.getTableName(3)+"(" +
            "MSGNUM  NUMBER(19) CONSTRAINT " + schemaName + "_pk_QUEUEMSGS PRIMARY KEY," +
            " PRIO    NUMBER(4)," +
            " TSTAMP  NUMBER(19)," +
            " EXPIRY  NUMBER(19)," +
            " DELAY   NUMBER(19)," +
            " PERSIST NUMBER(1)," +
            " DESTNUM NUMBER(19)," +
            " BODY    LONG RAW)";

        statements[5] =
            "create table "+_sqlHelper.getTableName(5)+"(" +
            "MSGNUM  NUMBER(19) CONSTRAINT " + schemaName + "_pk_TOPICMSGS PRIMARY KEY," +
            " PRIO    NUMBER(4)," +
            " TSTAMP  NUMBER(19)," +
            " EXPIRY  NUMBER(19)," +
            " DELAY   NUMBER(19)," +
            " PERSIST NUMBER(1)," +
            " DESTNUM NUMBER(19)," +
            " BODY    LONG RAW)";

        // Only BASE changes from the base version; MSGIDS was already nullable there.
        statements[6] =
            "create table "+_sqlHelper.getTableName(6)+"(" +
            "CNUM       NUMBER(19) CONSTRAINT " + schemaName + "_pk_ACKCNUM PRIMARY KEY," +
            " BASE       NUMBER(19)," +
            " MSGIDS     LONG RAW)";

        statements[11] =
            "create table "+_sqlHelper.getTableName(11)+"(" +
            "ID       NUMBER(19) CONSTRAINT " + schemaName + "_pk_QCID PRIMARY KEY," +
            " MSGHI    NUMBER(19)," +
            " DATA     LONG RAW)";

        statements[12] =
            "create table "+_sqlHelper.getTableName(12)+"(" +
            "ID       NUMBER(19) CONSTRAINT " + schemaName + "_pk_TCID PRIMARY KEY," +
            " MSGHI    NUMBER(19)," +
            " DATA     LONG RAW)";

        return statements;
    }

    /**
     * Delegates directly to JDBC, so under the JDBC contract a SQL NULL comes back as false and
     * cannot be told apart from a stored 0.
     */
    protected boolean getBooleanValue(java.sql.ResultSet rs, int col) 
            throws java.sql.SQLException {
        return rs.getBoolean(col);
    }

    /**
     * Writes through setBoolean and leaves the mapping onto the NUMBER(1) flag columns to the
     * driver.
     */
    protected void setBooleanValue(java.sql.PreparedStatement ps, 
                                   int col, boolean val)
            throws java.sql.SQLException {
        ps.setBoolean(col, val);
    }
    /**
     * Reads the column with getBytes, which yields null for SQL NULL.
     */
    protected byte[] getBytesValue(java.sql.ResultSet rs, int col) 
            throws java.sql.SQLException {
        return rs.getBytes(col);
    }

    /**
     * Reads a whole Blob into memory. JDBC Blob positions start at 1, so getBytes(1, length)
     * returns every byte; a 300-byte value gives an array of 300. A SQL NULL column gives a null
     * Blob, and the method then returns null rather than an empty array. The migration below uses
     * it to read binary columns from the old tables.
     */
    protected byte[] getBlobValue(java.sql.ResultSet rs, int col) 
            throws java.sql.SQLException {
        Blob blob = rs.getBlob(col);
        if (null == blob) return null;
        return blob.getBytes(1, (int)blob.length());
    }

    /**
     * Reads connection settings from props and returns a pooled SQLDataSource. msgsvc.jdbc.url,
     * msgsvc.jdbc.user, msgsvc.jdbc.password and msgsvc.jdbc.driver are mandatory. The pool sizes
     * must parse as non-negative ints with max at least min: min 5 with max 3 is rejected, while
     * min 0 with max 0 passes. A missing key, a bad number, an unknown class or a reflective error
     * each surfaces as a StoreException.
     */
    protected SQLDataSource initSQLStore(java.util.Properties props)
                throws StoreException
    {
	    ConnectionPoolDataSource jmsDS = null;
	    String tmp, jdbcURL, jdbcDriver, jdbcUser, jdbcPassword;
        int jdbcminPoolSize = 0,  jdbcmaxPoolSize = 0;

    	jdbcURL = props.getProperty("msgsvc.jdbc.url");
        if (jdbcURL == null) {
            throw new StoreException("msgsvc.jdbc.url is missing "+
				"from properties file");
        }

        jdbcUser = props.getProperty("msgsvc.jdbc.user");
        if (jdbcUser == null) throw new StoreException(
		    "msgsvc.jdbc.user is missing from properties file");

        jdbcPassword = props.getProperty("msgsvc.jdbc.password");
        if (jdbcPassword == null) throw new StoreException(
		    "msgsvc.jdbc.password is missing from properties file");

        jdbcDriver = props.getProperty("msgsvc.jdbc.driver");
        if (jdbcDriver == null) throw new StoreException(
		    "msgsvc.jdbc.driver is missing from properties file");

        // Connection pool min size
        tmp = props.getProperty("msgsvc.jdbc.minpoolsize");
        if (tmp == null) throw new StoreException(
		    "msgsvc.jdbc.minpoolsize is missing from properties file");
        try {
            jdbcminPoolSize = Integer.parseInt (tmp);
            // A negative value is sent to the same catch as unparsable text, so both produce one
            // message that quotes the raw property value.
            if (jdbcminPoolSize < 0) throw new NumberFormatException();
        } catch (NumberFormatException nfe) {
            throw new StoreException(
		    "msgsvc.jdbc.minpoolsize has illegal value in properties file: "+
			tmp);
        }

        // Connection pool max size
        tmp = props.getProperty("msgsvc.jdbc.maxpoolsize");
        if (tmp == null) throw new StoreException(
		    "msgsvc.jdbc.maxpoolsize is missing from properties file");
        try {
            jdbcmaxPoolSize = Integer.parseInt (tmp);
            if (jdbcmaxPoolSize < 0) throw new NumberFormatException();
            // Compares against the already validated minimum, so min must be parsed before this
            // check.
            if (jdbcmaxPoolSize < jdbcminPoolSize) 
                throw new NumberFormatException();
        } catch (NumberFormatException nfe) {
            throw new StoreException(
		    "msgsvc.jdbc.maxpoolsize has illegal value in properties file: "+
			tmp);
        }
        try {
            // The driver property names a class that is created with its no-argument constructor;
            // the type of the instance decides which of two paths builds the data source.
            Object obj = Class.forName(jdbcDriver).newInstance();
            if (!(obj instanceof ConnectionPoolDataSource)) {
               // plain JDBC driver: wrap it in our own pooled data source
               SQLConnectionFactory cf = new SQLConnectionFactory(
                    jdbcDriver, jdbcURL, jdbcUser, jdbcPassword);

               jmsDS =
                  new JMQConnectionPoolDataSource(this, cf);
               // Returns at once, so the reflective setter calls below run only for driver classes
               // that are themselves a ConnectionPoolDataSource.
               return new SQLDataSource(jmsDS, this, jdbcminPoolSize, jdbcmaxPoolSize);
            } else {
                jmsDS = (ConnectionPoolDataSource)obj;
            }
            // jdbcDriver is a String, so this looks up setters that take one String parameter. A
            // class without setURL, setUser or setPassword of that signature fails with
            // NoSuchMethodException, which the generic catch wraps.
            Class paramType[] = new Class[] {jdbcDriver.getClass()};
            Class cls = jmsDS.getClass();
            Method method = cls.getMethod("setURL", paramType);
            Object theArgs[] = new Object[] {jdbcURL};
            method.invoke(jmsDS, theArgs);
            method = cls.getMethod("setUser", paramType);
            theArgs = new Object[] {jdbcUser};
            method.invoke(jmsDS, theArgs);
            method = cls.getMethod("setPassword", paramType);
            theArgs = new Object[] {jdbcPassword};
            method.invoke(jmsDS, theArgs);
            return new SQLDataSource(jmsDS, this, jdbcminPoolSize, jdbcmaxPoolSize);

        } catch (ClassNotFoundException cnfe) {
            // Kept separate from the generic catch so that an unknown driver class gets a message
            // naming it.
            throw new StoreException("can't instantiate "+
                                     jdbcDriver);
        } catch (Exception e) {
            // For a SQLException, prints the chained next exceptions to standard output before
            // wrapping. The loop starts at the first chained exception, not at e itself, and stops
            // at the end of the chain or after 10 messages.
            if (e instanceof SQLException) {
                SQLException sqex = (SQLException)e;
                int i = 10;
                do {
                    sqex = sqex.getNextException();
                    if (sqex == null) {
                        break;
                    }
                    System.out.println(sqex.getMessage());
                } while (--i>0);
            }
            throw new StoreException(e);
        }
    }

    /**
     * Runs every statement from SQLCreateStatements on the transaction's connection in array
     * order. The order matters because tables 2 and 4 reference table 1, which must already exist.
     * Any SQLException stops the loop and propagates, with the earlier statements already
     * executed.
     */
    protected void createStore(SQLTransaction tc)
        throws SQLException {
        String[] statements = SQLCreateStatements();
        Connection dbc = tc.getConnection();
        for (int i = 0; i < statements.length; i++) {
            executeUpdate(dbc, statements[i]);
        }
    }

    /**
     * Creates table 6 with three columns for client, unack and message numbers, plus a
     * schema-prefixed TOPIC_M_ACKS table with an MSGIDS LONG RAW column. It then rebuilds the LONG
     * RAW tables through migrateBlobTables. A table named like table 6 must not already exist, or
     * the first create fails.
     */
    protected final void createTopicAckTables(SQLTransaction t) throws
                                SQLException, StoreException
    {
        String schemaName = _sqlHelper.getSQL(0);
        executeUpdate(t, "create table " + _sqlHelper.getTableName(6) +
                             " (CLIENTNUM NUMBER(19) NOT NULL,"+
                              "UNACK     NUMBER(19) NOT NULL," +
                              "MSGNUM    NUMBER(19) NOT NULL)");
        executeUpdate(t, "create table " + schemaName + "TOPIC_M_ACKS" +
                          " (CLIENTNUM     NUMBER(19) NOT NULL," +
                          "UNACK         NUMBER(19) NOT NULL," +
                          "MAXACK        NUMBER(19) NOT NULL," +
                          "MSGIDS        LONG RAW NOT NULL)");
        migrateBlobTables(t);
    }

    /**
     * Moves the queue-message, topic-message, topic-ack and subscriber tables (indexes 3, 5, 6 and
     * 7) aside under schema-prefixed TMP_ names, which frees their names for new tables, and then
     * runs migrateBlobTables. This method neither copies nor drops the renamed tables.
     */
    protected final void moveDeprecated1_2Tables(SQLTransaction t) 
            throws SQLException, StoreException {
        String queueTableName = _sqlHelper.getTableName(3);
        String topicTableName = _sqlHelper.getTableName(5);
        String topicAckTableName = _sqlHelper.getTableName(6);
        String subscriberTableName = _sqlHelper.getTableName(7);

        String schemaName = _sqlHelper.getSQL(0);
        // These names differ from TMP_QUEUE_TABLE and TMP_TOPIC_TABLE used in migrateBlobTables,
        // so both sets of renames can run in one pass without a name clash.
        String orig_queue_name = schemaName + "TMP_QUEUE";
        String orig_topic_name = schemaName + "TMP_TOPIC";
        String topic_ack_tbl_name = schemaName + "TMP_TACKS";
        String orig_sub_tbl_name = schemaName + "TMP_SUBSC";

        executeUpdate(t, "rename " + queueTableName +
              " to " + orig_queue_name);
        executeUpdate(t, "rename " + topicTableName +
              " to " + orig_topic_name);
        executeUpdate(t, "rename " + topicAckTableName +
              " to " + topic_ack_tbl_name);
        executeUpdate(t, "rename " + subscriberTableName +
              " to " + orig_sub_tbl_name);
        migrateBlobTables(t);
    }

    /**
     * Rebuilds the ACL, queue, topic and principal tables (indexes 1, 2, 4 and 8) in four phases.
     * It renames each to a schema-prefixed TMP_ name, creates it again from SQLCreateStatements,
     * copies every row from the old copy into the new one, and drops the old copies. Binary
     * columns are read through getBlobValue and written back with setBytes. _migrated is set only
     * after the last drop, so a failure anywhere leaves it false, and a later call starts again
     * from the renames.
     */
    private void migrateBlobTables(final SQLTransaction t) throws SQLException, StoreException {
        
        // Both createTopicAckTables and moveDeprecated1_2Tables end here; the flag turns a second
        // call on the same instance into a no-op instead of renaming tables that were already
        // rebuilt.
        if (_migrated) return;

        String schemaName = _sqlHelper.getSQL(0);
        String aclTableName = _sqlHelper.getTableName(1);
        String queueTableName = _sqlHelper.getTableName(2);
        String topicTableName = _sqlHelper.getTableName(4);
	    String prinTableName = _sqlHelper.getTableName(8);
        String orig_acl_name = schemaName + "TMP_ACL";
        String orig_queue_name = schemaName + "TMP_QUEUE_TABLE";
        String orig_topic_name = schemaName + "TMP_TOPIC_TABLE";
        String orig_prin_name = schemaName + "TMP_PRIN";

        // move the old tables aside, recreate them and copy the rows over
        executeUpdate(t, "rename " + aclTableName +
              " to " + orig_acl_name);
        executeUpdate(t, "rename " + queueTableName +
              " to " + orig_queue_name);
        executeUpdate(t, "rename " + topicTableName +
              " to " + orig_topic_name);
        executeUpdate(t, "rename " + prinTableName +
              " to " + orig_prin_name);

        String[] blobSQLStatements = SQLCreateStatements();

        // The ACL table is created before the queue and topic tables because their ACLID columns
        // reference it.
        executeUpdate(t, blobSQLStatements[1]);
        executeUpdate(t, blobSQLStatements[2]);
        executeUpdate(t, blobSQLStatements[4]);
        executeUpdate(t, blobSQLStatements[8]);

        // All four copies read and write through this single connection taken from the
        // transaction.
        final Connection dbc = t.getConnection();

        String queryAclStr = "select ACLNUM,NAME,PROPS from " +
                                orig_acl_name;
        String insertAclStr =
            "insert into " + aclTableName +
                " (ACLNUM,NAME,PROPS) values (?,?,?)";

        Statement aclLongTableStatement = null;
        ResultSet aclSet = null;
        PreparedStatement aclInsertStatement = null;
        int numAcls = 0;
        try {
        aclLongTableStatement = dbc.createStatement();
        aclSet = aclLongTableStatement.executeQuery(queryAclStr);
        aclInsertStatement = dbc.prepareStatement(insertAclStr);

        // Each row is inserted with its own executeUpdate. For 3 ACLs this runs three inserts and
        // numAcls ends at 3; the count is printed only when it is non-zero.
        while (aclSet.next()) {
            setLongValue(aclInsertStatement, 1, getLongValue(aclSet, 1));
            aclInsertStatement.setString(2, aclSet.getString(2));
            aclInsertStatement.setBytes(3, getBlobValue(aclSet, 3));
            aclInsertStatement.executeUpdate();
            numAcls++;
        }
        } finally {
            // Runs in finally so the result set, query statement and insert statement are released
            // even if a read or insert throws; the exception still propagates, and the old tables
            // are then not dropped.
            closeCopyResources(aclSet, aclLongTableStatement, aclInsertStatement);
        }
        if (numAcls>0) System.out.println(" migrating " + numAcls + " access control list(s) ...");

        final String queryQueueStr = "select DESTNUM,NAME,ACLID,PROPERTIES from " +
                            orig_queue_name;
        final String insertQueueStr =
            "insert into " + queueTableName +
                " (DESTNUM,NAME,ACLID,PROPERTIES) values (?,?,?,?)";

        Statement queueLongTableStatement = null;
        ResultSet queueSet = null;
        PreparedStatement queueInsertStatement = null;
        int numQueues = 0;
        try {
        queueLongTableStatement = dbc.createStatement();
        queueSet = queueLongTableStatement.executeQuery(queryQueueStr);
        queueInsertStatement = dbc.prepareStatement(insertQueueStr);

        while (queueSet.next()) {
            setLongValue(queueInsertStatement, 1, getLongValue(queueSet, 1));
            queueInsertStatement.setString(2, queueSet.getString(2));
            setLongValue(queueInsertStatement, 3, getLongValue(queueSet, 3));
            queueInsertStatement.setBytes(4, getBlobValue(queueSet, 4));
            queueInsertStatement.executeUpdate();
            numQueues++;
        }
        } finally {
            closeCopyResources(queueSet, queueLongTableStatement, queueInsertStatement);
        }
        if (numQueues>0) System.out.println(" migrating " + numQueues + " queue(s) ...");

        final String queryTopicStr = "select DESTNUM,NAME,ACLID,PROPERTIES from " 
+
                                    orig_topic_name;
        final String insertTopicStr =
            "insert into " + topicTableName +
                " (DESTNUM,NAME,ACLID,PROPERTIES) values (?,?,?,?)";

        Statement topicLongTableStatement = null;
        ResultSet topicSet = null;
        PreparedStatement topicInsertStatement = null;
        int numTopics = 0;
        try {
        topicLongTableStatement = dbc.createStatement();
        topicSet = topicLongTableStatement.executeQuery(queryTopicStr);
        topicInsertStatement = dbc.prepareStatement(insertTopicStr);

        while (topicSet.next()) {
            setLongValue(topicInsertStatement, 1, getLongValue(topicSet, 1));
            topicInsertStatement.setString(2, topicSet.getString(2));
            setLongValue(topicInsertStatement, 3, getLongValue(topicSet, 3));
            topicInsertStatement.setBytes(4, getBlobValue(topicSet, 4));
            topicInsertStatement.executeUpdate();
            numTopics++;
        }
        } finally {
            closeCopyResources(topicSet, topicLongTableStatement, topicInsertStatement);
        }
        if (numTopics>0) System.out.println(" migrating " + 
numTopics + " topic(s) ...");

        String queryPrinStr = "select USERNUM,NAME,ISUSER,PROPS from "+orig_prin_name;
        String insertPrinStr = "insert into "+prinTableName+" (USERNUM,NAME,ISUSER,PROPS) values (?,?,?,?)";
        Statement prinLongTableStatement = null;
        ResultSet prinSet = null;
        PreparedStatement prinInsertStatement = null;
        int numPrins = 0;
        try {
        prinLongTableStatement = dbc.createStatement();
        prinSet = prinLongTableStatement.executeQuery(queryPrinStr);
        prinInsertStatement = dbc.prepareStatement(insertPrinStr);
        while (prinSet.next()) {
            setLongValue(prinInsertStatement, 1, getLongValue(prinSet, 1));
            prinInsertStatement.setString(2, prinSet.getString(2));
            // ISUSER is copied through the long accessors, matching its NUMBER(1) column, not
            // through the boolean ones.
            setLongValue(prinInsertStatement, 3, getLongValue(prinSet, 3));
            prinInsertStatement.setBytes(4, getBlobValue(prinSet, 4));
            prinInsertStatement.executeUpdate();
            numPrins++;
        }
        } finally {
            closeCopyResources(prinSet, prinLongTableStatement, prinInsertStatement);
        }
        if (numPrins>0) System.out.println(" migrating " + numPrins + " principal(s) ...");

        // The queue and topic copies are dropped with cascade constraints, which also removes
        // foreign keys that other tables still hold on them. The ACL copy is dropped last, after
        // the old queue and topic tables whose ACLID columns referenced it are gone.
        String cascade = " cascade constraints";
        executeUpdate(t, "drop table " + orig_queue_name + cascade);
        executeUpdate(t, "drop table " + orig_topic_name + cascade);
        executeUpdate(t, "drop table " + orig_prin_name);
        executeUpdate(t, "drop table " + orig_acl_name);
        // Reached only when every rename, create, copy and drop above has succeeded.
        _migrated = true;
    }

    /**
     * Adds DELAY and PERSIST columns to the queue-message and topic-message tables (indexes 3 and
     * 5). It then runs the inherited syncQ1_3, syncT1_3 and update1_3destProps steps, in that
     * order, on the same transaction. Existing rows get NULL in the new columns, which the create
     * statements for tables 3 and 5 in SQLCreateStatements also allow.
     */
    protected void migrate1_3Tables(final SQLTransaction t)
            throws SQLException, StoreException {
        String alter = "alter table " + _sqlHelper.getTableName(3) + " add " +
                       "(DELAY NUMBER(19),PERSIST NUMBER(1))";
        executeUpdate(t, alter);
        alter = "alter table "+ _sqlHelper.getTableName(5) + " add " +
                "(DELAY NUMBER(19),PERSIST NUMBER(1))";
        executeUpdate(t, alter);
        syncQ1_3(t);
        syncT1_3(t);
        update1_3destProps(t);
    }

    /**
     * Classifies an exception by its vendor error code: each listed code returns true, and every
     * other code, including 0, returns false. Only this exception's own code is checked, not those
     * of chained exceptions.
     */
    public boolean isFatalException(SQLException exception) {
        int errCode = exception.getErrorCode();
        switch (errCode) {
        case 12571:
        case 1012:
        case 1033:
        case 1034:
        case 1089:
        case 1092:
        case 3113:
        case 3114:
        case 12203:
        case 12500:
        case 28:
        case 1041:
        case 17002:
        case 17008:
        case 600:
        return true;
        default:
            return false;
        }
    }

    /**
     * Left empty, so connections keep the driver's defaults and no per-connection statement runs.
     */
    public void initializeConnection(Connection con) throws SQLException {    }

    /**
     * Set per instance, so a new ORAsql starts unmigrated; only migrateBlobTables reads or sets
     * it.
     */
    private boolean _migrated = false;
}
