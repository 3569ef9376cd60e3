/*
 * Supplies the SQL store's database-specific pieces: the DDL for every store table, boolean and
 * binary column access through JDBC, a fatal-error test on driver error codes, and a connection
 * pool built from msgsvc.jdbc.* properties. createStore runs the statements from
 * SQLCreateStatements in array order on the transaction's connection, so a referenced table has to
 * come before the tables that reference it. initSQLStore checks the properties first, then
 * instantiates the configured driver class and picks one of two pool setups depending on its type.
 * The three migration hooks always throw StoreException, so an older store layout cannot be
 * upgraded through this class.
 */
package com.syrorio.jms.store.sql;

import com.syrorio.jms.store.StoreException;
import com.syrorio.jms.store.pool.JMQConnectionPoolDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;

/**
 * The table slots are addressed by fixed indices 0 through 13, and each create statement uses the
 * name that _sqlHelper.getTableName returns for the same index.
 */
public final class INFsql extends SQLMigrationBase implements DBInfo {

    // SQL statements used to create the tables.
    private String[] testSQLCreateStatements() {
        _sqlHelper.getSQL(0);

        // The array length comes from _sqlHelper.nTables(), but slots 0 to 13 are always written,
        // so nTables() must be at least 14 or the assignments below throw
        // ArrayIndexOutOfBoundsException.
        String[] stmts = new String[   _sqlHelper.nTables() ];

        // general table
        stmts[0]    =   "create table "   + _sqlHelper.getTableName(0) + "(" +
                        "KEYNAME    VARCHAR(64),"     +
                        " VALUE      VARCHAR(128)"    +
                        ")";

        // access control lists table
        stmts[1]    =   "create table "   + _sqlHelper.getTableName(1) + "(" +
                        "ACLNUM     INTEGER PRIMARY KEY," +
                        " NAME       VARCHAR(64),"         +
                        " PROPS      BYTE NOT NULL"        +
                        ")";

        // topics table
        stmts[2]    = "create table "+ _sqlHelper.getTableName(2)  + "(" +
                      "DESTNUM    INTEGER PRIMARY KEY,"        +
                      " NAME       VARCHAR(254) NOT NULL,"     +
                      " ACLID      INTEGER NOT NULL REFERENCES "+
                      _sqlHelper.getTableName(1) +
                      " ON DELETE CASCADE,"                  +
                      " PROPERTIES BYTE NOT NULL"                +
                      ")";
                          
        // topic messages table
        stmts[3]    = "create table "+ _sqlHelper.getTableName(3)  + "(" +
                             "MSGNUM     INTEGER PRIMARY KEY,"        +
                             " PRIO       SMALLINT NOT NULL,"          +
                             " TSTAMP     INTEGER NOT NULL,"           +
                             " EXPIRY     INTEGER NOT NULL,"           +
                             " DELAY      INTEGER NOT NULL,"           +
                             " PERSIST    SMALLINT NOT NULL,"          +
                             " DESTNUM    INTEGER NOT NULL REFERENCES "+
                             _sqlHelper.getTableName(2) +
                             " ON DELETE CASCADE," +
                             " BODY       BYTE NOT NULL)";

        // deprecated storage destinations table
        stmts[4]    =   "create table "   + _sqlHelper.getTableName(4) + "(" +
                        "DESTNUM    INTEGER PRIMARY KEY,"        +
                        " NAME       VARCHAR(254) NOT NULL,"     +
                        " ACLID      INTEGER NOT NULL REFERENCES "+
                        _sqlHelper.getTableName(1)                 +
                        " ON DELETE CASCADE,"                  +
                        " PROPERTIES BYTE NOT NULL"                +
                        ")";

        // deprecated persistent messages table
        stmts[5]    =  "create table "     + _sqlHelper.getTableName(5) + "(" +
                        "MSGNUM     INTEGER PRIMARY KEY,"        +
                        " PRIO       SMALLINT NOT NULL,"          +
                        " TSTAMP     INTEGER NOT NULL,"           +
                        " EXPIRY     INTEGER NOT NULL,"           +
                        " DELAY      INTEGER NOT NULL,"           +
                        " PERSIST    SMALLINT NOT NULL,"          +
                        " DESTNUM    INTEGER NOT NULL REFERENCES "+
                        _sqlHelper.getTableName(4)              +
                        " ON DELETE CASCADE,"                  +
                        " BODY       BYTE NOT NULL"                +
                        ")";

        // client table
        stmts[6]    =   "create table "   + _sqlHelper.getTableName(6) + "(" +
                        "CNUM       INTEGER PRIMARY KEY," +
                        " BASE       INTEGER NOT NULL,"    +
                        " MSGIDS     BYTE"                 +
                        ")";
                        
        // durable client table
        stmts[7]    =   "create table "   + _sqlHelper.getTableName(7) + "(" +
                        "TOPICS     VARCHAR(254) NOT NULL," +
                        " CLIENTID   VARCHAR(128) NOT NULL," +
                        " NAME       VARCHAR(128) NOT NULL," +
                        " CLIENTNUM  INTEGER PRIMARY KEY, "  +
                        " NOLOCAL    SMALLINT NOT NULL,"           +
                        " TRANS      SMALLINT NOT NULL,"           +
                        " SELECTOR   BYTE"           +
                        ")";
                        
        // users table
        stmts[8]   =   "create table "   + _sqlHelper.getTableName(8) + "(" +
                        "USERNUM    INTEGER," +
                        " NAME       VARCHAR(128) PRIMARY KEY,"  +
                        " ISUSER     SMALLINT NOT NULL,"         +
                        " PROPS      BYTE"                       +
                        ")";

        // user memberships table
        stmts[9]   =   "create table "   + _sqlHelper.getTableName(9)      +
                       "(GROUPNUM INTEGER NOT NULL,"  +
                       " USERNUM  INTEGER NOT NULL"   +
                       ")";

        // xa transactions table
        stmts[10]   =   "create table "   + _sqlHelper.getTableName(10) + "(" +
                        "NUM      INTEGER PRIMARY KEY,"+
                        " XID      BYTE NOT NULL,"      +
                        " DATA     BYTE NOT NULL"       +
                        ")";

        // durable messages table
        stmts[11]    =  "create table "  + _sqlHelper.getTableName(11) + "(" +
                        "ID       INTEGER PRIMARY KEY,"+
                        " MSGHI    INTEGER NOT NULL,"   +
                        " DATA     BYTE NOT NULL"       +
                        ")";

        // consumer messages table
        stmts[12]    =  "create table "  + _sqlHelper.getTableName(12) + "(" +
                        "ID       INTEGER PRIMARY KEY,"+
                        " MSGHI    INTEGER NOT NULL,"   +
                        " DATA     BYTE NOT NULL"       +
                        ")";

        // store preferences table
        stmts[13]    =  "create table "  + _sqlHelper.getTableName(13) + "(" +
                        "NAME     VARCHAR(254) PRIMARY KEY,"+
                        " DATA     BYTE NOT NULL"       +
                        ")";
                        
        return stmts;
    }

