package com.syrorio.jms.store.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
* Provide database specific information for MQ storage interface
*/
public
interface DBInfo {
    /**
    * Check if this exception indicates that db connection must be closed.
    * @param e			Exception to check
    */
    public boolean
    isFatalException(SQLException e);

    /**
    * Set isolation level etc. for new connections.
    * @param con Connection that needs initialization
    */
    public void
    initializeConnection(Connection con) throws SQLException;
}
