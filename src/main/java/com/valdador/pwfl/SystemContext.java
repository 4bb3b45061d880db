package com.valdador.pwfl;

import javax.servlet.ServletContext;

import lombok.Getter;
import lombok.Setter;

/**
 * Holds what the start records about the running web application; PlusWorkflowListener sets the
 * servlet context before anything reads it.
 */
public final class SystemContext {

    private static final SystemContext INSTANCE = new SystemContext();

    @Getter
    @Setter
    private volatile ServletContext servletContext;

    private SystemContext() {
    }

    public static SystemContext get() {
        return INSTANCE;
    }
}
