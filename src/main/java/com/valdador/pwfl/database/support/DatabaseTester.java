package com.valdador.pwfl.database.support;

import com.valdador.pwfl.config.database.DatabaseConfig;

import java.sql.Connection;
import java.sql.DriverManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseTester {

    private static final Logger log = LoggerFactory.getLogger(DatabaseTester.class);

    private static final int VALIDATION_TIMEOUT_SECONDS = 5;

    /**
     * True when the driver of the connection's type loads and a connection opens and is valid.
     * Any failure (no driver, wrong address or credentials) gives false.
     */
    public static boolean testDatabaseConnection(DatabaseConfig.Connection connection) {
        try {
            Class.forName(connection.getType().driverClassName());
            try (Connection tested = DriverManager.getConnection(connection.getConnectionUrl(),
                    connection.getUsername(), connection.getPassword())) {
                return tested.isValid(VALIDATION_TIMEOUT_SECONDS);
            }
        } catch (Exception e) {
            log.warn("Database connection test failed: {}", e.toString());
            return false;
        }
    }
}
