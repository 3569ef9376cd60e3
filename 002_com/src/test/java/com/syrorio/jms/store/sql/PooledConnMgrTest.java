/*
 * Checks that a failed attempt to open a database connection does not stop the pool from serving
 * the next request. The data source proxy throws on its first call and answers later calls with a
 * pooled connection over a do-nothing Connection.
 */
package com.syrorio.jms.store.sql;

import static org.junit.Assert.*;

import com.syrorio.jms.store.pool.JMQPooledConnection;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import javax.sql.ConnectionPoolDataSource;
import org.junit.Test;

public class PooledConnMgrTest {
    /** An instance of the interface whose methods do nothing and return null or false. */
    private static <T> T idle(Class<T> type) {
        // Boolean methods must answer false, not null, because unboxing null into a primitive
        // boolean throws NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
            (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));
    }

    /**
     * The timeout fails the test if the second request waits instead of returning.
     */
    @Test(timeout = 10000)
    public void aConnectionThatFailsToOpenGivesItsPlaceBack() throws Exception {
        DBInfo dbInfo = idle(DBInfo.class);
        AtomicInteger opened = new AtomicInteger();
        ConnectionPoolDataSource database = (ConnectionPoolDataSource) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] { ConnectionPoolDataSource.class }, (proxy, method, args) -> {
                // Only the first call to the proxy fails, whatever its method; every later call
                // opens a connection.
                if (opened.getAndIncrement() == 0)
                    throw new SQLException("database down");
                return new JMQPooledConnection(dbInfo, idle(Connection.class));
            });
        PooledConnMgr pool = new PooledConnMgr(database, dbInfo, null, null, 0, 1);
        try {
            pool.getPooledConnection(null, null);
            fail("opened a connection while the database was down");
        } catch (SQLException expected) {
        }
        assertNotNull(pool.getPooledConnection(null, null));
    }
}
