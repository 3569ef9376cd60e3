/*
 * Creates pooled connections for a connection pooler: each getPooledConnection call opens a fresh
 * physical connection from the SQLConnectionFactory and wraps it in a new JMQPooledConnection.
 * Each pooled connection shares the one DBInfo and consults it to classify errors. Nothing is
 * cached here, and the logging and timeout properties are unsupported, each throwing.
 */
package com.syrorio.jms.store.pool;

import com.syrorio.jms.store.sql.DBInfo;
import com.syrorio.jms.store.sql.SQLConnectionFactory;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * ConnectionPoolDataSource that hands out JMQPooledConnections built on
 * connections from an SQLConnectionFactory.
 * 
 */
public class JMQConnectionPoolDataSource implements ConnectionPoolDataSource {

	private final SQLConnectionFactory _factory;
	private final DBInfo _sqldb;

	public JMQConnectionPoolDataSource(final DBInfo sqldb,
			final SQLConnectionFactory factory) {
		_factory = factory;
		_sqldb = sqldb;
	}

	@Override
	public PooledConnection getPooledConnection() throws SQLException {

		// Any SQLException from the factory propagates as is, and then no pooled connection is
		// created.
		return new JMQPooledConnection(_sqldb, _factory.getConnection());
	}

	@Override
	public PooledConnection getPooledConnection(final String user,
			final String password) throws SQLException {

		return new JMQPooledConnection(_sqldb, _factory.getConnection(user,
				password));
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		// Throws rather than returning null, so pool code that reads the log writer must handle
		// the exception.
		throw new SQLException("NO IMPLEMENTATION");
	}

	@Override
	public void setLogWriter(final PrintWriter out) throws SQLException {
		throw new SQLException("NO IMPLEMENTATION");
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		throw new SQLException("NO IMPLEMENTATION");
	}

	@Override
	public void setLoginTimeout(final int seconds) throws SQLException {
		throw new SQLException("NO IMPLEMENTATION");
	}

	// support JDBC 4.1 API: no java.util.logging logger is used
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("NO IMPLEMENTATION");
	}

}
