/*
 * Pools JDBC PooledConnections from a ConnectionPoolDataSource: it opens the minimum count at
 * construction, hands out idle connections or opens new ones up to the maximum, and blocks callers
 * while the maximum is in use. As the event listener of each connection, it puts a connection back
 * on the free list when its handle is closed and drops connections after an error. Every change to
 * _size or the free list happens under the _freeConnections monitor, and each change that can free
 * capacity calls notifyAll so that waiting callers check again.
 */
package com.syrorio.jms.store.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 * Pool of PooledConnections bounded by _maxConnCount. _size counts every connection that has been
 * created, or is being opened, and not yet dropped, whether free or handed out. _freeConnections
 * holds the idle ones and also serves as the lock and wait monitor.
 */
public final class PooledConnMgr implements ConnectionEventListener {
    private static final boolean _debug = false;

    private final ConnectionPoolDataSource _pooledConnSrc;
    private final String _username;
    private final String _password;
    private int _maxConnCount;
    private int _minConnCount;
    private int _size;
    private final DBInfo _dbInfo;
    private final LinkedList _freeConnections = new LinkedList();

    public PooledConnMgr(ConnectionPoolDataSource pooledConnSrc, 
                         DBInfo dbInfo, String username,
                         String password, int minConnCount, 
                         int maxConnCount) throws SQLException {
        _pooledConnSrc = pooledConnSrc;
        _dbInfo = dbInfo;
        _username = username;
        _password = password;
        _minConnCount = minConnCount;
        _maxConnCount = maxConnCount;
        // Any failure while opening the initial connections ends construction with that
        // SQLException.
        makeDefaultConnections(_minConnCount);
    }

