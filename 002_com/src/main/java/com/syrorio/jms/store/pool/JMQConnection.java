/*
 * Wraps a physical JDBC connection so that each Connection call is forwarded to it, and any
 * SQLException it throws is inspected first and then rethrown unchanged. handleError walks the
 * exception's getNextException chain and asks the owning JMQPooledConnection whether each link is
 * fatal; the first fatal one goes to that owner's notifyError, which sends it on to its connection
 * event listeners. close() does not close the physical connection; it only triggers the owner's
 * close notification. The physical connection is closed only through realClose, which the owner
 * calls from its own close, so the two objects reference each other and the owner builds this
 * wrapper in its constructor.
 */
package com.syrorio.jms.store.pool;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * JDBC connection wrapper that catches the SQLExceptions and tells
 * the parent PooledConnection when there is an issue with the connection.
 * 
 */
public class JMQConnection implements Connection {

	// instance that does all the work :-)
	private final Connection _connection;
	/**
	 * Owner that decides which exceptions are fatal and receives the error and close notifications
	 * from this wrapper.
	 */
	private final JMQPooledConnection _pc;

	// constructor
	public JMQConnection(final JMQPooledConnection pooledConnection,
			final Connection connection) {
		// Neither argument is checked for null: a null connection shows up as a
		// NullPointerException on the first forwarded call, and a null owner shows up on close or
		// on the first SQLException.
		_pc = pooledConnection;
		_connection = connection;
	}

