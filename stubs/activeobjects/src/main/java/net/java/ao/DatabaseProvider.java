/*
 * Stand-in for ActiveObjects (net.java.ao), the ORM library of the code's maker, which cannot be
 * had: only what 013_aoquerydsl calls. The connection to the database of an {@link EntityManager}, opened once.
 */
package net.java.ao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseProvider {
    private final String url;
    private final String username;
    private final String password;
    private Connection connection;

    DatabaseProvider(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(url, username, password);
        }
        return connection;
    }
}
