/*
 * Supplies the table layouts, JDBC type mapping, connection-pool setup, schema migrations and
 * shutdown handling for one SQL backend of the message store, with every table name taken from
 * _sqlHelper by index 0–13. SQLCreateStatements starts from the full layout in
 * testSQLCreateStatements and swaps in looser versions of some tables, and createStore runs the
 * result in index order on a transaction's connection. initSQLStore and shutdown both read
 * msgsvc.jdbc.* properties: the first builds a pooled SQLDataSource, the second reconnects with a
 * shutdown URL. moveDeprecated1_2Tables copies rows from four older tables into TMP_ tables and
 * then drops the old ones, while migrate1_3Tables adds DELAY and PERSIST columns before running
 * the inherited sync steps.
 */
package com.syrorio.jms.store.sql;

import com.syrorio.jms.store.StoreException;
import com.syrorio.jms.store.pool.JMQConnectionPoolDataSource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * SQL statements for CLOUD database.
 */
public final class CLOUDsql extends SQLMigrationBase implements DBInfo {

    /**
     * Builds the strict layout, with NOT NULL columns and foreign keys between tables. The array
     * is sized by nTables() but only indices 0–13 are filled, so the helper must report at least
     * 14 tables. Array order is creation order, so a referenced table must come before the table
     * that references it.
     */
    private String[] testSQLCreateStatements() {
        _sqlHelper.getSQL(0);

        String[] stmts = new String[_sqlHelper.nTables()];
        stmts[0] = "create table "+ _sqlHelper.getTableName(0) +
            "(KEYNAME    VARCHAR(64)," +
            " VALUE      VARCHAR(128))";

          stmts[1] =  "create table "+ _sqlHelper.getTableName(1) +
            "(ACLNUM     LONGINT CONSTRAINT pk_ACLNUM PRIMARY KEY," +
            " NAME       VARCHAR(64) NULL," +
            " PROPS      LONG VARBINARY NOT NULL)";

          // The queue destination table references the ACL table's primary key, so table 1 has to
          // be created before this one and before table 4.
          stmts[2] = "create table "+_sqlHelper.getTableName(2) +
            "(DESTNUM    LONGINT CONSTRAINT pk_QUEUEID PRIMARY KEY," +
            " NAME       VARCHAR(254) NOT NULL," +
            " ACLID      LONGINT NOT NULL REFERENCES " + _sqlHelper.getTableName(1) + "," +
            " PROPERTIES LONG VARBINARY NOT NULL)";

          // Queue message rows reference table 2, which ties each message to an existing queue
          // destination.
          stmts[3] = "create table "+_sqlHelper.getTableName(3)+
            "(MSGNUM     LONGINT CONSTRAINT pk_QUEUEMSGS PRIMARY KEY," +
            " PRIO       SMALLINT NOT NULL," +
            " TSTAMP     LONGINT NOT NULL," +
            " EXPIRY     LONGINT NOT NULL," +
            " DELAY      LONGINT NOT NULL," +
            " PERSIST    BOOLEAN NOT NULL," +
            " DESTNUM    LONGINT NOT NULL REFERENCES " + _sqlHelper.getTableName(2) + "," +
            " BODY       LONG VARBINARY NOT NULL)";

          stmts[4] = "create table "+_sqlHelper.getTableName(4)+
            "(DESTNUM    LONGINT CONSTRAINT pk_TOPICID PRIMARY KEY," +
            " NAME       VARCHAR(254) NOT NULL," +
            " ACLID      LONGINT NOT NULL REFERENCES " + _sqlHelper.getTableName(1) + "," +
            " PROPERTIES LONG VARBINARY NOT NULL)";

          stmts[5] = "create table "+_sqlHelper.getTableName(5)+
            "(MSGNUM     LONGINT CONSTRAINT pk_TOPICMSGS PRIMARY KEY," +
            " PRIO       SMALLINT NOT NULL," +
            " TSTAMP     LONGINT NOT NULL," +
            " EXPIRY     LONGINT NOT NULL," +
            " DELAY      LONGINT NOT NULL," +
            " PERSIST    BOOLEAN NOT NULL," +
            " DESTNUM    LONGINT NOT NULL REFERENCES " + _sqlHelper.getTableName(4) + "," +
            " BODY       LONG VARBINARY NOT NULL)";

          // Keyed by CNUM, and MSGIDS may be NULL because it lacks a NOT NULL constraint.
          stmts[6] =  "create table "+_sqlHelper.getTableName(6)+
            "(CNUM       LONGINT CONSTRAINT pk_ACKCNUM PRIMARY KEY," +
            " BASE       LONGINT NOT NULL," +
            " MSGIDS     LONG VARBINARY)";

          stmts[7] = "create table "+_sqlHelper.getTableName(7)+
            "(TOPICS     VARCHAR(254) NOT NULL," +
            " CLIENTID   VARCHAR(128) NOT NULL,"+
            " NAME       VARCHAR(128) NOT NULL,"+
            " CLIENTNUM  LONGINT NOT NULL CONSTRAINT pk_CLIENTNUM"+
            " PRIMARY KEY, "+
            " NOLOCAL    BOOLEAN NOT NULL,"+
            " TRANS      BOOLEAN NOT NULL,"+
            " SELECTOR   LONG VARBINARY NULL)";

          // The primary key is NAME, not USERNUM, so USERNUM may repeat or be NULL.
          stmts[8] = "create table "+_sqlHelper.getTableName(8)+
            "(USERNUM    LONGINT,"+
            " NAME       VARCHAR(128) CONSTRAINT pk_PRIN_NAME PRIMARY KEY," +
            " ISUSER     BOOLEAN NOT NULL,"+
            " PROPS      LONG VARBINARY NULL)";

          // Has no key or constraint, so the same GROUPNUM/USERNUM pair can be stored more than
          // once.
          stmts[9] = "create table "+_sqlHelper.getTableName(9)+
            "(GROUPNUM   LONGINT NOT NULL,"+
            " USERNUM    LONGINT NOT NULL)";

          stmts[10] = "create table "+_sqlHelper.getTableName(10)+
            "(NUM        LONGINT CONSTRAINT pk_XAPADNUM PRIMARY KEY,"+
            " XID        LONG VARBINARY NOT NULL,"+
            " DATA       LONG VARBINARY)";

          stmts[11] = "create table "+_sqlHelper.getTableName(11)+
            "(ID         LONGINT CONSTRAINT _pk_QCID PRIMARY KEY,"+
            " MSGHI      LONGINT NOT NULL,"+
            " DATA       LONG VARBINARY NOT NULL)";

          stmts[12] = "create table "+_sqlHelper.getTableName(12)+
            "(ID         LONGINT CONSTRAINT _pk_TCID PRIMARY KEY,"+
            " MSGHI      LONGINT NOT NULL,"+
            " DATA       LONG VARBINARY NOT NULL)";

          stmts[13] = "create table "+_sqlHelper.getTableName(13)+
            "(NAME      VARCHAR(254) CONSTRAINT _pk_RID PRIMARY KEY,"+
            " DATA      LONG VARBINARY NOT NULL)";

          return stmts;
    }