    /**
     * Starts from the full set and replaces only slots 3, 5, 6, 11 and 12 with versions that have
     * no NOT NULL constraints or references. Slots 2 and 4 keep their reference to slot 1, so the
     * order of slots 1, 2 and 4 still matters to createStore.
     */
    protected final String[] SQLCreateStatements() {
        _sqlHelper.getSQL(0);
        String[] stmts = testSQLCreateStatements();

        // the message tables are created without NOT NULL constraints
        // and foreign key references

        // topic messages table
        stmts[3]    = "create table "+ _sqlHelper.getTableName(3)  + "(" +
                             "MSGNUM  INTEGER PRIMARY KEY,"    +
                             " PRIO    SMALLINT,"               +
                             " TSTAMP  INTEGER,"                +
                             " EXPIRY  INTEGER,"                +
                             " DELAY   INTEGER,"                +
                             " PERSIST SMALLINT,"               +
                             " DESTNUM INTEGER,"                +
                             " BODY    BYTE"                 +
                             ")";

        // deprecated persistent messages table
        stmts[5]    =  "create table "     + _sqlHelper.getTableName(5) + "(" +
                        "MSGNUM  INTEGER PRIMARY KEY,"         +
                        " PRIO    SMALLINT,"                   +
                        " TSTAMP  INTEGER,"                    +
                        " EXPIRY  INTEGER,"                    +
                        " DELAY   INTEGER,"                    +
                        " PERSIST SMALLINT,"                   +
                        " DESTNUM INTEGER,"                    +
                        " BODY    BYTE"                     +
                        ")";

        // client table
           stmts[6]    =   "create table "   + _sqlHelper.getTableName(6) + "(" +
                            "CNUM       INTEGER PRIMARY KEY," +
                            " BASE       INTEGER,"    +
                            " MSGIDS     BYTE"                 +
                            ")";

        // durable messages table
        stmts[11]= "create table "  + _sqlHelper.getTableName(11) + "(" +
                            "ID       INTEGER PRIMARY KEY,"+
                            " MSGHI    INTEGER,"   +
                            " DATA     BYTE"       +
                            ")";
        // consumer messages table
        stmts[12]= "create table "  + _sqlHelper.getTableName(12) + "(" +
                            "ID       INTEGER PRIMARY KEY,"+
                            " MSGHI    INTEGER,"   +
                            " DATA     BYTE"       +
                            ")";
                            
        return stmts;
    }

