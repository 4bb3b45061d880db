/*
 * Each constant is one way to find the home directory path from the servlet context. The flag
 * tells whether that path comes from user configuration. resolve turns the raw string into a
 * normalized absolute path, resolving relative paths against the given parent, and pairs it with
 * the strategy. A null raw value gives an empty Optional.
 */
package com.valdador.pwfl.config.home;

import com.valdador.pwfl.config.Environment;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

import javax.servlet.ServletContext;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.apache.commons.io.IOUtils;
import org.springframework.util.StringUtils;

@AllArgsConstructor
public enum Strategy {

    /**
     * Any failure, including a missing resource (a null stream makes load throw), yields null and
     * so an empty result.
     */
    PROPERTIES_FILE(true, servletContext -> {
        ClassLoader classLoader = servletContext.getClassLoader();
        InputStream stream = classLoader.getResourceAsStream("plusworkflow-home.properties");
        try {
            Properties properties = new Properties();
            properties.load(stream);
            return properties.getProperty("plusworkflow.home");
        } catch (Exception e) {
            return null;
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }),
    ENVIRONMENT(true, servletContext -> Environment.get("plusworkflow.home")),
    CONFIG_PARAM(true, servletContext -> servletContext.getInitParameter("plusworkflow.home")),
    /**
     * The only constant flagged as not user-configured, and its value is never null.
     */
    DEFAULT(false, servletContext -> StringUtils.cleanPath(servletContext.getRealPath("/") + "../PlusWorkflow Home"));

    @Getter
    boolean userConfig;
    Function<ServletContext, String> resolve;

    Optional<HomeDirectoryResult> resolve(Path parent, ServletContext servletContext) {
        return Optional.ofNullable(resolve.apply(servletContext))
            .map(Paths::get)
            .map(path -> path.isAbsolute() ? path : parent.resolve(path))
            .map(Path::normalize)
            .map(this::resolved);
    }

    HomeDirectoryResult resolved(Path path) {
        return new HomeDirectoryResult(this, path);
    }
}
