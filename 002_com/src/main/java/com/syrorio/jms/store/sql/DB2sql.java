/*
 * Supplies the DB2-specific part of the SQL message store: table DDL, boolean and byte column
 * access, pooled DataSource setup from store properties, and the error codes that make a
 * connection fatal. SQLCreateStatements builds on the strict DDL from testSQLCreateStatements and
 * relaxes some tables, and createStore runs the resulting statements in array order on one
 * transaction's connection. initSQLStore reads and checks the JDBC and pool-size properties. It
 * then either configures the driver's own pooling source by reflection or wraps the driver in a
 * store-supplied pool. All three migration hooks refuse to run, so only fresh stores are created
 * on DB2.
 */
package com.syrorio.jms.store.sql;

import com.syrorio.jms.store.StoreException;
import com.syrorio.jms.store.pool.JMQConnectionPoolDataSource;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;

/**
* Implement database specific portion of MQ storage interface for DB2
*/
public final
class DB2sql extends SQLMigrationBase implements DBInfo {
    /**
    * Get SQL to create tables with all NOT NULL constraints.
    * @return		Array of SQL statements
    */
    private
    String[]
    testSQLCreateStatements() {
        _sqlHelper.getSQL(0);

        // The assignments below fill indices 0 to 13, so nTables() must be at least 14; any higher
        // slots stay null.
        String[]	statements = new String[_sqlHelper.nTables()];
        
        statements[0] =
            "create table " + _sqlHelper.getTableName(0) +
            "(KEYNAME    varchar(64)," +
            " VALUE      varchar(128))";
        statements[1] =
            "create table " + _sqlHelper.getTableName(1) +
            "(ACLNUM     bigint PRIMARY KEY not null," +
            " NAME       varchar(64)," +
            " PROPS      blob(1M) not null)";
        // The destination table references the ACL table at index 1, and ON DELETE CASCADE removes
        // its destinations when an ACL row is deleted; the ACL table must therefore be created
        // first.
        statements[2] =
            "create table "+_sqlHelper.getTableName(2)+
            "(DESTNUM    bigint PRIMARY KEY not null," +
            " NAME       varchar(254) NOT NULL," +
            " ACLID      bigint NOT NULL REFERENCES " +
            _sqlHelper.getTableName(1) +
            " ON DELETE CASCADE," +
            " PROPERTIES blob(10K) not null)";
        // Each message row references a destination at index 2, so deleting a destination cascades
        // to its messages.
        statements[3] =
            "create table "+_sqlHelper.getTableName(3)+
            "(MSGNUM     bigint PRIMARY KEY not null," +
            " PRIO       smallint NOT NULL," +
            " TSTAMP     bigint NOT NULL," +
            " EXPIRY     bigint NOT NULL," +
            " DELAY      bigint NOT NULL," +
            " PERSIST    char(1) NOT NULL," +
            " DESTNUM    bigint NOT NULL REFERENCES " +
            _sqlHelper.getTableName(2) +
            " ON DELETE CASCADE," +
            " BODY       blob(1G) not null)";
        // Indices 4 and 5 repeat the destination/message pair of 2 and 3, with the messages at 5
        // referencing the destinations at 4.
        statements[4] =
            "create table "+_sqlHelper.getTableName(4)+
            "(DESTNUM    bigint PRIMARY KEY not null," +
            " NAME       varchar(254) NOT NULL," +
            " ACLID      bigint NOT NULL REFERENCES " +
            _sqlHelper.getTableName(1) +
            " ON DELETE CASCADE," +
            " PROPERTIES blob(10K) not null)";
        statements[5] =
            "create table "+_sqlHelper.getTableName(5)+
            "(MSGNUM     bigint PRIMARY KEY not null," +
            " PRIO       smallint NOT NULL," +
            " TSTAMP     bigint NOT NULL," +
            " EXPIRY     bigint NOT NULL," +
            " DELAY      bigint NOT NULL," +
            " PERSIST    char(1) NOT NULL," +
            " DESTNUM    bigint NOT NULL REFERENCES " +
            _sqlHelper.getTableName(4) +
            " ON DELETE CASCADE," +
            " BODY       blob(1G) not null)";
        statements[6] =
            "create table "+_sqlHelper.getTableName(6)+
            "(CNUM       bigint PRIMARY KEY not null," +
            " BASE       bigint NOT NULL," +
            " MSGIDS     blob(1M))";
        statements[7] =
            "create table "+_sqlHelper.getTableName(7)+
            "(TOPICS     varchar(254) NOT NULL," +
            " CLIENTID   varchar(128) NOT NULL," +
            " NAME       varchar(128) NOT NULL," +
            " CLIENTNUM  bigint PRIMARY KEY not null, " +
            " NOLOCAL    char(1) NOT NULL," +
            " TRANS      char(1) NOT NULL," +
            " SELECTOR   blob(4K))";
        statements[8] =
            "create table "+_sqlHelper.getTableName(8)+
            "(USERNUM    bigint," +
            " NAME       varchar(128) PRIMARY KEY not null," +
            " ISUSER     char(1) NOT NULL," +
            " PROPS      blob(64K))";
        // This table has no primary key, so the same GROUPNUM/USERNUM pair can be stored more than
        // once.
        statements[9] =
            "create table "+_sqlHelper.getTableName(9)+
            "(GROUPNUM bigint NOT NULL," +
            " USERNUM  bigint NOT NULL)";
        statements[10] =
            "create table "+_sqlHelper.getTableName(10)+
            "(NUM      bigint PRIMARY KEY not null," +
            " XID      blob(136) not null," +
            " DATA     blob(1G) not null)";
        statements[11] =
            "create table "+_sqlHelper.getTableName(11)+
            "(ID       bigint PRIMARY KEY not null," +
            " MSGHI    bigint NOT NULL," +
            " DATA     blob(1G) not null)";
        statements[12] =
            "create table "+_sqlHelper.getTableName(12)+
            "(ID       bigint PRIMARY KEY not null," +
            " MSGHI    bigint NOT NULL," +
            " DATA     blob(1G) not null)";
        statements[13] =
            "create table "+_sqlHelper.getTableName(13)+
            "(NAME     varchar(254) PRIMARY KEY not null,"+
            " DATA     blob(64K) not null)";
        return statements;
    }

