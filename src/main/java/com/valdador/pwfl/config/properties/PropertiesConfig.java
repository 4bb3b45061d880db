/*
 * Pairs an Apache Commons Configuration properties object with its layout, so that comments and
 * ordering survive a load-and-save cycle. Files are read as UTF-8 from a resource or a string and
 * carry no location. withLocation adds one, and save requires it. Converting to and from typed
 * objects is handed to PropertiesMapper. requiresUpdate renders the data exactly as saving would
 * and compares the result with the original text.
 */
package com.valdador.pwfl.config.properties;

import com.google.common.base.Preconditions;
import com.valdador.pwfl.config.mapper.PropertiesMapper;
import com.valdador.pwfl.config.support.ConversionPropertiesConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.With;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

@Value
@Builder
@With
public class PropertiesConfig {

    /**
     * Null after read; set through withLocation, and only save depends on it.
     */
    Path location;
    PropertiesConfiguration config;
    PropertiesConfigurationLayout layout;

    public <T> T mapInto(Class<T> type) {
        return new PropertiesMapper().map(this, type);
    }

    public <T> void fill(T config) {
        new PropertiesMapper().fill(config, this);
    }

    @SneakyThrows
    public void fill(Resource resource) {
        Properties properties = PropertiesLoaderUtils.loadProperties(resource);
        // Keys from the resource overwrite existing values or are added; keys absent from the
        // resource keep their current values.
        properties.forEach((key, value) -> config.setProperty((String) key, value));
    }

    @SneakyThrows
    public void save() {
        // Fails with a NullPointerException when no location was set.
        Preconditions.checkNotNull(this.location);
        saveInto(this.location);
    }

    @SneakyThrows
    public void saveInto(Path newLocation) {
        // Missing parent directories are created so that writing into a new home directory
        // succeeds.
        Files.createDirectories(newLocation.getParent());
        try (OutputStream outputStream = Files.newOutputStream(newLocation)) {
            saveInto(outputStream);
        }
    }

    @SneakyThrows
    public boolean requiresUpdate(String sourceFileContent) {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            saveInto(outputStream);
            // The comparison is exact, so any difference in text, even whitespace or escaping from
            // rendering, counts as needing an update.
            String newFileContent = new String(outputStream.toByteArray(), StandardCharsets.UTF_8);
            return !sourceFileContent.equals(newFileContent);
        }
    }

    private void saveInto(OutputStream outputStream) throws ConfigurationException {
        layout.save(this.config, new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
    }

    public static PropertiesConfig read(Resource resource) throws IOException {
        try (InputStream inputStream = resource.getInputStream()) {
            return read(inputStream);
        }
    }

    @SneakyThrows
    public static PropertiesConfig read(String fileContent) {
        try (InputStream inputStream = new ByteArrayInputStream(fileContent.getBytes(StandardCharsets.UTF_8))) {
            return read(inputStream);
        }
    }

    @SneakyThrows
    private static PropertiesConfig read(InputStream inputStream) {
        PropertiesConfiguration config = new ConversionPropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        // Loading through the layout fills the config and records its formatting together, binding
        // the two for later saves.
        layout.load(config, new InputStreamReader(inputStream, StandardCharsets.UTF_8));

        return builder()
                .config(config)
                .layout(layout)
                .build();
    }

}