    /**
     * Returns the layout that createStore actually uses. It takes the strict array and replaces
     * entries 3, 5, 6, 11 and 12 with versions that keep only the primary key, with no NOT NULL or
     * REFERENCES, so message rows are not tied to destination rows. The other entries, including
     * the ACL references from tables 2 and 4, keep the strict form.
     */
    protected final String[] SQLCreateStatements() {

        _sqlHelper.getSQL(0);

        String[] stmts = testSQLCreateStatements();
        // The constraint name differs from the strict version (pk_QUEUEMSGNUM instead of
        // pk_QUEUEMSGS), and the same holds for the topic message table below.
        stmts[3] = "create table "+_sqlHelper.getTableName(3)+
            "(MSGNUM  LONGINT CONSTRAINT pk_QUEUEMSGNUM PRIMARY KEY,"+
            " PRIO    SMALLINT,"+
            " TSTAMP  LONGINT,"+
            " EXPIRY  LONGINT,"+
            " DELAY   LONGINT,"+
            " PERSIST BOOLEAN,"+
            " DESTNUM LONGINT,"+
            " BODY    LONG VARBINARY)";
          stmts[5] = "create table "+_sqlHelper.getTableName(5)+
            "(MSGNUM  LONGINT CONSTRAINT pk_TOPICMSGNUM PRIMARY KEY,"+
            " PRIO    SMALLINT,"+
            " TSTAMP  LONGINT,"+
            " EXPIRY  LONGINT,"+
            " DELAY   LONGINT,"+
            " PERSIST BOOLEAN,"+
            " DESTNUM LONGINT,"+
            " BODY    LONG VARBINARY)";
        stmts[6] =  "create table "+_sqlHelper.getTableName(6)+
            "(CNUM       LONGINT CONSTRAINT pk_ACKCNUM PRIMARY KEY,"+
            " BASE       LONGINT,"+
            " MSGIDS     LONG VARBINARY)";
          stmts[11] = "create table "+_sqlHelper.getTableName(11)+
            "(ID       LONGINT CONSTRAINT _pk_QCID PRIMARY KEY,"+
            " MSGHI    LONGINT,"+
            " DATA     LONG VARBINARY)";
          stmts[12] = "create table "+_sqlHelper.getTableName(12)+
            "(ID       LONGINT CONSTRAINT _pk_TCID PRIMARY KEY,"+
            " MSGHI    LONGINT,"+
            " DATA     LONG VARBINARY)";

        return stmts;
    }