    /**
    * Get SQL to create tables, allowing null values for some fields.
    * @return		Array of SQL statements
    */
    protected final String[]
    SQLCreateStatements() {
        _sqlHelper.getSQL(0);
        // Starts from the strict set and replaces only indices 3, 5, 6, 11 and 12. Their non-key
        // columns lose NOT NULL, and DESTNUM at 3 and 5 also loses its REFERENCES clause, so those
        // messages no longer cascade on destination delete.
        String[]	statements = testSQLCreateStatements();

        statements[3] =
            "create table "+_sqlHelper.getTableName(3)+
            "(MSGNUM  bigint PRIMARY KEY not null," +
            " PRIO    smallint," +
            " TSTAMP  bigint," +
            " EXPIRY  bigint," +
            " DELAY   bigint," +
            " PERSIST char(1)," +
            " DESTNUM bigint," +
            " BODY    blob(1G))";
        statements[5] =
            "create table "+_sqlHelper.getTableName(5)+
            "(MSGNUM  bigint PRIMARY KEY not null," +
            " PRIO    smallint," +
            " TSTAMP  bigint," +
            " EXPIRY  bigint," +
            " DELAY   bigint," +
            " PERSIST char(1)," +
            " DESTNUM bigint," +
            " BODY    blob(1G))";
        statements[6] =
            "create table "+_sqlHelper.getTableName(6)+
            "(CNUM       bigint PRIMARY KEY not null," +
            " BASE       bigint," +
            " MSGIDS     blob(1M))";
        statements[11] =
            "create table "+_sqlHelper.getTableName(11)+
            "(ID       bigint PRIMARY KEY not null," +
            " MSGHI    bigint," +
            " DATA     blob(1G))";
        statements[12] =
            "create table "+_sqlHelper.getTableName(12)+
            "(ID       bigint PRIMARY KEY not null," +
            " MSGHI    bigint," +
            " DATA     blob(1G))";

        return statements;
    }

