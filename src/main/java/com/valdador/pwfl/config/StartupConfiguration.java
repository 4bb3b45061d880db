/*
 * Exposes the start-up configuration as a Spring bean and builds a pooled JDBC data source from
 * its database connection settings, so the listener must have stored that configuration before the
 * Spring context is created.
 */
package com.valdador.pwfl.config;

import com.google.common.base.Preconditions;
import com.talrarex.listener.PlusWorkflowListener;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans made from the configuration that PlusWorkflowListener read at start.
 */
@Configuration
public class StartupConfiguration {

    @Bean
    public Config config() {
        Config config = PlusWorkflowListener.getConfig();
        // The context fails to start with IllegalStateException when no configuration has been
        // stored yet, as happens when the listeners run in the wrong order.
        Preconditions.checkState(config != null,
                "PlusWorkflowListener must run before Spring's ContextLoaderListener");
        return config;
    }

    @Bean
    public DataSource dataSource(Config config) {
        DatabaseConfig.Connection connection = config.getDatabaseProperties().getConfig().connection();
        HikariDataSource dataSource = new HikariDataSource();
        // Driver class, URL and credentials all come from the connection entry; getConnectionUrl
        // throws for an unknown database type.
        dataSource.setDriverClassName(connection.getType().driverClassName());
        dataSource.setJdbcUrl(connection.getConnectionUrl());
        dataSource.setUsername(connection.getUsername());
        dataSource.setPassword(connection.getPassword());
        return dataSource;
    }
}
