/*
 * Creates a new SQLTransaction on every call, each sharing the store and data source passed at
 * construction.
 */
package com.syrorio.jms.store.sql;

public class SQLTransactionFactory {
	private final SQLStoreBase _store;
	private final SQLDataSource _datasource;
	
	public SQLTransactionFactory(SQLStoreBase store, SQLDataSource datasource) {
		_store = store;
		_datasource = datasource;
	}
	
	public SQLTransaction newTransaction() {
		return new SQLTransaction(_store, _datasource);
	}
}
