package com.valdador.pwfl.administration.scheduledtask.context;

/**
 * Tells a running scheduled task that it was asked to stop; the task checks {@link #isCanceled()} itself.
 */
public class CancelationHandler {

	private volatile boolean canceled;

	public void setCanceled() {
		this.canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}
}
