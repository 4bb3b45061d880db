package com.valdador.pwfl.core;

import org.springframework.stereotype.Service;

/**
 * Restarting the whole program needs a container or service wrapper that can be told to reload
 * the web application. The servlet containers this program runs in (Jetty through the README
 * command or the tests) offer no such hook to the application, so restart is reported as
 * unsupported and a new configuration takes effect at the next start.
 */
@Service
public class RestartService {

    public boolean isRestartSupported() {
        return false;
    }

    public void restartAsync() {
        throw new UnsupportedOperationException("Restart is not supported in this environment");
    }
}
