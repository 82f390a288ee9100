/*
 * Stand-in for the archive's JDBC driver, which can't be had: it accepts jdbc:infafas: URLs and
 * hands each connection on to an embedded H2 database named after the URL's last part, loaded
 * once per process from the sample archive script sample-archive.sql. Host and port are not used.
 */
package com.valmeto.fas.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {

    private static final String PREFIX = "jdbc:infafas:";

    private static final Set<String> loaded = new HashSet<String>();

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String name = url.substring(url.lastIndexOf('/') + 1);
        synchronized (loaded) {
            Connection con = org.h2.Driver.load().connect("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", info);
            if (loaded.add(name)) {
                try (Statement stmt = con.createStatement()) {
                    stmt.execute("RUNSCRIPT FROM 'classpath:/sample-archive.sql'");
                }
            }
            return con;
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
