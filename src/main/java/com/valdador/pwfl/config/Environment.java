/*
 * Points JVM system properties for the user home, working directory, temporary directory, log
 * directory and plusworkflow home at locations taken from a Config, and reads system properties
 * back by name.
 */
package com.valdador.pwfl.config;

import com.valdador.pwfl.config.home.HomeDirectory;

import java.nio.file.Path;

import lombok.SneakyThrows;

public class Environment {

    /**
     * Setting up system variables for current environment.
     * 
     * @param config
     *            Configuration instance to use.
     */
    @SneakyThrows
    public static void setupEnvironment(Config config) {
        HomeDirectory home = config.getHomeDirectory();
        setEnvProperty("user.home", home.getLocation());
        setEnvProperty("user.dir", home.getLocation());
        // The temporary directory is obtained from createDirectory on the home directory.
        setEnvProperty("java.io.tmpdir", home.createDirectory("temp"));
        setEnvProperty("log.directory", config.getLogsDirectory());
        setEnvProperty("plusworkflow.home", home.getLocation());
    }
    
    private static void setEnvProperty(String property, Path path) {
        System.setProperty(property, path.toString());
    }

    /**
     * Reads the same JVM system properties that setupEnvironment writes.
     */
    public static String get(String property) {
        return System.getProperty(property);
    }
}
