package com.valdador.pwfl.config.home;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Optional;

import javax.servlet.ServletContext;

import lombok.Value;

/**
 * The PlusWorkflow home directory; files and directories of the installation are resolved against it.
 */
@Value
public class HomeDirectory {

    Path location;

    public Path path(String relativePath) {
        return location.resolve(relativePath);
    }

    /**
     * Creates the directory (and its parents) when missing.
     */
    public Path createDirectory(String relativePath) throws IOException {
        return Files.createDirectories(path(relativePath));
    }

    /**
     * The first strategy (in declaration order) that gives a value wins; DEFAULT always gives one.
     * Relative paths are resolved against the web application's root directory.
     */
    public static HomeDirectoryResult resolve(ServletContext servletContext) {
        String realPath = servletContext.getRealPath("/");
        Path parent = (realPath != null ? Paths.get(realPath) : Paths.get("")).toAbsolutePath();
        return Arrays.stream(Strategy.values())
            .map(strategy -> strategy.resolve(parent, servletContext))
            .flatMap(Optional::stream)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("Cannot resolve the PlusWorkflow home directory"));
    }
}
