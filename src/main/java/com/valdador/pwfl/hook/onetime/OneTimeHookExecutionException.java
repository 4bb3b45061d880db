/*
 * Unchecked exception that a one-time hook throws to report a failure without stopping the others;
 * skipExecution true records it as SKIPPED, false as NOT_EXECUTED.
 */
package com.valdador.pwfl.hook.onetime;

public class OneTimeHookExecutionException extends RuntimeException {

    private boolean skipExecution;

    public OneTimeHookExecutionException(boolean skipExecution,
                                         String message,
                                         Throwable throwable) {
        super(message, throwable);
        this.skipExecution = skipExecution;
    }

    public boolean isSkipExecution() {
        return skipExecution;
    }

}
