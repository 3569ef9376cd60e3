/*
 * Defines the database-specific SQL layer for a JDBC-backed message store: the create-table
 * statements for its tables, JDBC read/write hooks for booleans and byte arrays, and the pooled
 * data source built from msgsvc.jdbc.* properties. createStore runs the create statements in array
 * order inside a caller's transaction. The two migration methods rebuild older table layouts: one
 * copies rows through temporary tables and drops the old ones, the other adds columns and hands
 * off to follow-up sync steps. Every new pooled connection is prepared by initializeConnection,
 * which caps text transfer size at _maxMsgSize and commits.
 */
package com.syrorio.jms.store.sql;

import com.syrorio.jms.store.StoreException;
import com.syrorio.jms.store.pool.JMQConnectionPoolDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 *  ASAsql is the SQL plugin for Sybase Adaptive Server Anywhere databases
 */



public final class ASAsql extends SQLMigrationBase implements DBInfo  {

    /**
     * Builds the constrained variant of the schema, with NOT NULL columns and cascading foreign
     * keys. SQLCreateStatements then relaxes some of its entries.
     */
    private String [] testSQLCreateStatements() {
        _sqlHelper.getSQL(0);
        // The array is sized from the helper but indices 0 through 13 are filled directly, so
        // nTables() must return at least 14 or the assignments throw
        // ArrayIndexOutOfBoundsException.
        String sql[] = new String[_sqlHelper.nTables()];
        
        sql[0]= 
            "create table "+_sqlHelper.getTableName(0) +
            "(KEYNAME    varchar(64)," +
            " VALUE      varchar(128))";
        
        sql[1] = 
            "create table "+_sqlHelper.getTableName(1) +
            "(ACLNUM     bigint PRIMARY KEY," +
            " NAME       varchar(64) NULL," +
            " PROPS      image NOT NULL)";
    
        // Rows here depend on table 1 and are removed with their parent ACL row through ON DELETE
        // CASCADE, so table 1 must be created before this one.
        sql[2] = 
            "create table "+_sqlHelper.getTableName(2) +
            "(DESTNUM    bigint PRIMARY KEY," +
            " NAME       varchar(254) NOT NULL," +
            " ACLID      bigint NOT NULL REFERENCES " +  _sqlHelper.getTableName(1) + " ON DELETE CASCADE," +
            " PROPERTIES image NOT NULL)";
        
        // Each message row references a row of table 2 through DESTNUM, so deleting that
        // destination deletes its messages.
        sql[3] = 
            "create table "+_sqlHelper.getTableName(3)+
            "(MSGNUM     bigint PRIMARY KEY," +
            " PRIO       smallint NOT NULL," +
            " TSTAMP     bigint NOT NULL," +
            " EXPIRY     bigint NOT NULL," +
            " DELAY      bigint NOT NULL," +
            " PERSIST    bit NOT NULL," +
            " DESTNUM    bigint NOT NULL REFERENCES "+ _sqlHelper.getTableName(2)+" ON DELETE CASCADE," +
            " BODY       image NOT NULL)";
        
        // Has the same layout as table 2, but table 5 references this table rather than table 2.
        sql[4] = 
            "create table "+_sqlHelper.getTableName(4) +
            "(DESTNUM    bigint PRIMARY KEY," +
            " NAME       varchar(254) NOT NULL," +
            " ACLID      bigint NOT NULL REFERENCES " +  _sqlHelper.getTableName(1) + " ON DELETE CASCADE," +
            " PROPERTIES image NOT NULL)";
        
        sql[5] = 
            "create table "+_sqlHelper.getTableName(5) +
            "(MSGNUM     bigint PRIMARY KEY," +
            " PRIO       smallint NOT NULL," +
            " TSTAMP     bigint NOT NULL," +
            " EXPIRY     bigint NOT NULL," +
            " DELAY      bigint NOT NULL," +
            " PERSIST    bit NOT NULL," +
            " DESTNUM    bigint NOT NULL REFERENCES "+ _sqlHelper.getTableName(4)+" ON DELETE CASCADE," +
            " BODY       image NOT NULL)";
            
        sql[6] = 
            "create table "+_sqlHelper.getTableName(6) +
            "(CNUM       bigint PRIMARY KEY," +
            " BASE       bigint NOT NULL," +
            " MSGIDS     image NULL)";
        
        sql[7] = 
            "create table "+_sqlHelper.getTableName(7) +
            "(TOPICS     varchar(254) NOT NULL," +
            " CLIENTID   varchar(128) NOT NULL," +
            " NAME       varchar(128) NOT NULL," +
            " CLIENTNUM  bigint NOT NULL PRIMARY KEY, " +           
            " NOLOCAL    bit NOT NULL," +
            " TRANS      bit NOT NULL," +
            " SELECTOR   image NULL)";
     
        sql[8] = 
            "create table "+_sqlHelper.getTableName(8) +
            "(USERNUM    bigint NULL,"+
            " NAME       varchar(128) PRIMARY KEY, " +
            " ISUSER     bit NOT NULL," +
            " PROPS      image NULL)";
     
        sql[9] = 
            "create table "+_sqlHelper.getTableName(9) +
            "(GROUPNUM   bigint NOT NULL,"+
            " USERNUM    bigint NOT NULL)";
      
        sql[10] = 
            "create table "+_sqlHelper.getTableName(10) +
            "(NUM        bigint PRIMARY KEY," +
            " XID        image NOT NULL,"+
            " DATA       image)";
      
        sql[11] = 
            "create table "+_sqlHelper.getTableName(11) +
            "(ID         bigint PRIMARY KEY," +
            " MSGHI      bigint NOT NULL,"+
            " DATA       image NOT NULL)";
      
        sql[12] = 
            "create table "+_sqlHelper.getTableName(12) +
            "(ID         bigint PRIMARY KEY," +
            " MSGHI      bigint NOT NULL,"+
            " DATA       image NOT NULL)";

        sql[13] = 
            "create table "+_sqlHelper.getTableName(13) +
            "(NAME      varchar(254) PRIMARY KEY,"+
            " DATA      image NOT NULL)";
            
        return sql;
    }
    
