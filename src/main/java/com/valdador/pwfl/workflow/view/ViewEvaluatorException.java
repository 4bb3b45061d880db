/*
 * Unchecked error of view evaluation that carries only a message.
 */
package com.valdador.pwfl.workflow.view;

public class ViewEvaluatorException extends RuntimeException {

    public ViewEvaluatorException(String message) {
        super(message);
    }
}
