/*
 * Reads, creates and updates the database settings file kept in the home directory. init runs
 * first and writes the file only when it is absent: it starts from bundled classpath defaults,
 * overlays an optional one-time init file and then deletes that file. read parses the existing
 * file, maps it into a DatabaseConfig, writes that config back and saves only if the result
 * differs from the file's text. updateConfig changes the config and saves at once. The defaults
 * are loaded once into a shared static instance, which init changes in place.
 */
package com.valdador.pwfl.config.database;

import com.valdador.pwfl.config.database.strategy.file.FileBasedDatabaseProperties;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.config.properties.PropertiesConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.SneakyThrows;
import lombok.ToString;
import org.apache.commons.io.FileUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;

@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public final class DatabaseProperties implements FileBasedDatabaseProperties {

    static final String FILE = "db.properties";
    public static final String CONFIG_PATH = "config/" + FILE;
    public static final String INIT_CONFIG_PATH = CONFIG_PATH + ".init";
    static final String DEFAULT_CONFIG_PATH = "config-defaults/" + FILE;

    /**
     * Built when the class initializes; an init-file overlay applied by init stays in this shared
     * instance afterwards.
     */
    static final DatabaseProperties DEFAULT_DATABASE_PROPERTIES = readDefault();
    private final PropertiesConfig properties;
    private DatabaseConfig config;

    public DatabaseProperties(PropertiesConfig properties) {
        this.properties = properties;
        config = properties.mapInto(DatabaseConfig.class);
    }

    public void updateConfig(UnaryOperator<DatabaseConfig> update) {
        // The config is replaced before filling, so the saved file reflects the new object. save
        // needs a location: one from read has it, but one from readDefault does not, and its null
        // check throws.
        config = update.apply(config);
        properties.fill(config);
        properties.save();
    }

    public void fillProperties() {
        properties.fill(config);
    }

    @SneakyThrows
    public static DatabaseProperties readDefault() {
        return new DatabaseProperties(PropertiesConfig.read(new ClassPathResource(DEFAULT_CONFIG_PATH)));
    }

    @SneakyThrows
    public static DatabaseProperties read(HomeDirectory homeDirectory) {
        Path currentFile = homeDirectory.path(CONFIG_PATH);

        // The raw text is kept so requiresUpdate can compare it with the re-rendered output.
        String currentFileContent = FileUtils.readFileToString(currentFile.toFile(), StandardCharsets.UTF_8);
        PropertiesConfig properties = PropertiesConfig.read(currentFileContent)
            .withLocation(currentFile);
        DatabaseProperties databaseProperties = new DatabaseProperties(properties);
        // Writing the mapped values back before the check means the file is rewritten only when
        // the mapper's view differs from the file's text.
        databaseProperties.fillProperties();

        if (properties.requiresUpdate(currentFileContent)) {
            properties.save();
        }
        return databaseProperties;
    }

    @SneakyThrows
    public static void init(HomeDirectory homeDirectory) {
        Path path = homeDirectory.path(CONFIG_PATH);

        // An existing file is never overwritten, and any init file is then left untouched.
        if (Files.exists(path)) {
            return;
        }

        // Defaults are overlaid with a one-time init file, which is removed after use
        Path initConfig = homeDirectory.path(INIT_CONFIG_PATH);
        if (Files.exists(initConfig)) {
            // Init-file values overwrite or add to the default keys one by one before the merged
            // result is written.
            DEFAULT_DATABASE_PROPERTIES.properties.fill(new FileSystemResource(initConfig.toFile()));
            Files.delete(initConfig);
        }

        DEFAULT_DATABASE_PROPERTIES.properties.saveInto(path);
    }
}