    /**
     * Only grows the pool: with _size 3 and a new minimum of 5, two connections are opened. A
     * lower minimum closes nothing. Open failures are printed rather than thrown, and connections
     * opened before a failure stay in the pool.
     */
    public void setMinConnCount(int minConnCount) {
        _minConnCount = minConnCount;
        int diff = minConnCount - _size;

        if (diff > 0) {
            try {
                makeDefaultConnections(diff);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getMinConnCount() {
        return _minConnCount;
    }

    /**
     * Only idle connections can be closed. With _size 8, a new maximum of 5 and 2 idle
     * connections, 2 are closed and _size becomes 6. The other excess connections stay open after
     * they come back, but no new connection is opened while _size is at or above the maximum.
     */
    public void setMaxConnCount(int maxConnCount) {
        _maxConnCount = maxConnCount;
        int diff = _size - maxConnCount;

        if (diff > 0) {
            try {
                tryKillConnections(diff);
            } catch (SQLException sqle) {
                sqle.printStackTrace();
            }
        }
    }

    public int getMaxConnCount() {
        return _maxConnCount;
    }

    /**
     * Each connection is opened outside the lock, so a slow login does not block other callers. It
     * is then counted and added to the free list under the lock, with this manager registered as
     * its listener so that returns are seen.
     */
    private void makeDefaultConnections(int count) 
            throws SQLException {
        for (int i = 0; i < count; ++i) {
            PooledConnection pc = newPooledConnection(_username, _password);
            pc.addConnectionEventListener(this);
            synchronized (_freeConnections) {
                ++_size;
                _freeConnections.addFirst(pc);
            }
        }
    }

    private void tryKillConnections(int count) 
            throws SQLException {
        synchronized (_freeConnections) {
            int numConns = _freeConnections.size();

            // The count is clamped to the idle connections. Asking to close 5 when only 2 are idle
            // closes 2.
            if (numConns < count) {
                count = numConns;
            }

            for (int i = 0; i < count; ++i) {
                // Removes from the head of the list, so the most recently returned connections are
                // closed first.
                PooledConnection pc = 
                    (PooledConnection)_freeConnections.removeFirst();

                if (pc != null) {
                    --_size;
                    pc.close();
                }
            }

            _freeConnections.notifyAll();
        }  // synchronized(_freeConnections)
    }

    public PooledConnection getPooledConnection(String username, 
                                                String password) 
            throws SQLException {
        // Credentials are rejected only when both the given and the stored value are non-null and
        // differ. A null on either side skips the check, so SQLDataSource's null, null always
        // passes.
        if ((username != null && _username != null && !username.equals(_username)) ||
            (password != null && _password != null && !password.equals(_password))) {
            throw new SQLException("wrong user name and password");
        }
        
        PooledConnection pc;
         
        synchronized (_freeConnections) {
            // wait until a free connection exists or the pool may grow
            for (;;) {
                if (_freeConnections.size() > 0) {
                    break;
                } else if (_size < _maxConnCount) {
                    break;
                }
                
                try {
                    _freeConnections.wait();
                } catch(InterruptedException ie) {
                }
            }

            // Idle connections are reused most-recently-returned first. Otherwise a new connection
            // is counted now and opened after the lock is released.
            if (_freeConnections.size() > 0) {
                return (PooledConnection)_freeConnections.removeFirst();
            }
            // Counting the new connection before opening it keeps concurrent callers from opening
            // more than the maximum while this one is still opening outside the lock.
            ++_size;
        }  // synchronized
        try {
            // Opens with the caller's credentials, not the stored ones. With both null, the
            // source's default login is used.
            pc = newPooledConnection(username, password);
        } catch (SQLException sqle) {
            // the connection was never opened: its count is given back
            synchronized (_freeConnections) {
                --_size;
                _freeConnections.notifyAll();
            }
            throw sqle;
        }
            // Only newly opened connections need the listener; reused ones got it when they were
            // first opened.
            pc.addConnectionEventListener(this);
            return pc;

    }

    /**
     * Called when a handed-out connection's handle is closed. If the connection cannot be checked,
     * or reports itself closed, it is dropped from the count. Otherwise it goes to the head of the
     * free list, so it is the next one reused.
     */
    public void connectionClosed(ConnectionEvent event) {
        PooledConnection pc = (PooledConnection)event.getSource();
        Connection conn;
        boolean isClosed = true;
        
        try {
            conn = pc.getConnection();
            isClosed = conn.isClosed();
        } catch (Exception e) {
            isClosed = true;
        }
        
        synchronized (_freeConnections) {
            if (isClosed) {
                --_size;
            } else {
                _freeConnections.addFirst(pc);
            }
            
            _freeConnections.notifyAll();
        }
    }

    /**
     * The failed connection is closed first, and errors from that close are ignored. The scan then
     * removes it and every idle connection that reports itself closed or cannot be checked, taking
     * one off _size for each connection removed.
     */
    public void connectionErrorOccurred(ConnectionEvent event) {
        PooledConnection badpc = (PooledConnection)event.getSource();
        Connection conn;

        try {
            badpc.close();
        } catch (SQLException sqle) {
        }
                
        synchronized (_freeConnections) {
            Iterator iter = _freeConnections.iterator();

            // drop the failed connection and every closed free connection
            while (iter.hasNext()) {
                PooledConnection pc = (PooledConnection)iter.next();
                boolean closed = true;

                try {
                    conn = pc.getConnection();
                    closed = conn.isClosed();
                } catch (SQLException sqle) {
                    closed = true;
                }

                if (closed || (badpc == pc)) {
                    iter.remove();
                    --_size;
                }
            }

            _freeConnections.notifyAll();
        }
    }

    /**
     * The log writer and login timeout are not kept here; all four accessors pass straight through
     * to the connection source.
     */
    public void setLogWriter(PrintWriter out) throws SQLException {
        _pooledConnSrc.setLogWriter(out);
    }
        
    public PrintWriter getLogWriter() throws SQLException {
        return _pooledConnSrc.getLogWriter();
    }

    public void setLoginTimeout(int seconds) throws SQLException {
        _pooledConnSrc.setLoginTimeout(seconds);
    }
        
    public int getLoginTimeout() throws SQLException {
        return _pooledConnSrc.getLoginTimeout();
    }

    /**
     * The caller counts the connection in _size. When both credentials are null, the
     * source's default login is used. Every connection is initialized through DBInfo and runs with
     * auto-commit off, so callers must commit.
     */
    private PooledConnection newPooledConnection(String username,
                                                 String password) 
            throws SQLException {
        Connection conn;
        PooledConnection pc =
            (username == null && password == null
             ? _pooledConnSrc.getPooledConnection()
             : _pooledConnSrc.getPooledConnection(username, password));

        conn = pc.getConnection();
        _dbInfo.initializeConnection(conn);
        conn.setAutoCommit(false);

        return pc;
    }
}