    /**
     * get array of create table statements
     */
    protected final String [] SQLCreateStatements() {

        _sqlHelper.getSQL(0);
        // Starts from the constrained schema and replaces entries 3, 5, 6, 11 and 12 with versions
        // that drop NOT NULL and the DESTNUM foreign keys. Tables 2 and 4 still reference table 1,
        // so the array order still matters when createStore runs it.
        String sql [] = testSQLCreateStatements();
        
        sql[3] =  
            "create table "+_sqlHelper.getTableName(3)+
            "(MSGNUM  bigint PRIMARY KEY," +
            " PRIO    smallint," +
            " TSTAMP  bigint," +
            " EXPIRY  bigint," +
            " DELAY   bigint," +
            " PERSIST bit,"+
            " DESTNUM bigint," +
            " BODY    image)";
        
        sql[5] = 
            "create table "+_sqlHelper.getTableName(5) +
            "(MSGNUM  bigint PRIMARY KEY," +
            " PRIO    smallint," +
            " TSTAMP  bigint," +
            " EXPIRY  bigint," +
            " DELAY   bigint," +
            " PERSIST bit," +
            " DESTNUM bigint," +
            " BODY    image)";
            
        sql[6] =  
            "create table "+ _sqlHelper.getTableName(6) +
            "(CNUM       bigint PRIMARY KEY," +
            " BASE       bigint," +
            " MSGIDS     image NULL)";
        
        sql[11] = 
            "create table "+_sqlHelper.getTableName(11) +
            "(ID       bigint PRIMARY KEY," +
            " MSGHI    bigint,"+
            " DATA     image)";
      
        sql[12] = 
            "create table "+_sqlHelper.getTableName(12) +
            "(ID       bigint PRIMARY KEY," +
            " MSGHI    bigint,"+
            " DATA     image)";
      
        return sql;
        
    }
    
    /**
     * Get boolean value from ResultSet
     */
    protected boolean getBooleanValue(ResultSet rs, int i)
                        throws SQLException {
        // Reads the BIT column as a Java boolean. The copy loops in moveDeprecated1_2Tables go
        // through this hook, not through the ResultSet directly.
        return rs.getBoolean(i); 
    }

    /**
     * Set boolean value on PreparedStatement
     */
    protected void setBooleanValue(
            PreparedStatement pstmt, int i, boolean value) throws SQLException {
        // Pairs with getBooleanValue so a subclass can change how booleans are written without
        // touching the copy code.
        pstmt.setBoolean(i,value); 
    }   
    
    /**
     * get bytes out of ResultSet
     */
    protected byte[] getBytesValue(ResultSet rs, int col)
                            throws SQLException {
        // Returns the raw bytes of an image column, or null when the column is SQL NULL, as JDBC
        // defines for getBytes.
        return rs.getBytes(col);
    }
    
