package common.db;

import java.sql.Connection;

/**
 * The project's database connection, wrapping a JDBC connection that the caller opens.
 */
public class Conn {
    private final Connection connection;

    public Conn(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }
}
