/*
 * Persists small string flags in one properties file under the home directory. Every call reads
 * the file again, so nothing is cached in memory. The methods are synchronized, so one set's read,
 * change and store on this instance does not interleave with another call.
 */
package com.valdador.pwfl.config.properties;

import com.valdador.pwfl.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import lombok.SneakyThrows;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Small key/value flags of the installation, kept in the home's config/store.properties.
 */
@Component
public class PropertiesStore {

    static final String STORE_PATH = "config/store.properties";

    private final Path file;

    @Autowired
    public PropertiesStore(Config config) {
        this.file = config.getHomeDirectory().path(STORE_PATH);
    }

    public synchronized boolean contains(String key) {
        return load().containsKey(key);
    }

    @SneakyThrows
    public synchronized void set(String key, String value) {
        Properties properties = load();
        properties.setProperty(key, value);
        // The config directory is created on the first write because the file may not exist yet;
        // the whole file is rewritten with every key.
        Files.createDirectories(file.getParent());
        try (OutputStream outputStream = Files.newOutputStream(file)) {
            properties.store(outputStream, null);
        }
    }

    private Properties load() {
        Properties properties = new Properties();
        // A missing file counts as empty, so contains returns false until the first set.
        if (Files.exists(file)) {
            try (InputStream inputStream = Files.newInputStream(file)) {
                properties.load(inputStream);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + file, e);
            }
        }
        return properties;
    }
}