    /**
     * The migration copy loops read and write columns through these hooks rather than calling
     * ResultSet or PreparedStatement directly. Under JDBC, getBoolean turns SQL NULL into false,
     * while getBytes returns null.
     */
    protected boolean getBooleanValue(ResultSet r, int col) throws SQLException {
        return r.getBoolean(col);
    }

    protected void setBooleanValue(PreparedStatement s, int col, boolean val)
        throws SQLException {
        s.setBoolean(col, val);
    }

    protected byte[] getBytesValue(ResultSet r, int col) throws SQLException {
        return r.getBytes(col);
    }

    /**
     * Do any initialization required for this particular store
     * implementation.
     */
    protected SQLDataSource initSQLStore(Properties props) throws StoreException {

        // All six properties are required, and each missing one ends the method with a
        // StoreException before any driver or pool object is created.
        String url = props.getProperty("msgsvc.jdbc.url");
        if (null == url)
            throw new StoreException("msgsvc.jdbc.url is missing from properties file");

        String user = props.getProperty("msgsvc.jdbc.user");
        if (null == user)
            throw new StoreException("msgsvc.jdbc.user is missing from properties file");

        String password = props.getProperty("msgsvc.jdbc.password");
        if (null == password)
            throw new StoreException("msgsvc.jdbc.password is missing from properties file");

        String classname = props.getProperty("msgsvc.jdbc.driver");
        if (null == classname)
            throw new StoreException("msgsvc.jdbc.driver is missing from properties file");

        // Both sizes start at 0 but are overwritten by parsing, since a missing value throws
        // instead of keeping the default.
        String minString, maxString;
        int minSize = 0, maxSize = 0;

        minString = props.getProperty("msgsvc.jdbc.minpoolsize");
        if (null == minString) {
            throw new StoreException("msgsvc.jdbc.minpoolsize is missing from properties file");
        } else {
            try { 
                minSize = Integer.parseInt(minString);
                // A negative size is sent down the same catch path as unparsable text, so "-1" and
                // "abc" both give the illegal-value message.
                if (minSize < 0) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                throw new StoreException(
                    "msgsvc.jdbc.minpoolsize has illegal value in properties file: " + minString);
            }
        }

        maxString = props.getProperty("msgsvc.jdbc.maxpoolsize");
        if (null == maxString) {
            throw new StoreException("msgsvc.jdbc.maxpoolsize is missing from properties file");
        } else {
            try { 
                maxSize = Integer.parseInt(maxString);
                // The maximum is checked against the already-parsed minimum, so minpoolsize 5 with
                // maxpoolsize 3 is rejected, while 0 and 0 is accepted.
                if (maxSize < 0 || maxSize < minSize) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                throw new StoreException(
                    "msgsvc.jdbc.maxpoolsize has illegal value in properties file: " + maxString);
            }
        }

        SQLDataSource ds=null;
        try {
            // The driver class, URL and credentials go into a connection factory, which is wrapped
            // in a pool data source that receives this object, and that in turn is wrapped in
            // SQLDataSource with the pool bounds.
            SQLConnectionFactory factory = 
                new SQLConnectionFactory(classname, url, user, password);
            JMQConnectionPoolDataSource src =
                new JMQConnectionPoolDataSource(this, factory);
            ds = new SQLDataSource(src, this, minSize, maxSize);
        } catch (Exception ex) {
            // For a SQLException, the messages of the chained exceptions are printed to standard
            // output before the original is wrapped and thrown.
            if (ex instanceof SQLException) {
                // print at most 10 chained exceptions
                int i = 10;
                SQLException sqle = (SQLException)ex;
                // getNextException is called before the first print, so the head exception's own
                // message is not printed here. The counter stops after 10 chained messages even if
                // the chain is longer.
                while (i-- > 0) {
                    sqle = sqle.getNextException();
                    if (sqle == null) break;
                    System.out.println(sqle.getMessage());
                }
            }
            throw new StoreException(ex);
        }
        return ds;
    }