    /**
     * Booleans are read and written with the driver's native getBoolean and setBoolean, with no
     * integer mapping in between.
     */
    protected boolean getBooleanValue(ResultSet rs, int index)
            throws SQLException {
        return rs.getBoolean(index);
    }

    protected void setBooleanValue(PreparedStatement pstmt, int index,
                                   boolean value) throws SQLException {
        pstmt.setBoolean(index, value);
    }

    /**
     * Reads the whole column until the stream ends. A zero-length value comes back as
     * null. This matches setBytesValue, which writes null as zero bytes, so null and an empty
     * array cannot be told apart after a round trip.
     */
    protected byte[] getBytesValue(ResultSet rs, int index)
            throws SQLException {
        try {
            InputStream is = rs.getBinaryStream(index);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks. A 10,000-byte value takes reads of 4096, 4096 and 1808
            // bytes, then read returns -1 and the loop ends.
            byte[] buf = new byte[4096];
            int n;

            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }

            if (out.size() == 0) {
                return null; 
            }

            return out.toByteArray(); 
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException becomes an SQLException that carries only its message, so callers
            // handle one exception type. The stack trace is printed to standard error first.
            throw new SQLException(e.getMessage());
        }
    }

    protected void setBytesValue(PreparedStatement pstmt, int index,
                                 byte[] value) throws SQLException {
        // The length argument is an int byte count. A null value becomes an empty stream of length
        // 0, which getBytesValue later reads back as null.
        pstmt.setBinaryStream(index,
                              value != null 
                              ? new ByteArrayInputStream(value) 
                              : new ByteArrayInputStream(new byte[0]),
                              value != null ? value.length : 0);
    }

    protected SQLDataSource initSQLStore(Properties props) 
            throws StoreException {
        // Each of the four connection settings is required. Only a missing key is rejected: an
        // empty value, including an empty password, passes these checks.
        String url = props.getProperty("msgsvc.jdbc.url");

        if (null == url) {
            throw new StoreException(
                "msgsvc.jdbc.url is missing from properties file");
        }

        String username = props.getProperty("msgsvc.jdbc.user");

        if (null == username) {
            throw new StoreException(
                "msgsvc.jdbc.user is missing from properties file");
        }

        String password = props.getProperty("msgsvc.jdbc.password");
         
        if (null == password) {
            throw new StoreException(
                "msgsvc.jdbc.password is missing from properties file");
        }

        String driver = props.getProperty("msgsvc.jdbc.driver");
         
        if (null == driver) {
            throw new StoreException(
                "msgsvc.jdbc.driver is missing from properties file");
        }

        String minconns = null;
        int minconns_val = 0;
        minconns = props.getProperty("msgsvc.jdbc.minpoolsize");
         
        if (null == minconns) {
            throw new StoreException(
                "msgsvc.jdbc.minpoolsize is missing from properties file");
        }
        else {
            // The minimum must parse as an int of at least 0. A negative number is turned into a
            // NumberFormatException so that "-1" and "abc" get the same error message, while "0"
            // is accepted.
            try {
                minconns_val = Integer.parseInt(minconns);

                if (minconns_val < 0) {
                    throw new NumberFormatException();
                }
            }
            catch (NumberFormatException nfe) { 
                throw new StoreException(
                    "msgsvc.jdbc.minpoolsize has illegal value in properties "
                    + "file: " + minconns);
            }
        }

        String maxconns = null;
        int maxconns_val = 0;
        maxconns = props.getProperty("msgsvc.jdbc.maxpoolsize");
         
        if (null == maxconns) {
            throw new StoreException(
                "msgsvc.jdbc.maxpoolsize is missing from properties file");
        }
        else {
            try {
                maxconns_val = Integer.parseInt(maxconns);

                // The maximum must also be at least the minimum. With minpoolsize 5, a maxpoolsize
                // of 3 is rejected and a maxpoolsize of 5 is accepted.
                if (maxconns_val < 0 || maxconns_val < minconns_val) {
                    throw new NumberFormatException();
                }
            }
            catch (NumberFormatException nfe) { 
                throw new StoreException(
                    "msgsvc.jdbc.maxpoolsize has illegal value in properties "
                    + "file: " + maxconns);
            }
        }

        try {
            // The driver class is instantiated here only to decide which path to take. The pool
            // built below opens minpoolsize connections right away, so a bad URL or login fails
            // here rather than on first use.
            Object obj = Class.forName(driver).newInstance();

            if (!(obj instanceof ConnectionPoolDataSource)) { // not JDBC 2.0
                // A class that is not a ConnectionPoolDataSource is treated as a plain JDBC
                // driver. SQLConnectionFactory loads it again and connects through DriverManager
                // with the URL and credentials, and the factory is wrapped together with this
                // object as the pool's source.
                SQLConnectionFactory factory = 
                    new SQLConnectionFactory(driver, url, username, password);

                JMQConnectionPoolDataSource connpos =
                    new JMQConnectionPoolDataSource(this, factory);

                return new SQLDataSource(connpos, this, minconns_val,
                                         maxconns_val);
            } else {
                ConnectionPoolDataSource dataSource = 
                    (ConnectionPoolDataSource)obj;
                // driver is a String, so sig is {String.class}. Each setter is looked up as a
                // public method taking one String, and the JDBC URL property is passed as the
                // database name. A source without one of these setters throws
                // NoSuchMethodException, which the generic catch below wraps.
                Class[] sig = new Class[] { driver.getClass() };
                Object[] args = new Object[1];
                Class cl = dataSource.getClass();
                Method method = null;
                method = cl.getMethod("setDatabaseName", sig);
                args[0] = url;
                method.invoke(dataSource, args);
                method = cl.getMethod("setUser", sig);
                args[0] = username;
                method.invoke(dataSource, args);
                method = cl.getMethod("setPassword", sig);
                args[0] = password;
                method.invoke(dataSource, args);
                return new SQLDataSource(dataSource, this, minconns_val,
                                         maxconns_val);
            }
        } catch (ClassNotFoundException e) {
            // Only a missing driver class gets its own message. Every other failure, including
            // reflection errors, is wrapped whole in the catch below.
            throw new StoreException("can't instantiate " + driver);
        } catch (Exception e) {
            // For an SQLException, for example one raised while the pool opens its first
            // connections, the chained next exceptions are printed to standard output before
            // wrapping. The top exception's own message is not printed here.
            if (e instanceof SQLException) {
                SQLException sqle = (SQLException)e;

                // The counter caps the output at ten chained messages, and the loop stops earlier
                // at the end of the chain.
                for (int i = 10; i > 0; i--) {
                    SQLException nextSQLE =  sqle.getNextException();

                    if (nextSQLE == null) {
                        break;
                    }
                    else {
                        System.out.println(nextSQLE.getMessage());
                        sqle = nextSQLE;
                    }
                }
            }

            throw new StoreException(e);
        }
    }

    /**
     * Runs every create statement in array order on one connection and commits nothing itself;
     * committing is left to whoever owns the transaction.
     */
    protected void createStore(SQLTransaction trans) throws SQLException {
        String[] createStatements = SQLCreateStatements();
        Connection conn = trans.getConnection();

        for (int i = 0; i < createStatements.length; i++) {
            executeUpdate(conn, createStatements[i]);
        }
    }

    protected final void createTopicAckTables(SQLTransaction trans) 
            throws SQLException, StoreException {
        // Always fails: this database's store offers no migration path.
        throw new StoreException("migration not supported for Informix");
    }

    protected final void moveDeprecated1_2Tables(SQLTransaction trans)
            throws SQLException, StoreException {
        throw new StoreException("migration not supported for Informix");
    }

    protected void migrate1_3Tables(SQLTransaction trans)
            throws SQLException, StoreException {
        throw new StoreException("migration not supported for Informix");
    }

    /**
     * Only these four driver error codes count as fatal. Any other code, including 0, returns
     * false.
     */
    public boolean isFatalException(SQLException e) {
        switch (e.getErrorCode()) {
            // error codes treated as fatal for the connection
        case -79716:
        case -1803:
        case 54:
        case -25580:
            return true;
        default:
            return false;
        }
    }

    /**
     * Does nothing for this database. PooledConnMgr still calls it on every new connection before
     * turning auto-commit off.
     */
    public void initializeConnection(Connection conn) throws SQLException {
    }
}
