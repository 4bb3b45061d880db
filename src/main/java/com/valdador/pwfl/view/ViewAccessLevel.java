/*
 * Two access levels, public and private, as plain enum constants.
 */
package com.valdador.pwfl.view;

public enum ViewAccessLevel {
    PUBLIC,
    PRIVATE;
}
