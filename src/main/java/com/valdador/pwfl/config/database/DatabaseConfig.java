/*
 * Immutable holder of the database connection settings. Lombok generates the getters, equals and
 * the constructors, and the private no-argument constructor lets the properties mapper create an
 * instance before it fills the fields. withConnection returns a new instance and leaves this one
 * unchanged, and Connection builds the JDBC URL for its database type.
 */
package com.valdador.pwfl.config.database;

import com.valdador.pwfl.database.DatabaseType;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;

/**
 * Contents of db.properties. PropertiesMapper maps each field to a key named after it, nested
 * objects by prefix: database.type, database.host, database.port, database.name, database.username,
 * database.password.
 */
@Value
@AllArgsConstructor
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
public class DatabaseConfig {

    /**
     * The field name database gives the "database." key prefix that the mapper uses for the nested
     * connection.
     */
    Connection database;

    public Connection connection() {
        return database;
    }

    public DatabaseConfig withConnection(Connection connection) {
        return new DatabaseConfig(connection);
    }

    /**
     * Also the JSON body of the setup page's standalone database form.
     */
    @Value
    @AllArgsConstructor
    @NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
    public static class Connection {
        DatabaseType type;
        String host;
        Integer port;
        String name;
        String username;
        String password;

        public String getConnectionUrl() {
            // A null type makes this switch throw NullPointerException before any case is reached.
            switch (type) {
                case PostgreSQL:
                    return "jdbc:postgresql://" + host + ":" + port + "/" + name;
                case MSSQL:
                    return "jdbc:sqlserver://" + host + ":" + port + ";databaseName=" + name;
                case Oracle:
                    return "jdbc:oracle:thin:@//" + host + ":" + port + "/" + name;
                case DB2:
                    return "jdbc:db2://" + host + ":" + port + "/" + name;
                case DB2AS400:
                    return "jdbc:as400://" + host + "/" + name;
                default:
                    throw new IllegalStateException("Unknown database type " + type);
            }
        }
    }
}
