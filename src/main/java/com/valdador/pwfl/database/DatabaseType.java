package com.valdador.pwfl.database;

/**
 * Database kinds the program can be configured for, with their JDBC drivers.
 */
public enum DatabaseType {

    PostgreSQL("org.postgresql.Driver"),
    MSSQL("com.microsoft.sqlserver.jdbc.SQLServerDriver"),
    Oracle("oracle.jdbc.OracleDriver"),
    DB2("com.ibm.db2.jcc.DB2Driver"),
    DB2AS400("com.ibm.as400.access.AS400JDBCDriver");

    private final String driverClassName;

    DatabaseType(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String driverClassName() {
        return driverClassName;
    }
}
