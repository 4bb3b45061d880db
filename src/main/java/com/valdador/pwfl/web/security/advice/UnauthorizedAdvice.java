/*
 * Spring ControllerAdvice that answers any NotFullRightsException escaping a controller with HTTP
 * 401 Unauthorized; the handler is void and takes no arguments, so nothing of the exception
 * reaches the response.
 */
package com.valdador.pwfl.web.security.advice;

import com.valdador.pwfl.web.security.exception.NotFullRightsException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;

@ControllerAdvice
public class UnauthorizedAdvice {

    //TODO Obsługujemy całe zapytanie - zwracając puste body.

    @ExceptionHandler(value = NotFullRightsException.class)
    @ResponseStatus(value = HttpStatus.UNAUTHORIZED)
    public void handleNotFullRightsException() {
    }
}