    /**
     * initialize SQLStore using the DataSource methods
     */
    protected SQLDataSource initSQLStore(Properties envp)
                throws StoreException {
        
            
        // All four connection properties are required. The first one missing stops initialization
        // with a StoreException that names it, before any pool sizes are read.
        String URL = envp.getProperty("msgsvc.jdbc.url");
        if ( null == URL) {
            throw (new StoreException(
                    "msgsvc.jdbc.url is missing from properties file"));
        }
        String username = envp.getProperty("msgsvc.jdbc.user");
        if ( null == username) {
            throw (new StoreException(
                    "msgsvc.jdbc.user is missing from properties file"));
        }
        String password = envp.getProperty("msgsvc.jdbc.password");
        if ( null == password) {
            throw (new StoreException(
                    "msgsvc.jdbc.password is missing from properties file"));
        }
        String driver = envp.getProperty("msgsvc.jdbc.driver");
        if ( null == driver) {
            throw (new StoreException(
                "msgsvc.jdbc.driver is missing from properties file"));
        }
            
        int minPoolSize = 0;
        int maxPoolSize = 0;
            
        String str = envp.getProperty("msgsvc.jdbc.minpoolsize");
        int poolSize = 0;
        // The minimum pool size must be present and parse as a non-negative int. For example, "5"
        // gives minPoolSize 5, and both "-1" and "abc" are reported as illegal values.
        if ( null == str ) {
            throw (new StoreException(
                "msgsvc.jdbc.minpoolsize is missing from properties file"));
        }
        try {
            poolSize = Integer.parseInt(str);
            if ( poolSize < 0 ) {
                // A negative size is rethrown as NumberFormatException so that it reaches the same
                // catch and error message as unparsable text.
                throw new NumberFormatException();
            }
            minPoolSize = poolSize;
        } catch(NumberFormatException ne) {
            throw (new StoreException(
                "msgsvc.jdbc.minpoolsize has illegal value in properties file: " + str ));
        }
        str = envp.getProperty("msgsvc.jdbc.maxpoolsize");
        if ( null == str ) {
            throw (new StoreException(
                "msgsvc.jdbc.maxpoolsize is missing from properties file"));
        }
        try {
            poolSize = Integer.parseInt(str);
            // The maximum must be non-negative and at least the minimum. With min 5, a max of "3"
            // is rejected and "5" is accepted, so a fixed-size pool is allowed.
            if ( (poolSize < 0) || (poolSize < minPoolSize )  ) {
                throw new NumberFormatException();
            }
            maxPoolSize = poolSize;
        } catch(NumberFormatException e) {
            throw (new StoreException(
                "msgsvc.jdbc.maxpoolsize has illegal value in properties file: "+str));
        }
        SQLDataSource ds = null;
        try {
             
            // The factory holds the driver and credentials, the pool data source takes this plugin
            // as its database info, and SQLDataSource gets the validated size bounds.
            SQLConnectionFactory factory = new
                        SQLConnectionFactory(driver,URL,username,password);
            JMQConnectionPoolDataSource pooldatasource = new
                JMQConnectionPoolDataSource(this,factory);

            ds = new SQLDataSource(pooldatasource,this,minPoolSize,maxPoolSize);
        
        } catch(Exception e) {
            // For an SQLException, up to ten chained exceptions after the first are printed to
            // standard output. The top exception's own message is carried by the StoreException
            // instead.
            if ( e instanceof SQLException ) {
                SQLException se = (SQLException)e;
                SQLException nse = se;
                int ncount = 10;
                // Because nse moves to getNextException before printing, the loop starts at the
                // second link in the chain and stops after ten links or at the end of the chain.
                while( ncount-- > 0 && nse != null ) {
                    nse = nse.getNextException();
                    if ( nse != null ) {
                        System.out.println(nse.getMessage());
                    }
               } 
            }
            // Any failure while building the factory, pool or data source becomes a
            // StoreException, so callers see only the store's exception type.
            throw new StoreException(e);
        }
        return ds;
    }
    
