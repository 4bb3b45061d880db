package com.valdador.pwfl.web.dto.variable.search;

/**
 * Jackson writes constants by name, so renaming one changes JSON values.
 */
public enum ViewType {
    PUBLIC,
    PRIVATE;
}