    protected boolean
    getBooleanValue(ResultSet results, int column)
      throws SQLException {
        // DB2 columns are read with the driver's own boolean conversion; the DDL declares flag
        // columns as char(1), so the mapping is left to the JDBC driver.
        return results.getBoolean(column);
    }

    protected void
    setBooleanValue(PreparedStatement ps, int column, boolean value)
      throws SQLException {
        ps.setBoolean(column, value);
    }

    protected byte[]
    getBytesValue(ResultSet results, int column)
      throws SQLException {
	// Blob columns are read as a whole byte array, so a 1G BODY value is loaded fully into memory.
	return results.getBytes(column);
    }

    /**
    * Initialize DataSource for a SQL Store
    * @param props Store properties
    * @return DataSource
    */
    protected SQLDataSource
    initSQLStore(Properties props)
      throws StoreException {
        String	sURL;

        // Each of the six required properties is checked in turn, and the first one missing throws
        // a StoreException naming that key.
        sURL = props.getProperty("msgsvc.jdbc.url");
        if ( null == sURL ) {
            throw new StoreException("msgsvc.jdbc.url" +
              " is missing from properties file");
        }

        String	sUser = props.getProperty("msgsvc.jdbc.user");
        if ( null == sUser ) {
            throw new StoreException("msgsvc.jdbc.user" +
              " is missing from properties file");
        }

        String	sPassword = props.getProperty("msgsvc.jdbc.password");
        if ( null == sPassword ) {
            throw new StoreException("msgsvc.jdbc.password" +
              " is missing from properties file");
        }

	String	sDriver = props.getProperty("msgsvc.jdbc.driver");
	if ( null == sDriver ) {
	    throw new StoreException("msgsvc.jdbc.driver" +
	      " is missing from properties file");
	}

	int	initSize = 0;
	int	maxSize = 0;
	String	sInitSize = props.getProperty("msgsvc.jdbc.minpoolsize");
	if ( null == sInitSize ) {
	    throw new StoreException("msgsvc.jdbc.minpoolsize" +
	      " is missing from properties file");
	}
	// A non-numeric or negative minpoolsize is forced into the same catch, so "-1" and "abc" both
	// give the illegal-value error with the raw text.
	try {
	    initSize = Integer.parseInt(sInitSize);
	    if ( 0 > initSize ) {
		throw new NumberFormatException();
	    }
	}
	catch ( NumberFormatException e ) {
	    throw new StoreException("msgsvc.jdbc.minpoolsize" +
    	      " has illegal value in properties file: " + sInitSize);
	}
	String	sMaxSize = props.getProperty("msgsvc.jdbc.maxpoolsize");
	if ( null == sMaxSize ) {
	    throw new StoreException("msgsvc.jdbc.maxpoolsize" +
	      " is missing from properties file");
	}
	try {
	    maxSize = Integer.parseInt(sMaxSize);
	    // maxpoolsize must be non-negative and not below minpoolsize: min 5 with max 3 is
	    // rejected, while min 0 with max 0 passes.
	    if ( ( 0 > maxSize ) || ( maxSize < initSize ) ) {
		throw new NumberFormatException();
	    }
	}
	catch ( NumberFormatException e ) {
	    throw new StoreException("msgsvc.jdbc.maxpoolsize" +
    	      " has illegal value in properties file: " + sMaxSize);
	}
	try {
	    Object	obj;

	    // Instantiate driver
	    obj = Class.forName(sDriver).newInstance();
	    // A driver class that is itself a ConnectionPoolDataSource is configured directly; any
	    // other class falls through to the store-supplied pool below.
	    if ( ( obj instanceof ConnectionPoolDataSource ) ) {
		// If we got a DataSource that supports pooling, use it
		ConnectionPoolDataSource	source =
		  (ConnectionPoolDataSource)obj;

		// Set all parameters using reflection
		Class[]	paramType = { sDriver.getClass() };
		// The parameter type is String, taken from sDriver's class, so each setter must accept a
		// single String. A source lacking one raises NoSuchMethodException, which the generic
		// catch below wraps.
		Class	cls = source.getClass();
		
		// One argument array is reused for all three setters, with slot 0 overwritten before each
		// invoke.
		Object[]	paramValue = new Object[1];
		paramValue[0] = sURL;
		// The msgsvc.jdbc.url value is passed to setDatabaseName, not to a URL setter.
		Method	setDatabaseName = cls.getMethod(
		  "setDatabaseName", paramType);
		setDatabaseName.invoke(source, paramValue);

		paramValue[0] = sUser;
		Method	setUser = cls.getMethod("setUser", paramType);
		setUser.invoke(source, paramValue);

		paramValue[0] = sPassword;
		Method	setPassword = cls.getMethod("setPassword", paramType);
		setPassword.invoke(source, paramValue);

		return new SQLDataSource(source, this, initSize, maxSize);
	    }

	    // DataSource doesn't support pooling, use one supplied by Store
	    SQLConnectionFactory         connFactory =
	      new SQLConnectionFactory(sDriver, sURL, sUser, sPassword);

	    // The non-pooling path gives the store's own pool a factory built from the same driver,
	    // URL, user and password, and passes this class in as well. Both paths use the same
	    // initSize and maxSize.
	    ConnectionPoolDataSource	pool =
	      new JMQConnectionPoolDataSource(this, connFactory);

	    return new SQLDataSource(pool, this, initSize, maxSize);
	}
	catch ( ClassNotFoundException e ) {
	    // Caught before the generic handler so that a missing driver class gives a message naming
	    // it rather than a wrapped exception.
	    throw new StoreException("can't instantiate " + sDriver);
	}
	catch ( Exception ex ) {
	    if ( ex instanceof SQLException ) {
		// Print up to 10 chained exceptions
		SQLException	e = (SQLException)ex;
		SQLException	next;
		// The condition 0 < i-- runs the body for i = 10 down to 1, so at most ten chained
		// exceptions after the first are printed; the first one travels inside the StoreException
		// instead.
		for ( int i = 10; 0 < i--; ) {
		    next = e.getNextException();
		    if ( null == next ) {
			break;
		    }
		    System.out.println(next.getMessage());
		    e = next;
		}
	    }
	    // Reflection failures, instantiation errors and SQL errors all end up wrapped in one
	    // StoreException.
	    throw new StoreException(ex);
	}
    }

