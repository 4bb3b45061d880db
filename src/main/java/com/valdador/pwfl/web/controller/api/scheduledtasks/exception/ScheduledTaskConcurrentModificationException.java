/*
 * Unchecked exception that carries only a message.
 */
package com.valdador.pwfl.web.controller.api.scheduledtasks.exception;

public class ScheduledTaskConcurrentModificationException extends RuntimeException {

    public ScheduledTaskConcurrentModificationException(String message) {
        super(message);
    }
}