	@Override
	public void clearWarnings() throws SQLException {

		try {
			_connection.clearWarnings();
		} catch (SQLException sqle) {
			// Every forwarding method has this shape: handleError runs before the rethrow, so the
			// pool hears about a broken connection even if the caller swallows the exception, and
			// the caller still receives the same exception object.
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public void close() throws SQLException {
		// Logical close for pool users: connection-closed events go to the owner's listeners while
		// the physical connection stays open and usable. No closed state is kept here, so a second
		// close sends the event again.
		_pc.notifyClose();
	}

	@Override
	public void commit() throws SQLException {
		try {
		// A failure here, such as a dropped link during commit, is reported to the pool only if
		// some link of its chain is judged fatal; otherwise the pool is not told.
		_connection.commit();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}

	}

	@Override
	public Statement createStatement() throws SQLException {
		try {
			// The Statement returned is the driver's own and is not wrapped, so SQLExceptions
			// thrown later by statement or result-set calls never pass through handleError and
			// never reach the pool's listeners.
			return _connection.createStatement();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}

	}

	@Override
	public Statement createStatement(final int resultSetType,
			final int resultSetConcurrency) throws SQLException {
		try {
			return _connection.createStatement(resultSetType,
					resultSetConcurrency);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}

	}

	@Override
	public Statement createStatement(final int resultSetType,
			final int resultSetConcurrency, final int resultSetHoldability)
			throws SQLException {
		try {
			return _connection.createStatement(resultSetType,
					resultSetConcurrency, resultSetHoldability);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}

	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		try {
			return _connection.getAutoCommit();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public String getCatalog() throws SQLException {

		try {
			return _connection.getCatalog();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public int getHoldability() throws SQLException {

		try {
			return _connection.getHoldability();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {

		try {
			return _connection.getMetaData();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public int getTransactionIsolation() throws SQLException {

		try {
			return _connection.getTransactionIsolation();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public Map getTypeMap() throws SQLException {

		try {
			return _connection.getTypeMap();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {

		try {
			return _connection.getWarnings();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public boolean isClosed() throws SQLException {

		try {
			// Reports the physical connection's state, so it stays false after close() on this
			// wrapper, because that call leaves the physical connection open.
			return _connection.isClosed();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		try {
			return _connection.isReadOnly();
		} catch (SQLException e) {
			handleError(e);
			throw e;
		}
	}

	@Override
	public String nativeSQL(final String sql) throws SQLException {

		try {
			return _connection.nativeSQL(sql);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public CallableStatement prepareCall(final String sql) throws SQLException {

		try {
			return _connection.prepareCall(sql);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public CallableStatement prepareCall(final String sql,
			final int resultSetType, final int resultSetConcurrency)
			throws SQLException {
		try {
			return _connection.prepareCall(sql, resultSetType,
					resultSetConcurrency);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public CallableStatement prepareCall(final String sql,
			final int resultSetType, final int resultSetConcurrency,
			final int resultSetHoldability) throws SQLException {

		try {
			return _connection.prepareCall(sql, resultSetType,
					resultSetConcurrency, resultSetHoldability);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public PreparedStatement prepareStatement(final String sql)
			throws SQLException {

		try {
			// As with createStatement, the driver's PreparedStatement is handed out directly.
			return _connection.prepareStatement(sql);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 3.0 API
	public PreparedStatement prepareStatement(final String sql,
			final int autoGeneratedKeys) throws SQLException {

		// The JDBC 3.0 and 4.x methods carry no @Override annotation, but they still implement
		// Connection methods and forward in the same way as the rest.
		try {
			return _connection.prepareStatement(sql, autoGeneratedKeys);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 3.0 API
	public PreparedStatement prepareStatement(final String sql,
			final int[] columnIndexes) throws SQLException {

		try {
			return _connection.prepareStatement(sql, columnIndexes);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public PreparedStatement prepareStatement(final String sql,
			final int resultSetType, final int resultSetConcurrency)
			throws SQLException {
		try {
			return _connection.prepareStatement(sql, resultSetType,
					resultSetConcurrency);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public PreparedStatement prepareStatement(final String sql,
			final int resultSetType, final int resultSetConcurrency,
			final int resultSetHoldability) throws SQLException {
		try {
			return _connection.prepareStatement(sql, resultSetType,
					resultSetConcurrency, resultSetHoldability);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 3.0 API
	public PreparedStatement prepareStatement(final String sql,
			final String[] columnNames) throws SQLException {

		try {
			return _connection.prepareStatement(sql, columnNames);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 3.0 API
	public void releaseSavepoint(final Savepoint savepoint) throws SQLException {

		try {
			_connection.releaseSavepoint(savepoint);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public void rollback() throws SQLException {

		try {
			// A rollback that fails because the link dropped goes through the same check, so it
			// can lead to a connection-error event for the pool's listeners.
			_connection.rollback();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 3.0 API
	public void rollback(final Savepoint savepoint) throws SQLException {
		try {
			_connection.rollback(savepoint);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public void setAutoCommit(final boolean autoCommit) throws SQLException {
		try {
			_connection.setAutoCommit(autoCommit);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public void setCatalog(final String catalog) throws SQLException {
		try {
			_connection.setCatalog(catalog);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public void setHoldability(final int holdability) throws SQLException {
		try {
			_connection.setHoldability(holdability);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public void setReadOnly(final boolean readOnly) throws SQLException {
		try {
			_connection.setReadOnly(readOnly);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 3.0 API
	public Savepoint setSavepoint() throws SQLException {

		try {
			return _connection.setSavepoint();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 3.0 API
	public Savepoint setSavepoint(final String name) throws SQLException {

		try {
			return _connection.setSavepoint(name);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public void setTransactionIsolation(final int level) throws SQLException {

		try {
			_connection.setTransactionIsolation(level);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	@Override
	public void setTypeMap(final Map map) throws SQLException {

		try {
			_connection.setTypeMap(map);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.0 API
	public Clob createClob() throws SQLException {
		try {
			return _connection.createClob();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.0 API
	public Blob createBlob() throws SQLException {
		try {
			return _connection.createBlob();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.0 API
	public NClob createNClob() throws SQLException {
		try {
			return _connection.createNClob();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.0 API
	public SQLXML createSQLXML() throws SQLException {
		try {
			return _connection.createSQLXML();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.0 API
	public boolean isValid(final int timeout) throws SQLException {
		try {
			// A false result is only returned, not reported: only a thrown SQLException reaches
			// handleError, so this call does not signal an invalid connection to the pool.
			return _connection.isValid(timeout);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.0 API
	public void setClientInfo(final String name, final String value) throws SQLClientInfoException {
		try {
			_connection.setClientInfo(name, value);
		} catch (SQLClientInfoException sqle) {
			// SQLClientInfoException is a subclass of SQLException, so it can be passed to
			// handleError. Catching the narrower type keeps this method's throws clause the same
			// as the one Connection declares.
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.0 API
	public void setClientInfo(final Properties properties) throws SQLClientInfoException {
		try {
			_connection.setClientInfo(properties);
		} catch (SQLClientInfoException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.0 API
	public String getClientInfo(final String name) throws SQLException {
		try {
			return _connection.getClientInfo(name);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.0 API
	public Properties getClientInfo() throws SQLException {
		try {
			return _connection.getClientInfo();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.0 API
	public Array createArrayOf(final String typeName, final Object[] elements) throws SQLException {
		try {
			return _connection.createArrayOf(typeName, elements);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.0 API
	public Struct createStruct(final String typeName, final Object[] attributes) throws SQLException {
		try {
			return _connection.createStruct(typeName, attributes);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.0 API
	public <T> T unwrap(final Class<T> iface) throws SQLException {
		try {
			// Unwraps against the physical connection, so a caller asking for a driver interface
			// gets the driver's object rather than this wrapper, and later calls on it skip
			// handleError.
			return _connection.unwrap(iface);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.0 API
	public boolean isWrapperFor(final Class<?> iface) throws SQLException {
		try {
			return _connection.isWrapperFor(iface);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.1 API
	public void setSchema(final String schema) throws SQLException {
		try {
			_connection.setSchema(schema);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.1 API
	public String getSchema() throws SQLException {
		try {
			return _connection.getSchema();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.1 API
	public void abort(final Executor executor) throws SQLException {
		try {
			// abort acts on the physical connection directly, and no close event is sent to the
			// pool's listeners.
			_connection.abort(executor);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.1 API
	public void setNetworkTimeout(final Executor executor, final int milliseconds) throws SQLException {
		try {
			_connection.setNetworkTimeout(executor, milliseconds);
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	// support JDBC 4.1 API
	public int getNetworkTimeout() throws SQLException {
		try {
			return _connection.getNetworkTimeout();
		} catch (SQLException sqle) {
			handleError(sqle);
			throw sqle;
		}
	}

	/**
	 * Example: for a chain A -> B -> C where only B is fatal, A is skipped, notifyError(B) is sent
	 * once and C is never examined; if no link is fatal, nothing is sent. A null argument does
	 * nothing.
	 */
	public void handleError(final SQLException sqle) {
		// walk the exception chain and report the first fatal one
		SQLException e = sqle;
		// Only the getNextException chain is walked, not getCause, so a fatal exception that is
		// attached only as a cause is not seen.
		while (null != e) {
			if (_pc.isFatalException(e)) {
				_pc.notifyError(e);
				// Returning after the first fatal link means listeners get at most one error event
				// for each exception handled.
				return;
			}
			e = e.getNextException();
		}
	}

	void realClose() throws SQLException {
		// Package-private, so only classes in this package, such as JMQPooledConnection.close, can
		// end the physical connection; user code closes only logically.
		_connection.close();
	}

}
