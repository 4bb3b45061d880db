/*
 * Builds the immutable configuration from a home directory. Database defaults are initialised
 * first, then the database properties are read. The logs directory is taken from a properties
 * resource on the servlet context class loader, falling back to a "logs" directory created under
 * the home directory. The constructor is private, so read is the only way to get an instance.
 */
package com.valdador.pwfl.config;

import com.valdador.pwfl.SystemContext;
import com.valdador.pwfl.config.database.DatabaseProperties;
import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class resolves all needed configuration from the file or defaults.
 * 
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Config {

    private static final Logger log = LoggerFactory
            .getLogger(Config.class);

    public static final String LOGS_DIRECTORY_PROPERTY = "plusworkflow.logs";

    private static final String PROPERTIES_FILE_NAME = "plusworkflow-home.properties";

    private final HomeDirectory homeDirectory;

    private final DatabaseProperties databaseProperties;

    private final Path logsDirectory;

    public static Config read(HomeDirectory homeDirectory) throws IOException {
        // Defaults are initialised before DatabaseProperties.read runs.
        populateDefaults(homeDirectory);
        return new Config(homeDirectory, DatabaseProperties.read(homeDirectory), resolveLogsDir(homeDirectory));
    }

    private static Path resolveLogsDir(HomeDirectory homeDirectory) throws IOException {
        String logsDir = null;
        try {
            Properties properties = readHomePropertiesFile();
            if (properties.getProperty(LOGS_DIRECTORY_PROPERTY) != null) {
                logsDir = properties.getProperty(LOGS_DIRECTORY_PROPERTY);
            }
        } catch (Exception e) {
            // Any exception while reading the resource only logs a warning, and the default
            // directory is used instead.
            log.warn("Failed to resolve the log directory using the "+PROPERTIES_FILE_NAME+" file: " + e);

        }
        // A missing, empty or whitespace-only property results in the "logs" directory under the
        // home directory.
        logsDir = StringUtils.isBlank(logsDir) ? homeDirectory.createDirectory("logs").toString() : logsDir;
        // Backslashes become forward slashes before the Path is built, so "C:\pw\logs" becomes
        // "C:/pw/logs".
        return Paths.get(logsDir.replace("\\", "/"));
    }

    private static Properties readHomePropertiesFile() throws IOException {
        Properties properties = new Properties();
        ClassLoader classLoader = SystemContext.get().getServletContext().getClassLoader();

        // A missing resource leaves the properties empty; try-with-resources closes the stream.
        try(InputStream stream = classLoader.getResourceAsStream(PROPERTIES_FILE_NAME)) {
            if (stream != null) {
                properties.load(stream);
            }
        }
        return properties;
    }

    private static void populateDefaults(HomeDirectory homeDirectory) {
        DatabaseProperties.init(homeDirectory);
    }

}