    protected void
    createStore(SQLTransaction tx)
      throws SQLException {
        // Create the tables
        String[]	statements = SQLCreateStatements();
        // Statements run in array order on the transaction's connection, which keeps referenced
        // tables ahead of the tables whose foreign keys point at them. The first failing statement
        // stops the loop.
        Connection	con = tx.getConnection();
        for ( int i = 0; i < statements.length; i++ ) {
            executeUpdate(con, statements[i]);
        }
    }

    /**
     * This and the next two migration hooks always throw, so an existing store in an older layout
     * can't be upgraded on DB2.
     */
    protected final void
    createTopicAckTables(SQLTransaction tx) throws SQLException,StoreException {
        throw new StoreException("migration not supported for DB2");
    }

    protected final void
    moveDeprecated1_2Tables(SQLTransaction tx)
      throws SQLException, StoreException {
        throw new StoreException("migration not supported for DB2");
    }

    protected void
    migrate1_3Tables(SQLTransaction tx)
      throws SQLException, StoreException {
        throw new StoreException("migration not supported for DB2");
    }

    // DBInfo implementation

    public boolean
    isFatalException(SQLException e) {
	// Only error code -30081 marks the connection as unusable; every other code returns false and
	// the connection is kept.
	int	i = e.getErrorCode();
	switch ( i ) {
	case -30081:
	    return true;
	default:
	    return false;
	}
    }

    /**
     * Intentionally empty, so new DB2 connections keep the driver's default isolation and
     * settings.
     */
    public void initializeConnection(Connection con) throws SQLException { }
}