    /**
     * Create a new empty store.
     */
    protected void createStore(SQLTransaction t) throws SQLException {

        // A failing statement throws at once, so the tables after it in the array are not created.
        String[] stmts = SQLCreateStatements();

        // Statements run in array order, which creation needs because tables 2 and 4 reference
        // table 1.
        Connection c = t.getConnection();
        for (int i = 0; i < stmts.length; i++) {
            executeUpdate(c, stmts[i]);
        }
    }

    /**
     * Recreates the table at index 6 with per-client CLIENTNUM/UNACK/MSGNUM columns, a different
     * shape from the CNUM/BASE/MSGIDS layout in the create arrays. It also creates TOPIC_M_ACKS,
     * whose name is built from the getSQL(0) prefix rather than taken from the helper's table
     * list.
     */
    protected final void createTopicAckTables(SQLTransaction t)
        throws SQLException, StoreException {

        String prefix = _sqlHelper.getSQL(0);

        String stmt = null;

        stmt = "create table "+_sqlHelper.getTableName(6)+
            " (CLIENTNUM LONGINT NOT NULL,"+
            "UNACK     LONGINT NOT NULL,"+
            "MSGNUM    LONGINT NOT NULL)";

        executeUpdate(t, stmt);

        stmt = "create table "+prefix+"TOPIC_M_ACKS"+
            " (CLIENTNUM     LONGINT NOT NULL,"+
            "UNACK         LONGINT NOT NULL,"+
            "MAXACK        LONGINT NOT NULL,"+
            "MSGIDS        LONG VARBINARY NOT NULL)";

        executeUpdate(t, stmt);

        return;
    }

