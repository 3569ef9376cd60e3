/*
 * Ties one physical connection, wrapped in a JMQConnection, to a list of connection event
 * listeners. The wrapper calls notifyClose when a user closes it and notifyError for a fatal
 * SQLException. Each of these sends a ConnectionEvent to every listener registered at that moment.
 * isFatalException delegates the fatal decision to the shared DBInfo, and close() here is what
 * actually closes the physical connection.
 */
package com.syrorio.jms.store.pool;

import com.syrorio.jms.store.sql.DBInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * PooledConnection that wraps a JDBC connection for use by a connection pooler.
 * 
 */
public class JMQPooledConnection implements PooledConnection {

	// event listener list
	private final ArrayList _listeners = new ArrayList();
	// connection to the database
	private final JMQConnection _connection;
	private final DBInfo _sqldb;

	// debug
	private static final boolean _debug = false;

	public JMQPooledConnection(final DBInfo sqldb, final Connection connection) {
		_connection = new JMQConnection(this, connection);
		_sqldb = sqldb;
	}

	@Override
	public Connection getConnection() {
		// Returns the same wrapper every time, so all handles share one physical connection and
		// one transaction state.
		return _connection;
	}

	@Override
	public void removeConnectionEventListener(
			final ConnectionEventListener listener) {
		// Removes only the first equal entry, so a listener added twice receives events twice and
		// must be removed twice.
		_listeners.remove(listener);
	}

	@Override
	public void addConnectionEventListener(final ConnectionEventListener listener) {
		_listeners.add(listener);
	}

	/**
	 * Statements are not pooled here, so no statement event is ever sent and the listener is not
	 * kept.
	 */
	@Override
	public void addStatementEventListener(final StatementEventListener listener) {
	}

	@Override
	public void removeStatementEventListener(
			final StatementEventListener listener) {
	}

	@Override
	public void close() throws SQLException {
		_connection.realClose();
	}

	void notifyClose() {
		// Iterating over a toArray snapshot lets a listener add or remove listeners during the
		// callback without a ConcurrentModificationException; such changes take effect from the
		// next event.
		final Object[] listeners = _listeners.toArray();
		final int size = listeners.length;
		if (0 == size) {
			return;
		}
		ConnectionEvent event = null;
		for (int i = 0; i < size; ++i) {
			if (null == event) {
				event = new ConnectionEvent(this);
			}
			final ConnectionEventListener listener = (ConnectionEventListener) listeners[i];
			listener.connectionClosed(event);
		}
	}

	void notifyError(final SQLException sqle) {
		final Object[] listeners = _listeners.toArray();
		final int size = listeners.length;
		if (0 == size) {
			return;
		}
		ConnectionEvent event = null;
		for (int i = 0; i < size; ++i) {
			if (null == event) {
				event = new ConnectionEvent(this, sqle);
			}
			final ConnectionEventListener listener = (ConnectionEventListener) listeners[i];
			// The same event carrying sqle goes to each listener in registration order, and an
			// exception thrown by one listener stops delivery to the rest.
			listener.connectionErrorOccurred(event);
		}
	}

	boolean isFatalException(final SQLException sqle) {
		return _sqldb.isFatalException(sqle);
	}

}
