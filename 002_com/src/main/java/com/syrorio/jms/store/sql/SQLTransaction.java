package com.syrorio.jms.store.sql;

/**
 * A SQLTransaction is a wrapper for the SQL transaction hidden, through the use of a
 * connection pool, behind a regular java.sql.Connection.
 */
public final class SQLTransaction implements com.syrorio.jms.store.Transaction {
	
	private final SQLStoreBase _store;
	private final SQLDataSource _datasource;
	
	private java.sql.Connection _conn;
	private static final boolean _debug = false;
	
	SQLTransaction(SQLStoreBase store, SQLDataSource datasource) {
		_store = store;
		_datasource = datasource;
	}
	
	java.sql.Connection getConnection() throws java.sql.SQLException {
		// The connection is taken on first use and kept until released, so all work of one
		// transaction shares one connection.
		if (null == _conn) {
			_conn = _datasource.getConnection();
		}
		return _conn;		
	}

	// 
	// the id of the current transaction-id block, initialized so that a new block
	// is fetched the first time an id is requested.
	private long _txIdCounter = 0;
	private long _txIdCounterMax = Long.MIN_VALUE;
	private static final int TXN_NUM_INCREMENT=1000;

	/**
	 * @return the id of a new transaction. 
	 */
	public synchronized long getId() throws com.syrorio.jms.store.StoreException {
		// Ids are handed out in blocks of TXN_NUM_INCREMENT. Because the max starts at
		// Long.MIN_VALUE, the first call always fetches a block. If the store returns 5000, calls
		// yield 5000 through 5999 and the next call fetches again.
		++_txIdCounter;
		if (_txIdCounter >= _txIdCounterMax) {
			_txIdCounter = _store.getNextUniqueID(
				TXN_NUM_INCREMENT, 
				4);
			_txIdCounterMax = _txIdCounter+TXN_NUM_INCREMENT;
		}
		return _txIdCounter;
	}
	
	public com.syrorio.jms.store.MessageStore getMessageStore() {
		return _store;
	}
	
	/**
	 * commit this transaction
	 * @throws StoreException if the transaction commit fails
	 */
	public void commit() throws com.syrorio.jms.store.StoreException {
		if (_conn != null) {
			try {
				_conn.commit();
			} catch (java.sql.SQLException sqlex) {
				throw new SQLStoreException(sqlex);
			} finally {
				// This runs even when commit fails, so the connection is always closed.
				releaseTransaction();
			}
		}
	}
	
	/**
	 * rollback this transaction
	 * @throws StoreException if the transaction rollback fails
	 */
	public void rollback() throws com.syrorio.jms.store.StoreException {
		if (_conn != null) {
			try {
				_conn.rollback();
			} catch (java.sql.SQLException sqlex) {
				throw new SQLStoreException(sqlex);
			} finally {
				releaseTransaction();
			}
		}
	}
    
    /**
     * release this transaction's connection object
     */
    public void releaseTransaction() {
    	if (null == _conn) {
    		return;
    	}
		try {
			_conn.close();
		} catch (java.sql.SQLException ignoredException) {
		}
		_conn = null;
    }
}