    /**
     * Moves four tables to new column sets in three phases: create the TMP_ tables, copy each old
     * table row by row, then drop the old tables. Any SQLException in the create or copy phases
     * propagates before the drops, so the old tables are dropped only after all four copies
     * finish. The copied rows stay in tables named prefix+TMP_*.
     */
    protected final void moveDeprecated1_2Tables(SQLTransaction t)
        throws SQLException, StoreException {

        String prefix = _sqlHelper.getSQL(0);

        String q_tmpTableName = prefix+"TMP_QUEUE";
        String t_tmpTableName = prefix+"TMP_TOPIC";
        String t_tmpTackName = prefix+"TMP_TACKS";
        String t_tmpSubName = prefix+"TMP_SUBSC";

        // The old tables are found through the same helper indices as the current layout: 3 and 5
        // for messages, 6 for acks, 7 for subscriptions.
        String q_olddata = _sqlHelper.getTableName(3);
        String t_olddata = _sqlHelper.getTableName(5);
        String t_oldacks = _sqlHelper.getTableName(6);
        String t_oldsubs = _sqlHelper.getTableName(7);

        // create tmp tables in new format

        String q_create_tmp = "create table "+q_tmpTableName+" "+
            "(MSGNUM LONGINT CONSTRAINT pk_TMPQUEUEMSGNUM PRIMARY KEY,"+
            "PRIORITY SMALLINT,STORETIME LONGINT,EXPIRATION LONGINT,"+
            "REDELIVERY BOOLEAN,DESTNUM LONGINT,PERSIST BOOLEAN,"+
            " MSGBODY LONG VARBINARY)";

        String t_create_tmp = "create table "+t_tmpTableName+" "+
            "(MSGNUM LONGINT CONSTRAINT pk_TMPTOPICMSGNUM PRIMARY KEY,"+
            "PRIORITY SMALLINT,EXPIRATION LONGINT,STORETIME LONGINT,"+
            "DESTNUM LONGINT,PERSIST BOOLEAN,MSGBODY LONG VARBINARY)";

        String t_acks_create_tmp = "create table "+t_tmpTackName+
            "(CLIENTNUM LONGINT,UNACK LONGINT,MSGNUM LONGINT)";

        String t_subs_create_tmp = "create table "+t_tmpSubName+" "+
            "(TOPICS VARCHAR(254),CLIENTID VARCHAR(128),NAME VARCHAR(128),"+
            " CLIENTNUM LONGINT CONSTRAINT pk_TMPCLIENTNUM PRIMARY KEY, "+
            " NOLOCAL BOOLEAN,WILDCARD BOOLEAN,SELECTOR LONG VARBINARY)";

        // All four target tables must exist before any copy starts, because each copy prepares its
        // insert against one of them.
        executeUpdate(t, q_create_tmp);
        executeUpdate(t, t_create_tmp);
        executeUpdate(t, t_acks_create_tmp);
        executeUpdate(t, t_subs_create_tmp);

        int msgcount = 0, ackcount = 0, subcount = 0;

        // copy queue data to new table

        String s = "select MSGNUM,PRIORITY,STORETIME,EXPIRATION,REDELIVERY, "+
            "DESTNUM,PERSIST,MSGBODY from "+q_olddata;
        // The select list and the insert column list are in the same order, so result column i is
        // bound to parameter i.
        String in = "insert into "+q_tmpTableName+" (MSGNUM,PRIORITY,"+
            "STORETIME,EXPIRATION,REDELIVERY,DESTNUM,PERSIST,MSGBODY)"+
            " values (?,?,?,?,?,?,?,?)";

        Statement sq = null;
        ResultSet q = null;
        PreparedStatement pq = null;
        Connection c = t.getConnection();

        try {
        sq = c.createStatement();
        q = sq.executeQuery(s);
        pq = c.prepareStatement(in);
        while (q.next()) {
            setLongValue(pq, 1, getLongValue(q, 1));
            // Priority is read as a short and bound with setInt, and under JDBC a NULL priority
            // reads as 0 and is stored as 0.
            pq.setInt   (2, q.getShort(2));
            setLongValue(pq, 3, getLongValue(q, 3));
            setLongValue(pq, 4, getLongValue(q, 4));
            setBooleanValue(pq, 5, getBooleanValue(q, 5));
            setLongValue(pq, 6, getLongValue(q, 6));
            setBooleanValue(pq, 7, getBooleanValue(q, 7));
            pq.setBytes (8, getBytesValue(q, 8));

            pq.executeUpdate();
            msgcount++;
        }
        } finally {
        // Runs in finally, so the result set and both statements are handed to closeCopyResources
        // even when a row fails to insert.
        closeCopyResources(q, sq, pq);
        }

        // copy topics to new table

        s = "select MSGNUM,PRIORITY,EXPIRATION,STORETIME, "+
            "DESTNUM,PERSIST,MSGBODY from "+t_olddata;
        in = "insert into "+t_tmpTableName+" (MSGNUM,PRIORITY,"+
            "EXPIRATION,STORETIME,DESTNUM,PERSIST,MSGBODY)"+
            " values (?,?,?,?,?,?,?)";

        Statement st = null;
        ResultSet t_rs = null;
        PreparedStatement in_t = null;

        try {
        st = c.createStatement();
        t_rs = st.executeQuery(s);
        in_t = c.prepareStatement(in);
        // The old topic table has no REDELIVERY column, so each row has seven values. Topic rows
        // are added to the same msgcount as queue rows.
        while (t_rs.next()) {
            setLongValue(in_t, 1, getLongValue(t_rs, 1));
            in_t.setInt   (2, t_rs.getShort(2));
            setLongValue(in_t, 3, getLongValue(t_rs, 3));
            setLongValue(in_t, 4, getLongValue(t_rs, 4));
            setLongValue(in_t, 5, getLongValue(t_rs, 5));
            setBooleanValue(in_t, 6, getBooleanValue(t_rs, 6));
            in_t.setBytes (7, getBytesValue(t_rs, 7));
            in_t.executeUpdate();
            msgcount++;
        }
        } finally {
        closeCopyResources(t_rs, st, in_t);
        }

        // copy acks to new table

        s = "select CLIENTNUM,UNACK,MSGNUM from "+t_oldacks;
        in = "insert into "+t_tmpTackName+" "+
            "(CLIENTNUM,UNACK,MSGNUM)"+
            " values (?,?,?)";

        Statement in_a = null;
        ResultSet a_rs = null;
        PreparedStatement at = null;

        try {
        in_a = c.createStatement();
        a_rs = in_a.executeQuery(s);
        at = c.prepareStatement(in);
        // Each ack row's three long columns are copied one to one, with no change.
        while (a_rs.next()) {
            setLongValue(at, 1, getLongValue(a_rs, 1));
            setLongValue(at, 2, getLongValue(a_rs, 2));
            setLongValue(at, 3, getLongValue(a_rs, 3));
            at.executeUpdate();
            ackcount++;
        }
        } finally {
        closeCopyResources(a_rs, in_a, at);
        }

        // copy subscriptions to new table

        s = "select TOPICS,CLIENTNUM,CLIENTID,NAME,NOLOCAL,SELECTOR from "+t_oldsubs;
        in = "insert into "+t_tmpSubName+" (TOPICS,CLIENTNUM,"+
            "CLIENTID,NAME,NOLOCAL,SELECTOR) values (?,?,?,?,?,?)";

        Statement in_s = null;
        ResultSet subrs = null;
        PreparedStatement subs = null;

        try {
        in_s = c.createStatement();
        subrs = in_s.executeQuery(s);
        subs = c.prepareStatement(in);
        // The insert leaves out the WILDCARD column of the temporary subscription table, so copied
        // rows get NULL there.
        while (subrs.next()) {

            subs.setString(1, subrs.getString(1));
            setLongValue(subs, 2, getLongValue(subrs, 2));
            subs.setString(3, subrs.getString(3));
            subs.setString(4, subrs.getString(4));
            setBooleanValue(subs, 5, getBooleanValue(subrs, 5));
            // The selector bytes are decoded and re-encoded with the platform default charset
            // before they are stored. A NULL selector stays NULL.
            byte[] sel = getBytesValue(subrs, 6);
            subs.setBytes (6, sel == null ? null : (new String(sel)).getBytes());

            subs.executeUpdate();
            subcount++;
        }
        } finally {
        closeCopyResources(subrs, in_s, subs);
        }

        // The drops come last, after every copy's finally block has closed its resources.
        executeUpdate(t, "drop table "+q_olddata);
        executeUpdate(t, "drop table "+t_olddata);
        executeUpdate(t, "drop table "+t_oldacks);
        executeUpdate(t, "drop table "+t_oldsubs);
        return;
    }

