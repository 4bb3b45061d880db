/*
 * Unchecked exception that UnauthorizedAdvice turns into HTTP 401; its constructors mirror those
 * of RuntimeException.
 */
package com.valdador.pwfl.web.security.exception;

public class NotFullRightsException extends RuntimeException{

    public NotFullRightsException() {
    }

    public NotFullRightsException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotFullRightsException(String message) {
        super(message);
    }

    public NotFullRightsException(Throwable cause) {
        super(cause);
    }
}
