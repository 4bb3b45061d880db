package com.valdador.pwfl.config.database.strategy.file;

import com.valdador.pwfl.config.database.DatabaseConfig;

import java.util.function.UnaryOperator;

/**
 * Database properties kept in a file (the home's config/db.properties) that can be changed at run
 * time; a change is written to the file at once.
 */
public interface FileBasedDatabaseProperties {

    void updateConfig(UnaryOperator<DatabaseConfig> update);
}