    /**
     * Adds DELAY and PERSIST to the queue and topic message tables (indices 3 and 5). The ALTERs
     * run before syncQ1_3, syncT1_3 and update1_3destProps, so those steps run with the new
     * columns in place. A failing ALTER throws before any of the three calls.
     */
    protected void migrate1_3Tables(SQLTransaction t) throws SQLException, StoreException {
        String [] q = new String[] {
            "alter table "+_sqlHelper.getTableName(3)+" add column DELAY LONGINT",
            "alter table "+_sqlHelper.getTableName(3)+" add column PERSIST BOOLEAN",
            "alter table "+_sqlHelper.getTableName(5)+" add column DELAY LONGINT",
            "alter table "+_sqlHelper.getTableName(5)+" add column PERSIST BOOLEAN"
        };

        for (int I=0; I<q.length; I++) {
            executeUpdate(t, q[I]);
        }
        syncQ1_3(t);
        syncT1_3(t);
        update1_3destProps(t);
    }

    /**
     * The switch has no cases, so every error code falls through to false and no SQLException
     * counts as fatal here.
     */
    public boolean isFatalException(SQLException e) {
        switch (e.getErrorCode()) {
        }
        return false;
    }

    /**
     * No per-connection setup is done for this backend, so a pooled connection is used as the
     * driver returns it.
     */
    public void initializeConnection(Connection con) throws SQLException {}

