package com.talrarex.listener;

import com.valdador.pwfl.SystemContext;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.database.DatabaseProperties;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.config.home.HomeDirectoryResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * First step of the start, registered before Spring's ContextLoaderListener: finds the home
 * directory, reads the configuration there and sets up the JVM environment for it.
 */
public class PlusWorkflowListener implements ServletContextListener {

	private static final Logger log = LoggerFactory.getLogger(PlusWorkflowListener.class);

	/**
	 * Connection of the database bundled with the program (the local PostgreSQL of bin/postgres.sh,
	 * named by config-defaults/db.properties): present when the home named no database at its first start, which
	 * marks the home with config/db.properties.bundled.
	 */
	public static volatile Optional<DatabaseConfig.Connection> embeddedDatabase = Optional.empty();

	/** Marks a home that named no database at its first start, until the administrator chooses one. */
	public static final String BUNDLED_MARK = "config/db.properties.bundled";

	private static volatile Config config;

	@Override
	public void contextInitialized(ServletContextEvent event) {
		ServletContext servletContext = event.getServletContext();
		SystemContext.get().setServletContext(servletContext);

		HomeDirectoryResult home = HomeDirectory.resolve(servletContext);
		if (home.getStrategy().isUserConfig()) {
			log.info("PlusWorkflow home: {} (from {})", home.getPath(), home.getStrategy());
		} else {
			log.warn("PlusWorkflow home not configured, using the default: {}", home.getPath());
		}
		Path bundledMark = home.getHomeDirectory().path(BUNDLED_MARK);
		// a one-time config/db.properties.init names the database too: Config.read turns it into db.properties
		boolean namesDatabase = (Files.exists(home.getHomeDirectory().path(DatabaseProperties.CONFIG_PATH))
				|| Files.exists(home.getHomeDirectory().path(DatabaseProperties.INIT_CONFIG_PATH))) && !Files.exists(bundledMark);
		try {
			config = Config.read(home.getHomeDirectory());
			if (!namesDatabase && !Files.exists(bundledMark)) {
				Files.createFile(bundledMark);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the configuration in " + home.getPath(), e);
		}
		embeddedDatabase = namesDatabase ? Optional.empty() : Optional.of(config.getDatabaseProperties().getConfig().connection());
		if (!namesDatabase) {
			log.warn("The home names no database: starting on the bundled one until the administrator chooses");
		}
		Environment.setupEnvironment(config);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		config = null;
		SystemContext.get().setServletContext(null);
	}

	/**
	 * The configuration read at start; Spring takes it from here.
	 */
	public static Config getConfig() {
		return config;
	}
}
