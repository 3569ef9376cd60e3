/*
 * Supplies the SQL Server specific pieces of a SQL message store: table DDL, JDBC value accessors,
 * connection pool setup and error classification. initSQLStore reads and checks the JDBC and pool
 * properties, then builds a SQLDataSource. It uses either the driver's own
 * ConnectionPoolDataSource or a JMQConnectionPoolDataSource wrapped around the driver. createStore
 * runs the DDL from SQLCreateStatements on a transaction's connection. That DDL starts from
 * testSQLCreateStatements and swaps five tables for versions without constraints. The migration
 * and topic ack hooks always throw StoreException.
 */
package com.syrorio.jms.store.sql;

import com.syrorio.jms.store.StoreException;
import com.syrorio.jms.store.pool.JMQConnectionPoolDataSource;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;

/**
 *	SQL Server message store.
 *	@internal
 */

public final class SQLsql
    extends SQLMigrationBase
    implements DBInfo {

    /**
     * SQL create statements for test
     * @return string for create table(columns data type different)
     */
  private String[] testSQLCreateStatements()  {
    _sqlHelper.getSQL(0);
    int i = 0;
    // The array is sized by nTables(), but fourteen slots (0 through 13) are filled below, so
    // nTables() must return at least 14 or an ArrayIndexOutOfBoundsException is thrown.
    String[] statements = new String[_sqlHelper.nTables()];

    // Position i matches the table number passed to getTableName, so statement k creates table k.
    // SQLCreateStatements relies on this when it replaces entries by index.
    statements[i++] =
        "create table " + _sqlHelper.getTableName(0)
        + "(KEYNAME    nvarchar(64)," +
        " VALUE      nvarchar(128))";

    statements[i++] =
        "create table " + _sqlHelper.getTableName(1)
        + "(ACLNUM     bigint PRIMARY KEY," +
        " NAME       nvarchar(64) NULL," +
        " PROPS      image NOT NULL)";

    // This table references table 1 with ON DELETE CASCADE, so table 1 must exist first, and
    // deleting a row there removes its destinations.
    statements[i++] =
        "create table " + _sqlHelper.getTableName(2)
        + "(DESTNUM    bigint PRIMARY KEY," +
        " NAME       nvarchar(254) NOT NULL," +
        " ACLID      bigint NOT NULL REFERENCES " +
        _sqlHelper.getTableName(1) + " " +
        "ON DELETE CASCADE," +
        " PROPERTIES image NOT NULL)";

    // In this version, message rows reference the destination table built at index 2. The DDL
    // actually used replaces this entry with one that has no reference and no NOT NULL columns.
    statements[i++] =
        "create table " +
        _sqlHelper.getTableName(3)
        + "(MSGNUM     bigint PRIMARY KEY," +
        " PRIO       smallint NOT NULL," +
        " TSTAMP     bigint NOT NULL," +
        " EXPIRY     bigint NOT NULL," +
        " DELAY      bigint NOT NULL," +
        " PERSIST    bit NOT NULL," +
        " DESTNUM    bigint NOT NULL REFERENCES " +
        _sqlHelper.getTableName(2) + " " +
        "ON DELETE CASCADE," +
        " BODY       image NOT NULL)";

    // Tables 4 and 5 mirror tables 2 and 3 column for column, except that table 5 references table
    // 4 rather than table 2.
    statements[i++] =
        "create table " + _sqlHelper.getTableName(4) +
        "(DESTNUM    bigint PRIMARY KEY," +
        " NAME       nvarchar(254) NOT NULL," +
        " ACLID      bigint NOT NULL REFERENCES " +
        _sqlHelper.getTableName(1) + " " +
        "ON DELETE CASCADE," +
        " PROPERTIES image NOT NULL)";

    statements[i++] =
        "create table " + _sqlHelper.getTableName(5)
        + "(MSGNUM     bigint PRIMARY KEY," +
        " PRIO       smallint NOT NULL," +
        " TSTAMP     bigint NOT NULL," +
        " EXPIRY     bigint NOT NULL," +
        " DELAY      bigint NOT NULL," +
        " PERSIST    bit NOT NULL," +
        " DESTNUM    bigint NOT NULL REFERENCES " +
        _sqlHelper.getTableName(4) + " " +
        "ON DELETE CASCADE," +
        " BODY       image NOT NULL)";

    statements[i++] =
        "create table " + _sqlHelper.getTableName(6) +
        "(CNUM       bigint PRIMARY KEY," +
        " BASE       bigint NOT NULL," +
        " MSGIDS     image NULL)";

    statements[i++] =
        "create table " +
        _sqlHelper.getTableName(7)
        + "(TOPICS     nvarchar(254) NOT NULL," +
        " CLIENTID   nvarchar(128) NOT NULL," +
        " NAME       nvarchar(128) NOT NULL," +
        " CLIENTNUM  bigint PRIMARY KEY, " +
        " NOLOCAL    bit NOT NULL," +
        " TRANS      bit NOT NULL," +
        " SELECTOR   image NULL)";

    // Here NAME, not USERNUM, is the primary key, and USERNUM may be null.
    statements[i++] =
        "create table " + _sqlHelper.getTableName(8)
        + "(USERNUM    bigint," +
        " NAME       nvarchar(128) PRIMARY KEY," +
        " ISUSER     bit NOT NULL," +
        " PROPS      image NULL)";

    statements[i++] =
        "create table " + _sqlHelper.getTableName(9)
        + "(GROUPNUM bigint NOT NULL," +
        " USERNUM  bigint NOT NULL)";

    statements[i++] =
        "create table " + _sqlHelper.getTableName(10)
        + "(NUM      bigint PRIMARY KEY," +
        " XID      image NOT NULL," +
        " DATA     image NOT NULL)";

    statements[i++] =
        "create table " + _sqlHelper.getTableName(11)
        + "(ID       bigint PRIMARY KEY," +
        " MSGHI    bigint NOT NULL," +
        " DATA     image NOT NULL)";

    statements[i++] =
        "create table " + _sqlHelper.getTableName(12)
        + "(ID       bigint PRIMARY KEY," +
        " MSGHI    bigint NOT NULL," +
        " DATA     image NOT NULL)";

    statements[i++] =
        "create table " + _sqlHelper.getTableName(13)
        + "(NAME      nvarchar(254) PRIMARY KEY," +
        " DATA      image NOT NULL)";

    return statements;
  }

  /**
   * Sql create statements
   * @return strings for create table statements
   */
  protected final String[] SQLCreateStatements()  {
    _sqlHelper.getSQL(0);
    // Only indices 3, 5, 6, 11 and 12 are replaced. Every other table, including tables 2 and 4
    // that still reference table 1, keeps its test definition.
    String[] statements = testSQLCreateStatements();


    // override the message and id tables with columns that carry no
    // constraints
    //
    statements[3] =
        "create table " + _sqlHelper.getTableName(3)
        + "(MSGNUM  bigint PRIMARY KEY," +
        " PRIO    smallint," +
        " TSTAMP  bigint," +
        " EXPIRY  bigint," +
        " DELAY   bigint," +
        " PERSIST bit," +
        " DESTNUM bigint," +
        " BODY    image)";

    // This has the same shape as index 3: the columns keep their types but drop NOT NULL and the
    // REFERENCES clause, so the MSGNUM primary key is the only constraint left.
    statements[5] =
        "create table " + _sqlHelper.getTableName(5)
        + "(MSGNUM  bigint PRIMARY KEY," +
        " PRIO    smallint," +
        " TSTAMP  bigint," +
        " EXPIRY  bigint," +
        " DELAY   bigint," +
        " PERSIST bit," +
        " DESTNUM bigint," +
        " BODY    image)";

    // Only BASE loses its NOT NULL here, because MSGIDS was already nullable in the test
    // definition.
    statements[6] =
        "create table " + _sqlHelper.getTableName(6)
        + "(CNUM       bigint PRIMARY KEY," +
        " BASE       bigint," +
        " MSGIDS     image)";

    // Tables 11 and 12 share one layout, and both drop NOT NULL on MSGHI and DATA while keeping ID
    // as the key.
    statements[11] =
        "create table " + _sqlHelper.getTableName(11)
        + "(ID       bigint PRIMARY KEY," +
        " MSGHI    bigint," +
        " DATA     image)";

    statements[12] =
        "create table " + _sqlHelper.getTableName(12)
        + "(ID       bigint PRIMARY KEY," +
        " MSGHI    bigint," +
        " DATA     image)";

    return statements;
  }

  /**
   * Return the boolean value of the database.
   * @param rs Resultset to retrieve from
   * @param column Column index
   * @return boolean value in the column.
   * @throws SQLException
   */
  protected boolean getBooleanValue(java.sql.ResultSet rs, int column)
      throws java.sql.SQLException {
    // The bit column is read straight through JDBC getBoolean, with no conversion.
    return rs.getBoolean(column);
  }

  /**
   * Set the boolean value.
   * @param stmt
   * @param index
   * @param value
   * @throws SQLException
   */
  protected void setBooleanValue(java.sql.PreparedStatement stmt, int index,
                                 boolean value)
      throws java.sql.SQLException {
    // The value is written with setBoolean, matching the bit columns used in the DDL above.
    stmt.setBoolean(index, value);
  }

  /**
   * Return the byte array value of a database.
   * @param rs Resultset to retrieve from
   * @param column Column index
   * @return byte array in the column.
   * @throws SQLException
   */
  protected byte[] getBytesValue(java.sql.ResultSet rs, int column)
      throws java.sql.SQLException {
    return rs.getBytes(column);
  }

  /**
   * Set up the pooled data source used to reach the database.
   * @param p store properties
   * @return the data source
   * @throws StoreException
   */
  protected SQLDataSource initSQLStore(Properties p)
      throws StoreException {

    /* URL for server */
    String sqlserver = p.getProperty("msgsvc.jdbc.url");
    // Each of the four connection properties is required. A missing key fails at once with a
    // message naming it, before any pool parameter is read.
    if (null == sqlserver)
      throw new StoreException("msgsvc.jdbc.url" +
                               " is missing from properties file");

    String sqluser = p.getProperty("msgsvc.jdbc.user");
    if (null == sqluser)
      throw new StoreException("msgsvc.jdbc.user" +
                               " is missing from properties file");

    String sqlpw = p.getProperty("msgsvc.jdbc.password");
    if (null == sqlpw)
      throw new StoreException("msgsvc.jdbc.password" +
                               " is missing from properties file");

    String sqldriver = p.getProperty("msgsvc.jdbc.driver");
    if (null == sqldriver)
      throw new StoreException("msgsvc.jdbc.driver"+
                               " is missing from properties file");

    // get the JDBC Connection pooling parameters from the properties
    int minPoolSize = 0;
    String minPoolSizeStr = p.getProperty("msgsvc.jdbc.minpoolsize");
    if (null == minPoolSizeStr)
      throw new StoreException("msgsvc.jdbc.minpoolsize" +
                               " is missing from properties file");
    try {
      minPoolSize = Integer.parseInt(minPoolSizeStr);
      // A negative number parses without error, so it is rethrown as NumberFormatException to
      // reach the same catch and report the raw string. For example, "-2" produces the illegal
      // value message showing -2.
      if (minPoolSize < 0)
        throw new NumberFormatException();
    }
    catch (NumberFormatException nfe) {
        throw new StoreException("msgsvc.jdbc.minpoolsize" +
                                 " has illegal value in properties file: " +
                                 minPoolSizeStr);
    }

    int maxPoolSize = 0;
    String maxPoolSizeStr = p.getProperty("msgsvc.jdbc.maxpoolsize");
    if (null == maxPoolSizeStr)
      throw new StoreException("msgsvc.jdbc.maxpoolsize" +
                               " is missing from properties file");
    try {
      maxPoolSize = Integer.parseInt(maxPoolSizeStr);
      // minPoolSize has already been checked, so this enforces 0 <= min <= max. With min 5 and max
      // 3 the check fails and the error names maxpoolsize with value 3; equal values such as 4 and
      // 4 pass.
      if (maxPoolSize < 0 || maxPoolSize < minPoolSize)
        throw new NumberFormatException();
    }
    catch (NumberFormatException nfe) {
        throw new StoreException("msgsvc.jdbc.maxpoolsize" +
                                 " has illegal value in properties file: " +
                                 maxPoolSizeStr);
    }

// Connection Pool: instantiate Data source
	SQLDataSource ds = null;
	ConnectionPoolDataSource cpds = null;
	try {
		// The driver property names a class that is created through its no-argument constructor.
		// Its type decides which pooling path is taken below.
		Class dsClass = Class.forName(sqldriver);
		Object dso = dsClass.newInstance();
		if (!(dso instanceof ConnectionPoolDataSource)) {
			// use the JMQ connection pool class
			SQLConnectionFactory cf = new SQLConnectionFactory(sqldriver, sqlserver, sqluser, sqlpw);
			// For a class that is not a ConnectionPoolDataSource, SQLConnectionFactory carries the
			// driver name, URL and credentials, and JMQConnectionPoolDataSource supplies the
			// pooling around it.
			JMQConnectionPoolDataSource cp = new JMQConnectionPoolDataSource(this, cf);
			ds = new SQLDataSource(cp, this, minPoolSize, maxPoolSize);
		} else {
			// use the "driver-supplied" connection pool class
			cpds = (ConnectionPoolDataSource)dso;
			// sqldriver.getClass() is String.class, so each setter is looked up as a method taking
			// one String. A class that lacks any of them throws NoSuchMethodException, which the
			// generic catch wraps.
			Class[] methodParam = new Class[] {sqldriver.getClass()};
			Class cpdsClass = cpds.getClass();
			Method m = cpdsClass.getMethod("setDatabaseName", methodParam);
			// The URL property is passed as the database name. The one-element argument array is
			// reused by replacing its element before each invoke.
			Object[] methodArg = new Object[] {sqlserver};
			m.invoke(cpds, methodArg);
			m = cpdsClass.getMethod("setUser", methodParam);
			methodArg[0] = sqluser;
			m.invoke(cpds, methodArg);
			m = cpdsClass.getMethod("setPassword", methodParam);
			methodArg[0] = sqlpw;
			m.invoke(cpds, methodArg);
			ds = new SQLDataSource(cpds, this, minPoolSize, maxPoolSize);
		}
	}
	catch (ClassNotFoundException e) {
		// Only a missing driver class gets this specific message. Any other failure from
		// instantiation, reflection or the data source constructors falls to the next catch.
		throw new StoreException("can't instantiate " + sqldriver);
	}
	catch (Exception e) {
		if (e instanceof SQLException) {
			SQLException sqle = (SQLException)e;
			// The countdown runs the loop at most ten times, with i tested from 10 down to 1. Each
			// pass prints the next chained SQLException message to standard output, and the loop
			// stops early when getNextException returns null.
			int i = 10;
			while (i-- > 0) {
				SQLException sqleLoop = sqle.getNextException();
				if ((null == sqleLoop))
					break;
				System.out.println(sqleLoop.getMessage());
				sqle = sqleLoop;
			}
		}
		// The original exception is wrapped in every case, not the last one printed from the
		// chain.
		throw new StoreException(e);
	}

  return ds;
  }

  protected void createStore(SQLTransaction tx)
      throws java.sql.SQLException {
    // Statements run in array order, which creates table 1 before tables 2 and 4 that reference
    // it. Reordering them would break those REFERENCES clauses.
    String[] statements = SQLCreateStatements();
    // All the DDL shares the transaction's lazily opened connection. A SQLException from any
    // statement ends the loop and propagates to the caller.
    Connection c = tx.getConnection();
    
    for (int i = 0; i < statements.length; ++i) {
      this.executeUpdate(c, statements[i]);
    }
  }

  // topic acks cannot be supported on SQL
  final protected void createTopicAckTables(SQLTransaction tx)
    throws java.sql.SQLException, StoreException
  {
    // This always throws, so no tables are ever created through this path for this store.
    throw new StoreException("migration not supported for SQL server");
  }

  // migration not supported for SQL store
  final protected void moveDeprecated1_2Tables(SQLTransaction tx)
    throws java.sql.SQLException, StoreException
  {
    throw new StoreException("migration not supported for SQL server");
  }

  // migration not supported for SQL store
  protected void migrate1_3Tables(SQLTransaction tx)
    throws java.sql.SQLException, StoreException
  {
    throw new StoreException("migration not supported for SQL server");
  }

  /**
   * The body is empty, so no per-connection setup is applied for this store.
   */
  public void initializeConnection(java.sql.Connection conn)
    throws java.sql.SQLException
  {
  }
  
  /**
   * Returns true for the SQL Server error codes that are treated as fatal
   * to the store.
   */
  public boolean isFatalException(SQLException e) {
    // The result depends only on the vendor error code. The four listed codes return true, and
    // every other code, including 0, returns false.
    switch (e.getErrorCode()) {
      case 14:
      case 203:
      case 230:
      case 283:
        return true;
      default:
        return false;
    }
  }
}