    /**
     * Checks the same four connection properties as initSQLStore, but not the pool sizes, then
     * builds a shutdown URL from the configured one. For example, "jdbc:db:store;create=true;a=1"
     * with user u and password p becomes "jdbc:db:store;a=1;shutdown=true;user=u;password=p".
     */
    public void shutdown(Properties props) throws StoreException {

        String url = props.getProperty("msgsvc.jdbc.url");
        if (null == url)
            throw new StoreException("msgsvc.jdbc.url is missing from properties file");

        String user = props.getProperty("msgsvc.jdbc.user");
        if (null == user)
            throw new StoreException("msgsvc.jdbc.user is missing from properties file");

        String password = props.getProperty("msgsvc.jdbc.password");
        if (null == password)
            throw new StoreException("msgsvc.jdbc.password is missing from properties file");

        String classname = props.getProperty("msgsvc.jdbc.driver");
        if (null == classname)
            throw new StoreException("msgsvc.jdbc.driver is missing from properties file");

        String create = ";create=true";
        String tmpurl = url;

        int clen = create.length();
        // The search is case-insensitive, but the cut is made on the original url at the index
        // found. Only the first ";create=true" is removed, and text after it is joined back on.
        int cindex = url.toLowerCase().indexOf(create);
        if (cindex != -1) {
            tmpurl = url.substring(0, cindex);
            if (url.length() > cindex+clen) {
                tmpurl += url.substring(cindex+clen);
            }
        }

        String shutdown = tmpurl+";shutdown=true";
        // An empty user or password is left out of the URL rather than sent as an empty value.
        if (user.length() > 0)
            shutdown += ";user="+user;
        if (password.length() > 0)
            shutdown += ";password="+password;

        try {
            // Loading and instantiating the driver class makes it available to DriverManager
            // before the lookup below. Any failure here becomes a StoreException carrying the
            // cause's message.
            Class.forName(classname).newInstance();
        } catch (Exception e) {
            throw new StoreException("can't get JDBC driver: "+e.getMessage());
        }

        /*
         * Shutting down an embedded database or network
         * server is odd.  It causes DriverManager.getConnection
         * to throw SQLException
         */

         try {
             // The driver is looked up with the original url, not the shutdown URL. If no
             // registered driver accepts that url, getDriver throws, and that becomes a
             // StoreException. Only the SQLException from the shutdown connection itself is
             // swallowed.
             java.sql.Driver driver = DriverManager.getDriver(url);
             if (driver != null) {
                 try {
                     DriverManager.getConnection(shutdown);
                 } catch (SQLException ex) { /* ignore */ }
             }
         } catch (SQLException e) {
             throw new StoreException(e.getMessage());
         }
    }
}
