/*
 * Presents a PooledConnMgr as an ordinary DataSource. Each getConnection borrows a
 * PooledConnection from the manager and returns its logical Connection; closing that Connection
 * sends the PooledConnection back to the pool through the manager's event listener. Pool limits
 * can be changed at runtime, and logging, timeout and parent-logger calls go to the underlying
 * connection source.
 */
package com.syrorio.jms.store.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;

public class SQLDataSource implements DataSource {
    private final PooledConnMgr _connMgr;
    private final ConnectionPoolDataSource _pooledConnSrc;

    public SQLDataSource(ConnectionPoolDataSource pooledConnSrc,
            DBInfo dbInfo, int minConnCount,
            int maxConnCount) throws SQLException {
        // With null credentials the pool opens every connection with the source's default login.
        this(pooledConnSrc, dbInfo, null, null,
                minConnCount,
                  maxConnCount);
    }

    public SQLDataSource(ConnectionPoolDataSource pooledConnSrc,
                         DBInfo dbInfo, String username, String password,
                         int minConnCount, int maxConnCount)
            throws SQLException {
        _pooledConnSrc = pooledConnSrc;
        _connMgr = new PooledConnMgr(pooledConnSrc, dbInfo, username,
                                     password, minConnCount, maxConnCount);
    }

    public void setMinConnCount(int minConnCount) {
        _connMgr.setMinConnCount(minConnCount);
    }

    public void setMaxConnCount(int maxConnCount) {
        _connMgr.setMaxConnCount(maxConnCount);
    }

    public Connection getConnection() throws SQLException {
        // Passing null, null skips the manager's credential check and uses the pool's connections
        // as they were opened.
        return getConnection(null, null);
    }

    public Connection getConnection(String username, String password)
            throws SQLException {
        // May block until a pooled connection is free or the pool is allowed to grow.
        PooledConnection pc = _connMgr.getPooledConnection(username, password);
        return pc.getConnection();
    }

    public PrintWriter getLogWriter() throws SQLException {
        return _connMgr.getLogWriter();
    }

    public void setLogWriter(PrintWriter pw) throws SQLException {
        _connMgr.setLogWriter(pw);
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        _connMgr.setLoginTimeout(seconds);
    }

    public int getLoginTimeout() throws SQLException {
        return _connMgr.getLoginTimeout();
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return _pooledConnSrc.getParentLogger();
    }

    /**
     * This data source wraps no other DataSource: it unwraps only to the interfaces it implements
     * itself.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("not a wrapper for " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
