package com.valdador.pwfl.config.home;

import java.nio.file.Path;

import lombok.Value;

/**
 * A resolved home directory together with the strategy that gave it.
 */
@Value
public class HomeDirectoryResult {

    Strategy strategy;
    Path path;

    public HomeDirectory getHomeDirectory() {
        return new HomeDirectory(path);
    }
}
