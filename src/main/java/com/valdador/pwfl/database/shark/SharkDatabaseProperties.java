/*
 * Fills a Properties object with the shark database-manager settings taken from the configured
 * connection: driver class, URL, database name, user and password, plus the object-id and version
 * column names. For MSSQL, init first opens a connection through DataSourceFactory and reads table
 * metadata to decide whether the two column names apply, while other types need no lookup. Every
 * key goes through set, so a key whose value resolves to null is removed rather than kept from an
 * earlier call.
 */
package com.valdador.pwfl.database.shark;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.DatabaseType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Properties;

import org.springframework.util.Assert;

public class SharkDatabaseProperties {

    /**
     * Spring's Assert.doesNotContain throws IllegalArgumentException before any property is
     * written when the password contains a comma. A null or empty password passes the check.
     */
    public static void init(final Properties props, final DatabaseConfig config) {
        final DatabaseConfig.Connection connection = config.connection();
        final String password = connection.getPassword();
        Assert.doesNotContain(password, ",", "Hasło do bazy danych nie może zawierać znaku \",\"");
        final DatabaseType type = connection.getType();
        // Computed once and shared by both column-name lookups, so MSSQL causes at most one
        // metadata query per call.
        final boolean hasMssqlObjectIdColumnName = hasMssqlObjectIdColumnName(type);
        set(props, "DatabaseManager.DB.sharkdb.JdbcDriver", type.driverClassName());
        set(props, "DatabaseManager.DB.sharkdb.Connection.Url", connection.getConnectionUrl());
        set(props, "DatabaseManager.DB.sharkdb.dbName", typeToDbName(type));
        set(props, "DatabaseManager.DB.DatabaseName", connection.getName());
        set(props, "DatabaseManager.ObjectIdColumnName", typeToObjectIdColumn(type, hasMssqlObjectIdColumnName));
        set(props, "DatabaseManager.VersionColumnName", typeToVersionColumn(type, hasMssqlObjectIdColumnName));
        set(props, "DatabaseManager.DB.sharkdb.Connection.User", connection.getUsername());
        set(props, "DatabaseManager.DB.sharkdb.Connection.Password", password);
    }

    private static String typeToDbName(final DatabaseType type) {
        if (type == DatabaseType.PostgreSQL) {
            return "postgres";
        } else if (type == DatabaseType.MSSQL) {
            return "mssql";
        }
        // DB2 and any other type get null, which makes set remove the dbName key.
        return null;
    }

    /**
     * Returns true for every non-MSSQL type without touching the database, because the value only
     * changes the outcome for MSSQL.
     */
    private static boolean hasMssqlObjectIdColumnName(final DatabaseType type) {
        if (type == DatabaseType.MSSQL) {
            return hasObjectIdColumnName();
        }
        return true;
    }

    private static boolean hasObjectIdColumnName() {
        try {
            try (final Connection connection = DataSourceFactory.getDataSource().getConnection()) {
                final DatabaseMetaData metaData = connection.getMetaData();
                // Null catalog and schema patterns match columns of a table named usertable in any
                // schema, and the match on objectid ignores case.
                try (ResultSet resultSet = metaData.getColumns(null, null, "usertable", null)) {
                    while (resultSet.next()) {
                        final String name = resultSet.getString("COLUMN_NAME");
                        if ("objectid".equalsIgnoreCase(name)) {
                            return true;
                        }
                    }
                }
            }
        } catch (final Exception ex) {
            // metadata lookup failed; treat the column as absent
        }
        // Reached when no column matched, or when getting the connection or its metadata threw.
        return false;
    }

    /**
     * Example: PostgreSQL, DB2 and DB2AS400 give ObjectId, while MSSQL gives ObjectId only if
     * usertable has an objectid column and null otherwise.
     */
    private static String typeToObjectIdColumn(final DatabaseType type, final boolean hasObjectIdColumnName) {
        if (type == DatabaseType.PostgreSQL
                || (type == DatabaseType.MSSQL && hasObjectIdColumnName)
                || type == DatabaseType.DB2
                || type == DatabaseType.DB2AS400) {
            return "ObjectId";
        }
        return null;
    }

    /**
     * Unlike the object-id column, DB2 types get null here, so DB2 ends up with ObjectId set and
     * the version key removed.
     */
    private static String typeToVersionColumn(final DatabaseType type, final boolean hasObjectIdColumnName) {
        if (type == DatabaseType.PostgreSQL
                || (type == DatabaseType.MSSQL && hasObjectIdColumnName)) {
            return "ObjectVersion";
        }
        return null;
    }

    private static void set(final Properties props, final String name, final String value) {
        if (value != null) {
            props.setProperty(name, value);
        } else {
            props.remove(name);
        }
    }
}
