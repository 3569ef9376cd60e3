/*
 * Produces JDBC connections from either a DataSource, given directly or looked up through JNDI, or
 * a driver class plus a JDBC URL used through DriverManager. The constructor decides the source: a
 * null _datasource selects the DriverManager path. getConnection with explicit credentials always
 * turns auto-commit off, while the no-argument form leaves the driver's default.
 */
package com.syrorio.jms.store.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public class SQLConnectionFactory {

    private final DataSource _datasource;
    private final String _username;
    private final String _password;
    private String _jdbcURL;

    public SQLConnectionFactory(DataSource ds) {
        this(ds, null, null);
    }

    public SQLConnectionFactory(DataSource ds, String username,
                                String password) {
        this._datasource = ds;
        this._username = username;
        this._password = password;
    }

    /**
     * A failed JNDI lookup becomes a RuntimeException: runtime exceptions are rethrown as they
     * are, and checked ones such as naming errors are wrapped with their message only.
     */
    public SQLConnectionFactory(String jndiname, String username,
                                String password) {
        this._username = username;
        this._password = password;

        try {
            this._datasource = (DataSource)
            new InitialContext().lookup(jndiname);
        }
        catch (Exception e) {
            System.out.println("JNDI lookup failed...");

            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }

            throw new RuntimeException(e.getMessage());
        }
    }

    public SQLConnectionFactory(String jndiname) {
        this(jndiname, null, null);
    }

    public SQLConnectionFactory(String driverclass, String jdbcurl,
                                String username, String password) {
        // Delegating with a null DataSource makes both getConnection methods use DriverManager
        // with _jdbcURL.
        this((DataSource)null, username, password);

        try {
            // Loading and instantiating the driver class runs its static initializer, where JDBC
            // drivers register themselves with DriverManager. The created instance itself is
            // discarded.
            Class.forName(driverclass).newInstance();
        }
        catch (Exception e) {
            System.out.println("can't get JDBC driver");

            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }

            throw new RuntimeException("can't get JDBC Driver: " + e.getMessage());
        }

        // _jdbcURL is set only here, so it stays null for DataSource-based factories, which never
        // read it.
        this._jdbcURL = jdbcurl;
    }

    public SQLConnectionFactory(String driverclass, String jdbcurl) {
        this(driverclass, jdbcurl, null, null);
    }

    /**
     * The given credentials are passed through unchanged, nulls included, and the stored ones are
     * ignored.
     */
    public Connection getConnection(String username, String password) 
            throws SQLException {
        Connection conn = null;

        if (null != this._datasource) {
            conn = this._datasource.getConnection(username, password);
        } else {
            conn = DriverManager.getConnection(this._jdbcURL, username,
                                               password);
        }

        conn.setAutoCommit(false);

        return conn;
    }

    /**
     * Uses the stored login whenever a username was given, even with a null password. Otherwise
     * the source's or URL's default login is used.
     */
    public Connection getConnection() throws SQLException {
        Connection conn = null;

        if (null != this._datasource) {
            if (null != this._username) {
                conn = this._datasource.getConnection(this._username,
                                                      this._password);
            }
            else {
                conn = this._datasource.getConnection();
            }
        }
        else {
            if (null != this._username) {
                conn = DriverManager.getConnection(this._jdbcURL,
                                                   this._username,
                                                   this._password);
            }
            else {
                conn = DriverManager.getConnection(this._jdbcURL);
            }
        }

        return conn;
    }
}
