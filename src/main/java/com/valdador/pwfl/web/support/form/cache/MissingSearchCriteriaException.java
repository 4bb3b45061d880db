/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.valdador.pwfl.web.support.form.cache;

public class MissingSearchCriteriaException extends RuntimeException {

    public MissingSearchCriteriaException(String message) {
        super(message);
    }
}