    /**
     * createStore : create tables in sql database
     * @param tran : SQLTransaction for creating tables
     */
    protected void createStore(SQLTransaction tran)
                throws SQLException {
        // The statements run in array order on the transaction's connection, so a table with a
        // REFERENCES clause must come after the table it references.
        String [] sql = SQLCreateStatements();
        Connection con = tran.getConnection();
        for ( int j = 0; j < sql.length; j++ ) {
            executeUpdate(con,sql[j]); 
        }
    }
    
    
    /**
     * createTopicAckTables : create the topic ack tables,
     *                        prefixed with _sqlHelper.getSQL(0)
     */
    protected final void createTopicAckTables(SQLTransaction tran)
                    throws SQLException, StoreException {
        // Both new table names come from the helper: the first is table 6's name, and the second
        // is the getSQL(0) prefix followed by TOPIC_M_ACKS.
        String create = _sqlHelper.getSQL(0);
        String sql = "create table "+_sqlHelper.getTableName(6) +
             " (CLIENTNUM bigint NOT NULL," +
             "UNACK     bigint NOT NULL," +
             "MSGNUM    bigint NOT NULL)";
        executeUpdate(tran,sql);
        
        // The multi-ack table keeps a CLIENTNUM, an UNACK and a MAXACK value together with a
        // MSGIDS image per row, and none of these columns allows NULL.
        sql = "create table "+create+"TOPIC_M_ACKS" +
         " (CLIENTNUM     bigint NOT NULL," +
     "UNACK         bigint NOT NULL," +
     "MAXACK        bigint NOT NULL," +
     "MSGIDS        image NOT NULL)" ;
     
     executeUpdate(tran,sql);
    }

