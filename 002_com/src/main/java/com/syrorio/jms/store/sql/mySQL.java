/*
 * Implements the MySQL flavour of the SQL message store. It builds InnoDB table definitions, opens
 * a connection pool from the msgsvc.jdbc properties, and runs the table definitions inside a
 * caller's transaction. It also clears acknowledged topic messages and turns down every migration
 * step. All table names come from _sqlHelper, which is primed with getSQL(0) before any
 * getTableName call. initSQLStore supplies the pool, and createStore then runs SQLCreateStatements
 * in array order over the transaction's connection.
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

public final class mySQL 
	extends SQLMigrationBase
		implements DBInfo{

	/**
	 * Builds the full-constraint definition for all fourteen tables. The array is sized by
	 * nTables(), so that count must be at least 14 or the fixed index assignments throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] testSQLCreateStatements() {
		_sqlHelper.getSQL(0);
		String[] SQLs = new String[_sqlHelper.nTables()];

		SQLs[0] =
			"create table " +
			_sqlHelper.getTableName(0) +
			"(KEYNAME    varchar(64)," +
			" VALUE      varchar(128)) engine = innodb";

		SQLs[1] =
			"create table " +
			_sqlHelper.getTableName(1) +
			"(ACLNUM     bigint PRIMARY KEY not null," +
			" NAME       varchar(64)," +
			" PROPS      blob not null) engine = innodb";

		// Deleting an ACL row cascades to the destinations that reference it through ACLID.
		SQLs[2] =
			"create table " +
			_sqlHelper.getTableName(2) +
			"(DESTNUM    bigint PRIMARY KEY not null," +
			" NAME       varchar(254) NOT NULL," +
			" ACLID      bigint NOT NULL REFERENCES " +
			_sqlHelper.getTableName(1) + "(ACLNUM)" +
			" ON DELETE CASCADE," +
			" PROPERTIES blob not null) engine = innodb";

		// Message rows reference the destination table at index 2, so removing a destination
		// cascades to its messages.
		SQLs[3] =
			"create table " +
			_sqlHelper.getTableName(3) +
			"(MSGNUM     bigint PRIMARY KEY not null," +
			" PRIO       smallint NOT NULL," +
			" TSTAMP     bigint NOT NULL," +
			" EXPIRY     bigint NOT NULL," +
			" DELAY      bigint NOT NULL," +
			" PERSIST    char(1) NOT NULL," +
			" DESTNUM    bigint NOT NULL REFERENCES " +
			_sqlHelper.getTableName(2) +
			" ON DELETE CASCADE," +
			" BODY       longblob not null) engine = innodb";

		// Same layout as index 2, with its own message table at index 5 cascading from it.
		SQLs[4] =
			"create table " +
			_sqlHelper.getTableName(4) +
			"(DESTNUM    bigint PRIMARY KEY not null," +
			" NAME       varchar(254) NOT NULL," +
			" ACLID      bigint NOT NULL REFERENCES " +
			_sqlHelper.getTableName(1) + "(ACLNUM)" +
			" ON DELETE CASCADE," +
			" PROPERTIES blob not null) engine = innodb";

		SQLs[5] =
			"create table " +
			_sqlHelper.getTableName(5) +
			"(MSGNUM     bigint PRIMARY KEY not null," +
			" PRIO       smallint NOT NULL," +
			" TSTAMP     bigint NOT NULL," +
			" EXPIRY     bigint NOT NULL," +
			" DELAY      bigint NOT NULL," +
			" PERSIST    char(1) NOT NULL," +
			" DESTNUM    bigint NOT NULL REFERENCES " +
			_sqlHelper.getTableName(4) +
			" ON DELETE CASCADE," +
			" BODY       longblob not null) engine = innodb";

		SQLs[6] =
			"create table " +
			_sqlHelper.getTableName(6) +
			"(CNUM       bigint PRIMARY KEY not null," +
			" BASE       bigint NOT NULL," +
			" MSGIDS     mediumblob) engine = innodb";

		SQLs[7] =
			"create table " +
			_sqlHelper.getTableName(7) +
			"(TOPICS     varchar(254) NOT NULL," +
			" CLIENTID   varchar(128) NOT NULL," +
			" NAME       varchar(128) NOT NULL," +
			" CLIENTNUM  bigint PRIMARY KEY not null, " +
			" NOLOCAL    char(1) NOT NULL," +
			" TRANS      char(1) NOT NULL," +
			" SELECTOR   blob) engine = innodb";

		// NAME rather than USERNUM is the key here, so a second row with the same name is rejected
		// while USERNUM may repeat or be null.
		SQLs[8] =
			"create table " +
			_sqlHelper.getTableName(8) +
			"(USERNUM    bigint," +
			" NAME       varchar(128) PRIMARY KEY not null," +
			" ISUSER     char(1) NOT NULL," +
			" PROPS      blob) engine = innodb";

		SQLs[9] =
			"create table " +
			_sqlHelper.getTableName(9) +
			"(GROUPNUM bigint NOT NULL," +
			" USERNUM  bigint NOT NULL) engine = innodb";

		SQLs[10] =
			"create table " +
			_sqlHelper.getTableName(10) +
			"(NUM      bigint PRIMARY KEY not null," +
			" XID      blob not null," +
			" DATA     longblob not null) engine = innodb";

		SQLs[11] =
			"create table " +
			_sqlHelper.getTableName(11) +
			"(ID       bigint PRIMARY KEY not null," +
			" MSGHI    bigint NOT NULL," +
			" DATA     longblob not null) engine = innodb";

		SQLs[12] =
			"create table " +
			_sqlHelper.getTableName(12) +
			"(ID       bigint PRIMARY KEY not null," +
			" MSGHI    bigint NOT NULL," +
			" DATA     longblob not null) engine = innodb";

		SQLs[13] =
			"create table " +
			_sqlHelper.getTableName(13) +
			"(NAME      varchar(254) PRIMARY KEY, " +
			" DATA      blob NOT NULL) engine = innodb";

		return (SQLs);
	}

	/**
	 * Starts from the full-constraint set and replaces entries 3, 5, 6, 11 and 12 with versions
	 * whose non-key columns are nullable and carry no REFERENCES clause. Entries 2 and 4 keep
	 * their references to index 1, so the statements still have to run in index order.
	 */
	protected final String[] SQLCreateStatements() {
		// initialize the SQLHelper before any table names are requested
		_sqlHelper.getSQL(0);
		
		String[] SQLs = testSQLCreateStatements();

		SQLs[3] =
			"create table " +
			_sqlHelper.getTableName(3) +
			"(MSGNUM  bigint PRIMARY KEY not null," +
			" PRIO    smallint," +
			" TSTAMP  bigint," +
			" EXPIRY  bigint," +
			" DELAY   bigint," +
			" PERSIST char(1)," +
			" DESTNUM bigint," +
			" BODY    longblob) engine = innodb";

		SQLs[5] =
			"create table " +
			_sqlHelper.getTableName(5) +
			"(MSGNUM  bigint PRIMARY KEY not null," +
			" PRIO    smallint," +
			" TSTAMP  bigint," +
			" EXPIRY  bigint," +
			" DELAY   bigint," +
			" PERSIST char(1)," +
			" DESTNUM bigint," +
			" BODY    longblob) engine = innodb";

		SQLs[6] =
			"create table " +
			_sqlHelper.getTableName(6) +
			"(CNUM       bigint PRIMARY KEY not null," +
			" BASE       bigint," +
			" MSGIDS     mediumblob) engine = innodb";

		SQLs[11] =
			"create table " +
			_sqlHelper.getTableName(11) +
			"(ID       bigint PRIMARY KEY not null," +
			" MSGHI    bigint," +
			" DATA     longblob) engine = innodb";

		SQLs[12] =
			"create table " +
			_sqlHelper.getTableName(12) +
			"(ID       bigint PRIMARY KEY not null," +
			" MSGHI    bigint," +
			" DATA     longblob) engine = innodb";

		return (SQLs);
	}

	protected boolean getBooleanValue(ResultSet rs, int pos)
	throws SQLException {
		return rs.getBoolean(pos);
	}

	protected void setBooleanValue(PreparedStatement pstmt, int pos, boolean val)
	throws SQLException {
		pstmt.setBoolean(pos, val);
	}

	protected byte[] getBytesValue(ResultSet rs, int pos)
	throws SQLException {
		return (rs.getBytes(pos));
	}

	/**
	 * Every property is required, and the first missing one ends the call with a StoreException
	 * naming it.
	 */
	protected SQLDataSource initSQLStore(Properties prop)
	throws StoreException {
		//
		// Url to the database
		//
		String url = prop.getProperty("msgsvc.jdbc.url");
		if (null == url) {
			throw new StoreException(
				"msgsvc.jdbc.url is missing from properties file");
		}
		//
		// user name
		//
		String user = prop.getProperty("msgsvc.jdbc.user");
		if (null == user) {
			throw new StoreException(
				"msgsvc.jdbc.user is missing from properties file");
		}
		//
		// database user password
		//
		String password = prop.getProperty("msgsvc.jdbc.password");
		if (null == password) {
			throw new StoreException(
				"msgsvc.jdbc.password is missing from properties file");
		}
		//
		// the jdbc driver
		//
		String driver = prop.getProperty("msgsvc.jdbc.driver");
		if (null == driver) {
			throw new StoreException(
				"msgsvc.jdbc.driver is missing from properties file");
		}
		int minPoolSize = 0;
		int maxPoolSize = 0;
		//
		// minimal pool size
		//
		String mps = prop.getProperty("msgsvc.jdbc.minpoolsize");
		if (null == mps) {
			throw new StoreException(
				"msgsvc.jdbc.minpoolsize is missing from properties file");
		}
		try {
			minPoolSize = Integer.parseInt(mps);
			// A negative value is routed through NumberFormatException so that it shares the parse
			// error message; for example "-1" and "abc" give the same error.
			if (minPoolSize < 0)
				throw new NumberFormatException();
		} catch (NumberFormatException nfe) {
			throw new StoreException(
				"msgsvc.jdbc.minpoolsize has illegal value in properties file: "
					+ mps);
		}
		//
		// maximal pool size
		//
		mps = prop.getProperty("msgsvc.jdbc.maxpoolsize");
		if (null == mps) {
			throw new StoreException(
				"msgsvc.jdbc.maxpoolsize is missing from properties file");
		}
		try {
			maxPoolSize = Integer.parseInt(mps);
			// The maximum must be at least the minimum. For example, min 5 with max 2 fails, while
			// min 2 with max 5 passes.
			if (maxPoolSize < 0 || maxPoolSize < minPoolSize)
				throw new NumberFormatException();
		} catch (NumberFormatException nfe) {
			throw new StoreException(
				"msgsvc.jdbc.maxpoolsize has illegal value in properties file: "
					+ mps);
		}
		//
		// set up the data source
		//
		try {
			// The driver class is built through its no-argument constructor, and the resulting
			// object decides which pooling path is taken.
			Object obj = Class.forName(driver).newInstance();
			if (obj instanceof ConnectionPoolDataSource) {
				ConnectionPoolDataSource cpDS = (ConnectionPoolDataSource) obj;
				Object[] methodParams = new Object[1];
				// driver is a String, so this asks for single-String setters. The URL property is
				// passed to setDatabaseName, not to a URL setter.
				Class[] paramsClass = { driver.getClass()};
				Class ccl = cpDS.getClass();
				Method meth = ccl.getMethod("setDatabaseName", paramsClass);
				methodParams[0] = url;
				meth.invoke(cpDS, methodParams);
				meth = ccl.getMethod("setUser", paramsClass);
				methodParams[0] = user;
				meth.invoke(cpDS, methodParams);
				meth = ccl.getMethod("setPassword", paramsClass);
				methodParams[0] = password;
				meth.invoke(cpDS, methodParams);
				return new SQLDataSource(cpDS, this, minPoolSize, maxPoolSize);
			} else {
				SQLConnectionFactory connFactory =
					new SQLConnectionFactory(driver, url, user, password);
				JMQConnectionPoolDataSource ds =
					new JMQConnectionPoolDataSource(this, connFactory);
				return new SQLDataSource(ds, this, minPoolSize, maxPoolSize);
			}
		} catch (ClassNotFoundException cnfe) {
			throw new StoreException("can't instantiate " + driver);
		} catch (Exception e) {
			if (e instanceof SQLException) {
				// Only the exceptions chained after the first are printed, at most ten of them,
				// because the first travels on as the cause.
				int icounter = 10;

				// print at most 10 chained exceptions
				for (SQLException sqle = ((SQLException)e)
					.getNextException();
					sqle != null && icounter-- > 0;
					sqle = sqle.getNextException()) {
					System.out.println(sqle.getMessage());
				}
			}
			throw new StoreException(e);
		}
	}

	/**
	 * Runs the statements in array index order so that referenced tables exist before the tables
	 * that reference them.
	 */
	protected void createStore(SQLTransaction tx) throws SQLException {
		String[] SQLs = SQLCreateStatements();

		Connection conn = tx.getConnection();

		for (int i = 0; i < SQLs.length; i++) {
			executeUpdate(conn, SQLs[i]);
		}
	}

	protected void cleanupAckedTopicMessages(Connection conn)
	throws SQLException {
		// Two statements are used in sequence: query 56 yields one long value, which then becomes
		// the single parameter of update 57.
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(getSQL(56));
			rs = pstmt.executeQuery();
			// Only the first row is read. The value is taken from column 1 of that row.
			rs.next();
			long negCid = rs.getLong(1);
			// Both objects are closed before pstmt is reassigned, so the finally block only has
			// the second statement left to release.
			rs.close();
			pstmt.close();
	
			pstmt = conn.prepareStatement(getSQL(57));
			pstmt.setLong(1, negCid);
			pstmt.executeUpdate();
		} finally {
			// Close failures are swallowed so that they cannot replace an exception already thrown
			// from the try block.
			try {
				if (rs != null)
					rs.close();
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
			}
		}
	}
	
	protected final void createTopicAckTables(SQLTransaction tx)
	throws SQLException, StoreException {
		// Every migration hook throws unconditionally, so with this class a store can only be
		// created new, not upgraded.
		throw new StoreException("migration not supported for DB2");
	}

	protected final void moveDeprecated1_2Tables(SQLTransaction tx)
	throws SQLException, StoreException {
		throw new StoreException("migration not supported for DB2");
	}

	protected void migrate1_3Tables(SQLTransaction tx)
	throws SQLException, StoreException {
		throw new StoreException("migration not supported for DB2");
	}

	/**
	 * The switch has only a default branch, so every error code is reported as not fatal.
	 */
	public boolean isFatalException(SQLException se) {
		boolean fatal = false;
		switch (se.getErrorCode()) {
			default :
				fatal = false;
				break;
		}
		return (fatal);
	}

	// No MySQL specific connection initialization is needed
	public void initializeConnection(Connection conn) throws SQLException {
	}
}
