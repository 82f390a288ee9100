/*
 * Stand-in for the masking server's API, which can't be had: the database that a statement is
 * routed to, reached through whatever JDBC driver is registered for its URL.
 */
package com.activebase.dnr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Database {

    private final String url;

    private final String user;

    private final String password;

    public Database(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }
}