    /**
     * move the old 1.2 tables into temp tables and drop the old ones.
     * @param l_tran : SQLTransaction of where to create the temp tables
     * @exception SQLException: db error
     * @exception StoreException: policy error
     */
    protected final void moveDeprecated1_2Tables(SQLTransaction l_tran)
                        throws SQLException, StoreException {
        // The prefix names the four TMP_ tables, and the old tables are still reached by their
        // helper names, which the drops at the end use.
        String prefix = _sqlHelper.getSQL(0);
        
        //OLD names of tables
        String oqueue = _sqlHelper.getTableName(3);
        String otopic = _sqlHelper.getTableName(5);
        String otacks = _sqlHelper.getTableName(6);
        String osub = _sqlHelper.getTableName(7);
        
        //NEW temp tables names and creates
        String qcreate = "create table "+prefix+"TMP_QUEUE "+
                             "(MSGNUM bigint PRIMARY KEY,"+
                             "PRIORITY smallint,STORETIME bigint,EXPIRATION bigint,"+
                             "REDELIVERY bit,DESTNUM bigint,PERSIST bit, "+
                             "MSGBODY image)";
        // The topic temp table orders EXPIRATION before STORETIME, the reverse of the queue temp
        // table. The topic copy loop below keeps to this order.
        String tcreate = "create table "+prefix+"TMP_TOPIC "+
             "(MSGNUM bigint PRIMARY KEY,"+
             "PRIORITY smallint,EXPIRATION bigint,STORETIME bigint,"+
             "DESTNUM bigint,PERSIST bit,MSGBODY image)";
        String tacks = "create table "+prefix+"TMP_TACKS"+
                "(CLIENTNUM bigint,UNACK bigint,MSGNUM bigint)";
        String subc = "create table "+prefix+"TMP_SUBSC "+
                  "(TOPICS varchar(254),CLIENTID varchar(128),NAME varchar(128),"+
                  " CLIENTNUM bigint PRIMARY KEY, "+
                  " NOLOCAL bit,WILDCARD bit,SELECTOR image NULL)";

        //create the temp tables and executeUpdate
        executeUpdate(l_tran,qcreate);  
        executeUpdate(l_tran,tcreate);
        executeUpdate(l_tran,tacks);    
        executeUpdate(l_tran,subc);
        
        //columns of old tables and new tables
        String oQCols = "MSGNUM,PRIORITY,STORETIME,EXPIRATION,REDELIVERY,"+
                            " DESTNUM,PERSIST,MSGBODY";
        String nQCols = "MSGNUM,PRIORITY,STORETIME,EXPIRATION,REDELIVERY," +
                            "DESTNUM,PERSIST,MSGBODY";
        
        String oTCols = "MSGNUM,PRIORITY,EXPIRATION,STORETIME,"+
                            " DESTNUM,PERSIST,MSGBODY";
        String nTCols = "MSGNUM,PRIORITY,EXPIRATION,STORETIME,"+
                            "DESTNUM,PERSIST,MSGBODY";
        
        String oTACols = "CLIENTNUM,UNACK,MSGNUM";
        String nTACols = "CLIENTNUM,UNACK,MSGNUM";
        
        // Selected subscription columns put CLIENTNUM second. The insert list keeps that order and
        // adds WILDCARD before SELECTOR, so select position 6 (SELECTOR) goes to insert parameter
        // 7.
        String oSCols  = "TOPICS,CLIENTNUM,CLIENTID,NAME,"+
                            "NOLOCAL,SELECTOR";
        String nSCols  = "TOPICS,CLIENTNUM,CLIENTID,NAME,"+
                            "NOLOCAL,WILDCARD,SELECTOR";

        //select queries
        String sq = "select "+oQCols+" from "+oqueue;
        // The number of ? placeholders matches the column count of each insert list: 8 for queue,
        // 7 for topic, 3 for acks, 7 for subscriptions.
        String insQ = "insert into "+prefix+"TMP_QUEUE ("+nQCols+") values"+
                        " (?,?,?,?,?,?,?,?)";

        String st = "select "+oTCols+" from "+otopic;
        String instQ = "insert into "+prefix+"TMP_TOPIC ("+nTCols+") values"+
                        " (?,?,?,?,?,?,?)";
        

        String sta = "select "+oTACols+" from "+otacks;
        String insTA = "insert into "+prefix+"TMP_TACKS ("+nTACols+")"+
                        " values"+" (?,?,?)";

        String sub = "select "+oSCols+" from "+osub;
        String instS = "insert into "+prefix+"TMP_SUBSC ("+nSCols+") values"+
                        " (?,?,?,?,?,?,?)";
        
        // Every copy and every drop uses this one connection from the caller's transaction, so
        // whether they commit together depends on that transaction.
        Connection l_db = l_tran.getConnection();
    
        //copy the old ones to the new ones
        Statement qstmt = null;
        ResultSet qrs = null;
        PreparedStatement wqstmt = null;
        int count = 0;
        // Rows are copied one at a time, one select and one insert per row. An exception from any
        // copy propagates before the drop statements, so old tables are removed only after all
        // four copies finish.
        try {
        qstmt = l_db.createStatement();
        qrs = qstmt.executeQuery(sq);
        wqstmt = l_db.prepareStatement(insQ);
        while ( qrs.next() ) {
            setLongValue(wqstmt,1,getLongValue(qrs,1));
            // PRIORITY is read as a short and bound as an int, which widens it without changing
            // the value.
            wqstmt.setInt(2,qrs.getShort(2));
            setLongValue(wqstmt,3,getLongValue(qrs,3));
            setLongValue(wqstmt,4,getLongValue(qrs,4));
            setBooleanValue(wqstmt,5,getBooleanValue(qrs,5));
            setLongValue(wqstmt,6,getLongValue(qrs,6));
            setBooleanValue(wqstmt,7,getBooleanValue(qrs,7));
            byte [] body = getBytesValue(qrs,8);
            wqstmt.setBytes(8,body);
            wqstmt.executeUpdate();
            ++count;
        }
        } finally {
            // Closes the result set and both statements even when an insert fails partway, so each
            // of the four copies releases its cursors before the next one opens.
            closeCopyResources(qrs, qstmt, wqstmt);
        }


        Statement tstmt = null;
        ResultSet trs = null;
        PreparedStatement wtstmt = null;
        try {
        tstmt = l_db.createStatement();
        trs = tstmt.executeQuery(st);
        wtstmt = l_db.prepareStatement(instQ);
        count = 0;
        while ( trs.next() ) {
            // Positions 3 and 4 carry EXPIRATION and STORETIME in the topic tables' shared order,
            // so they are copied straight across with no swap.
            setLongValue(wtstmt,1,getLongValue(trs,1));
            wtstmt.setInt(2,trs.getShort(2));
            setLongValue(wtstmt,3,getLongValue(trs,3));
            setLongValue(wtstmt,4,getLongValue(trs,4));
            setLongValue(wtstmt,5,getLongValue(trs,5));
            setBooleanValue(wtstmt,6,getBooleanValue(trs,6));
            byte [] body = getBytesValue(trs,7);
            wtstmt.setBytes(7,body);
            wtstmt.executeUpdate();
            ++count;
        }
    
        } finally {
            closeCopyResources(trs, tstmt, wtstmt);
        }

        Statement ttstmt = null;
        ResultSet ttrs = null;
        PreparedStatement wttstmt = null;
        try {
        ttstmt = l_db.createStatement();
        ttrs = ttstmt.executeQuery(sta);
        wttstmt = l_db.prepareStatement(insTA);
        count = 0;
        while ( ttrs.next() ) {
            setLongValue(wttstmt,1,getLongValue(ttrs,1));
            setLongValue(wttstmt,2,getLongValue(ttrs,2));
            setLongValue(wttstmt,3,getLongValue(ttrs,3));
            wttstmt.executeUpdate();
            ++count;
        }
    
        } finally {
            closeCopyResources(ttrs, ttstmt, wttstmt);
        }


        Statement sstmt = null;
        ResultSet srs = null;
        PreparedStatement wsstmt = null;
        try {
        sstmt = l_db.createStatement();
        srs = sstmt.executeQuery(sub);
        wsstmt = l_db.prepareStatement(instS);
        count = 0;
        while ( srs.next() ) {
            wsstmt.setString(1,srs.getString(1));
            setLongValue(wsstmt,2,getLongValue(srs,2)); 
            wsstmt.setString(3,srs.getString(3));
            wsstmt.setString(4,srs.getString(4));
            setBooleanValue(wsstmt,5,getBooleanValue(srs,5));
            // The old subscription layout has no WILDCARD column, so every copied row gets true.
            setBooleanValue(wsstmt,6,true);
        
            byte [] body = getBytesValue(srs,6);
            // The selector bytes are turned into a String and back with the platform default
            // charset before insertion.
            String str = "";
            if ( body != null ) {
                str = new String(body);
            }
            wsstmt.setBytes(7,str.getBytes());
            wsstmt.executeUpdate();
            ++count;
        }
    
        } finally {
            closeCopyResources(srs, sstmt, wsstmt);
        }

        //DELETE THE OLD TABLES
        executeUpdate(l_tran,"drop table "+oqueue);
        // The old tables are dropped only after all their rows are in the TMP_ tables, and they
        // are dropped in the same order they were copied.
        executeUpdate(l_tran,"drop table "+otopic);
        executeUpdate(l_tran,"drop table "+otacks);
        executeUpdate(l_tran,"drop table "+osub);
    }


    
    /**
     * migrate 1.3 tables by adding two additional columns to the 
     * topic and queue message tables
     */
    protected void migrate1_3Tables(SQLTransaction l_tran)
                        throws SQLException, StoreException {
         // DELAY and PERSIST are added to both message tables first, so those columns already
         // exist when the three follow-up steps run.
         String cmds[] = new String[4];
         cmds[0] = "alter table "+_sqlHelper.getTableName(3)+ " add DELAY bigint";
         cmds[1] = "alter table "+_sqlHelper.getTableName(3)+ " add PERSIST bit";
         cmds[2] = "alter table "+_sqlHelper.getTableName(5)+ " add DELAY bigint";
         cmds[3] = "alter table "+_sqlHelper.getTableName(5)+ " add PERSIST bit";

         for ( int n = 0; n < cmds.length; n++ ) {
             executeUpdate(l_tran,cmds[n]);
         }
         // The queue step, then the topic step, then the destination-properties step all run in
         // the caller's transaction, after the alters.
         syncQ1_3(l_tran);
         syncT1_3(l_tran);
         update1_3destProps(l_tran);
    }
    
