package com.syrorio.jms.store.sql;

import com.syrorio.jms.store.StoreException;

import java.sql.SQLException;

/**
 * Store exception carrying an SQLException. The third constructor uses the SQL message, falling
 * back to toString() when the message is null or empty, then links the SQLException.
 */
public class SQLStoreException extends StoreException {

    public SQLStoreException(String message, SQLException sqle) {
        super(message, sqle);
    }

    public SQLStoreException(SQLException sqle) {
        super(sqle);
    }

    public SQLStoreException(SQLException sqle, String context) {
        super(sqle.getMessage() != null&& sqle.getMessage().length() !=0 ? sqle.getMessage() : sqle.toString(), context);
        setLinkedException(sqle);
    }

}