    /*
     * Sql return codes and errors that indicate permanent errors
     */
    public boolean isFatalException(SQLException e) {
        // Only the error codes listed here count as permanent, and any other code returns false.
        // Error code 0 is also in the list, so an SQLException that carries no vendor code is
        // treated as fatal.
        int errorCode = e.getErrorCode();
        switch ( errorCode ) {
            case -308 :
            case -100 :
            case -99  :
            case -85  :
            case 0  :
            case -101 :
            return true;
        }
        return false;
    }
    
    public void initializeConnection(Connection conn) throws SQLException {
        // Each pooled connection first runs this connection option statement, then sets the text
        // size, then commits.
        String     SQL_AUTH        = "SET TEMPORARY OPTION CONNECTION_AUTHENTICATION='Company=ExampleCorp;Application=ExampleApp;Signature=<SIGNATURE>'";
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.executeUpdate(SQL_AUTH);
            // Sets the text size to _maxMsgSize, which is 1,048,576 bytes, so image and text
            // values up to 1 MiB can be read in full on this connection.
            stmt.executeUpdate("set textsize "+_maxMsgSize);
            // The commit makes the session settings final before the connection is handed out. The
            // finally block closes the statement even if a setting fails.
            conn.commit(); 
        } finally {
            if ( null != stmt ) {
                stmt.close();
            }
        }
    }
    /**
     * Byte limit for the text size setting: 1024 * 1024 = 1,048,576. It is read only by
     * initializeConnection.
     */
    private int _maxMsgSize = 1024*1024;
}
